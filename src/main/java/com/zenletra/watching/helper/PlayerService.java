/*
 * Runs a floating video player as a bound Android service: a WebView showing a bundled HTML page
 * sits in a system overlay window that the user can drag, tap into full screen, or drag to the
 * bottom edge to close. Commands arrive as app broadcasts through one receiver, as clicks and
 * touches on the overlay and as hardware-key callbacks, and the service turns them into
 * javascript: calls on the page. The page reports readiness, state, time and errors through a
 * JavaScript interface whose methods post messages to two main-thread handlers, which update the
 * seek bar, play icon, notification and playlist position. Repeat, shuffle, player mode, floating
 * size and the sleep timer are read from and written to the preferences object, and state changes
 * are announced back to the app with broadcasts.
 */
package com.zenletra.watching.helper;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenletra.watching.MainActivity;
import com.zenletra.watching.R;
import com.zenletra.watching.model.VideoObject;
import com.zenletra.watching.utils.HardwareReceiver;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import unnamed.PlaylistVideoLoader;
import unnamed.NotificationHelper;
import unnamed.WeakHandler;
import unnamed.AppPreferences;
import unnamed.TimeUtils;
import unnamed.PlaybackUtils;

/**
 * Implements the click, touch, seek-bar and hardware-key listener interfaces itself, so every
 * overlay widget and the key receiver report into this one object rather than into separate
 * listener classes.
 */
public class PlayerService extends Service implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener, HardwareReceiver.Listener {

    private WindowManager windowManager;
    private LayoutInflater layoutInflater;
    private LinearLayout floatingLayout, playerRoot;
    private RelativeLayout containerPlayer;
    private RelativeLayout layoutTopPlayer, layoutBottomPlayer, layoutCenterPlayer;
    private ImageView btnPausePlayPlayer, btnRepeat, btnShuffle, btnFullPlayer, btnBackPlayer, btnNextPlayer, btnPrevPlayer;
    private WebView webView;
    private TextView txtCurrentTime, txtTotalTime, txtTitleLandscape, txtAuthorLandscape;
    private SeekBar seekBarPlayer;
    private ProgressBar progressBarPlayer;
    private Context appContext;
    /**
     * Main-thread handler holding the service weakly: message 1 hides the controls, 4 plays the
     * next video, 6 shows the error toast and 9 reacts to the page being ready. Every place that
     * sends message 1 removes any pending one first, so only one auto-hide is ever queued.
     */
    private final Handler uiHandler = new ServiceHandler(this);

    public boolean isActive = false;
    private PlayerBinder binder = new PlayerBinder();
    private AppPreferences settings;
    private PlaylistVideoLoader history;

    /**
     * Pixel size of the floating window's player area; bindViews sets the default dimensions and
     * updateFloatingSize replaces them from the size preference before each floating layout.
     */
    int floatingWidth = 0;
    int floatingHeight = 0;
    DisplayMetrics displayMetrics;
    WindowManager.LayoutParams layoutParams;
    /**
     * Field initialisers run before initFloatingView, so this starts as null; onTouch points it at
     * layoutParams before every use, which makes it the same object, so drag moves change
     * layoutParams directly.
     */
    WindowManager.LayoutParams currentLayoutParams = layoutParams;

    private View viewRoot, viewTouch;

    //nhớ giá trị x và y đầu khi touch
    int touchStartX, touchStartY;
    /**
     * At ACTION_DOWN the window offset goes into touchStartX/Y and the finger's raw screen
     * position into these; each move adds the finger's travel to the stored offset.
     */
    float touchRawX, touchRawY;
    private boolean isFullScreen = false;
    private boolean isInitialized = false;
    private boolean isPlaying = false;
    private boolean isPlayerReady = false;
    private boolean isLandscape = false;
    private boolean isDialogShowing = false;
    /**
     * Time of the last ACTION_DOWN, compared at ACTION_UP against clickThresholdMillis to tell a
     * tap from a drag.
     */
    private long lastTouchTime;
    View viewBlack;
    /**
     * A down/up pair less than 200 ms apart counts as a tap, whatever distance the finger moved.
     */
    private static int clickThresholdMillis = 200;
    /**
     * Values handed to setPlayerMode: 0 for the floating window, 1 for full screen; the
     * INTENT_FLOAT_SHOW branch acts only when the stored mode is above 0.
     */
    private int normalMode = 0;
    private int fullMode = 1;

    /**
     * Replaced by each list-click broadcast; videoPosition indexes it and currentVideo holds the
     * entry last picked by playVideoAt.
     */
    private ArrayList<VideoObject> videoList = new ArrayList<VideoObject>();
    private int videoPosition = 0;
    private Random random = new Random();
    private VideoObject currentVideo = new VideoObject();

    /**
     * Last id sent to the page; onCurrentTimeChanged drops time reports unless the current video
     * still has this id.
     */
    private String currentYoutubeId = null;
    private boolean isMuted = false;
    /**
     * Duration in ms from the latest time report; it is 1000 until the page sends one, and it is
     * also the base the buffer percentage is scaled against.
     */
    private int totalTime = 1000;

