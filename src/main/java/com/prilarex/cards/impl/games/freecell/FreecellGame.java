/*
 * Runs a one-player Freecell game. It builds the table on start, turns player requests into deal,
 * restart, auto-complete and win actions, and decides which to offer from how many cards are in
 * play. Every pile change reaches onPileChangedMessage through the event bus, which refreshes the
 * offered actions and checks whether all four foundations are full. After a win, the victory
 * message can clear the table so that a new deal can start.
 */
package com.prilarex.cards.impl.games.freecell;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;
import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.CardActions;
import com.prilarex.cards.api.DeserializationContext;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.PlayingCard;
import com.prilarex.cards.api.PostDeserializationException;
import com.prilarex.cards.api.events.PileChangedEvent;
import com.prilarex.cards.api.games.CardRemoveOperation;
import com.prilarex.cards.api.games.GameContext;
import com.prilarex.cards.api.games.GameMessageProviders;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.CheatMode;
import com.prilarex.cards.impl.PileView;
import com.prilarex.cards.impl.SimpleActionInfo;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.impl.TableView;
import com.prilarex.cards.impl.games.SinglePlayerGame;
import com.prilarex.cards.resources.Resources;
import com.prilarex.cards.rest.api.GameMessageDTO;
import com.prilarex.cards.rest.api.PlayerState;
import com.prilarex.utils.state.OperationException;
import com.prilarex.utils.state.OperationRejectedException;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

public class FreecellGame extends SinglePlayerGame<FreecellGame> {
    private static final long serialVersionUID = 1L;
    /**
     * Null until startImpl runs; getTable returns it unchanged.
     */
    private FreecellTable table;

    public FreecellGame(GameContext context) {
        super(context);
    }

    @Override
    public void postDeserialize(DeserializationContext context) throws PostDeserializationException {
        // The event-bus subscription is made again after restore so that pile changes keep
        // reaching onPileChangedMessage. The table then restores its own state.
        super.postDeserialize(context);
        getEventBus().register(this);
        table.postDeserialize(context);
    }

    @Override
    public boolean canStart() {
        // Start is allowed only with exactly one player, which getPlayer relies on by reading
        // index 0.
        return getContext().getPlayers().size() == 1;
    }
    @Override
    public String getName() {
        return "Freecell";
    }

    @Override
    protected void startImpl() {
        table = new FreecellTable(this);
        // Deal is the only action offered before any card is on the table.
        getPlayer().setActions(this, Arrays.asList(ACTION_DEAL));
        getEventBus().register(this);
    }

    private Player getPlayer() {
        return getContext().getPlayers().get(0);
    }

    @Override
    public TableView getTable() {
        return table;
    }

    @Override
    public CardAction createAction(Player player, Map<String, List<String>> params) {
        String action = CardActions.getName(params);
        if (action != null) {
            switch (action) {
                case "Deal":
                    // Each request gets a fresh action instance, so per-action state such as
                    // DealAction's card counter starts at zero.
                    return new DealAction(this);
                case "Restart":
                    return new RestartAction();
                case "AutoComplete":
                    return new AutoCompleteAction();
                case "Win":
                    return new WinAction();
            }
        }
        return super.createAction(player, params);
    }

    @Override
    public CardAction getPileAction(Pile pile, Player player) {
        // Piles have no click action of their own in this game.
        return null;
    }

    @Override
    protected List<SimpleActionInfo> getActionsImpl(Player player) {
        List<SimpleActionInfo> actions = super.getActionsImpl(player);
        int cards = getTable().getTotalCardsInPlay();
        // Only an empty table and a full 52-card table add actions. While a deal or restart is in
        // progress, only the base actions are offered.
        if (cards == 0) {
            actions.add(ACTION_DEAL);
        } else if (cards == 52) {
            actions.add(ACTION_RESTART);
            if (allTableausAreInOrder()) {
                actions.add(ACTION_AUTO_COMPLETE);
            }
            if (CheatMode.isCheatingEnabled()) {
                actions.add(ACTION_WIN);
            }
        }
        return actions;
    }

