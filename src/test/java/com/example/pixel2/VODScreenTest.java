package com.example.pixel2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VODScreenTest extends AppTestSupport {

    @Test
    public void playVodOpensFilmScreenThatPlaysUrlAndShowsTitle() {
        media.put("/film.m3u8", "#EXTM3U\n#EXTINF:10.0,\na.ts\n#EXT-X-ENDLIST\n");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((PlayerFragment.WebAppInterface) android(main)).playVOD(base + "/film.m3u8", "Film");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(VODActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(base + "/film.m3u8", intent.getStringExtra("VOD_URL"));

        VODActivity vod = Robolectric.buildActivity(VODActivity.class, intent).setup().get();
        assertEquals("Film", vod.getTitle());
        assertEquals("http://192.168.2.16:8088", shadowOf(webView(vod)).getLastLoadedUrl());
        waitUntil(() -> requests.contains("/film.m3u8"));
    }
}
