/*
 * Plays live TV, catch-up and radio streams in an ExoPlayer that sits under a transparent WebView,
 * and the WebView page acts as the whole user interface. The page drives everything through the
 * WebAppInterface bridge, registered as "Android": it picks channels, seeks, reads device and
 * config data and opens other apps. onCreateView builds the player and WebView, starts a loopback
 * file server, loads a page chosen by whether a config is saved, and listens for network changes.
 * initializeAndPlayMedia and initializeAndPlayRadio rebuild the player each time and attach
 * listeners that handle retries, the error overlay and a stream clock read from the HLS playlist.
 * The player, the handler, retryCount, isPlaying and timeStr are shared by all paths, and every
 * handler.removeCallbacksAndMessages(null) call cancels all pending delayed work at once.
 */
package com.example.pixel2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerFragment extends Fragment {
    /**
     * errorContainer is the overlay that shows the no-signal and locked-channel texts through
     * errorContainerText, and radioContainer is shown only while a radio stream is ready.
     */
    FrameLayout errorContainer, radioContainer;
    TextView errorContainerText;
    /**
     * Used only by retryPlayback; the listener-driven retries use their own limit of two.
     */
    private static final int MAX_RETRY_COUNT = 12;
    /**
     * One shared SecureRandom, so generateOtp does not reseed a new generator on every call.
     */
    private static final SecureRandom OTP_RANDOM = new SecureRandom();
    private PowerManager.WakeLock wakeLock;
    /**
     * Built with no looper argument, so it posts to the looper of the thread that constructs the
     * fragment. The buffering watchdog, the stream-clock runnable and the delayed media start all
     * share it, which is why removeCallbacksAndMessages(null) cancels all of them together.
     */
    private Handler handler = new Handler();
    /**
     * Wall-clock start of the stream in epoch milliseconds, shifted into local time, as taken from
     * the playlist. It stays 0 until extractInitialTime succeeds, so the clock then shows only the
     * player position.
     */
    private long initialStreamTime = 0;
    /**
     * Gates the stream-clock runnable: the runnable reposts itself only while this is true, so
     * setting it false ends the loop at its next tick.
     */
    private boolean isPlaying = false;
    private Runnable updateTimeRunnable;
    /**
     * Shared by video and radio error handling. A successful STATE_READY in video playback resets
     * it to 0, and radio resets it only after its third failure.
     */
    private int retryCount = 0;
    private StyledPlayerView playerView;
    private WebView webView;
    /**
     * A single worker thread, so playlist downloads and the bridge's thread hops run one at a time
     * in the order they were submitted.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Last formatted stream time, as "yyyy-MM-dd HH:mm:ss" in UTC. getStreamTime returns it to the
     * page, and updateStreamTimeWithSeconds shifts it; it is null until the first clock tick.
     */
    private String timeStr;
    private MyHTTPD server;
    /**
     * epg is set true by PlayFromEPG and false by playChannel and playRadio.
     */
    private boolean catchup, epg;
    /**
     * The last video URL passed to initializeAndPlayMedia, reused when an error retry runs or when
     * the network comes back.
     */
    private String currentMediaUrl;
    private ExoPlayer player;
    /**
     * Marks playback started from the EPG. The STATE_READY handler then seeks to 0 and clears the
     * flag, and the buffering watchdog nudges the position forward instead of releasing the
     * player.
     */
    private boolean isFromEPG = false;
    /**
     * Sent to the page on resume together with currentRadioId. Each play path sets the other id to
     * -1, so the page can tell whether video or radio was last active.
     */
    private int currentChannelId = 1;

    private int currentRadioId = 1;

    private boolean currentCamera = false;
    private ConnectivityManager.NetworkCallback networkCallback;

    private ConnectivityManager connectivityManager;

    /**
     * Shared client used only for the version request; downloadPlaylistContent builds its own
     * client with short timeouts.
     */
    private OkHttpClient client = new OkHttpClient();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view references must be set before the init calls below, because initializePlayer
        // attaches the player to playerView and setupWebView configures webView.
        View view = inflater.inflate(R.layout.fragment_player, container, false);
        playerView = view.findViewById(R.id.playerview);
        webView = view.findViewById(R.id.webView);
        errorContainer = view.findViewById(R.id.error_container);
        radioContainer = view.findViewById(R.id.radio_container);
        errorContainerText = view.findViewById(R.id.error_text_view);

        // The WebView is set up after the player is created, because the bridge object receives
        // the player that exists at that moment.
        initializeWakeLock();
        initializePlayer();
        setupWebView();
        startLocalServer(view.getContext());
        String configStr = ConfigManager.getConfigFromSharedPreferences(getContext());
        if (configStr != null && !configStr.isEmpty()) {
            // A non-empty saved config loads the page root. A missing or empty config loads the
            // otp path instead, where the page can call requestOtp and later
            // insertUserConfigInSharedPref.
            webView.loadUrl("http://203.0.113.10/");
        } else {
            webView.loadUrl("http://203.0.113.10/otp");
        }

        // Focus goes to the WebView so remote or keyboard key events reach the page.
        webView.requestFocus();
        startNetworkCallback();
        return view;
    }


    /**
     * Fetches a JSON document on a plain thread so the network call stays off the main thread,
     * reads its "version" key and shows it in a toast on the UI thread. On a non-2xx response, an
     * I/O error or a JSON error, nothing is shown.
     */
    private void getVersionFromServer() {
        new Thread(() -> {
            try {
                Request request = new Request.Builder()
                        .url("http://192.168.2.16/version.json")
                        .build();

                okhttp3.Response response = client.newCall(request).execute();

                if (response.isSuccessful() && response.body() != null) {
                    String jsonData = response.body().string();
                    // getString throws JSONException if "version" is missing, and the catch below
                    // then handles it.
                    JSONObject jsonObject = new JSONObject(jsonData);
                    String version = jsonObject.getString("version");

                    getActivity().runOnUiThread(() -> {
                        Toast.makeText(getContext(), "Version: " + version, Toast.LENGTH_LONG).show();
                    });
                } else {
                    getActivity().runOnUiThread(() -> {
                    });
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                getActivity().runOnUiThread(() -> {
                });
            }
        }).start();
    }

    /**
     * Builds a small JSON string from the "config" preferences, using "N/A" for a missing userID
     * or androidID. The values are concatenated directly, so a quote inside a stored value would
     * end up in the output as it is.
     */
    public String getConfigFromSharedPreferences() {
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("config", Context.MODE_PRIVATE);
        String userID = sharedPreferences.getString("userID", "N/A");
        String androidID = sharedPreferences.getString("androidID", "N/A");
        Toast.makeText(getContext(), "USER ID" + userID, Toast.LENGTH_SHORT).show();
        return "{\"userID\":\"" + userID + "\", \"androidID\":\"" + androidID + "\"}";
    }


    /**
     * Watches the default network. When a network becomes available and the player has dropped to
     * STATE_IDLE after a stream was chosen, it hides the overlay and restarts currentMediaUrl.
     * Losing a network only shows a toast.
     */
    private void startNetworkCallback() {
        connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Network callbacks arrive on a ConnectivityManager thread, so the player and
                // views are touched only inside runOnUiThread.
                getActivity().runOnUiThread(() -> {
                    // Restart only if a stream was already chosen
                    if (player != null && player.getPlaybackState() == Player.STATE_IDLE && currentMediaUrl != null) {
                        Toast.makeText(getContext(), "Mre\u017ea je vra\u0107ena, ponovo pokre\u0107em player.", Toast.LENGTH_SHORT).show();
                        errorContainer.setVisibility(View.GONE);
                        initializeAndPlayMedia(currentMediaUrl);
                    }
                });
            }

            @Override
            public void onLost(Network network) {
                Toast.makeText(getContext(), "Mre\u017ea je izgubljena.", Toast.LENGTH_SHORT).show();
            }
        };
        // Registered in onCreateView and unregistered in onDestroyView, so each view instance
        // holds exactly one callback.
        connectivityManager.registerDefaultNetworkCallback(networkCallback);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The null checks cover a view destroyed before startNetworkCallback ran.
        if (connectivityManager != null && networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
        if (server != null) {
            // Stops the loopback file server started in onCreateView; onDestroyView runs again on
            // a later recreate, which starts a new server.
            server.stop();
        }
    }

    /**
     * Creates a partial wake lock, which keeps the CPU running but not the screen, without
     * acquiring it. onResume acquires it, and onPause and onDestroy release it when it is held.
     */
    private void initializeWakeLock() {
        PowerManager powerManager = (PowerManager) requireContext().getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakelockTag");
    }

    /**
     * Tears down any existing player completely and builds a fresh one. Every play path calls
     * this, so listeners from earlier streams leave with the old instance and are never carried
     * over.
     */
    private void initializePlayer() {
        if (player != null) {
            player.setPlayWhenReady(false);
            player.stop();
            player.clearMediaItems();
            player.release();
            player = null;
        }

        // Cross-protocol redirects are allowed, so an http URL that redirects to https, or the
        // reverse, still loads.
        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true);
        HlsMediaSource.Factory hlsMediaSourceFactory = new HlsMediaSource.Factory(dataSourceFactory);
        // Buffer settings in milliseconds: keep at least 3 s and at most 100 s buffered, start
        // playback once 3 s are buffered, and resume after a rebuffer once 3 s are back.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        3000,
                        100000,
                        3000,
                        3000
                )
                .build();
        // Inicijalizuj novi ExoPlayer
        player = new ExoPlayer.Builder(getContext())
                .setMediaSourceFactory(hlsMediaSourceFactory)
                .setTrackSelector(new DefaultTrackSelector(getContext()))
                .setLoadControl(loadControl)
                .build();
        // Screen-on is kept through the view while it shows this player; the partial wake lock
        // only keeps the CPU awake.
        playerView.setPlayer(player);
        playerView.setKeepScreenOn(true);


        // Each change in decoded video size is sent to the page as text such as "1920x1080"
        // through updateWebViewWithResolution.
        player.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onVideoSizeChanged(EventTime eventTime, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                String resolution = width + "x" + height;
                updateWebViewWithResolution(resolution);
                Log.d("PlayerFragment", "Promena veli\u010dine videa: " + resolution);
            }
        });
    }


    /**
     * Reads the fragment's current player; the bridge seek methods use this to compute relative
     * targets.
     */
    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    /**
     * A target at or below the reported duration is seeked to directly. A larger target jumps to
     * the default position, which for a live stream is the live edge. If seeking throws, playback
     * moves to the next item when there is one and otherwise stops.
     */
    public void seekToPosition(long position) {
        if (position <= player.getDuration()) {
            try {
                player.seekTo(position);
            } catch (Exception e) {
                // Handle the exception here, e.g., show an error message or log the error
                Toast.makeText(getContext(), "Do\u0161lo je do gre\u0161ke prilikom seek-a.", Toast.LENGTH_SHORT).show();
                Log.e("PlayerFragment", "Seek error: " + e.getMessage());

                // Optionally, you can reset the player or take other actions to recover
                if (player.hasNext()) {
                    player.seekToNext();
                } else {
                    player.stop();
                }
            }
        } else {
            player.seekToDefaultPosition();
        }
    }

    /**
     * Used by the bridge's livePosition to return to the default, live-edge position.
     */
    public void seekToDefaultPosition() {
        player.seekToDefaultPosition();
    }


    /**
     * Releases the player and nulls it without building a new one. The radio error path calls it
     * right before initializeAndPlayRadio, which rebuilds the player.
     */
    private void resetPlayer() {

        if (player != null) {
            player.setPlayWhenReady(false);
            player.stop();
            player.clearMediaItems();
            player.release();
            player = null;
        }

    }


    /**
     * Starts a video stream: it cancels pending handler work, fades the view out, rebuilds the
     * player, sets the source half a second later and attaches a listener. The listener runs a 25
     * s buffering watchdog, resets retries and fades the view in when ready, starts the stream
     * clock, and retries on errors. Callers reach it on the UI thread.
     */
    private void initializeAndPlayMedia(String videoUrl) {
        // Cancels the previous stream's watchdog, EPG nudging loop, clock ticks and any delayed
        // start, so none of them act on the new player.
        handler.removeCallbacksAndMessages(null);
        // The fade-out runs for 500 ms, matching the delayed media start below, so the old frame
        // is hidden before the new source begins; the STATE_READY handler fades the view back in.
        playerView.animate()
                .alpha(0f)
                .setDuration(500)
                .withEndAction(() -> playerView.setVisibility(View.INVISIBLE))
                .start();
        radioContainer.setVisibility(View.GONE);
        initialStreamTime = 0;
        currentMediaUrl = videoUrl;


        // On the UI thread runOnUiThread runs at once, so the new player already exists when
        // addListener below is called on it.
        getActivity().runOnUiThread(() -> {
            initializePlayer();
        });

        // The source is attached 500 ms later, once the fade-out has finished. buildMediaSource
        // picks HLS, DASH, SmoothStreaming or progressive loading from the URL suffix.
        handler.postDelayed(() -> {
            MediaSource mediaSource = buildMediaSource(Uri.parse(videoUrl));
            player.setMediaSource(mediaSource);
            player.prepare();
            player.setPlayWhenReady(true);
        }, 500);

        player.addListener(new Player.Listener() {
            // Set on STATE_BUFFERING and cleared on STATE_READY; the shown code only writes it.
            private boolean wasBuffering = false;

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                isPlaying = playbackState == Player.STATE_READY;
                switch (playbackState) {
                    case Player.STATE_BUFFERING:

                        wasBuffering = true;
                        // Pausing the clock while buffering keeps the displayed time from running
                        // ahead of the picture.
                        stopStreamTimeLogging();

                        // Watchdog: 25 s after buffering begins it checks whether the player is
                        // still buffering. STATE_READY clears all handler callbacks, so a stream
                        // that recovers in time cancels this check.
                        handler.postDelayed(() -> {
                            if (player.getPlaybackState() == Player.STATE_BUFFERING) {
                                errorContainer.setVisibility(View.VISIBLE);
                                errorContainerText.setText("Nema signala");

                                // A normal live stream stuck buffering has its player stopped and
                                // released, and the overlay stays on. For EPG playback the
                                // position is nudged forward instead.
                                if (!isFromEPG) {

                                    Toast.makeText(getContext(), "Buffering traje predugo, resetovanje playera.", Toast.LENGTH_SHORT).show();
                                    player.stop();
                                    player.clearMediaItems();
                                    player.release();

                                } else {
                                    // A one-element array lets the repeating runnable change the
                                    // step it adds: 100 ms on the first pass, 200 ms on the next,
                                    // then 300 ms, with a pass every 10 s.
                                    final int[] offset = {100};
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Postavi akciju na glavnom (UI) thread-u
                                            getActivity().runOnUiThread(() -> {
                                                seekToPosition(player.getCurrentPosition() + offset[0]);
                                            });

                                            // Povećaj vrednost offset za 100ms
                                            offset[0] += 100;

                                            // Ponovi proveru svakih 10 sekundi
                                            handler.postDelayed(this, 10000);
                                        }
                                    });
                                    getActivity().runOnUiThread(() ->
                                    {
                                        seekToPosition(player.getCurrentPosition() + 100);
                                    }
                                    );
                                }
                            }
                        }, 25000);
                        break;

                    // Ready means playback can proceed, so the retry budget is restored and the
                    // overlay is hidden.
                    case Player.STATE_READY:
                        retryCount = 0;
                        wasBuffering = false;
                        errorContainer.setVisibility(View.GONE);

                        // Clears the watchdog and any EPG nudging loop before the clock is started
                        // again right after.
                        handler.removeCallbacksAndMessages(null);
                        startStreamTimeLogging();
                        // For EPG playback the position is reset to 0, the start of the loaded
                        // window, once. The flag is then cleared so later READY events, for
                        // example after a seek, do not jump back.
                        if (isFromEPG) {
                            System.out.println("USAO U EPG" + player.getCurrentPosition());
                            getActivity().runOnUiThread(() -> {
                            });
                            getActivity().runOnUiThread(() ->
                            {
                                seekToPosition(0);
                            });

                            isFromEPG = false;
                            getActivity().runOnUiThread(() ->
                            {
                                player.setPlayWhenReady(true);
                            });

                        }
                        playerView.animate()
                                .alpha(1f)
                                .setDuration(100)
                                .withEndAction(() -> playerView.setVisibility(View.VISIBLE))
                                .start();

                        wasBuffering = false;

                        // The playlist is downloaded again on the worker thread to read its
                        // program date-time. If it is valid, the clock restarts with that base;
                        // otherwise the page shows a toast about invalid HLS content.
                        executorService.execute(() -> {
                            String playlistContent = downloadPlaylistContent(videoUrl);
                            if (playlistContent != null && isValidHlsStream(playlistContent)) {
                                initialStreamTime = extractInitialTime(playlistContent);
                                getActivity().runOnUiThread(() -> {
                                    startStreamTimeLogging();
                                });
                            } else {
                                getActivity().runOnUiThread(() -> {
                                    Toast.makeText(getContext(), "Nevalidan HLS sadr\u017eaj", Toast.LENGTH_SHORT).show();
                                });
                            }
                        });

                        // Foreground mode lets the player keep its decoders while it is idle.
                        player.setForegroundMode(true);
                        player.setPlayWhenReady(true);

                        break;

                    case Player.STATE_ENDED:
                        stopStreamTimeLogging();
                        break;
                    case Player.STATE_IDLE:
                        stopStreamTimeLogging();
                        break;
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                Toast.makeText(getContext(), "Playback ERROR", Toast.LENGTH_SHORT).show();
                // Clears the watchdog and clock so none of them act on the failed player during
                // the restart.
                handler.removeCallbacksAndMessages(null);
                retryCount++;
                if (retryCount <= 2) {
                    getActivity().runOnUiThread(() -> {
                        initializeAndPlayMedia(currentMediaUrl);
                    });
                    Toast.makeText(getContext(), "Poku\u0161avam ponovo... Poku\u0161aj " + retryCount, Toast.LENGTH_SHORT).show();
                } else {
                    errorContainer.setVisibility(View.VISIBLE);
                    errorContainerText.setText("Nema signala");
                    Toast.makeText(getContext(), "Poku\u0161avam ponovo... RESET " + retryCount, Toast.LENGTH_SHORT).show();
                }
            }
        });

        player.prepare();

    }

    /**
     * Starts a radio stream. It marks radio as the active mode by setting the channel id to -1,
     * rebuilds the player, sets the source at once without the video's fade or delay, and attaches
     * a listener that shows radioContainer while the stream is ready.
     */
    private void initializeAndPlayRadio(String radioUrl, int radioId) {
        initialStreamTime = 0;
        currentRadioId = radioId;
        currentChannelId = -1;
        // On the UI thread this runs immediately, so the setMediaSource below goes to the new
        // player.
        getActivity().runOnUiThread(() -> {
            initializePlayer();
        });

        MediaSource mediaSource = buildMediaSource(Uri.parse(radioUrl));
        player.setMediaSource(mediaSource);
        player.prepare();
        player.setPlayWhenReady(true);

        player.addListener(new Player.Listener() {
                               @Override
                               public void onPlaybackStateChanged(int playbackState) {
                                   isPlaying = playbackState == Player.STATE_READY;
                                   switch (playbackState) {
                                       case Player.STATE_BUFFERING:
                                           Log.d("PlayerFragment", "Player bufferuje.");
                                           stopStreamTimeLogging();
                                           break;

                                       case Player.STATE_READY:
                                           Log.d("PlayerFragment", "Player je spreman za reprodukciju.");
                                           player.setPlayWhenReady(true);
                                           radioContainer.setVisibility(View.VISIBLE);

                                           break;

                                       case Player.STATE_ENDED:
                                           Log.d("PlayerFragment", "Reprodukcija je zavr\u0161ena.");
                                           stopStreamTimeLogging();
                                           radioContainer.setVisibility(View.GONE);
                                           break;

                                       case Player.STATE_IDLE:
                                           Log.d("PlayerFragment", "Player je u stanju idle.");
                                           stopStreamTimeLogging();
                                           break;
                                   }
                               }

                               @Override
                               public void onPlayerError(PlaybackException error) {
                                   Toast.makeText(getContext(), "Playback ERROR", Toast.LENGTH_SHORT).show();
                                   handler.removeCallbacksAndMessages(null);
                                   retryCount++;
                                   if (retryCount <= 2) {
                                       getActivity().runOnUiThread(() -> {
                                           resetPlayer();
                                           initializeAndPlayRadio(radioUrl, radioId);
                                       });
                                       Toast.makeText(getContext(), "Poku\u0161avam ponovo... Poku\u0161aj " + retryCount, Toast.LENGTH_SHORT).show();
                                   } else {
                                       // maksimum pokušaja dostignut
                                       errorContainer.setVisibility(View.VISIBLE);
                                       errorContainerText.setText("Nema signala");
                                       Toast.makeText(getContext(), "Poku\u0161avam ponovo... RESET " + retryCount, Toast.LENGTH_SHORT).show();
                                       retryCount = 0;

                                   }
                               }

                           }
        );

    }

    /**
     * Finds the interface named wlan0 and formats its hardware address as upper-case hex pairs
     * joined by colons, for example six bytes giving "02:00:00:00:00:00". It returns a fixed
     * not-available text when the interface has no address, when there is no wlan0, or on any
     * exception.
     */
    public String getMacAddress() {
        try {
            // Inside WebAppInterface, calls to getMacAddress resolve to the bridge's own method of
            // that name, not to this one.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : interfaces) {
                if (!networkInterface.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = networkInterface.getHardwareAddress();
                if (macBytes == null) {
                    return "MAC adresa nije dostupna";
                }

                StringBuilder res = new StringBuilder();
                for (byte b : macBytes) {
                    res.append(String.format("%02X:", b));
                }

                // Each byte appends two hex digits and a colon, so the last colon is removed; for
                // six bytes that leaves 17 characters.
                if (res.length() > 0) {
                    res.deleteCharAt(res.length() - 1);
                }

                return res.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "MAC adresa nije dostupna";
    }

    /**
     * Picks the source type from the suffix of the URL's last path segment: .m3u8 gives HLS, .mpd
     * gives DASH, .ism gives SmoothStreaming, and anything else, including a URL without a path,
     * is loaded progressively. The query is not part of the path segment, so "live/mono.m3u8?t=1"
     * still counts as HLS.
     */
    private MediaSource buildMediaSource(Uri uri) {
        String lastPathSegment = uri.getLastPathSegment();
        DataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
        MediaSource mediaSource;

        if (lastPathSegment != null && lastPathSegment.endsWith(".m3u8")) {
            mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
        } else if (lastPathSegment != null && lastPathSegment.endsWith(".mpd")) {
            mediaSource = new DashMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
        } else if (lastPathSegment != null && lastPathSegment.endsWith(".ism")) {
            mediaSource = new SsMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
        } else {
            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
        }

        return mediaSource;
    }

    /**
     * Blocking GET with 5 s connect, read and write timeouts, so it must run off the main thread;
     * here it runs on the worker executor. A non-2xx status or an I/O failure is logged and
     * returns null.
     */
    private String downloadPlaylistContent(String url) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .build();

        try (okhttp3.Response response = client.newCall(request).execute()) {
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
     * An HLS playlist must begin with the #EXTM3U tag, so a null body or, for example, an HTML
     * error page is rejected.
     */
    private boolean isValidHlsStream(String playlistContent) {
        return playlistContent != null && playlistContent.startsWith("#EXTM3U");
    }

    /**
     * Shows the overlay and restarts the current player in place while retryCount is at most 12.
     * It does not increment retryCount itself, so the caller controls the count.
     */
    private void retryPlayback() {
        errorContainer.setVisibility(View.VISIBLE);

        if (retryCount <= MAX_RETRY_COUNT) {
            Toast.makeText(getContext(), "POKUSAJ", Toast.LENGTH_SHORT).show();

            Log.d("PlayerFragment", "Retrying playback... Attempt " + retryCount);

            if (player != null) {
                player.stop();
                player.prepare();
                player.setPlayWhenReady(true);
            }
        } else {
            Log.e("PlayerFragment", "Max retry attempts reached. Giving up.");
        }
    }

    private void resetRetryCount() {
        retryCount = 0;
    }

    /**
     * Configures the page host: JavaScript and DOM storage are on, the background is transparent
     * so video under it shows through, file-URL cross access and mixed content are off, and the
     * cache is bypassed so each load fetches fresh page files. Some settings are applied twice,
     * with the same values.
     */
    private void setupWebView() {
        WebSettings webSettings = webView.getSettings();
        WebView.setWebContentsDebuggingEnabled(false);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setWebViewClient(new CustomWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // The bridge is exposed to page script as window.Android; CustomWebViewClient's injected
        // script calls Android.onEPGReady by that name.
        webView.addJavascriptInterface(new WebAppInterface(getActivity(), webView, player, this), "Android");
    }

    /**
     * Checks in the page whether updateResolutionUI exists before calling it, so pages without it
     * only produce a log line. evaluateJavascript returns results JSON-encoded, so a boolean true
     * arrives as the string "true".
     */
    private void updateWebViewWithResolution(String resolution) {
        getActivity().runOnUiThread(() -> {
            webView.evaluateJavascript("typeof updateResolutionUI === 'function'", result -> {
                if (result.equals("true")) {
                    webView.evaluateJavascript("updateResolutionUI('" + resolution + "')", null);
                } else {
                    Log.d("PlayerFragment", "updateResolutionUI nije dostupna u trenutnom kontekstu.");
                }
            });
        });
    }

    // Six random digits
    public String generateOtp() {
        // nextInt(1000000) gives 0 to 999999, and %06d pads with leading zeros, so 4217 becomes
        // "004217".
        return String.format(Locale.US, "%06d", OTP_RANDOM.nextInt(1000000));
    }

    /**
     * Hides the WebView at the start of every page load. After the load it injects a listener for
     * the page's 'epgReady' event that calls onEPGReady, which shows and focuses the view, so the
     * page stays hidden until its script fires that event.
     */
    private static class CustomWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            view.setVisibility(View.GONE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            view.evaluateJavascript("" +
                    "(function() {" +
                    "document.addEventListener('epgReady', function() {" +
                    "  Android.onEPGReady();" +
                    "});" +
                    "})()", null);
        }
    }


    public class WebAppInterface {
        /**
         * Holds the player that existed when setupWebView ran; the playback calls below go through
         * the fragment's methods, which use the fragment's current player.
         */
        ExoPlayer player;
        Context mContext;
        WebView mWebView;

        PlayerFragment fragment;

        WebAppInterface(Context c, WebView webView, ExoPlayer player, PlayerFragment playerFragment) {
            mContext = c;
            mWebView = webView;
            this.player = player;
            fragment = playerFragment;
        }

        @JavascriptInterface
        public String getAndroidId() {
            Toast.makeText(mContext, "GET ANDROID ID ", Toast.LENGTH_SHORT).show();

            // Returns the device's Settings.Secure ANDROID_ID after a debug toast.
            return Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        @JavascriptInterface
        public String getCurrentDateTime() {
            // Gives the short weekday with day and month, then a comma and the 24-hour time, all
            // in the device's default locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE dd.MM.", Locale.getDefault());
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            Date currentDate = new Date();
            return dateFormat.format(currentDate) + "," + timeFormat.format(currentDate);
        }

        @JavascriptInterface
        public String getCurrentDateTimeForRadioScreen() {
            // Format za cijeli datum
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE dd.MM.yyyy", Locale.getDefault());
            // Format za samo vreme
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            Date currentDate = new Date();
            // Vrati string u formatu "Utorak 15.10.2024 16:00"
            return dateFormat.format(currentDate) + " " + timeFormat.format(currentDate);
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

        @JavascriptInterface
        public void onEPGReady() {
            ((Activity) mContext).runOnUiThread(() -> {
                mWebView.setVisibility(View.VISIBLE);
                mWebView.requestFocus();
            });

        }


        @JavascriptInterface
        public String requestOtp() {
            return fragment.generateOtp();
        }

        @JavascriptInterface
        public void playVOD(String vodUrl, String vodTitle) {
            Intent vodIntent = new Intent(getActivity(), VODActivity.class);
            vodIntent.putExtra("VOD_URL", vodUrl);
            vodIntent.putExtra("VOD_TITLE", vodTitle);
            mContext.startActivity(vodIntent);
        }

        /**
         * Same suffix rule as the fragment's buildMediaSource, except that a URL with no last path
         * segment throws IllegalArgumentException instead of falling back to progressive loading.
         */
        private MediaSource buildMediaSource(Uri uri) {
            String lastPathSegment = uri.getLastPathSegment();
            MediaSource mediaSource;
            if (lastPathSegment == null) {
                throw new IllegalArgumentException("URL mora imati ekstenziju fajla");
            }

            if (lastPathSegment.endsWith(".m3u8")) {
                mediaSource = new HlsMediaSource.Factory(new DefaultHttpDataSource.Factory()).createMediaSource(MediaItem.fromUri(uri));
            } else if (lastPathSegment.endsWith(".mpd")) {
                mediaSource = new DashMediaSource.Factory(new DefaultHttpDataSource.Factory()).createMediaSource(MediaItem.fromUri(uri));
            } else if (lastPathSegment.endsWith(".ism")) {
                mediaSource = new SsMediaSource.Factory(new DefaultHttpDataSource.Factory()).createMediaSource(MediaItem.fromUri(uri));
            } else {
                mediaSource = new ProgressiveMediaSource.Factory(new DefaultHttpDataSource.Factory()).createMediaSource(MediaItem.fromUri(uri));
            }

            return mediaSource;
        }


        @JavascriptInterface
        public void playChannel(String catchUrl, String EPGstartTime, int channelID, boolean isCatchUp) {
            currentChannelId = channelID;
            currentRadioId = -1;
            if (catchUrl != null && EPGstartTime != null) {
                ((Activity) mContext).runOnUiThread(() -> {
                    epg = false;
                    stopStreamTimeLogging();
                    errorContainer.setVisibility(View.GONE);


                    // Converts the EPG start to epoch seconds minus 20, or 0 if parsing fails, for
                    // use in the catch-up URL.
                    long startTimeSeconds = convertToUnixTimestamp(EPGstartTime);

                    // For catch-up, "mono.m3u8" becomes "mono-<seconds>-now.m3u8", for example
                    // "mono-1000-now.m3u8" for 1000 seconds. Live playback uses the URL unchanged,
                    // and a URL without "mono.m3u8" is left as it is.
                    String streamUrl = isCatchUp ? catchUrl.replace("mono.m3u8", "mono-" + startTimeSeconds + "-now.m3u8") : catchUrl;
                    // The hop through the worker thread and back posts the start as a new UI
                    // message, after any work already queued on the executor.
                    executorService.execute(() -> {
                        getActivity().runOnUiThread(() -> {
                            initializeAndPlayMedia(streamUrl);
                        });
                    });
                });
            } else {
                ((Activity) mContext).runOnUiThread(() -> {
                    epg = false;
                    stopStreamTimeLogging();
                    executorService.execute(() -> {
                        getActivity().runOnUiThread(() -> {
                            // Stops and releases the current player.
                            stop();
                        });
                    });
                    errorContainer.setVisibility(View.VISIBLE);
                    errorContainerText.setText("Kanal je zaklju\u010dan.");
                });
            }
        }


        @JavascriptInterface
        public void playRadio(String radioUrl, int radioId) {
            ((Activity) mContext).runOnUiThread(() -> {
                epg = false;
                stopStreamTimeLogging();
                executorService.execute(() -> {
                    getActivity().runOnUiThread(() -> {
                        initializeAndPlayRadio(radioUrl, radioId);
                    });
                });
            });

        }


        @JavascriptInterface
        public void insertUserConfigInSharedPref(String userId, String androidId) {
            ConfigManager.saveConfigToSharedPreferences(getContext(), userId, androidId);
            Toast.makeText(mContext, "UPISAO U CONFIG", Toast.LENGTH_SHORT).show();
        }


        @JavascriptInterface
        public void hideWebView() {
            ((Activity) mContext).runOnUiThread(() -> {
                mWebView.setVisibility(View.INVISIBLE);
            });
        }

        @JavascriptInterface
        public void showWebView() {
            ((Activity) mContext).runOnUiThread(() -> {
                mWebView.setVisibility(View.VISIBLE);
            });
        }

        @JavascriptInterface
        public void playStream() {
            getActivity().runOnUiThread(() ->
            {
                play();
            });

        }

        @JavascriptInterface
        public void pauseStream() {
            getActivity().runOnUiThread(() ->
            {
                pause();
            });
        }

        @JavascriptInterface
        public void seekBackward(int seconds) {
            handler.removeCallbacksAndMessages(null);
            getActivity().runOnUiThread(() -> {
                updateStreamTimeWithSeconds(-seconds);
            });
            getActivity().runOnUiThread(() ->
            {
                seekToPosition(getCurrentPosition() - seconds * 1000);
            });
        }

        @JavascriptInterface
        public void seekForward(int seconds) {
            // Prvo uklonite bilo kakve prethodne pozive
            handler.removeCallbacksAndMessages(null);

            // Pozovite funkciju za prilagođavanje vremena
            getActivity().runOnUiThread(() -> {
                updateStreamTimeWithSeconds(seconds);
            });

            getActivity().runOnUiThread(() ->
            {
                seekToPosition(getCurrentPosition() + seconds * 1000);
            });
        }

        @JavascriptInterface
        public String getStreamTime() {
            // May be null before the first clock tick.
            return timeStr;
        }

        @JavascriptInterface
        public void rewind(int time) {
            handler.removeCallbacksAndMessages(null);

            getActivity().runOnUiThread(() ->
            {
                seekToPosition(getCurrentPosition() - time * 1000);
            });
        }

        @JavascriptInterface
        public void livePosition() {
            handler.removeCallbacksAndMessages(null);
            getActivity().runOnUiThread(() ->
            {
                seekToDefaultPosition();
            });
        }

        @JavascriptInterface
        public void openKeyboardSettings() {
            Intent intent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
            getActivity().startActivity(intent);
        }

        @JavascriptInterface
        public void openSystemWindow() {
            getActivity().runOnUiThread(() ->
            {
                openSystemSettingsScreen();
            });
        }

        @JavascriptInterface
        public String openDeviceInfo() {
            // Returns the JSON array of name/value pairs built by showDeviceInfo.
            return fragment.showDeviceInfo();
        }

        @JavascriptInterface
        public void restartApp() {
            getActivity().finishAffinity();
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }

        @JavascriptInterface
        public String getConfigFromSharedPreferences() {
            Toast.makeText(getContext(), "GET CONFIG", Toast.LENGTH_SHORT).show();
            return ConfigManager.getConfigFromSharedPreferences(getContext());
        }

        @JavascriptInterface
        public void measureNetworkSpeedAndGetIP() {
            new Thread(() -> {
                HttpURLConnection connection = null;
                try {
                    // Ovde unesi URL sa kog želiš da meriš brzinu (zameni sa svojim URL-om ako je potrebno)
                    URL url = new URL("http://ipv4.download.thinkbroadband.com/5MB.zip");
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.110 Safari/537.3");

                    // Timing starts before the connection is opened, so connection setup and the
                    // response headers count toward the measured time.
                    long startTime = System.currentTimeMillis();
                    connection.setDoInput(true);
                    connection.setConnectTimeout(20000); // 20 sekundi za uspostavljanje konekcije
                    connection.setReadTimeout(30000);    // 30 sekundi za čitanje podataka

                    int responseCode = connection.getResponseCode();
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP error code: " + responseCode);
                    }

                    int fileSize = connection.getContentLength();
                    InputStream inputStream = new BufferedInputStream(connection.getInputStream());

                    // Buffer za čitanje podataka
                    byte[] buffer = new byte[1024];
                    // Reads and discards the body; only the elapsed time matters.
                    while (inputStream.read(buffer) != -1) {
                    }

                    long endTime = System.currentTimeMillis();
                    // Bytes go to MiB and are divided by seconds, then multiplied by 8 for
                    // megabits: 5,242,880 bytes in 4 s gives 1.25 MiB/s, shown as "10.00 Mbps".
                    double mbPerSecond = (fileSize / 1024.0 / 1024.0) / ((endTime - startTime) / 1000.0);
                    double mbpsSpeed = mbPerSecond * 8;

                    // Dobijanje IP adrese
                    String ipAddress = getIPAddress();

                    // Resolves to the bridge's own getMacAddress, which reads WifiManager, not the
                    // fragment's interface scan.
                    String macAddress = getMacAddress();

                    // Pozivanje JavaScript funkcije za brzinu i IP adresu
                    ((Activity) mContext).runOnUiThread(() -> {
                        String networkSpeed = String.format("%.2f", mbpsSpeed) + " Mbps"; // Brzina u Mbps
                        // The values are placed inside single-quoted JS string literals in the
                        // evaluated call.
                        webView.evaluateJavascript("window.updateNetworkInfo('" + networkSpeed + "', '" + ipAddress + "', '" + macAddress + "')", null);
                    });

                    inputStream.close();
                    connection.disconnect();

                } catch (Exception e) {
                    Log.e("NetworkSpeedTest", "Error measuring network speed", e);
                    String errorMessage = "Error measuring network speed: " + e.getMessage();
                    ((Activity) mContext).runOnUiThread(() -> {
                        // Možeš da pozoveš JS funkciju i za grešku, ukoliko želiš
                    });
                } finally {
                    // Runs on both paths, so the connection is also closed when the read fails.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }).start();
        }

        @JavascriptInterface
        public String getMacAddress() {
            // Returns the MAC address that WifiManager reports for the current connection.
            WifiManager wifiManager = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            return wifiInfo.getMacAddress();
        }

        @JavascriptInterface
        public void openYouTubeApp() {
            Intent intent = new Intent(Intent.ACTION_VIEW);

            // Postavite URI koji ukazuje na YouTube aplikaciju, ali koristite HTTP link da biste obezbedili otvaranje veb lokacije u slučaju neuspeha
            intent.setData(Uri.parse("https://www.youtube.com/"));

            // Pokušajte da otvorite URI eksplicitno sa YouTube aplikacijom
            intent.setPackage("com.google.android.youtube");

            // Pokušajte da proverite da li je aplikacija rukovalac ovog namerenja
            if (intent.resolveActivity(mContext.getPackageManager()) != null) {
                // Aktivirajte aplikaciju ako je prisutna
                startActivity(intent);
            } else {
                // Ako aplikacija nije pronađena, otvorite veb lokaciju u podrazumevanom pregledaču
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/"));
                startActivity(webIntent);
            }
        }


        @JavascriptInterface
        public void openMax() {
            try {
                // Otvori stranicu MAX aplikacije u Google Play prodavnici
                String marketURI = "market://details?id=com.wbd.stream";
                Uri uri = Uri.parse(marketURI);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setPackage("com.android.vending"); // Google Play Store paket

                // Proveravamo da li Google Play Store postoji
                if (intent.resolveActivity(mContext.getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    // Ako Google Play Store nije instaliran, otvori Google Play sajt
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store"));
                    startActivity(webIntent);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void openDisneyPlus() {
            try {
                // Otvori stranicu Disney+ aplikacije u Google Play prodavnici
                String marketURI = "market://details?id=com.disney.disneyplus";
                Uri uri = Uri.parse(marketURI);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setPackage("com.android.vending"); // Google Play Store paket

                // Proveravamo da li Google Play Store postoji
                if (intent.resolveActivity(mContext.getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    // Ako Google Play Store nije instaliran, otvori Google Play sajt
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store"));
                    startActivity(webIntent);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        @JavascriptInterface
        public void openNewActivity() {
            ((Activity) mContext).runOnUiThread(() -> {
                webView.clearCache(true); // Brišem keš
                webView.loadUrl("about:blank"); // Zaustavljamo učitavanje da bismo počistili WebView
            });
        }


        @JavascriptInterface
        public void openNetflix() {
            try {
                // Otvori stranicu Netflix aplikacije u Google Play prodavnici
                String marketURI = "market://details?id=com.netflix.mediaclient";
                Uri uri = Uri.parse(marketURI);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setPackage("com.android.vending"); // Google Play Store paket

                // Proveravamo da li Google Play Store postoji
                if (intent.resolveActivity(mContext.getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    // Ako Google Play Store nije instaliran, otvori Netflix stranicu na Google Play sajtu
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.netflix.mediaclient"));
                    startActivity(webIntent);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        @JavascriptInterface
        public void PlayFromEPG(String url) {
            System.out.println(url);
            ((Activity) mContext).runOnUiThread(() -> {
                executorService.execute(() -> {
                    epg = true;
                    currentRadioId = -1;
                    isFromEPG = true;

                    getActivity().runOnUiThread(() -> {
                        initializeAndPlayMedia(url);
                    });
                });
            });
        }
    }

    /**
     * Each tick adds the player position to initialStreamTime and formats the result into timeStr,
     * then reposts itself every 500 ms while isPlaying holds. For example, a base of 36,000,000 ms
     * plus a position of 5,000 ms shows "1970-01-01 10:00:05". Each call replaces
     * updateTimeRunnable, so stopStreamTimeLogging cancels only the latest loop.
     */
    private void startStreamTimeLogging() {
        errorContainer.setVisibility(View.GONE);
        updateTimeRunnable = new Runnable() {
            @Override
            public void run() {
                if (isPlaying) {
                    long currentPosition = player.getCurrentPosition();
                    long streamTime = initialStreamTime + currentPosition;
                    updateUIWithStreamTime(streamTime);
                    handler.postDelayed(this, 500);
                }
            }
        };
        // A 1 ms delay makes the first tick run on the next handler pass instead of inside the
        // caller.
        handler.postDelayed(updateTimeRunnable, 1);
    }

    private void stopStreamTimeLogging() {
        // Removes only the runnable currently in updateTimeRunnable; an earlier loop started by a
        // second start call keeps running until isPlaying is false.
        handler.removeCallbacks(updateTimeRunnable);

    }

    /**
     * Formats in UTC without converting. Because extractInitialTime already added the local
     * offset, the text reads as local wall-clock time.
     */
    private void updateUIWithStreamTime(long streamTime) {
        Date date = new Date(streamTime);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        timeStr = sdf.format(date);

        if (webView != null) {

            System.out.println(timeStr);
        }
    }


    /**
     * Starts the loopback file server; if binding fails, for example because the port is in use,
     * the error is only printed and the fragment runs without it.
     */
    private void startLocalServer(Context context) {
        server = new MyHTTPD(context);
        try {
            server.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the first #EXT-X-PROGRAM-DATE-TIME tag written exactly as date, 'T', time with
     * milliseconds and 'Z', parses it as UTC and adds the device's offset for that moment. It
     * returns 0 when no tag matches, for example a tag without milliseconds, or when parsing
     * fails.
     */
    private long extractInitialTime(String playlistContent) {

        Pattern pattern = Pattern.compile("#EXT-X-PROGRAM-DATE-TIME:(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}Z)");
        Matcher matcher = pattern.matcher(playlistContent);

        if (matcher.find()) {
            String initialTimeStr = matcher.group(1);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            Date initialDate;
            try {
                initialDate = sdf.parse(initialTimeStr);
                // In a zone at UTC+1 this adds 3,600,000 ms, so a tag at 09:00:00.000Z becomes a
                // value that updateUIWithStreamTime, which formats as UTC, shows as 10:00:00.
                long offset = TimeZone.getDefault().getOffset(initialDate.getTime());
                return initialDate.getTime() + offset;
            } catch (ParseException e) {
                Log.e("PlayerFragment", "Failed to parse date: " + e.getMessage());
            }
        }

        return 0;
    }

    /**
     * Stops playback and marks it not playing, which ends the clock loop. It also releases the
     * wake lock and clears all handler work, including the watchdog and any EPG nudging loop.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (player != null) {
            player.setPlayWhenReady(false);
            player.stop();
            isPlaying = false;
        }

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Re-prepares the stopped player and asks the page to replay through playChannelOnResume with
     * the last channel and radio ids, one of which is -1. The wake lock is acquired without a
     * timeout and held until onPause or onDestroy.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (player != null) {

            player.prepare();
            player.setPlayWhenReady(true);
            isPlaying = true;
            getActivity().runOnUiThread(() ->
            {
                webView.evaluateJavascript("playChannelOnResume(" + currentChannelId + "," + currentRadioId + ")", null);
            });
        }

        if (wakeLock != null) {
            wakeLock.acquire();
        }

    }


    /**
     * Releases the player and wake lock, clears the handler, and shuts down the executor so no
     * further tasks are accepted; tasks already queued still run.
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
    }

    /**
     * Parses fourteen digits (year to seconds), a space and a numeric zone such as "+0100", which
     * the pattern requires, into epoch seconds. It then subtracts 20, so a start at 1000 s gives
     * 980, and a parse failure returns 0.
     */
    private long convertToUnixTimestamp(String startTime) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+02:00"));
        try {
            Date date = dateFormat.parse(startTime);
            return (date.getTime() / 1000L) - 20;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 0;
    }


    /**
     * pause, stop and play act on the fragment's current player and expect it to be non-null. stop
     * also releases it, so it cannot be played again until a play path rebuilds it.
     */
    public void pause() {
        player.pause();
    }

    public void stop() {
        player.stop();
        player.release();
    }

    public void play() {

        player.play();
    }

    /**
     * Plays any http or https URL on a freshly built player. setMediaItem uses the player's HLS
     * media source factory, unlike buildMediaSource's suffix choice. Other schemes and null are
     * only logged.
     */
    public void playFromURL(String mediaUrl) {
        if (mediaUrl != null && (mediaUrl.startsWith("http://") || mediaUrl.startsWith("https://"))) {
            if (player != null) {
                player.setPlayWhenReady(false);
                player.stop();
                player.clearMediaItems();
                player.release();
                player = null; // očisti referencu na prethodni player
            }

            initializePlayer();

            MediaItem mediaItem = MediaItem.fromUri(mediaUrl);
            player.setMediaItem(mediaItem);

            player.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    if (state == Player.STATE_READY) {
                        player.setPlayWhenReady(true); // Pokreni playback
                    }
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    Toast.makeText(getContext(), "PLAYER ERROR", Toast.LENGTH_SHORT).show();
                }
            });

            player.prepare();
            player.setPlayWhenReady(true);
        } else {
            Log.e("PlayerFragment", "Nevalidan URL: " + mediaUrl);
        }
    }


    /**
     * Parses timeStr as UTC, shifts it by the given seconds and reformats it, so "… 12:00:00" with
     * -10 becomes "… 11:59:50". It returns early while no tick has set timeStr, and the next clock
     * tick overwrites the result from the player position.
     */
    public void updateStreamTimeWithSeconds(int seconds) {
        if (timeStr == null) {
            return;
        }
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            long currentTimeMillis = sdf.parse(timeStr).getTime();
            long newTimeMillis = currentTimeMillis + (seconds * 1000);

            timeStr = sdf.format(new Date(newTimeMillis));

            updateUIWithStreamTime(newTimeMillis);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * resolveActivity is checked first, so devices without a settings activity only log instead of
     * throwing.
     */
    public void openSystemSettingsScreen() {
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            getContext().startActivity(intent);
        } else {
            // Ako ne može da otvori sistemske postavke, samo se loguje greška
            Log.e("Settings", "Unable to open system settings screen.");
        }
    }

    /**
     * Returns a JSON array of {name, value} entries for manufacturer, model, Android release, SDK
     * level and ANDROID_ID, or a plain text message when the fragment has no context. device and
     * product are read but not included.
     */
    public String showDeviceInfo() {
        Context context = getContext();
        if (context == null) {
            return "Context is null";
        }

        // Dobijanje informacija o aparatu
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String device = Build.DEVICE;
        String product = Build.PRODUCT;
        String androidVersion = Build.VERSION.RELEASE;
        String sdkVersion = String.valueOf(Build.VERSION.SDK_INT);
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        JSONArray deviceInfoArray = new JSONArray();

        try {
            deviceInfoArray.put(new JSONObject().put("name", "Manufacturer:").put("value", manufacturer));
            deviceInfoArray.put(new JSONObject().put("name", "Model:").put("value", model));
            deviceInfoArray.put(new JSONObject().put("name", "Android Version:").put("value", androidVersion));
            deviceInfoArray.put(new JSONObject().put("name", "SDK Version:").put("value", sdkVersion));
            deviceInfoArray.put(new JSONObject().put("name", "Android ID:").put("value", androidId));

        } catch (Exception e) {
            e.printStackTrace();
        }


        // Vraćanje informacija kao JSON string
        return deviceInfoArray.toString();
    }

    /**
     * Returns the first non-loopback IPv4 address found while walking the interfaces in
     * enumeration order, or null when there is none or enumeration fails.
     */
    private String getIPAddress() {
        try {
            // Dohvata sve mrežne interfejse
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("IP Address", ex.toString());
        }
        return null;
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

            // The request URI is resolved against the files directory; isInsideFilesDir then
            // rejects paths like "/../x" whose canonical form leaves that directory.
            File file = new File(context.getFilesDir(), uri);
            if (file.exists() && !file.isDirectory() && isInsideFilesDir(file)) {
                try {
                    byte[] fileBytes;
                    // The whole file is read into memory so the response can carry an exact
                    // Content-Length.
                    try (FileInputStream fis = new FileInputStream(file); ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = fis.read(buffer)) != -1) {
                            baos.write(buffer, 0, len);
                        }
                        fileBytes = baos.toByteArray();
                    }

                    return newFixedLengthResponse(Response.Status.OK, getMimeType(uri), new ByteArrayInputStream(fileBytes), fileBytes.length);

                } catch (IOException e) {
                    return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Error reading file");
                }
            } else {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "File Not Found: " + uri);
            }
        }

        // Serves only files that resolve inside the app's files directory
        private boolean isInsideFilesDir(File file) {
            try {
                // The separator is appended so a sibling directory whose name only starts with the
                // same text, such as "files2", does not pass the prefix test.
                String root = context.getFilesDir().getCanonicalPath() + File.separator;
                return file.getCanonicalPath().startsWith(root);
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * Chooses the content type by extension, so WebView runs scripts and applies styles
         * correctly; unknown extensions are sent as text/plain.
         */
        private String getMimeType(String uri) {
            if (uri.endsWith(".html")) return "text/html";
            if (uri.endsWith(".js")) return "application/javascript";
            if (uri.endsWith(".css")) return "text/css";
            if (uri.endsWith(".png")) return "image/png";
            if (uri.endsWith(".jpg") || uri.endsWith(".jpeg")) return "image/jpeg";
            if (uri.endsWith(".json")) return "application/json";
            return "text/plain";
        }
    }

}
