package com.prilarex.cards.app.gameplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.prilarex.cards.R;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.PlayingCard;
import com.prilarex.cards.api.TablePile;
import com.prilarex.cards.api.games.CardTransferOperation;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.games.AbstractGame;
import com.prilarex.cards.impl.games.PlayerRelativePosition;
import com.prilarex.cards.impl.games.cribbage.ShowNonDealerState;
import com.prilarex.utils.name.Names;
import com.prilarex.cards.app.auth.ClientAuthenticationActivity;
import com.prilarex.cards.app.gametypechooser.GameTypeChooserActivity;
import com.prilarex.cards.app.iap.IAPActivity;
import com.prilarex.cards.app.jettyandroid.JettyServices;
import com.prilarex.cards.app.joining.WaitForJoinersActivity;
import com.prilarex.cards.app.start.StartActivity;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;
import com.prilarex.cards.rest.api.CardDTO;
import com.prilarex.cards.rest.api.MatchType;
import com.prilarex.cards.rest.api.PileDTO;
import com.prilarex.cards.rest.api.Rank;
import com.prilarex.cards.websocket.api.BroadcastMessage;
import com.prilarex.cards.server.CardServer;
import com.prilarex.cards.server.HostedGame;
import com.prilarex.util.android.graphics.Matrices;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Single-player games as a person plays them: from the start screen through the game type
 * chooser and the wait-for-joiners screen to the table, with the app's own server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SinglePlayerGameTest
{
    private AppDriver driver;

    @Before
    public void setUp() throws Exception
    {
        driver = new AppDriver();
    }

    @After
    public void tearDown() throws Exception
    {
        driver.close();
    }

    /**
     * Solitaire is created and dealt, the table shows its piles, and a tap on the stock turns a
     * card over to the discard pile on the server.
     */
    @Test
    public void solitaireIsDealtShownAndPlayedByTouch() throws Exception
    {
        GamePlayActivity play = openSolitaire(driver);
        AppDriver.screenshot(play, "target/solitaire-table.png");
        Game game = serverGame(play);
        int stock = game.getTable().getPile("Stock").size();
        assertEquals(0, game.getTable().getPile("Discard").size());

        float[] top = topCardOnScreen(play, "Stock");
        AppDriver.touch(play.getView(), top[0], top[1], top[0], top[1]);
        driver.idleUntil("a card turned onto the discard pile", () -> game.getTable().getPile("Discard").size() > 0);
        assertEquals(stock, game.getTable().getPile("Stock").size() + game.getTable().getPile("Discard").size());
    }

    /** The Undo button takes back the card turned from the stock, on the server and on the table. */
    @Test
    public void undoButtonTakesBackTheMove() throws Exception
    {
        GamePlayActivity play = openSolitaire(driver);
        Game game = serverGame(play);
        float[] stock = topCardOnScreen(play, "Stock");
        AppDriver.touch(play.getView(), stock[0], stock[1], stock[0], stock[1]);
        driver.idleUntil("the Undo button", () -> button(play, "Undo") != null && pile(play, "Discard").getCards().size() > 0);

        button(play, "Undo").performClick();
        driver.idleUntil("the card back on the stock", () -> game.getTable().getPile("Discard").size() == 0
                && tableShowsTheServersCards(play, 52));
    }

    /**
     * A card dragged onto a foundation that takes aces only stays where it was, on the server and
     * on the table, and the player reads why.
     */
    @Test
    public void refusedDragLeavesTheTableAndTellsThePlayer() throws Exception
    {
        GamePlayActivity play = openSolitaire(driver);
        Game game = serverGame(play);
        String source = null;
        for (int i = 7; i >= 1 && source == null; i--) {
            List<CardDTO> cards = pile(play, "Tableau " + i).getCards();
            if (!cards.get(cards.size() - 1).getName().contains("ace_")) {
                source = "Tableau " + i;
            }
        }
        int sourceSize = game.getTable().getPile(source).size();
        final List<String> told = new ArrayList<>();
        play.getGameClient().getEventBus().register(new Object() {
            @Subscribe
            public void onBroadcastMessage(BroadcastMessage message) {
                told.add(message.getMessage());
            }
        });
        float[] from = topCardOnScreen(play, source);
        float[] to = centreOnScreen(play, "Foundation 1");
        // Sideways first: a drag along the pile would take more of its cards.
        AppDriver.drag(play.getView(), from, new float[]{from[0] - 30, from[1]}, new float[]{from[0] - 30, to[1]}, to);
        driver.idleUntil("the player told", () -> !told.isEmpty());
        assertEquals(sourceSize, game.getTable().getPile(source).size());
        assertEquals(0, game.getTable().getPile("Foundation 1").size());
        assertEquals(Collections.singletonList("The first card on a foundation must be an ace."), told);
        assertEquals(1, Iterables.size(play.getView().getMessages()));
        String dragged = source;
        driver.idleUntil("the card back in its place", () -> tableShowsTheServersCards(play, 52)
                && Arrays.equals(from, topCardOnScreen(play, dragged)));
    }

    /**
     * Leaving the game through the exit dialog closes the table; back on the start screen, the
     * app's server stops once no screen needs it.
     */
    @Test
    public void leavingReturnsToTheStartScreenAndStopsTheServer() throws Exception
    {
        GamePlayActivity play = openSolitaire(driver);
        play.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ConfirmExitDialogFragment exit = (ConfirmExitDialogFragment) play.getFragmentManager().findFragmentByTag(ConfirmExitDialogFragment.TAG);
        ((AlertDialog) exit.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.idleUntil("the chooser again", () -> driver.top() instanceof GameTypeChooserActivity);
        driver.top().onBackPressed();
        driver.idleUntil("the start screen", () -> driver.top() instanceof StartActivity);
        driver.passTime(Duration.ofMinutes(2));
        driver.idleUntil("the server stopped", () -> JettyServices.server(driver.jetty).isStopped());
        assertTrue(shadowOf(driver.jetty).isStoppedBySelf());
    }

    /**
     * Hearts against three computer players: the waiting room takes them, the deal gives the
     * player thirteen cards, and a card dragged from the hand lands on the left player's pass pile.
     */
    @Test
    public void heartsAgainstTheComputerDealsAndACardIsPlayed() throws Exception
    {
        GamePlayActivity play = dealtHeartsAgainstTheComputer(driver);
        Game game = serverGame(play);
        Player ann = player(game, play.getPlayerId());
        PileDTO pass = leftPassPile(play, game, ann);
        List<? extends SimpleCardRenderable> hand = play.getHandRenderable().get().getCards();
        driver.idleUntilSteady("the hand in place", () -> onScreen(hand.get(hand.size() - 1)));
        float[] card = onScreen(hand.get(hand.size() - 1));
        AppDriver.drag(play.getView(), card, new float[]{card[0], card[1] - 40}, centreOnScreen(play.getPileRenderable(pass)));
        driver.idleUntil("the card on the pass pile", () -> game.getTable().getPile(pass.getId()).size() == 1);
        assertEquals(12, ann.getHand().size());
    }

    /**
     * The host's choice of match type in the Hearts waiting room goes to the server, and stays
     * there with the points target when the waiting room comes back from another app; a target
     * emptied and sent with the keyboard's action changes nothing.
     */
    @Test
    public void waitingRoomKeepsTheHostsMatchType() throws Exception
    {
        WaitForJoinersActivity wait = host(driver, "Hearts");
        HostedGame hosted = hostedGame(wait);
        Spinner matchTypes = wait.findViewById(R.id.wait_for_joiners_match_type_spinner);
        driver.idleUntil("the match types", () -> matchTypes.isEnabled() && matchTypes.getCount() == 2);
        int points = matchTypes.getItemAtPosition(0) == MatchType.POINTS_TARGET ? 0 : 1;
        matchTypes.setSelection(points);
        driver.idleUntil("the points target on the server", () -> hosted.getMatchType() == MatchType.POINTS_TARGET);

        EditText target = wait.findViewById(R.id.wait_for_joiners_match_threshold_edittext);
        target.setText("75");
        target.onEditorAction(EditorInfo.IME_ACTION_DONE);
        driver.idleUntil("the target on the server", () -> hosted.getMatchThreshold() == 75);
        target.setText("");
        target.onEditorAction(EditorInfo.IME_ACTION_DONE);
        driver.homeAndBack();
        driver.passTime(Duration.ofSeconds(2));
        driver.idleUntil("the server's match type shown", () -> matchTypes.getSelectedItem() == hosted.getMatchType());
        assertEquals(MatchType.POINTS_TARGET, hosted.getMatchType());
        assertEquals(75, hosted.getMatchThreshold());
    }

    /**
     * A card from the hand dragged over the left player's pass pile, which would take it, and let
     * go on empty table is not passed: it goes back into the hand, and the pass pile stays empty.
     */
    @Test
    public void cardLetGoOnEmptyTableAfterCrossingAPileGoesBackIntoTheHand() throws Exception
    {
        GamePlayActivity play = dealtHeartsAgainstTheComputer(driver);
        Game game = serverGame(play);
        Player ann = player(game, play.getPlayerId());
        AbstractPileRenderable pass = play.getPileRenderable(leftPassPile(play, game, ann));
        HandRenderable hand = play.getHandRenderable().get();
        SimpleCardRenderable card = hand.getCards().get(12);
        driver.idleUntilSteady("the hand in place", () -> onScreen(card));
        float[] from = onScreen(card);
        float[] over = centreOnScreen(pass);
        View view = play.getView();
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
        slide(view, down, from, new float[]{from[0], from[1] - 40});
        driver.idleUntil("the pass pile offered", () -> pass.getGestureTarget() != -1);
        slide(view, down, new float[]{from[0], from[1] - 40}, over);
        driver.idleUntil("the pass pile lit", () -> play.getHighlighted() == pass.getDropTargetRenderable());
        // On to the middle of the table, a quarter of the way down to the hand, where no pile is.
        float[] middle = onScreen(card);
        float[] empty = {over[0] + view.getWidth() / 2f - middle[0], over[1] + hand.getBounds().top / 4f - middle[1]};
        slide(view, down, over, empty);
        // The finger rests there a moment before it lifts.
        slide(view, down, empty, empty);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, empty[0], empty[1], 0));
        driver.idleUntil("the hand settled", () -> hand.getSelection().isEmpty() && hand.getCards().size() == ann.getHand().size());
        assertEquals(0, game.getTable().getPile(pass.getPile().getId()).size());
        assertEquals(13, ann.getHand().size());
        driver.idleUntilSteady("the card back in the hand", () -> onScreen(card));
        assertEquals(12, hand.getCards().indexOf(card));
        assertEquals(from[1], onScreen(card)[1], 1);
    }

    /** The pass pile of the player on Ann's left, once the table shows it. */
    private PileDTO leftPassPile(GamePlayActivity play, Game game, Player ann)
    {
        Player left = PlayerRelativePosition.LEFT.playerRelativeTo(game, ann);
        driver.idleUntil("the pass pile", () -> Iterables.any(play.getPlayerPiles(left.getId()), Names.withName("Pass")));
        return Iterables.find(play.getPlayerPiles(left.getId()), Names.withName("Pass"));
    }

    /** Moves the pressed finger in ten steps from one point to the other. */
    private static void slide(View view, long down, float[] from, float[] to)
    {
        for (int step = 1; step <= 10; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    from[0] + (to[0] - from[0]) * step / 10, from[1] + (to[1] - from[1]) * step / 10, 0));
        }
    }

    /**
     * The game chooser, left with a game picked and come back to, lists the games again: after
     * Home with Hearts picked, and after Cribbage's purchase screen ends unpaid; Hearts is then
     * picked and started.
     */
    @Test
    public void chooserLeftWithAGamePickedComesBack() throws Exception
    {
        driver.launch().findViewById(R.id.start_new_game_button).performClick();
        GameTypeChooserActivity types = driver.next(GameTypeChooserActivity.class);
        pick(driver, types, "Hearts");
        driver.homeAndBack();
        pick(driver, types, "Cribbage");
        // As its unlock button would, were the internet server up; unactivated, the purchase ends.
        types.showUnlockDialog("Cribbage", "lic.cribbage", Uri.parse("https://127.0.0.1:8443/cards-server/"));
        driver.next(IAPActivity.class);
        driver.idleUntil("the chooser again", () -> driver.top() == types);
        GamePlayActivity play = againstTheComputer(driver, host(driver, types, "Hearts"), 4);
        driver.idleUntil("the deal button", () -> button(play, "Deal") != null);
    }

    /** Hearts from the start screen against three computer players, dealt. */
    public static GamePlayActivity dealtHeartsAgainstTheComputer(AppDriver driver)
    {
        GamePlayActivity play = againstTheComputer(driver, host(driver, "Hearts"), 4);
        driver.idleUntil("the deal button", () -> button(play, "Deal") != null);
        button(play, "Deal").performClick();
        driver.idleUntil("the dealt hand", () -> play.getHand(play.getPlayerId()) != null
                && play.getHand(play.getPlayerId()).getCards().size() == 13);
        return play;
    }

    /**
     * Rummy against the computer on a landscape phone: a card dragged from the stock to the hand,
     * then one dragged from the hand onto the discard pile, ends the player's turn.
     */
    @Test
    @Config(qualifiers = "w731dp-h411dp-land")
    public void rummyTurnIsPlayedByTouch() throws Exception
    {
        GamePlayActivity play = rummyAtThePlayersTurn(driver);
        Game game = serverGame(play);
        Player ann = player(game, play.getPlayerId());
        // The hand shows in a strip along the bottom, and comes back from under a dragged card at
        // the screen's bottom edge; the player's empty meld pile stands above the strip's middle.
        Rect strip = play.getHandRenderable().get().getBounds();
        List<? extends SimpleCardRenderable> hand = play.getHandRenderable().get().getCards();
        AppDriver.drag(play.getView(), topCardOnScreen(play, "Stock"), new float[]{onScreen(hand.get(0))[0], strip.bottom - 8});
        driver.idleUntil("the card in the hand", () -> ann.getHand().size() == 11
                && play.getHand(play.getPlayerId()).getCards().size() == 11);
        driver.idleUntilSteady("the hand in place", () -> onScreen(hand.get(hand.size() - 1)));
        float[] card = {onScreen(hand.get(hand.size() - 1))[0], strip.exactCenterY()};
        AppDriver.drag(play.getView(), card, new float[]{card[0], card[1] - 60}, centreOnScreen(play, "Discard"));
        driver.idleUntil("the turn ended", () -> !ann.isMyTurn());
        assertEquals(10, ann.getHand().size());
    }

    /**
     * A three-card meld selected by sliding along the hand and dragged onto the player's meld pile
     * is laid every time, whichever of the selections met on the way the server answers last.
     */
    @Test
    @Config(qualifiers = "w731dp-h411dp-land")
    public void rummyMeldSelectedBySlidingIsLaidEveryTime() throws Exception
    {
        GamePlayActivity play = rummyAtThePlayersTurn(driver);
        Game game = serverGame(play);
        Player ann = player(game, play.getPlayerId());
        HostedGame hosted = hostedGame(play);
        // Ann draws from the stock; then the four cards of a rank that neither she holds nor a meld
        // has go to the end of her hand.
        hosted.execute(() -> {
            Pile stock = game.getTable().getPile("Stock");
            move(game, ann, stock, stock.size() - 1, ann.getHand());
            List<Pile> others = Arrays.asList(stock, game.getTable().getPile("Discard"), Iterables.find(game.getContext().getPlayers(), p -> p != ann).getHand());
            Rank rank = Iterables.find(Arrays.asList(Rank.values()), r -> others.stream().flatMap(p -> p.getView().stream())
                    .filter(c -> ((PlayingCard) Cards.faceUp(c)).getRank() == r).count() == 4);
            for (Pile from : others) {
                for (int i = from.size() - 1; i >= 0; i--) {
                    if (((PlayingCard) Cards.faceUp(from.getView().get(i))).getRank() == rank) {
                        move(game, ann, from, i, ann.getHand());
                    }
                }
            }
            return null;
        });
        View view = play.getView();
        List<? extends SimpleCardRenderable> hand = play.getHandRenderable().get().getCards();
        for (int n = 0; n < 4; n++) {
            driver.idleUntil("the hand and the empty meld pile", () -> Iterables.find(play.getPlayerPiles(ann.getId()), Names.withName("Meld1")).getCards().isEmpty()
                    && ann.getHand().size() == 15 && hand.size() == 15);
            driver.idleUntilSteady("the hand in place", () -> onScreen(hand.get(hand.size() - 1)));
            AbstractPileRenderable meld = play.getPileRenderable(Iterables.find(play.getPlayerPiles(ann.getId()), Names.withName("Meld1")));
            float[] to = centreOnScreen(meld);
            float[] first = SavedGameTest.uncovered(hand, hand.get(12));
            float[][] slide = {first, SavedGameTest.uncovered(hand, hand.get(13)), onScreen(hand.get(14))};
            long down = SystemClock.uptimeMillis();
            for (int i = 0; i < slide.length; i++) {
                view.dispatchTouchEvent(MotionEvent.obtain(down, down + i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, slide[i][0], first[1], 0));
            }
            // The finger rests on the third card while the server answers for each selection met.
            driver.idleUntilSteady("the selection", () -> onScreen(hand.get(14)));
            for (float[] at : new float[][]{{slide[2][0], first[1] - 60}, to, to, to}) {
                view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, at[0], at[1], 0));
            }
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, to[0], to[1], 0));
            Pile laid = game.getTable().getPile(meld.getPile().getId());
            driver.idleUntil("meld " + n + " laid", () -> laid.size() == 3);
            hosted.execute(() -> {
                for (int i = 0; i < 3; i++) {
                    move(game, ann, laid, 0, ann.getHand());
                }
                return null;
            });
        }
    }

    /** Rummy from the start screen against the computer, dealt, at the player's turn to pick up. */
    static GamePlayActivity rummyAtThePlayersTurn(AppDriver driver)
    {
        GamePlayActivity play = againstTheComputer(driver, host(driver, "Rummy"), 2);
        Game game = serverGame(play);
        Player ann = player(game, play.getPlayerId());
        // The dealer is drawn at random; the computer deals by itself.
        driver.idleUntil("the deal", () -> button(play, "Deal") != null || ann.getHand().size() > 0);
        if (button(play, "Deal") != null) {
            button(play, "Deal").performClick();
        }
        driver.idleUntil("Ann's turn to pick up", () -> ann.isMyTurn() && ann.getHand().size() == 10
                && ((AbstractGame<?>) game).getState().getClass().getSimpleName().equals("PickUpState")
                && play.getHand(play.getPlayerId()).getCards().size() == 10
                && !game.getTable().getPile("Stock").isEmpty()
                && play.getPileRenderable(pile(play, "Stock")).getCards().size() == game.getTable().getPile("Stock").size());
        Rect strip = play.getHandRenderable().get().getBounds();
        // The stock's cards fly in one after another from the dealer, who may sit off the screen.
        driver.idleUntil("the stock's top card on the table", () -> topCardOnScreen(play, "Stock")[1] > 0
                && topCardOnScreen(play, "Stock")[1] < strip.top);
        driver.idleUntilSteady("the stock in place", () -> topCardOnScreen(play, "Stock"));
        return play;
    }

    /**
     * Fills the waiting room up to the given number of players with computer players, starts the
     * game and opens its table.
     */
    public static GamePlayActivity againstTheComputer(AppDriver driver, WaitForJoinersActivity wait, int players)
    {
        HostedGame hosted = hostedGame(wait);
        for (int n = 2; n <= players; n++) {
            int joined = n;
            driver.idleUntil("the add button", () -> wait.findViewById(R.id.wait_for_joiners_add_ai_player).isEnabled());
            wait.findViewById(R.id.wait_for_joiners_add_ai_player).performClick();
            driver.idleUntil("player " + n, () -> Iterables.size(hosted.getPlayers()) == joined);
        }
        driver.idleUntil("the start button", () -> wait.findViewById(R.id.start_game).isEnabled());
        wait.findViewById(R.id.start_game).performClick();
        driver.idleUntil("the game", () -> driver.top() instanceof GameTypeChooserActivity
                && shadowOf(driver.top()).peekNextStartedActivity() != null);
        return driver.next(GamePlayActivity.class);
    }

    /**
     * Spades against three computer players: the player's bid goes to the server through the
     * bidding page's own form, and play starts; the game's objective and what's next pages answer
     * too, and give the player's credentials to their own server only.
     */
    @Test
    public void spadesTakesTheBidFromTheBiddingPageAndPlayStarts() throws Exception
    {
        GamePlayActivity play = againstTheComputer(driver, host(driver, "Spades"), 4);
        Game game = serverGame(play);
        Player ann = player(game, play.getPlayerId());
        // The dealer is drawn at random; a computer dealer deals by itself.
        driver.idleUntil("the deal", () -> button(play, "Deal") != null || !ann.getHand().isEmpty());
        if (button(play, "Deal") != null) {
            button(play, "Deal").performClick();
        }
        driver.idleUntil("the bidding page", () -> messageView(play) != null);
        AppDriver.Page bidding = AppDriver.load(messageView(play));
        assertEquals(bidding.html, 200, bidding.status);
        assertEquals(204, AppDriver.submit(bidding, Collections.singletonMap("bid", "4")).status);
        driver.idleUntil("play", () -> ((AbstractGame<?>) game).getState().getClass().getSimpleName().equals("PlayingState"));
        assertEquals(4, ann.getStat("HUD1_THRESHOLD"));

        button(play, "_OBJECTIVES").performClick();
        WebView objectiveView = play.findViewById(R.id.game_play_help_objective_message);
        AppDriver.Page objective = AppDriver.load(objectiveView);
        assertEquals(200, objective.status);
        assertTrue(objective.html, objective.html.contains("spades are always trumps"));
        assertTrue(answersChallenge(objectiveView, objective.url.getHost()));
        assertFalse("the objective page answers another host", answersChallenge(objectiveView, "example.com"));

        button(play, "_WHATS_NEXT").performClick();
        WebView whatsNextView = play.findViewById(R.id.game_play_help_whats_next_message);
        AppDriver.Page whatsNext = AppDriver.load(whatsNextView);
        assertEquals(200, whatsNext.status);
        assertTrue(answersChallenge(whatsNextView, whatsNext.url.getHost()));
        assertFalse("the what's next page answers another host", answersChallenge(whatsNextView, "example.com"));
    }

    /** True when the web view hands the player's credentials to the host's "dorvolia" challenge. */
    static boolean answersChallenge(WebView view, String host)
    {
        boolean[] answered = {false};
        shadowOf(view).getWebViewClient().onReceivedHttpAuthRequest(view, new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                answered[0] = true;
            }
        }, host, "dorvolia");
        return answered[0];
    }

    /**
     * Cribbage against the computer, with the hands set so that Ann's last card makes 31: play
     * ends with the 31's two points and no point for the last card, the shows follow, and the
     * next hand is dealt.
     */
    @Test
    public void cribbageHandWhoseLastCardMakes31GoesOnToTheShows() throws Exception
    {
        GamePlayActivity play = againstTheComputer(driver, host(driver, "Cribbage"), 2);
        HostedGame hosted = hostedGame(play);
        Game game = hosted.getGame();
        Player ann = hosted.execute(() -> game.getPlayer(play.getPlayerId()));
        Player computer = PlayerRelativePosition.LEFT.playerRelativeTo(game, ann);
        // The first player to join deals: Ann cuts the pack and deals.
        hosted.execute(() -> {
            move(game, ann, game.getTable().getPile("Cut"), 20, game.getTable().getPile("Discard"));
            return null;
        });
        driver.idleUntil("the deal button", () -> button(play, "Deal") != null);
        button(play, "Deal").performClick();
        driver.idleUntil("the computer's crib cards", () -> hosted.execute(() -> computer.getHand().size() == 4 && ann.getHand().size() == 6));
        // The computer holds the four aces and Ann a king, nine, six and two: 31 in all, with no
        // pair, run or fifteen in the play. Ann lays her other two cards in her crib.
        hosted.execute(() -> {
            TablePile crib = Iterables.find(game.getTable().getPilesForPlayer(ann), Names.withName("Crib"));
            List<Pile> piles = Arrays.asList(computer.getHand(), ann.getHand(), crib, game.getTable().getPile("Discard"));
            List<Card> cards = new ArrayList<>();
            for (Pile p : piles) {
                cards.addAll(Lists.transform(p.getView(), Cards.faceUp));
            }
            List<Card> order = new ArrayList<>();
            for (Rank rank : Arrays.asList(Rank.ACE, Rank.ACE, Rank.ACE, Rank.ACE, Rank.KING, Rank.NINE, Rank.SIX, Rank.TWO)) {
                order.add(Iterables.find(cards, Cards.withRank(rank)));
                cards.remove(order.get(order.size() - 1));
            }
            order.addAll(cards);
            Iterator<Card> next = order.iterator();
            for (Pile p : piles) {
                for (int i = 0; i < p.size(); i++) {
                    p.set(i, Cards.isFaceDown(p.get(i)) ? Cards.faceDown.apply(next.next()) : next.next());
                }
            }
            move(game, ann, ann.getHand(), 4, crib);
            move(game, ann, ann.getHand(), 4, crib);
            return null;
        });
        // Ann lays her cards in turn, after each of the computer's aces; her last makes 31.
        int[] before = new int[1];
        driver.idleUntil("the play", () -> hosted.execute(() -> {
            TablePile mine = Iterables.find(game.getTable().getPilesForPlayer(ann), Names.withName("Play0"), null);
            TablePile theirs = Iterables.find(game.getTable().getPilesForPlayer(computer), Names.withName("Play0"), null);
            if (ann.isMyTurn() && theirs != null && theirs.size() == mine.size() + 1) {
                before[0] = mine.isEmpty() ? ann.getStat("HUD2_VALUE") : before[0];
                move(game, ann, ann.getHand(), 0, mine);
            }
            return ann.getHand().isEmpty();
        }));
        driver.idleUntil("the computer's show page", () -> messageView(play) != null
                && hosted.execute(() -> ((AbstractGame<?>) game).getState() instanceof ShowNonDealerState));
        assertEquals(before[0] + 2, (int) hosted.execute(() -> ann.getStat("HUD2_VALUE")));
        AppDriver.Page show = AppDriver.load(messageView(play));
        assertEquals(204, AppDriver.submit(show, Collections.emptyMap()).status);
        driver.idleUntil("Ann's show page", () -> messageView(play) != null
                && !show.url.toString().equals(shadowOf(messageView(play)).getLastLoadedUrl()));
        assertEquals(204, AppDriver.submit(AppDriver.load(messageView(play)), Collections.emptyMap()).status);
        driver.idleUntil("the next hand", () -> hosted.execute(() -> ann.getHand().size() == 6));
    }

    /** Moves a card from one pile onto another as the player, through the game's own pile move. */
    static void move(Game game, Player player, Pile from, int index, Pile to) throws Exception
    {
        game.getOperationProcessor().performOperation(player.getId(), game,
                new CardTransferOperation(from.expressionFor(index, index + 1), to, to.size(), false, true));
    }

    /** The web view of the game message dialog over the table, or null. */
    static WebView messageView(GamePlayActivity play)
    {
        DialogFragment shown = (DialogFragment) play.getFragmentManager().findFragmentByTag("game_message_dialog");
        return shown == null || shown.getDialog() == null ? null : shown.getDialog().findViewById(R.id.message_webview);
    }

    /** Hosts a game of the type with this title for others, as the first player "Ann". */
    public static WaitForJoinersActivity host(AppDriver driver, String title)
    {
        Activity start = driver.launch();
        start.findViewById(R.id.start_new_game_button).performClick();
        return host(driver, driver.next(GameTypeChooserActivity.class), title);
    }

    /** Picks the game type in the chooser; its details show. */
    static void pick(AppDriver driver, GameTypeChooserActivity types, String title)
    {
        ListView list = types.findViewById(R.id.game_type_chooser_fragment);
        driver.idleUntil(title + " in the list", () -> row(list, title) >= 0);
        int position = row(list, title);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        driver.idleUntil("the game type's details", () -> types.findViewById(R.id.game_type_details_title_textview) != null
                && shows(types.findViewById(R.id.game_type_details_title_textview), title));
    }

    /** Hosts a game of the type with this title from the chooser. */
    static WaitForJoinersActivity host(AppDriver driver, GameTypeChooserActivity types, String title)
    {
        pick(driver, types, title);
        types.findViewById(R.id.game_type_details_p2p_button).performClick();
        driver.idleUntil("the wifi message", () -> types.getFragmentManager().findFragmentByTag("wifiMessageDialog") != null);
        DialogFragment wifi = (DialogFragment) types.getFragmentManager().findFragmentByTag("wifiMessageDialog");
        ((AlertDialog) wifi.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.idleUntil("the sign-in screen", () -> shadowOf(types).peekNextStartedActivity() != null);
        driver.next(ClientAuthenticationActivity.class);
        driver.idleUntil("the sign-in rationale", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        driver.idleUntil("the wait-for-joiners screen", () -> driver.top() == types && shadowOf(types).peekNextStartedActivity() != null);
        WaitForJoinersActivity host = driver.next(WaitForJoinersActivity.class);
        driver.idleUntil("the host in the players list", () -> shows(host.findViewById(android.R.id.content), "Ann"));
        return host;
    }

    /** True when a shown text view under the view has the text. */
    public static boolean shows(View view, String text)
    {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Opens a dealt Solitaire table from the start screen. */
    public static GamePlayActivity openSolitaire(AppDriver driver)
    {
        Activity start = driver.launch();
        start.findViewById(R.id.start_new_game_button).performClick();
        GameTypeChooserActivity chooser = driver.next(GameTypeChooserActivity.class);
        return dealtSolitaire(driver, chooser);
    }

    /** Picks Solitaire in the chooser, starts it from the waiting room and deals it. */
    public static GamePlayActivity dealtSolitaire(AppDriver driver, GameTypeChooserActivity chooser)
    {
        ListView list = chooser.findViewById(R.id.game_type_chooser_fragment);
        driver.idleUntil("Solitaire in the list", () -> row(list, "Solitaire") >= 0);
        int position = row(list, "Solitaire");
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        driver.idleUntil("the wait-for-joiners screen", () -> shadowOf(chooser).peekNextStartedActivity() != null);
        WaitForJoinersActivity wait = driver.next(WaitForJoinersActivity.class);
        driver.idleUntil("the start button", () -> wait.findViewById(R.id.start_game).isEnabled());
        wait.findViewById(R.id.start_game).performClick();
        driver.idleUntil("the game", () -> shadowOf(chooser).peekNextStartedActivity() != null);
        GamePlayActivity play = driver.next(GamePlayActivity.class);
        driver.idleUntil("the deal button", () -> button(play, "Deal") != null);
        button(play, "Deal").performClick();
        driver.idleUntil("the dealt table", () -> tableShowsTheServersCards(play, 52));
        driver.idleUntilSteady("the cards in place", () -> topCardOnScreen(play, "Stock"));
        return play;
    }

    /**
     * True when the server's table holds the given number of cards and the table on the screen
     * shows each of its piles with the server's number of cards.
     */
    public static boolean tableShowsTheServersCards(GamePlayActivity play, int cards)
    {
        int total = 0;
        for (TablePile serverPile : serverGame(play).getTable().getPiles()) {
            PileDTO shown = pile(play, serverPile.getName());
            if (shown == null || shown.getCards().size() != serverPile.size()
                    || play.getPileRenderable(shown) == null) {
                return false;
            }
            total += serverPile.size();
        }
        return total == cards;
    }

    /** The position of the game type's row in the chooser's list, or -1. */
    public static int row(ListView list, String name)
    {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItemViewType(i) == 1) {
                View view = adapter.getView(i, null, list);
                if (name.equals(((TextView) view.findViewById(R.id.gameNameView)).getText().toString())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The button bar's button for the action, or null. */
    public static View button(GamePlayActivity play, String action)
    {
        ViewGroup bar = play.findViewById(R.id.button_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            Object tag = bar.getChildAt(i).getTag();
            if (tag instanceof ButtonBarButton && action.equals(((ButtonBarButton) tag).getButtonModel().getName())) {
                return bar.getChildAt(i);
            }
        }
        return null;
    }

    public static PileDTO pile(GamePlayActivity play, String name)
    {
        for (PileDTO pile : play.getTablePiles()) {
            if (name.equals(pile.getName())) {
                return pile;
            }
        }
        return null;
    }

    /** Where the table shows the top card of the pile, in the table view's coordinates. */
    public static float[] centreOnScreen(GamePlayActivity play, String pileName)
    {
        return centreOnScreen(play.getPileRenderable(pile(play, pileName)));
    }

    /** Where the table shows the middle of the pile, in the table view's coordinates. */
    static float[] centreOnScreen(AbstractPileRenderable pile)
    {
        Rect bounds = pile.getBounds();
        float[] point = {bounds.exactCenterX(), bounds.exactCenterY()};
        pile.getChildToRoot().mapPoints(point);
        return point;
    }

    /** Where the table shows the top card of the pile, in the table view's coordinates. */
    public static float[] topCardOnScreen(GamePlayActivity play, String pileName)
    {
        List<? extends SimpleCardRenderable> cards = play.getPileRenderable(pile(play, pileName)).getCards();
        return onScreen(cards.get(cards.size() - 1));
    }

    /** The centre of the card where the screen shows it now, moving or not. */
    public static float[] onScreen(SimpleCardRenderable card)
    {
        RectF box = box(card);
        return new float[]{box.centerX(), box.centerY()};
    }

    /** Where the screen shows the card now, moving or not. */
    static RectF box(SimpleCardRenderable card)
    {
        return Matrices.transform(card.getParentTransformer(), new RectF(card.getOffsetHitBox(null)), null);
    }

    static Player player(Game game, UUID id)
    {
        return Iterables.find(game.getContext().getPlayers(), p -> p.getId().equals(id));
    }

    public static Game serverGame(GamePlayActivity play)
    {
        return hostedGame(play).getGame();
    }

    /** The game that the app's server hosts for the waiting room. */
    public static HostedGame hostedGame(WaitForJoinersActivity wait)
    {
        return CardServer.get(wait.getClassLoader()).getHostedGame(
                UUID.fromString(wait.getIntent().getData().getQueryParameter("gameId")));
    }

    /** The game that the app's server hosts for the table. */
    static HostedGame hostedGame(GamePlayActivity play)
    {
        return CardServer.get(play.getClassLoader()).getHostedGame(GamePlayActivity.gameId(play.getIntent()));
    }
}
