/*
 * Game state entered when a hand ends. On entry it ranks partnerships by their MATCH_TOTAL stat.
 * If the leader has reached the match threshold, it decides wins and losses, grants achievements
 * and ends the game for participants still playing. Otherwise it announces that the dealer
 * collects the cards. Only the dealer is offered the Collect Cards action, and only once no human
 * participant has left the PLAYING state. An AI dealer instead schedules this object, and run then
 * executes CollectCardsAction. Victory messages are handled by a new
 * PartnershipVictoryMessageProvider on each call.
 */
package com.prilarex.cards.impl.games.canasta;

import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;
import com.google.common.collect.TreeMultimap;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.games.GameMessageProvider;
import com.prilarex.cards.api.games.Partnership;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.api.games.RunnableOperation;
import com.prilarex.cards.impl.games.AbstractGameState;
import com.prilarex.cards.impl.games.PartnershipVictoryMessageProvider;
import com.prilarex.cards.resources.Resources;
import com.prilarex.cards.rest.api.GameMessageDTO;
import com.prilarex.cards.rest.api.PartnerDTO;
import com.prilarex.cards.rest.api.PlayerState;
import com.prilarex.utils.state.OperationException;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CollectCardsState extends AbstractGameState<CanastaGame> implements GameMessageProvider, RunnableOperation
{
    private static final long serialVersionUID = 1L;
    private final CanastaGame game;

    public CollectCardsState(CanastaGame game)
    {
        this.game = game;
    }
    
    @Override
    protected void enter(CanastaGame game) throws OperationRejectedException
    {
        super.enter(game);
        // Keys are sorted in reverse, so the first entry holds the highest score, and the
        // arbitrary value ordering lets partnerships with equal scores both be kept. At least two
        // partnerships are required, because two entries are read with next().
        Multimap<Integer, Partnership> partnershipsByScore = TreeMultimap.create(Ordering.natural().reverse(), Ordering.arbitrary());
        for (Partnership partnership: game.getPartnerships())
        {
            partnershipsByScore.put(partnership.getStat("MATCH_TOTAL"), partnership);
        }
        Iterator<Map.Entry<Integer, Partnership>> scoreIterator = partnershipsByScore.entries().iterator();
        Map.Entry<Integer, Partnership> leader = scoreIterator.next();
        Map.Entry<Integer, Partnership> second = scoreIterator.next();
        // Example: 5200 against 2900 gives a margin of 2300, which earns only the large-victory
        // achievement. A margin of 4100 earns all three.
        int winningMargin = leader.getKey() -second.getKey();
        if (leader.getKey() >= game.getContext().getMatchThreshold())
        {
            // Partnership with the highest score wins, everyone else loses
            for (PartnerDTO partner: game.getPartners())
            {
                Player player = game.getPlayer(partner.getPlayerId());
                player.setMyTurn(game, true);
                
                // Partners are matched to the leading partnership by name.
                if (leader.getValue().getName().equals(partner.getName()))
                {
                    player.win(game);
                    if (winningMargin >= 2000)
                        player.addAchievement(game, "085_LARGE_VICTORY");
                    if (winningMargin >= 3000)
                        player.addAchievement(game, "084_HUGE_VICTORY");
                    if (winningMargin >= 4000)
                        player.addAchievement(game, "083_TITANIC_VICTORY");
                }
                else
                    player.lose(game);
                // Every partner gets this achievement, winners and losers alike.
                player.addAchievement(game, "001_PLAY_CANASTA");
            }
            for (Player p: game.getContext().getParticipants())
            {
                // endGame is called only for participants still in the PLAYING state.
                if (p.getState() == PlayerState.PLAYING)
                    p.endGame(game);
            }
        }
        else
        {
            game.broadcastMessage(Resources.getString("Canasta.playerXTurnToCollectCards", game.getPlayer(game.getDealerId()).getName() ));
        }
    }
    
    @Override
    protected void doAIActions(CanastaGame game) throws OperationException
    {
        doAIActionsIfNeeded(game);
    }

    void doAIActionsIfNeeded(CanastaGame game) throws OperationException
    {
        UUID dealerId = game.getDealerId();
        Player dealer = game.getPlayer(dealerId);
        // Runs only when the dealer is an AI player still playing. It marks the dealer's turn for
        // every active player, then schedules run after a delay of 3000.
        if (dealer.isAIPlayer() && dealer.getState() == PlayerState.PLAYING)
        {
            for (Player player : game.getActivePlayers())
            {
                player.setMyTurn(game, player.getId().equals(dealerId));
            }
            // Game stats and such should remain on the screen for a short while for the AI player.
            game.schedule(this, 3000);
        }
    }

    @Override
    public void run() throws OperationRejectedException
    {
        // Called from the schedule set in doAIActionsIfNeeded, with no principal.
        new CollectCardsAction().execute(null, game);
    }

    @Override
    public List<? extends CardActionInfo> getActions(Player player)
    {
        // The action list stays empty while any human participant is outside PLAYING, and
        // otherwise holds Collect Cards only for the dealer.
        return isWaitingForPlayersToFinish() ?
                Collections.<CardActionInfo>emptyList() :
                game.getDealerId().equals(player.getId()) ?
                        Arrays.<CardActionInfo>asList(CanastaGame.ACTION_COLLECT_CARDS) : Collections.<CardActionInfo>emptyList();
    }

    private boolean isWaitingForPlayersToFinish()
    {
        // Returns true when any non-AI participant has a state other than PLAYING. AI participants
        // are ignored whatever their state.
        for (Player p: game.getContext().getParticipants())
        {
            if (!p.isAIPlayer() && p.getState() != PlayerState.PLAYING)
                return true;
        }
        return false;
    }

    @Override
    public String getWhatNext(Player player)
    {
        return isWaitingForPlayersToFinish() ?
                Resources.getString("Generic.waitingForOtherPlayersToReadDialog") :
                game.getDealerId().equals(player.getId()) ?
                        Resources.getString("Canasta.yourTurnToCollectCards") :
                        Resources.getString("Canasta.playerXTurnToCollectCards", game.getPlayer(game.getDealerId()).getName());
    }

    @Override
    public GameMessageDTO getMessage(UUID messageId, Player player, boolean mediaTypeHtml)
    {
        return new PartnershipVictoryMessageProvider(game).getMessage(messageId, player, mediaTypeHtml);
    }

    @Override
    public List<UUID> getMessages(Player player)
    {
        return new PartnershipVictoryMessageProvider(game).getMessages(player);
    }

    @Override
    public void performMessageAction(UUID playerId, UUID messageId, Map<String, String[]> parameters) throws OperationRejectedException
    {
        new PartnershipVictoryMessageProvider(game).performMessageAction(playerId, messageId, parameters);
    }
}
