/*
 * Shows the end-of-game screen: a title, a message web view filled from either an HTML string or a
 * URI, and the viewing player's new high scores and achievements. On creation it binds to two
 * services, and background tasks write every recordable player's scoreboard stats to the hall of
 * fame and the viewer's newly earned achievements to the trophy cabinet. Progress flags and
 * results go into one Bundle that is saved and restored across recreation, and the display methods
 * read only that Bundle. The host activity must implement both VictoryFragmentPresenter and
 * GameController. The URI page loads only once the fragment is resumed and the game has been
 * joined.
 */
package com.prilarex.cards.app.gameplay;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.prilarex.cards.R;
import com.prilarex.cards.app.achievements.Achievement;
import com.prilarex.cards.app.achievements.TrophyCabinet;
import com.prilarex.cards.app.achievements.TrophyCabinetService;
import com.prilarex.cards.app.achievementsui.AchievementViewHolder;
import com.prilarex.cards.app.achievementsui.AchievementsActivity;
import com.prilarex.cards.app.application.CardsApplication;
import com.prilarex.cards.app.lobby.GameContextAdapter;
import com.prilarex.cards.app.scoreboard.HallOfFame;
import com.prilarex.cards.app.scoreboard.HallOfFameService;
import com.prilarex.cards.app.scoreboard.Scoreboard;
import com.prilarex.cards.app.scoreboard.ScoreboardEntry;
import com.prilarex.cards.app.scoreboard.ScoreboardUser;
import com.prilarex.cards.rest.api.AchievementDTO;
import com.prilarex.cards.rest.api.PlayerDTO;
import com.prilarex.cards.rest.api.RankingType;
import com.prilarex.cards.rest.api.ScoreBoardTypeDTO;
import com.prilarex.cards.rest.api.StatDTO;
import com.prilarex.util.android.spannable.HtmlMangler;

import java.io.IOException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Built through create(); Android keeps the argument Bundle when it recreates the fragment, so
 * every ARG_ value is readable again after a restart.
 */
public class VictoryFragment extends Fragment {
    private static final String ARG_TITLE = "title";
    private static final String ARG_URI = "uri";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_SHOW_RESTART = "showRestart";
    private static final String ARG_PLAYER_ID = "playerId";
    /**
     * Key under which the whole state Bundle is saved; the STATE_ keys after it are used inside
     * that Bundle.
     */
    private static final String STATE_STATE = "state";
    private static final String STATE_SAVED_HIGH_SCORES = "savedHighScores";
    private static final String STATE_SCOREBOARDS = "scoreboards";
    /**
     * These three keys are used inside each per-scoreboard Bundle of the STATE_SCOREBOARDS array,
     * not in the state Bundle itself.
     */
    private static final String STATE_SCOREBOARD_NAME = "scoreboard_name";
    private static final String STATE_SCOREBOARD_SCORE = "score";
    private static final String STATE_SCOREBOARD_CATEGORY = "scoreboard_category";
    private static final String STATE_ACHIEVEMENTS = "achievements";
    private static final String STATE_SAVED_ACHIEVEMENTS = "savedAchievements";
    /**
     * presenter and controller are the same host activity cast to two interfaces in onAttach; both
     * are in use from onCreate on.
     */
    private VictoryFragmentPresenter presenter;
    private GameController controller;
    private View highScoresAndAchievementsContainer;
    /**
     * Holds the two "saved" flags and their results; the show methods act only once the matching
     * flag is true.
     */
    private Bundle state;
    private TextView titleTextView;
    /**
     * Kept so onDestroyView can cancel a running task; null when none is running.
     */
    private AsyncTask<Void, ?, ?> recordHighScoresTask;
    private AsyncTask<Void,?,?> recordAchievementsTask;
    /**
     * Only a join without a failure sets joined, so after a failed join the URI page is never
     * loaded.
     */
    private final GameContextAdapter gameContextListener = new GameContextAdapter() {
        @Override
        public void onGameJoined(boolean rejoin, Throwable failure) {
            if (failure == null) {
                joined = true;
                maybeLoadUri();
            }
        }
    };

