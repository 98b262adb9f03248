/*
 * Holds one row of the game list: the game DTO and server URI, both set by the fetch callback
 * after construction, plus a fixed p2p flag, server status and service name. Two rows are equal
 * when they share a server URI and game id, so lookups match a game even when its DTO is newer.
 */
package com.prilarex.cards.app.gamechooser;

import android.net.Uri;

import com.prilarex.cards.rest.api.HostedGameDTO;
import com.prilarex.cards.rest.api.ServerStatusDTO;

/**
 * ViewModel for a hosted game.
 */
class HostedGameInfo extends ListItem {
    HostedGameDTO hostedGame;
    Uri serverUri;
    final boolean isP2p;
    final ServerStatusDTO serverStatus;
    final String fqInstanceName;

    public HostedGameInfo(final int viewModelId, final boolean isG2P, ServerStatusDTO serverStatus, final String fqInstanceName) {
        super(viewModelId);
        this.isP2p = isG2P;
        this.serverStatus = serverStatus;
        this.fqInstanceName = fqInstanceName;
    }

    @Override
    public boolean equals(Object o) {
        final boolean result;
        if (o instanceof HostedGameInfo) {
            HostedGameInfo other = (HostedGameInfo) o;
            // Both serverUri and hostedGame must be set before a row is compared or searched for
            // in a list.
            result = serverUri.equals(other.serverUri) && hostedGame.getId().equals(other.hostedGame.getId());
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public int hashCode() {
        return hostedGame.getId().hashCode();
    }
}
