/*
 * Shows a wifi-shaped vector icon tinted by connection state. The tint is red when disconnected or
 * the game has ended, yellow while waiting, and untinted in the normal state.
 */
package com.prilarex.cards.app.gameplay;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.widget.ImageView;

import com.prilarex.cards.R;
import com.prilarex.cards.client.NetworkStatus;

public class NetworkStatusView extends ImageView {
    private final Drawable wifiIndicator;
    /**
     * LightingColorFilter multiplies each channel and adds zero: red keeps only red, yellow keeps
     * red and green, white leaves the icon unchanged.
     */
    private final ColorFilter FILTER_DISCONNECTED = new LightingColorFilter(0xFFFF0000, 0x000000);
    private final ColorFilter FILTER_WAITING = new LightingColorFilter(0xFFFFFF00, 0x000000);
    private final ColorFilter FILTER_NORMAL = new LightingColorFilter(0xFFFFFFFF, 0x000000);

    public NetworkStatusView(Context context) {
        super(context);
        // Screen density turns dp into pixels; at density 2.0 the minimum width is 88 px and each
        // padding is 4 px.
        final float sf = getResources().getDisplayMetrics().density;
        wifiIndicator = VectorDrawableCompat.create(getResources(), R.drawable.wifi_status, context.getTheme());
        setBackground(wifiIndicator);
        setMinimumWidth(((int) (22*2*sf)));
        setPadding((int)(2*sf), (int)(2*sf), (int)(2*sf), (int)(2*sf));
    }

    void setNetworkStatus(NetworkStatus networkStatus) {
        // A null status throws NullPointerException on the switch.
        switch (networkStatus) {
            case DISCONNECTED:
            case GAME_TERMINATED:
                wifiIndicator.setColorFilter(FILTER_DISCONNECTED);
                break;
            case WAITING:
                wifiIndicator.setColorFilter(FILTER_WAITING);
                break;
            case NORMAL:
                wifiIndicator.setColorFilter(FILTER_NORMAL);
                break;
        }
    }
}
