/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), which no registry here serves.
 * It only holds what it is given; see ExoPlayer.java.
 */
package com.google.android.exoplayer2.source.smoothstreaming;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public final class SsMediaSource extends BaseMediaSource {

    private SsMediaSource(MediaItem mediaItem) {
        super(mediaItem);
    }

    public static final class Factory extends BaseMediaSource.Factory {
        public Factory(DataSource.Factory dataSourceFactory) {
            // The data source factory is ignored here; the library loads media through it.
            super(SsMediaSource::new);
        }
    }
}
