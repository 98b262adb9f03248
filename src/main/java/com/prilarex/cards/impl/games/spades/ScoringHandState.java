/*
 * Scores a finished Spades hand once, on entry. For each partnership it records tricks per player
 * and per partnership, splits the hand score into nil, contract and overtrick parts, and adds the
 * total to the running MATCH_TOTAL. A score dialog is offered to each player until that player
 * responds. Once every active human player has responded, the game moves to CollectCardsState
 * after a delay of 1000. The breakdown maps are keyed by partnership name, and the score table
 * reads only "N-S" and "E-W".
 */
package com.prilarex.cards.impl.games.spades;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.events.GameChangedEvent;
import com.prilarex.cards.api.games.GameMessageProvider;
import com.prilarex.cards.api.games.Partnership;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.games.AbstractGameState;
import com.prilarex.cards.resources.Resources;
import com.prilarex.cards.rest.api.GameMessageDTO;
import com.prilarex.cards.rest.api.GameMessageResponseDTO;
import com.prilarex.utils.id.Uuids;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class ScoringHandState extends AbstractGameState<SpadesGame> implements GameMessageProvider {
    private static final long serialVersionUID = 1L;
    /**
     * Created once when the class loads, so every instance in the same JVM shares this message id.
     */
    static UUID MESSAGE_ID_SCORE = UUID.randomUUID();
    private transient SpadesGame game;
    /**
     * These transient breakdown maps and the response set are rebuilt in enter, and getMessage and
     * the score table rely on them being present.
     */
    private transient Map<String, Integer> partnershipNilBids;
    private transient Map<String, Integer> partnershipNormalBids;
    private transient Map<String, Integer> partnershipOvertricks;
    private transient Map<String, Integer> partnershipThisHand;
    private transient Set<UUID> responses;
    private final Map<UUID,Integer> bidsByPlayer;

    public ScoringHandState(Map<UUID,Integer> bidsByPlayer) {
        this.bidsByPlayer = bidsByPlayer;
    }

    @Override
    protected void enter(SpadesGame game) throws OperationRejectedException {
        super.enter(game);
        partnershipNormalBids = Maps.newHashMap();
        partnershipNilBids = Maps.newHashMap();
        partnershipOvertricks = Maps.newHashMap();
        partnershipThisHand = Maps.newHashMap();
        responses = Sets.newHashSet();
        this.game = game;
        // for each partnership, compute the score and present
        for (Player p : game.getActivePlayers()) {
            // Each player's TRICKS_WON stat is set first, because the partnership loop below reads
            // it back.
            p.setStat(null, game, "TRICKS_WON", game.tricksWon(p));
        }
        for (Partnership p : game.getPartnerships()) {
            int partnershipTricks = 0;
            int totalBid = 0;
            int successfulNilBids = 0;
            int unsuccessfulNilBids = 0;
            for (Player pp : game.getPlayers(p)) {
                int playerTricks = pp.getStat("TRICKS_WON");
                Integer playerBid = bidsByPlayer.get(pp.getId());
                // Every player must have an entry in bidsByPlayer; a missing bid unboxes null and
                // throws. A bid of 0 is a nil bid, which succeeds only with zero tricks.
                if (playerBid == 0) {
                    if (playerTricks == 0) {
                        successfulNilBids++;
                        pp.addAchievement(game, "010_SUCCESSFUL_NIL_BID");
                    } else {
                        unsuccessfulNilBids++;
                    }
                }
                partnershipTricks += playerTricks;
                totalBid += playerBid;
                // Taking all 13 tricks earns the player an achievement.
                if (playerTricks == 13) {
                    pp.addAchievement(game, "020_WIN_ALL_TRICKS");
                }

            }
            p.setStat(null, game, "TRICKS_WON", partnershipTricks);
            // Each successful nil scores +50 and each failed nil -50. A nil bidder's tricks still
            // count toward the partnership's tricks, while the bid of 0 adds nothing to the total
            // bid.
            int partnershipTotal = successfulNilBids*50 + unsuccessfulNilBids*-50;
            partnershipNilBids.put(p.getName(), partnershipTotal);

            // Example: bids of 4 and 3 make 7. Taking 9 tricks gives a contract of 70 plus 2
            // overtricks, so the total rises by 72. Taking 6 tricks gives -70 and no overtricks. A
            // partner who made nil, with the other bidding 5 and taking 6, gives 50 + 50 + 1 =
            // 101.
            if (partnershipTricks >= totalBid) {
                partnershipOvertricks.put(p.getName(), partnershipTricks - totalBid);
                partnershipNormalBids.put(p.getName(), totalBid*10);
                partnershipTotal += totalBid*10 + partnershipTricks - totalBid;
            } else {
                partnershipOvertricks.put(p.getName(), 0);
                partnershipNormalBids.put(p.getName(), totalBid*-10);
                partnershipTotal -= totalBid*10;
            }
            partnershipThisHand.put(p.getName(), partnershipTotal);
            // MATCH_TOTAL carries over from hand to hand, and HUD2_VALUE mirrors the new total.
            p.setStat(null, game, "MATCH_TOTAL", p.getStat("MATCH_TOTAL") + partnershipTotal);
            p.setStat(null, game, "HUD2_VALUE", p.getStat("MATCH_TOTAL"));
        }

    }

    @Override
    public List<? extends CardActionInfo> getActions(Player player) {
        return Collections.emptyList();
    }

    @Override
    public String getWhatNext(Player player) {
        return Resources.getString("Generic.waitingForOtherPlayersToReadDialog");
    }

    /**
     * Builds the score message whatever messageId is asked for, with one supported action and an
     * HTML body from resources. Every player who has responded is listed with response 1. The
     * message is converted when HTML is requested.
     */
    @Override
    public GameMessageDTO getMessage(UUID messageId, Player player, boolean mediaTypeHtml) {
        GameMessageDTO message = new GameMessageDTO();
        message.setId(MESSAGE_ID_SCORE);
        message.setSupportedActions(1);
        message.setTitle(Resources.getString("Spades.scoreMessageTitle"));

        String htmlBody = Resources.getString("Spades.scoreMessageBody",
                "N-S",
                "E-W",
                scoreTable());
        message.setHtmlMessage(htmlBody);
        if (mediaTypeHtml) {
            convertLegacyGameMessageDTO(message);
        }
        List<GameMessageResponseDTO> responseDtos = Lists.newArrayList();
        for (UUID playerId : responses) {
            GameMessageResponseDTO dto = new GameMessageResponseDTO();
            dto.setPlayerId(playerId);
            dto.setResponse(1);
            responseDtos.add(dto);
        }
        message.setResponses(responseDtos);
        return message;
    }

    /**
     * Builds five table rows, with the N-S column before E-W. A name missing from a map prints as
     * "null" through %s. The last row reads MATCH_TOTAL after this hand has been added.
     */
    private String scoreTable() {
        return String.format("<tr><td>Contracts</td><td class='numeric'>%s</td><td class='numeric'>%s</td></tr>",
                partnershipNormalBids.get("N-S"),
                partnershipNormalBids.get("E-W")) +
                String.format("<tr><td>Nil Contracts</td><td class='numeric'>%s</td><td class='numeric'>%s</td></tr>",
                        partnershipNilBids.get("N-S"),
                        partnershipNilBids.get("E-W")) +
                String.format("<tr><td>Overtricks</td><td class='numeric'>%s</td><td class='numeric'>%s</td></tr>",
                        partnershipOvertricks.get("N-S"),
                        partnershipOvertricks.get("E-W")) +
                String.format("<tr><td>Total this hand</td><td class='numeric'>%s</td><td class='numeric'>%s</td></tr>",
                        partnershipThisHand.get("N-S"),
                        partnershipThisHand.get("E-W")) +
                String.format("<tr><td>Total score</td><td class='numeric'>%s</td><td class='numeric'>%s</td></tr>",
                        game.getPartnership("N-S").getStat("MATCH_TOTAL"),
                        game.getPartnership("E-W").getStat("MATCH_TOTAL"));
    }

    @Override
    public List<UUID> getMessages(Player player) {
        // There is no message for a null player or for a player who has already responded.
        return player == null || responses.contains(player.getId()) ? Collections.<UUID>emptyList() : Collections.singletonList(MESSAGE_ID_SCORE);
    }

    @Override
    public void performMessageAction(UUID playerId, UUID messageId, Map<String, String[]> parameters) throws OperationRejectedException {
        // The responses set counts a repeated response only once. AI players are left out of the
        // required list, and containsAll over an empty list is true, so with no human players the
        // first response advances the game. A GameChangedEvent is posted after every response.
        responses.add(playerId);
        if (responses.containsAll(Lists.newArrayList(Iterables.transform(Iterables.filter(game.getActivePlayers(),
                Predicates.not(Player.isAIPlayer)),
                Uuids.getId)))) {
            game.asyncSetState(new CollectCardsState(), 1000);
        }
        game.getEventBus().post(new GameChangedEvent());
    }
}
