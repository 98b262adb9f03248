/*
 * Models one solitaire tableau pile: it accepts only a King onto an empty pile, or a card one rank
 * lower and of the other colour onto a playing-card top, and lets a player take only a run that
 * reaches the top and starts face up. Its default action is cached in a field and recomputed each
 * time the game's event bus delivers a game change, or a pile change that names this pile as
 * source or destination. When the cached action changes, an empty PileDefaultActionChangeOperation
 * is submitted to announce it. Non-undo pile changes also adjust the player's "_HAND" stat. The
 * bus and the reveal action are transient, so they are rebuilt and re-registered both in the
 * constructor and after deserialization.
 */
package com.prilarex.cards.impl.games.solitaire;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.api.DeserializationContext;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.PlayingCard;
import com.prilarex.cards.api.PostDeserializationException;
import com.prilarex.cards.api.TablePile;
import com.prilarex.cards.api.events.GameChangedEvent;
import com.prilarex.cards.api.events.PileChangedEvent;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.PileDefaultActionChangeOperation;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.PileView;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.resources.Resources;
import com.prilarex.cards.rest.api.Colour;
import com.prilarex.cards.rest.api.Rank;
import com.prilarex.cards.websocket.api.PileChangeType;
import com.prilarex.utils.Pair;
import com.prilarex.utils.id.Uuids;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A stack of cards on the tableau in a game of solitaire.
 *
 */
public class TableauPile extends TablePileView
{
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so it is recreated in both the constructor and postDeserialize.
	 */
	private transient CardAction revealTableauCardAction;
	private transient EventBus eventBus;
	/**
	 * Cached default action; it stays null until the first refresh, and refreshAction detects
	 * changes by comparing references.
	 */
	private CardAction action;
    private final SolitaireGame game;

    public TableauPile(Game game, TablePile pile, PileView.Policy policy)
    {
        super(pile, policy);
    	eventBus = game.getEventBus();
    	// The cast throws ClassCastException unless the game is a SolitaireGame.
    	this.game = (SolitaireGame) game;
    	revealTableauCardAction = new RevealTableauCardAction(this);
    	// Registration subscribes both @Subscribe handlers below; the fields they read are already
    	// set at this point.
    	eventBus.register(this);
    }

    @Override
	public void postDeserialize(DeserializationContext context) throws PostDeserializationException {
		super.postDeserialize(context);
		// Transient fields come back null after deserialization, so the action and bus must be
		// rebuilt before the handlers can work again.
		revealTableauCardAction = new RevealTableauCardAction(this);
		eventBus = context.getEventBus();
		eventBus.register(this);
	}

	@Override
    public Pair<Boolean, String> offerWithReason(List<? extends Card> cards, Pile sourcePile, int sourceIndex, int destIndex) {
        // An empty offer or a non-King first card is refused; the reason string is returned
        // whether or not the move is allowed.
        if (isEmpty()) {
            return Pair.of(cards.size() > 0 && cards.get(0) instanceof PlayingCard &&
                    ((PlayingCard)cards.get(0)).getRank() == Rank.KING, Resources.getString("Solitaire.firstCardMustBeAKing"));
        }
        else {
            Card topCard = getView().get(top());
            if (!cards.isEmpty() && topCard instanceof PlayingCard) {
                Colour topCardColour = ((PlayingCard) topCard).getSuit().getColour();
                Rank topCardRank = ((PlayingCard)topCard).getRank();
                Card card = cards.get(0);
                if (card instanceof PlayingCard) {
                    PlayingCard playingCard = (PlayingCard) card;
                    // Only the first offered card is checked, by rank ordinal and suit colour: on
                    // a red 8, a black 7 passes (7 == 8 - 1), and a red 7 or a black 6 fails.
                    return Pair.of(playingCard.getSuit().getColour() != topCardColour && playingCard.getRank().ordinal() == topCardRank.ordinal() - 1,
                            Resources.getString("Solitaire.cardMustDescendInRankAndAlternateColour"));
                }
            }
            
        }
        // Reached when the offer is empty or either card is not a PlayingCard; no reason is given.
        return Pair.of(false, null);
    }

	@Override
	public Pair<Boolean, String> tryTakeWithReason(Player player, int startIndex, int afterEndIndex)
	{
		// Example: with cards at indices 0..5, top() is 5, so afterEndIndex must be 6 and the card
		// at startIndex must be face up.
		return Pair.of(
						/* the taken cards must run up to the top of the pile */
						afterEndIndex == top() + 1 &&
						/* If the next card is face-down, you can only click the button to reveal it.
						 * It can't be moved in solitaire.
						 */
						!Cards.isFaceDown(get(startIndex)), null);
	}

	@Override
    public CardAction getAction(Player p) {
        // Returns the cached value; it changes only through refreshAction.
        return action;
    }

    CardAction getActionImpl() {
        // The reveal action is offered only while the solitaire state is PLAYING and the top card
        // is face down; in every other case there is no default action.
        return game.getSolitaireState().getState()==SolitaireState.State.PLAYING &&
                Cards.isFaceDown(getTopCard()) ?
        revealTableauCardAction : null;

    }
    
    @Subscribe
    public void onGameChangedEvent(GameChangedEvent event) {
    	refreshAction();
    }

    @Subscribe
    public void onPileChanged(PileChangedEvent event) {
        try
        {
            // Events that name neither this pile as source nor as destination are ignored
            // entirely.
            if (event.getSrcId()!=null && event.getSrcId().equals(getId()) ||
                    event.getDestId()!=null && event.getDestId().equals(getId()) ) {
                refreshAction();
                // Undo events still refresh the action but skip scoring.
                if (!event.isUndo()) {
                    // Resolves each foundation name to its pile and checks whether one of them is
                    // the source. This is tested before the Discard case, so it gives the -15.
                    if (getId().equals(event.getDestId()) && Iterables.tryFind(Lists.transform(SolitaireTable.PILE_FOUNDATIONS, game.getTable()::getPile), Uuids.withId(event.getSrcId())).isPresent()) {
                        // Penalty of 15 points if a card is moved away from the foundation
                        game.getPlayer().increaseStat(null, game, "_HAND", -15);
                    } else if (getId().equals(event.getDestId()) && game.getTable().getPile("Discard").getId().equals(event.getSrcId())) {
                        // 5 points if a card is picked up from the discard pile
                        game.getPlayer().increaseStat(null, game, "_HAND", 5);
                    } else if (event.getDestId()==null && getId().equals(event.getSrcId()) && event.getChangeType() == PileChangeType.CHANGE) {
                        // 5 points if a card is turned face up
                        game.getPlayer().increaseStat(null, game, "_HAND", 5);
                    }
                }
            }
        } catch (RuntimeException ex) {
            // Any runtime failure is logged at WARNING and not rethrown from the handler.
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Unable to process event", ex);
        }
    }

    private void refreshAction() {
        CardAction oldAction = action;

    	action = getActionImpl();
    	// getActionImpl returns either the same reveal instance or null, so a reference comparison
    	// detects the action appearing or disappearing.
    	if (action != oldAction) {
    		// Perform a null operation to trigger the change.
    		try {
				// Runs with a null principal, using the pile's id and its current sequence number.
				game.getOperationProcessor().performOperation(null, game, new PileDefaultActionChangeOperation(UUID.randomUUID(), getId(), getSeqNo()));
			} catch (OperationRejectedException ex) {
				// A rejected operation is only logged; the new action value stays cached.
				Logger.getLogger(TableauPile.class.getName()).log(Level.SEVERE,"Unable to perform pile action change operation.", ex);
			}
    	}
    }

}
