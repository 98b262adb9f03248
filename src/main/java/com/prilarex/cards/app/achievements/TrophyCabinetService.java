package com.prilarex.cards.app.achievements;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Bound service whose binder is the {@link TrophyCabinet}. All database work runs in order on one
 * background thread.
 */
public class TrophyCabinetService extends Service
{
    private ExecutorService executor;
    private TrophyCabinetBinder binder;

    @Override
    public void onCreate()
    {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
        binder = new TrophyCabinetBinder(this, executor);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    @Override
    public void onDestroy()
    {
        // Closed on the executor, so queued achieve calls finish before the database is released.
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                binder.close();
            }
        });
        executor.shutdown();
        super.onDestroy();
    }
}
