/*
 * Turns game events into sound effects through a SoundPlayer built with a fixed list of raw sound
 * resources. Two event buses feed it. The game client's bus delivers server hints and player state
 * messages to this object's own subscriber methods. The controller's deferred bus delivers pile
 * changes, quit and connection events, and client hints to the anonymous deferredEventListener.
 * onClientConnected registers on both buses, and onPause unregisters from both, guarded by flags
 * so that a pause with no earlier connection does nothing. Muting is passed through to the
 * SoundPlayer, and dispose releases it.
 */
package com.prilarex.cards.app.sound;

import com.google.common.eventbus.Subscribe;
import com.prilarex.cards.R;
import com.prilarex.cards.app.gameplay.ClientHintMessage;
import com.prilarex.cards.app.gameplay.GameController;
import com.prilarex.cards.client.GameClient;
import com.prilarex.cards.rest.api.PlayerState;
import com.prilarex.cards.websocket.api.PileChangedMessage;
import com.prilarex.cards.websocket.api.PlayerStateChangedMessage;
import com.prilarex.cards.websocket.api.ServerHintMessage;
import com.prilarex.util.android.sound.SoundPlayer;

import java.util.Arrays;
import java.util.List;

/**
 * Listens for event messages that indicate a notable change of state in the application and plays sounds to indicate
 * that.
 */
public class SoundMapper implements AudioController
{
    /**
     * Every sound played in this class appears in this list, which is handed to the SoundPlayer at
     * construction.
     */
    private static final List<Integer> resourceIds = Arrays.asList(
            R.raw.deal1,
            R.raw.deal2,
            R.raw.deal3,
            R.raw.deal4,
            R.raw.deal5,

            R.raw.flip,
            R.raw.flip2,
            R.raw.flip3,
            R.raw.flip4,
            R.raw.miniriffle,
            R.raw.pileflip,

            R.raw.shuffle,
            R.raw.slide,
            R.raw.slide2,
            R.raw.slide3,

            R.raw.cheer,
            R.raw.sigh,
            R.raw.draw,
            R.raw.slam,
            R.raw.enter,
            R.raw.exit,
            R.raw.achievement,
            R.raw.knockknock
    );
    private final SoundPlayer soundPlayer;
    private final GameController controller;
    /**
     * Last state seen for the local player; starting at PLAYING means a first message that repeats
     * PLAYING plays nothing, and only a change of state can lead to a sound.
     */
    private PlayerState currentPlayerState = PlayerState.PLAYING;
    /**
     * Set once the deferred-bus listener is registered; onPause checks it so that unregistering is
     * only tried after onClientConnected.
     */
    private boolean isRegistered = false;
    /**
     * Tracks registration on the game client's own bus; onPause also checks that the client still
     * exists before unregistering from it.
     */
    private boolean isGameClientRegistered = false;

    public SoundMapper(GameController controller)
    {
        soundPlayer = new SoundPlayer(controller.getContext().getApplicationContext(), resourceIds);
        this.controller = controller;
    }

    /**
     * Detaches both listeners but keeps the SoundPlayer, so a later onClientConnected can resume
     * playing sounds.
     */
    public void onPause()
    {
        if (isRegistered) {
            GameClient gameClient = this.controller.getGameClient();
            if (isGameClientRegistered && gameClient != null) {
                gameClient.getEventBus().unregister(this);
            }
            controller.getDeferredEventBus().unregister(deferredEventListener);
            isRegistered = false;
        }
    }

    /**
     * The deferred listener is registered first, then this object on the client's bus;
     * getGameClient() is dereferenced without a null check, so a client must exist when this runs.
     */
    public void onClientConnected()
    {
        this.controller.getDeferredEventBus().register(deferredEventListener);
        isRegistered = true;
        controller.getGameClient().getEventBus().register(this);
        isGameClientRegistered = true;
    }

    /**
     * Releases the SoundPlayer; it does not unregister from either bus.
     */
    public void dispose()
    {
        soundPlayer.dispose();
    }

    @Subscribe
    public void onServerHint(ServerHintMessage message)
    {
        // Only SHUFFLE and KNOCKKNOCK make a sound; every other hint falls through silently.
        switch (message.getHint()) {
            case SHUFFLE:
                soundPlayer.playSound(R.raw.shuffle);
                break;
            case KNOCKKNOCK:
                soundPlayer.playSound(R.raw.knockknock);
                break;
        }
    }

