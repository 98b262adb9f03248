/*
 * Manages discarding to the dealer's crib. On entry it makes sure the dealer has a crib pile,
 * installs itself as that pile's offer delegate, and gives a turn to each active player holding
 * more than four cards. Offers are accepted only from a pile named "Hand" into one named "Crib"
 * that leave at least four cards in hand. Each pile change refreshes turns, and once the crib
 * holds four cards TurnUpState is scheduled after one second. AI players still holding six cards
 * pick their discards with HandMaximisingChooser.
 */
package com.prilarex.cards.impl.games.cribbage;

import com.google.common.base.Optional;
import com.google.common.eventbus.Subscribe;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.PlayingCard;
import com.prilarex.cards.api.events.PileChangedEvent;
import com.prilarex.cards.api.games.CardTransferOperation;
import com.prilarex.cards.api.games.MutableHand;
import com.prilarex.cards.api.games.OfferDelegate;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.games.AbstractGameState;
import com.prilarex.cards.resources.Resources;
import com.prilarex.utils.Pair;
import com.prilarex.utils.state.OperationException;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * State in which the players are forming the dealer's crib.
 */
public class FormCribState extends AbstractGameState<CribbageGame> implements OfferDelegate {
    private static final long serialVersionUID = 1L;

    /**
     * Set in enter; the event handler, getWhatNext and chooseCardsForCrib all read it.
     */
    private transient CribbageGame game;

    @Override
    public List<? extends CardActionInfo> getActions(Player player) {
        // AI and table players get no actions; anyone else can only sort their hand.
        return player.isAIPlayer() || Player.isTable.apply(player) ? Collections.<CardActionInfo>emptyList() :
                Collections.<CardActionInfo>singletonList(CribbageGame.ACTION_SORT_HAND);
    }

    @Override
    protected void enter(CribbageGame game) throws OperationRejectedException {
        super.enter(game);
        this.game = game;
        final UUID dealerId = game.getDealerId();
        final Player dealer = game.getPlayer(dealerId);
        Optional<DelegatingPile> dealerCrib = game.getCrib();
        // A crib is created for the dealer only if the game does not have one yet.
        if (!dealerCrib.isPresent()) {
            DelegatingPile cribView = game.createCribPile(dealer);
            dealerCrib = Optional.of(cribView);
        }
        final DelegatingPile crib = dealerCrib.get();
        crib.setOfferDelegate(this);

        // Turns are set at entry so that players holding six cards can act before any pile has
        // changed.
        updateTurnState();
    }

    @Override
    protected void exit(CribbageGame game) throws OperationRejectedException {
        Optional<DelegatingPile> crib = game.getCrib();
        if (crib.isPresent()) {
            crib.get().setOfferDelegate(null);
        }
        super.exit(game);
    }

    @Override
    protected void doAIActions(CribbageGame game) throws OperationException {
        super.doAIActions(game);
        for (Player p : game.getActivePlayers()) {
            // Only AI players still holding all six dealt cards choose; anyone who has already
            // discarded is skipped.
            if (p.isAIPlayer() && p.getHand().size() == 6) {
                chooseCardsForCrib(p);
            }
        }
    }

    @Override
    public Pair<Boolean, String> offer(Pile destPile, List<? extends Card> cards, Pile sourcePile, int sourceIndex, int destIndex) {
        // For example, offering 2 cards from a 6-card hand leaves 4 and is accepted, while
        // offering 3 leaves 3 and is refused with the crib message. Moves between other piles are
        // refused with no reason.
        return destPile.getName().equals("Crib") && sourcePile.getName().equals("Hand") ?
               (sourcePile.size() - cards.size() >= 4 ? Pair.of(true, null) :
                Pair.of(false, Resources.getString("Cribbage.only2CardsInCrib"))) :
                Pair.of(false, null);
    }

    @Override
    public String getWhatNext(Player player) {
        Player dealer = game.getPlayer(game.getDealerId());
        return player.equals(dealer) ? Resources.getString("Cribbage.formYourCrib", dealer.getId()) :
                Resources.getString("Cribbage.formPlayerXCrib", dealer.getName(), dealer.getId());
    }

    @Subscribe
    public void onPileChanged(PileChangedEvent event) {
        updateTurnState();
        // Calling get() without a check relies on enter having created the crib. Because the event
        // fires for each transfer, the fourth card into the crib triggers the move to TurnUpState.
        if (game.getCrib().get().size() == 4) {
            game.asyncSetState(new TurnUpState(), 1000);
        }
    }

    private void updateTurnState() {
        for (Player p : game.getActivePlayers()) {
            // A player still holding 5 or 6 cards owes discards and keeps the turn.
            p.setMyTurn(game, p.getHand().size() > 4);
        }
    }

    private void chooseCardsForCrib(Player p) throws OperationRejectedException {
        final MutableHand hand = p.getHand();
        final boolean myCrib = game.getDealerId().equals(p.getId());
        // myCrib tells the chooser whether crib points count for or against this player.
        List<PlayingCard> choice = new HandMaximisingChooser(myCrib).chooseCrib(hand.getView());
        for (PlayingCard c : choice) {
            // The index is looked up again for each card, because moving the first card shifts the
            // positions in the hand.
            int i = hand.getView().indexOf(c);
            // Each card is appended at the end of the crib, since the destination index is the
            // crib's current size.
            game.getOperationProcessor().performOperation(p.getId(), game,
                    new CardTransferOperation(
                            hand.expressionFor(i, i + 1),
                            game.getCrib().get(),
                            game.getCrib().get().size(),
                            false, true));
        }
    }

}
