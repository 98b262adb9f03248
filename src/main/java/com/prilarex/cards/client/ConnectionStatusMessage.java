/*
 * Immutable message wrapping one NetworkStatus; toString prints it as
 * ConnectionStatusMessage{networkStatus=NORMAL}.
 */
package com.prilarex.cards.client;

public class ConnectionStatusMessage {
    public final NetworkStatus networkStatus;

    public ConnectionStatusMessage(NetworkStatus networkStatus)
    {
        this.networkStatus = networkStatus;
    }

    @Override
    public String toString()
    {
        return "ConnectionStatusMessage{" +
                "networkStatus=" + networkStatus +
                '}';
    }
}
