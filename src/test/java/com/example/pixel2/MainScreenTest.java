/*
 * Drives the main screen through its page interface the way the web page would, against the media
 * server from AppTestSupport. Before each test a fresh MainActivity is set up, its
 * PlayerFragment.WebAppInterface taken, and a live playlist served at /ch/mono.m3u8. Checks read
 * the server's request log, ExoPlayer state, view visibility and the last evaluated JavaScript;
 * since loading runs on other threads, most steps wait with waitUntil rather than assert at once.
 */
package com.example.pixel2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Process;
import android.provider.Settings;
import android.webkit.WebSettings;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;

import java.security.Permission;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestSupport {
    /**
     * PDT and START are one instant, START in the +0200 form the page passes to playChannel,
     * 1729000800 s since the epoch; PDT_MS is that instant in ms for clock comparisons.
     */
    private static final String PDT = "2024-10-15T14:00:00.000Z";
    private static final String START = "20241015160000 +0200";
    private static final long PDT_MS = Instant.parse(PDT).toEpochMilli();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private PlayerFragment.WebAppInterface page;

    @Before
    public void launch() {
        // setup() runs create, start and resume, so page and player exist before the test body.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        page = android(activity);
        // The extra stream tag carries the only 1280x720 in this class, which the resolution check
        // expects back.
        media.put("/ch/mono.m3u8", livePlaylist(PDT) + "#EXT-X-STREAM-INF:RESOLUTION=1280x720\n");
    }

    /** The programme time that getStreamTime() gives, in ms since the epoch. */
    private long programmeClock() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // getStreamTime gives local wall time without a zone, so it is parsed as UTC and the
        // default zone's offset taken off. In UTC+2, a stream time 30 s after 16:00 parses as
        // 16:00:30 UTC and, less 2 h, lands 30 s after PDT_MS.
        return format.parse(page.getStreamTime()).getTime() - TimeZone.getDefault().getOffset(PDT_MS);
    }

    private void waitForProgrammeClock() {
        // Null until the player has read the programme date-time; after that it starts with PDT's
        // year and month.
        waitUntil(() -> page.getStreamTime() != null && page.getStreamTime().startsWith("2024-10-"));
    }

    private String errorText() {
        return ((TextView) activity.findViewById(R.id.error_text_view)).getText().toString();
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startOpensOtpPageWithInterfaceAndPlayer() {
        // No pairing is saved on a fresh start, so the OTP page loads; the settings keep file URLs
        // from reaching other files or origins and block HTTP content on HTTPS pages.
        assertEquals("http://203.0.113.10/otp", shadowOf(webView(activity)).getLastLoadedUrl());
        assertNotNull(page);
        assertNotNull(player(activity));
        WebSettings settings = webView(activity).getSettings();
        assertFalse(settings.getAllowFileAccessFromFileURLs());
        assertFalse(settings.getAllowUniversalAccessFromFileURLs());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
    }

    @Test
    public void pairingIsSavedAndNextStartOpensPortal() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // Requesting the OTP saves nothing, so the config still reads null.
        assertTrue(page.requestOtp().matches("\\d{6}"));
        assertNull(page.getConfigFromSharedPreferences());
        page.insertUserConfigInSharedPref("42", page.getAndroidId());
        assertEquals("{\"userID\":\"42\", \"androidID\":\"a1b2c3\"}", page.getConfigFromSharedPreferences());
        // A second screen in the same test finds the saved pair and opens the portal root instead
        // of the OTP page.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("http://203.0.113.10/", shadowOf(webView(next)).getLastLoadedUrl());
    }

    @Test
    public void playChannelPlaysLiveUrl() {
        page.playChannel(base + "/ch/mono.m3u8", START, 5, false);
        waitUntil(() -> player(activity).getPlaybackState() == Player.STATE_READY);
        assertEquals("/ch/mono.m3u8", requests.get(0));
    }

    @Test
    public void catchUpStartsTwentySecondsBeforeProgrammeStart() {
        // Catch-up asks for mono-1729000780-now, 20 s before START's 1729000800.
        page.playChannel(base + "/ch/mono.m3u8", START, 5, true);
        waitUntil(() -> requests.contains("/ch/mono-1729000780-now.m3u8"));
    }

    @Test
    public void lockedChannelStopsPlayerAndSaysSo() {
        page.playChannel(base + "/ch/mono.m3u8", START, 5, false);
        waitForProgrammeClock();
        // A null URL for channel 6 must leave the already playing player IDLE and show the
        // locked-channel message.
        page.playChannel(null, START, 6, false);
        waitUntil(() -> player(activity).getPlaybackState() == Player.STATE_IDLE);
        assertTrue(shows(activity, R.id.error_container));
        assertEquals("Kanal je zaklju\u010dan.", errorText());
    }

    @Test
    public void streamTimeAndVideoSizeGoToThePage() throws Exception {
        page.playChannel(base + "/ch/mono.m3u8", START, 5, false);
        waitForProgrammeClock();
        // Live playback starts at the 30 s edge, so the clock reads 30 to 40 s past PDT; 10 s of
        // looper time must then add at least 9 s, leaving 1 s of slack.
        long clock = programmeClock();
        assertTrue(clock - PDT_MS >= 30000 && clock - PDT_MS < 40000);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(programmeClock() - clock >= 9000);

        // The app first asks the page whether updateResolutionUI exists; answering true through
        // the stored callback makes it send the size.
        waitUntil(() -> "typeof updateResolutionUI === 'function'".equals(lastJs(activity)));
        shadowOf(webView(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals("updateResolutionUI('1280x720')", lastJs(activity));
    }

    @Test
    public void unplayableStreamIsTriedThreeTimesThenNoSignal() {
        // none.m3u8 is not in media, so every request is a 404; exactly three show three tries
        // before Nema signala.
        page.playChannel(base + "/ch/none.m3u8", START, 5, false);
        waitUntil(() -> shows(activity, R.id.error_container));
        assertEquals("Nema signala", errorText());
        assertEquals(3, count("/ch/none.m3u8"));
    }

    @Test
    public void controlsMovePlayerAndStreamTime() throws Exception {
        page.playChannel(base + "/ch/mono.m3u8", START, 5, false);
        waitForProgrammeClock();
        ExoPlayer player = player(activity);
        long position = player.getCurrentPosition();
        // rewind moves the position at once; waiting for READY lets the next seek start from
        // settled playback.
        page.rewind(20);
        assertEquals(position - 20000, player.getCurrentPosition());
        waitUntil(() -> player.getPlaybackState() == Player.STATE_READY);

        long clock = programmeClock();
        position = player.getCurrentPosition();
        // Both seeks must move the programme clock and the player by the same number of ms.
        page.seekBackward(10);
        assertEquals(clock - 10000, programmeClock());
        assertEquals(position - 10000, player.getCurrentPosition());
        waitUntil(() -> player.getPlaybackState() == Player.STATE_READY);
        clock = programmeClock();
        position = player.getCurrentPosition();
        page.seekForward(5);
        assertEquals(clock + 5000, programmeClock());
        assertEquals(position + 5000, player.getCurrentPosition());

        // The live edge of this 30 s playlist is 30000 ms in.
        page.livePosition();
        assertEquals(30000, player.getCurrentPosition());
        waitUntil(() -> player.getPlaybackState() == Player.STATE_READY);
        // Paused, 5 s of looper time leave the position unchanged; after playStream the same 5 s
        // add exactly 5000 ms, as playback follows the looper clock here.
        page.pauseStream();
        position = player.getCurrentPosition();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(position, player.getCurrentPosition());
        page.playStream();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(position + 5000, player.getCurrentPosition());
    }

    @Test
    public void epgProgrammePlaysFromItsStart() throws Exception {
        // An EPG play starts at the first segment, so the clock stays within 10 s of PDT instead
        // of the 30 s live edge.
        page.PlayFromEPG(base + "/ch/mono.m3u8");
        waitForProgrammeClock();
        waitUntil(() -> player(activity).getPlaybackState() == Player.STATE_READY);
        assertTrue(programmeClock() - PDT_MS < 10000);
    }

    @Test
    public void epgNudgeOnLongBufferingEndsWithTheNextChannel() {
        page.PlayFromEPG(base + "/hang/epg.m3u8");
        waitUntil(() -> requests.contains("/hang/epg.m3u8"));
        // 26 s of looper time on a hung playlist is enough for the long-buffering handling, as the
        // recovery test below shows.
        ShadowLooper.idleMainLooper(26, TimeUnit.SECONDS);
        page.playChannel(base + "/ch/mono.m3u8", START, 5, false);
        waitForProgrammeClock();
        waitUntil(() -> player(activity).getPlaybackState() == Player.STATE_READY);
        long position = player(activity).getCurrentPosition();
        // 25 s must add exactly 25000 ms, so nothing left over from the EPG buffering seeks or
        // stops the new channel.
        ShadowLooper.idleMainLooper(25, TimeUnit.SECONDS);
        assertEquals(position + 25000, player(activity).getCurrentPosition());
    }

    @Test
    public void radioPlaysAndShowsRadioPanel() {
        media.put("/radio.mp3", "radio");
        page.playRadio(base + "/radio.mp3", 7);
        waitUntil(() -> shows(activity, R.id.radio_container));
        assertEquals(Player.STATE_READY, player(activity).getPlaybackState());
        // Radio has no programme clock: seekForward is accepted and the stream time stays null.
        page.seekForward(5);
        assertNull(page.getStreamTime());
    }

    @Test
    public void failingRadioIsRetriedThenNoSignal() {
        page.playRadio(base + "/radio-none.mp3", 7);
        waitUntil(() -> shows(activity, R.id.error_container));
        assertEquals("Nema signala", errorText());
        assertEquals(3, count("/radio-none.mp3"));
    }

    @Test
    public void recoversFromLongBufferingReturningNetworkAndResume() {
        page.playChannel(base + "/hang/mono.m3u8", START, 5, false);
        waitUntil(() -> requests.contains("/hang/mono.m3u8"));
        // With the request hung, 26 s later the app has given up: error panel, Nema signala,
        // player IDLE.
        ShadowLooper.idleMainLooper(26, TimeUnit.SECONDS);
        assertTrue(shows(activity, R.id.error_container));
        assertEquals("Nema signala", errorText());
        assertEquals(Player.STATE_IDLE, player(activity).getPlaybackState());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Firing onAvailable on every registered callback simulates the network returning; the app
        // must request the same path again and hide the error panel.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        waitUntil(() -> count("/hang/mono.m3u8") == 2);
        assertFalse(shows(activity, R.id.error_container));

        // After pause and resume, the last script evaluated is the page's playChannelOnResume for
        // channel 5, the channel last played.
        controller.pause().resume();
        assertEquals("playChannelOnResume(5,-1)", lastJs(activity));
    }

    @Test
    public void pageStaysHiddenWhileLoadingUntilEpgReady() {
        checkOverlay(activity, page::onEPGReady, page::hideWebView, page::toggleWebViewVisibility, page::showWebView);
    }

    @Test
    public void clockForThePage() {
        // A word, dd.MM., a comma and HH:mm for the main page; the radio screen adds a four-digit
        // year and a space in place of the comma.
        assertTrue(page.getCurrentDateTime().matches("\\w+ \\d\\d\\.\\d\\d\\.,\\d\\d:\\d\\d"));
        assertTrue(page.getCurrentDateTimeForRadioScreen().matches("\\w+ \\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d"));
    }

    @Test
    public void deviceInfoAndMacAddress() throws Exception {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // openDeviceInfo returns five name/value objects, the fifth being the Android ID set
        // above; the MAC must be six colon-separated hex pairs.
        JSONArray info = new JSONArray(page.openDeviceInfo());
        assertEquals(5, info.length());
        assertEquals("Android ID:", info.getJSONObject(4).getString("name"));
        assertEquals("a1b2c3", info.getJSONObject(4).getString("value"));
        assertTrue(page.getMacAddress().matches("([0-9a-fA-F]{2}:){5}[0-9a-fA-F]{2}"));
    }

    @Test
    public void networkTestReportsSpeedIpAndMac() {
        // With the proxy properties set, HttpURLConnection sends the full URL as the request
        // target, so the server's URI is that whole URL and this key answers with 100000 bytes.
        media.put("http://ipv4.download.thinkbroadband.com/5MB.zip", "x".repeat(100000));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", base.substring(base.lastIndexOf(':') + 1));
        try {
            page.measureNetworkSpeedAndGetIP();
            waitUntil(() -> lastJs(activity) != null && lastJs(activity).startsWith("window.updateNetworkInfo("));
        } finally {
            // System properties outlive the test, so they are cleared even on failure; left set,
            // later HTTP in this JVM would go to a stopped server.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        // A speed in Mbps, any IP text, and the MAC that getMacAddress reports.
        assertTrue(lastJs(activity).matches("window\\.updateNetworkInfo\\('\\S+ Mbps', '.*', '" + page.getMacAddress() + "'\\)"));
    }

    @Test
    public void otherAppsAndSettingsOpen() {
        // These three need no installed app; each started intent just carries a web address.
        page.openYouTubeApp();
        assertEquals("https://www.youtube.com/", nextStarted().getDataString());
        page.openNetflix();
        assertEquals("https://play.google.com/store/apps/details?id=com.netflix.mediaclient", nextStarted().getDataString());
        page.openMax();
        assertEquals("https://play.google.com/store", nextStarted().getDataString());

        // A store component with a VIEW, market, DEFAULT filter is registered so the market link
        // has an activity to resolve to.
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Store");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addDataScheme("market");
        market.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(store, market);
        page.openDisneyPlus();
        assertEquals("market://details?id=com.disney.disneyplus", nextStarted().getDataString());

        page.openKeyboardSettings();
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, nextStarted().getAction());
        // ACTION_SETTINGS gets a handler registered the same way; the keyboard settings start is
        // checked without one.
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.Settings");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(settings);
        IntentFilter settingsFilter = new IntentFilter(Settings.ACTION_SETTINGS);
        settingsFilter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(settings, settingsFilter);
        page.openSystemWindow();
        assertEquals(Settings.ACTION_SETTINGS, nextStarted().getAction());
    }

    @Test
    @SuppressWarnings("removal")
    public void restartEndsTheAppAndNewActivityCleansPage() throws InterruptedException {
        // Called from another thread, as page calls arrive off the main thread; the work is
        // posted, so about:blank appears only once the main looper runs.
        Thread bridge = new Thread(page::openNewActivity);
        bridge.start();
        bridge.join();
        assertEquals("http://203.0.113.10/otp", shadowOf(webView(activity)).getLastLoadedUrl());
        ShadowLooper.idleMainLooper();
        assertEquals("about:blank", shadowOf(webView(activity)).getLastLoadedUrl());

        // This manager turns System.exit into an exception carrying the status, lets every other
        // permission pass, and is removed in finally so later tests run normally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            page.restartApp();
            throw new AssertionError("the process was not ended");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        // Before exiting, restartApp finished the screen and killed its own process.
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void playFromUrlPlaysHttpAndRefusesOtherSchemes() {
        PlayerFragment fragment = (PlayerFragment) activity.getFragmentManager().findFragmentById(R.id.player_fragment);
        ExoPlayer before = player(activity);
        // An ftp URL is refused and the player object stays the same; an HTTP URL plays and is the
        // first request served.
        fragment.playFromURL("ftp://127.0.0.1/film.mp4");
        assertSame(before, player(activity));
        media.put("/film.mp4", "film");
        fragment.playFromURL(base + "/film.mp4");
        waitUntil(() -> player(activity).getPlaybackState() == Player.STATE_READY);
        assertEquals("/film.mp4", requests.get(0));
    }
}
