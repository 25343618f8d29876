/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), which no registry here serves.
 * It only holds what it is given; see ExoPlayer.java.
 */
package com.google.android.exoplayer2;

public class PlaybackException extends Exception {

    public PlaybackException(String message, Throwable cause) {
        super(message, cause);
    }
}