    private boolean isControlsVisible = true;
    /**
     * Milliseconds the landscape controls stay up before message 1 hides them.
     */
    private int controlsHideDelay = 5000;
    /**
     * Set by playVideoAt and cleared by stopPlayback; refreshNotification posts nothing while it
     * is false.
     */
    private boolean isVideoLoaded = false;
    /**
     * Set when the screen turns off during playback so that the next refreshNotification uses
     * showNotification once instead of the playing/paused update.
     */
    private boolean isLockPending = false;
    private Thread sleepTimerThread;
    private NotificationHelper notification;
    HardwareReceiver hardwareReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        // onCreate already runs initPlayer before any bind, so this flag keeps a second overlay
        // window and a second receiver from being added.
        if (!isInitialized) {
            initPlayer();
        }
        return binder;
    }

    public Context getContext() {
        return getApplicationContext();
    }

    private void initPlayer() {
        appContext = getApplicationContext();
        // Order matters: settings and the key receiver exist before the window is built, and the
        // broadcast receiver is registered last because its branches use floatingLayout, the views
        // and settings.
        initServices();
        initFloatingView();
        registerActionReceiver();
        isInitialized = true;
    }

    private void initServices() {
        notification = new NotificationHelper(this);
        settings = new AppPreferences(this);
        history = new PlaylistVideoLoader(this);
        // Clears the stored current video and announces it, so listeners show nothing as playing
        // when the service starts.
        settings.setCurrentVideoId("");
        sendBroadcast(new Intent("action.mwave.INTENT_CURRENT_TRACK_PLAYING"));
        initHardwareReceiver();
    }

    private void initHardwareReceiver() {
        // The null check keeps the key receiver from being registered twice; onDestroy unregisters
        // it and sets it back to null.
        if (hardwareReceiver == null) {
            hardwareReceiver = new HardwareReceiver(this);
            hardwareReceiver.setListener(this);
            hardwareReceiver.register();
        }
    }

    /**
     * Writes the new size into the shared window params and pushes them to the window manager, so
     * floatingLayout must already have been added by initFloatingView.
     */
    private void resizeFloating(int w, int h) {
        layoutParams.width = w;
        layoutParams.height = h;
        windowManager.updateViewLayout(floatingLayout, layoutParams);
    }

    private void initFloatingView() {
        // The overlay created below starts at WRAP_CONTENT; FLAG_NOT_FOCUSABLE leaves key input
        // with the window behind it and FLAG_NOT_TOUCH_MODAL lets touches outside the overlay pass
        // through to other windows.
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Khởi tạo WindowManager
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, PlaybackUtils.windowType(), WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

        // Inflate thêm float view
        floatingLayout = (LinearLayout) layoutInflater.inflate(R.layout.player_layout, null);
        playerRoot = (LinearLayout) floatingLayout.findViewById(R.id.layout_root_player);
        playerRoot.setOnClickListener(this);

        // The window is added once here while hidden; the list-click broadcast makes it visible
        // and onDestroy removes it.
        floatingLayout.setVisibility(View.GONE);
        windowManager.addView(floatingLayout, layoutParams);
        bindViews(floatingLayout);
    }

    private void bindViews(View view) {
        viewRoot = view.findViewById(R.id.view_root);
        viewBlack = view.findViewById(R.id.view_black);
        containerPlayer = (RelativeLayout) view.findViewById(R.id.containerPlayer);
        progressBarPlayer = (ProgressBar) view.findViewById(R.id.progressBarPlayer);
        // The spinner shows from the start and is hidden only when the page reports the playing
        // state.
        progressBarPlayer.setVisibility(View.VISIBLE);

        layoutCenterPlayer = (RelativeLayout) view.findViewById(R.id.layout_center_player);
        // All control bars start hidden; showControls brings them up only in landscape full
        // screen.
        layoutCenterPlayer.setVisibility(View.GONE);

        layoutTopPlayer = (RelativeLayout) view.findViewById(R.id.layout_top_player);
        layoutBottomPlayer = (RelativeLayout) view.findViewById(R.id.layout_bottom_player);
        layoutTopPlayer.setVisibility(View.GONE);
        layoutBottomPlayer.setVisibility(View.GONE);

        view.findViewById(R.id.btn_close_player).setOnClickListener(this);

        btnBackPlayer = (ImageView) view.findViewById(R.id.btn_back_player);
        btnBackPlayer.setOnClickListener(this);

        btnShuffle = (ImageView) view.findViewById(R.id.btn_shuffle);
        btnShuffle.setOnClickListener(this);

        btnRepeat = (ImageView) view.findViewById(R.id.btn_repeat);
        btnRepeat.setOnClickListener(this);

        btnPrevPlayer = (ImageView) view.findViewById(R.id.btn_prev_player);
        btnPrevPlayer.setOnClickListener(this);

        btnNextPlayer = (ImageView) view.findViewById(R.id.btn_next_player);
        btnNextPlayer.setOnClickListener(this);

        btnPausePlayPlayer = (ImageView) view.findViewById(R.id.btn_pause_play_player);
        btnPausePlayPlayer.setOnClickListener(this);

        btnFullPlayer = (ImageView) view.findViewById(R.id.btn_full_player);
        btnFullPlayer.setOnClickListener(this);

        seekBarPlayer = (SeekBar) view.findViewById(R.id.seekbar_player);
        seekBarPlayer.setOnSeekBarChangeListener(this);

        txtCurrentTime = (TextView) view.findViewById(R.id.txt_current_time);
        txtTotalTime = (TextView) view.findViewById(R.id.txt_total_time);
        txtTitleLandscape = (TextView) view.findViewById(R.id.txt_title_landscape);
        txtAuthorLandscape = (TextView) view.findViewById(R.id.txt_author_landscape);

        //Lấy size của floating
        floatingWidth = getResources().getDimensionPixelSize(R.dimen.floating_drag_width);
        // Default floating size; updateLayoutForOrientation replaces it from the size preference
        // each time the floating layout is applied.
        floatingHeight = getResources().getDimensionPixelSize(R.dimen.floating_drag_height);

        setupWebView(view);
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    private void setupWebView(View view) {
        viewTouch = view.findViewById(R.id.viewTouch);
        webView = (WebView) view.findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        // JavaScript must be on because every player command is a javascript: URL and the page
        // reports back through the interface added below.
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Lifting the user-gesture requirement lets loadVideo and playVideoJs start media from
        // code without a tap inside the page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }

        settings.setDomStorageEnabled(true);

        // Wide viewport with overview mode makes the page lay out to the WebView's width instead
        // of a desktop-sized viewport.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        //Plugin
        settings.setPluginState(WebSettings.PluginState.ON);

        //WebView Client
        webView.setWebViewClient(new PlayerWebViewClient());

        //JavaScript interface and Chrome Client
        webView.addJavascriptInterface(new PlayerJsInterface(this), "PlayerJavaInterface");
        // The interface is exposed to page scripts as PlayerJavaInterface; the chrome client
        // supplies a fallback video poster.
        webView.setWebChromeClient(new PlayerWebChromeClient());

        //Touch
        viewTouch.setOnClickListener(this);

        //Touch For On Click
        viewTouch.setOnTouchListener(this);
    }

    private void loadPlayerPage() {
        // Using the https youtube.com base URL gives the inline HTML that origin, so relative
        // references in the page resolve against it.
        webView.loadDataWithBaseURL("https://www.youtube.com", readPlayerHtml(), "text/html", "utf-8", null);
    }

    /**
     * Reads the raw player resource line by line and joins the lines with a newline after each;
     * any exception is printed and an empty page is returned instead.
     */
    private String readPlayerHtml() {
        try {
            //Đọc file player.html
            InputStream is = getResources().openRawResource(R.raw.player);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
            StringBuilder builder = new StringBuilder();
            while (true) {
                String nextLine = reader.readLine();
                if (nextLine == null) {
                    break;
                }
                builder.append(nextLine);
                builder.append("\n");
            }
            is.close();
            return builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * isPlaying set here is what togglePlayPause, onScreenOff, refreshNotification and the
     * ads-hide branch read, so it changes only when the page reports a state.
     */
    private void updatePlayButton(boolean playing) {
        if (!playing){
            isPlaying = false;
        }
        else {
            isPlaying = true;
        }
        updatePlayIcon();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Builds the overlay, WebView and receiver as soon as the service is created, before any
        // bind arrives.
        initPlayer();
    }

    //Broadcast Receiver for player actions
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        // Dispatches every action registered in registerActionReceiver by comparing the action
        // string; actions without a branch here are ignored.
        @SuppressLint("LongLogTag")
        @Override
        public void onReceive(Context mContext, Intent intent) {
            String action = intent.getAction();
            if ("action.mwave.ACTION_ITEM_LISTVIEW_CLICKED".equals(action)) {
                // The player-showing flag is set only while the app reports itself as open.
                if (settings.isAppOpen()) {
                    settings.setPlayerShowing(true);
                }

                // The page is loaded only until it reports ready; after that the same WebView is
                // reused and only new video ids are sent.
                if (!isPlayerReady) {
                    loadPlayerPage();
                }
                //Play video
                if (getContext() != null) {

                    //Show floating view
                    floatingLayout.setVisibility(View.VISIBLE);

                    // The list and start index come from the intent extras; a missing list leaves
                    // videoList null, and playVideoAt then returns without playing anything.
                    videoList = intent.getParcelableArrayListExtra("videoLists");
                    // This local shadows the field; playVideoAt stores the index into the field
                    // itself once it accepts it.
                    int videoPosition = intent.getIntExtra("videoPosition", 0);

                    playVideoAt(videoPosition);

                    //Update layout
                    updateLayoutForOrientation();
                }
            } else if ("action.mwave.ACTION_MEDIA_BUFFERING_UPDATED".equals(action)) {
                // Buffered amount as a percentage, scaled to milliseconds by updateBufferProgress.
                int currentBuffer = intent.getIntExtra("percen", 0);
                updateBufferProgress(currentBuffer);
            } else if ("action.mwave.INTENT_FLOAT_SHOW".equals(action)) {
                // Acts only in full screen; in landscape it leaves full screen and lays the window
                // out again 100 ms later, after onReceive has returned.
                if (settings.getPlayerMode() > normalMode) {
                    if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        //Tắt chế độ FullScreen
                        sendFullScreenBroadcast(false);

                        //Lưu isFull =0.
                        settings.setPlayerMode(normalMode);

                        //Đưa biến isFType về false.
                        isFullScreen = false;
                        settings.setFullType(false);

                        //Lệnh đổi màu StatusBar khi thoát fullscreen
                        sendBroadcast(new Intent("action.mwave.INTENT_CHANGE_STATUSBAR_COLOR"));
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                //Update Layout Floating.
                                updateLayoutForOrientation();
                            }
                        }, 100);
                    }
                    // Sent whenever the player was in full screen, in either orientation.
                    sendBroadcast(new Intent("action.mwave.INTENT_SHOW_ADS_BACK_PLAYER"));
                }
            } else if ("action.mwave.ACTION_PLAY_NEXT_VIDEO".equals(action)) {
                //Play Next Video
                playNext();
            } else if ("action.mwave.ACTION_PLAY_BACK_VIDEO".equals(action)) {
                //Play Back Video
                playPrevious();
            } else if ("action.mwave.notification.play.pause".equals(action)) {
                //Play/Pause Video
                togglePlayPause();
            } else if ("action.mwave.ACTION_NOTIFICATION_CLOSE".equals(action)) {
                //Stop Video
                stopPlayback(settings.isAppOpen());
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                //SCREEN OFF
                onScreenOff();
            } else if ("action.mwave.ACTION_SHOW_MESSAGE".equals(action)) {
                // Shows the two extras joined by a space.
                String title = intent.getStringExtra("show");
                String artist = intent.getStringExtra("name");
                showToast(title + " " + artist);
            } else if ("action.mwave.ACTION_MEDIA_WAITING_FOR_LOADING".equals(action)) {
                // The spinner stays until the page reports the playing state.
                progressBarPlayer.setVisibility(View.VISIBLE);
            } else if ("action.mwave.ACTION_PLAY_THIS_POSITION".equals(action)) {
                // Plays the given index of the current list; -1 and the list size wrap only under
                // repeat-all, as playVideoAt describes.
                videoPosition = intent.getIntExtra("videoPosition", 0);
                playVideoAt(videoPosition);
            } else if (action.equals("action.mwave.INTENT_SLEEP_TIMER_END")) {
                //Finish count down
                onSleepTimerEnd();
            } else if (action.equals("action.mwave.INTENT_SLEEP_TIMER_CLOSE_APP")) {
                //Finish TIMER then close app.
                stopPlayback(false);
            } else if (action.equals("action.mwave.INTENT_SLEEP_TIMER_START")) {
                //Start count down
                startSleepTimer();
            } else if ("action.mwave.INTENT_SHOW_FLOATING_AFTER_ADS_CLOSE".equals(action)) {
                //Show Floating After Ads Close.
                if (isHiddenForAds) {
                    // Playback resumes only when the overlay was hidden by the ads-hide branch;
                    // the flag is cleared either way.
                    playVideoJs();
                    floatingLayout.setVisibility(View.VISIBLE);
                }
                isHiddenForAds = false;
            } else if ("action.mwave.INTENT_HIDE_FLOATING_FOR_SHOW_ADS".equals(action)) {
                //Hide Floating For Show Ads.
                if (isPlaying) {
                    // Pauses only what is playing, then hides the overlay and remembers that it
                    // did so.
                    pauseVideoJs();
                }
                isHiddenForAds = true;
                floatingLayout.setVisibility(View.GONE);
            } else if ("action.mwave.INTENT_PLAYER_SIZE_CHANGED".equals(action)) {
                //Change Player Size
                updateLayoutForOrientation();
            }
        }
    };

    /**
     * Set by the ads-hide branch and read by the ads-show branch to decide whether to resume and
     * re-show the overlay.
     */
    private boolean isHiddenForAds = false;

    /**
     * Tells the app to enter or leave full screen; the value travels in the boolean extra full.
     */
    private void sendFullScreenBroadcast(boolean isFullScreen) {
        Intent intent = new Intent("action.mwave.INTENT_CHANGE_FULL_SCREEN");
        intent.putExtra("full", isFullScreen);
        sendBroadcast(intent);
    }

    /**
     * Thin wrapper also used by message 4 and by the ended state, so all next/previous requests
     * take the same repeat and shuffle rules.
     */
    private void playPrevious() {
        playPreviousVideo();
    }

    private void playNext() {
        playNextVideo();
    }

    /**
     * Progress is not pushed while the thumb is dragged; the seek is sent only when the drag ends.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar.getId() == R.id.seekbar_player) {
            // Seek bar units are milliseconds because its max is set from totalTime, so the
            // progress goes to seekToMillis, which truncates to whole seconds: 75999 ms seeks to
            // 75 s. The spinner shows until the page reports the next state.
            txtCurrentTime.setText(TimeUtils.formatTime(seekBar.getProgress()));
            //Seek to by ms
            seekToMillis(seekBar.getProgress());
            seekBarPlayer.setProgress(seekBar.getProgress());
            progressBarPlayer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Both names now refer to the same params object, so edits below move the actual overlay
        // window.
        currentLayoutParams = layoutParams;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchTime = System.currentTimeMillis();
                if (!isFullScreen) {
                    // The delete target is shown only in floating mode; full screen drags never
                    // offer closing.
                    sendBroadcast(new Intent("action.mwave.INTENT_SHOW_DELETE_FLOATING"));
                }

                //remember the X and Y position when the touch is pressed
                touchStartX = currentLayoutParams.x;
                touchStartY = currentLayoutParams.y;

                touchRawX = event.getRawX();
                touchRawY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                if (!isFullScreen) {
                    sendBroadcast(new Intent("action.mwave.INTENT_HIDDEN_DELETE_FLOATING"));
                    // Set during ACTION_MOVE when the window reached the bottom zone; releasing
                    // there stops playback, which hides the overlay if the app is open or closes
                    // the service otherwise.
                    if (isOverBottom) {
                        stopPlayback(settings.isAppOpen());
                        isOverBottom = false;
                    }
                }

                if (!isFullScreen) {
                    // A tap in floating mode goes full screen when the app is open, or opens
                    // MainActivity with the full-type flag when it is not. In full screen, a tap
                    // toggles the control bars instead.
                    if (System.currentTimeMillis() - lastTouchTime < clickThresholdMillis) {
                        if (settings.isAppOpen()) {
                            isFullScreen = true;
                            sendFullScreenBroadcast(true);
                        } else {
                            //Open MainActivity
                            settings.setFullType(true);
                            sendBroadcast(new Intent("action.mwave.INTENT_CHANGE_STATUSBAR_COLOR"));
                            openMainActivity();
                        }
                    }
                } else {
                    if (!isControlsVisible) {
                        showControls();
                    } else {
                        hideControls();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                //Calculate the X and Y coordinates of the view
                currentLayoutParams.x = touchStartX + (int) (event.getRawX() - touchRawX);
                // New offset is the start offset plus the finger's travel, e.g. start y 100 and a
                // finger moved from raw y 500 to 650 gives y 250.
                currentLayoutParams.y = touchStartY + (int) (event.getRawY() - touchRawY);

                //update the layout with new X & Y coordinate
                windowManager.updateViewLayout(floatingLayout, currentLayoutParams);

                //Xét điều kiện khi video ở vị trí thấp nhất của màn hình
                int halfHeightPhone = displayMetrics.heightPixels / 2;
                // With the window centred, y = bottomPhone puts the view's bottom at the screen's
                // bottom. Example: a 1920 px screen and a 400 px view give 960 - 200 = 760.
                int bottomPhone = halfHeightPhone - v.getHeight() / 2;
                // Anything within 80 dp above that line counts as the bottom zone: with xdpi 320
                // that is 160 px, so in the example y from 600 up snaps to 760. The clamped y is
                // stored in the params and applied by the next updateViewLayout call.
                if (currentLayoutParams.y > 0 && currentLayoutParams.y >= bottomPhone - dpToPx(80)) {
                    currentLayoutParams.y = bottomPhone;
                    if (!isFullScreen) {
                        sendBroadcast(new Intent("action.mwave.INTENT_MOVE_TO_FLOATING_BOTTOM"));
                        isOverBottom = true;
                    }
                } else if (currentLayoutParams.y > 0 && currentLayoutParams.y < bottomPhone - dpToPx(80)) {
                    if (!isFullScreen) {
                        sendBroadcast(new Intent("action.mwave.INTENT_REMOVE_TO_FLOATING_BOTTOM"));
                        isOverBottom = false;
                    }
                }
                break;
        }
        // Returning false leaves the event unconsumed, so viewTouch's click listener also runs;
        // onClick has no case for viewTouch, so nothing more happens there.
        return false;
    }

    /**
     * True while the dragged window sits in the bottom zone; read and cleared at ACTION_UP.
     */
    boolean isOverBottom = false;

    /**
     * Scales by horizontal dpi over the 160 dpi baseline, e.g. 80 dp at xdpi 320 gives 160 px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * With true the overlay is only hidden and the service keeps running; with false the service
     * stops itself. Both paths stop the page's video, cancel the notification and clear the
     * current video id.
     */
    private void stopPlayback(boolean isCloseSong) {
        isVideoLoaded = false;
        // Re-centres the window so the next video opens in the middle rather than where it was
        // dragged.
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.x = 0;
        layoutParams.y = 0;
        windowManager.updateViewLayout(floatingLayout, layoutParams);

        //Đưa biến isFType về false.
        settings.setFullType(false);
        if (isCloseSong) {
            //Hidden Floating view.
            floatingLayout.setVisibility(View.GONE);
        } else {
            //Close
            closeService();
        }
        settings.setPlayerShowing(false);
        haltPlayback();
        cancelNotification();

        // Announces that nothing is playing so listeners can clear their playing marker.
        settings.setCurrentVideoId("");
        sendBroadcast(new Intent("action.mwave.INTENT_CURRENT_TRACK_PLAYING"));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Configuration changes can arrive before initPlayer has built the views, so the layout is
        // redone only after it has.
        if (isInitialized) {
            updateLayoutForOrientation();
        }
    }

    /**
     * Reports the current full-screen flag to the app in the isScreen extra on every layout pass.
     */
    private void sendScreenBroadcast(boolean isFull) {
        Intent intent = new Intent("action.mwave.INTENT_IS_SCREEN");
        intent.putExtra("isScreen", isFull);
        sendBroadcast(intent);
    }

    /**
     * Picks one of three layouts from isFullScreen and the current orientation: full screen
     * landscape, full screen portrait, or the small floating window. Display metrics are read
     * again each time so the sizes match the rotation in effect.
     */
    private void updateLayoutForOrientation() {
        displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) playerRoot.getLayoutParams();
        int screenHeight = displayMetrics.heightPixels;
        int screenWidth = displayMetrics.widthPixels;
        sendScreenBroadcast(isFullScreen);
        if (isFullScreen) {
            // Failures while resizing the full-screen layout are printed and the layout is left as
            // far as it got.
            try {
                //Sau đó update lại width height của phần tử view player
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.MATCH_PARENT;
                params.setMargins(0, 0, 0, 0);
                settings.setPlayerMode(fullMode);

                if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // Landscape full screen: controls appear with an auto-hide timer, the window
                    // covers the whole display and the player container fills it.
                    showControls();
                    isLandscape = true;

                    //Set size full floating
                    resizeFloating(screenWidth, screenHeight);
                    uiHandler.removeMessages(1);
                    uiHandler.sendEmptyMessageDelayed(1, controlsHideDelay);


                    ViewGroup.LayoutParams containerParams = containerPlayer.getLayoutParams();
                    containerParams.height = WindowManager.LayoutParams.MATCH_PARENT;
                    containerParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                    containerPlayer.setLayoutParams(containerParams);

                    //Show title
                    txtTitleLandscape.setVisibility(View.VISIBLE);
                } else {
                    // Portrait full screen: the window stops short of the status bar and the
                    // player container gets the height PlaybackUtils computes from the screen
                    // width.
                    isLandscape = false;
                    hideControls();

                    //Set size full floating
                    resizeFloating(screenWidth, screenHeight - PlaybackUtils.getStatusBarHeight(getContext()));

                    ViewGroup.LayoutParams containerParams = containerPlayer.getLayoutParams();
                    containerParams.height = PlaybackUtils.getPlayerHeight(screenWidth);
                    containerParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                    containerPlayer.setLayoutParams(containerParams);

                    //Hide title
                    txtTitleLandscape.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Floating mode: the window wraps its content and the controls are hidden without
            // animation, so the small player shows video only.
            isLandscape = false;
            hideControls();

            //Đưa biến isFType về false.
            settings.setPlayerMode(normalMode);

            //Set size floating
            resizeFloating(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

            //Hide view
            isControlsVisible = false;
            // Drops any pending auto-hide so it cannot fire after the controls are already hidden.
            uiHandler.removeMessages(1);
            layoutTopPlayer.setVisibility(View.GONE);
            layoutCenterPlayer.setVisibility(View.GONE);
            layoutBottomPlayer.setVisibility(View.GONE);
            txtTitleLandscape.setVisibility(View.GONE);

            ViewGroup.LayoutParams containerParams = containerPlayer.getLayoutParams();
            containerParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            containerParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            containerPlayer.setLayoutParams(containerParams);

            // Reloads the preferred floating size before it is applied to playerRoot just below.
            updateFloatingSize();

            //Update lại width height của phần tử
            params = new LinearLayout.LayoutParams(floatingWidth, floatingHeight);
            // A new params object replaces the one fetched above, which the full-screen branch had
            // set to MATCH_PARENT with zero margins.
            playerRoot.setLayoutParams(params);

        }
    }

    /**
     * Several registered actions, including screen-on and seek-bar updates, have no branch in the
     * receiver and are ignored there.
     */
    public void registerActionReceiver() {
        IntentFilter iF = new IntentFilter();
        iF.addAction("action.mwave.ACTION_MEDIA_READY_TO_PLAY");
        iF.addAction("action.mwave.ACTION_MEDIA_WAITING_FOR_LOADING");
        iF.addAction("action.mwave.ACTION_UPDATE_SEEKBAR");
        iF.addAction("action.mwave.ACTION_MEDIA_BUFFERING_UPDATED");
        iF.addAction("action.mwave.ACTION_ITEM_LISTVIEW_CLICKED");
        iF.addAction("action.mwave.INTENT_FLOAT_SHOW");
        iF.addAction("action.mwave.ACTION_PLAY_NEXT_VIDEO");
        iF.addAction("action.mwave.ACTION_PLAY_BACK_VIDEO");
        iF.addAction("action.mwave.notification.play.pause");
        iF.addAction("action.mwave.ACTION_NOTIFICATION_CLOSE");
        iF.addAction("action.mwave.ACTION_SHOW_MESSAGE");
        iF.addAction("action.mwave.INTENT_VOLUME_CHANGE");
        iF.addAction("action.mwave.ACTION_PLAY_THIS_POSITION");
        iF.addAction("action.mwave.INTENT_SLEEP_TIMER_END");
        iF.addAction("action.mwave.INTENT_SLEEP_TIMER_START");
        iF.addAction("action.mwave.INTENT_SLEEP_TIMER_CLOSE_APP");
        iF.addAction("action.mwave.INTENT_PLAYER_SIZE_CHANGED");
        iF.addAction("action.mwave.ACTION_REFESH_BOOKMARKS");
        iF.addAction("action.mwave.INTENT_HIDE_FLOATING_FOR_SHOW_ADS");
        iF.addAction("action.mwave.INTENT_SHOW_FLOATING_AFTER_ADS_CLOSE");
        iF.addAction(Intent.ACTION_SCREEN_ON);
        iF.addAction(Intent.ACTION_SCREEN_OFF);
        // On API 33 and above the receiver is registered as not exported, so only broadcasts from
        // this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(actionReceiver, iF, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(actionReceiver, iF);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops playback through the close path first, then releases the receiver, window,
        // notification, key receiver and sleep-timer callbacks.
        stopPlayback(false);
        try {
            if (actionReceiver != null) {
                unregisterReceiver(actionReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //Bỏ Floating khi Destroy Service.
        if (floatingLayout != null) {
            // The overlay must be removed from the window manager explicitly; it is not tied to
            // any activity.
            windowManager.removeView(floatingLayout);
        }
        stopService(new Intent(this, ServiceFloating.class));
        settings.setPlayerShowing(false);
        cancelNotification();
        hardwareReceiver.unregister();
        hardwareReceiver = null;
        // Clears the countdown runnable so it does not keep posting after the service is gone.
        sleepHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Play icon while paused or stopped, pause icon while playing.
     */
    private void updatePlayIcon() {
        if (!isPlaying) {
            btnPausePlayPlayer.setImageResource(R.drawable.ic_play_circle_outline_68dp);
        } else {
            btnPausePlayPlayer.setImageResource(R.drawable.ic_pause_circle_outline_68dp);
        }
    }

    /**
     * Preference values 0 to 3 pick small, default, medium and large dimensions; any other value
     * leaves the current size in place.
     */
    private void updateFloatingSize() {
        if (settings.getFloatingSize() == 0) {
            floatingWidth = getResources().getDimensionPixelSize(R.dimen.floating_drag_width_small);
            floatingHeight = getResources().getDimensionPixelSize(R.dimen.floating_drag_height_small);
        } else if (settings.getFloatingSize() == 1) {
            floatingWidth = getResources().getDimensionPixelSize(R.dimen.floating_drag_width);
            floatingHeight = getResources().getDimensionPixelSize(R.dimen.floating_drag_height);
        } else if (settings.getFloatingSize() == 2) {
            floatingWidth = getResources().getDimensionPixelSize(R.dimen.floating_drag_width_medium);
            floatingHeight = getResources().getDimensionPixelSize(R.dimen.floating_drag_height_medium);
        } else if (settings.getFloatingSize() == 3) {
            floatingWidth = getResources().getDimensionPixelSize(R.dimen.floating_drag_width_large);
            floatingHeight = getResources().getDimensionPixelSize(R.dimen.floating_drag_height_large);
        }
    }

    public void showToast(String text) {
        // Uses the application context because the service has no activity window for the toast.
        Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shown unless the user chose not to see it again; the dialog is built on the application
     * context and given an overlay window type so it can appear from a service.
     */
    private void showLockScreenDialog() {
        if (!settings.isLockScreenDialogDisabled()) {
            // This flag keeps dialogs from stacking when the screen turns off repeatedly; both
            // buttons clear it.
            if (!isDialogShowing) {
                isDialogShowing = true;
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(appContext, R.style.AppCompatAlertDialogStyle));
                alertDialogBuilder.setTitle("Oops");
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setMessage(getResources().getString(R.string.oops_lock_screen_message));
                alertDialogBuilder.setNegativeButton("Don't show again", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        settings.setLockScreenDialogDisabled(true);
                        isDialogShowing = false;
                    }
                });

                alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        isDialogShowing = false;
                    }
                });

                final AlertDialog alertDialog = alertDialogBuilder.create();
                int windowType;
                // Below API 26 the system-error type is used; from 26 on overlays must use
                // TYPE_APPLICATION_OVERLAY.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                } else {
                    windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                }
                alertDialog.getWindow().setType(windowType);
                alertDialog.show();
            }
        }
    }

    private void onScreenOff() {
        // Only when background play is not enabled: a playing video is paused, the dialog explains
        // why, and the pending-lock flag makes the next notification refresh call
        // showNotification.
        if (settings.getBackgroundPlayMode() <= 0) {
            if (isPlaying) {
                isLockPending = true;
                showLockScreenDialog();
                pauseVideoJs();
                refreshNotification();
            }
        }
    }

    public void closeService() {
        // Stops the page's video before stopping the service, so playback does not continue in the
        // WebView while the service is torn down.
        haltPlayer();
        stopSelf();
    }

    /*
     * PLAYER JS ACTION
     */
    public void haltPlayback() {
        haltPlayer();
    }

    /**
     * Does nothing until the page has reported ready; in that case message 9 later loads the
     * current video through loadCurrentIfReady.
     */
    private void reloadCurrentVideo() {
        if (!isPlayerReady) {
            return;
        }
        haltPlayer();
        if (currentVideo != null) {
            loadVideo(currentVideo.getVideoId());
        }
    }

    public void loadVideo(String youtubeId) {
        this.currentYoutubeId = youtubeId;
        //Escape the id so it stays inside the JavaScript string literal
        String safeId = youtubeId == null ? null : youtubeId.replace("\\", "\\\\").replace("\"", "\\\"");
        // String.format turns a null id into the text null, so the page receives that string as
        // the id.
        webView.loadUrl(String.format(Locale.US, "javascript:loadVideo(\"%s\");", safeId));
    }

    /**
     * These commands run page functions through javascript: URLs; loadUrl returns at once and
     * gives no result back, so state changes arrive later through onPlayerStateChanged.
     */
    public void playVideoJs() {
        webView.loadUrl("javascript:playVideo();");
    }

    public void pauseVideoJs() {
        webView.loadUrl("javascript:pauseVideo();");
    }

    public void stopVideoJs() {
        webView.loadUrl("javascript:stopVideo();");
    }

    public void seekVideo(int position) {
        // The page's seek function is given whole seconds.
        webView.loadUrl(String.format(Locale.US, "javascript:seekTo(%d)", position));
    }

    public void togglePlayPause() {
        // Decides from the last reported state, not from commands already sent, so the icon and
        // this choice follow the page.
        if (isPlaying) {
            pauseVideoJs();
        } else {
            playVideoJs();
        }
    }

    public void haltPlayer() {
        stopVideoJs();
    }

    /**
     * Integer division drops the sub-second part, e.g. 75999 ms becomes 75 s.
     */
    public void seekToMillis(int msTime) {
        seekVideo(msTime / 1000);
    }

    /**
     * Valid positions are 0 to size-1. The values -1 and size act as wrap-around markers, and any
     * negative value is treated like -1. With repeat mode 2 they jump to the last or first item;
     * otherwise nothing plays. Positions above size, and any position in an empty list, are
     * ignored. Example: with 5 videos at index 4, next asks for 5, and repeat-all turns that into 0.
     */
    public void playVideoAt(int position) {
        // Any index above the list size is ignored outright, as is every index when the list is
        // null or empty.
        if (videoList == null || videoList.isEmpty() || position > videoList.size()) {
            return;
        }
        // The recursive call always receives a valid index, so it recurses at most one level.
        if (position < 0) {
            if (settings.getRepeatMode() == 2) {
                videoPosition = videoList.size() - 1;
                playVideoAt(videoPosition);
            }
            return;
        } else if (position == videoList.size()) {
            if (settings.getRepeatMode() == 2) {
                videoPosition = 0;
                playVideoAt(videoPosition);
            }
            return;
        }
        // Order matters: the position is stored before onVideoChanged so getCurrentVideo returns
        // this entry, and isVideoLoaded is set before refreshNotification so the notification is
        // posted.
        currentVideo = videoList.get(position);
        videoPosition = position;
        onVideoChanged();
        reloadCurrentVideo();
        isVideoLoaded = true;
        refreshNotification();
    }

    /**
     * Records the play in history, stores and announces the new current id, then resets the
     * labels, seek bar and icons for the new video.
     */
    private void onVideoChanged() {
        recordHistory();
        settings.setCurrentVideoId(currentVideo.getVideoId());
        sendBroadcast(new Intent("action.mwave.INTENT_CURRENT_TRACK_PLAYING"));
        resetPlayerUi();
        updateShuffleRepeatIcons();

        // In landscape the controls get a fresh auto-hide timer; in portrait any pending hide is
        // dropped.
        if (appContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            uiHandler.removeMessages(1);
            uiHandler.sendEmptyMessageDelayed(1, controlsHideDelay);
        } else {
            uiHandler.removeMessages(1);
        }
    }

    /**
     * Times and progress reset to zero until the page's first time report; the icon shows play
     * until the playing state arrives.
     */
    private void resetPlayerUi() {
        txtTitleLandscape.setText(currentVideo.getTitle());
        txtAuthorLandscape.setText(currentVideo.getAuthor());
        txtCurrentTime.setText("00:00");
        txtTotalTime.setText("00:00");
        seekBarPlayer.setProgress(0);
        btnPausePlayPlayer.setImageResource(R.drawable.ic_play_circle_outline_68dp);
    }

    /**
     * Each play stamps the video with the next history index, so the most recent play always
     * carries the highest one. Example: index 12 is stored on this video, whether it is new or
     * already in history, and the counter becomes 13.
     */
    public void recordHistory() {
        getCurrentVideo().setHistoryIndex(settings.getHistoryIndex());

        if (history.contains(getCurrentVideo().getVideoId())) {
            history.update(getCurrentVideo());
        } else {
            history.insert(getCurrentVideo());
        }

        settings.setHistoryIndex(settings.getHistoryIndex() + 1);
        sendBroadcast(new Intent("action.mwave.ACTION_REFRESH_HISTORY"));
    }

    /**
     * Repeat-one replays the same index; shuffle picks any index from 0 to size-1, which can be
     * the current one; otherwise it asks for index + 1 and playVideoAt handles the end of the
     * list.
     */
    public void playNextVideo() {
        if (videoList != null && videoList.size() > 0) {
            if (settings.getRepeatMode() == 1) {
                playVideoAt(videoPosition);
            } else {
                if (settings.isShuffle()) {
                    videoPosition = random.nextInt(videoList.size());
                    playVideoAt(videoPosition);
                } else {
                    playVideoAt(videoPosition + 1);
                }
            }
        }
    }

    /**
     * Mirrors playNextVideo; from index 0 it asks for -1, which playVideoAt turns into the last
     * index only under repeat-all.
     */
    public void playPreviousVideo() {
        if (videoList != null && videoList.size() > 0) {
            if (settings.getRepeatMode() == 1) {
                playVideoAt(videoPosition);
            } else {
                if (settings.isShuffle()) {
                    videoPosition = random.nextInt(videoList.size());
                    playVideoAt(videoPosition);
                } else {
                    playVideoAt(videoPosition - 1);
                }
            }

        }
    }

    /**
     * Returns the stored video only while the list is non-empty and the position is inside it;
     * otherwise a fresh empty VideoObject.
     */
    public VideoObject getCurrentVideo() {
        if (videoList != null && videoList.size() > 0 && videoPosition < videoList.size()) {
            return currentVideo;
        }
        return new VideoObject();
    }

    //UPDATE SEEKBAR BUFFER
    private void updateBufferProgress(int progress) {
        // Converts the buffered percentage to the seek bar's millisecond scale, e.g. totalTime
        // 240000 and 50 give 120000. The product fits an int only while totalTime stays below
        // about 21.4 million ms.
        int newProgress = (totalTime * progress) / 100;
        seekBarPlayer.setSecondaryProgress(newProgress);
    }

    /**
     * Clears the visible flag every time, but animates only the bars that are still on screen.
     */
    public void hideControls() {
        isControlsVisible = false;
        if (layoutCenterPlayer.getVisibility() == View.VISIBLE) {
            layoutCenterPlayer.setVisibility(View.GONE);
        }
        if (layoutBottomPlayer.getVisibility() == View.VISIBLE) {
            layoutBottomPlayer.setVisibility(View.GONE);
            Animation slideOut = AnimationUtils.loadAnimation(this, R.anim.slide_out_top_to_bottom);
            slideOut.setDuration(300);
            layoutBottomPlayer.setAnimation(slideOut);
            layoutBottomPlayer.animate();
        }
        if (layoutTopPlayer.getVisibility() == View.VISIBLE) {
            layoutTopPlayer.setVisibility(View.GONE);
            Animation slideOut = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom_to_top);
            slideOut.setDuration(300);
            layoutTopPlayer.setAnimation(slideOut);
            layoutTopPlayer.animate();
        }
    }

    /**
     * Does nothing outside landscape, so in portrait the controls stay hidden and the visible flag
     * is unchanged.
     */
    public void showControls() {
        //PHẢI LÀ MÀN NGANG
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isControlsVisible = true;
            layoutCenterPlayer.setVisibility(View.VISIBLE);

            layoutBottomPlayer.setVisibility(View.VISIBLE);
            Animation slideIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom_to_top);
            slideIn.setDuration(300);
            layoutBottomPlayer.setAnimation(slideIn);
            layoutBottomPlayer.animate();
            slideIn.start();

            layoutTopPlayer.setVisibility(View.VISIBLE);
            Animation slideInTop = AnimationUtils.loadAnimation(this, R.anim.slide_in_top_to_bottom);
            slideInTop.setDuration(300);
            layoutTopPlayer.setAnimation(slideInTop);
            layoutTopPlayer.animate();
            slideInTop.start();
            uiHandler.removeMessages(1);
            uiHandler.sendEmptyMessageDelayed(1, controlsHideDelay);
        }
    }

    /**
     * Called when the page reports ready; sends the current id only if one is set, so a ready page
     * with nothing selected stays idle.
     */
    private void loadCurrentIfReady() {
        if (getCurrentVideo() != null && !TextUtils.isEmpty(getCurrentVideo().getVideoId())) {
            loadVideo(getCurrentVideo().getVideoId());
        }
    }

    /**
     * Runs on its own thread: sleeps for the whole delay, then closes the app through a broadcast
     * unless cancelled or the sleep timer has been switched off meanwhile.
     */
    class SleepTimerTask implements Runnable {

        private long delayMillis;
        /**
         * Volatile because the main thread sets it while the worker thread is sleeping and then
         * reads it.
         */
        private volatile boolean cancelled = false;


        public SleepTimerTask(long delayMillis) {
            this.delayMillis = delayMillis;
        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        @Override
        public void run() {
            try {
                // An interrupt ends the sleep early; the cancel and timer checks below still
                // decide whether to close.
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            //Nếu không set cancel
            if (!cancelled) {
                //Nếu như timer dừng hát chưa on thì thread này sẽ không hoạt động.
                if (settings.isSleepTimerOn()) {
                    // Switches the timer setting off before broadcasting, so a second task
                    // finishing later finds it off and does nothing. The receiver handles the
                    // broadcast with stopPlayback(false).
                    settings.setSleepTimerOn(false);
                    sendBroadcast(new Intent("action.mwave.INTENT_SLEEP_TIMER_CLOSE_APP"));
                }
            }
        }
    }

    /**
     * Methods called by page scripts; WebView runs them off the main thread, so apart from the
     * ready flag they only post messages to the main-thread handlers.
     */
    class PlayerJsInterface {

        private PlayerService service;

        public PlayerJsInterface(PlayerService service) {
            this.service = service;
        }

        @JavascriptInterface
        public boolean isPreKitKat() {
            // True only below API 19.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
        }

        @JavascriptInterface
        public void onSizeScreen(int width, int height) {
        }

        @JavascriptInterface
        public void onCurrentTimeChanged(final long sec, long totalSec) {
            // Ignores reports that belong to a previously loaded id, and zero-second reports.
            // Example: 75 s of 240 s becomes message 8 with 75000 and 240000.
            if (currentVideo.getVideoId().equals(currentYoutubeId)) {
                if (sec > 0) {
                    sendPlayerMessage(8, ((int) sec) * 1000, ((int) totalSec) * 1000);
                }
            }
        }

        @JavascriptInterface
        public void onPlayerReady() {
            // Set from the page's thread; message 9 then hides the black cover and loads the
            // current video on the main thread.
            isPlayerReady = true;
            uiHandler.sendEmptyMessage(9);
        }

        @JavascriptInterface
        public void onPlayerStateChanged(final int state) {
            // The state number goes to messageHandler as message 7.
            sendPlayerMessage(7, state, 0);
        }

        @JavascriptInterface
        public void onPlayerError(String error) {
            // Queues the error toast and then a skip to the next video, in that order on the same
            // handler.
            uiHandler.sendEmptyMessage(6);
            uiHandler.sendEmptyMessage(4);
        }
    }

    /**
     * Holds the service weakly so queued messages do not keep it alive; a message whose target is
     * gone is dropped.
     */
    static class ServiceHandler extends WeakHandler<PlayerService> {
        public ServiceHandler(PlayerService service) {
            super(service);
        }

        @Override
        public void handleMessage(Message msg) {
            PlayerService service = getTarget();
            if (service == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    //Hide Bottom Play, Top Play
                    service.hideControls();
                    break;
                case 4:
                    service.playNext();
                    break;
                case 6:
                    Toast.makeText(service.appContext, "Video error. Player will auto play next video!", Toast.LENGTH_SHORT).show();
                    break;
                case 9:
                    // Removes the black cover laid over the WebView now that the page can show
                    // video.
                    service.viewBlack.setVisibility(View.GONE);
                    service.loadCurrentIfReady();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Binding hands the client this object, which exposes no methods.
     */
    public class PlayerBinder extends Binder {

    }

    private void openMainActivity() {
        Log.e("PlayerService", "openMainActivity()---> : " + settings.isAppOpen());
        // Starts the activity only when the app is not already open; NEW_TASK is needed because a
        // service has no activity task to start from.
        if (!settings.isAppOpen()) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            getApplicationContext().startActivity(intent);
        }
    }

    /**
     * Main-thread handler for the page's reports: message 7 carries a player state, message 8 the
     * current and total time in milliseconds.
     */
    final Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Bundle data = msg.getData();
            int message = data.getInt("message");
            switch (message) {
                case 7:
                    int state = data.getInt("state");
                    // States handled: -1 and 2 show the spinner and the play icon, 0 is the end of
                    // a video and moves on, 1 is playing, 3 only shows the spinner, 5 sets the
                    // play icon; other values are ignored.
                    switch (state) {
                        case -1:
                            updatePlayButton(false);
                            progressBarPlayer.setVisibility(View.VISIBLE);
                            break;
                        case 0:
                            updatePlayButton(false);
                            playNext();
                            break;
                        case 1:
                            // When the preference forbids playback the page's video is stopped
                            // instead of being shown as playing.
                            if (settings.isPlayAllowed()) {
                                updatePlayButton(true);
                                progressBarPlayer.setVisibility(View.GONE);
                                refreshNotification();
                            } else {
                                stopVideoJs();
                            }
                            break;
                        case 2:
                            updatePlayButton(false);
                            progressBarPlayer.setVisibility(View.VISIBLE);
                            refreshNotification();
                            break;
                        case 3:
                            progressBarPlayer.setVisibility(View.VISIBLE);
                            break;
                        case 5:
                            updatePlayButton(false);
                            break;
                    }
                    break;
                case 8:
                    // The current time travels under the state key, as sendPlayerMessage packs it;
                    // the seek bar's max becomes the total so progress and seeks are in
                    // milliseconds.
                    int currentTime = data.getInt("state");
                    totalTime = data.getInt("totaltime");
                    seekBarPlayer.setMax(totalTime);
                    updateProgressUi(currentTime);
                    break;
            }
            return false;
        }
    });

    private void updateProgressUi(final int currentTime) {
        txtCurrentTime.setText(TimeUtils.formatTime(currentTime));
        txtTotalTime.setText(TimeUtils.formatTime(totalTime));
        seekBarPlayer.setProgress(currentTime);
    }

    /**
     * Packs the code and two ints into a bundle; the state key holds either a player state or the
     * current time, depending on the code.
     */
    public void sendPlayerMessage(int message, int data, int totalTime) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putInt("message", message);
        bundle.putInt("state", data);
        bundle.putInt("totaltime", totalTime);
        msg.setData(bundle);
        messageHandler.sendMessage(msg);
    }

    public void cancelNotification() {
        notification.cancel();
    }

    public void showNotification() {
        // Used only for the first refresh after the screen turned off during playback.
        notification.show(getCurrentVideo(), true, true);
    }

    private void updateNotification(boolean playing) {
        notification.show(getCurrentVideo(), playing, false);
    }

    /**
     * Nothing is posted unless a video is loaded. A pending lock uses showNotification once;
     * otherwise the notification follows isPlaying.
     */
    public void refreshNotification() {
        // Nothing is posted until playVideoAt has set isVideoLoaded, and stopPlayback clears that
        // flag again.
        if (isVideoLoaded) {
            if (!isLockPending) {
                if (isPlaying) {
                    updateNotification(true);
                } else {
                    updateNotification(false);
                }
            } else {
                isLockPending = false;
                showNotification();
            }
        }
    }

    @Override
    public void onRecentAppsPressed() {

    }

    @Override
    public void onHomePressed() {
        // Both branches leave full screen and lay the window out again; when the key-action
        // preference is 0 or less, playback is also stopped, hiding the overlay if the app is open
        // or closing the service otherwise.
        if (settings.getHardwareKeyAction() <= 0) {
            settings.setHardwareKeyHandling(true);

            //Đưa biến isFType về false.
            settings.setPlayerMode(normalMode);
            isFullScreen = false;
            settings.setFullType(false);

            //Lệnh đổi màu StatusBar khi thoát fullscreen
            sendBroadcast(new Intent("action.mwave.INTENT_CHANGE_STATUSBAR_COLOR"));

            updateLayoutForOrientation();
            stopPlayback(settings.isAppOpen());
        } else {
            settings.setHardwareKeyHandling(true);
            //Đưa biến isFType về false.
            settings.setPlayerMode(normalMode);
            isFullScreen = false;
            settings.setFullType(false);

            //Lệnh đổi màu StatusBar khi thoát fullscreen
            sendBroadcast(new Intent("action.mwave.INTENT_CHANGE_STATUSBAR_COLOR"));

            updateLayoutForOrientation();
        }
        // The handling flag stays true only while this method runs.
        settings.setHardwareKeyHandling(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Back and full-screen buttons leave full screen only in landscape, with the re-layout
            // posted 100 ms later; back also requests the back-player ad in any orientation.
            case R.id.btn_back_player:

                if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    //Tắt chế độ FullScreen
                    sendFullScreenBroadcast(false);

                    //Lưu isFull =0.
                    settings.setPlayerMode(normalMode);

                    //Đưa biến isFType về false.
                    isFullScreen = false;
                    settings.setFullType(false);

                    //Lệnh đổi màu StatusBar khi thoát fullscreen
                    sendBroadcast(new Intent("action.mwave.INTENT_CHANGE_STATUSBAR_COLOR"));
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateLayoutForOrientation();
                        }
                    }, 100);

                }
                sendBroadcast(new Intent("action.mwave.INTENT_SHOW_ADS_BACK_PLAYER"));
                break;

            case R.id.btn_close_player:
                // Hides the overlay and stops playback first, then leaves full screen and lays out
                // again 100 ms later so the next video opens floating.
                stopPlayback(true);

                //Tắt chế độ FullScreen
                sendFullScreenBroadcast(false);

                //Lưu isFull =0.
                settings.setPlayerMode(normalMode);

                //Đưa biến isFType về false.
                isFullScreen = false;
                settings.setFullType(false);

                //Lệnh đổi màu StatusBar khi thoát fullscreen
                sendBroadcast(new Intent("action.mwave.INTENT_CHANGE_STATUSBAR_COLOR"));
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateLayoutForOrientation();
                    }
                }, 100);
                break;
            case R.id.btn_full_player:
                if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    //Tắt chế độ FullScreen
                    sendFullScreenBroadcast(false);

                    //Lưu isFull =0.
                    settings.setPlayerMode(normalMode);

                    //Đưa biến isFType về false.
                    isFullScreen = false;
                    settings.setFullType(false);

                    //Lệnh đổi màu StatusBar khi thoát fullscreen
                    sendBroadcast(new Intent("action.mwave.INTENT_CHANGE_STATUSBAR_COLOR"));
                    Handler handler1 = new Handler();
                    handler1.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateLayoutForOrientation();
                        }
                    }, 100);
                }
                break;
            case R.id.btn_next_player:
                playNext();
                break;
            case R.id.btn_pause_play_player:
                togglePlayPause();
                break;
            case R.id.btn_prev_player:
                playPrevious();
                break;
            case R.id.btn_repeat:
                // Repeat and shuffle taps restart the auto-hide with 3000 ms instead of
                // controlsHideDelay, keeping the controls up briefly after the change.
                uiHandler.removeMessages(1);
                uiHandler.sendEmptyMessageDelayed(1, 3000);
                cycleRepeatMode();
                break;
            case R.id.btn_shuffle:
                uiHandler.removeMessages(1);
                uiHandler.sendEmptyMessageDelayed(1, 3000);
                toggleShuffle();
                break;
        }
    }

    class PlayerWebChromeClient extends WebChromeClient {

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
        }

        /**
         * Falls back to a tiny 2x1 bitmap when the default poster is null or throws, so the
         * WebView always gets a poster.
         */
        @Override
        public Bitmap getDefaultVideoPoster() {
            Bitmap result = null;
            try {
                result = super.getDefaultVideoPoster();
            } catch (Exception e) {
                //Intentionally left blank
            }
            if (result == null) {
                result = Bitmap.createBitmap(2, 1, Bitmap.Config.RGB_565);
            }
            return result;
        }
    }

    public class PlayerWebViewClient extends WebViewClient {
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
        }

        public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            super.onPageStarted(webView, url, bitmap);
        }

        /**
         * Every navigation is loaded inside this same WebView instead of being handed to another
         * app.
         */
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            webView.loadUrl(url);
            return true;
        }
    }

    //Repeat modes: 0 = none, 1 = one, 2 = all
    private void cycleRepeatMode() {
        // Cycles 0 to 1 to 2 and back to 0; any stored value other than 1 or 2 moves to 1.
        if (settings.getRepeatMode() == 2) {
            settings.setRepeatMode(0);
        } else if (settings.getRepeatMode() == 1) {
            settings.setRepeatMode(2);
        } else {
            settings.setRepeatMode(1);
        }
        updateShuffleRepeatIcons();
    }

    /**
     * Flips the stored shuffle flag; playNextVideo and playPreviousVideo read it on each call.
     */
    private void toggleShuffle() {
        if (settings.isShuffle()) {
            settings.setShuffle(false);
        } else {
            settings.setShuffle(true);
        }
        updateShuffleRepeatIcons();
    }

    /**
     * Called after each video change and each toggle so the icons match the stored repeat and
     * shuffle values.
     */
    private void updateShuffleRepeatIcons() {
        if (settings.isShuffle()) {
            btnShuffle.setImageResource(R.drawable.ic_shuffle_enable_28dp);
        } else {
            btnShuffle.setImageResource(R.drawable.ic_shuffle_disable_28dp);
        }

        if (settings.getRepeatMode() == 2) {
            btnRepeat.setImageResource(R.drawable.ic_repeat_all_28dp);
        } else if (settings.getRepeatMode() == 1) {
            btnRepeat.setImageResource(R.drawable.ic_repeat_one_28dp);
        } else {
            btnRepeat.setImageResource(R.drawable.ic_repeat_none_28dp);
        }
    }

    Handler sleepHandler = new Handler();
    /**
     * Remaining sleep time in milliseconds, counted down by the runnable posted in startCountdown.
     */
    int sleepTimerRemaining = 0;

    public void onSleepTimerEnd() {
        // Stops the countdown, and the closing task if one exists. The runnable then sends one last
        // value on its next tick and stops.
        if (sleepTimerTask != null) {
            sleepTimerTask.setCancelled(true);
            sleepTimerTask = null;
        }
        isSleepTimerRunning = false;
    }

    SleepTimerTask sleepTimerTask;
    /**
     * Read by the countdown runnable on each tick; cleared by onSleepTimerEnd.
     */
    private boolean isSleepTimerRunning = false;
    /**
     * Restarting cancels the previous closing task and clears every pending callback on
     * sleepHandler, including the old countdown, before starting a fresh one.
     */
    private void startSleepTimer() {
        if (sleepTimerTask != null) {
            sleepTimerTask.setCancelled(true);
            sleepTimerTask = null;
        }
        sleepHandler.removeCallbacksAndMessages(null);
        isSleepTimerRunning = true;
        startCountdown();
        int time = settings.getSleepTimerMillis();
        // The closing thread starts only for delays above one second; shorter values still start
        // the countdown but never close the app.
        if (time > 1000) {
            sleepTimerTask = new SleepTimerTask(time);
            sleepTimerThread = new Thread(sleepTimerTask);
            sleepTimerThread.start();
        }
    }

    /**
     * Truncates to whole minutes, e.g. 90000 ms gives 1.
     */
    public int minutesFromMillis(int millis) {
        return (millis / 60000);
    }

    private void startCountdown() {
        // Starts from the full stored duration; the first tick posts one second later.
        sleepTimerRemaining = settings.getSleepTimerMillis();
        Toast.makeText(getApplicationContext(), "The app will auto close in about " + minutesFromMillis(sleepTimerRemaining) + " minutes from now!", Toast.LENGTH_SHORT).show();
        sleepHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isSleepTimerRunning) {
                    // Counts down 1000 ms per tick.
                    sleepTimerRemaining -= 1000;
                    // Each tick stores and broadcasts the new value and posts itself again one
                    // second later, e.g. 3000 gives 2000 and then 1000.
                    broadcastTimer(sleepTimerRemaining);
                    sleepHandler.postDelayed(this, 1000);
                } else {
                    sleepHandler.removeCallbacks(this);
                    broadcastTimer(sleepTimerRemaining);
                }
            }
        }, 1000);
    }

    /**
     * Values at or below zero are neither stored nor broadcast, so listeners never receive a zero
     * or negative remaining time.
     */
    private void broadcastTimer(int millis) {
        if (millis > 0) {
            settings.setSleepTimerRemaining(millis);
            Intent intent = new Intent("action.mwave.INTENT_TIMER_SENDER");
            intent.putExtra("timer", millis);
            sendBroadcast(intent);
        }
    }
}
