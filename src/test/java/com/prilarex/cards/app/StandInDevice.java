/*
 * Gives app tests under Robolectric the device side of a running app. Loading the class installs,
 * once per JVM, a URL handler lookup through the context class loader; the constructor gives every
 * network internet access and makes peer discovery unbindable. withLocalServer must run before
 * startLocalServer, which uses the port and binder it stores. idleUntil alternates main looper
 * tasks with handing queued service starts to GoogleIAPService or JettyService.
 */
package com.prilarex.cards.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prilarex.cards.app.iap.GoogleIAPService;
import com.prilarex.cards.server.TestServer;
import com.prilarex.cards.app.jettyandroid.JettyService;
import com.prilarex.cards.app.jettyandroid.JettyServiceBinder;
import com.prilarex.util.android.p2p.mdns.MDNSPeerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Does Android's part for the app under Robolectric: it runs the services that the app starts
 * (GoogleIAPService over the unpaid billing stand-in and, with {@link #withLocalServer}, the real
 * JettyService, bound on a free port of 127.0.0.1, which is also named as the internet server),
 * opens the activities it starts and runs the main looper while background threads work.
 */
public class StandInDevice
{
    static {
        actAsAndroid();
    }

    /**
     * Jetty 8 asks the AccessController for the context class loader, and the app's asset URL
     * handler is found through the context class loader, as on Android.
     */
    public static void actAsAndroid()
    {
        TestServer.grantAllPermissions();
        try {
            // The JVM accepts a stream handler factory only once, and a second call throws an
            // Error, caught below so that every test class can call this.
            URL.setURLStreamHandlerFactory(protocol -> {
                String packages = System.getProperty("java.protocol.handler.pkgs");
                // The property lists package prefixes separated by '|'; for protocol p, each
                // prefix.p.Handler is tried in turn through the thread's context class loader.
                for (String pkg : packages == null ? new String[0] : packages.split("\\|")) {
                    try {
                        return (URLStreamHandler) Class.forName(pkg + "." + protocol + ".Handler", true,
                                Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
                    } catch (ReflectiveOperationException e) {
                        // not in this package
                    }
                }
                // Returning null lets URL fall back to its built-in handlers, such as the one for
                // http.
                return null;
            });
        } catch (Error alreadySet) {
            // set by an earlier test of this JVM
        }
    }

    private static final long TIMEOUT_MS = 30000;
    public final Application app = RuntimeEnvironment.getApplication();
    /** The actions of the intents handed to GoogleIAPService so far. */
    public final List<String> iapActions = new CopyOnWriteArrayList<>();
    /**
     * Created on the first start intent for it and then kept, so later intents reach the same
     * instance.
     */
    private GoogleIAPService iap;
    private JettyService jetty;
    private JettyServiceBinder jettyBinder;
    private int port;
    /**
     * One counter for both services, so each onStartCommand gets a new, increasing start id.
     */
    private int startId;

    /** A device whose networks reach the internet, without the peer discovery of nearby devices. */
    public StandInDevice()
    {
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, MDNSPeerService.class));
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Every network the shadow manager reports gets the internet capability, so code that
        // checks for it sees a connected device.
        for (Network network : connectivity.getAllNetworks()) {
            shadowOf(connectivity).setNetworkCapabilities(network, internet);
        }
    }

    public StandInDevice withLocalServer() throws IOException
    {
        // Binding port 0 lets the OS pick a free port; the socket closes at once so that Jetty can
        // bind the same number later.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // commit writes before it returns, so the app reads this port and the local address as its
        // server before any screen starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(Prefs.PREF_SERVER_PORT, String.valueOf(port))
                .putString(Prefs.PREF_REMOTE_SERVER, "127.0.0.1")
                .commit();
        jetty = Robolectric.buildService(JettyService.class).create().get();
        Intent bind = new Intent(app, JettyService.class);
        jettyBinder = (JettyServiceBinder) jetty.onBind(bind);
        // Any bindService for this intent now gets this binder, as Android would deliver it after
        // binding the created service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, JettyService.class), jettyBinder);
        return this;
    }

    /** Starts the local server, as the app's screens do, and returns its address once it answers. */
    public String startLocalServer()
    {
        Bundle configuration = new Bundle();
        configuration.putInt(JettyService.BUNDLE_KEY_PORT, port);
        jettyBinder.start(configuration);
        String base = "http://127.0.0.1:" + port + "/cards-server/";
        // Polls the status page between looper runs; a refused connection counts as not ready yet
        // rather than as an error.
        idleUntil("the local server", () -> {
            try {
                return ((HttpURLConnection) new URL(base + "status").openConnection()).getResponseCode() == 200;
            } catch (IOException e) {
                return false;
            }
        });
        return base;
    }

    /**
     * Runs the main looper until the condition holds, handing the started services their intents
     * after each of its tasks, as Android delivers them.
     */
    public void idleUntil(String what, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (true) {
            // Starts queued outside looper tasks, for example by background threads, are handed
            // over even when the looper is already idle.
            deliverStartedServices();
            while (!main.isIdle()) {
                // Tasks run one at a time with a delivery after each, so a service start posted by
                // a task is handled before the next task, in Android's order.
                main.runOneTask();
                deliverStartedServices();
            }
            // The condition is checked only on an idle looper, after all pending work and
            // deliveries.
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

    private void deliverStartedServices()
    {
        Intent intent;
        // Each call removes one intent from the shadow's queue, so the loop empties it, including
        // starts queued while earlier ones were handled.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String service = intent.getComponent().getClassName();
            if (service.equals(GoogleIAPService.class.getName())) {
                if (iap == null) {
                    iap = Robolectric.buildService(GoogleIAPService.class).create().get();
                }
                iapActions.add(intent.getAction());
                iap.onStartCommand(intent, 0, ++startId);
            } else if (service.equals(JettyService.class.getName()) && jetty != null && intent.getAction() != null) {
                jetty.onStartCommand(intent, 0, ++startId);
            }
        }
    }

    /** Opens the activity that the given one started last, as Android would. */
    public <T extends Activity> T next(Activity from, Class<T> type)
    {
        return nextController(from, type).get();
    }

    /** The same, with its controller, to pause and resume it as another activity covers it. */
    public <T extends Activity> ActivityController<T> nextController(Activity from, Class<T> type)
    {
        // Removes one queued activity intent of the source, so each call consumes one, and the
        // test fails if that intent names another class.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        // An activity that finishes in onCreate is not started.
        return controller.get().isFinishing() ? controller : controller.start().postCreate(null).resume().visible();
    }

    /** The shown text view under the root with this text, or null. */
    public static TextView findText(View root, String text)
    {
        // Hidden views and their subtrees are skipped, so only text a user could see can match.
        if (root.getVisibility() != View.VISIBLE) return null;
        // The whole text must be equal, case included, and the first match in depth-first order is
        // returned.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Keeps the messages that a class logs, until closed. */
    public static class LogWatcher extends Handler implements AutoCloseable
    {
        public final List<String> messages = new CopyOnWriteArrayList<>();
        private final Logger logger;

        public LogWatcher(Class<?> source)
        {
            // Attached to the logger named after the class, so only records logged under that name
            // or under a child that passes records up are kept.
            logger = Logger.getLogger(source.getName());
            logger.addHandler(this);
        }

        @Override
        public void publish(LogRecord record)
        {
            // Keeps only the message with its parameters filled in, without its level or time.
            messages.add(new SimpleFormatter().formatMessage(record));
        }

        @Override
        public void flush()
        {
        }

        @Override
        public void close()
        {
            // Detaching ends collection; using try-with-resources keeps the handler from staying
            // on the logger after the test.
            logger.removeHandler(this);
        }
    }
}
