package com.example.pixel2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.google.android.exoplayer2.ui.StyledPlayerView;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestSupport {
    private MainActivity activity;
    private PlayerFragment.WebAppInterface page;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = android(activity);
    }

    @Test
    public void startOpensOtpPageWithInterfaceAndPlayer() {
        assertEquals("http://203.0.113.10/otp", shadowOf(webView(activity)).getLastLoadedUrl());
        assertNotNull(page);
        assertNotNull(((StyledPlayerView) activity.findViewById(R.id.playerview)).getPlayer());
    }

    @Test
    public void pairingIsSavedAndNextStartOpensPortal() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertTrue(page.requestOtp().matches("\\d{6}"));
        assertNull(page.getConfigFromSharedPreferences());
        page.insertUserConfigInSharedPref("42", page.getAndroidId());
        assertEquals("{\"userID\":\"42\", \"androidID\":\"a1b2c3\"}", page.getConfigFromSharedPreferences());
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("http://203.0.113.10/", shadowOf(webView(next)).getLastLoadedUrl());
    }
}
