/*
 * Shows a dialog with each partnership's scores for the hand and waits until every human
 * participant has pressed OK, then moves to CollectCardsState. getMessages offers the single
 * message id only to players who have not yet acknowledged it. getMessage builds the HTML table
 * for the N-S and E-W columns and reports each acknowledgement as response 1. performMessageAction
 * passes an OK for this message to onOk, which records the player and checks whether all humans
 * have answered.
 */
package com.prilarex.cards.impl.games.canasta;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.events.GameChangedEvent;
import com.prilarex.cards.api.games.GameMessageProvider;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.games.AbstractGameState;
import com.prilarex.cards.resources.Resources;
import com.prilarex.cards.rest.api.GameMessageDTO;
import com.prilarex.cards.rest.api.GameMessageResponseDTO;
import com.prilarex.utils.id.Uuids;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DisplayHandScoresState extends AbstractGameState<CanastaGame> implements GameMessageProvider {
    private static final long serialVersionUID = 1L;
    /**
     * A new id is made for each instance, and performMessageAction ignores actions sent for any
     * other id.
     */
    private final UUID messageId = UUID.randomUUID();
    /**
     * Holds the ids of players who pressed OK. As a set, repeated clicks count once.
     */
    private final Set<UUID> acknowledgements = Sets.newHashSet();
    private final CanastaGame game;

    public DisplayHandScoresState(CanastaGame game) {
        this.game = game;
    }

    @Override
    public List<? extends CardActionInfo> getActions(Player player) {
        return Collections.emptyList();
    }

    @Override
    public String getWhatNext(Player player) {
        if (!acknowledgements.contains(player.getId())) {
            return Resources.getString("CanastaGame.clickOk");
        } else {
            return Resources.getString("Generic.waitingForOtherPlayersToReadDialog");
        }
    }

    @Override
    public void performMessageAction(UUID playerId, UUID messageId, Map<String, String[]> params) throws OperationRejectedException {
        String[] actions = params.get("action");
        // Only action 1 (OK) for this message's id is handled. Integer.valueOf throws
        // NumberFormatException on a non-numeric value.
        if (actions != null && actions.length > 0
                && Integer.valueOf(actions[0]) == 1
                && this.messageId.equals(messageId)) {
            onOk(playerId);
        }
    }

    @Override
    public GameMessageDTO getMessage(UUID messageId, Player player, boolean mediaTypeHtml) {
        GameMessageDTO message = new GameMessageDTO();
        // Echoes the id passed in by the caller, not the messageId field.
        message.setId(messageId);
        // One supported action, matching the action value 1 that performMessageAction accepts.
        message.setSupportedActions(1);
        message.setHtmlMessage(Resources.getString("CanastaGame.scoreMessage", "N-S", "E-W", tableRows()));
        message.setTitle(Resources.getString("CanastaGame.scoreMessageTitle"));
        List<GameMessageResponseDTO> responses = Lists.newArrayList();
        message.setResponses(responses);
        if (mediaTypeHtml) {
            convertLegacyGameMessageDTO(message);
        }
        // Each acknowledging player is reported with response 1, so clients can show who has
        // already answered.
        for (UUID acknowledgePlayerId : acknowledgements) {
            GameMessageResponseDTO response = new GameMessageResponseDTO();
            response.setPlayerId(acknowledgePlayerId);
            response.setResponse(1);
            responses.add(response);
        }
        return message;
    }

    @Override
    public List<UUID> getMessages(Player p) {
        // A null player, or one who has acknowledged, gets no message.
        return p != null && !acknowledgements.contains(p.getId()) ? Arrays.asList(messageId) : Collections.<UUID>emptyList();
    }

    private String tableRows() {
        // Each of these six names serves as both the row label and the statistic key. The hand and
        // match totals follow with localized labels.
        String[] statNames = new String[] {"Melds",
                "Natural Canastas",
                "Mixed Canastas",
                "Red Threes",
                "Going Out",
                "Cards In Hand"
        };
        StringBuilder sb =new StringBuilder();
        for (String statName : statNames) {
            appendStat(sb, statName, statName);
        }
        appendStat(sb, Resources.getString("CanastaGame.scoreHandTotal"), "Hand Total");
        appendStat(sb, Resources.getString("CanastaGame.scoreTotal"), "MATCH_TOTAL");
        return sb.toString();
    }

    private void appendStat(StringBuilder sb, String label, String statName) {
        // The N-S value goes in the first column and E-W in the second, matching the column order
        // passed at the header.
        String[] partnerships = new String [] { "N-S", "E-W" };
        sb.append("<tr><td>").append(label).append("</td><td class='numeric'>");
        sb.append(game.getPartnership(partnerships[0]).getStat(statName));
        sb.append("</td><td class='numeric'>");
        sb.append(game.getPartnership(partnerships[1]).getStat(statName));
        sb.append("</td></tr>");
    }

    void onOk(UUID playerId) {
        acknowledgements.add(playerId);
        // Posts a change event on every OK so clients refresh who has answered, even for a
        // repeated click.
        game.getEventBus().post(new GameChangedEvent());
        // Only non-AI participants must answer. With no human participants the list is empty, so
        // the first OK advances the game.
        List<UUID> humans = Lists.newArrayList(Iterables.transform(Iterables.filter(game.getContext().getParticipants(), Predicates.not(Player.isAIPlayer)), Uuids.getId));
        if (acknowledgements.containsAll(humans)) {
            try {
                // If the transition is rejected it is logged and the state remains, so a later OK
                // tries again.
                game.setState(new CollectCardsState(game));
            } catch (OperationRejectedException ex) {
                Logger.getLogger(DisplayHandScoresState.class.getName()).log(Level.WARNING, "Unable to advance game state.", ex);
            }
        }

    }
}
