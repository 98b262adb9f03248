/*
 * Drives a one-player solitaire game. startImpl builds a SolitaireState, and with it the table,
 * then subscribes the game to the event bus. Action requests from the client become action objects
 * through createAction and getPileAction. Every pile change checks for victory, refreshes the
 * offered actions and may count a move. A win stores the hand score on the scoreboard for the
 * current draw mode and grants achievements. State and table stay null until startImpl or a
 * restore through postDeserialize, so most methods here assume the game has started.
 */
package com.prilarex.cards.impl.games.solitaire;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.CardActions;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.api.DeserializationContext;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.PlayingCard;
import com.prilarex.cards.api.PostDeserializationException;
import com.prilarex.cards.api.TablePile;
import com.prilarex.cards.api.events.GameChangedEvent;
import com.prilarex.cards.api.events.PileChangedEvent;
import com.prilarex.cards.api.events.PlayerChangedEvent;
import com.prilarex.cards.api.games.CardRemoveOperation;
import com.prilarex.cards.api.games.GameContext;
import com.prilarex.cards.api.games.GameMessageProviders;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.api.games.settings.SettingInfo;
import com.prilarex.cards.impl.CheatMode;
import com.prilarex.cards.impl.PileView;
import com.prilarex.cards.impl.SimpleActionInfo;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.impl.games.SinglePlayerGame;
import com.prilarex.cards.resources.Resources;
import com.prilarex.cards.rest.api.GameMessageDTO;
import com.prilarex.cards.rest.api.PlayerState;
import com.prilarex.cards.rest.api.Rank;
import com.prilarex.cards.websocket.api.GameSettingChangedMessage;
import com.prilarex.cards.websocket.api.PileChangeType;
import com.prilarex.utils.state.OperationRejectedException;

import java.io.Serializable;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

public class SolitaireGame extends SinglePlayerGame<SolitaireGame> {
    public static final String NAME = "Solitaire";
    private static final long serialVersionUID = 1L;

    /**
     * The key string is compared literally in onGameSettingChangedMessage, so the two must stay
     * identical.
     */
    public static final SettingInfo<Boolean> SETTING_DEAL_3_CARDS = new SettingInfo<>("solitaire_deal_3_cards",
            Resources.getString("Solitaire.setting.deal3Cards.label"),
            Resources.getString("Solitaire.setting.deal3Cards.description"), Boolean.class, false, null, true, false);
    /**
     * Offered only when cheat mode is on, next to the Win action.
     */
    private static final SimpleActionInfo ACTION_MESSAGE = new SimpleActionInfo("MSG", true, null, 101);

    /**
     * Null until startImpl runs. Holds the table and the START/DEALING/PLAYING phase.
     */
    private SolitaireState state;

    public SolitaireGame(GameContext context) {
        super(context);
    }

    @Override
    public void postDeserialize(DeserializationContext context) throws PostDeserializationException {
        super.postDeserialize(context);
        // A game saved before it started has no state, so it gets no event subscription. The state
        // must reattach its own transient event bus and its table's.
        if (state != null) {
            context.getEventBus().register(this);
            state.postDeserialize(context);
        }
    }

    public SolitaireState getSolitaireState() {
        return state;
    }

    @Override
    public void startImpl() {
        state = new SolitaireState(this);
        // Only the first player gets actions, and at start the only one is Deal.
        getContext().getPlayers().get(0).setActions(this, Arrays.asList(ACTION_DEAL));
        getEventBus().register(this);
    }

