/*
 * Holds a discovered server's status URL and the status it returned, with identity taken from the
 * URL alone.
 */
package com.prilarex.cards.app.serverbrowser;

import com.google.common.base.Objects;
import com.prilarex.cards.rest.api.ServerStatusDTO;

import java.net.URL;

public class GameServer {
    private final URL serverUrl;
    private final ServerStatusDTO status;

    public GameServer(URL serverUrl, ServerStatusDTO status) {
        this.serverUrl = serverUrl;
        this.status = status;
    }

    public String getHost() {
        return serverUrl.getHost();
    }

    public int getPort() {
        // URL.getPort gives -1 when the URL names no port, so the protocol's default is used
        // instead, for example 80 for http.
        return serverUrl.getPort() == -1 ? serverUrl.getDefaultPort() : serverUrl.getPort();
    }

    public URL getServerUrl() {
        return serverUrl;
    }

    public ServerStatusDTO getStatus() {
        return status;
    }

    @Override
    public boolean equals(Object o) {
        boolean subject;
        if (this == o) {
            subject = true;
        } else if (o == null || getClass() != o.getClass()) {
            subject = false;
        } else {
            GameServer that = (GameServer) o;

            // Status is ignored, so two probes of one URL that got different status replies count
            // as the same server.
            subject = serverUrl.equals(that.serverUrl);
        }
        return subject;
    }

    @Override
    public int hashCode() {
        return 511 + Objects.hashCode(serverUrl);
    }

    public String getURLAuthority() {
        return serverUrl.getAuthority();
    }

    @Override
    public String toString() {
        // Used as the display label, so status must be non-null.
        return status.getServerName();
    }
}
