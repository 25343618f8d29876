/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), which no registry here serves.
 * It only holds what it is given; see ExoPlayer.java.
 */
package com.google.android.exoplayer2;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    interface Listener {
        default void onPlaybackStateChanged(int playbackState) {
        }

        default void onPlayerError(PlaybackException error) {
        }
    }
}