    @Subscribe
    public void onPileChangedMessage(PileChangedEvent event) {
        // Actions are refreshed before victory is checked, so the offered list follows every
        // single card move.
        refreshPlayerActions();
        try {
            checkVictory();
        } catch (OperationException ex) {
            log.log(Level.WARNING, "Unable to perform operation.", ex);
        }
    }

    private void checkVictory() throws OperationException {
        for (PileView pile : Lists.transform(FreecellTable.PILE_FOUNDATIONS, getTable().getPile)) {
            // Any foundation with fewer or more than 13 cards means the game is not yet won.
            if (pile.size() != 13) {
                return;
            }
        }
        // The achievement is granted before the player is marked as the winner.
        getPlayer().addAchievement(this, FreecellGameProvider.ACHIEVEMENT_PLAY_FREECELL);
        getPlayer().win(this);
    }

    private boolean allTableausAreInOrder() {
        for (TablePileView pile : Lists.transform(FreecellTable.PILE_TABLEAUS, getTable().getPile)) {
            // Each card must be exactly one rank above the card placed after it, and suits are
            // ignored. So 9, 8, 7 passes while 9, 7 fails, and empty or one-card tableaus always
            // pass.
            for (int i = 0; i < pile.size() - 1; i++) {
                PlayingCard lowerCard = (PlayingCard)pile.get(i);
                PlayingCard upperCard = (PlayingCard)pile.get(i + 1);
                if (lowerCard.getRank().ordinal() != upperCard.getRank().ordinal() + 1) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public URI getObjective(Map<String, Object> jspAttributesOut) {
        return GameMessageProviders.redirectUriFromMessage("freecell/Objective.jsp");
    }

    @Override
    public String getWhatNext(Player player) {
        int cards = getTable().getTotalCardsInPlay();
        // Gives the deal hint for an empty table and the play hint for a full one. While cards are
        // moving in or out there is no hint.
        return cards == 0 ? htmlAndStylify(Resources.getString("Freecell.dealGestures")) : cards == 52 ? htmlAndStylify(Resources.getString("Freecell.playGestures")) : null;
    }

    @Override
    public void performMessageAction(UUID playerId, UUID messageId, Map<String, String[]> params) throws OperationRejectedException {
        // Action 1 on the victory message resets the player and removes every card from every
        // pile. That brings the card count back to zero, so Deal is offered again.
        if (GameMessageDTO.VICTORY_MESSAGE_ID.equals(messageId) && GameMessageProviders.getAction(params) == 1) {
            getPlayer().resetState(this);
            for (TablePileView tpv : getTable().getPiles()) {
                getOperationProcessor().performOperation(null, this, new CardRemoveOperation(tpv, 0, tpv.size()));
            }
            refreshPlayerActions();
        }
    }

    @Override
    public List<UUID> getMessages(Player player) {
        // The victory message is listed only for a player in the WON state.
        return player != null && player.getState() == PlayerState.WON ? Collections.singletonList(GameMessageDTO.VICTORY_MESSAGE_ID) : Collections.emptyList();
    }

    @Override
    public GameMessageDTO getMessage(UUID messageId, Player player, boolean mediaTypeHtml) {
        GameMessageDTO dto;
        if (GameMessageDTO.VICTORY_MESSAGE_ID.equals(messageId)) {
            dto = new GameMessageDTO();
            dto.setId(GameMessageDTO.VICTORY_MESSAGE_ID);
            // player must be non-null here, because its state is passed to the victory page.
            dto.jspRedirect(GameMessageProviders.redirectUriFromMessage("Victory.jsp"), ImmutableMap.of("playerState", player.getState()));
        } else {
            dto = null;
        }
        return dto;
    }

    @Override
    public boolean isGameFinished() {
        // The game is finished only when every participant has drawn, ended or quit. Any other
        // state, WON included, keeps it open, and with no participants the result is true.
        for (Player p : getContext().getParticipants()) {
            switch (p.getState()) {
                case DRAWN:
                case ENDED:
                case QUIT:
                    continue;
                default:
                    return false;
            }
        }
        return true;
    }
}
