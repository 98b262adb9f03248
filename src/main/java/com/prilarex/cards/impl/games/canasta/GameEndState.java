/*
 * Scores a finished Canasta hand when the game enters this state. It reveals every active player's
 * hand, then reads each partnership's score components from the game's score info and posts them
 * as partnership stat changes through the operation processor, awarding achievements along the
 * way. The components add up to the partnership's hand total, which is then applied to its match
 * total. After all partnerships are processed, the game moves to the hand-score display state. If
 * any operation is rejected, the remaining scoring stops, the error is logged and the state does
 * not change.
 */
package com.prilarex.cards.impl.games.canasta;

import com.google.common.collect.Iterables;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.CardOperation;
import com.prilarex.cards.api.games.Hand;
import com.prilarex.cards.api.games.Partnership;
import com.prilarex.cards.api.games.PartnershipStatChangeOperation;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.api.games.RevealHandOperation;
import com.prilarex.cards.impl.games.AbstractGameState;
import com.prilarex.cards.rest.api.PartnerDTO;
import com.prilarex.cards.rest.api.Rank;
import com.prilarex.utils.BiFunctions;
import com.prilarex.utils.MoreIterables;
import com.prilarex.utils.name.Names;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GameEndState extends AbstractGameState<CanastaGame>
{
    private static final long serialVersionUID = 1L;
    /**
     * Sets the going-out bonus, 200 when true and 100 otherwise, and decides whether the player
     * who emptied their hand earns the concealed achievement.
     */
    private final boolean concealed;

    /**
     * Determine the final score for each hand and update the match total for each
     * partnership.  Once this is done, proceed to the end of the game.
     * @param concealed true if one of the players has gone out concealed.
     */
    public GameEndState(CanastaGame game, boolean concealed)
    {
        this.concealed = concealed;
    }

    @Override
    public List<? extends CardActionInfo> getActions(Player player)
    {
        // Scoring runs entirely inside enter, so players have nothing to do in this state.
        return Collections.emptyList();
    }

    @Override
    protected void enter(CanastaGame game) throws OperationRejectedException
    {
        super.enter(game);
        try
        {
            for (Player player : game.getActivePlayers())
            {
                // Hands are revealed before any scoring, so every player can see the cards that
                // count against their side.
                game.getOperationProcessor().performOperation(null, game, new RevealHandOperation(player.getHand(), false));
            }

            for (Partnership partnership: game.getPartnerships())
            {
                CanastaGame.ScoreInfo scoreInfo = game.score(partnership.getName(), false);

                if (scoreInfo.naturalAceCanasta)
                {
                    for (Player p : game.getPlayers(partnership))
                    {
                        p.addAchievement(game, "050_NATURAL_ACE_CANASTA");
                    }
                }
                // The achievement is awarded only when the melded ranks include every value in
                // this list. Missing even one value means no award.
                if (scoreInfo.meldedRanks.containsAll(Arrays.asList(0, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12)))
                {
                    for (Player p : game.getPlayers(partnership))
                    {
                        p.addAchievement(game, "040_MELD_EVERY_RANK");
                    }
                }
                // Each component is posted only when it is nonzero, so a partnership gets no entry
                // for a category it did not score.
                if (scoreInfo.meldScore != 0)
                {
                    CardOperation op = new PartnershipStatChangeOperation(partnership, "Melds", scoreInfo.meldScore);
                    game.getOperationProcessor().performOperation(null, game, op);
                }

                if (scoreInfo.mixedCanastaScore != 0) {
                    CardOperation op = new PartnershipStatChangeOperation(partnership, "Mixed Canastas", scoreInfo.mixedCanastaScore);
                    game.getOperationProcessor().performOperation(null, game, op);
                }

                if (scoreInfo.naturalCanastaScore != 0)
                {
                    CardOperation op = new PartnershipStatChangeOperation(partnership, "Natural Canastas", scoreInfo.naturalCanastaScore);
                    game.getOperationProcessor().performOperation(null, game, op);
                    for (Player player: game.getPlayers(partnership))
                    {
                        player.addAchievement(game, "010_NATURAL_CANASTA");
                    }
                }
                if (scoreInfo.redThreesScore != 0)
                {
                    CardOperation op = new PartnershipStatChangeOperation(partnership, "Red Threes", scoreInfo.redThreesScore);
                    game.getOperationProcessor().performOperation(null, game, op);
                }
                if (scoreInfo.redThrees == 4)
                {
                    for (Player p : game.getPlayers(partnership))
                    {
                        p.addAchievement(game, "020_ALL_RED_THREES");
                    }
                }
                // goingOut stays 0 unless a partner's hand is empty. It is added into the hand
                // total below even though it is also posted as its own stat.
                int cardsInHand = 0;
                int goingOut = 0;
                // Walks the partners whose name matches this partnership and looks up each one's
                // player to inspect the hand.
                for (PartnerDTO partner : Iterables.filter(game.getPartners(), Names.withName(partnership.getName())))
                {
                    Player player = game.getPlayer(partner.getPlayerId());
                    Hand hand = player.getHand();
                    if (hand.isEmpty())
                    {
                        if (concealed)
                        {
                            goingOut = 200;
                        }
                        else
                        {
                            goingOut = 100;
                        }
                        CardOperation op = new PartnershipStatChangeOperation(partnership, "Going Out", goingOut);
                        game.getOperationProcessor().performOperation(null, game, op);
                        if (concealed)
                        {
                            player.addAchievement(game, "030_GO_OUT_CONCEALED");
                        }
                        // This checks the partnership's melded ranks, not only the melds of the
                        // player who went out.
                        if (scoreInfo.meldedRanks.contains(Rank.THREE.ordinal()))
                        {
                            player.addAchievement(game, "060_MELD_BLACK_THREE");
                        }
                    }
                    // Cards left in any partner's hand count against the side. Their scores are
                    // summed and subtracted, so a hand holding cards worth 5 and 10 lowers
                    // cardsInHand by 15. An empty hand subtracts 0.
                    cardsInHand -= MoreIterables.reduce(Iterables.transform(hand.getView(), CanastaGame.score), BiFunctions.sumInt, 0);
                }
                if (cardsInHand != 0)
                {
                    CardOperation op = new PartnershipStatChangeOperation(partnership,
                            "Cards In Hand",
                            cardsInHand);
                    game.getOperationProcessor().performOperation(null, game, op);
                }
                // For example, meld 120, mixed canastas 300, natural canastas 0, red threes 100,
                // cards in hand -15 and going out 100 give a hand total of 605.
                int thisHand = scoreInfo.meldScore + scoreInfo.mixedCanastaScore + scoreInfo.naturalCanastaScore + scoreInfo.redThreesScore + cardsInHand + goingOut;
                // Hand Total is set directly rather than through the operation processor, while
                // the same figure is passed as the MATCH_TOTAL change.
                partnership.setStat(null, game, "Hand Total", thisHand);
                PartnershipStatChangeOperation thisHandOp = new PartnershipStatChangeOperation(partnership, "MATCH_TOTAL", thisHand);
                game.getOperationProcessor().performOperation(null, game, thisHandOp);
            }
            // This is reached only when every partnership's operations were accepted.
            game.setState(new DisplayHandScoresState(game));
        }
        catch (OperationRejectedException ex)
        {
            Logger.getLogger(GameEndState.class.getName()).log(Level.SEVERE, "Unable to calculate game scores", ex);
        }
    }

    @Override
    public String getWhatNext(Player player)
    {
        // No prompt is shown while scores are being calculated.
        return null;
    }
}
