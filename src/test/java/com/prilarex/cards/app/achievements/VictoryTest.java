package com.prilarex.cards.app.achievements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prilarex.cards.R;
import com.prilarex.cards.app.StandInDevice;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.api.games.CardTransferOperation;
import com.prilarex.cards.api.games.FlipTopCardOperation;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.app.db.DorvoLiaDbHelper;
import com.prilarex.cards.app.gameplay.AppDriver;
import com.prilarex.cards.app.gameplay.GamePlayActivity;
import com.prilarex.cards.app.gameplay.SinglePlayerGameTest;
import com.prilarex.cards.app.gameplay.gamesettings.GameSettings;
import com.prilarex.cards.app.gametypechooser.GameTypeChooserActivity;
import com.prilarex.cards.app.scoreboard.HallOfFame;
import com.prilarex.cards.app.scoreboard.HallOfFameService;
import com.prilarex.cards.app.scoreboard.Scoreboard;
import com.prilarex.cards.app.scoreboard.ScoreboardEntry;
import com.prilarex.cards.app.scoreboard.ScoreboardUser;
import com.prilarex.cards.app.start.StartActivity;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.impl.games.solitaire.SolitaireGameProvider;
import com.prilarex.cards.rest.api.Rank;
import com.prilarex.cards.rest.api.RankingType;
import com.prilarex.cards.rest.api.Suit;
import com.prilarex.utils.Pair;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * A Solitaire deal won on the table: the victory screen, the trophy cabinet and the hall of fame,
 * with the app's own server on 127.0.0.1 and its own hall of fame and trophy cabinet services.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VictoryTest
{
    private static final String DRAW_ONE = SolitaireGameProvider.HIGH_SCORE_SINGLE_DRAW;
    private AppDriver driver;
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private HallOfFame hallOfFame;
    private TrophyCabinet cabinet;

    @Before
    public void setUp() throws Exception
    {
        driver = new AppDriver();
        // The app's database stays open as long as the process (the template store never lets
        // it go), so this JVM's earlier tests left their scores in it.
        SQLiteDatabase db = DorvoLiaDbHelper.acquireDatabase();
        db.delete("scoreboard_entries", null, null);
        db.delete("scoreboards", null, null);
        DorvoLiaDbHelper.releaseDatabase();
        hallOfFame = (HallOfFame) bind(HallOfFameService.class);
        cabinet = (TrophyCabinet) bind(TrophyCabinetService.class);
        // The player has turned scoring on in Solitaire's game settings.
        PreferenceManager.getDefaultSharedPreferences(driver.app).edit()
                .putBoolean(GameSettings.preferenceKey("Solitaire", "enable_scoring"), true)
                .commit();
    }

    @After
    public void tearDown() throws Exception
    {
        driver.close();
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
    }

    /**
     * The win shows the victory screen with the new high score and the three achievements it
     * earned: playing a game, and scoring 600 and 500 (52 cards put up at 10, 21 cards turned up
     * at 5, and 5 for each king laid from the discard); its web view shows the victory page.
     */
    @Test
    public void winningShowsTheScoreAndTheAchievementsEarned() throws Exception
    {
        GamePlayActivity play = win();
        AppDriver.screenshot(play, "target/victory.png");
        assertEquals("New high score for Solitaire, draw one: " + score(play),
                ((TextView) play.findViewById(R.id.high_score_textview)).getText().toString());
        assertEquals(Arrays.asList("Solitaire", "Score 600", "Score 500"), titles(play.findViewById(R.id.achievement_listview)));
        AppDriver.Page page = AppDriver.load(play.findViewById(R.id.message_webview));
        assertEquals(page.html, 200, page.status);
        assertTrue(page.html, page.html.contains("<title>You won!</title>"));
    }

    /**
     * Back on the start screen after the win, the drawer's trophy cabinet counts the three
     * achievements earned among all that the games offer.
     */
    @Test
    public void theTrophyCabinetFromTheStartDrawerShowsTheAchievementsEarned() throws Exception
    {
        GamePlayActivity play = win();
        play.findViewById(R.id.main_menu_button).performClick();
        driver.idleUntil("the chooser again", () -> driver.top() instanceof GameTypeChooserActivity);
        driver.top().onBackPressed();
        driver.idleUntil("the start screen", () -> driver.top() instanceof StartActivity);

        StartActivity start = (StartActivity) driver.top();
        DrawerLayout drawer = start.findViewById(R.id.start_drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        driver.idleUntil("the drawer", () -> StandInDevice.findText(drawer, "Trophy cabinet") != null);
        StandInDevice.findText(drawer, "Trophy cabinet").performClick();
        driver.idleUntil("the trophies", () -> !drawer.isDrawerVisible(GravityCompat.START)
                && start.findViewById(R.id.achievement_recyclerview) != null
                && ((ViewGroup) start.findViewById(R.id.achievement_recyclerview)).getChildCount() > 0);
        AppDriver.screenshot(start, "target/trophy-cabinet.png");

        int all = cabinet.getAchievements().size();
        assertEquals(String.format("3 of %d achieved (%d%%)", all, 300 / all),
                ((TextView) start.findViewById(R.id.achievement_total_textview)).getText().toString());
        assertNotNull(cabinet.getAchievements().get("Solitaire.012_SCORE_500").achievedOn());
    }

    /**
     * A win below the best score is kept in the hall of fame, which lists its entries best first;
     * the victory screen then tells of no new high score.
     */
    @Test
    public void theHallOfFameKeepsTheScoreInOrder() throws Exception
    {
        Scoreboard board = hallOfFame.createScoreboard(DRAW_ONE, RankingType.DESCENDING, -1);
        board.insertEntry(new ScoreboardEntry(new ScoreboardUser(UUID.randomUUID(), "Bob"), 300));
        board.insertEntry(new ScoreboardEntry(new ScoreboardUser(UUID.randomUUID(), "Cy"), 700));

        GamePlayActivity play = win();
        assertEquals(View.GONE, play.findViewById(R.id.high_score_textview).getVisibility());
        assertEquals(Arrays.asList("Cy 700", "Ann " + score(play), "Bob 300"), entries());
    }

    /**
     * Turning the device while the victory screen records the score, which waits for the app's
     * database, keeps one entry of it in the hall of fame.
     */
    @Test
    public void turningTheDeviceWhileTheScoreIsRecordedRecordsItOnce() throws Exception
    {
        GamePlayActivity play = oneMoveFromTheWin();
        SQLiteDatabase db = DorvoLiaDbHelper.acquireDatabase();
        db.beginTransaction();
        GamePlayActivity turned;
        try {
            SinglePlayerGameTest.button(play, "AutoComplete").performClick();
            driver.idleUntil("the victory screen", () -> play.findViewById(R.id.high_score_textview) != null);
            turned = (GamePlayActivity) driver.turn();
        } finally {
            db.endTransaction();
            DorvoLiaDbHelper.releaseDatabase();
        }
        driver.idleUntil("the victory screen again", () -> recorded(turned));
        assertEquals(Arrays.asList("Ann " + score(turned)), entries());
    }

    /**
     * After an update from the app whose database was at version 3, the hall of fame opens with
     * the scores it held.
     */
    @Test
    // A sandbox of its own is a new app process, as after an update: the app never closes its
    // database while the process lives, so the other tests' open database is not reused here.
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void theHallOfFameOfVersionThreeOpensAfterTheUpdate() throws Exception
    {
        driver.app.deleteDatabase("halloffame.db");
        try (SQLiteDatabase v3 = SQLiteDatabase.openOrCreateDatabase(driver.app.getDatabasePath("halloffame.db"), null)) {
            v3.execSQL("CREATE TABLE scoreboards ( scoreboard_name TEXT PRIMARY KEY, ordering TEXT )");
            v3.execSQL("CREATE TABLE users ( id TEXT PRIMARY KEY, name TEXT )");
            v3.execSQL("CREATE TABLE scoreboard_entries ( scoreboard_name TEXT, user_id TEXT, score INTEGER, category INTEGER NOT NULL DEFAULT -1 )");
            v3.execSQL("CREATE TABLE templates ( user_id TEXT NOT NULL, name TEXT NOT NULL, data BLOB )");
            String bob = UUID.randomUUID().toString();
            v3.execSQL("INSERT INTO users VALUES ( ?, 'Bob' )", new Object[] {bob});
            v3.execSQL("INSERT INTO scoreboards VALUES ( ?, 'D' )", new Object[] {DRAW_ONE});
            v3.execSQL("INSERT INTO scoreboard_entries VALUES ( ?, ?, 300, -1 )", new Object[] {DRAW_ONE, bob});
            v3.setVersion(3);
        }

        Scoreboard board = hallOfFame.getScoreboard(DRAW_ONE, -1);
        assertNotNull("the hall of fame does not open", board);
        ScoreboardEntry best = board.getTopEntries(1).get(0);
        assertEquals("Bob 300", best.getUser().getName() + " " + best.getScore());
    }

    /**
     * Deals Solitaire, brings it to its last four moves and wins it with the AutoComplete button;
     * returns once the victory screen has recorded the score and the achievements.
     */
    private GamePlayActivity win() throws Exception
    {
        GamePlayActivity play = oneMoveFromTheWin();
        SinglePlayerGameTest.button(play, "AutoComplete").performClick();
        driver.idleUntil("the victory screen", () -> recorded(play));
        return play;
    }

    /** Deals Solitaire and brings it to its last four moves, where the AutoComplete button shows. */
    private GamePlayActivity oneMoveFromTheWin() throws Exception
    {
        GamePlayActivity play = SinglePlayerGameTest.openSolitaire(driver);
        leaveOnlyTheKings(SinglePlayerGameTest.serverGame(play));
        driver.idleUntil("the AutoComplete button", () -> SinglePlayerGameTest.button(play, "AutoComplete") != null);
        return play;
    }

    /** The draw-one hall of fame's entries, best first, as name and score. */
    private List<String> entries()
    {
        List<String> entries = new ArrayList<>();
        for (ScoreboardEntry entry : hallOfFame.getScoreboard(DRAW_ONE, -1).getTopEntries(10)) {
            entries.add(entry.getUser().getName() + " " + entry.getScore());
        }
        return entries;
    }

    /**
     * Through the game's own pile moves on the server: the stock turned onto the discard, then
     * each foundation built from its ace to its queen out of the discard and the tableaus (a card
     * still face down turned up first), and the four kings laid face up on the first four
     * tableaus.
     */
    private static void leaveOnlyTheKings(Game game) throws Exception
    {
        CompletableFuture<Void> done = new CompletableFuture<>();
        game.submit(() -> {
            try {
                Player player = game.getContext().getPlayers().get(0);
                TablePileView stock = game.getTable().getPile("Stock");
                while (!stock.isEmpty()) {
                    game.getPileAction(stock, player).execute(player.getId(), game);
                }
                for (int s = 0; s < 4; s++) {
                    TablePileView foundation = game.getTable().getPile("Foundation " + (s + 1));
                    for (Rank rank : Arrays.asList(Rank.values()).subList(0, 12)) {
                        move(game, Cards.cardFor(Suit.values()[s], rank), foundation);
                    }
                }
                for (int s = 0; s < 4; s++) {
                    move(game, Cards.cardFor(Suit.values()[s], Rank.KING), game.getTable().getPile("Tableau " + (s + 1)));
                }
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        done.get(20, TimeUnit.SECONDS);
    }

    /** Turns the card face up where it lies and puts it on top of the pile, unless it is there. */
    private static void move(Game game, Card card, TablePileView to) throws Exception
    {
        for (String name : Arrays.asList("Discard", "Tableau 1", "Tableau 2", "Tableau 3", "Tableau 4", "Tableau 5", "Tableau 6", "Tableau 7")) {
            TablePileView from = game.getTable().getPile(name);
            List<Card> cards = from.getView();
            for (int i = 0; i < cards.size(); i++) {
                if (Cards.faceUp.apply(cards.get(i)).equals(card)) {
                    if (Cards.isFaceDown(cards.get(i))) {
                        game.getOperationProcessor().performOperation(null, game,
                                new FlipTopCardOperation(UUID.randomUUID(), Pair.of(from.getId(), from.getSeqNo().toString()), i, true));
                    }
                    if (from != to) {
                        game.getOperationProcessor().performOperation(null, game,
                                new CardTransferOperation(from.expressionFor(i, i + 1), to, to.size(), false, true));
                    }
                    return;
                }
            }
        }
        throw new AssertionError(card + " not found");
    }

    /** The score of the won deal on the server. */
    private static int score(GamePlayActivity play)
    {
        return SinglePlayerGameTest.serverGame(play).getContext().getPlayers().get(0).getStat("SCOREBOARD." + DRAW_ONE);
    }

    /** True once the victory screen has faded in, with its high score and its achievements settled. */
    private static boolean recorded(GamePlayActivity play)
    {
        TextView highScore = play.findViewById(R.id.high_score_textview);
        ViewGroup achievements = play.findViewById(R.id.achievement_listview);
        return highScore != null && ((View) highScore.getParent().getParent()).getAlpha() == 1f
                && (highScore.getVisibility() == View.GONE || highScore.getText().length() > 0)
                && (achievements.getChildCount() > 0 || play.findViewById(R.id.scores_and_achievements_scrollview).getVisibility() == View.GONE);
    }

    /** The titles of the achievement rows in the list. */
    private static List<String> titles(ViewGroup list)
    {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.achievement_list_item_textview)).getText().toString());
        }
        return titles;
    }

    /**
     * Android creates a bound service on its first bind; under Robolectric the app's binds get
     * the binder of a service created here.
     */
    private IBinder bind(Class<? extends Service> type)
    {
        ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
        services.add(controller);
        Intent intent = new Intent(driver.app, type);
        IBinder binder = controller.get().onBind(intent);
        shadowOf(driver.app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(driver.app, type), binder);
        return binder;
    }
}
