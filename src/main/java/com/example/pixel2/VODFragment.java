/*
 * Runs a video player screen that pairs an ExoPlayer surface with a WebView guide page, which
 * drives playback through a JavaScript bridge named "Android". onCreateView builds the wake lock,
 * the player, the WebView with its bridge and a loopback asset server, then loads the page. Bridge
 * calls arrive in WebAppInterface, hop to the UI thread and either swap the media on the current
 * player or rebuild it through playFromURL or playMedia. Player state callbacks start and stop a
 * one-second Handler loop that pushes a time string back into the page, and errors feed a bounded,
 * growing-delay retry. The fields player, isPlaying, initialStreamTime, retryCount and vod are
 * shared by the listeners, the bridge and the lifecycle methods.
 */
package com.example.pixel2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

/**
 * Fragment whose player field is replaced wholesale by several paths, so code must re-read the
 * field after any rebuild instead of holding on to an old instance.
 */
public class VODFragment extends Fragment {
    private ExoPlayer player;
    private StyledPlayerView playerView;
    private WebView webView;
    private MyHTTPD server;
    private PowerManager.WakeLock wakeLock;
    /**
     * Created without an explicit looper, so it posts to the looper of the constructing thread.
     * The time loop and the retry timer both post here, and onPause and onDestroy clear everything
     * queued on it at once.
     */
    private Handler handler = new Handler();
    /**
     * Millisecond base added to the player position for display. It comes from the first program
     * date-time tag with the local zone offset added, and zero means the plain position is shown.
     */
    private long initialStreamTime = 0;
    /**
     * Only the most recently created loop runnable is kept here, so stopStreamTimeLogging can
     * cancel only that one.
     */
    private Runnable updateTimeRunnable;
    /**
     * Mirrors STATE_READY. The time loop checks it on every tick and stops rescheduling itself
     * once it turns false.
     */
    private boolean isPlaying = false;
    /**
     * Counts retries in the current failure streak. It is reset to zero on STATE_READY and capped
     * at MAX_RETRY_COUNT.
     */
    private int retryCount = 0;
    private static final int MAX_RETRY_COUNT = 3;
    /**
     * Choose which time loop STATE_READY starts. tv is tested first, and playVOD sets vod.
     */
    private boolean tv,vod;
    private boolean catchup;

