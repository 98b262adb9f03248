// Stand-in for Google Play services, which are not available here: only the members the app calls.
package com.google.android.gms.common.api;

import android.content.Context;

/**
 * Stand-in: there is no service to connect to, so connect never reports a connection.
 */
public class GoogleApiClient {
    private GoogleApiClient() {
    }

    public void connect() {
    }

    public void disconnect() {
    }

    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        /**
         * The listener is dropped, so unlike with the real client it is never called.
         */
        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
