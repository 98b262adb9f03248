package com.prilarex.cards.app.gameplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.preference.PreferenceManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import com.google.common.collect.ImmutableList;
import com.google.common.io.ByteStreams;
import com.prilarex.cards.app.StandInDevice;
import com.prilarex.cards.app.iap.GoogleIAPService;
import com.prilarex.cards.app.jettyandroid.JettyService;
import com.prilarex.cards.app.jettyandroid.JettyServices;
import com.prilarex.cards.server.CardServer;
import com.prilarex.cards.server.HostedGame;
import com.prilarex.util.android.p2p.mdns.MDNSPeerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays Android's part for the app under Robolectric: the local server's port, the services the
 * app starts and binds (the real JettyService, and GoogleIAPService over the unpaid billing
 * stand-in), the activities it starts, and the main looper while background threads work.
 */
public class AppDriver
{
    static {
        StandInDevice.actAsAndroid();
        // mDNS announces and browses on the loopback interface only, so no packet leaves this machine.
        System.setProperty("mdns.interface", "127.0.0.1");
    }

    private static final long TIMEOUT_MS = 20000;
    public final Application app = RuntimeEnvironment.getApplication();
    public final int port;
    public final JettyService jetty;
    private final MDNSPeerService mdns;
    private final Thread mdnsThread;
    private final Map<Class<?>, Service> started = new HashMap<>();
    private int startId;
    private Bitmap screen;
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Set<Activity> forResult = new HashSet<>();

    public AppDriver() throws IOException
    {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The local server on a free port; the internet server on this machine too, where none runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("server_port", String.valueOf(port))
                .putString("remote_server", "127.0.0.1")
                .putString("player_name", "Ann")
                .commit();
        // Frames come with the clock, as on a display, so animations take their time.
        ShadowChoreographer.setPaused(true);
        jetty = Robolectric.buildService(JettyService.class).create().get();
        started.put(JettyService.class, jetty);
        // Android tells a connection of a lost service only, not of its own unbinding; and a
        // connection unbound before it was made is never told of it, which a direct call ensures.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        Intent bind = new Intent(app, JettyService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, JettyService.class), jetty.onBind(bind));
        // The game server announces itself by mDNS for a game others may join, and the game chooser
        // looks for such servers, through the real peer service.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        mdns = Robolectric.buildService(MDNSPeerService.class).create().get();
        Set<Thread> after = new HashSet<>(Thread.getAllStackTraces().keySet());
        after.removeAll(before);
        mdnsThread = after.stream().filter(thread -> thread.getName().equals("JMDNS Thread")).findFirst().get();
        Intent bindMDNS = new Intent(app, MDNSPeerService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindMDNS,
                new ComponentName(app, MDNSPeerService.class), mdns.onBind(bindMDNS));
    }

