/*
 * Preloads a fixed list of sound resources into a SoundPool when constructed and plays them on
 * demand under transient audio focus. playSound skips a sound when the player is muted, when its
 * resource was not preloaded, while paused by a transient focus loss, or when focus cannot be
 * gained. The mute flag is persisted in default shared preferences under "mute_audio".
 * onAudioFocusChange toggles the paused flag and stops tracked streams, and dispose unloads every
 * sound, releases the pool and gives focus back if it is held.
 */
package com.prilarex.util.android.sound;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SoundPlayer implements AudioManager.OnAudioFocusChangeListener {

    private static final Logger log = Logger.getLogger(SoundPlayer.class.getName());
    private static final int MAX_SOUND_STREAMS = 8;

    private final AudioManager audioManager;
    private final SoundPool soundPool;
    /**
     * Last result of requestAudioFocus, or 0 once focus is given up; playback goes ahead only
     * while this equals AUDIOFOCUS_GAIN, which has the same value as AUDIOFOCUS_REQUEST_GRANTED.
     */
    private int focusState = 0;
    /**
     * Set during a transient focus loss so playSound skips sounds until focus returns.
     */
    private boolean isPaused = false;
    private final Set<Integer> activeStreams = Sets.newHashSet();

    private final List<Integer> resourceIds;
    /**
     * Maps each preloaded resource ID to the sound ID from SoundPool.load; playSound ignores
     * resource IDs that are not keys here.
     */
    private final Map<Integer,Integer> ridToSoundId = Maps.newHashMap();
    private final Context context;
    private boolean muted;

    /**
     * @param context the owning context
     * @param resourceIds a list of resource IDs to be pre-loaded into memory
     */
    @SuppressWarnings("ConstantConditions")
    public SoundPlayer(Context context, List<Integer> resourceIds) {
        this.resourceIds = resourceIds;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.context = context;
        // SoundPool.Builder and AudioAttributes exist only from Lollipop on; older releases use
        // the stream-type constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            soundPool = soundPoolv21();
        }
        else {
            soundPool = soundPoolv17();
        }

        // Reads the same key setMuted writes, so the mute state carries over between instances.
        muted = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("mute_audio", false);

        // Every listed resource is queued for loading before the constructor returns; SoundPool
        // loads asynchronously, so a sound played at once may not be ready yet.
        loadSounds();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static SoundPool soundPoolv21() {
        return new SoundPool.Builder()
                .setMaxStreams(MAX_SOUND_STREAMS)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .build()
                )
                .build();
    }

    private static SoundPool soundPoolv17() {
        return new SoundPool(MAX_SOUND_STREAMS, AudioManager.STREAM_MUSIC, 0);
    }

    /**
     * Releases pool resources first, then stops streams and abandons focus only if focus is
     * currently held, logging when abandoning fails.
     */
    public void dispose() {
        for (int soundId : ridToSoundId.values()) {
            soundPool.unload(soundId);
        }
        ridToSoundId.clear();
        soundPool.release();
        if (focusState == AudioManager.AUDIOFOCUS_GAIN) {
            stopAllStreams();
            int success = audioManager.abandonAudioFocus(this);
            if (success == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                log.severe("Failed to abandon audio focus");
            }
            focusState = 0;
        }
    }

    private boolean requestFocus() {
        // Asks the AudioManager only when focus is not already held, so repeated plays reuse one
        // grant; a failed request stores a value other than GAIN, so the next play asks again.
        if (focusState != AudioManager.AUDIOFOCUS_GAIN)
            focusState = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        return focusState == AudioManager.AUDIOFOCUS_GAIN;
    }

    private void stopAllStreams() {
        if (soundPool != null) {
            for (int streamId : activeStreams) {
                soundPool.stop(streamId);
            }
            activeStreams.clear();
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        log.log(Level.INFO, "onAudioFocusChange {0}", focusChange);
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                isPaused = false;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // pause until focus comes back
                isPaused = true;
                stopAllStreams();
                break;
            // Resetting focusState makes the next playSound request focus afresh instead of
            // relying on the lost grant.
            case AudioManager.AUDIOFOCUS_LOSS:
                // focus lost for good: stop everything and give up focus
                isPaused = false;
                focusState = 0;
                stopAllStreams();
                audioManager.abandonAudioFocus(this);
        }
    }

    /**
     * Plays a sound asynchronously
     * @param resourceId the resourceId for the sound to play. Must have been included in the resource Ids for playback.
     */
    public void playSound(int resourceId) {
        if (!muted) {
            Integer soundId = ridToSoundId.get(resourceId);
            // The lookup and pause checks run before requestFocus, so an unknown ID or a paused
            // player never causes a focus request.
            if (soundId != null && !isPaused && requestFocus()) {
                // Full volume on both channels, priority 0, no looping and normal playback rate
                // 1.0.
                soundPool.play(soundId, 1, 1, 0, 0, 1);
            }
        }
    }

    private void loadSounds() {
        for (int rid : resourceIds) {
            ridToSoundId.put(rid, soundPool.load(context, rid, 1));
        }
    }

    public boolean isMuted() {
        return muted;
    }

    @SuppressWarnings("ConstantConditions")
    public void setMuted(boolean mute) {
        if (mute != muted) {
            muted = mute;
            // Written with apply, which saves in the background; reached only when the value
            // actually changes.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("mute_audio", mute).apply();
        }
    }
}
