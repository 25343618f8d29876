/*
 * Starts MainActivity with the launcher's MAIN/LAUNCHER intent and prints, without asserting, the
 * page loaded, whether the error and radio panels show, and the 8080 status code; it fails only if
 * something throws.
 */
package com.example.pixel2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The host's part: starts MainActivity as the launcher does and prints what the screen holds. */
@RunWith(RobolectricTestRunner.class)
public class LauncherRun {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs create, start and resume, so the screen is as a user first sees it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        System.out.println("Page opened: " + shadowOf((android.webkit.WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
        System.out.println("Error panel shown: " + (activity.findViewById(R.id.error_container).getVisibility() == View.VISIBLE));
        System.out.println("Radio panel shown: " + (activity.findViewById(R.id.radio_container).getVisibility() == View.VISIBLE));
        // If nothing listens on 8080, getResponseCode throws and the run fails; a 404 would still
        // just print.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8080/").openConnection();
        System.out.println("File server on 8080 answers: " + connection.getResponseCode());
    }
}