    @Override
    public boolean canStart() {
        return true;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public SolitaireTable getTable() {
        return state != null ? state.getTable() : null;
    }

    @Override
    public CardAction createAction(Player player, Map<String, List<String>> params) {
        CardAction action;
        // Unknown action names fall through to the superclass, which handles the shared actions.
        switch (CardActions.getName(params)) {
            case "Restart":
                action = new RestartAction();
                break;
            case "Win":
                action = new WinAction();
                break;
            case "Deal":
                action = new DealAction();
                break;
            case "AutoComplete":
                action = new AutoCompleteAction();
                break;
            case "MSG":
                action = new ServerMessageAction();
                break;
            default:
                action = super.createAction(player, params);
                break;
        }
        return action;
    }

    @Override
    public CardAction getPileAction(Pile pile, Player player) {
        // The stock answers with its cached default action, tableau piles compute their own, and
        // every other pile (foundations, discard) has none.
        TablePile stock = getTable().getPile("Stock");
        CardAction pileAction = stock.equals(pile) ? ((StockPile)stock).getAction(player) :
                pile instanceof TableauPile ? ((TableauPile)pile).getAction(player) : null;
        return pileAction;
    }

    @Subscribe
    public void onPileChangedEvent(PileChangedEvent e) {
        // The victory check runs first so a winning move has already changed the player's state
        // when the actions are rebuilt.
        checkVictory();
        refreshPlayerActions();
        bumpMoveCount(e);
    }

    @Subscribe
    public void onGameChangedEvent(GameChangedEvent e) {
        refreshPlayerActions();
    }

    @Subscribe
    public void onGameSettingChangedMessage(GameSettingChangedMessage msg) {
        // A new draw mode starts the running hand score from zero, so scores from the two modes
        // never mix.
        if ("solitaire_deal_3_cards".equals(msg.getSettingName())) {
            // reset the score when the draw setting changes
            getPlayer().setStat(null, this, "_HAND", 0);
        }
    }

    @Subscribe
    public void onPlayerStateChangeMessage(PlayerChangedEvent event) {
        // Scoreboard and achievements are both read from the "_HAND" stat, so they must run before
        // anything resets it.
        if (event.getNewState() == PlayerState.WON) {
            updateHighScores();
            try {
                checkAchievements();
            } catch (OperationRejectedException e) {
                log.log(Level.WARNING, "Unable to add achievement", e);
            }
        }
    }

    @Override
    public URI getObjective(Map<String, Object> jspAttributesOut) {
        return GameMessageProviders.redirectUriFromMessage("solitaire/Objective.jsp");
    }

    @Override
    public String getWhatNext(Player player) {
        return htmlAndStylify(state.getWhatNext());
    }

    /**
     * Stops at the first foundation that is empty or whose top card is not a king. The player wins
     * only when all four pass. Each top card is cast to PlayingCard.
     */
    private void checkVictory() {
        for (String pileName : SolitaireTable.PILE_FOUNDATIONS) {
            PileView pile = getTable().getPile(pileName);
            if (pile.isEmpty()) {
                return;
            } else {
                Card card = pile.get(pile.top());
                if (!((PlayingCard)card).getRank().equals(Rank.KING)) {
                    return;
                }
            }
        }
        // if we get here it's game over
        getPlayer().win(this);
    }

    /**
     * Returns false as soon as any tableau holds a face-down card. Otherwise it is true only if
     * the discard, the stock or a tableau holds at least one card, so a fully cleared table never
     * offers auto-complete. Foundations are not looked at.
     */
    private boolean canAutoComplete() {
        boolean result = false;
        boolean atLeastOneCard = !getTable().getPile("Discard").isEmpty() ||
                !getTable().getPile("Stock").isEmpty();
        for (String pileName : SolitaireTable.PILE_TABLEAUS) {
            PileView pile = getTable().getPile(pileName);
            atLeastOneCard |= !pile.isEmpty();
            for (Card card : pile.getView()) {
                if (Cards.isFaceDown(card)) {
                    return result;
                }
            }
        }
        result = atLeastOneCard;
        return result;
    }

    private void bumpMoveCount(PileChangedEvent e) {
        // Undo events and other change types leave the count alone. Each forward transfer or
        // change adds exactly 1 to MOVES_MADE.
        if (!e.isUndo() && (e.getChangeType() == PileChangeType.CARD_TRANSFERRED
                || e.getChangeType() == PileChangeType.CHANGE )) {
            getPlayer().increaseStat(null, this, "MOVES_MADE", 1);
        }
    }

    @Override
    protected List<SimpleActionInfo> getActionsImpl(Player player) {
        List<SimpleActionInfo> normalActions = super.getActionsImpl(player);
        // START offers Deal, PLAYING offers Restart, and DEALING offers neither. Auto-complete is
        // added on its own test in any phase.
        if (getSolitaireState().getState() == SolitaireState.State.START) {
            normalActions.add(ACTION_DEAL);
        } else if (getSolitaireState().getState() == SolitaireState.State.PLAYING) {
            normalActions.add(ACTION_RESTART);
        }

        if (canAutoComplete()) {
            normalActions.add(ACTION_AUTO_COMPLETE);
        }
        if (CheatMode.isCheatingEnabled()) {
            // Copies into a new list rather than adding to the one built above.
            normalActions = Lists.newArrayList(Iterables.concat(normalActions,
                    Arrays.asList(ACTION_WIN, ACTION_MESSAGE))
            );
        }
        return normalActions;
    }

    Player getPlayer() {
        return getContext().getPlayers().get(0);
    }

    @Override
    public List<SettingInfo<? extends Serializable>> getSettingInfos() {
        return Lists.newArrayList(Iterables.concat(super.getSettingInfos(), Arrays.asList(
                SETTING_ENABLE_SCORING, SETTING_COUNT_MOVES, SETTING_DEAL_3_CARDS)));
    }

    private void updateHighScores() {
        // Only with scoring on. The current "_HAND" value overwrites the scoreboard stat for the
        // active draw mode, one or three cards.
        if (getSetting(SETTING_ENABLE_SCORING)) {
            if (getSetting(SETTING_DEAL_3_CARDS)) {
                getPlayer().setStat(null, this, "SCOREBOARD." + SolitaireGameProvider.HIGH_SCORE_THREE_CARD_DRAW, getPlayer().getStat("_HAND"));
            } else {
                getPlayer().setStat(null, this, "SCOREBOARD." + SolitaireGameProvider.HIGH_SCORE_SINGLE_DRAW, getPlayer().getStat("_HAND"));
            }
        }
    }

    private void checkAchievements() throws OperationRejectedException {
        Player player = getPlayer();
        player.addAchievement(this, SolitaireGameProvider.ACHIEVEMENT_PLAY_GAME);

        // Score achievements apply only to scored single-card draw. The checks run separately, so
        // a hand of 650 earns the 600 and 500 awards but not 700. Playing a game is always
        // awarded.
        if (getSetting(SETTING_ENABLE_SCORING) && !getSetting(SETTING_DEAL_3_CARDS)) {
            if (player.getStat("_HAND") >= 700) {
                player.addAchievement(this, SolitaireGameProvider.ACHIEVEMENT_SCORE_700);
            }
            if (player.getStat("_HAND") >= 600) {
                player.addAchievement(this, SolitaireGameProvider.ACHIEVEMENT_SCORE_600);
            }
            if (player.getStat("_HAND") >= 500) {
                player.addAchievement(this, SolitaireGameProvider.ACHIEVEMENT_SCORE_500);
            }
        }
    }

    @Override
    public List<UUID> getMessages(Player player) {
        // A null player or one who has not won gets no messages.
        return player != null && player.getState() == PlayerState.WON
                ? Collections.singletonList(GameMessageDTO.VICTORY_MESSAGE_ID)
                : Collections.emptyList();
    }


    @Override
    public GameMessageDTO getMessage(UUID msg, Player player, boolean mediaTypeHtml) {
        GameMessageDTO dto;
        // Only the victory message id is known. Any other id yields null.
        if (GameMessageDTO.VICTORY_MESSAGE_ID.equals(msg)) {
            dto = new GameMessageDTO();
            dto.setId(msg);
            dto.jspRedirect(GameMessageProviders.redirectUriFromMessage("Victory.jsp"),
                    ImmutableMap.of("playerState", player.getState()));
        } else {
            dto = null;
        }
        return dto;
    }

    @Override
    public void performMessageAction(UUID playerId, UUID msg, Map<String, String[]> params)
            throws OperationRejectedException {
        // Choice 1 on the victory message starts over. It resets the player, empties every pile
        // through the operation processor, clears undo history and returns to START. That last
        // step posts a GameChangedEvent, which refreshes the actions back to Deal.
        if (GameMessageDTO.VICTORY_MESSAGE_ID.equals(msg) && GameMessageProviders.getAction(params) == 1) {
            getPlayer().resetState(this);
            for (TablePileView tpv : getTable().getPiles()) {
                getOperationProcessor().performOperation(playerId, this, new CardRemoveOperation(tpv, 0, tpv.size()));
            }
            undoStack.clear();
            state.setState(SolitaireState.State.START);
        }
    }

    @Override
    public boolean isGameFinished() {
        boolean result;
        // Returns false at the first participant in any state other than QUIT, ENDED or DRAWN.
        // With no participants the result is true.
        for (Player p : getContext().getParticipants()) {
            switch (p.getState()) {
                case QUIT:
                case ENDED:
                case DRAWN:
                    break;
                default:
                    return false;
            }
        }
        result = true;
        return result;
    }
}
