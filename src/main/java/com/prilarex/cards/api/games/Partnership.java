/*
 * A named team that holds integer stats keyed by name and acts as an operation target with its own
 * sequence number. The two-argument setStat and the single-argument clearStat write the map
 * directly, as PartnershipStatChangeOperation does when it is performed. The overloads that take a
 * principal and a game route the same change through the game's operation processor. Its id is a
 * name-based UUID made from the UTF-8 bytes of the name, so every instance with the same name has
 * the same id.
 */
package com.prilarex.cards.api.games;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.prilarex.cards.api.OperationTarget;
import com.prilarex.cards.rest.api.StatDTO;
import com.prilarex.utils.StandardCharsets;
import com.prilarex.utils.name.HasName;
import com.prilarex.utils.state.Operation;
import com.prilarex.utils.state.OperationRejectedException;
import com.prilarex.utils.state.StateNo;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;

public class Partnership implements OperationTarget, HasName, Serializable {
    private static final long serialVersionUID = 1L;
    private final Map<String, Integer> stats = Maps.newHashMap();
    private final String name;
    private final StateNo seqNo;

    public Partnership(String name) {
        this.name = name;
        this.seqNo = new StateNo();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public StateNo getSeqNo() {
        return seqNo;
    }

    public Iterable<StatDTO> getStats() {
        return Iterables.transform(stats.entrySet(), Player.toStatDTO);
    }

    public void setStat(String name, int value) {
        stats.put(name, value);
    }

    public void setStat(UUID principalId, Game game, String name, int newValue) {
        // Missing stats read as 0, so an operation is still issued for an absent stat even when
        // newValue is 0, which creates the entry. For example, absent to 0 issues a change of 0,
        // while an existing 3 set to 3 issues nothing.
        int oldValue = getStat(name);
        if (newValue != oldValue || !stats.containsKey(name)) {
            try {
                Operation<OperationTarget, Game> op = new PartnershipStatChangeOperation(this, name, newValue - oldValue);
                game.getOperationProcessor().performOperation(principalId, game, op);
            } catch (OperationRejectedException ex) {
                // A rejected operation is rethrown unchecked, so the failure reaches the caller
                // without a checked exception.
                throw new RuntimeException("Unable to update scores", ex);
            }
        }
    }

    public void clearStat(String name) {
        stats.remove(name);
    }

    public void clearStat(UUID principalId, Game game, String name) {
        if (stats.containsKey(name)) {
            try {
                Operation<OperationTarget, Game> op = new PartnershipStatChangeOperation(this, name);
                game.getOperationProcessor().performOperation(principalId, game, op);
            } catch (OperationRejectedException ex) {
                throw new RuntimeException("Unable to update stats", ex);
            }
        }
    }

    public Integer getNullableStat(String name) {
        return stats.get(name);
    }

    public int getStat(String name) {
        return MoreObjects.firstNonNull(stats.get(name), 0);
    }

    @Override
    public UUID getId() {
        return UUID.nameUUIDFromBytes(getName().getBytes(StandardCharsets.UTF_8));
    }
}