    @Subscribe
    public void onPlayerChanged(PlayerStateChangedMessage message)
    {
        // Messages about other players and repeats of the stored state are ignored. Any new state
        // is stored, but only WON, LOST and DRAWN play a sound. For example, PLAYING then WON
        // plays cheer, and a second WON plays nothing.
        if (controller.getPlayerId().equals(message.getPlayerId()) && currentPlayerState != message.getState()) {
            currentPlayerState = message.getState();
            if (message.getState() == PlayerState.WON) {
                soundPlayer.playSound(R.raw.cheer);
            } else if (message.getState() == PlayerState.LOST) {
                soundPlayer.playSound(R.raw.sigh);
            } else if (message.getState() == PlayerState.DRAWN) {
                soundPlayer.playSound(R.raw.draw);
            }
        }
    }

    /**
     * Subscribers for the controller's deferred bus, held in a separate object so they can be
     * registered and unregistered apart from this object's client-bus subscriptions.
     */
    private final Object deferredEventListener = new Object() {
        @Subscribe
        public void onPileChanged(PileChangedMessage message)
        {
            // Zero means no sound was chosen, so change types without a case stay silent.
            int resourceId = 0;
            switch (message.getChangeType()) {
                case CARD_ADDED:
                    resourceId = chooseSound(R.raw.deal1, R.raw.deal2, R.raw.deal3, R.raw.deal4, R.raw.deal5);
                    break;
                case CARD_REMOVED:
                    resourceId = chooseSound(R.raw.slide, R.raw.slide2, R.raw.slide3);
                    break;
                case CARD_TRANSFERRED:
                    // More than two cards pick flip3 or pileflip, and more than four replace that
                    // with miniriffle. For example, 3 or 4 cards give a pile sound, 5 give
                    // miniriffle, and 1 or 2 give a single slide or flip.
                    if (message.getCards().size() > 2) {
                        resourceId = chooseSound(R.raw.flip3, R.raw.pileflip);
                        if (message.getCards().size() > 4) {
                            resourceId = chooseSound(R.raw.miniriffle);
                        }
                    } else {
                        resourceId = chooseSound(R.raw.slide, R.raw.slide2, R.raw.slide3, R.raw.flip, R.raw.flip2, R.raw.flip4);
                    }
                    break;
                case CHANGE:
                    // "generic" card movement: might be multiple cards or any key arrangement between
                    resourceId = chooseSound(R.raw.slide, R.raw.slide2, R.raw.slide3, R.raw.flip, R.raw.flip2, R.raw.flip3, R.raw.flip4);
                    break;
            }

            if (resourceId != 0) {
                soundPlayer.playSound(resourceId);
            }
        }

        @Subscribe
        public void onPlayerStateChangeEvent(PlayerStateChangeEvent event)
        {
            // Only a new state of QUIT plays; the old state is not checked.
            if (event.newState == PlayerState.QUIT) {
                soundPlayer.playSound(R.raw.slam);
            }
        }

        @Subscribe
        public void onPlayerConnectedChangeEvent(PlayerConnectedChangeEvent event)
        {
            // A false new value plays exit and a true one plays enter, whatever the old value was.
            if (!event.newValue) {
                soundPlayer.playSound(R.raw.exit);
            } else {
                soundPlayer.playSound(R.raw.enter);
            }
        }

        @Subscribe
        public void onClientHintMessage(ClientHintMessage msg)
        {
            // Only ACHIEVEMENT has a sound; other client hints are ignored.
            switch (msg) {
                case ACHIEVEMENT:
                    soundPlayer.playSound(R.raw.achievement);
                    break;
            }
        }

    };


    /**
     * Return a sound at random.
     */
    private int chooseSound(int... resourceIds)
    {
        // Math.random() lies in [0,1), so scaling by the length and truncating gives an index from
        // 0 to length-1. With three ids, 0.7 * 3 = 2.1 selects the third. Every caller passes at
        // least one id, since an empty array has no index 0.
        return resourceIds[(int)(Math.random() * resourceIds.length)];
    }

    @Override
    public void setMuted(boolean muted)
    {
        // The muted state lives in the SoundPlayer; this class keeps no flag of its own.
        soundPlayer.setMuted(muted);
    }

    @Override
    public boolean isMuted()
    {
        return soundPlayer.isMuted();
    }
}
