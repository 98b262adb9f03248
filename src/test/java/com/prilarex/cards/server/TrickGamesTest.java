/*
 * Plays the opening of a Hearts and a Spades game through the shared server test base, with Ann as
 * the one human seat and three AI players. The server deals, sorts and bids on its own, so each
 * check first waits with await for a visible sign. drag returns null when a move is accepted and
 * an error text when it is refused; each refusal is followed by checks that both piles are
 * unchanged.
 */
package com.prilarex.cards.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.PlayingCard;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.AcesHighRankComparator;
import com.prilarex.cards.impl.SuitAndRankComparator;
import com.prilarex.cards.impl.games.PlayerRelativePosition;
import com.prilarex.cards.rest.api.Suit;
import com.prilarex.utils.name.Names;

import org.junit.Test;

import java.util.List;
import java.util.UUID;

public class TrickGamesTest extends ServerGameTest
{
    @Test
    public void heartsDealsThirteenEachAndPassesCardsToTheLeftButNoMoreThanThree() throws Exception
    {
        newGame("Hearts");
        final Player ann = join("Ann");
        addAIPlayers(3);
        start();
        // The first player to join deals the first hand.
        act(ann, "Deal");
        final Player left = read(() -> PlayerRelativePosition.LEFT.playerRelativeTo(game(), ann));
        // The pass pile appearing marks the end of the deal, so the hand counts below see all 13
        // cards each.
        await("the pass piles", () -> Iterables.any(game().getTable().getPilesForPlayer(left), Names.withName("Pass")));
        for (Player p : game().getContext().getPlayers())
            assertEquals(13, cards(p.getHand()).size());

        Pile hand = ann.getHand();
        Pile pass = pile(left, "Pass");
        List<Card> handCards = cards(hand);
        // The range is end-exclusive: 0 to 2 moves two cards, leaving the 11 from index 2 in her
        // hand.
        assertNull(drag(ann, hand, 0, 2, pass));
        assertEquals(handCards.subList(2, 13), cards(hand));
        assertEquals(handCards.subList(0, 2), cards(pass));

        // Two more would make four in the pass pile, over the three allowed, so the whole move is
        // refused.
        assertEquals("HTTP 403", drag(ann, hand, 0, 2, pass));
        assertEquals(handCards.subList(2, 13), cards(hand));
        assertEquals(2, cards(pass).size());
    }

    @Test
    public void spadesRefusesPlayBeforeTheBiddingThenTakesAnnsBidAndCard() throws Exception
    {
        newGame("Spades");
        final Player ann = join("Ann");
        addAIPlayers(3);
        start();
        // The dealer is drawn at random; an AI dealer deals by itself.
        await("a dealer", () -> hasAction(ann, "Deal") || !ann.getHand().isEmpty());
        // Ann only has Deal when she is the dealer; otherwise her filled hand shows that an AI
        // dealt.
        if (read(() -> hasAction(ann, "Deal")))
            act(ann, "Deal");
        for (Player p : game().getContext().getPlayers())
            assertEquals(13, cards(p.getHand()).size());
        // The deal sorts Ann's hand for her, one card at a time.
        final Pile hand = ann.getHand();
        final Ordering<Card> bySuitThenRank = Ordering.from(new SuitAndRankComparator(Ordering.<Suit>natural(), AcesHighRankComparator.instance));
        // Suits in natural order, then ranks with aces high; await is needed because the hand is
        // sorted a step at a time.
        await("Ann's hand to be sorted", () -> bySuitThenRank.isOrdered(Lists.transform(hand.getView(), Cards.faceUp)));

        Pile trick = pile(null, "Trick");
        List<Card> dealt = cards(hand);
        assertEquals("HTTP 403", drag(ann, hand, 0, 1, trick));
        assertEquals(dealt, cards(hand));
        assertTrue(cards(trick).isEmpty());

        await("Ann's turn to bid", () -> !game().getMessages(ann).isEmpty());
        UUID bidMessage = read(() -> game().getMessages(ann).get(0));
        answer(ann, bidMessage, "bid", "4");
        assertEquals(4, (int) read(() -> ann.getStat("HUD1_THRESHOLD")));

        // Her turn alone is not enough; the bid prompt must also be gone.
        await("Ann's turn to play", () -> ann.isMyTurn() && game().getMessages(ann).isEmpty());
        assertEquals("Ann holds the hand she was dealt", dealt, cards(hand));
        List<Card> trickCards = cards(trick);
        int i = playable(dealt, trickCards);
        assertNull(drag(ann, hand, i, i + 1, trick));
        trickCards.add(dealt.remove(i));
        assertEquals(dealt, cards(hand));
        assertEquals(trickCards, cards(trick));
    }

    /** A card that may go on the trick: one of the lead suit if held, and no spade led while another suit is held. */
    private static int playable(List<Card> hand, List<Card> trick)
    {
        Suit wanted = trick.isEmpty() ? null : ((PlayingCard) trick.get(0)).getSuit();
        for (int i = 0; i < hand.size(); i++) {
            Suit suit = ((PlayingCard) hand.get(i)).getSuit();
            // On the lead the first non-spade is taken; otherwise the first card of the lead suit,
            // so hearts led to a hand of spade, heart gives 1.
            if (wanted == null ? suit != Suit.SPADES : suit == wanted)
                return i;
        }
        // No match means all spades on the lead, or none of the lead suit, when any card may go.
        return 0;
    }
}
