/*
 * Starts the film screen and checks its server on 8080: / answers 200 as text/html, /index.html
 * 200, an unknown file 404, and nothing answers off loopback.
 */
package com.example.pixel2;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The film screen's asset server on 8080; in a JVM of its own, as that port is fixed and a screen holds it until it is destroyed. */
@RunWith(RobolectricTestRunner.class)
public class VODAssetServerTest {

    private static HttpURLConnection get(String path) throws IOException {
        // Only opens the connection; the request goes out when the response code or type is first
        // read.
        return (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
    }

    @Test
    public void servesAppAssets() throws IOException {
        Robolectric.buildActivity(VODActivity.class).setup();
        HttpURLConnection index = get("/");
        assertEquals(200, index.getResponseCode());
        assertEquals("text/html", index.getContentType());
        assertEquals(200, get("/index.html").getResponseCode());
        assertEquals(404, get("/missing.js").getResponseCode());
        AppTestSupport.assertOnlyLoopbackServes8080();
    }
}