    /**
     * Runs the main looper, hands started services their intents and closes finished activities
     * until the condition holds.
     */
    public void idleUntil(String what, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            // The app's clock moves on with the real one, so animations and delayed posts run.
            runFor(Duration.ofMillis(20));
            settleActivities();
            drawScreen();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the value, where something shows on the screen, stays the same a while. */
    public void idleUntilSteady(String what, Supplier<float[]> where)
    {
        float[][] last = {null};
        int[] unchanged = {0};
        idleUntil(what, () -> {
            float[] now = where.get();
            unchanged[0] = Arrays.equals(now, last[0]) ? unchanged[0] + 1 : 0;
            last[0] = now;
            return unchanged[0] >= 10;
        });
    }

    /** Lets the app's clock run on by the given time at once, as when the device is left alone. */
    public void passTime(Duration duration)
    {
        runFor(duration);
    }

    /**
     * Runs the main looper's tasks due within the time, one at a time, and hands each intent
     * started meanwhile to its service before the next task, as Android delivers a start command
     * ahead of work posted later.
     */
    private void runFor(Duration duration)
    {
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + duration.toMillis();
        while (true) {
            deliverStartedServices();
            long now = SystemClock.uptimeMillis();
            long next = looper.getNextScheduledTaskTime().toMillis();
            if (next != 0 && next <= end) {
                if (next > now) {
                    ShadowSystemClock.advanceBy(Duration.ofMillis(next - now));
                }
                looper.runOneTask();
            } else if (now < end) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(end - now));
            } else {
                return;
            }
        }
    }

    /** Draws the window on top when it has changed, as the display would. */
    private void drawScreen()
    {
        if (!stack.isEmpty()) {
            View root = top().getWindow().getDecorView();
            if (root.getWidth() > 0 && root.getHeight() > 0 && root.isDirty()) {
                if (screen == null || screen.getWidth() != root.getWidth() || screen.getHeight() != root.getHeight()) {
                    screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                }
                root.draw(new Canvas(screen));
            }
        }
    }

    private void deliverStartedServices()
    {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            Service service = null;
            if (intent.getAction() == null) {
                // Robolectric lists bindService(BIND_AUTO_CREATE) as a start; Android starts no command for it.
            } else if (name.equals(JettyService.class.getName())) {
                service = jetty;
            } else if (name.equals(GoogleIAPService.class.getName())) {
                service = started.get(GoogleIAPService.class);
                if (service == null) {
                    service = Robolectric.buildService(GoogleIAPService.class).create().get();
                    started.put(GoogleIAPService.class, service);
                }
            }
            if (service != null) {
                service.onStartCommand(intent, 0, ++startId);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, String file) throws IOException
    {
        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A finger tapping the point. */
    static void touch(View view, float x, float y, float toX, float toY)
    {
        drag(view, new float[]{x, y}, new float[]{toX, toY});
    }

    /** A finger pressed at the first point, moved through the others and lifted at the last. */
    public static void drag(View view, float[]... points)
    {
        long down = SystemClock.uptimeMillis();
        long time = down;
        view.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_DOWN, points[0][0], points[0][1], 0));
        for (int i = 1; i < points.length; i++) {
            for (int step = 1; step <= 10; step++) {
                time += 10;
                view.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_MOVE,
                        points[i - 1][0] + (points[i][0] - points[i - 1][0]) * step / 10,
                        points[i - 1][1] + (points[i][1] - points[i - 1][1]) * step / 10, 0));
            }
        }
        // The finger rests on the last point a moment before it lifts.
        float[] last = points[points.length - 1];
        for (int i = 0; i < 3; i++) {
            time += 10;
            view.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_MOVE, last[0], last[1], 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, time + 10, MotionEvent.ACTION_UP, last[0], last[1], 0));
    }

    /** A page as a web view shows it: its address, the server's answer and the credentials sent. */
    public static class Page
    {
        public final URL url;
        public final int status;
        public final String html;
        private final String authorization;

        Page(URL url, int status, String html, String authorization)
        {
            this.url = url;
            this.status = status;
            this.html = html;
            this.authorization = authorization;
        }
    }

    /**
     * Fetches the page that the web view was told to load, as the web view does: the server's
     * challenge is answered with what the app's web view client hands over for its realm.
     */
    public static Page load(WebView view) throws IOException
    {
        URL url = new URL(shadowOf(view).getLastLoadedUrl());
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        String authorization = null;
        if (c.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            Matcher realm = Pattern.compile("realm=\"([^\"]*)\"").matcher(c.getHeaderField("WWW-Authenticate"));
            assertTrue(realm.find());
            String[] given = new String[2];
            shadowOf(view).getWebViewClient().onReceivedHttpAuthRequest(view, new HttpAuthHandler() {
                @Override
                public void proceed(String username, String password) {
                    given[0] = username;
                    given[1] = password;
                }
            }, url.getHost(), realm.group(1));
            authorization = "Basic " + Base64.getEncoder().encodeToString((given[0] + ":" + given[1]).getBytes(StandardCharsets.UTF_8));
            c = (HttpURLConnection) url.openConnection();
            c.setRequestProperty("Authorization", authorization);
        }
        return new Page(url, c.getResponseCode(), read(c), authorization);
    }

    /**
     * Sends the page's form as the web view does: its hidden fields, and for each list the option
     * picked, else the first one. Returns the server's answer.
     */
    public static Page submit(Page page, Map<String, String> picked) throws IOException
    {
        Matcher form = Pattern.compile("<form action=\"([^\"]*)\" method=\"post\">(.*?)</form>", Pattern.DOTALL).matcher(page.html);
        assertTrue(page.html, form.find());
        StringBuilder body = new StringBuilder();
        Matcher field = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\">"
                + "|<select name=\"([^\"]*)\">\\s*<option value=\"([^\"]*)\">").matcher(form.group(2));
        while (field.find()) {
            String name = field.group(1) != null ? field.group(1) : field.group(3);
            String value = field.group(1) != null ? field.group(2) : picked.getOrDefault(name, field.group(4));
            assertTrue(value, field.group(1) != null || form.group(2).contains("<option value=\"" + value + "\">"));
            body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
        }
        URL url = new URL(page.url, form.group(1));
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Authorization", page.authorization);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new Page(url, c.getResponseCode(), read(c), page.authorization);
    }

    private static String read(HttpURLConnection c) throws IOException
    {
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return in == null ? "" : new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
    }

    /** Opens the app from the manifest's launcher, as Android does. */
    public Activity launch()
    {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            return push(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the activity that the one on top started, which goes to the background. */
    public <T extends Activity> T next(Class<T> type)
    {
        ActivityController<? extends Activity> top = stack.peek();
        ShadowActivity.IntentForResult started = shadowOf(top.get()).getNextStartedActivityForResult();
        shadowOf(top.get()).getNextStartedActivity();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        top.pause().stop();
        T activity = push(type, started.intent);
        if (started.requestCode >= 0) {
            forResult.add(activity);
        }
        return activity;
    }

    public <T extends Activity> T push(Class<T> type, Intent intent)
    {
        return push(type, intent, null);
    }

    private <T extends Activity> T push(Class<T> type, Intent intent, Bundle savedState)
    {
        ActivityController<T> controller = savedState == null ? Robolectric.buildActivity(type, intent).setup()
                : Robolectric.buildActivity(type, intent).setup(savedState);
        stack.push(controller);
        return controller.get();
    }

    /**
     * The person switches to another app, where Android later ends the app's process: the
     * activity on top is paused and stopped, and never destroyed.
     */
    void leaveApp()
    {
        stack.pop().pause().stop();
    }

    /** The person switches to another app and back: the activity on top is stopped and started again. */
    public void homeAndBack()
    {
        stack.peek().pause().stop().restart().resume();
    }

    /** The person turns the device: the activity on top is made again from its saved state. */
    public Activity turn()
    {
        ActivityController<? extends Activity> old = stack.pop();
        Bundle state = new Bundle();
        old.pause().stop().saveInstanceState(state).destroy();
        return push(old.get().getClass(), old.get().getIntent(), state);
    }

    /** The activity on top. */
    public Activity top()
    {
        return stack.peek().get();
    }

    /** Closes the app's activities, and stops the server if it still runs. */
    public void close() throws Exception
    {
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> controller = stack.pop();
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        JettyServices.stop(jetty);
        // The peer service withdraws its announcements on its own thread, before the next test.
        mdns.onDestroy();
        mdnsThread.join(TIMEOUT_MS);
        // The card server outlives the test's Jetty; the next test starts it without games.
        CardServer cardServer = CardServer.get(app.getClassLoader());
        for (HostedGame game : ImmutableList.copyOf(cardServer.getAllHostedGames())) {
            cardServer.remove(game.getId());
        }
    }

    /** Closes a finished activity on top; the one below gets its result and comes back. */
    private void settleActivities()
    {
        while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
            ActivityController<? extends Activity> finished = stack.pop();
            finished.pause().stop().destroy();
            if (!stack.isEmpty()) {
                ActivityController<? extends Activity> below = stack.peek();
                Activity caller = below.get();
                if (forResult.remove(finished.get())) {
                    shadowOf(caller).receiveResult(finished.get().getIntent(),
                            shadowOf(finished.get()).getResultCode(), shadowOf(finished.get()).getResultIntent());
                }
                below.restart().resume();
            }
        }
    }
}
