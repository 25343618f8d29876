/*
 * Fills the main screen's files directory with files named by extension and checks what 8080
 * returns: the type chosen by extension, / served as index.html, 404 for a missing file and for a
 * percent-encoded step to the parent, and no answer off loopback.
 */
package com.example.pixel2;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The main screen's file server on 8080; in a JVM of its own, as that port is fixed and a screen holds it until it is destroyed. */
@RunWith(RobolectricTestRunner.class)
public class FileServerTest {

    private static String get(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
        int code = connection.getResponseCode();
        // A non-200 result collapses to its code as text, so a 404 compares as "404".
        if (code != 200) {
            return String.valueOf(code);
        }
        try (InputStream in = connection.getInputStream()) {
            // Content type, a space, then the body; each file holds its own name, so the body
            // shows which file was served.
            return connection.getContentType() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void servesFilesFolderByTypeWithIndexAndNothingOutside() throws IOException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File files = activity.getFilesDir();
        for (String name : new String[] {"index.html", "app.js", "style.css", "logo.png", "photo.jpg", "epg.json", "notes.txt"}) {
            Files.writeString(new File(files, name).toPath(), name);
        }
        // One level above the files directory, where a followed .. would land.
        Files.writeString(new File(files.getParentFile(), "secret.txt").toPath(), "secret");

        assertEquals("text/html index.html", get("/"));
        assertEquals("application/javascript app.js", get("/app.js"));
        assertEquals("text/css style.css", get("/style.css"));
        assertEquals("image/png logo.png", get("/logo.png"));
        assertEquals("image/jpeg photo.jpg", get("/photo.jpg"));
        assertEquals("application/json epg.json", get("/epg.json"));
        assertEquals("text/plain notes.txt", get("/notes.txt"));
        assertEquals("404", get("/missing.html"));
        // %2E%2E is .. percent-encoded; it must not reach secret.txt.
        assertEquals("404", get("/%2E%2E/secret.txt"));
        AppTestSupport.assertOnlyLoopbackServes8080();
    }
}
