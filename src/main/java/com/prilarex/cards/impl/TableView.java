/*
 * Keeps the card piles on a table in three groups: shared piles keyed by name, piles owned by each
 * player, and piles owned by each named partnership. It also keeps a map of loose game objects
 * keyed by their id. Callers add and remove piles through overloads that pick the group. They look
 * piles up by name, which covers shared piles only, or by id, which covers all groups. After
 * deserialization, postDeserialize must run before use so every player and pile can restore itself
 * and a missing object map is replaced with an empty one.
 */
package com.prilarex.cards.impl;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.eventbus.EventBus;
import com.prilarex.cards.api.DeserializationContext;
import com.prilarex.cards.api.PostDeserializationException;
import com.prilarex.cards.api.TablePile;
import com.prilarex.cards.api.games.GameObject;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.api.games.Table;
import com.prilarex.cards.rest.api.GameObjectDTO;
import com.prilarex.utils.MoreMaps;
import com.prilarex.utils.SerializableFunction;
import com.prilarex.utils.id.Uuids;
import com.prilarex.utils.state.OperationRejectedException;
import com.prilarex.utils.state.StateNo;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TableView implements Table
{
    private static final long serialVersionUID = 2L;

    private static final Logger log = Logger.getLogger(TableView.class.getName());

    private final StateNo seqNo = new StateNo();
    /**
     * Each player's map is created lazily by getPileMapForPlayer as a LinkedHashMap, so a player's
     * piles keep the order they were added in. Finding a player's map relies on Player's equals
     * and hashCode.
     */
    private final Map<Player, Map<String, TablePileView>> playerPiles = Maps.newHashMap();
    /**
     * Shared piles keyed by pile name; adding a second pile under an existing name replaces the
     * first.
     */
    private final Map<String, TablePileView> tablePileViews = Maps.newHashMap();
    /**
     * Partnership name to that partnership's piles; each inner map is created on the first addPile
     * for that partnership.
     */
    private final Map<String, Map<String, TablePileView>> partnershipPiles = Maps.newHashMap();
    /**
     * Not final so postDeserialize can put in an empty map when the restored field is null.
     */
    private Map<UUID, GameObject> gameObjects = Maps.newHashMap();
    /**
     * Exposes getPile(String) as a serializable Guava function, so shared piles can be looked up
     * by name inside transforms. It sees shared piles only, never player or partnership piles.
     */
    public final Function<String, TablePileView> getPile = new SerializableFunction<String, TablePileView>() {
        private static final long serialVersionUID = -7644452883342317532L;

        @Override
        public TablePileView apply(String input)
        {
            return getPile(input);
        }
    };
    private final UUID id;

    public TableView(EventBus eventBus)
    {
        // Each new table gets a fresh random id; a deserialized table keeps the id it was saved
        // with.
        id = UUID.randomUUID();
    }

    public void postDeserialize(DeserializationContext context) throws PostDeserializationException
    {
        if (gameObjects  == null) {
            gameObjects = Maps.newHashMap();
        }
        // Each player is restored before that player's piles; partnership piles come next and
        // shared piles last.
        for (Map.Entry<Player, Map<String, TablePileView>> entry: playerPiles.entrySet()) {
            entry.getKey().postDeserialize(context);
            for (TablePileView pile: entry.getValue().values()) {
                pile.postDeserialize(context);
            }
        }

        for (Map.Entry<String, Map<String, TablePileView>> entry: partnershipPiles.entrySet()) {
            for (TablePileView pile: entry.getValue().values()) {
                pile.postDeserialize(context);
            }
        }
        for (TablePileView table: tablePileViews.values()) {
            table.postDeserialize(context);
        }
    }

    public UUID getId()
    {
        return id;
    }

    public Iterable<? extends TablePileView> getPiles()
    {
        // A read-only view over the live map values, so piles added later appear in it.
        return Collections.unmodifiableCollection(tablePileViews.values());
    }

    public Iterable<? extends TablePileView> getAllPiles()
    {
        // Results come in a fixed order: shared piles first, then every player's piles, then every
        // partnership's piles.
        Function<Map<?,TablePileView>, Collection<TablePileView>> toValues = MoreMaps.toValues();
        List<Iterable<? extends TablePileView>> allPileLists = Lists.newArrayList();
        allPileLists.add(getPiles());
        Iterables.addAll(allPileLists, Iterables.transform(playerPiles.values(), toValues));
        Iterables.addAll(allPileLists, Iterables.transform(partnershipPiles.values(), toValues));
        return Iterables.concat(allPileLists);
    }

    public Iterable<? extends TablePileView> getPilesForPlayer(Player player)
    {
        // Asking for a player not yet seen adds an empty map for that player to playerPiles as a
        // side effect.
        return getPileMapForPlayer(player).values();
    }

    public TablePileView getPile(String name)
    {
        return tablePileViews.get(name);
    }

    public TablePileView getPile(UUID pileId)
    {
        // The search order is shared piles, then each player's piles in playerPiles iteration
        // order, then partnership piles. The first pile whose id matches wins, and the result is
        // null if none does.
        Optional<? extends TablePileView> p = Iterables.tryFind(getPiles(), Uuids.withId(pileId));
        if (!p.isPresent()) {
            int playerIndex = 0;
            for (Map<String, ? extends TablePileView> playerPile: playerPiles.values()) {
                log.log(Level.FINER, "Searching pile {0} for {1}", new Object[]{playerIndex++, pileId});
                p = Iterables.tryFind(playerPile.values(), Uuids.withId(pileId));
                if (p.isPresent()) {
                    log.log(Level.FINER, "Found pile {0}", pileId);
                    return p.get();
                }
            }
            Function<Map<?,TablePileView>, Collection<TablePileView>> toValues = MoreMaps.toValues();
            p = Iterables.tryFind(Iterables.concat(Iterables.transform(partnershipPiles.values(), toValues)), Uuids.withId(pileId));
        }
        log.log(Level.FINE, "Returning {0}", p.orNull());
        return p.orNull();
    }

    public StateNo getSeqNo()
    {
        return seqNo;
    }

    public final void addPile(Player player, TablePileView pile)
    {
        Map<String, TablePileView> piles = getPileMapForPlayer(player);
        // A pile whose name is already in this player's map replaces the earlier one.
        piles.put(pile.getName(), pile);
    }

    public final void addPile(String partnership, TablePileView pile)
    {
        Map<String, TablePileView> piles = partnershipPiles.get(partnership);
        if (piles == null) {
            piles = Maps.newHashMap();
            partnershipPiles.put(partnership, piles);
        }
        piles.put(pile.getName(), pile);
    }

    public void removePile(UUID pileId) throws OperationRejectedException
    {
        // Only the first pile with a matching id is looked at. If it is non-empty,
        // OperationRejectedException is thrown and the pile stays; an unknown id changes nothing.
        for (Iterator<TablePileView> it = tablePileViews.values().iterator(); it.hasNext(); ) {
            TablePileView pile = it.next();
            if (pile.getId().equals(pileId)) {
                if (!pile.isEmpty()) {
                    throw new OperationRejectedException("Cannot remove non-empty pile.");
                }
                it.remove();
                break;
            }
        }
    }

    public void removePile(Player player, UUID pileId) throws OperationRejectedException
    {
        // An unknown player leaves everything unchanged and, unlike getPileMapForPlayer, creates
        // no map for that player.
        Map<String, TablePileView> piles = playerPiles.get(player);
        if (piles != null) {
            for (Iterator<TablePileView> it = piles.values().iterator(); it.hasNext(); ) {
                TablePileView pile = it.next();
                if (pile.getId().equals(pileId)) {
                    if (!pile.isEmpty()) {
                        throw new OperationRejectedException("Cannot remove non-empty pile.");
                    }
                    it.remove();
                    break;
                }
            }
        }
    }

    public void removePile(String partnership, UUID pileId) throws OperationRejectedException
    {
        // An unknown partnership leaves everything unchanged; the emptiness rule is the same as
        // for shared piles.
        Map<String, TablePileView> piles = partnershipPiles.get(partnership);
        if (piles != null) {
            for (Iterator<TablePileView> it = piles.values().iterator(); it.hasNext(); ) {
                TablePileView pile = it.next();
                if (pile.getId().equals(pileId)) {
                    if (!pile.isEmpty()) {
                        throw new OperationRejectedException("Cannot remove non-empty pile.");
                    }
                    it.remove();
                    break;
                }
            }
        }
    }

    public final void addPile(TablePileView pile)
    {
        tablePileViews.put(pile.getName(), pile);
    }

    /**
     * Creates and stores an empty map the first time a player is seen, so the result is never null
     * and writes to it change the table.
     */
    protected Map<String, TablePileView> getPileMapForPlayer(Player p)
    {
        Map<String, TablePileView> piles = playerPiles.get(p);
        if (piles == null) {
            piles = new LinkedHashMap<String, TablePileView>();
            playerPiles.put(p, piles);
        }
        return piles;
    }

    public boolean offer(TablePileView pile, Player player)
    {
        return false;
    }

    public TablePileView createTablePileView(TablePile backingPile)
    {
        return null;
    }

    public int getTotalCardsInPlay()
    {
        // Counts shared piles only; player and partnership piles are left out. Example: shared
        // piles of 10 and 3 cards plus a 13-card hand give 13.
        int cards = 0;
        for (TablePileView pile: getPiles()) {
            cards += pile.size();
        }
        return cards;
    }

    public Iterable<? extends TablePileView> getPartnershipPiles(String partnership)
    {
        Map<String, TablePileView> pileMap = partnershipPiles.get(partnership);
        // An unknown partnership yields an empty list without adding a map.
        return pileMap == null ? Collections.<TablePileView>emptyList() : pileMap.values();
    }

    public Iterable<GameObjectDTO> getGameObjectDTOs(Player player)
    {
        // A lazy transform, so each object is converted as the result is iterated.
        return Iterables.transform(getGameObjects(player), GameObject.toDTO);
    }

    public Collection<? extends GameObject> getGameObjects(Player player)
    {
        // The player argument is not used; every caller gets the same view of all objects.
        return gameObjects.values();
    }

    public GameObject getGameObject(UUID id)
    {
        return gameObjects.get(id);
    }

    public void addGameObject(GameObject object)
    {
        // An object with an id already present replaces the earlier one.
        gameObjects.put(object.getId(), object);
    }

    public GameObject removeGameObject(UUID id)
    {
        // Returns the removed object, or null if no object had that id.
        return gameObjects.remove(id);
    }
}
