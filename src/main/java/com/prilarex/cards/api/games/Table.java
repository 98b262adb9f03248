/*
 * Declares what a table exposes: lookup of game objects and piles by id or name, per-player and
 * per-partner views of piles and objects, DTO views for a player, and a sequence number.
 */
package com.prilarex.cards.api.games;

import com.prilarex.cards.api.OperationTarget;
import com.prilarex.cards.api.Persistable;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.TablePile;
import com.prilarex.cards.rest.api.GameObjectDTO;
import com.prilarex.utils.state.StateNo;

import java.util.Collection;
import java.util.UUID;

public interface Table extends OperationTarget, Persistable
{
    GameObject getGameObject(UUID id);
    Iterable<GameObjectDTO> getGameObjectDTOs(Player p);
    Iterable<? extends Pile> getPartnershipPiles(String partner);
    Pile getPile(UUID pileId);
    /**
     * Unlike the UUID lookup, a lookup by name yields a TablePile.
     */
    TablePile getPile(String pile);
    Iterable<? extends TablePile> getPiles();
    Iterable<? extends Pile> getPilesForPlayer(Player player);
    StateNo getSeqNo();

    Collection<? extends GameObject> getGameObjects(Player player);
}
