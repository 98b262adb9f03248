/*
 * Notifies that a partnership's stats changed, carrying its name, the new stats and the sequence
 * number they belong to.
 */
package com.prilarex.cards.websocket.api;

import com.prilarex.cards.rest.api.StatDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The stats of a partnership changed; id is the change id and newSeqNo the partnership's sequence
 * number after it.
 */
public class PartnershipChangedMessage extends GameMessage {
    private UUID id;
    private String name;
    /**
     * Sequence number after the change; the class keeps it as an opaque string and never compares
     * it.
     */
    private String newSeqNo;
    /**
     * Starts empty, so a message with no stats still has a list.
     */
    private List<StatDTO> stats = new ArrayList<>();

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNewSeqNo() {
        return newSeqNo;
    }

    public void setNewSeqNo(String newSeqNo) {
        this.newSeqNo = newSeqNo;
    }

    public List<StatDTO> getStats() {
        return stats;
    }

    public void setStats(List<StatDTO> stats) {
        this.stats = stats;
    }
}
