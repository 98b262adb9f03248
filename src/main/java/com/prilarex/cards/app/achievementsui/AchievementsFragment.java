/*
 * Shows the achievements list with a count and a percentage achieved. On creation it binds two
 * services, the trophy cabinet and an embedded game server, which it starts on the configured
 * port. Once the server has started and the cabinet is connected, updateList asks the local server
 * for its game types and syncs their achievement definitions into the cabinet. It then reads the
 * stored achievements back on a background task to fill the list. Service connections, onStart and
 * drawer openings all call updateList; its guards wait for both services and allow one request at
 * a time.
 */
package com.prilarex.cards.app.achievementsui;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.prilarex.android.jaxrs.SimpleMainThreadCallback;
import com.prilarex.android.util.recyclerview.DividerItemDecoration;
import com.prilarex.android.util.toast.Toaster;
import com.prilarex.cards.R;
import com.prilarex.cards.app.ClientService;
import com.prilarex.cards.app.Prefs;
import com.prilarex.cards.app.achievements.Achievement;
import com.prilarex.cards.app.achievements.TrophyCabinet;
import com.prilarex.cards.app.achievements.TrophyCabinetService;
import com.prilarex.cards.app.jettyandroid.JettyService;
import com.prilarex.cards.app.jettyandroid.JettyServiceAdapter;
import com.prilarex.cards.app.jettyandroid.JettyServiceBinder;
import com.prilarex.cards.app.jettyandroid.JettyServiceListener;
import com.prilarex.cards.app.serverbrowser.IPScanServiceFinder;
import com.prilarex.cards.client.CardsClient;
import com.prilarex.cards.rest.api.AchievementDTO;
import com.prilarex.cards.rest.api.GameTypeDTO;
import com.prilarex.xml.bind.api.XmlBindException;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

public class AchievementsFragment extends Fragment implements DrawerLayout.DrawerListener
{
    private static final Logger log = Logger.getLogger(AchievementsFragment.class.getName());

