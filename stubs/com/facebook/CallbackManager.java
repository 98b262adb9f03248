// Stand-in for the Facebook SDK, which is not available here: only the members the app calls.
package com.facebook;

import android.content.Intent;

/**
 * Stand-in: no Facebook activity is ever started, so no result is ever for it.
 */
public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Always false, even for requests the SDK's manager would handle.
                    return false;
                }
            };
        }
    }
}
