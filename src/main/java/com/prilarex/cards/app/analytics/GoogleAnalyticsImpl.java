/*
 * Sends the app's analytics events, screen views and exception reports to Google Analytics through
 * the Play services tracker. Nothing happens until init succeeds: it proceeds only when Play
 * services are available, creates the tracker and installs an exception reporter as the default
 * uncaught handler. Every send method checks the initialised flag first, so calls made before
 * init, or on devices without Play services, are dropped silently. Most methods are synchronized
 * on the instance, which keeps initialisation and sending from interleaving.
 */
package com.prilarex.cards.app.analytics;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.android.gms.analytics.ExceptionParser;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.common.collect.ImmutableSet;
import com.prilarex.cards.app.application.CardsApplication;
import com.prilarex.utils.Pair;
import com.prilarex.utils.analytics.AbstractAction;
import com.prilarex.utils.analytics.AbstractCategory;
import com.prilarex.utils.analytics.AbstractDimension;
import com.prilarex.utils.analytics.AbstractMetric;
import com.prilarex.utils.analytics.Analytics;
import com.prilarex.utils.analytics.Throwables;

import java.util.Set;

public class GoogleAnalyticsImpl implements Analytics {
    @SuppressLint("StaticFieldLeak")
    private ExceptionReporter uncaughtReporter;
    @SuppressLint("StaticFieldLeak")
    private ExceptionReporter caughtReporter;
    private boolean initialised = false;
    /**
     * Hits are batched and dispatched every 60 seconds.
     */
    private static final int ANALYTICS_DISPATCH_PERIOD_S = 60;
    /**
     * Passed to Throwables.describeThrowable when stack traces are described for exception
     * reports.
     */
    private static Set<String> packagePrefixes = ImmutableSet.of("com.prilarex", "com.terlici", "com.google.android.vending.licensing", "net.posick.mDNS", "org.xbill");
    private GoogleAnalytics analytics;
    private Tracker tracker;

    @Override
    public synchronized boolean init() {
        final Context context = CardsApplication.getContext();
        // A failed availability check leaves initialised false, so a later init call tries again.
        if (!initialised) {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                initialised = true;
                analytics = GoogleAnalytics.getInstance(context);
                analytics.setLocalDispatchPeriod(ANALYTICS_DISPATCH_PERIOD_S);
                tracker = analytics.newTracker("UA-XXXXXXXX-X");
                tracker.enableAutoActivityTracking(true);
                // The current default handler is captured before it is replaced, which keeps the
                // handler chain intact.
                uncaughtReporter = new ExceptionReporter(tracker, Thread.getDefaultUncaughtExceptionHandler(),
                        context);
                uncaughtReporter.setExceptionParser(new TracingExceptionHandler());
                Thread.setDefaultUncaughtExceptionHandler(uncaughtReporter);
                caughtReporter = new ExceptionReporter(tracker, /* default handler */ null, context);
                caughtReporter.setExceptionParser(new TracingExceptionHandler());
            }
        }
        return initialised;
    }

    @Override public synchronized void sendEvent(AbstractCategory category, AbstractAction action, int amount) {
        if (initialised) {
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
            if (category != null) {
                eventBuilder = eventBuilder.setCategory(category.name);
            }
            if (action != null) {
                eventBuilder = eventBuilder.setAction(action.name);
            }
            tracker.send(eventBuilder.setValue(amount).build());
        }
    }

    @Override public synchronized void sendEvent(Event event) {
        if (initialised) {
            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
            for (Pair<AbstractDimension, Object> d : event.dimensions) {
                // Any value type is turned into text with String.valueOf; a null value is passed
                // as null.
                builder.setCustomDimension(d.first.index, d.second != null ? String.valueOf(d.second) : null);
            }
            for (Pair<AbstractMetric, Integer> m : event.metrics) {
                builder.setCustomMetric(m.first.index, m.second);
            }
            if (event.category != null) {
                builder.setCategory(event.category.name);
            }
            if (event.action != null) {
                builder.setAction(event.action.name);
            }
            if (event.label != null) {
                builder.setLabel(event.label);
            }
            builder.setValue(event.value);
            tracker.send(builder.build());
        }
    }

    @Override public synchronized void sendScreenHit(Hit hit) {
        if (initialised) {
            HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
            for (Pair<AbstractDimension, Object> d : hit.dimensions) {
                // Unlike sendEvent, values here are cast, so each dimension value must already be
                // a String or null.
                builder.setCustomDimension(d.first.index, (String) d.second);
            }
            for (Pair<AbstractMetric, Integer> m : hit.metrics) {
                builder.setCustomMetric(m.first.index, m.second);
            }
            if (hit.screenName != null) {
                // The screen name stays set on the tracker and applies to later hits until it is
                // changed.
                tracker.setScreenName(hit.screenName);
            }
            tracker.send(builder.build());
        }
    }

    @Override public synchronized void setStatsEnabled(boolean statsEnabled) {
        if (initialised) {
            // Turning stats off disables automatic activity and exception reporting and opts the
            // whole app out; turning them on reverses all three.
            tracker.enableAutoActivityTracking(statsEnabled);
            tracker.enableExceptionReporting(statsEnabled);
            analytics.setAppOptOut(!statsEnabled);
        }
    }

    @Override public synchronized void sendException(Throwable t, String sanitisedMessage) {
        if (initialised) {
            try {
                // The report is thrown and caught so it reaches the reporter as an exception
                // object that wraps t together with the sanitised message.
                throw new Throwables.HandledExceptionReport(t, sanitisedMessage);
            } catch (Throwables.HandledExceptionReport ex) {
                // send it to GA
                caughtReporter.uncaughtException(Thread.currentThread(), ex);
            }
        }
    }

    @Override public void sendMessage(String message) {
        if (initialised) {
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
            eventBuilder = eventBuilder.setCategory(Category.LOG.name);
            eventBuilder = eventBuilder.setAction(Action.MESSAGE.name).setLabel(message);
            tracker.send(eventBuilder.setValue(1).build());
        }
    }

    @Override
    public synchronized void addDimension(AbstractDimension d, Object value) {
        // "&cd" followed by the index is the custom dimension parameter, so the value is attached
        // to every later hit from this tracker until removeDimension clears it.
        tracker.set("&cd" + d.index, String.valueOf(value));
    }

    @Override
    public void removeDimension(AbstractDimension d) {
        // Setting null clears the dimension for later hits.
        tracker.set("&cd" + d.index, null);
    }

    private static class TracingExceptionHandler implements ExceptionParser {
        @Override
        public String getDescription(String threadName, Throwable thrwbl) {
            // Supplies the description text that the exception reporters send in place of the
            // default one.
            return Throwables.describeThrowable(threadName, thrwbl, packagePrefixes);
        }
    }

}
