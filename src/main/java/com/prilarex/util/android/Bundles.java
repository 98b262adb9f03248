/*
 * Formats a Bundle as Bundle{key=value, ...} for logging.
 */
package com.prilarex.util.android;

import android.os.Bundle;

public class Bundles {
    public static String dump(Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        sb.append("Bundle{");
        int idx = 0;
        for (String key : bundle.keySet()) {
            // idx++ is zero only for the first key, so no separator comes before the first entry.
            if (idx++ != 0) {
                sb.append(", ");
            }
            sb.append(key).append('=').append(bundle.get(key));
        }
        sb.append('}');
        return sb.toString();
    }
}
