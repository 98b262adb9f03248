/*
 * Describes a kind of game: name, title, player count range, supported match types and a bit mask
 * of supported features. It also holds score boards, achievements, an owner id, a SKU id and a
 * description URI. Each FEATURE_ constant is one bit of supportedFeatures. isFeatureConstant lets
 * code find those constants by reflection, checking their modifiers and name prefix. Lists start
 * non-null and mutable, and getters return them live.
 */
package com.prilarex.cards.rest.api;

import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.UUID;

public class GameTypeDTO
{
  /**
   * Bits 0 to 19 are each used once, but declaration order does not follow bit order:
   * FEATURE_AI_PLAYERS is bit 2 and FEATURE_EXPERIMENTAL is bit 3. Test a feature with
   * (supportedFeatures & FEATURE_X) != 0. A new constant needs an unused bit.
   */
  public static final int FEATURE_HELP_WHATS_NEXT = 1 << 0;
  public static final int FEATURE_HELP_OBJECTIVE = 1 << 1;
  public static final int FEATURE_EXPERIMENTAL = 1 << 3;
  public static final int FEATURE_AI_PLAYERS = 1 << 2;
  public static final int FEATURE_CREATE_PILES = 1 << 4;
  public static final int FEATURE_NO_PLAYER_AREA = 1 << 5;
  public static final int FEATURE_PAN_AND_ZOOM = 1 << 6;
  public static final int FEATURE_ADVANCED_LAYOUT = 1 << 7;
  public static final int FEATURE_SAVE_LAYOUT = 1 << 11;
  public static final int FEATURE_HTML_VICTORY = 1 << 10;
  public static final int FEATURE_HUD_CONTROL = 1 << 9;
  public static final int FEATURE_SET_DEALER = 1 << 8;
  public static final int FEATURE_SANDBOX_TEMPLATE = 1 << 12;
  public static final int FEATURE_NO_PLAYER_HAND = 1 << 13;
  public static final int FEATURE_EXTEND_SELECTION_ON_STACK = 1 << 14;
  public static final int FEATURE_RESTART = 1 << 15;
  public static final int FEATURE_SIDE_BY_SIDE_DISPLAY_HINT = 1 << 16;
  public static final int FEATURE_LOCKED = 1 << 17;
  public static final int FEATURE_UNLOCKABLE = 1 << 18;
  public static final int FEATURE_CONSOLE = 1 << 19;

  /**
   * A new feature constant is found by isFeatureConstant only if its name starts with this prefix
   * and it is public static.
   */
  private static final String FIELD_PREFIX_FEATURE = "FEATURE_";

  private String name;

  private String title;

  private int minPlayers;

  private int maxPlayers;

  /**
   * A new game type supports single-hand matches by default until the list is replaced.
   */
  private List<MatchType> supportedMatchTypes = Lists.newArrayList(MatchType.SINGLE_HAND);

  /**
   * Zero means no features; for example, FEATURE_HELP_WHATS_NEXT | FEATURE_HELP_OBJECTIVE gives 3.
   */
  private int supportedFeatures;

  private List<ScoreBoardTypeDTO> scoreBoards = Lists.newArrayList();

  private List<AchievementDTO> achievements = Lists.newArrayList();

  private UUID ownerId;

  private String skuId;

  private String descriptionUri;

  public GameTypeDTO() {
  }

  /**
   * Leaves title, owner, SKU id and description URI null, features 0, and the lists at their
   * defaults.
   */
  public GameTypeDTO(String name, int minPlayers, int maxPlayers) {
    this.name = name;
    this.minPlayers = minPlayers;
    this.maxPlayers = maxPlayers;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public int getMinPlayers() {
    return minPlayers;
  }

  public void setMinPlayers(int minPlayers) {
    this.minPlayers = minPlayers;
  }

  public int getMaxPlayers() {
    return maxPlayers;
  }

  public void setMaxPlayers(int maxPlayers) {
    this.maxPlayers = maxPlayers;
  }

  public List<MatchType> getSupportedMatchTypes() {
    return supportedMatchTypes;
  }

  public void setSupportedMatchTypes(List<MatchType> supportedMatchTypes) {
    this.supportedMatchTypes = supportedMatchTypes;
  }

  public int getSupportedFeatures() {
    return supportedFeatures;
  }

  public void setSupportedFeatures(int supportedFeatures) {
    this.supportedFeatures = supportedFeatures;
  }

  public List<ScoreBoardTypeDTO> getScoreBoards() {
    return scoreBoards;
  }

  public void setScoreBoards(List<ScoreBoardTypeDTO> scoreBoards) {
    this.scoreBoards = scoreBoards;
  }

  public List<AchievementDTO> getAchievements() {
    return achievements;
  }

  public void setAchievements(List<AchievementDTO> achievements) {
    this.achievements = achievements;
  }

  public UUID getOwnerId() {
    return ownerId;
  }

  public void setOwnerId(UUID ownerId) {
    this.ownerId = ownerId;
  }

  public String getSkuId() {
    return skuId;
  }

  public void setSkuId(String skuId) {
    this.skuId = skuId;
  }

  public String getDescriptionUri() {
    return descriptionUri;
  }

  public void setDescriptionUri(String descriptionUri) {
    this.descriptionUri = descriptionUri;
  }

  /**
   * Checks only public, static and the name prefix, not final or the field's type. FEATURE_LOCKED
   * passes; FIELD_PREFIX_FEATURE fails, being private and starting with FIELD_.
   */
  public static boolean isFeatureConstant(Field field) {
    final int modifiers = field.getModifiers();
    return Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers) && field.getName().startsWith(FIELD_PREFIX_FEATURE);
  }
}
