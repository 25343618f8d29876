/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), which no registry here serves.
 * It only holds what it is given; see ExoPlayer.java.
 */
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.MediaItem;

import java.util.function.Function;

public abstract class BaseMediaSource implements MediaSource {
    private final MediaItem mediaItem;

    protected BaseMediaSource(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
    }

    @Override
    public MediaItem getMediaItem() {
        return mediaItem;
    }

    public static class Factory implements MediaSource.Factory {
        private final Function<MediaItem, MediaSource> create;

        protected Factory(Function<MediaItem, MediaSource> create) {
            this.create = create;
        }

        @Override
        public MediaSource createMediaSource(MediaItem mediaItem) {
            return create.apply(mediaItem);
        }
    }
}
