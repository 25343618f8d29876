/*
 * Tests the film screen against the shared media server: opening it from the main page, playback
 * control through VODFragment.WebAppInterface, source choice by extension, channels and catch-up,
 * EPG plays, and the overlay and clock. launchVod serves a finished one-segment film and waits for
 * READY, so each test starts with something playing.
 */
package com.example.pixel2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebSettings;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VODScreenTest extends AppTestSupport {
    /**
     * One 10 s segment closed by EXT-X-ENDLIST, so it plays as a finished film, not live.
     */
    private static final String FILM = "#EXTM3U\n#EXTINF:10.0,\na.ts\n#EXT-X-ENDLIST\n";

    private VODActivity launchVod() {
        media.put("/film.m3u8", FILM);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VODActivity.class)
                .putExtra("VOD_URL", base + "/film.m3u8").putExtra("VOD_TITLE", "Film");
        VODActivity vod = Robolectric.buildActivity(VODActivity.class, intent).setup().get();
        waitUntil(() -> player(vod).getPlaybackState() == Player.STATE_READY);
        return vod;
    }

    private void waitForStreamTime(VODActivity vod, String pattern) {
        // The stream time reaches the page as updateStreamTimeUI('hh:mm:ss'); pattern is a regex
        // for the time part.
        waitUntil(() -> lastJs(vod) != null && lastJs(vod).matches("updateStreamTimeUI\\('" + pattern + "'\\)"));
    }

    @Test
    public void playVodOpensFilmScreenThatPlaysUrlAndShowsTitle() {
        media.put("/film.m3u8", FILM);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((PlayerFragment.WebAppInterface) android(main)).playVOD(base + "/film.m3u8", "Film");
        // Robolectric records the start without running it, so the film screen is then built from
        // that intent by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(VODActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(base + "/film.m3u8", intent.getStringExtra("VOD_URL"));

        VODActivity vod = Robolectric.buildActivity(VODActivity.class, intent).setup().get();
        assertEquals("Film", vod.getTitle());
        assertEquals("http://192.168.2.16:8088", shadowOf(webView(vod)).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView(vod).getSettings().getMixedContentMode());
        waitUntil(() -> player(vod).getPlaybackState() == Player.STATE_READY);
        assertEquals("/film.m3u8", requests.get(0));
    }

    @Test
    public void pageControlsTheFilmOnTheScreensPlayer() {
        VODActivity vod = launchVod();
        VODFragment.WebAppInterface page = android(vod);
        media.put("/movie.mp4", "movie");
        page.playVOD(base + "/movie.mp4");
        // movie.mp4 plays from its start, so the first stream time is under 10 s.
        waitForStreamTime(vod, "00:00:0\\d");
        ExoPlayer player = player(vod);

        page.pauseStream();
        long position = player.getCurrentPosition();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(position, player.getCurrentPosition());
        page.playStream();
        // Seeks move whole seconds: +60 then -30 leave the position 30000 ms past the pause point,
        // and playCurrent returns it to 0.
        page.seekForward(60);
        assertEquals(position + 60000, player.getCurrentPosition());
        page.seekBackward(30);
        assertEquals(position + 30000, player.getCurrentPosition());
        page.playCurrent();
        assertEquals(0, player.getCurrentPosition());
    }

    @Test
    public void filmSourceIsChosenByExtension() {
        VODActivity vod = launchVod();
        VODFragment.WebAppInterface page = android(vod);
        String live = livePlaylist("2024-10-15T14:00:00.000Z");
        media.put("/live.m3u8", live);
        media.put("/live.mp4", live);
        // Both paths serve the same live playlist: as .m3u8 it plays from the 30 s live edge, as
        // .mp4 from 0, so the extension alone picks the source.
        page.playVOD(base + "/live.m3u8");
        waitForStreamTime(vod, "00:00:3\\d");
        page.playVOD(base + "/live.mp4");
        waitForStreamTime(vod, "00:00:0\\d");
    }

    @Test
    public void channelsAndCatchUpOnFilmScreen() {
        VODActivity vod = launchVod();
        VODFragment.WebAppInterface page = android(vod);
        ExoPlayer film = player(vod);
        // Unlike the main screen's catch-up, this asks for the -now playlist at START itself,
        // 1729000800, with no 20 s lead.
        page.playChannel(base + "/ch/mono.m3u8", "20241015160000 +0200");
        waitUntil(() -> requests.contains("/ch/mono-1729000800-now.m3u8"));
        film.setMediaItem(MediaItem.fromUri(base + "/film.m3u8"));
        film.prepare();
        assertEquals(Player.STATE_IDLE, film.getPlaybackState());

        String check = "/ch/mono-1729000800-36000.m3u8&event=true";
        // The key keeps &event=true in the path, so it must match the URI exactly; the wait is for
        // two fetches of it.
        media.put(check, FILM);
        page.rewind("{\"url\":\"" + base + "/ch/mono.m3u8\",\"start\":\"20241015160000 +0200\"}");
        waitUntil(() -> count(check) == 2);

        media.put("/epg.m3u8", FILM);
        // Both extra arguments are 0; the film is fetched twice before the player reaches READY.
        page.PlayFromEPG(base + "/epg.m3u8", 0, 0);
        waitUntil(() -> count("/epg.m3u8") == 2);
        waitUntil(() -> player(vod).getPlaybackState() == Player.STATE_READY);

        VODFragment fragment = (VODFragment) vod.getFragmentManager().findFragmentById(R.id.vod_fragment);
        // epg2.m3u8 is not served, so only the request is checked.
        fragment.playEPG(base + "/epg2.m3u8", 0);
        waitUntil(() -> requests.contains("/epg2.m3u8"));
    }

    @Test
    public void overlayAndClockOnFilmScreen() {
        VODActivity vod = launchVod();
        VODFragment.WebAppInterface page = android(vod);
        // Same overlay check as on the main screen, through this screen's interface.
        checkOverlay(vod, page::onEPGReady, page::hideWebView, page::toggleWebViewVisibility, page::showWebView);
        assertTrue(page.getCurrentDateTime().matches("\\w+ \\d\\d\\.\\d\\d\\.,\\d\\d:\\d\\d"));
    }
}
