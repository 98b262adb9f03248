// Stand-in for the Facebook SDK, which is not available here: only the members the app calls.
package com.facebook;

/**
 * Stand-in: the reply to a Graph request that could not be sent.
 */
public class GraphResponse {
}
