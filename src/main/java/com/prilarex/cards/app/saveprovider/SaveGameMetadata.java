/*
 * Serializable header written at the start of each save file, holding the game, owner and player
 * ids as strings.
 */
package com.prilarex.cards.app.saveprovider;

import com.google.common.base.Functions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.prilarex.cards.server.SaveGameProvider;

import java.io.Serializable;
import java.util.List;

/**
 * Represents some metadata written as the header of a paused (saved) game.
 */
public class SaveGameMetadata implements Serializable {
    /**
     * Kept fixed so existing save files still deserialize; changing it makes their headers
     * unreadable.
     */
    private static final long serialVersionUID = 1L;

    public String gameId;
    public String ownerId;
    public List<String> playerIds;

    public SaveGameMetadata(SaveGameProvider.GameMetadata metadata) {
        this.gameId = metadata.gameId.toString();
        this.ownerId = metadata.ownerId.toString();
        // Fills a new list with the string form of each player UUID.
        this.playerIds = Lists.newArrayList(
                Iterables.transform(metadata.players, Functions.toStringFunction()));
    }
}
