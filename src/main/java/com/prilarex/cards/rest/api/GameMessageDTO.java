/*
 * A message shown in a game, with a title, HTML body, id, a bit mask of allowed actions and the
 * responses players have given. responseFor finds one player's response in that list. Calling
 * jspRedirect(uri, attributes) stores a redirect target and its attributes. The two no-argument
 * accessors then read these back; both return null until the setter form has run.
 */
package com.prilarex.cards.rest.api;

import com.google.common.collect.Lists;
import com.prilarex.utils.id.HasId;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GameMessageDTO implements HasId
{
  /**
   * Each action is a distinct power of two, so actions combine with |; for example, ACTION_YES |
   * ACTION_NO gives 6.
   */
  public static final int ACTION_OK = 1;
  public static final int ACTION_YES = 2;
  public static final int ACTION_NO = 4;

  public static final UUID VICTORY_MESSAGE_ID = UUID.fromString("7c866328-e9c4-4541-aee8-c43e15bce8fb");

  private String title;
  private String htmlMessage;
  private UUID id;
  private List<GameMessageResponseDTO> responses = Lists.newArrayList();

  /**
   * Bit mask of ACTION_ values; test one with (supportedActions & ACTION_OK) != 0.
   */
  private int supportedActions;

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public int getSupportedActions() {
    return supportedActions;
  }

  public void setSupportedActions(int actions) {
    supportedActions = actions;
  }

  public String getHtmlMessage() {
    return htmlMessage;
  }

  public void setHtmlMessage(String htmlMessage) {
    this.htmlMessage = htmlMessage;
  }

  @Override
  public UUID getId() {
    return id;
  }

  public void setId(UUID id) {
    this.id = id;
  }

  public List<GameMessageResponseDTO> getResponses() {
    return responses;
  }

  public void setResponses(List<GameMessageResponseDTO> responses) {
    this.responses = responses;
  }

  /**
   * Scans the responses in order and returns the first whose player id matches, or null if none
   * does. playerId must be non-null, because equals is called on it.
   */
  public GameMessageResponseDTO responseFor(UUID playerId) {
    GameMessageResponseDTO response = null;
    for (GameMessageResponseDTO candidate: responses) {
      if (playerId.equals(candidate.getPlayerId())) {
        response = candidate;
        break;
      }
    }
    return response;
  }

  private URI _jspRedirect;
  private Map<String, Object> _jspAttributes;

  public void jspRedirect(URI uri, Map<String, Object> jspAttributes)
  {
    _jspRedirect = uri;
    // A null map is replaced by the immutable empty map, so jspAttributes() never returns null
    // after this call.
    _jspAttributes = (jspAttributes == null) ? Collections.emptyMap() : jspAttributes;
  }

  public URI jspRedirect() {
    return _jspRedirect;
  }

  public Map<String, Object> jspAttributes() {
    return _jspAttributes;
  }
}
