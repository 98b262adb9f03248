/*
 * Contract the server and game choosers use to drive peer discovery: lifecycle calls, adapter
 * registration, the live server list, failure and progress status, retry, and connecting to a
 * chosen server.
 */
package com.prilarex.cards.app.gamechooser;

import com.prilarex.util.android.p2p.ServiceRecord;

import java.util.List;

public interface P2PProvider {
    void onCreate();

    void onDestroy();

    void setGameChooserAdapter(GameChooserAdapter gca);

    void setServerChooserAdapter(ServerChooserAdapter sca);

    void updateServiceRecord(ServiceRecord newRecord, ServiceRecord.ExtraStatus copy);

    List<ServerInfo> getServers();

    boolean isFailed();

    int getStatusProgress(ServiceRecord copy);

    void restartServiceDiscovery();

    void connectToService(ServerInfo si);
}
