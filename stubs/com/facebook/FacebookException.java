// Stand-in for the Facebook SDK, which is not available here: only the members the app calls.
package com.facebook;

/**
 * Only a no-argument constructor; the SDK's class also takes a message.
 */
public class FacebookException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