    /**
     * Starts empty, with side images, and as a final field stays the same instance across view
     * recreations; fetchTrophies fills it.
     */
    private final AchievementListAdapter adapter = new AchievementListAdapter(Collections.<Achievement>emptyList(), true);
    /**
     * Set only by the server listener's onStarted; updateList does nothing until it is true.
     */
    private boolean jettyStarted;
    private TrophyCabinet cabinet;
    private Activity activity;
    private JettyServiceBinder jettyBinder;
    private final ServiceConnection jettyConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The listener is added before start so that this fragment receives the start result.
            jettyBinder = (JettyServiceBinder) service;
            jettyBinder.addListener(jettyListener);
            Bundle configuration = new Bundle();
            // On the port of the "server_port" preference, which the client in updateList asks.
            configuration.putInt(JettyService.BUNDLE_KEY_PORT, Prefs.getIntPref(PreferenceManager.getDefaultSharedPreferences(activity), Prefs.PREF_SERVER_PORT, Prefs.DEFAULT_SERVER_PORT));
            jettyBinder.start(configuration);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {

        }
    };
    private final JettyServiceListener jettyListener = new JettyServiceAdapter()
    {
        @Override
        public void onStarted()
        {
            jettyStarted = true;
            updateList();
        }

        @Override
        public void onStartFailed(Throwable t)
        {
            // On failure jettyStarted stays false, so updateList never fetches; the user only gets
            // this toast.
            Toaster toaster = new Toaster();
            toaster.toast(activity, R.string.achievements_unable_to_start_game_server);
        }
    };

    private View achievementsProgress;
    private RecyclerView recyclerView;
    private TextView totalTextView;
    private final ServiceConnection cabinetConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Either connection may arrive first; each calls updateList, which proceeds only once
            // both the cabinet and the started server are present.
            cabinet = (TrophyCabinet) service;
            updateList();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {

        }
    };
    /**
     * True from the start of a server request until one of its callbacks runs, so triggers
     * arriving meanwhile are ignored rather than starting a second request.
     */
    private boolean fetching;

    /**
     * Reads the cabinet on a background thread, since getAchievements blocks until its database
     * task completes, then updates the views in onPostExecute.
     */
    private AsyncTask<TrophyCabinet, Void, Map<String, Achievement>> fetchTrophies()
    {
        return new AsyncTask<TrophyCabinet, Void, Map<String, Achievement>>()
        {
            @Override
            protected Map<String, Achievement> doInBackground(TrophyCabinet... params)
            {
                return params[0].getAchievements();
            }

            @Override
            protected void onPostExecute(Map<String, Achievement> result)
            {
                adapter.setAchievements(result);
                int nTotalAchievements = result.size();
                int nAchieved = 0;
                for (Achievement a: result.values())
                {
                    if (a.achievedOn() != null)
                    {
                        ++nAchieved;
                    }
                }
                // Integer division truncates: 3 achieved of 8 gives 300 / 8 = 37 percent. An empty
                // map gives 0 instead of dividing by zero.
                int pcAchieved = nTotalAchievements == 0 ? 0 : nAchieved * 100 / nTotalAchievements;
                // The progress view is hidden and the list shown only after a read completes.
                achievementsProgress.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                totalTextView.setText(getResources().getString(R.string.achievements_total, nAchieved, nTotalAchievements, pcAchieved));
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.achievements_fragment, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.achievement_recyclerview);
        // Uses the activity stored in onAttach, which the framework calls before onCreateView.
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(ResourcesCompat.getDrawable(getResources(),R.drawable.list_divider, activity.getTheme())));
        totalTextView = (TextView) rootView.findViewById(R.id.achievement_total_textview);
        achievementsProgress = rootView.findViewById(R.id.achievements_progress);
        return rootView;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        this.activity = activity;
        if (activity instanceof FragmentController)
        {
            ((FragmentController)activity).onFragmentAttached(this);
        }
    }

    @Override
    public void onDetach()
    {
        if (activity instanceof FragmentController)
        {
            ((FragmentController)activity).onFragmentDetached(this);
        }

        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Both bindings rely on the activity set in onAttach, which runs before onCreate;
        // BIND_AUTO_CREATE creates each service if it is not running.
        activity.bindService(new Intent(activity, TrophyCabinetService.class), cabinetConnection, Context.BIND_AUTO_CREATE);
        activity.bindService(new Intent(activity, JettyService.class), jettyConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Does nothing until both services are ready; after that, returning to the screen
        // refreshes the list.
        updateList();
    }

    @Override
    public void onDestroy()
    {
        // The listener is removed before unbinding so a late server callback does not call
        // updateList on a destroyed fragment.
        if (jettyBinder != null) jettyBinder.removeListener(jettyListener);
        activity.unbindService(cabinetConnection);
        activity.unbindService(jettyConnection);

        super.onDestroy();
    }

    private void updateList()
    {
        if (jettyStarted && cabinet != null && !fetching)
        {
            try
            {
                // Set before the request is sent; both callbacks clear it, whether the request
                // completes or fails.
                fetching = true;
                CardsClient client = ClientService.get().createCardsClient(activity, IPScanServiceFinder.getLocalServerUri());
                client.getGameInfo().submit(new SimpleMainThreadCallback<List<GameTypeDTO>>(activity)
                {
                    @Override
                    protected void completedImpl(List<GameTypeDTO> gameTypes)
                    {
                        fetching = false;
                        // Flattens every game type's achievement definitions into one list, each
                        // converted by AchievementsActivity.fromDTO.
                        List<Achievement> achievements = Lists.newArrayList();
                        for (GameTypeDTO gameType : gameTypes)
                        {
                            for (AchievementDTO achievement : gameType.getAchievements())
                            {
                                achievements.add(AchievementsActivity.fromDTO(achievement));
                            }
                        }
                        try
                        {
                            // A sync failure is only logged; the list is still read below and
                            // shows whatever the cabinet already held.
                            cabinet.syncAvailableAchievements(achievements);
                        }
                        catch(SQLException ex)
                        {
                            log.log(Level.WARNING, "Unable to sync achievement metadata", ex);
                        }
                        // A new AsyncTask is built each time, since an AsyncTask instance can
                        // execute only once.
                        fetchTrophies().execute(cabinet);
                    }

                    @Override
                    protected void failedImpl(Throwable throwable)
                    {
                        fetching = false;
                        // Clears the flag first so a later trigger can retry, then leaves the
                        // reporting to the base callback.
                        super.failedImpl(throwable);
                    }
                });
            }
            catch (ParserConfigurationException | XmlBindException e)
            {
                Logger.getLogger(AchievementsActivity.class.getName()).log(Level.WARNING, "Unable to instantiate a REST client", e);
            }
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {}

    @Override
    public void onDrawerOpened(View drawerView)
    {
        // Opening the drawer refreshes the list, subject to the same guards.
        updateList();
    }

    @Override
    public void onDrawerClosed(View drawerView) {}

    @Override
    public void onDrawerStateChanged(int newState) {}

    /**
     * A host activity that implements this is told when the fragment attaches and detaches.
     */
    public interface FragmentController
    {
        void onFragmentAttached(AchievementsFragment fragment);
        void onFragmentDetached(AchievementsFragment fragment);
    }
}
