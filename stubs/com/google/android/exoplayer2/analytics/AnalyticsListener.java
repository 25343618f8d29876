/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), which no registry here serves.
 * It only holds what it is given; see ExoPlayer.java.
 */
package com.google.android.exoplayer2.analytics;

public interface AnalyticsListener {

    final class EventTime {
        public final long realtimeMs;

        public EventTime(long realtimeMs) {
            this.realtimeMs = realtimeMs;
        }
    }

    default void onVideoSizeChanged(EventTime eventTime, int width, int height, int unappliedRotationDegrees,
                                    float pixelWidthHeightRatio) {
    }
}
