// Stand-in for Google Play services, which are not available here: only the members the app calls.
package com.google.android.gms.common.api;

/**
 * Stand-in: names an API that a client is built with.
 */
public final class Api<O> {
}
