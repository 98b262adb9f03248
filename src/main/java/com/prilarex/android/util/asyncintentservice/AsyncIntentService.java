/*
 * Records each start id as uncompleted before handing it to onHandleIntent. Subclasses report
 * finished work, in any order, through intentCompleted, which decides when stopSelf may stop the
 * service.
 */
package com.prilarex.android.util.asyncintentservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.common.collect.Sets;

import java.util.Set;

/**
 * This class works just like IntentService, with the difference that it stays around
 * until all intents with which it was started have completed (by way of a call to
 * intentCompleted).
 */
public abstract class AsyncIntentService extends Service {
    public static final String EXTRA_RESPONSE_SUCCESS = "responseCode";
    /**
     * Most recent start id, -1 before any start; stopSelf(id) stops the service only when id is
     * the most recent one.
     */
    private int lastStartId = -1;
    private final Set<Integer> uncompletedCommands = Sets.newHashSet();
    /**
     * Holds the latest start id when it finishes while older ids are still pending, so it can be
     * passed to stopSelf once they finish.
     */
    private final Set<Integer> completedCommands = Sets.newHashSet();
    private boolean intentRedelivery;

    protected AsyncIntentService() {}

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        lastStartId = startId;
        uncompletedCommands.add(startId);
        onHandleIntent(intent, startId);
        return intentRedelivery? START_REDELIVER_INTENT: START_NOT_STICKY;
    }

    public void setIntentRedelivery(boolean intentRedelivery) {
        this.intentRedelivery = intentRedelivery;
    }

    protected abstract void onHandleIntent(Intent intent, int startId);

    /**
     * Example: starts 1 and 2, and 2 finishes first and is kept in completedCommands. When 1
     * finishes, stopSelf(1) does not stop the service, the pending set is empty, and stopSelf(2)
     * then does.
     */
    protected void intentCompleted(int startId) {
        uncompletedCommands.remove(startId);
        if (startId != lastStartId) {
            stopSelf(startId);
            if (uncompletedCommands.isEmpty()) {
                for (int id : completedCommands) stopSelf(id);
                completedCommands.clear();
            }
        } else if (uncompletedCommands.isEmpty()) {
            for (int id : completedCommands) stopSelf(id);
            stopSelf(startId);
        } else {
            completedCommands.add(startId);
        }
    }

    protected boolean isHandlingIntent() {
        return !uncompletedCommands.isEmpty();
    }
}
