/*
 * Plain mutable bean describing one achievement of a game type. It has a no-argument constructor
 * plus setters, and a full constructor. Its identity across games is the game name and the
 * achievement name joined with a dot. The static Function exposes that joined name, so collections
 * of achievements can be keyed or transformed by it.
 */
package com.prilarex.cards.rest.api;

import com.google.common.base.Function;
import com.prilarex.utils.name.HasName;

/**
 * An achievement a game type offers; name is unique within the game, and qualifiedName makes it
 * unique across games. Level 0 is gold, 1 silver and 2 bronze; hidden is 1 for an achievement
 * kept secret until earned, else 0.
 */
public class AchievementDTO implements HasName
{
  /**
   * Shared by qualifiedName and the Function below, so both always build the same form.
   */
  private static final String QUALIFIED_NAME_DELIMITER = ".";

  /**
   * For use with Guava transforms and indexes, e.g. to key a list of achievements by their
   * qualified name.
   */
  public static final Function<AchievementDTO, String> qualifiedName = new Function<AchievementDTO, String>() {
    @Override
    public String apply(AchievementDTO input) {
      // Uses the same static method as direct callers, so both forms of the name stay identical.
      return qualifiedName(input.getGame(), input.getName());
    }
  };

  private String name;

  private String title;

  private String description;

  private String game;

  private int level;

  private int hidden;

  /**
   * Leaves every field null or zero, to be filled in afterwards through the setters.
   */
  public AchievementDTO() {
  }

  public AchievementDTO(String name, String title, String description, String game, int level, int hidden) {
    this.name = name;
    this.title = title;
    this.description = description;
    this.game = game;
    this.level = level;
    this.hidden = hidden;
  }

  /**
   * E.g. ("hearts", "001_PLAY_HEARTS") gives "hearts.001_PLAY_HEARTS".
   */
  public static String qualifiedName(String game, String name) {
    // Plain string concatenation, so a null game gives "null." followed by the name rather than an
    // exception. A name containing a dot makes the result ambiguous to split.
    return game + QUALIFIED_NAME_DELIMITER + name;
  }

  @Override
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

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getGame() {
    return game;
  }

  public void setGame(String game) {
    this.game = game;
  }

  public int getLevel() {
    return level;
  }

  public void setLevel(int level) {
    this.level = level;
  }

  public int getHidden() {
    return hidden;
  }

  public void setHidden(int hidden) {
    this.hidden = hidden;
  }
}
