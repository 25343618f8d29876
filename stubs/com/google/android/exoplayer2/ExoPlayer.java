/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), which no registry here serves.
 * A media engine and renderer is not rebuilt: this player decodes and shows nothing. It GETs the
 * source's URI to learn whether it plays, reads an HLS playlist's duration, live edge and
 * resolution, and keeps a position that advances with SystemClock while it plays, so that the
 * app's own retries, stream time, seeks and resolution run on real input. Listeners are called
 * on the looper the player was built on, always posted.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExoPlayer implements Player {
    private static final long TIME_UNSET = Long.MIN_VALUE + 1;
    private static final Pattern SEGMENT_DURATION = Pattern.compile("#EXTINF:([0-9.]+)");
    private static final Pattern RESOLUTION = Pattern.compile("RESOLUTION=(\\d+)x(\\d+)");

    private final Handler handler = new Handler(Looper.myLooper());
    private final MediaSource.Factory mediaSourceFactory;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final List<AnalyticsListener> analyticsListeners = new CopyOnWriteArrayList<>();
    private MediaSource mediaSource;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady, loaded, released;
    // Each load, seek and stop counts up; an answer for an older one is dropped
    private int generation;
    private long durationMs = TIME_UNSET, defaultPositionMs, startPositionMs = TIME_UNSET;
    private long positionMs, positionSinceMs;

    private ExoPlayer(MediaSource.Factory mediaSourceFactory) {
        this.mediaSourceFactory = mediaSourceFactory;
    }

    public static final class Builder {
        private MediaSource.Factory mediaSourceFactory;

        public Builder(Context context) {
        }

        public Builder setMediaSourceFactory(MediaSource.Factory mediaSourceFactory) {
            this.mediaSourceFactory = mediaSourceFactory;
            return this;
        }

        /**
         * The selector is ignored in this stub; the library's player uses it to choose tracks.
         */
        public Builder setTrackSelector(DefaultTrackSelector trackSelector) {
            return this;
        }

        /**
         * The load control is ignored, so its buffer durations change nothing here, unlike the
         * library.
         */
        public Builder setLoadControl(DefaultLoadControl loadControl) {
            return this;
        }

        public ExoPlayer build() {
            return new ExoPlayer(mediaSourceFactory);
        }
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void addAnalyticsListener(AnalyticsListener listener) {
        analyticsListeners.add(listener);
    }

    public void setMediaItem(MediaItem mediaItem) {
        setMediaSource(mediaSourceFactory.createMediaSource(mediaItem));
    }

    public void setMediaSource(MediaSource mediaSource) {
        this.mediaSource = mediaSource;
        loaded = false;
        if (playbackState != STATE_IDLE) {
            load();
        }
    }

    public void prepare() {
        if (playbackState == STATE_BUFFERING || playbackState == STATE_READY) {
            return;
        }
        if (mediaSource == null) {
            setPlaybackState(STATE_ENDED);
        } else {
            load();
        }
    }

    private void load() {
        if (released) {
            return;
        }
        int load = ++generation;
        loaded = false;
        String uri = mediaSource.getMediaItem().uri.toString();
        boolean hls = mediaSource instanceof HlsMediaSource;
        setPlaybackState(STATE_BUFFERING);
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
                int code = connection.getResponseCode();
                if (code / 100 != 2) {
                    throw new IOException("Response code: " + code);
                }
                String body = "";
                if (hls) {
                    try (InputStream in = connection.getInputStream()) {
                        body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    }
                }
                connection.disconnect();
                String media = body;
                post(() -> {
                    if (load == generation) onLoaded(media);
                });
            } catch (IOException | RuntimeException e) {
                post(() -> {
                    if (load == generation) onLoadError(e);
                });
            }
        }).start();
    }

    private void onLoaded(String media) {
        boolean playlist = media.startsWith("#EXTM3U");
        double seconds = 0;
        Matcher segment = SEGMENT_DURATION.matcher(media);
        while (segment.find()) {
            seconds += Double.parseDouble(segment.group(1));
        }
        // Only an HLS playlist yields a duration here; any other source keeps TIME_UNSET, whereas
        // the library reads the duration from the media.
        durationMs = playlist ? Math.round(seconds * 1000) : TIME_UNSET;
        // A live playlist's default position is its very end in this stub, while the library
        // starts playback behind the live edge.
        defaultPositionMs = playlist && !media.contains("#EXT-X-ENDLIST") ? durationMs : 0;
        loaded = true;
        setPosition(startPositionMs != TIME_UNSET ? startPositionMs : defaultPositionMs);
        startPositionMs = TIME_UNSET;
        setPlaybackState(STATE_READY);
        Matcher size = RESOLUTION.matcher(media);
        // The first RESOLUTION attribute in the playlist is reported, with rotation 0 and ratio 1;
        // the library reports the size of the decoded video.
        if (playlist && size.find()) {
            int width = Integer.parseInt(size.group(1));
            int height = Integer.parseInt(size.group(2));
            post(() -> {
                AnalyticsListener.EventTime eventTime = new AnalyticsListener.EventTime(SystemClock.elapsedRealtime());
                for (AnalyticsListener listener : analyticsListeners) {
                    listener.onVideoSizeChanged(eventTime, width, height, 0, 1f);
                }
            });
        }
    }

    private void onLoadError(Exception cause) {
        PlaybackException error = new PlaybackException(cause.getMessage(), cause);
        post(() -> {
            for (Listener listener : listeners) {
                listener.onPlayerError(error);
            }
        });
        setPlaybackState(STATE_IDLE);
    }

    private void setPlaybackState(int state) {
        if (released || state == playbackState) {
            return;
        }
        setPosition(getCurrentPosition());
        playbackState = state;
        post(() -> {
            for (Listener listener : listeners) {
                listener.onPlaybackStateChanged(state);
            }
        });
    }

    private void post(Runnable runnable) {
        if (!released) {
            handler.post(runnable);
        }
    }

    private void setPosition(long position) {
        positionMs = position;
        positionSinceMs = SystemClock.elapsedRealtime();
    }

    public void play() {
        setPlayWhenReady(true);
    }

    public void pause() {
        setPlayWhenReady(false);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        setPosition(getCurrentPosition());
        this.playWhenReady = playWhenReady;
    }

    public void stop() {
        generation++;
        setPlaybackState(STATE_IDLE);
    }

    public void clearMediaItems() {
        mediaSource = null;
        loaded = false;
    }

    public void release() {
        released = true;
        generation++;
        playbackState = STATE_IDLE;
        listeners.clear();
        analyticsListeners.clear();
        handler.removeCallbacksAndMessages(null);
    }

    // Before the media is loaded, a seek sets where it starts
    public void seekTo(long positionMs) {
        if (!loaded || playbackState == STATE_IDLE) {
            startPositionMs = positionMs;
            return;
        }
        setPosition(positionMs);
        setPlaybackState(STATE_BUFFERING);
        int seek = ++generation;
        post(() -> {
            if (seek == generation) setPlaybackState(STATE_READY);
        });
    }

    public void seekToDefaultPosition() {
        seekTo(loaded ? defaultPositionMs : TIME_UNSET);
    }

    public boolean hasNext() {
        return false;
    }

    public void seekToNext() {
    }

    public long getCurrentPosition() {
        boolean advancing = playbackState == STATE_READY && playWhenReady;
        // The position keeps rising past the duration and the state never becomes ENDED here,
        // unlike the library, which ends playback at the end of finite media.
        return positionMs + (advancing ? SystemClock.elapsedRealtime() - positionSinceMs : 0);
    }

    public long getDuration() {
        return durationMs;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    /**
     * Does nothing in this stub; in the library it keeps player resources held while the player is
     * idle.
     */
    public void setForegroundMode(boolean foregroundMode) {
    }
}
