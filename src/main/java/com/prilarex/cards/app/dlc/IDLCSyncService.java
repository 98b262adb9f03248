package com.prilarex.cards.app.dlc;

/**
 * An interface providing access to actions and state of the DLC Asset synchroniser.
 */
public interface IDLCSyncService {
    /**
     * True while the synchroniser is installing assets.
     */
    boolean isInstalling();
}
