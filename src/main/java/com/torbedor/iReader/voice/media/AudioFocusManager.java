/*
 * Ties a player's playback to the system audio focus. requestFocus registers this listener for
 * music focus. onAudioFocusChange stops or pauses the player on a loss, and on a gain restarts it
 * only if this class paused it.
 */
package com.torbedor.iReader.voice.media;

import android.content.Context;
import android.media.AudioManager;

import com.torbedor.iReader.app.APP;

/**
 * Holds the audio focus for a player: a lasting loss stops it, a short loss pauses it until the focus comes back.
 */
public class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {
    private final IFocusPlayer player;
    private final AudioManager audioManager;
    /**
     * True only while the player is paused by a transient loss, so a gain never restarts playback
     * that the user paused.
     */
    private boolean pausedByLoss;

    public AudioFocusManager(IFocusPlayer player) {
        this.player = player;
        audioManager = (AudioManager) APP.getAppContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public void requestFocus() {
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    public void releaseFocus() {
        audioManager.abandonAudioFocus(this);
        // Cleared so that a pause left over from a transient loss is never resumed later.
        pausedByLoss = false;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            // A lasting loss clears the flag, so a later gain won't restart the stopped player.
            case AudioManager.AUDIOFOCUS_LOSS:
                pausedByLoss = false;
                if (player.isPlaying()) player.stop();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            // Ducking is handled like a transient loss: the player pauses rather than lowering its
            // volume.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (player.isPlaying()) {
                    player.pause();
                    pausedByLoss = true;
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                if (pausedByLoss) {
                    pausedByLoss = false;
                    player.start();
                }
                break;
            default:
                break;
        }
    }
}