    /**
     * One worker thread runs the blocking playlist downloads in submission order. After shutdown
     * in onDestroy, new submissions are rejected.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The player is created before setupWebView and the bridge, and the bridge is registered
        // before the page load, so the page's first scripts can already call Android.
        View view = inflater.inflate(R.layout.fragment_vod, container, false);
        playerView = view.findViewById(R.id.playerview);
        webView = view.findViewById(R.id.webView);

        initializeWakeLock();
        initializePlayer();
        setupWebView();
        // Serves the app's assets on the loopback interface only, port 8080.
        startLocalServer(view.getContext());
        webView.loadUrl("http://192.168.2.16:8088");
        webView.requestFocus();

        return view;
    }

    private void initializeWakeLock() {
        PowerManager powerManager = (PowerManager) requireContext().getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakelockTag");
    }
    /**
     * Releases any previous instance first, so only one player holds decoders at a time.
     */
    private void initializePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }

        // Cross-protocol redirects let a URL move between http and https during a redirect and
        // still load.
        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true);

        // Installed as the player's default media source factory, so every URI passed to
        // setMediaItem is built as HLS.
        HlsMediaSource.Factory hlsMediaSourceFactory = new HlsMediaSource.Factory(httpDataSourceFactory);

        // Arguments are, in order, minimum buffer, maximum buffer, buffer needed to start, and
        // buffer needed after a rebuffer, all in ms: 50 s, 50 s, 1 s and 2 s.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(50000,
                        50000,
                        1000,
                        2000)
                .build();

        player = new ExoPlayer.Builder(getContext())
                .setMediaSourceFactory(hlsMediaSourceFactory)
                .setTrackSelector(new DefaultTrackSelector(getContext()))
                .setLoadControl(loadControl)
                .build();

        playerView.setPlayer(player);
        playerView.setKeepScreenOn(true);


        // Permanent listener: it tracks isPlaying, gates the time loop and drives retries for this
        // player instance.
        player.addListener(new Player.Listener() {

            @Override
            public void onPlaybackStateChanged(int state) {
                // Set before the switch so the loop's next tick sees the new state even for states
                // the switch ignores.
                isPlaying = (state == Player.STATE_READY);
                switch (state) {
                    case Player.STATE_IDLE:
                        Log.d("PlayerFragment", "Player je u stanju idle.");
                        stopStreamTimeLogging();
                        break;
                    case Player.STATE_BUFFERING:
                        Log.d("PlayerFragment", "Player bufferuje.");
                        stopStreamTimeLogging();
                        break;
                    case Player.STATE_READY:
                        Log.d("PlayerFragment", "Player je spreman za reprodukciju.");
                        // Resetting on READY makes the three-attempt budget apply to each failure
                        // streak, not to the player's whole life.
                        resetRetryCount();
                        // tv takes precedence. With neither flag set, no time loop starts.
                        if (tv) {
                            startStreamTimeLogging();
                        } else if (vod) {
                            startStreamTimeLoggingVOD();
                        }
                        break;
                    case Player.STATE_ENDED:
                        Log.d("PlayerFragment", "Reprodukcija je završena.");
                        stopStreamTimeLogging();
                        break;
                    default:
                        // Neočekivano stanje
                        break;
                }
            }

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                Log.e("PlayerFragment", "Greška u plejeru: " + error.getMessage());
                isPlaying = false;
                retryPlayback();
            }


        });
        // Forwards every new decoded size to the page, for example 1920 by 1080 becomes
        // "1920x1080".
        player.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onVideoSizeChanged(EventTime eventTime, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                String resolution = width + "x" + height;
                updateWebViewWithResolution(resolution);
                Log.d("PlayerFragment", "Promena veličine videa: " + resolution);
            }
        });

    }

    /**
     * Assumes a live player. It is called from the bridge's seek methods.
     */
    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }
    public void seekToPosition(long positionMs) {
        // Pozicija je u milisekundama
        player.seekTo(positionMs);
    }

    /**
     * Accepts only http and https URLs. Anything else, including null, only logs and shows a
     * toast.
     */
    private void playMedia(String url) {
        if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
            // Stop the player if it's currently playing any stream
            if (player != null) {
                player.setPlayWhenReady(false); // Pause playback
                player.stop(); // Stop the current stream
                player.clearMediaItems(); // Clear currently loaded media items
                player.release(); // Discard the player instance
                player = null;
            }

            // Execute media playback in the executor
            executorService.execute(() -> {
                // Run initializeAndPlayMedia on the Main thread
                getActivity().runOnUiThread(() -> initializeAndPlayMedia(url));
            });
        } else {
            Log.e("PlayerFragment", "Nevalidan URL: " + url);
            Toast.makeText(getContext(), "Nevalidan URL", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Rebuilds the player for a URL, then adds a second listener that reads the playlist's start
     * time whenever playback reaches READY.
     */
    private void initializeAndPlayMedia(String url) {
        // Initialize member variable
        initialStreamTime = 0; // Resetujte vrednost

        // Initialize the player on the main thread
        getActivity().runOnUiThread(() -> {
            // Initialize the player
            initializePlayer();
        });

        // Create a new MediaItem with the new URL
        MediaItem mediaItem = MediaItem.fromUri(url);

        // Set the new media item to the player
        player.setMediaItem(mediaItem);

        // Added alongside the listener from initializePlayer, so both react. The playlist is
        // fetched again on every READY, including after each rebuffer.
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY) {
                    executorService.execute(() -> {
                        final String playlistContent = downloadPlaylistContent(url);


                        if (playlistContent != null && isValidHlsStream(playlistContent)) {
                            // Written from the worker thread and read by the UI-thread time loop
                            // on its next tick.
                            initialStreamTime = extractInitialTime(playlistContent);
                        } else {
                            Log.e("PlayerFragment", "Nevalidan HLS sadržaj");
                        }
                    });
                }
            }

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                Log.e("PlayerFragment", "Greška prilikom puštanja strima: " + error.getMessage());
                retryPlayback();
            }
        });

        // Prepare the player with the new media item
        player.prepare();

        // Play the media
        player.setPlayWhenReady(true);

    }
    /**
     * Blocking call, so it is only invoked from the executor. A new client with 5 s connect, read
     * and write timeouts is built for each call.
     */
    private String downloadPlaylistContent(String playlistUrl) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .build();

        Request request = new Request.Builder()
                .url(playlistUrl)
                .build();

        try (okhttp3.Response response = client.newCall(request).execute()) {
            // A non-2xx reply is turned into an IOException, so it takes the same null-returning
            // path as a network failure.
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected code " + response);
            }
            return response.body().string();
        } catch (IOException e) {
            Log.e("PlayerFragment", "Error downloading playlist: " + e.getMessage());
            return null;
        }
    }

    /**
     * Checks only the leading header tag. Content is not validated further.
     */
    private boolean isValidHlsStream(String playlistContent) {
        return playlistContent != null && playlistContent.startsWith("#EXTM3U");
    }

    /**
     * Schedules a delayed re-prepare of whatever player the field holds when the timer fires.
     * After three attempts, further errors are ignored until a READY resets the count.
     */
    private void retryPlayback() {
        if (retryCount >= MAX_RETRY_COUNT) {
            return;
        }
        // Povećavamo delay za svaki sledeći pokušaj

        long delay = (++retryCount) * 3000L; // Povećavamo vreme čekanja za svaki neuspešan pokušaj (3000ms, 6000ms, ...)
        Log.d("PlayerFragment", "Retrying playback... Attempt " + retryCount);
        handler.postDelayed(() -> {
            if (player != null) {
                player.prepare();
                player.setPlayWhenReady(true);
            }
        }, delay);
    }


    private void resetRetryCount() {
        retryCount = 0;
    }

    private void setupWebView() {
        WebSettings webSettings = webView.getSettings();
        WebView.setWebContentsDebuggingEnabled(false);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // JavaScript is required for the bridge and for the script injected in onPageFinished.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportMultipleWindows(false);
        // A secure page may not load insecure subresources under this mode.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Enable hardware acceleration
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);


        // Set WebView clients and add JavaScript interface
        webView.setWebViewClient(new CustomWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        // Methods marked @JavascriptInterface become callable as window.Android.*. They run on a
        // WebView background thread, which is why each one hops to the UI thread before touching
        // views or the player.
        webView.addJavascriptInterface(new WebAppInterface(getActivity(), webView , player), "Android");
    }

    /**
     * Inner class, so it reads and writes the fragment's fields and calls its methods directly.
     * mContext must be an Activity because every method casts it to one.
     */
    public class WebAppInterface {
        Context mContext;
        WebView mWebView;

        WebAppInterface(Context c, WebView webView,ExoPlayer player) {
            mContext = c;
            mWebView = webView;
        }
        /**
         * Returns an abbreviated weekday with "dd.MM.", a comma, then 24-hour "HH:mm", using the
         * device's default locale and time zone.
         */
        @JavascriptInterface
        public String getCurrentDateTime() {
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE dd.MM.", Locale.getDefault());
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());


            Date currentDate = new Date();
            String formattedDate = dateFormat.format(currentDate);
            String formattedTime = timeFormat.format(currentDate);


            return formattedDate + "," + formattedTime;
        }
        @JavascriptInterface
        public void toggleWebViewVisibility() {
            ((Activity) mContext).runOnUiThread(() -> {
                if (mWebView.getVisibility() == View.VISIBLE) {
                    mWebView.setVisibility(View.INVISIBLE);
                } else {
                    mWebView.setVisibility(View.VISIBLE);
                }
            });
        }
        /**
         * Reached through the listener injected in onPageFinished. It reverses the GONE set when
         * the page started loading and gives the page key focus.
         */
        @JavascriptInterface
        public void onEPGReady() {
            ((Activity) mContext).runOnUiThread(() -> {
                mWebView.setVisibility(View.VISIBLE);
                mWebView.requestFocus();
            });
        }
        /**
         * Keeps the current player instance and swaps in a source chosen by file extension,
         * bypassing the HLS default factory. Setting vod makes the next READY start the
         * elapsed-time loop.
         */
        @JavascriptInterface
        public void playVOD(String videoUrl) {
            vod = true;
            ((Activity) mContext).runOnUiThread(() -> {
                if(player != null) {
                    player.stop();
                    player.clearMediaItems();
                }
                // With a zero base, the VOD loop shows the plain position formatted as HH:mm:ss.
                initialStreamTime = 0;
                MediaSource mediaSource = buildMediaSource(Uri.parse(videoUrl));
                player.setMediaSource(mediaSource);
                player.prepare();
                player.setPlayWhenReady(true);
            });
        }

        /**
         * The last path segment excludes the query, so ".../index.m3u8?x=1" is still HLS. Any
         * unmatched extension falls back to a progressive source.
         */
        private MediaSource buildMediaSource(Uri uri) {
            String lastPathSegment = uri.getLastPathSegment();

            // A URI with no path segments, such as a bare host, throws here, inside the UI-thread
            // runnable of playVOD.
            if (lastPathSegment == null) {
                throw new IllegalArgumentException("URL mora imati ekstenziju fajla");
            }

            if (lastPathSegment.endsWith(".m3u8")) {
                return new HlsMediaSource.Factory(new DefaultHttpDataSource.Factory())
                        .createMediaSource(MediaItem.fromUri(uri));
            } else if (lastPathSegment.endsWith(".mpd")) {
                return new DashMediaSource.Factory(new DefaultHttpDataSource.Factory())
                        .createMediaSource(MediaItem.fromUri(uri));
            } else if (lastPathSegment.endsWith(".ism")) {
                return new SsMediaSource.Factory(new DefaultHttpDataSource.Factory())
                        .createMediaSource(MediaItem.fromUri(uri));
            } else {
                return new ProgressiveMediaSource.Factory(new DefaultHttpDataSource.Factory())
                        .createMediaSource(MediaItem.fromUri(uri));
            }
        }
        /**
         * startTime is converted to epoch seconds T, and "mono.m3u8" becomes "mono-T-now.m3u8". A
         * parse failure gives T = 0, so the URL becomes "mono-0-now.m3u8". The result goes through
         * playMedia's URL check and player rebuild.
         */
        @JavascriptInterface
        public void playChannel(String channelUrl,String startTime) {
            ((Activity) mContext).runOnUiThread(() -> {
                long timestamp = convertToUnixTimestamp(startTime);
                String modifiedUrl = channelUrl.replace("mono.m3u8", "mono-" + timestamp + "-now.m3u8");
                playMedia(modifiedUrl);
            });
        }
        @JavascriptInterface
        public void hideWebView() {
            ((Activity) mContext).runOnUiThread(() -> mWebView.setVisibility(View.INVISIBLE));
        }
        @JavascriptInterface
        public void showWebView() {
            ((Activity) mContext).runOnUiThread(() -> mWebView.setVisibility(View.VISIBLE));
        }
        @JavascriptInterface
        public void playStream() {
            getActivity().runOnUiThread(() -> play());
        }
        @JavascriptInterface
        public void pauseStream() {
            getActivity().runOnUiThread(() -> pause());
        }
        @JavascriptInterface
        public void seekBackward(int seconds) {
            // seconds is scaled to ms relative to the current position. For example, at 60000 ms,
            // seekBackward(10) seeks to 50000.
            getActivity().runOnUiThread(() -> seekToPosition(getCurrentPosition() - (seconds * 1000)));
        }
        @JavascriptInterface
        public void seekForward(int seconds) {
            getActivity().runOnUiThread(() -> seekToPosition(getCurrentPosition() + (seconds * 1000)));
        }
        /**
         * Expects JSON with "url" and "start" keys. "mono.m3u8" becomes "mono-T-36000.m3u8" and
         * "&event=true" is appended literally. A missing key or bad JSON is only printed, and
         * nothing plays.
         */
        @JavascriptInterface
        public void rewind(String rewindJson) {
            ((Activity) mContext).runOnUiThread(() -> {
                try {
                    JSONObject jsonObject = new JSONObject(rewindJson);
                    String baseUrl = jsonObject.getString("url");
                    String timeString = jsonObject.getString("start");

                    long timestamp = convertToUnixTimestamp(timeString);
                    String modifiedUrl = baseUrl.replace("mono.m3u8", "mono-" + timestamp + "-36000.m3u8");

                    String checkUrl = modifiedUrl + "&event=true";
                    System.out.println(checkUrl);

                    // The modified URL is downloaded first as a reachability check. Playback
                    // starts only when some body came back, and the HLS header is not checked
                    // here.
                    executorService.execute(() -> {
                        String playlistContent = downloadPlaylistContent(checkUrl);
                        if (playlistContent != null) {
                            // Run on the main thread
                            getActivity().runOnUiThread(() -> {
                                Toast.makeText(mContext, "" + checkUrl, Toast.LENGTH_SHORT).show();
                                // Already on the UI thread here, so this nested post runs at once.
                                // playFromURL then rebuilds the player.
                                getActivity().runOnUiThread(() -> playFromURL(checkUrl));
                            });
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
        @JavascriptInterface
        public void playCurrent() {
            ((Activity) mContext).runOnUiThread(() -> {
                if (player != null) {
                    // For a live stream the default position is the live edge. For on-demand media
                    // it is the start.
                    player.seekToDefaultPosition(); // Skoči na trenutnu poziciju
                }
            });
        }
        @JavascriptInterface
        public void PlayFromEPG(String url,long startTime, long endTime) {
            ((Activity) mContext).runOnUiThread(() -> {
                // The playlist's start time is stored before playback, and playFromURL runs
                // whether or not the check succeeded. playFromURL never resets initialStreamTime,
                // so the base carries over to the new player.
                executorService.execute(() -> {

                    String playlistContent = downloadPlaylistContent(url);
                    if (playlistContent != null && isValidHlsStream(playlistContent)) {

                        initialStreamTime = extractInitialTime(playlistContent);



                    } else {
                        Log.e("PlayerFragment", "Nevalidan HLS sadržaj");
                    }
                    // Run on the main thread
                    getActivity().runOnUiThread(() -> {
                        Toast.makeText(mContext, "" + url, Toast.LENGTH_SHORT).show();
                        getActivity().runOnUiThread(() -> playFromURL(url));
                    });
                });

            });
        }



    }

    /**
     * Static, so it holds no reference to the fragment. It keeps the page hidden from load start
     * until the page signals that it is ready.
     */
    private static class CustomWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Hide WebView until the page reports that the EPG is ready
            view.setVisibility(View.GONE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Execute any JavaScript after the page has fully loaded

            String jsCode = "(function() {document.addEventListener('epgReady', function() {  Android.onEPGReady();});})()";

            view.evaluateJavascript(jsCode, null);
        }
    }


    public WebView getWebView() {
        return webView;
    }

    private static class MyHTTPD extends NanoHTTPD {
        private final Context context;

        public MyHTTPD(Context context) {
            super("127.0.0.1", 8080);
            this.context = context;
        }

        @Override
        public Response serve(IHTTPSession session) {
            String uri = session.getUri();
            if (uri.equals("/")) {
                uri = "/index.html";
            }
            // The leading slash is stripped because asset paths are relative, so "/css/a.css"
            // opens "css/a.css".
            try (InputStream inputStream = context.getAssets().open(uri.substring(1));
                 ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {

                byte[] buffer = new byte[1024];
                int length;
                while ((length = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                }

                // The whole file is buffered so its exact length can be sent in a fixed-length
                // response.
                byte[] fileBytes = outputStream.toByteArray();
                return newFixedLengthResponse(Response.Status.OK, getMimeType(uri), new ByteArrayInputStream(fileBytes), fileBytes.length);

            } catch (IOException e) {
                // Any IOException, including a missing asset, becomes a plain-text 404.
                return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not Found");
            }
        }

        private String getMimeType(String uri) {
            if (uri.endsWith(".html")) return "text/html";
            if (uri.endsWith(".js")) return "application/javascript";
            if (uri.endsWith(".css")) return "text/css";
            if (uri.endsWith(".png")) return "image/png";
            if (uri.endsWith(".jpg") || uri.endsWith(".jpeg")) return "image/jpeg";
            // Unknown types such as ".svg" or ".json" fall back to plain text.
            return "text/plain";
        }
    }

    private void updateWebViewWithResolution(String resolution) {
        getActivity().runOnUiThread(() -> {
            // The page must define updateResolutionUI. The value is placed between single quotes
            // in the script string.
            webView.evaluateJavascript("updateResolutionUI('" + resolution + "')", null);
        });
    }

    /**
     * First tick comes 1 s after READY, then one per second while isPlaying holds. The base
     * already includes the local offset, so formatting in UTC shows local wall time. For example,
     * a base plus 90000 ms of position shows the local time 90 s after the playlist's first tagged
     * segment.
     */
    private void startStreamTimeLogging() {
        updateTimeRunnable = new Runnable() {
            @Override
            public void run() {
                if (isPlaying) {
                    long currentPosition = player.getCurrentPosition();
                    long streamTime = initialStreamTime + currentPosition;
                    updateUIWithStreamTime(streamTime);
                    System.out.print(streamTime);
                    handler.postDelayed(this, 1000);
                }
            }
        };
        handler.postDelayed(updateTimeRunnable, 1000);
    }
    /**
     * Same loop as the live one, but the sum is shown as a clock-style duration. With a zero base
     * and a 3725000 ms position the page gets "01:02:05", and positions of 24 h or more wrap
     * around.
     */
    private void startStreamTimeLoggingVOD() {
        updateTimeRunnable = new Runnable() {
            @Override
            public void run() {
                if (isPlaying) {
                    long currentPosition = player.getCurrentPosition();
                    long streamTime = initialStreamTime + currentPosition;
                    updateUIWithStreamTimeVOD(streamTime);
                    System.out.print(streamTime);
                    handler.postDelayed(this, 1000);
                }
            }
        };
        handler.postDelayed(updateTimeRunnable, 1000);
    }
    private void stopStreamTimeLogging() {
        handler.removeCallbacks(updateTimeRunnable);
    }

    private void updateUIWithStreamTime(long streamTime) {
        Date date = new Date(streamTime);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String formattedDate = sdf.format(date);
        Log.d("StreamTime", "Current stream time: " + formattedDate);

        // Ažurirajte WebView samo ako je inicijalizovan
        if (webView != null) {
            webView.evaluateJavascript("updateStreamTimeUI('" + formattedDate + "')", null);
        }
    }

    private void updateUIWithStreamTimeVOD(long streamTime) {
        Date date = new Date(streamTime);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String formattedDate = sdf.format(date);
        Log.d("StreamTime", "Current stream time: " + formattedDate);

        // Ažurirajte WebView samo ako je inicijalizovan
        if (webView != null) {
            webView.evaluateJavascript("updateStreamTimeUI('" + formattedDate + "')", null);
        }
    }
    /**
     * A start failure, such as the port already being taken, is only printed. server stays
     * non-null, so onDestroy still calls stop.
     */
    private void startLocalServer(Context context) {
        server = new MyHTTPD(context);
        try {
            server.start();
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
    }


    /**
     * Only the first program date-time tag counts, and it must have millisecond precision and a
     * literal Z. Other forms, no tag or a parse error return 0.
     */
    private long extractInitialTime(String playlistContent) {
        String datePattern = "#EXT-X-PROGRAM-DATE-TIME:(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}Z)";
        Pattern pattern = Pattern.compile(datePattern);
        Matcher matcher = pattern.matcher(playlistContent);
        if (matcher.find()) {
            String dateString = matcher.group(1);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC")); // Postavljanje vremenske zone na UTC

            try {
                Date date = sdf.parse(dateString);
                // Offset for the zone in force at that instant, daylight saving included. A zone
                // two hours ahead adds 7200000 ms.
                long offsetMillis = TimeZone.getDefault().getOffset(date.getTime());
                return date.getTime() + offsetMillis; // Dodajemo pomak lokalne vremenske zone
            } catch (ParseException e) {
                Log.e("PlayerFragment", "Failed to parse date: " + e.getMessage());
            }
        }
        return 0;
    }


    /**
     * Stops the player but keeps its media item, so onResume can prepare it again. Clearing the
     * handler also drops any pending retry and the time loop.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (player != null) {
            player.setPlayWhenReady(false); // Pause playback
            player.stop(); // Stop the current stream
            isPlaying = false;
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        handler.removeCallbacksAndMessages(null);
    }
    @Override
    public void onResume() {
        super.onResume();
        if (player != null) {
            // prepare reloads the item kept by onPause. isPlaying is set early and then
            // overwritten by the next state callback.
            player.prepare(); // Resume playback
            player.setPlayWhenReady(true);
            isPlaying = true;
        }
        if (wakeLock != null) {
            // Acquired without a timeout. It depends on onPause or onDestroy to release it.
            wakeLock.acquire();
        }
    }

    /**
     * Teardown order: release the player, drop the wake lock and posted callbacks, stop accepting
     * executor work, then stop the asset server.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
            player = null;

        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        handler.removeCallbacksAndMessages(null);
        executorService.shutdown();
        if (server != null) {
            server.stop();
        }
    }
    /**
     * Input must be 14 digits, a space, then an RFC 822 offset such as "+0100". The result is
     * epoch seconds with milliseconds truncated, or 0 when parsing fails.
     */
    private long convertToUnixTimestamp(String dateTimeString) {
        // Postavljamo format za datume
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+02:00")); // Postavljamo GMT zonu sa offsetom +02:00

        try {
            // Parsiramo dati string u Date objekat
            Date date = sdf.parse(dateTimeString);

            // Vraćamo Unix timestamp u sekundama
            return date.getTime() / 1000L; // Pretvaramo milisekunde u sekunde
        } catch (ParseException e) {
            e.printStackTrace();
        }


        // Vraćamo 0 ako dođe do greške
        return 0;
    }

    /**
     * Assume a live player. They are reached from the bridge's playStream and pauseStream.
     */
    public void pause() {
        player.pause();
    }
    public void play() {
        player.play();
    }
    /**
     * Synchronous counterpart of playMedia. It always rebuilds the player and plays the URL
     * through the HLS default factory.
     */
    public void playFromURL(String vodUrl) {
        if (vodUrl != null && (vodUrl.startsWith("http://") || vodUrl.startsWith("https://"))) {
            // Stop the player if it's currently playing any stream
            if (player != null) {
                player.setPlayWhenReady(false); // Pause playback
                player.stop(); // Stop the current stream
                player.clearMediaItems(); // Clear currently loaded media items
                player.release(); // Discard the player instance
                player = null;
            }

            // Reinitialize the player
            initializePlayer();

            // Create a new MediaItem with the new URL
            MediaItem mediaItem = MediaItem.fromUri(vodUrl);

            // Set the new media item to the player
            player.setMediaItem(mediaItem);

            // Manage player state
            player.addListener(new Player.Listener() {
                // One-shot listener: on the first READY it seeks to 0 and removes itself, so later
                // rebuffers don't jump back. On error it also removes itself, so a retried prepare
                // gets no seek to 0.
                @Override
                public void onPlaybackStateChanged(int state) {
                    if (state == Player.STATE_READY) {
                        player.seekTo(0); // Seek to beginning if needed
                        player.setPlayWhenReady(true); // Resume playback after seek
                        player.removeListener(this); // Remove listener to avoid further callbacks
                    }
                }

                @Override
                public void onPlayerError(@NonNull PlaybackException error) {
                    Log.e("PlayerFragment", "Error occurred: " + error.getMessage());
                    player.removeListener(this); // Remove listener to avoid repeated callbacks
                    retryPlayback();
                }
            });

            // Prepare the player with the new media item
            player.prepare();

            // Play the media
            player.setPlayWhenReady(true);
        } else {
            Log.e("PlayerFragment", "Nevalidan URL: " + vodUrl);
            Toast.makeText(getContext(), "Nevalidan URL", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Replaces the item on the existing player without rebuilding it and seeks to 0. It does
     * nothing when no player exists.
     */
    public void playEPG(String epgUrl,long startTime) {
        if (player != null) {
            MediaItem mediaItem = MediaItem.fromUri(epgUrl);
            player.setMediaItem(mediaItem);
            player.seekTo(0);
            player.setPlayWhenReady(true);
        }
        System.out.println(epgUrl);

    }

}