    /**
     * uri may be null, and then message is shown as HTML instead. playerId is the viewing player
     * whose high scores are shown, and it is also sent as the HTTP auth user name.
     */
    static VictoryFragment create(String title, Uri uri, String message, UUID playerId, boolean showRestart) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putParcelable(ARG_URI, uri);
        args.putString(ARG_MESSAGE, message);
        args.putSerializable(ARG_PLAYER_ID, playerId);
        args.putBoolean(ARG_SHOW_RESTART, showRestart);
        VictoryFragment victoryFragment = new VictoryFragment();
        victoryFragment.setArguments(args);
        return victoryFragment;
    }
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);

        // Throws ClassCastException if the activity does not implement both interfaces.
        presenter = ((VictoryFragmentPresenter) context);
        presenter.onVictoryFragmentAttached(this);
        controller = (GameController) context;
        // Registered here rather than with the view, so a join reported before onResume still sets
        // joined.
        controller.addGameContextListener(gameContextListener);
    }

    @Override
    public void onDetach() {
        // Undoes onAttach in reverse order.
        controller.removeGameContextListener(gameContextListener);
        presenter.onVictoryFragmentDetached(this);
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh Bundle copied from the saved one; when there is no saved state every flag reads
        // false and both recordings start.
        state = new Bundle();
        if (savedInstanceState != null) {
            Bundle savedState = savedInstanceState.getBundle(STATE_STATE);
            if (savedState != null) {
                state.putAll(savedState);
            }
        }

        // The flag is set before the recording task runs, so a recreated fragment does not bind or
        // record again.
        if (!state.getBoolean(STATE_SAVED_HIGH_SCORES, false)) {
            ServiceConnection highScoreServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName arg0, IBinder service) {
                    // The connection passes itself so the task can unbind it when done or
                    // cancelled.
                    recordHighScoresAndShowIfNeeded(this, (HallOfFame)service);
                }

                @Override
                public void onServiceDisconnected(ComponentName arg0) {
                }
            };
            // Bound through the application context, so unbinding in the tasks must use that
            // context too. If binding fails, the flag stays false and the high-score view keeps
            // its inflated state.
            if (!CardsApplication.get().bindService(new Intent(getActivity(), HallOfFameService.class), highScoreServiceConnection, Context.BIND_AUTO_CREATE)) {
                Logger.getLogger(VictoryFragment.class.getName()).log(Level.WARNING, "Unable to bind to hall of fame service");
            }
        }

        if (!state.getBoolean(STATE_SAVED_ACHIEVEMENTS, false)) {
            // Relies on onAttach having set controller; Android attaches a fragment before
            // onCreate.
            Optional<PlayerDTO> player = controller.getPlayer(controller.getPlayerId());
            // With no player or no achievements there is nothing to record, so the flag is set at
            // once and maybeShowAchievements hides the list.
            if (!player.isPresent() || player.get().getAchievements().isEmpty()) {
                state.putBoolean(STATE_SAVED_ACHIEVEMENTS, true);
            } else {
                ServiceConnection conn = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName component, IBinder binder) {
                        recordAchievementAndShowIfNeeded(this, controller, (TrophyCabinet) binder);
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName arg0) {
                    }
                };
                if (!CardsApplication.get().bindService(new Intent(controller.getContext(), TrophyCabinetService.class), conn, Context.BIND_AUTO_CREATE)) {
                    Logger.getLogger(VictoryFragment.class.getName()).log(Level.WARNING, "Unable to bind Achievement service.");
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The whole state Bundle, flags and results alike, is saved under one key.
        outState.putBundle(STATE_STATE, state);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragRoot = inflater.inflate(R.layout.victory_fragment, container, false);
        highScoresAndAchievementsContainer = fragRoot.findViewById(R.id.high_scores_and_achievements_container);
        titleTextView = (TextView) fragRoot.findViewById(R.id.title);
        titleTextView.setText(getArguments().getString(ARG_TITLE));
        // Both show calls here cover state restored from a saved instance; on a first run the
        // flags are still false and the tasks call them again when done.
        maybeShowHighScores(fragRoot);
        // Must run after maybeShowHighScores: each method hides the shared container only when the
        // other part is already hidden.
        maybeShowAchievements(inflater, fragRoot);
        View mainMenuButton = fragRoot.findViewById(R.id.main_menu_button);
        mainMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.onVictoryFragmentDismissed();
            }
        });
        View restartButton = fragRoot.findViewById(R.id.replay_button);
        // Without showRestart the button is never wired and its whole frame is removed from
        // layout.
        if (getArguments().getBoolean(ARG_SHOW_RESTART, false)) {
            restartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    presenter.onVictoryFragmentRestartClicked();
                }
            });
        } else {
            fragRoot.findViewById(R.id.replay_button_frame).setVisibility(View.GONE);
        }
        return fragRoot;
    }

    @Override
    public void onDestroyView() {
        // cancel(false) lets a running doInBackground finish but replaces onPostExecute with
        // onCancelled. Both tasks unbind their services there.
        if (recordHighScoresTask != null) {
            recordHighScoresTask.cancel(false);
            recordHighScoresTask = null;
        }
        if (recordAchievementsTask != null) {
            recordAchievementsTask.cancel(false);
            recordAchievementsTask = null;
        }
        super.onDestroyView();
    }

    private UUID getPlayerId() {
        // Taken from the arguments, not from the controller.
        return (UUID) getArguments().getSerializable(ARG_PLAYER_ID);
    }

    /**
     * maybeLoadUri needs both flags; resumed is cleared on pause and joined is set by the
     * game-context listener.
     */
    private boolean resumed = false;
    private boolean joined = false;
    @Override
    public void onResume() {
        super.onResume();
        WebView webView = (WebView)getView().findViewById(R.id.message_webview);
        Uri uri = getArguments().getParcelable(ARG_URI);
        String message = getArguments().getString(ARG_MESSAGE);
        // A zero colour is fully transparent, so the fragment's own background shows behind the
        // page.
        webView.setBackgroundColor(0);
        // Scaling becomes a percentage, e.g. a factor of 1.5 gives a text zoom of 150.
        webView.getSettings().setTextZoom((int)(HudUtils.getFormFactorScaling(getActivity()) * 100.0f));
        resumed = true;
        if (uri != null) {
            // If the game is not yet joined this does nothing, and onGameJoined loads the page
            // later.
            maybeLoadUri();
        } else {
            // The message is wrapped in a full page whose style block comes from a string
            // resource.
            message = String.format("<html><head><style>%s</style></head><body>%s</body></html>",
                    getResources().getString(R.string.victory_fragment_css), message);
            webView.loadData(message, "text/html", null);
        }
    }

    @Override
    public void onPause() {
        resumed = false;
        super.onPause();
    }

    /**
     * Called from onResume and onGameJoined; whichever of the two comes second does the load, and
     * each later call sets a new client and loads the page again.
     */
    private void maybeLoadUri() {
        if (resumed && joined) {
            final Uri uri = getArguments().getParcelable(ARG_URI);
            if (uri != null) {
                WebView webView = (WebView) getView().findViewById(R.id.message_webview);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                        // Credentials are the viewing player's id and the presenter's password,
                        // and they are sent only for this realm on the loaded URI's host.
                        if ("dorvolia".equals(realm) && host != null && host.equalsIgnoreCase(uri.getHost())) {
                            handler.proceed(getPlayerId().toString(), presenter.getPassword());
                        }
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        // Once the page finishes, its HTML title replaces the title passed in the
                        // arguments.
                        titleTextView.setText(view.getTitle());

                    }
                });
                webView.loadUrl(uri.toString());
            }
        }
    }

    /**
     * Grabs the list of the current player's achievements and records them in the trophy cabinet if they're new,
     * then calls {@link #maybeShowAchievements(LayoutInflater, View)} when finished.
     */
    private void recordAchievementAndShowIfNeeded(final ServiceConnection conn, final GameController controller, final TrophyCabinet cabinet) {
        // Player achievements and the game type's achievement list are read on the calling thread
        // and captured for the background work.
        Optional<PlayerDTO> player = controller.getPlayer(controller.getPlayerId());
        final List<String> playerAchievements = player.isPresent() ? player.get().getAchievements() : Collections.<String>emptyList();
        final List<AchievementDTO> availableAchievementDTOs = controller.getGameType().getAchievements();
        recordAchievementsTask = new AsyncTask<Void,Void,List<Achievement>>() {
            @Override
            protected List<Achievement> doInBackground(Void... params) {
                // Every available achievement is converted and synced first so the cabinet has a
                // row for each; a sync failure is reported to analytics and recording continues.
                List<Achievement> availableAchievements = Lists.newArrayList();
                for (AchievementDTO dto : availableAchievementDTOs) {
                    availableAchievements.add(AchievementsActivity.fromDTO(dto));
                }
                try {
                    cabinet.syncAvailableAchievements(availableAchievements);
                } catch (SQLException e) {
                    CardsApplication.getAnalytics().sendException(e, e.getMessage());
                }
                Map<String, Achievement> currentAchievements = cabinet.getAchievements();
                List<Achievement> newAchievements = Lists.newArrayList();
                // Each name the player holds is matched by qualified name: a name with no cabinet
                // row is logged and reported, one already achieved is skipped, and only first-time
                // achievements are recorded and returned.
                for(String qName : playerAchievements) {
                    Achievement achievementInfo = currentAchievements.get(qName);
                    if (achievementInfo == null) {
                        String msg = MessageFormat.format("Unable to record achievement {0} because row not found", qName);
                        Logger.getLogger(VictoryFragment.class.getName()).log(Level.SEVERE, msg);
                        CardsApplication.getAnalytics().sendMessage(msg);
                    } else if (achievementInfo.achievedOn() == null){
                        AchievementDTO dto = Iterables.tryFind(availableAchievementDTOs, Predicates.compose(Predicates.equalTo(qName), AchievementDTO.qualifiedName)).orNull();
                        if (dto != null) {
                            Achievement achievement = AchievementsActivity.fromDTO(dto);
                            cabinet.achieve(dto.getGame(), dto.getName());
                            // The returned copy is stamped with the current time so the list shows
                            // it as achieved.
                            achievement.setAchievedOn(new Date());
                            newAchievements.add(achievement);
                        }
                    }
                }
                return newAchievements;
            }

            @Override
            protected void onPostExecute(List<Achievement> result) {
                // The flag is set only here, not on cancel; a recreated fragment therefore records
                // again, but achievements stored on the first run now have a date and are skipped.
                state.putBoolean(STATE_SAVED_ACHIEVEMENTS, true);
                CardsApplication.get().unbindService(conn);
                if (!result.isEmpty()) {
                    // Copied into an ArrayList so it can be stored as Serializable in the state
                    // Bundle.
                    state.putSerializable(STATE_ACHIEVEMENTS, Lists.newArrayList(result));
                    controller.getDeferredEventBus().post(ClientHintMessage.ACHIEVEMENT);
                }
                // onDestroyView cancels the task, so this runs only while the view exists.
                maybeShowAchievements(getActivity().getLayoutInflater(), getView());
            }

            @Override
            protected void onCancelled(List<Achievement> result) {
                CardsApplication.get().unbindService(conn);
            }
        };
        recordAchievementsTask.execute();
    }

    /**
     * Saves the scores of all scoring players to the {@link com.prilarex.cards.app.scoreboard.HallOfFame} and
     * shows the current player's high score, if any.
     */
    private void recordHighScoresAndShowIfNeeded(final ServiceConnection conn, final HallOfFame hallOfFame) {
        // Scoreboard types and all players are read on the calling thread; each player id must
        // resolve to a present player, since get() is called directly.
        final List<ScoreBoardTypeDTO> scoreBoards = controller.getGameType().getScoreBoards();
        final List<PlayerDTO> players = Lists.newArrayList();
        for (UUID playerId : controller.getPlayerIds()) {
            players.add(controller.getPlayer(playerId).get());
        }
        recordHighScoresTask = new AsyncTask<Void, Void, Map<ScoreBoardTypeDTO,ScoreboardEntry>>() {
            @Override
            protected Map<ScoreBoardTypeDTO, ScoreboardEntry> doInBackground(Void... voids) {
                // Keyed by scoreboard type with the real category; only the viewing player's
                // entries go in.
                Map<ScoreBoardTypeDTO, ScoreboardEntry> statNameToScoreboardEntries = Maps.newHashMap();
                for(ScoreBoardTypeDTO scoreboardType : scoreBoards) {
                    for (PlayerDTO player : players) {
                        // players with flag bit 1 set are not recorded
                        if ((player.getFlags() & 1) == 0) {
                            for (StatDTO stat : player.getStats()) {
                                // Only stats whose names mark them as scoreboard stats are
                                // considered.
                                if (StatDTO.isScoreboard.apply(stat.getName())) {
                                    // the stat name may have the ranking category appended.
                                    String scoreboardName = StatDTO.scoreboardName(stat.getName());
                                    if (scoreboardType.getName().equals(scoreboardName)) {
                                        // -1 marks an uncategorised scoreboard type; otherwise the
                                        // category is parsed from the stat name.
                                        int category = -1;
                                        if (scoreboardType.getCategory() != -1) {
                                            category = StatDTO.scoreboardCategory(stat.getName());
                                        }

                                        // A missing scoreboard is created with this type's ranking
                                        // type and the resolved category.
                                        Scoreboard scoreboard = hallOfFame.getScoreboard(scoreboardName, category);
                                        try {
                                            if (scoreboard == null) {
                                                scoreboard = hallOfFame.createScoreboard(scoreboardType.getName(),
                                                        scoreboardType.getRankingType(), category);
                                            }
                                            ScoreboardUser user = new ScoreboardUser(player.getId(), player.getName());
                                            ScoreboardEntry entry = new ScoreboardEntry(user, stat.getValue());
                                            scoreboard.insertEntry(entry);
                                            // Every recordable player's entry is stored, but only
                                            // the viewing player's is kept for display.
                                            if (player.getId().equals(getPlayerId())) {
                                                ScoreBoardTypeDTO dto = new ScoreBoardTypeDTO(scoreboardType.getName(), scoreboardType.getRankingType(), category);
                                                statNameToScoreboardEntries.put(dto, entry);
                                            }
                                        } catch (IOException ex) {
                                            Logger.getLogger(VictoryFragment.class.getName()).log(Level.WARNING, "Unable to record high score", ex);
                                        }
                                        // Stops at the first matching stat, so each player gives
                                        // at most one entry per scoreboard type.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // unless the best score in the saved scoreboard is the same as our current score, don't add this to things to show
                for(Iterator<Map.Entry<ScoreBoardTypeDTO, ScoreboardEntry>> iterator = statNameToScoreboardEntries.entrySet().iterator(); iterator.hasNext();) {
                    Map.Entry<ScoreBoardTypeDTO, ScoreboardEntry> entry = iterator.next();
                    RankingType ranking = entry.getKey().getRankingType();
                    Scoreboard scoreboard = hallOfFame.getScoreboard(entry.getKey().getName(), entry.getKey().getCategory());
                    if (scoreboard != null) {
                        List<ScoreboardEntry> topEntries = scoreboard.getTopEntries(1);
                        if (ranking.<Integer>getComparator().compare(topEntries.get(0).getScore(), entry.getValue().getScore()) != 0) {
                            iterator.remove();
                        }
                    }
                }
                return statNameToScoreboardEntries;
            }

            @Override
            protected void onPostExecute(Map<ScoreBoardTypeDTO,ScoreboardEntry> statNameToScoreboardEntries) {
                // Each remaining entry becomes a small Bundle so the results can live in the
                // saveable state Bundle.
                state.putBoolean(STATE_SAVED_HIGH_SCORES, true);
                if (!statNameToScoreboardEntries.isEmpty()) {
                    List<Bundle> highScores = Lists.newArrayList();
                    for (Map.Entry<ScoreBoardTypeDTO,ScoreboardEntry> entry : statNameToScoreboardEntries.entrySet()) {
                        Bundle highScore = new Bundle();
                        highScore.putString(STATE_SCOREBOARD_NAME, entry.getKey().getName());
                        highScore.putInt(STATE_SCOREBOARD_CATEGORY, entry.getKey().getCategory());
                        highScore.putInt(STATE_SCOREBOARD_SCORE, entry.getValue().getScore());
                        highScores.add(highScore);
                    }
                    state.putParcelableArray(STATE_SCOREBOARDS, highScores.toArray(new Parcelable[highScores.size()]));
                }
                // Shows the scores before the service is unbound.
                maybeShowHighScores(getView());
                CardsApplication.get().unbindService(conn);
            }

            @Override
            protected void onCancelled(Map<ScoreBoardTypeDTO, ScoreboardEntry> result) {
                // Cancelled runs still unbind, and since the flag is already set they are not
                // recorded again.
                CardsApplication.get().unbindService(conn);
            }
        };
        // Set as the scores go to the hall of fame: a fragment recreated while the task runs, which
        // cancels the display but not the recording, does not record them a second time.
        state.putBoolean(STATE_SAVED_HIGH_SCORES, true);
        recordHighScoresTask.execute();
    }

    private void maybeShowHighScores(View rootView) {
        // Does nothing until recording has finished or was found to be unneeded.
        if (state.getBoolean(STATE_SAVED_HIGH_SCORES)) {
            Parcelable[] highScores = state.getParcelableArray(STATE_SCOREBOARDS);
            TextView textView = (TextView) rootView.findViewById(R.id.high_score_textview);
            if (highScores != null && highScores.length > 0) {
                // Only the first stored score is shown; the array follows HashMap iteration order.
                Bundle bestScore = (Bundle) highScores[0];
                String scoreboardName = bestScore.getString(STATE_SCOREBOARD_NAME);
                // Builds a resource name from the scoreboard name, e.g. "Best.Round" becomes
                // "scoreboard_best_round".
                String scoreboardNameKey = "scoreboard_" + scoreboardName.toLowerCase(Locale.US).replaceAll("\\.", "_");
                String description;
                int scoreboardCategory = bestScore.getInt(STATE_SCOREBOARD_CATEGORY);
                // Uncategorised boards use a plain string; a categorised board uses a plurals
                // resource with the category as both quantity and format argument, e.g. category 3
                // picks the form for 3.
                if (scoreboardCategory == -1) {
                    int resourceId = getActivity().getResources().getIdentifier(scoreboardNameKey, "string", getActivity().getPackageName());
                    description = getActivity().getResources().getString(resourceId);
                } else {
                    int resourceId = getActivity().getResources().getIdentifier(scoreboardNameKey, "plurals", getActivity().getPackageName());
                    description = getActivity().getResources().getQuantityString(resourceId, scoreboardCategory, scoreboardCategory);
                }
                // The description and score fill the high-score message, which is fixed up and
                // rendered as HTML.
                final String message = getActivity().getResources().getString(R.string.high_score_message, description, bestScore.getInt(STATE_SCOREBOARD_SCORE));
                textView.setText(Html.fromHtml(HtmlMangler.fixupHtml(message)));
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
                // The shared container is hidden only when the achievements scroll view is hidden
                // too.
                if (rootView.findViewById(R.id.scores_and_achievements_scrollview).getVisibility() == View.GONE) {
                    highScoresAndAchievementsContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    private void maybeShowAchievements(LayoutInflater inflater, View rootView) {
        // Does nothing until the achievements are recorded or found to be unneeded.
        if (state.getBoolean(STATE_SAVED_ACHIEVEMENTS)) {
            @SuppressWarnings("unchecked")
            List<Achievement> achievements = (ArrayList<Achievement>) state.getSerializable(STATE_ACHIEVEMENTS);
            if (achievements != null && !achievements.isEmpty()) {
                ViewGroup listView = (ViewGroup) rootView.findViewById(R.id.achievement_listview);
                for (Achievement achievement : achievements) {
                    // Inflated without attaching, then added by hand so every achievement gets its
                    // own row.
                    View listItem = inflater.inflate(R.layout.achievement_list_item, listView, false);
                    listView.addView(listItem);
                    AchievementViewHolder achievementViewHolder = new AchievementViewHolder(listItem, false);
                    achievementViewHolder.bind(achievement);
                }
            } else {
                // With nothing new to show, the scroll view is removed, and the container too if
                // the high-score text is already hidden.
                rootView.findViewById(R.id.scores_and_achievements_scrollview).setVisibility(View.GONE);
                if (rootView.findViewById(R.id.high_score_textview).getVisibility() == View.GONE) {
                    highScoresAndAchievementsContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Implemented by the host activity; getPassword supplies the HTTP auth password for the
     * message page.
     */
    interface VictoryFragmentPresenter {
        void onVictoryFragmentDismissed();
        void onVictoryFragmentRestartClicked();
        void onVictoryFragmentAttached(VictoryFragment victoryFragment);
        void onVictoryFragmentDetached(VictoryFragment victoryFragment);
        String getPassword();
    }
}
