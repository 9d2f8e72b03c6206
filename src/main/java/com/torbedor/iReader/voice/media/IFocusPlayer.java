/*
 * Playback controls that AudioFocusManager calls when the audio focus changes.
 */
package com.torbedor.iReader.voice.media;

/**
 * A player whose playback follows the audio focus (see AudioFocusManager).
 */
public interface IFocusPlayer {
    boolean isPlaying();

    void pause();

    void start();

    void stop();
}
