/*
 * Decides whether a failed HTTP request is worth retrying, working either from a thrown exception
 * or from a status code.
 */
package com.prilarex.cards.app.util;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class JAXRSClientUtils {
    /**
     * A throwable that is not a WebApplicationException, or one with no response, counts as
     * retryable.
     */
    public static boolean isRetryable(Throwable t) {
        boolean res = true;
        if (t instanceof WebApplicationException) {
            Response response = ((WebApplicationException)t).getResponse();
            if (response != null) {
                res = isRetryable(response.getStatus());
            }
        }
        return res;
    }

    /**
     * In 4xx only 408 is retryable, and in 5xx only 500, 502 and 504. A status outside 400–599,
     * such as 302, is retryable, while 503 is not.
     */
    public static boolean isRetryable(int status) {
        boolean retryable = true;
        if (status >= 400 && status < 500) {
            switch (status) {
                case 408: // 408 Request Timeout
                    retryable = true;
                    break;
                default:
                    retryable = false;
                    break;
            }
        } else if (status >= 500 && status < 600) {
            switch (status) {
                case 500: // 500 Internal Server Error
                case 502: // 502 Bad Gateway
                case 504: // 504 Gateway Timeout
                    retryable = true;
                    break;
                default:
                    retryable = false;
                    break;
            }
        }
        return retryable;
    }

}
