/*
 * Gives each test a fresh loopback HTTP server on a free port, plus helpers that read Robolectric
 * shadows of the activity under test. The server logs every URI, answers from media, and holds
 * /hang requests on a latch that only teardown opens. Tests fill media, drive the page interface,
 * then poll with waitUntil, which advances the main looper so player callbacks run.
 */
package com.example.pixel2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import fi.iki.elonen.NanoHTTPD;

import org.junit.After;
import org.junit.Before;

/** What the tests share: a media server on 127.0.0.1, and the page's side of the WebView. */
abstract class AppTestSupport {
    /** Body for each path the media server knows; any other path is 404, a path under /hang never answers. */
    final Map<String, String> media = new ConcurrentHashMap<>();
    /**
     * Every URI in arrival order, 404s and held requests included; copy-on-write because server
     * threads add while the test thread reads.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    private final CountDownLatch hang = new CountDownLatch(1);
    private NanoHTTPD server;
    String base;

    @Before
    public void startMediaServer() throws IOException {
        // Port 0 takes any free port; base records the one chosen.
        server = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                requests.add(session.getUri());
                // The URI is logged before the wait, so tests can see a held request arrive; once
                // released it falls through to the lookup below.
                if (session.getUri().startsWith("/hang")) {
                    try {
                        hang.await();
                    } catch (InterruptedException ignored) {
                    }
                }
                String body = media.get(session.getUri());
                return body == null ? newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "")
                        : newFixedLengthResponse(Response.Status.OK, "application/vnd.apple.mpegurl", body);
            }
        };
        // The second argument makes server threads daemons, so one that is still held cannot keep
        // the JVM alive.
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        base = "http://127.0.0.1:" + server.getListeningPort();
    }

    @After
    public void stopMediaServer() {
        hang.countDown();
        server.stop();
    }

    /** How many times the media server was asked for the path. */
    long count(String path) {
        return requests.stream().filter(path::equals).count();
    }

    /** A live HLS playlist: 30 s of segments from the given programme date-time. */
    static String livePlaylist(String programDateTime) {
        // Three 10 s segments and no EXT-X-ENDLIST, so HLS treats it as live with its edge 30 s
        // after the date-time; that is why tests see a programme clock 30 to 40 s past it.
        return "#EXTM3U\n#EXT-X-PROGRAM-DATE-TIME:" + programDateTime + "\n#EXTINF:10.0,\na.ts\n#EXTINF:10.0,\nb.ts\n#EXTINF:10.0,\nc.ts\n";
    }

    static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    @SuppressWarnings("unchecked")
    static <T> T android(Activity activity) {
        // The unchecked cast lets each test pick PlayerFragment's or VODFragment's interface type;
        // a wrong pick fails where the result is used.
        return (T) shadowOf(webView(activity)).getJavascriptInterface("Android");
    }

    static ExoPlayer player(Activity activity) {
        return ((StyledPlayerView) activity.findViewById(R.id.playerview)).getPlayer();
    }

    static String lastJs(Activity activity) {
        // Only the latest evaluateJavascript call is kept, so check it before the app evaluates
        // anything else.
        return shadowOf(webView(activity)).getLastEvaluatedJavascript();
    }

    static boolean shows(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The page hides while it loads and shows on epgReady; hide, toggle and show act on it. */
    static void checkOverlay(Activity activity, Runnable onEPGReady, Runnable hide, Runnable toggle, Runnable show) {
        WebView webView = webView(activity);
        // Robolectric loads nothing, so the page callbacks are fired by hand: start must hide the
        // view, and finish must evaluate the script that calls Android.onEPGReady().
        shadowOf(webView).getWebViewClient().onPageStarted(webView, shadowOf(webView).getLastLoadedUrl(), null);
        assertFalse(shows(activity, R.id.webView));
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        assertTrue(lastJs(activity).contains("Android.onEPGReady()"));
        onEPGReady.run();
        assertTrue(shows(activity, R.id.webView));
        hide.run();
        assertFalse(shows(activity, R.id.webView));
        // Toggled both ways, so it must flip the state, not set it.
        toggle.run();
        assertTrue(shows(activity, R.id.webView));
        toggle.run();
        assertFalse(shows(activity, R.id.webView));
        show.run();
        assertTrue(shows(activity, R.id.webView));
    }

    /** Port 8080 answers on loopback only: each other IPv4 address of this machine refuses it. */
    static void assertOnlyLoopbackServes8080() throws IOException {
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                // A refused connection passes; a timeout is not a ConnectException and fails the
                // test, as does any address that accepts.
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    try (Socket socket = new Socket()) {
                        socket.connect(new InetSocketAddress(address, 8080), 1000);
                        throw new AssertionError("8080 answers on " + address);
                    } catch (ConnectException expected) {
                    }
                }
            }
        }
    }

    /** Runs the main looper, 20 ms of its clock a step, until the condition holds (10 s of real time at most). */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs due main-thread work; the 10 ms sleep gives server and loader threads
            // real time, which the fake clock does not move. About 1000 passes at most fit in 10
            // s, so at most about 20 s of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
