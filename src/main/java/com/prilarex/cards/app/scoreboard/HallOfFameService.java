/*
 * Android service that creates one HallOfFameBinder in onCreate and hands it to every bound
 * client. In onDestroy it lets the binder release its database before the service itself finishes.
 */
package com.prilarex.cards.app.scoreboard;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HallOfFameService extends Service {
    private HallOfFameBinder binder;

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new HallOfFameBinder();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        binder.onDestroy();
        super.onDestroy();
    }
}
