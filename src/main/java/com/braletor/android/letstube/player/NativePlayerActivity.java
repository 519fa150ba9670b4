/*
 * Runs a video study player. It builds its whole view tree in code and binds to a local playback
 * service that owns the ExoPlayer. It fetches a light startup payload so playback can begin
 * quickly, and only later loads subtitles and vocabulary as secondary content. A main-thread
 * ticker repeats every 120 ms and drives progress, the trial preview cap, dictation and A/B loops,
 * and subtitle highlighting. Playback preparation waits until both a resolved URL and a connected
 * service exist, whichever arrives last. Closing first forces portrait orientation and finishes
 * once the configuration reports portrait.
 */
package com.braletor.android.letstube.player;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.braletor.android.letstube.R;
import com.braletor.android.letstube.nativecore.NativeSymbols;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Acts as the listener for both the subtitle list adapter and the bottom control bar. The
 * overridden onX methods below are callbacks from those views, not lifecycle hooks.
 */
public final class NativePlayerActivity extends AppCompatActivity implements SubtitleAdapter.Listener,
        PlayerControlBar.Listener {
    /**
     * Intent extra keys. The API base URL, token, platform and app version/build are read
     * repeatedly: for the player API client, the membership context and every playback request
     * sent to the service. The resume time is a double in seconds, and the subtitle index defaults
     * to -1 when absent.
     */
    public static final String EXTRA_API_BASE_URL = "apiBaseUrl";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_PLATFORM = "platform";
    public static final String EXTRA_APP_VERSION = "appVersion";
    public static final String EXTRA_APP_BUILD = "appBuild";
    public static final String EXTRA_VIDEO_ID = "videoId";
    public static final String EXTRA_THEME = "theme";
    public static final String EXTRA_RESUME_TIME = "resumeTime";
    public static final String EXTRA_TARGET_SUBTITLE_ID = "targetSubtitleId";
    public static final String EXTRA_TARGET_SUBTITLE_INDEX = "targetSubtitleIndex";

    /**
     * The preview limit for trial accounts without full access. tick pauses at this position and
     * prompts for membership.
     */
    private static final long TRIAL_PREVIEW_MS = 15000L;
    /**
     * Matched in onRequestPermissionsResult to tell the microphone request apart from any other
     * permission result.
     */
    private static final int RECORD_AUDIO_REQUEST_CODE = 7301;
    private FrameLayout root;
    private LinearLayout content;
    private FrameLayout videoFrame;
    private PlayerView playerView;
    private VocabularyModuleView vocabularyModule;
    private PlayerIconButton followButton;
    private android.widget.TextView loading;
    private LinearLayout toolbar;
    private android.widget.TextView toolbarTitle;
    private android.widget.HorizontalScrollView modeScroll;
    private androidx.recyclerview.widget.RecyclerView subtitleList;
    private View systemNavigationScrim;
    private PlayerControlBar controls;
    private PlayerIconButton fullscreenSubtitleButton;
    private PlayerIconButton fullscreenExitButton;
    private PlayerIconButton fullscreenCenterPlayButton;
    private android.widget.SeekBar fullscreenSeek;
    private android.widget.TextView fullscreenEnglish;
    private android.widget.TextView fullscreenChinese;
    private LinearLayout fullscreenSubtitles;
    private DictationDialog dictationDialog;

    private PlayerApiClient api;
    private PlayerPreferences preferences;
    /**
     * Subtitle segmentation runs on one background thread, so jobs finish in submission order.
     * Results are posted back through the main handler, and onDestroy shuts the executor down.
     */
    private final ExecutorService subtitleExecutor = Executors.newSingleThreadExecutor();
    private com.braletor.android.letstube.nativecore.NativeApiClient membershipApi;
    private com.braletor.android.letstube.nativecore.NativeFeatureContext membershipContext;
    /**
     * Trial restrictions apply only when trialMember is true and membershipFullAccess is false.
     * The session seeds this in onCreate, the startup response overwrites it, and
     * loadMembershipContext can overwrite it again.
     */
    private boolean trialMember;
    private boolean membershipFullAccess;
    private boolean reviewMode;
    /**
     * Ensures each crossing of the preview limit, or each end of a short trial video, shows the
     * membership prompt once. It is reset when playback moves back below the limit or when the
     * prompt reports back.
     */
    private boolean trialLimitPrompted;
    /**
     * Video height in portrait is 9/16 of the screen width; for example, a 1080 px wide screen
     * gives 9720 / 16 = 607 px after integer division.
     */
    private int portraitVideoHeight;
    private View rotationShield;
    /**
     * The last insets delivered to root. They are kept so toggleFullscreen can reapply padding and
     * margins immediately instead of waiting for the next dispatch.
     */
    private WindowInsetsCompat lastWindowInsets;
    /**
     * Set by user seeks, subtitle jumps and note-target seeks. Once set, a late server resume no
     * longer moves the playhead.
     */
    private boolean playbackPositionInteracted;
    /**
     * The full bootstrap obtained when the startup endpoint failed. It is held until the secondary
     * content step so the content request is not repeated.
     */
    private PlayerModels.Bootstrap pendingLegacyContent;
    /**
     * Guards beginSecondaryContentIfNeeded, which is triggered both by the first rendered frame
     * and by a 1500 ms delayed post.
     */
    private boolean secondaryContentStarted;
    private NativePlaybackService playbackService;
    /**
     * playbackServiceBinding records that bindService was accepted, which decides unbinding in
     * onDestroy. playbackServiceBound becomes true only after the connection callback.
     * playerPreparationPending marks a prepare request made before the service connected.
     */
    private boolean playbackServiceBound;
    private boolean playbackServiceBinding;
    private boolean playerPreparationPending;
    private PlayerModels.Bootstrap bootstrap;
    private SubtitleAdapter subtitleAdapter;
    private ExoPlayer player;
    private boolean playerReady;
    /**
     * Limits the switch to the fallback playback URL to one attempt per prepared video. The switch
     * itself happens in showPlaybackFailure.
     */
    private boolean fallbackPlaybackAttempted;
    /**
     * Names of data categories the user changed in this session ("notes", "vocabulary", "follows",
     * "recordings", "downloads"). They are added only after a server call or download enqueue
     * succeeds.
     */
    private final Set<String> changed = new HashSet<>();

    private final ArrayList<Button> modeButtons = new ArrayList<>();
    /**
     * Index into bootstrap.subtitles of the highlighted row. Playback sync, taps, A/B
     * confirmation, long presses and dictation navigation all write it.
     */
    private int currentIndex;
    /**
     * subtitleMode is how the list renders rows. selectedTab is which mode button is highlighted.
     * Dictation changes only selectedTab, and closing the dictation dialog copies subtitleMode
     * back into it.
     */
    private String subtitleMode = "bilingual";
    private boolean fullscreen;
    private boolean closing;
    private String selectedTab = "bilingual";
    /**
     * Loop bounds in milliseconds, with -1 meaning off. The single-sentence loop and the A/B range
     * share these two fields.
     */
    private long abStart = -1;
    private long abEnd = -1;
    private boolean singleLoop;
    /**
     * The dictation segment in milliseconds. While dictationPlaying is true, tick stops and
     * rewinds at dictationEnd instead of applying the A/B loop.
     */
    private long dictationStart = -1;
    private long dictationEnd = -1;
    private boolean dictationPlaying;
    /**
     * The position seen by the previous tick, used to accumulate playedSeconds as watched time.
     */
    private long lastTick;
    private double playedSeconds;
    private boolean isFollowing;
    private PlayerLaunchMetrics launchMetrics;
    /**
     * Where the next prepare starts, in milliseconds. It comes from the intent, the local
     * snapshot, the server resume or a note launch position, and is reset to 0 when switching to
     * the fallback URL.
     */
    private long playbackStartPositionMs;
    private boolean explicitResumeProvided;
    /**
     * True once a note's target position has been honoured, either by an explicit resume time or
     * by the server's launch position. It stops applyFallbackNoteTargetIfNeeded from seeking
     * again.
     */
    private boolean noteTargetApplied;
    private String playbackUrl = "";
    private String fallbackPlaybackUrl = "";
    /**
     * Favourite subtitle ids for the current video, mirrored to shared preferences under a
     * per-video key. Dictation drafts map subtitle id to typed text and live only as long as this
     * activity.
     */
    private final Set<String> favoriteSubtitleIds = new HashSet<>();
    private final Map<String, String> dictationDrafts = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean subtitlesVisible = true;
    private boolean videoVisible = true;
    private String targetSubtitleId = "";
    private int targetSubtitleIndex = -1;
    /**
     * The service owns the ExoPlayer. On connect, the activity attaches its listener and the
     * PlayerView. If a URL arrived before the service, preparation runs now.
     */
    private final ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            playbackService = ((NativePlaybackService.PlaybackBinder) service).service();
            playbackServiceBound = true;
            player = playbackService.player();
            if (player != null) {
                player.addListener(activityPlayerListener);
                playerView.setPlayer(player);
            }
            // preparePlayer returns at once when the URL is empty, so this call is harmless before
            // startup data has arrived.
            if (playerPreparationPending || !playbackUrl.isEmpty()) preparePlayer();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Detaches everything tied to the lost service so later calls see player == null and
            // return early.
            if (player != null) player.removeListener(activityPlayerListener);
            playerView.setPlayer(null);
            player = null;
            playbackService = null;
            playbackServiceBound = false;
        }
    };
    private final Player.Listener activityPlayerListener = new Player.Listener() {
        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            controls.setPlaying(isPlaying);
            updateFullscreenPlayButton(isPlaying);
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            // The buffering message is shown only before the first ready state, so rebuffering
            // mid-playback does not cover the video.
            if (playbackState == Player.STATE_BUFFERING && !playerReady) {
                loading.setVisibility(android.view.View.VISIBLE);
                loading.setTextColor(Color.WHITE);
                loading.setText("正在缓冲视频…");
            }
            // On the first ready state, cancels the 20 s load timeout and snaps the highlighted
            // row to the actual start position, which may be a resume point.
            if (playbackState == Player.STATE_READY && player != null) {
                playerReady = true;
                handler.removeCallbacks(playbackLoadTimeout);
                launchMetrics.mark("media-ready");
                syncSubtitle(player.getCurrentPosition() / 1000d);
                centerCurrentSubtitle();
            }
            // Covers trial videos shorter than the preview limit, where tick never reaches the cap
            // but playback still ends.
            if (playbackState == Player.STATE_ENDED && trialMember && !membershipFullAccess && !trialLimitPrompted) {
                trialLimitPrompted = true;
                showMembershipPrompt();
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            Log.e("LetsTubeNativePlayer", "Playback failed (" + error.getErrorCodeName() + ")", error);
            // Hands off to showPlaybackFailure, which may switch to the fallback URL instead of
            // showing this message.
            showPlaybackFailure("视频播放失败（" + error.getErrorCodeName() + "），请点击重试");
        }

        // The first frame hides the loading overlay and starts loading subtitles and vocabulary,
        // so that content work does not compete with the initial video load.
        @Override
        public void onRenderedFirstFrame() {
            launchMetrics.mark("first-frame");
            loading.setVisibility(android.view.View.GONE);
            beginSecondaryContentIfNeeded();
        }
    };
    /**
     * Reposts itself every 120 ms on the main handler. preparePlayer, onStop and onDestroy remove
     * it, and onStart removes it before posting so only one chain runs.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            tick();
            handler.postDelayed(this, 120);
        }
    };
    /**
     * Posted 20 s after each prepare. It only reports a failure if the ready state never arrived
     * and a player exists.
     */
    private final Runnable playbackLoadTimeout = new Runnable() {
        @Override
        public void run() {
            if (!playerReady && player != null) {
                showPlaybackFailure("视频加载超时，请检查网络后重试");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back exits fullscreen first. Otherwise it closes the player, and it is ignored once
        // closing has started.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (closing) return;
                if (fullscreen) {
                    toggleFullscreen();
                } else {
                    closePlayer();
                }
            }
        });
        Window window = getWindow();
        // Draws edge to edge. Status bar, cutout and navigation space are handled manually in
        // applyWindowInsets.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.WHITE);
        // A theme passed in the intent is stored into preferences before buildUI, because
        // applyPlayerTheme reads the theme key from there.
        preferences = new PlayerPreferences(this);
        String requestedTheme = getIntent().getStringExtra(EXTRA_THEME);
        if (requestedTheme != null && !requestedTheme.trim().isEmpty()) {
            preferences.setThemeKey(requestedTheme.trim());
        }
        buildUI();
        // The service bind starts before the network load. Whichever finishes second triggers
        // preparePlayer.
        Intent playbackIntent = new Intent(this, NativePlaybackService.class);
        playbackIntent.setAction(NativePlaybackService.ACTION_LOCAL_BIND);
        playbackServiceBinding = bindService(playbackIntent, playbackConnection, BIND_AUTO_CREATE);
        Intent intent = getIntent();
        api = new PlayerApiClient(intent.getStringExtra(EXTRA_API_BASE_URL), intent.getStringExtra(EXTRA_TOKEN),
                intent.getStringExtra(EXTRA_PLATFORM), intent.getStringExtra(EXTRA_APP_VERSION),
                intent.getStringExtra(EXTRA_APP_BUILD));
        // Converts the resume time from seconds to milliseconds and clamps it at zero; for
        // example, 12.5 becomes 12500 and -3 becomes 0.
        playbackStartPositionMs = Math.max(0,
                (long) (intent.getDoubleExtra(EXTRA_RESUME_TIME, 0) * 1000));
        // An explicit resume time wins over both the local snapshot and the server's resume or
        // launch position.
        explicitResumeProvided = playbackStartPositionMs > 0;
        String videoId = intent.getStringExtra(EXTRA_VIDEO_ID);
        targetSubtitleId = intent.getStringExtra(EXTRA_TARGET_SUBTITLE_ID);
        if (targetSubtitleId == null) targetSubtitleId = "";
        targetSubtitleIndex = intent.getIntExtra(EXTRA_TARGET_SUBTITLE_INDEX, -1);
        launchMetrics = new PlayerLaunchMetrics(videoId);
        // The local snapshot gives an early start position. The server startup response may still
        // replace it.
        if (!explicitResumeProvided) {
            PlaybackSnapshotStore.Snapshot snapshot = PlaybackSnapshotStore.load(this, videoId);
            if (snapshot != null && !snapshot.completed) {
                playbackStartPositionMs = sanitizeResume(snapshot.positionMs, snapshot.durationMs);
            }
        }
        com.braletor.android.letstube.nativecore.NativeAppSession nativeSession =
                new com.braletor.android.letstube.nativecore.NativeAppSession(this);
        // A missing accountType is treated as "TRIAL", so restrictions apply until the server says
        // otherwise.
        trialMember = "TRIAL".equals(nativeSession.user().optString("accountType", "TRIAL"));
        membershipContext = com.braletor.android.letstube.nativecore.NativeFeatureContext.create(
                "player", intent.getStringExtra(EXTRA_API_BASE_URL), intent.getStringExtra(EXTRA_TOKEN),
                intent.getStringExtra(EXTRA_PLATFORM), intent.getStringExtra(EXTRA_APP_VERSION),
                intent.getStringExtra(EXTRA_APP_BUILD), preferences.themeKey(), nativeSession.language(),
                intent.getStringExtra(EXTRA_VIDEO_ID));
        membershipApi = new com.braletor.android.letstube.nativecore.NativeApiClient(membershipContext);
        // Starts the two-stage load. Only video metadata is needed to begin playback, and content
        // follows later.
        loadStartup(videoId);
    }

    /**
     * Children are added in order: toolbar, video frame, mode bar, subtitle list and vocabulary
     * panel go into the vertical content column. The navigation scrim and control bar are layered
     * over the bottom of root. The subtitle list and vocabulary panel share the remaining height
     * by weight, and only one is visible at a time.
     */
    private void buildUI() {
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(248, 250, 252));
        setContentView(root);

        content = new LinearLayout(this);
        content.setOrientation(android.widget.LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.rgb(248, 250, 252));
        root.addView(content, match());

        buildToolbar();

        videoFrame = new FrameLayout(this);
        videoFrame.setBackgroundColor(Color.BLACK);
        playerView = new PlayerView(this);
        playerView.setUseController(false);
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        playerView.setOnClickListener(v -> onPlayPause());
        videoFrame.addView(playerView, frameMatch());

        loading = new android.widget.TextView(this);
        loading.setText("正在加载播放器…");
        loading.setTextColor(Color.WHITE);
        loading.setGravity(android.view.Gravity.CENTER);
        videoFrame.addView(loading, frameMatch());
        buildFullscreenSubtitles();
        // Uses the width in pixels, so the frame keeps a 16:9 box in portrait.
        portraitVideoHeight = getResources().getDisplayMetrics().widthPixels * 9 / 16;
        content.addView(videoFrame, new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                portraitVideoHeight));

        buildModeBar();
        subtitleAdapter = new SubtitleAdapter(this, this);
        subtitleList = new androidx.recyclerview.widget.RecyclerView(this);
        subtitleList.setClipToPadding(false);
        // Bottom padding with clipToPadding off lets the last rows scroll up from under the
        // control bar overlaid at the bottom.
        subtitleList.setPadding(0, 0, 0, dp(154));
        subtitleList.setBackgroundColor(Color.rgb(248, 250, 252));
        subtitleList.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(this));
        subtitleList.setAdapter(subtitleAdapter);
        // No item animator, so frequent highlight and item updates redraw rows in place without
        // change animations.
        subtitleList.setItemAnimator(null);
        content.addView(subtitleList, new android.widget.LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        vocabularyModule = new VocabularyModuleView(this, preferences.accentColor(),
                this::showVocabularyDetail);
        vocabularyModule.setVisibility(android.view.View.GONE);
        content.addView(vocabularyModule, new android.widget.LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // The scrim starts at zero height. applyWindowInsets sizes it to the bottom system inset
        // and paints it with the theme surface colour behind the navigation bar.
        systemNavigationScrim = new View(this);
        FrameLayout.LayoutParams scrimParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, Gravity.BOTTOM);
        root.addView(systemNavigationScrim, scrimParams);
        controls = new PlayerControlBar(this, preferences.accentColor(), this);
        FrameLayout.LayoutParams controlsParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                dp(172), Gravity.BOTTOM);
        root.addView(controls, controlsParams);
        // Stores the latest insets and reapplies them. The insets are returned unconsumed so child
        // views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(root, (listenerView, insets) -> {
            lastWindowInsets = insets;
            applyWindowInsets(insets);
            return insets;
        });
        WindowCompat.getInsetsController(getWindow(), root).setAppearanceLightStatusBars(true);
        WindowCompat.getInsetsController(getWindow(), root).setAppearanceLightNavigationBars(true);
        ViewCompat.requestApplyInsets(root);
        applyPlayerTheme();
    }

    /**
     * Top padding covers the status bar and any display cutout. The bottom offset is the largest
     * of the navigation, mandatory-gesture and tappable insets; for example, 48, 60 and 0 px give
     * 60. In fullscreen both become 0.
     */
    private void applyWindowInsets(WindowInsetsCompat insets) {
        if (content == null) return;
        Insets top = insets.getInsets(WindowInsetsCompat.Type.statusBars()
                | WindowInsetsCompat.Type.displayCutout());
        Insets navigation = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
        Insets gesture = insets.getInsets(WindowInsetsCompat.Type.mandatorySystemGestures());
        Insets tappable = insets.getInsets(WindowInsetsCompat.Type.tappableElement());
        content.setPadding(0, fullscreen ? 0 : top.top, 0, 0);
        if (controls == null) return;
        int bottom = fullscreen ? 0 : Math.max(navigation.bottom,
                Math.max(gesture.bottom, tappable.bottom));
        if (systemNavigationScrim != null) {
            ViewGroup.LayoutParams params = systemNavigationScrim.getLayoutParams();
            // Layout params are only reassigned when the height changes, since setLayoutParams
            // requests a new layout and insets can be dispatched repeatedly.
            if (params.height != bottom) {
                params.height = bottom;
                systemNavigationScrim.setLayoutParams(params);
            }
            systemNavigationScrim.setVisibility(bottom > 0 ? View.VISIBLE : View.GONE);
        }
        ViewGroup.LayoutParams layoutParams = controls.getLayoutParams();
        if (!(layoutParams instanceof FrameLayout.LayoutParams)) return;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layoutParams;
        // Same guard for the control bar margin. This also returns early when the params are not
        // FrameLayout ones, leaving the bar where it is.
        if (params.bottomMargin == bottom) return;
        params.bottomMargin = bottom;
        controls.setLayoutParams(params);
    }

    /**
     * The back button on the left, a weighted title that ellipsizes, and three fixed 42 dp icons
     * on the right in a 126 dp group, so 3 × 42 exactly fills it.
     */
    private void buildToolbar() {
        toolbar = new LinearLayout(this);
        toolbar.setGravity(android.view.Gravity.CENTER_VERTICAL);
        toolbar.setPadding(dp(6), 0, dp(6), 0);
        toolbar.setBackgroundColor(Color.WHITE);

        PlayerIconButton close = iconButton(PlayerIconButton.Icon.BACK, "返回");
        close.setOnClickListener(v -> closePlayer());
        toolbarTitle = new android.widget.TextView(this);
        toolbarTitle.setText("一起Tube 播放器");
        toolbarTitle.setTextSize(17);
        toolbarTitle.setTextColor(Color.rgb(20, 25, 38));
        toolbarTitle.setTypeface(null, Typeface.BOLD);
        toolbarTitle.setGravity(android.view.Gravity.CENTER_VERTICAL | Gravity.START);
        toolbarTitle.setPadding(dp(4), 0, 0, 0);
        toolbarTitle.setSingleLine(true);
        toolbarTitle.setEllipsize(TextUtils.TruncateAt.END);
        followButton = iconButton(PlayerIconButton.Icon.HEART, "关注视频");
        followButton.setOnClickListener(v -> followVideo());
        PlayerIconButton subtitles = iconButton(PlayerIconButton.Icon.CAPTIONS, "显示或隐藏字幕");
        subtitles.setOnClickListener(v -> toggleSubtitles());
        PlayerIconButton settings = iconButton(PlayerIconButton.Icon.SETTINGS, "播放器设置");
        settings.setOnClickListener(v -> showSettings());

        LinearLayout leftIcons = new LinearLayout(this);
        leftIcons.setGravity(android.view.Gravity.CENTER_VERTICAL | Gravity.START);
        leftIcons.addView(close, fixed(46, 54));
        LinearLayout rightIcons = new LinearLayout(this);
        rightIcons.setGravity(android.view.Gravity.CENTER_VERTICAL | Gravity.END);
        rightIcons.addView(followButton, fixed(42, 54));
        rightIcons.addView(subtitles, fixed(42, 54));
        rightIcons.addView(settings, fixed(42, 54));
        toolbar.addView(leftIcons, fixed(46, 54));
        toolbar.addView(toolbarTitle, new android.widget.LinearLayout.LayoutParams(0, dp(54), 1));
        toolbar.addView(rightIcons, fixed(126, 54));
        content.addView(toolbar, new android.widget.LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(54)));
    }

    /**
     * Builds overlays inside the video frame: the subtitle caption box, the caption toggle, the
     * exit button, the centre play button and a seek bar. All start hidden, and toggleFullscreen
     * shows them.
     */
    private void buildFullscreenSubtitles() {
        fullscreenEnglish = fullscreenSubtitleLabel(19);
        fullscreenChinese = fullscreenSubtitleLabel(16);
        fullscreenSubtitles = new LinearLayout(this);
        fullscreenSubtitles.setOrientation(android.widget.LinearLayout.VERTICAL);
        fullscreenSubtitles.setGravity(android.view.Gravity.CENTER);
        fullscreenSubtitles.setPadding(dp(12), dp(8), dp(12), dp(8));
        fullscreenSubtitles.setBackgroundColor(Color.argb(112, 0, 0, 0));
        fullscreenSubtitles.addView(fullscreenEnglish);
        fullscreenSubtitles.addView(fullscreenChinese);
        fullscreenSubtitles.setVisibility(android.view.View.GONE);
        FrameLayout.LayoutParams subtitleParams = new FrameLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        subtitleParams.setMargins(dp(20), 0, dp(20), dp(34));
        videoFrame.addView(fullscreenSubtitles, subtitleParams);

        fullscreenSubtitleButton = iconButton(PlayerIconButton.Icon.CAPTIONS, "隐藏全屏字幕");
        fullscreenSubtitleButton.setIconTint(Color.WHITE);
        fullscreenSubtitleButton.setBackground(
                round(Color.argb(132, 0, 0, 0), 19, 0, 0));
        fullscreenSubtitleButton.setVisibility(android.view.View.GONE);
        // Shares subtitlesVisible with the toolbar caption toggle. The button is drawn filled when
        // captions are hidden.
        fullscreenSubtitleButton.setOnClickListener(v -> {
            subtitlesVisible = !subtitlesVisible;
            updateFullscreenSubtitles();
            fullscreenSubtitleButton.setFilled(!subtitlesVisible);
        });
        FrameLayout.LayoutParams subtitleButtonParams = new FrameLayout.LayoutParams(dp(46), dp(38),
                Gravity.TOP | Gravity.END);
        subtitleButtonParams.setMargins(0, dp(12), dp(16), 0);
        videoFrame.addView(fullscreenSubtitleButton, subtitleButtonParams);

        fullscreenExitButton = iconButton(PlayerIconButton.Icon.CLOSE, "退出全屏");
        fullscreenExitButton.setIconTint(Color.WHITE);
        fullscreenExitButton.setBackground(
                round(Color.argb(132, 0, 0, 0), 19, 0, 0));
        fullscreenExitButton.setVisibility(android.view.View.GONE);
        fullscreenExitButton.setOnClickListener(v -> toggleFullscreen());
        FrameLayout.LayoutParams exitParams = new FrameLayout.LayoutParams(dp(46), dp(38),
                Gravity.TOP | Gravity.START);
        exitParams.setMargins(dp(16), dp(12), 0, 0);
        videoFrame.addView(fullscreenExitButton, exitParams);

        fullscreenCenterPlayButton = iconButton(PlayerIconButton.Icon.PLAY, "播放");
        fullscreenCenterPlayButton.setIconSize(27);
        fullscreenCenterPlayButton.setIconTint(Color.WHITE);
        fullscreenCenterPlayButton.setBackground(
                round(Color.argb(175, 0, 0, 0), 28, 0, 0));
        fullscreenCenterPlayButton.setVisibility(android.view.View.GONE);
        fullscreenCenterPlayButton.setOnClickListener(v -> onPlayPause());
        FrameLayout.LayoutParams playParams = new FrameLayout.LayoutParams(dp(64), dp(64), Gravity.CENTER);
        videoFrame.addView(fullscreenCenterPlayButton, playParams);

        fullscreenSeek = new android.widget.SeekBar(this);
        fullscreenSeek.setSplitTrack(false);
        fullscreenSeek.setPadding(dp(10), 0, dp(10), 0);
        fullscreenSeek.setProgressTintList(ColorStateList.valueOf(preferences.accentColor()));
        fullscreenSeek.setProgressBackgroundTintList(
                ColorStateList.valueOf(Color.argb(160, 220, 224, 232)));
        fullscreenSeek.setVisibility(android.view.View.GONE);
        GradientDrawable thumb = new GradientDrawable();
        thumb.setShape(GradientDrawable.OVAL);
        thumb.setColor(preferences.accentColor());
        thumb.setSize(dp(14), dp(14));
        fullscreenSeek.setThumb(thumb);
        // Only lifting the finger seeks. Progress changes while dragging are ignored, and tick
        // keeps writing progress from the player.
        fullscreenSeek.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
                // Progress is in milliseconds, because tick sets the bar maximum to the media
                // duration in ms.
                onSeek(seekBar.getProgress());
            }
        });
        FrameLayout.LayoutParams seekParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(28),
                Gravity.BOTTOM);
        seekParams.setMargins(dp(12), 0, dp(12), dp(2));
        videoFrame.addView(fullscreenSeek, seekParams);
    }

    /**
     * Builds a segmented row of mode buttons. titles and values are parallel arrays, and
     * updateModeButtons repeats the same values in the same order to match buttons by index, so
     * all three must stay aligned.
     */
    private void buildModeBar() {
        modeScroll = new android.widget.HorizontalScrollView(this);
        modeScroll.setFillViewport(true);
        modeScroll.setHorizontalScrollBarEnabled(false);
        modeScroll.setPadding(dp(8), dp(7), dp(8), dp(7));
        LinearLayout row = new LinearLayout(this);
        row.setPadding(dp(3), dp(3), dp(3), dp(3));
        row.setBackground(round(Color.rgb(235, 236, 240), 22, 0, 0));
        String[] titles = {"双语", "英文", "中文", "听写", "阅读", "单词"};
        String[] values = {"bilingual", "en", "zh", "dictation", "reading", "vocab"};
        for (int i = 0; i < titles.length; i++) {
            final String mode = values[i];
            // Compact when the screen width in dp is under 360; for example, 1080 px at density
            // 3.0 is exactly 360 and keeps the larger 13 sp text.
            final boolean compact = getResources().getDisplayMetrics().widthPixels
                    / getResources().getDisplayMetrics().density < 360;
            Button button = new Button(this);
            button.setText(titles[i]);
            button.setTextSize(compact ? 12 : 13);
            button.setAllCaps(false);
            button.setMinWidth(0);
            button.setMinimumWidth(0);
            button.setPadding(dp(2), 0, dp(2), 0);
            button.setOnClickListener(v -> selectMode(mode));
            modeButtons.add(button);
            row.addView(button, new android.widget.LinearLayout.LayoutParams(0, dp(40), 1));
        }
        modeScroll.addView(row, new android.widget.FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        content.addView(modeScroll, new android.widget.LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(60)));
        updateModeButtons();
    }

    /**
     * Loads the full bootstrap in one call and initialises everything through initialize. On error
     * the overlay becomes a tap target that repeats the same request.
     */
    private void loadBootstrap(String videoId) {
        loading.setVisibility(android.view.View.VISIBLE);
        loading.setTextColor(Color.WHITE);
        loading.setText("正在加载播放器…");
        loading.setOnClickListener(null);
        api.bootstrap(videoId, new PlayerApiClient.Callback<PlayerModels.Bootstrap>() {
            @Override
            public void onSuccess(PlayerModels.Bootstrap value) {
                initialize(value);
            }

            @Override
            public void onError(Exception exception) {
                loading.setTextColor(Color.rgb(255, 210, 210));
                loading.setText("播放器加载失败\n" + exception.getMessage() + "\n点击重试");
                loading.setOnClickListener(v -> loadBootstrap(videoId));
            }
        });
    }

    /**
     * Stage one of startup. The startup endpoint returns only the video and launch data. If it
     * fails, the full bootstrap endpoint is used instead, and its payload is parked in
     * pendingLegacyContent so the secondary content step reuses it.
     */
    private void loadStartup(String videoId) {
        loading.setVisibility(android.view.View.VISIBLE);
        loading.setTextColor(Color.WHITE);
        loading.setText("正在加载播放器…");
        loading.setOnClickListener(null);
        // Cleared on each attempt so a retry starts the secondary content step afresh.
        secondaryContentStarted = false;
        pendingLegacyContent = null;
        launchMetrics.mark("startup-request");
        api.startup(videoId, targetSubtitleId, targetSubtitleIndex,
                new PlayerApiClient.Callback<PlayerModels.Startup>() {
                    @Override
                    public void onSuccess(PlayerModels.Startup value) {
                        launchMetrics.mark("startup-response", "serverMs=" + value.serverMs);
                        // Either the trial flag or an accountType of TRIAL, ignoring case, marks
                        // the user as a trial member.
                        trialMember = value.trial || "TRIAL".equalsIgnoreCase(value.accountType);
                        membershipFullAccess = value.fullAccess;
                        reviewMode = value.reviewMode;
                        // The note target counts as handled when the caller gave a resume time or
                        // the server supplied a launch position. Otherwise
                        // applyFallbackNoteTargetIfNeeded searches the subtitles later.
                        noteTargetApplied = explicitResumeProvided || value.hasLaunchPosition;
                        if (!explicitResumeProvided) {
                            if (value.hasLaunchPosition) {
                                // The launch position is in seconds; for example, 42.7 s becomes
                                // 42700 ms.
                                playbackStartPositionMs = Math.max(0,
                                        (long) (value.launchPosition * 1000));
                                launchMetrics.mark("note-target", "seconds="
                                        + (long) value.launchPosition);
                            } else {
                                // Without a launch position, the server's saved progress decides
                                // the start point, measured against the video's duration.
                                applyServerResume(value.resume, value.video.duration);
                            }
                        }
                        initializeStartup(PlayerModels.Bootstrap.startup(value.video));
                    }

                    @Override
                    public void onError(Exception startupError) {
                        launchMetrics.mark("startup-fallback", "reason=" + startupError.getMessage());
                        api.bootstrap(videoId, new PlayerApiClient.Callback<PlayerModels.Bootstrap>() {
                            @Override
                            public void onSuccess(PlayerModels.Bootstrap legacy) {
                                pendingLegacyContent = legacy;
                                // The legacy payload carries no launch position, so only an
                                // explicit resume counts. A requested subtitle target is then
                                // located once full content is applied.
                                noteTargetApplied = explicitResumeProvided;
                                initializeStartup(PlayerModels.Bootstrap.startup(legacy.video));
                            }

                            @Override
                            public void onError(Exception fallbackError) {
                                loading.setTextColor(Color.rgb(255, 210, 210));
                                loading.setText("播放器加载失败\n" + fallbackError.getMessage()
                                        + "\n点击重试");
                                loading.setOnClickListener(v -> loadStartup(videoId));
                            }
                        });
                    }
                });
    }

    /**
     * A completed record restarts at 0. Otherwise the saved position is sanitised against the
     * larger of the video's and the record's durations, both converted to milliseconds.
     */
    private void applyServerResume(JSONObject resume, double videoDuration) {
        if (resume == null) return;
        if (resume.optBoolean("isCompleted", false)) {
            playbackStartPositionMs = 0;
            return;
        }
        long value = Math.max(0, (long) (resume.optDouble("lastPosition", 0) * 1000));
        long duration = Math.max((long) (videoDuration * 1000),
                (long) (resume.optDouble("duration", 0) * 1000));
        playbackStartPositionMs = sanitizeResume(value, duration);
    }

    /**
     * Drops resume points at or past 95% of the duration or within 2 s of the end. For a 10000 ms
     * video, 8500 returns 0 because it is at least 10000 - 2000, while 5000 passes through. With
     * an unknown duration (0), any positive value is kept.
     */
    private long sanitizeResume(long value, long duration) {
        if (value <= 0) return 0;
        if (duration > 0 && (value >= duration * 0.95 || value >= duration - 2000)) return 0;
        return duration > 0 ? Math.min(value, Math.max(0, duration - 1000)) : value;
    }

    /**
     * Applies only the video metadata: the title, the playback URL and the fallback URL. It then
     * prepares playback and schedules content loading after 1500 ms in case the first frame is
     * late.
     */
    private void initializeStartup(PlayerModels.Bootstrap value) {
        bootstrap = value;
        toolbarTitle.setText(value.video.title);
        if (value.video.playbackUrl.isEmpty()) {
            loading.setText("暂无可播放的视频地址");
            return;
        }
        // resolveUrl can yield an empty string, which is treated the same as no URL.
        playbackUrl = api.resolveUrl(value.video.playbackUrl);
        if (playbackUrl.isEmpty()) {
            loading.setText("暂无可播放的视频地址");
            return;
        }
        fallbackPlaybackUrl = value.video.fallbackPlaybackUrl.isEmpty()
                ? ""
                : api.resolveUrl(value.video.fallbackPlaybackUrl);
        fallbackPlaybackAttempted = false;
        launchMetrics.mark("media-prepare");
        preparePlayer();
        // The later of this delay and the first rendered frame is ignored through
        // secondaryContentStarted.
        handler.postDelayed(this::beginSecondaryContentIfNeeded, 1500);
    }

    /**
     * The single-stage counterpart to initializeStartup, used by loadBootstrap. It fills
     * subtitles, vocabulary, favourites and the follow state, prepares playback, then re-segments
     * subtitles in the background.
     */
    private void initialize(PlayerModels.Bootstrap value) {
        bootstrap = value;
        subtitleAdapter.setItems(value.subtitles);
        vocabularyModule.showList(value.vocabulary);
        toolbarTitle.setText(value.video.title);
        favoriteSubtitleIds.clear();
        // Favourites are stored per video under "favorite-subtitles:" plus the video id. The
        // stored set is copied into this activity's own set.
        favoriteSubtitleIds.addAll(getSharedPreferences("native_player", MODE_PRIVATE)
                .getStringSet("favorite-subtitles:" + value.video.id, new HashSet<>()));
        subtitleAdapter.setFavoriteIds(favoriteSubtitleIds);
        // The follow state is fetched separately. On error the heart keeps its current look.
        api.isFollowingVideo(value.video.id, new PlayerApiClient.Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                isFollowing = result;
                updateFollowButton();
            }

            @Override
            public void onError(Exception exception) {
            }
        });
        if (value.video.playbackUrl.isEmpty()) {
            loading.setText("暂无可播放的视频地址");
            return;
        }
        playbackUrl = api.resolveUrl(value.video.playbackUrl);
        if (playbackUrl.isEmpty()) {
            loading.setText("暂无可播放的视频地址");
            return;
        }
        fallbackPlaybackUrl = value.video.fallbackPlaybackUrl.isEmpty()
                ? ""
                : api.resolveUrl(value.video.fallbackPlaybackUrl);
        fallbackPlaybackAttempted = false;
        preparePlayer();
        // The subtitles are copied before the background job so it works on a snapshot.
        final List<PlayerModels.Subtitle> rendererSubtitles = new ArrayList<>(value.subtitles);
        subtitleExecutor.execute(() -> {
            List<PlayerModels.Subtitle> displaySubtitles = SubtitleSegmenter.splitCached(
                    getApplicationContext(), value.video.id, rendererSubtitles);
            // Results return to the main thread. applySegmentedSubtitles drops them if the
            // activity is ending or a different video is loaded.
            handler.post(() -> applySegmentedSubtitles(value.video.id, displaySubtitles));
        });
    }

    /**
     * Stage two of startup. It runs once per load and needs bootstrap to exist. The legacy payload
     * is applied directly; otherwise the content endpoint is queried for this video.
     */
    private void beginSecondaryContentIfNeeded() {
        if (secondaryContentStarted || closing || bootstrap == null) return;
        secondaryContentStarted = true;
        // If the player is already ready, the overlay is hidden here because this step can start
        // from the 1500 ms timer before a frame renders.
        if (playerReady) loading.setVisibility(View.GONE);
        launchMetrics.mark("content-request");
        if (pendingLegacyContent != null) {
            applyFullContent(pendingLegacyContent);
            return;
        }
        // The video id is captured so a late response for a previous video is discarded in the
        // callback.
        String expectedVideoId = bootstrap.video.id;
        api.content(expectedVideoId, new PlayerApiClient.Callback<PlayerModels.Content>() {
            @Override
            public void onSuccess(PlayerModels.Content content) {
                if (closing || bootstrap == null || !expectedVideoId.equals(bootstrap.video.id)) {
                    return;
                }
                applyFullContent(bootstrap.withContent(content));
            }

            @Override
            public void onError(Exception exception) {
                launchMetrics.mark("content-failed", "reason=" + exception.getMessage());
            }
        });
    }

    /**
     * Merges full content into the current bootstrap, rejecting mismatched videos. It then repeats
     * the favourite and follow setup and schedules background segmentation.
     */
    private void applyFullContent(PlayerModels.Bootstrap value) {
        if (closing || bootstrap == null || !value.video.id.equals(bootstrap.video.id)) return;
        bootstrap = value;
        // Runs before the adapter receives the rows, so a requested note subtitle can be located
        // while the player is already prepared.
        applyFallbackNoteTargetIfNeeded(value.subtitles);
        subtitleAdapter.setItems(value.subtitles);
        vocabularyModule.showList(value.vocabulary);
        favoriteSubtitleIds.clear();
        favoriteSubtitleIds.addAll(getSharedPreferences("native_player", MODE_PRIVATE)
                .getStringSet("favorite-subtitles:" + value.video.id, new HashSet<>()));
        subtitleAdapter.setFavoriteIds(favoriteSubtitleIds);
        api.isFollowingVideo(value.video.id, new PlayerApiClient.Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                isFollowing = result;
                updateFollowButton();
            }

            @Override
            public void onError(Exception exception) {
            }
        });
        final List<PlayerModels.Subtitle> rendererSubtitles = new ArrayList<>(value.subtitles);
        subtitleExecutor.execute(() -> {
            List<PlayerModels.Subtitle> displaySubtitles = SubtitleSegmenter.splitCached(
                    getApplicationContext(), value.video.id, rendererSubtitles);
            handler.post(() -> {
                applySegmentedSubtitles(value.video.id, displaySubtitles);
                launchMetrics.mark("content-ready");
            });
        });
        // Only the legacy path loads the profile and runtime policy here; the startup response
        // already carried the trial, full-access and review flags.
        if (pendingLegacyContent != null) loadMembershipContext();
        pendingLegacyContent = null;
    }

    /**
     * Seeks to a requested subtitle when no launch position handled it. It matches first by id or
     * server id, then by the subtitles' own index field, then by list position. For example,
     * target index 4 with no row whose index is 4 in a 10-row list picks the fifth row.
     */
    private void applyFallbackNoteTargetIfNeeded(List<PlayerModels.Subtitle> subtitles) {
        if (noteTargetApplied || (targetSubtitleId.isEmpty() && targetSubtitleIndex < 0)
                || player == null) {
            return;
        }
        PlayerModels.Subtitle target = null;
        for (PlayerModels.Subtitle subtitle : subtitles) {
            if (!targetSubtitleId.isEmpty() && (targetSubtitleId.equals(subtitle.id)
                    || targetSubtitleId.equals(subtitle.serverId()))) {
                target = subtitle;
                break;
            }
        }
        if (target == null && targetSubtitleIndex >= 0) {
            for (PlayerModels.Subtitle subtitle : subtitles) {
                if (subtitle.index == targetSubtitleIndex) {
                    target = subtitle;
                    break;
                }
            }
            if (target == null && targetSubtitleIndex < subtitles.size()) {
                target = subtitles.get(targetSubtitleIndex);
            }
        }
        if (target == null) return;
        noteTargetApplied = true;
        // Counts as user interaction, so a late server resume cannot move playback away from the
        // note.
        playbackPositionInteracted = true;
        player.seekTo(Math.max(0, (long) (target.startTime * 1000)));
        launchMetrics.mark("note-target-fallback", "seconds=" + (long) target.startTime);
    }

    /**
     * Fetches the play record and applies it with the same 95% and 2-seconds-from-end rules as
     * sanitizeResume, in seconds. It seeks only when the user has not moved playback and the
     * player is still within its first 5 s.
     */
    private void loadPlaybackResumeTime(String videoId) {
        if (videoId == null || videoId.isEmpty()) return;
        api.playRecord(videoId, new PlayerApiClient.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject record) {
                if (closing || record.optBoolean("isCompleted", false)) return;
                double position = Math.max(0, record.optDouble("lastPosition", 0));
                double recordDuration = Math.max(record.optDouble("duration", 0),
                        bootstrap == null ? 0 : bootstrap.video.duration);
                if (recordDuration > 0 && (position >= recordDuration * 0.95
                        || position >= recordDuration - 2)) {
                    return;
                }
                if (recordDuration > 0) {
                    position = Math.min(position, Math.max(0, recordDuration - 1));
                }
                long servedResume = Math.max(0, (long) (position * 1000));
                if (servedResume <= 0) return;
                playbackStartPositionMs = servedResume;
                if (playbackPositionInteracted || player == null) return;
                long current = Math.max(0, player.getCurrentPosition());
                if (current < 5000) {
                    player.seekTo(servedResume);
                    syncSubtitle(servedResume / 1000d);
                }
            }

            @Override
            public void onError(Exception exception) {
            }
        });
    }

    /**
     * Swaps in segmented subtitles while keeping the highlight on the same moment. If the playback
     * time falls in a gap, the old index is clamped to the new list; for example, index 12 with 8
     * new rows becomes 7. Before a player exists, the pending start position is used as the time.
     */
    private void applySegmentedSubtitles(String videoId, List<PlayerModels.Subtitle> subtitles) {
        if (isFinishing() || isDestroyed() || bootstrap == null || !videoId.equals(bootstrap.video.id)) return;
        double playbackSeconds = player == null ? playbackStartPositionMs / 1000d
                : Math.max(0, player.getCurrentPosition()) / 1000d;
        bootstrap = bootstrap.withSubtitles(subtitles);
        int playbackIndex = resolvedSubtitleIndex(playbackSeconds, subtitles);
        currentIndex = playbackIndex < 0 ? Math.min(currentIndex, Math.max(0, subtitles.size() - 1))
                : playbackIndex;
        subtitleAdapter.setItems(subtitles);
        subtitleAdapter.setFavoriteIds(favoriteSubtitleIds);
        subtitleAdapter.setCurrentIndex(currentIndex);
        if (!"vocab".equals(subtitleMode)) centerCurrentSubtitle();
        updateFullscreenSubtitles();
    }

    /**
     * Needs a non-empty URL and a connected service; without the service it only sets
     * playerPreparationPending. It resets readiness, the ticker and the timeout before handing the
     * request to the service.
     */
    private void preparePlayer() {
        if (playbackUrl.isEmpty()) return;
        if (!playbackServiceBound || playbackService == null) {
            playerPreparationPending = true;
            return;
        }
        playerPreparationPending = false;
        handler.removeCallbacks(playbackLoadTimeout);
        handler.removeCallbacks(ticker);
        playerReady = false;
        loading.setVisibility(android.view.View.VISIBLE);
        loading.setTextColor(Color.WHITE);
        loading.setText("正在加载播放器…");
        loading.setOnClickListener(null);
        try {
            // The service receives the video id and display metadata, the same API settings from
            // the intent, and the start position in milliseconds.
            playbackService.prepare(new NativePlaybackService.PlaybackRequest(bootstrap.video.id,
                    playbackUrl, bootstrap.video.title, bootstrap.video.authorName,
                    getIntent().getStringExtra(EXTRA_API_BASE_URL),
                    getIntent().getStringExtra(EXTRA_TOKEN),
                    getIntent().getStringExtra(EXTRA_PLATFORM),
                    getIntent().getStringExtra(EXTRA_APP_VERSION),
                    getIntent().getStringExtra(EXTRA_APP_BUILD), playbackStartPositionMs));
        } catch (RuntimeException exception) {
            Log.e("LetsTubeNativePlayer", "Unable to prepare playback", exception);
            // Posted instead of called directly, so any fallback prepare that showPlaybackFailure
            // starts runs after this call has returned.
            handler.post(() -> showPlaybackFailure("视频初始化失败，请点击重试"));
            return;
        }
        // Both the ticker and the 20 s timeout start only after the service accepted the request.
        handler.post(ticker);
        handler.postDelayed(playbackLoadTimeout, 20_000);
    }

    /**
     * On the first failure with a distinct fallback URL, switches to that URL from position 0 and
     * prepares again. Otherwise shows a tap-to-retry message that resumes from the player's
     * current position.
     */
    private void showPlaybackFailure(String message) {
        handler.removeCallbacks(playbackLoadTimeout);
        playerReady = false;
        if (player != null) player.pause();
        if (!fallbackPlaybackAttempted
                && !fallbackPlaybackUrl.isEmpty()
                && !fallbackPlaybackUrl.equals(playbackUrl)) {
            fallbackPlaybackAttempted = true;
            playbackUrl = fallbackPlaybackUrl;
            playbackStartPositionMs = 0;
            loading.setVisibility(View.VISIBLE);
            loading.setTextColor(Color.WHITE);
            loading.setText("正在切换兼容播放线路…");
            loading.setOnClickListener(null);
            preparePlayer();
            return;
        }
        loading.setVisibility(android.view.View.VISIBLE);
        loading.setTextColor(Color.rgb(255, 210, 210));
        loading.setText(message + "\n点击重试");
        loading.setOnClickListener(v -> {
            playbackStartPositionMs = player == null ? playbackStartPositionMs
                    : Math.max(0, player.getCurrentPosition());
            preparePlayer();
        });
    }

    /**
     * Runs every 120 ms. It updates progress, enforces the trial cap, runs the dictation or A/B
     * loop, then syncs the highlighted row and word timing.
     */
    private void tick() {
        if (player == null || bootstrap == null) return;
        long position = Math.max(0, player.getCurrentPosition());
        long duration = Math.max(0, player.getDuration());
        if (lastTick > 0 && player.isPlaying()) {
            // Watched time grows by the position delta, capped at 1 s per tick and floored at 0.
            // For example, 9880 to 10000 ms adds 0.12 s, while a 30 s forward seek adds only 1 s.
            playedSeconds += Math.min(1, Math.max(0, (position - lastTick) / 1000d));
        }
        lastTick = position;
        controls.updateProgress(position, duration);
        // SeekBar takes ints, so values are clamped. An unknown ExoPlayer duration is negative and
        // was already floored at 0.
        fullscreenSeek.setMax((int) Math.min(Integer.MAX_VALUE, duration));
        fullscreenSeek.setProgress((int) Math.min(Integer.MAX_VALUE, position));
        double seconds = position / 1000d;
        // Trial users without full access are stopped at 15000 ms. A position more than 150 ms
        // past the cap is pulled back to it, and the prompt is shown once.
        if (trialMember && !membershipFullAccess && position >= TRIAL_PREVIEW_MS) {
            player.pause();
            if (position > TRIAL_PREVIEW_MS + 150) {
                player.seekTo(TRIAL_PREVIEW_MS);
            }
            if (!trialLimitPrompted) {
                trialLimitPrompted = true;
                showMembershipPrompt();
            }
        } else if (position < TRIAL_PREVIEW_MS - 500) {
            trialLimitPrompted = false;
        }
        // Dictation takes precedence over the A/B loop.
        if (dictationPlaying) {
            if (dictationDialog != null) dictationDialog.setPlaying(player.isPlaying());
            // At the end of the segment, playback pauses and rewinds to its start. The method
            // returns early, so that tick skips subtitle sync.
            if (dictationEnd > 0 && position >= dictationEnd) {
                player.pause();
                player.seekTo(dictationStart);
                dictationPlaying = false;
                if (dictationDialog != null) dictationDialog.setPlaying(false);
                return;
            }
        } else if (abEnd > 0 && position >= abEnd && abStart >= 0) {
            player.seekTo(abStart);
        }
        syncSubtitle(seconds);
        // Word timing in the list is skipped while the vocabulary panel replaces it.
        if (!"vocab".equals(subtitleMode)) {
            subtitleAdapter.setCurrentTime(seconds);
        }
        if (fullscreen) updateFullscreenSubtitles();
    }

    /**
     * Keeps the previous row highlighted through gaps between subtitles. The list, fullscreen
     * caption and scroll are touched only when the active row actually changes.
     */
    private void syncSubtitle(double seconds) {
        int active = resolvedSubtitleIndex(seconds, bootstrap.subtitles);
        if (active < 0) active = currentIndex;
        if (active == currentIndex) return;
        currentIndex = active;
        subtitleAdapter.setCurrentIndex(active);
        centerCurrentSubtitle();
        updateFullscreenSubtitles();
    }

    private int resolvedSubtitleIndex(double seconds, List<PlayerModels.Subtitle> subtitles) {
        if (subtitles == null || subtitles.isEmpty()) return -1;
        // Normal playback advances sequentially, so test the current and next row
        // before falling back to a binary search for seeks and restores.
        if (currentIndex >= 0 && currentIndex < subtitles.size()) {
            PlayerModels.Subtitle current = subtitles.get(currentIndex);
            if (seconds >= current.startTime && seconds < current.endTime) return currentIndex;

            int next = currentIndex + 1;
            if (seconds >= current.endTime && next < subtitles.size()) {
                PlayerModels.Subtitle upcoming = subtitles.get(next);
                if (seconds >= upcoming.startTime && seconds < upcoming.endTime) return next;
            }
        }

        // Binary search for the first row whose start is after the time; low ends one past the
        // last row starting at or before it. With starts 0, 2, 5 and ends 1.8, 4, 7, time 4.5
        // gives candidate 1, which has ended, so -1 (a gap). This needs the rows sorted by start
        // time.
        int low = 0;
        int high = subtitles.size();
        while (low < high) {
            int middle = low + (high - low) / 2;
            if (subtitles.get(middle).startTime <= seconds) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        int candidate = low - 1;
        return candidate >= 0
                && seconds < subtitles.get(candidate).endTime ? candidate : -1;
    }

    /**
     * Dictation and vocabulary are gated for restricted trial users. Vocabulary swaps the list for
     * the vocabulary panel, and dictation opens a dialog without changing the rendering mode. The
     * remaining modes re-render the list and recentre it.
     */
    private void selectMode(String mode) {
        if (("dictation".equals(mode) || "vocab".equals(mode)) && blockTrialRestrictedAction()) return;
        if (!"vocab".equals(mode)) {
            vocabularyModule.setVisibility(android.view.View.GONE);
            subtitleList.setVisibility(android.view.View.VISIBLE);
        }
        // Only the tab highlight changes here, so the list keeps its previous rendering behind the
        // dialog.
        if ("dictation".equals(mode)) {
            selectedTab = mode;
            updateModeButtons();
            showDictation();
            return;
        }
        if ("vocab".equals(mode)) {
            selectedTab = mode;
            subtitleMode = mode;
            subtitleList.stopScroll();
            subtitleList.setVisibility(android.view.View.GONE);
            vocabularyModule.showList(bootstrap == null
                    ? new ArrayList<>() : bootstrap.vocabulary);
            vocabularyModule.setVisibility(android.view.View.VISIBLE);
            updateModeButtons();
            if (bootstrap == null || bootstrap.vocabulary.isEmpty()) {
                toast("当前视频暂无重点词汇");
            }
            return;
        }
        // Reattaches the subtitle adapter if the list was given a different one.
        if (subtitleList.getAdapter() != subtitleAdapter) {
            subtitleList.setAdapter(subtitleAdapter);
        }
        selectedTab = mode;
        subtitleMode = mode;
        // Leaving for a list mode stops any dictation segment watch in tick.
        dictationPlaying = false;
        subtitleAdapter.setMode(mode);
        updateModeButtons();
        centerCurrentSubtitle();
    }

    /**
     * Highlights the button whose value equals selectedTab. It reuses the value order from
     * buildModeBar.
     */
    private void updateModeButtons() {
        String[] values = {"bilingual", "en", "zh", "dictation", "reading", "vocab"};
        for (int i = 0; i < modeButtons.size(); i++) {
            boolean selected = values[i].equals(selectedTab);
            Button button = modeButtons.get(i);
            button.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            button.setTextColor(selected ? preferences.accentColor() : Color.rgb(28, 32, 44));
            button.setBackground(selected ? round(Color.WHITE, 12, 0, 0)
                    : new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Offers six fixed speeds. The one within 0.01 of the current float speed is marked with a
     * check icon, and the choice updates both the player and the control bar label.
     */
    @Override
    public void onRate() {
        if (player == null) return;
        double[] speeds = {0.6, 0.8, 1.0, 1.2, 1.4, 1.6};
        CharSequence[] labels = new CharSequence[speeds.length];
        float currentSpeed = player.getPlaybackParameters().speed;
        for (int i = 0; i < speeds.length; i++) {
            labels[i] = Math.abs(speeds[i] - currentSpeed) < 0.01
                    ? NativeSymbols.text(this, R.drawable.ic_check,
                    String.format(Locale.US, "%.1fx", speeds[i]))
                    : String.format(Locale.US, "%.1fx", speeds[i]);
        }
        new AlertDialog.Builder(this).setTitle("播放速度").setItems(labels,
                (dialog, which) -> {
                    player.setPlaybackSpeed((float) speeds[which]);
                    controls.setRate((float) speeds[which]);
                }).setNegativeButton("取消", null).show();
    }

    @Override
    public void onVideoToggle() {
        // Hiding the video collapses the frame to zero height in portrait. Fullscreen ignores this
        // flag.
        videoVisible = !videoVisible;
        controls.setVideoVisible(videoVisible);
        updateVideoLayout();
    }

    @Override
    public void onPrevious() {
        // Clamped at the first row. seekSubtitle also plays from that row.
        seekSubtitle(Math.max(0, currentIndex - 1), true);
    }

    @Override
    public void onPlayPause() {
        if (player == null) return;
        // Pausing is always allowed. Resuming at or past the preview limit is gated for restricted
        // trial users.
        if (!player.isPlaying() && player.getCurrentPosition() >= TRIAL_PREVIEW_MS
                && blockTrialRestrictedAction()) return;
        if (player.isPlaying()) player.pause();
        else player.play();
    }

    @Override
    public void onNext() {
        // Clamped at the last row.
        seekSubtitle(Math.min(bootstrap == null ? 0 : bootstrap.subtitles.size() - 1,
                currentIndex + 1), true);
    }

    @Override
    public void onSeek(long positionMs) {
        // Marks the seek so a late server resume does not override it.
        playbackPositionInteracted = true;
        if (player != null) player.seekTo(positionMs);
    }

    /**
     * Toggles a loop over the current row by writing its bounds into abStart and abEnd. Turning it
     * off clears both, and enabling it resets the A/B indicator.
     */
    @Override
    public void onSingleLoop() {
        PlayerModels.Subtitle subtitle = current();
        if (subtitle == null) return;
        singleLoop = !singleLoop;
        if (singleLoop) {
            abStart = (long) (subtitle.startTime * 1000);
            abEnd = (long) (subtitle.endTime * 1000);
            controls.setABState(0);
            toast("当前句子循环");
        } else {
            abStart = -1;
            abEnd = -1;
            toast("单句循环已关闭");
        }
        controls.setSingleLoop(singleLoop);
    }

    @Override
    public void onABLoop() {
        if (bootstrap == null || bootstrap.subtitles.isEmpty() || player == null) return;
        // A second press while an A/B range is active, and not a single loop, turns the range off
        // instead of reopening the sheet.
        if (!singleLoop && abStart >= 0 && abEnd >= 0) {
            abStart = -1;
            abEnd = -1;
            controls.setABState(0);
            toast("A/B 循环已关闭");
            return;
        }
        // Playback pauses while the range sheet is open and resumes on cancel only if it was
        // playing before.
        boolean wasPlaying = player.isPlaying();
        player.pause();
        // Turns the stored millisecond bounds back into row indices so the sheet can preselect the
        // current range, or -1 for none.
        int selectedStart = subtitleIndexForStart(abStart);
        int selectedEnd = subtitleIndexForEnd(abEnd);
        AbLoopRangeSheet.show(this, bootstrap.subtitles, selectedStart, selectedEnd,
                currentIndex, preferences.accentColor(), "dark".equals(preferences.themeKey()),
                new AbLoopRangeSheet.Listener() {
                    @Override
                    public void onConfirmed(int startIndex, int endIndex) {
                        PlayerModels.Subtitle first = bootstrap.subtitles.get(startIndex);
                        PlayerModels.Subtitle last = bootstrap.subtitles.get(endIndex);
                        abStart = (long) (first.startTime * 1000);
                        // Guarantees at least 200 ms between the bounds; for example, a row from
                        // 3.0 s to 3.1 s loops from 3000 to 3200 ms.
                        abEnd = Math.max((long) (last.endTime * 1000), abStart + 200);
                        singleLoop = false;
                        controls.setSingleLoop(false);
                        currentIndex = startIndex;
                        controls.setABState(2);
                        subtitleAdapter.setCurrentIndex(startIndex);
                        player.seekTo(abStart);
                        player.play();
                        centerCurrentSubtitle();
                        updateFullscreenSubtitles();
                        toast("A/B 循环已开启");
                    }

                    @Override
                    public void onCancelled() {
                        if (wasPlaying && player != null) player.play();
                    }
                });
    }

    /**
     * Matches a row start within 25 ms, which absorbs the truncation when seconds were converted
     * to whole milliseconds.
     */
    private int subtitleIndexForStart(long positionMs) {
        if (bootstrap == null || positionMs < 0) return -1;
        for (int index = 0; index < bootstrap.subtitles.size(); index++) {
            long start = (long) (bootstrap.subtitles.get(index).startTime * 1000);
            if (Math.abs(start - positionMs) < 25) return index;
        }
        return -1;
    }

    /**
     * Searches from the last row backwards, so the latest row whose end matches within 25 ms wins.
     */
    private int subtitleIndexForEnd(long positionMs) {
        if (bootstrap == null || positionMs < 0) return -1;
        for (int index = bootstrap.subtitles.size() - 1; index >= 0; index--) {
            long end = (long) (bootstrap.subtitles.get(index).endTime * 1000);
            if (Math.abs(end - positionMs) < 25) return index;
        }
        return -1;
    }

    @Override
    public void onFullscreen() {
        toggleFullscreen();
    }

    @Override
    public void onSelected(int index) {
        // In reading mode a tap toggles the row's reading state instead of seeking.
        if ("reading".equals(subtitleMode)) {
            subtitleAdapter.toggleReading(index);
        } else {
            seekSubtitle(index, true);
        }
    }

    /**
     * Jumps to a row's start, optionally plays, and refreshes the highlight, scroll and caption.
     * Out-of-range indices and a missing player do nothing.
     */
    private void seekSubtitle(int index, boolean autoplay) {
        if (bootstrap == null || player == null || index < 0 || index >= bootstrap.subtitles.size()) return;
        playbackPositionInteracted = true;
        currentIndex = index;
        PlayerModels.Subtitle subtitle = current();
        player.seekTo((long) (subtitle.startTime * 1000));
        if (autoplay) player.play();
        subtitleAdapter.setCurrentIndex(index);
        centerCurrentSubtitle();
        updateFullscreenSubtitles();
    }

    /**
     * Scrolls the active row to the middle of the area above the 172 dp control bar in two passes.
     * The first pass uses an estimated row height of 72 dp; the next frame measures the real row
     * and corrects by the difference. With a 1000 px list at density 2.5, the usable height is
     * 570, the centre is 285 and the top padding is 285 - 180 = 105.
     */
    private void centerCurrentSubtitle() {
        if ("reading".equals(subtitleMode) || "vocab".equals(subtitleMode)
                || currentIndex < 0) return;
        final int targetIndex = currentIndex;
        subtitleList.post(() -> {
            // Skips the work if a newer row became current or the mode changed before this post
            // ran.
            if (closing || targetIndex != currentIndex || "reading".equals(subtitleMode)
                    || "vocab".equals(subtitleMode)) {
                return;
            }
            RecyclerView.LayoutManager manager = subtitleList.getLayoutManager();
            if (!(manager instanceof LinearLayoutManager)) return;
            // The first row is pinned to the top without the centring padding.
            if (targetIndex == 0) {
                subtitleList.setPadding(0, 0, 0, dp(172));
                ((LinearLayoutManager) manager).scrollToPositionWithOffset(0, 0);
                return;
            }
            int listHeight = Math.max(0, subtitleList.getHeight() - dp(172));
            int center = listHeight / 2;
            int estimatedRowHeight = dp(72);
            int topPadding = Math.max(dp(24), center - estimatedRowHeight);
            // Padding changes only when needed, since each change triggers a relayout.
            if (subtitleList.getPaddingTop() != topPadding) {
                subtitleList.setPadding(0, topPadding, 0, topPadding + dp(172));
            }
            ((LinearLayoutManager) manager).scrollToPositionWithOffset(
                    targetIndex, topPadding);
            subtitleList.post(() -> {
                if (closing || targetIndex != currentIndex || "reading".equals(subtitleMode)
                        || "vocab".equals(subtitleMode)) {
                    return;
                }
                View row = manager.findViewByPosition(targetIndex);
                if (row == null) return;
                int rowCenter = (row.getTop() + row.getBottom()) / 2;
                // The second pass corrects the estimate using the measured row centre.
                subtitleList.scrollBy(0, rowCenter - center);
            });
        });
    }

    private void showSettings() {
        // playWhenReady also counts, so a player that is still buffering resumes after the dialog
        // is dismissed.
        boolean wasPlaying = player != null && (player.isPlaying() || player.getPlayWhenReady());
        if (player != null) player.pause();
        PlayerSettingsDialog dialog = new PlayerSettingsDialog(this, preferences, new PlayerSettingsDialog.Listener() {
            @Override
            public void onChanged() {
                subtitleAdapter.refreshPreferences();
                applyPlayerTheme();
                updateModeButtons();
                fullscreenEnglish.setTextSize(preferences.subtitleSize());
                fullscreenChinese.setTextSize(
                        Math.max(13, preferences.subtitleSize() - 2));
            }

            @Override
            public void onShareSubtitles() {
                shareSubtitles();
            }

            @Override
            public void onDownloadAudio() {
                downloadAudio();
            }
        });
        dialog.setOnDismissListener(ignored -> {
            if (wasPlaying && player != null && !closing) player.play();
        });
        dialog.show();
    }

    /**
     * Two independent requests refresh the trial state and the runtime policy. Errors leave the
     * current values unchanged.
     */
    private void loadMembershipContext() {
        if (membershipApi == null) return;
        membershipApi.getObject("/user/profile", new com.braletor.android.letstube.nativecore.NativeApiClient.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject value) {
                trialMember = "TRIAL".equals(value.optString("accountType", "TRIAL"));
            }

            @Override
            public void onError(Exception exception) {
            }
        });
        membershipApi.getObject("/app/runtime-policy", new com.braletor.android.letstube.nativecore.NativeApiClient.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject value) {
                reviewMode = value.optBoolean("active");
                membershipFullAccess = value.optBoolean("fullAccess");
            }

            @Override
            public void onError(Exception exception) {
            }
        });
    }

    /**
     * Returns true after pausing and prompting when the user is a trial member without full
     * access. Callers stop when it does.
     */
    private boolean blockTrialRestrictedAction() {
        if (!trialMember || membershipFullAccess) return false;
        if (player != null) player.pause();
        showMembershipPrompt();
        return true;
    }

    /**
     * When the prompt reports back, the trial prompt is re-armed and membership is reloaded so a
     * completed upgrade takes effect.
     */
    private void showMembershipPrompt() {
        if (membershipApi == null || membershipContext == null || isFinishing()) return;
        com.braletor.android.letstube.features.membership.NativeMembershipDialogs.showPrompt(
                this, membershipContext, membershipApi, reviewMode, () -> {
                    trialLimitPrompted = false;
                    loadMembershipContext();
                });
    }

    /**
     * Opens dictation on the current row, paused at its start. Single and A/B loops are cleared
     * first because tick favours the dictation segment. The dialog's count is at least 1.
     */
    private void showDictation() {
        PlayerModels.Subtitle subtitle = current();
        if (subtitle == null) return;
        if (player != null) {
            player.pause();
            player.seekTo((long) (subtitle.startTime * 1000));
        }
        singleLoop = false;
        abStart = -1;
        abEnd = -1;
        controls.setSingleLoop(false);
        controls.setABState(0);
        int count = bootstrap == null ? 1 : Math.max(bootstrap.subtitles.size(), 1);
        float playbackSpeed = player == null ? 1 : player.getPlaybackParameters().speed;
        dictationDialog = new DictationDialog(this, subtitle,
                dictationDrafts.getOrDefault(subtitle.id, ""), count, preferences.accentColor(),
                "dark".equals(preferences.themeKey()), playbackSpeed, new DictationDialog.Listener() {
            @Override
            public void onDraft(String subtitleId, String value) {
                dictationDrafts.put(subtitleId, value);
            }

            @Override
            public void onPlay() {
                playDictationSegment();
            }

            @Override
            public void onPrevious() {
                moveDictation(-1);
            }

            @Override
            public void onNext() {
                moveDictation(1);
            }

            @Override
            public void onClosed() {
                dictationPlaying = false;
                if (player != null) player.pause();
                selectedTab = subtitleMode;
                updateModeButtons();
                dictationDialog = null;
            }
        });
        // Filled once the dialog is showing, so its previous and next states reflect the current
        // row.
        dictationDialog.setOnShowListener(dialog -> updateDictationDialog());
        dictationDialog.show();
    }

    /**
     * Plays only the current row. tick pauses and rewinds once the position passes the row's end.
     */
    private void playDictationSegment() {
        PlayerModels.Subtitle subtitle = current();
        if (subtitle == null || player == null) return;
        dictationStart = (long) (subtitle.startTime * 1000);
        dictationEnd = (long) (subtitle.endTime * 1000);
        player.seekTo(dictationStart);
        dictationPlaying = true;
        player.play();
        if (dictationDialog != null) dictationDialog.setPlaying(true);
    }

    /**
     * Moves by delta within the list bounds, seeks without autoplay, and refreshes the dialog with
     * that row's saved draft.
     */
    private void moveDictation(int delta) {
        if (bootstrap == null) return;
        currentIndex = Math.max(0, Math.min(bootstrap.subtitles.size() - 1,
                currentIndex + delta));
        seekSubtitle(currentIndex, false);
        updateDictationDialog();
    }

    /**
     * The previous button is enabled above row 0, and next below the last row.
     */
    private void updateDictationDialog() {
        PlayerModels.Subtitle subtitle = current();
        if (subtitle == null || dictationDialog == null) return;
        dictationDialog.update(subtitle, dictationDrafts.getOrDefault(subtitle.id, ""),
                currentIndex > 0, bootstrap != null
                        && currentIndex < bootstrap.subtitles.size() - 1);
    }

    /**
     * Dispatches by position in items, so the order of the labels and of the branches must match.
     */
    private void showTools(View anchor) {
        String[] items = {"添加笔记", "收藏句子", "重点词汇", "跟读录音", "音频下载", "字幕分享", "关注当前视频", "全屏播放"};
        new AlertDialog.Builder(this)
                .setTitle("学习工具")
                .setItems(items, (dialog, which) -> {
                    if (which == 0) showNote();
                    else if (which == 1) saveSentence();
                    else if (which == 2) showVocabulary();
                    else if (which == 3) showRecording();
                    else if (which == 4) downloadAudio();
                    else if (which == 5) shareSubtitles();
                    else if (which == 6) followVideo();
                    else toggleFullscreen();
                }).setNegativeButton("取消", null).show();
    }

    /**
     * Restricted for trial users. The note for the current row is saved through the API, and a
     * success records "notes".
     */
    private void showNote() {
        if (blockTrialRestrictedAction()) return;
        PlayerModels.Subtitle subtitle = current();
        if (subtitle == null) return;
        LearningBottomSheets.showNote(this, subtitle, preferences.accentColor(), content ->
                api.saveNote(subtitle, content, callback("notes", "笔记已保存")));
    }

    private void saveSentence() {
        if (blockTrialRestrictedAction()) return;
        PlayerModels.Subtitle subtitle = current();
        if (subtitle == null) return;
        // The toggle is applied and stored locally before the server call, keyed per video, and
        // undone if the call fails.
        boolean wasFavorite = favoriteSubtitleIds.contains(subtitle.id);
        if (wasFavorite) favoriteSubtitleIds.remove(subtitle.id);
        else favoriteSubtitleIds.add(subtitle.id);
        // A fresh copy of the set is stored each time.
        getSharedPreferences("native_player", MODE_PRIVATE).edit()
                .putStringSet("favorite-subtitles:" + subtitle.videoId, new HashSet<>(favoriteSubtitleIds))
                .apply();
        subtitleAdapter.setFavoriteIds(favoriteSubtitleIds);
        PlayerApiClient.Callback<Boolean> callback = new PlayerApiClient.Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean value) {
                changed.add("vocabulary");
                toast(wasFavorite ? "已取消收藏" : "已收藏到生词本");
            }

            @Override
            public void onError(Exception exception) {
                // The server kept the old state, so the local toggle is undone.
                if (wasFavorite) favoriteSubtitleIds.add(subtitle.id);
                else favoriteSubtitleIds.remove(subtitle.id);
                getSharedPreferences("native_player", MODE_PRIVATE).edit()
                        .putStringSet("favorite-subtitles:" + subtitle.videoId, new HashSet<>(favoriteSubtitleIds))
                        .apply();
                subtitleAdapter.setFavoriteIds(favoriteSubtitleIds);
                toast(exception.getMessage());
            }
        };
        if (wasFavorite) api.removeSentence(subtitle, callback);
        else api.saveSentence(subtitle, callback);
    }

    private void showVocabulary() {
        if (bootstrap == null || bootstrap.vocabulary.isEmpty()) {
            toast("当前视频暂无重点词汇");
            return;
        }
        LearningBottomSheets.showVocabularyList(this, bootstrap.vocabulary,
                preferences.accentColor(), this::showVocabularyDetail);
    }

    /**
     * Restricted for trial users. The current row is captured when the detail opens, so a saved
     * word keeps that row's source id and start time even if playback moves on.
     */
    private void showVocabularyDetail(PlayerModels.Vocabulary vocabulary) {
        if (blockTrialRestrictedAction()) return;
        PlayerModels.Subtitle subtitle = current();
        String subtitleId = subtitle == null ? null : subtitle.sourceSubtitleId;
        LearningBottomSheets.showVocabularyDetail(this, vocabulary,
                preferences.accentColor(), api, item ->
                api.saveVocabulary(item, subtitleId,
                        subtitle == null ? null : Double.valueOf(subtitle.startTime),
                        callback("vocabulary", "已收藏到生词本")));
    }

    /**
     * The disabled button doubles as an in-flight guard. isFollowing changes only after the server
     * confirms.
     */
    private void followVideo() {
        if (bootstrap == null || !followButton.isEnabled()) return;
        boolean target = !isFollowing;
        followButton.setEnabled(false);
        PlayerApiClient.Callback<Boolean> callback = new PlayerApiClient.Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean ignored) {
                isFollowing = target;
                followButton.setEnabled(true);
                updateFollowButton();
                changed.add("follows");
                toast(target ? "已关注视频" : "已取消关注");
            }

            @Override
            public void onError(Exception exception) {
                followButton.setEnabled(true);
                toast(exception.getMessage());
            }
        };
        if (!isFollowing) {
            api.followVideo(bootstrap.video.id, callback);
        } else {
            api.unfollowVideo(bootstrap.video.id, callback);
        }
    }

    private void updateFollowButton() {
        if (followButton == null) return;
        followButton.setFilled(isFollowing);
        followButton.setContentDescription(isFollowing ? "取消关注视频" : "关注视频");
    }

    /**
     * Asks for microphone permission when needed, parking the row in pendingRecordingSegment so
     * the result handler can open the practice sheet for it.
     */
    private void showRecording() {
        if (blockTrialRestrictedAction()) return;
        PlayerModels.Subtitle subtitle = current();
        if (subtitle == null) return;
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            pendingRecordingSegment = subtitle;
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                    RECORD_AUDIO_REQUEST_CODE);
            return;
        }
        showRecordingDialog(subtitle);
    }

    /**
     * Read and cleared in onRequestPermissionsResult.
     */
    private PlayerModels.Subtitle pendingRecordingSegment;

    /**
     * Pauses playback before opening the follow-along practice sheet. A successful submission
     * records "recordings".
     */
    private void showRecordingDialog(PlayerModels.Subtitle subtitle) {
        if (player != null) player.pause();
        new NativeFollowPracticeSheet(this, subtitle, api, preferences.accentColor(),
                new NativeFollowPracticeSheet.Listener() {
                    @Override
                    public void onSaved() {
                        changed.add("recordings");
                        toast("录音与评测已提交");
                    }

                    @Override
                    public void onError(String message) {
                        toast(message);
                    }
                }).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Ignores other requests. The parked row is consumed either way, so a denial does not
        // leave it behind.
        if (requestCode != RECORD_AUDIO_REQUEST_CODE) return;
        PlayerModels.Subtitle subtitle = pendingRecordingSegment;
        pendingRecordingSegment = null;
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && subtitle != null) {
            showRecordingDialog(subtitle);
        } else {
            toast("请在系统设置中允许麦克风权限");
        }
    }

    /**
     * Builds plain text with 1-based numbering, English, then Chinese, and a blank line between
     * rows, and opens the system share chooser.
     */
    private void shareSubtitles() {
        if (blockTrialRestrictedAction()) return;
        if (bootstrap == null) return;
        StringBuilder text = new StringBuilder();
        for (PlayerModels.Subtitle subtitle : bootstrap.subtitles) {
            text.append(subtitle.index + 1).append('\n')
                    .append(subtitle.textEn).append('\n')
                    .append(subtitle.textZh).append("\n\n");
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        startActivity(Intent.createChooser(intent, "分享字幕"));
    }

    /**
     * Asks the server for an audio link and queues it with the system DownloadManager into public
     * Downloads. Characters not allowed in file names are replaced; for example, "a/b:c.m4a"
     * becomes "a-b-c.m4a". The API's authorization header is attached when it is non-empty.
     */
    private void downloadAudio() {
        if (blockTrialRestrictedAction()) return;
        if (bootstrap == null) return;
        api.audioDownload(bootstrap.video.id,
                new PlayerApiClient.Callback<PlayerModels.AudioDownload>() {
                    @Override
                    public void onSuccess(PlayerModels.AudioDownload value) {
                        String urlValue = api.resolveUrl(value.audioUrl);
                        if (urlValue.isEmpty()) {
                            toast("暂无可下载的音频");
                            return;
                        }
                        String safeName = value.fileName.replaceAll("[\\\\/:*?\"<>|]", "-");
                        if (safeName.isEmpty()) safeName = "一起Tube音频.m4a";

                        DownloadManager.Request request =
                                new DownloadManager.Request(Uri.parse(urlValue));
                        request.setTitle(safeName);
                        request.setDescription("一起Tube 音频下载");
                        request.setNotificationVisibility(
                                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        request.setAllowedOverMetered(true);
                        request.setAllowedOverRoaming(false);
                        request.setDestinationInExternalPublicDir(
                                Environment.DIRECTORY_DOWNLOADS, safeName);
                        String authorization = api.authorizationHeader();
                        if (!authorization.isEmpty()) {
                            request.addRequestHeader("Authorization", authorization);
                        }
                        DownloadManager downloads =
                                (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                        downloads.enqueue(request);
                        changed.add("downloads");
                        toast("已加入系统下载任务");
                    }

                    @Override
                    public void onError(Exception exception) {
                        toast(exception.getMessage());
                    }
                });
    }

    /**
     * Toggles the mode bar and whichever of the list or vocabulary panel belongs to the current
     * mode, plus the fullscreen caption.
     */
    private void toggleSubtitles() {
        subtitlesVisible = !subtitlesVisible;
        modeScroll.setVisibility(subtitlesVisible ? android.view.View.VISIBLE : android.view.View.GONE);
        subtitleList.setVisibility(subtitlesVisible && !"vocab".equals(subtitleMode)
                ? android.view.View.VISIBLE : android.view.View.GONE);
        vocabularyModule.setVisibility(subtitlesVisible && "vocab".equals(subtitleMode)
                ? android.view.View.VISIBLE : android.view.View.GONE);
        updateFullscreenSubtitles();
    }

    /**
     * Flips fullscreen. It updates the visibility of the portrait chrome and the overlays, resizes
     * the video, covers the rotation with the shield, requests the new orientation, hides or shows
     * the system bars, and reapplies the stored insets.
     */
    private void toggleFullscreen() {
        fullscreen = !fullscreen;
        toolbar.setVisibility(fullscreen ? android.view.View.GONE : android.view.View.VISIBLE);
        modeScroll.setVisibility(!fullscreen && subtitlesVisible ? android.view.View.VISIBLE : android.view.View.GONE);
        subtitleList.setVisibility(!fullscreen && subtitlesVisible && !"vocab".equals(subtitleMode) ? android.view.View.VISIBLE : android.view.View.GONE);
        vocabularyModule.setVisibility(!fullscreen && subtitlesVisible && "vocab".equals(subtitleMode) ? android.view.View.VISIBLE : android.view.View.GONE);
        controls.setVisibility(fullscreen ? android.view.View.GONE : android.view.View.VISIBLE);
        controls.setFullscreen(false);
        fullscreenSubtitleButton.setVisibility(fullscreen ? android.view.View.VISIBLE : android.view.View.GONE);
        fullscreenExitButton.setVisibility(fullscreen ? android.view.View.VISIBLE : android.view.View.GONE);
        fullscreenSeek.setVisibility(fullscreen ? android.view.View.VISIBLE : android.view.View.GONE);
        fullscreenSubtitles.setVisibility(fullscreen && subtitlesVisible ? android.view.View.VISIBLE : android.view.View.GONE);
        updateFullscreenPlayButton(player != null && player.isPlaying());
        updateVideoLayout();
        updateFullscreenSubtitles();
        beginOrientationTransition();
        setRequestedOrientation(fullscreen
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Uses the platform insets controller; when it is null the system bars are left as they
        // are.
        android.view.WindowInsetsController insetsController = getWindow().getInsetsController();
        if (insetsController != null) {
            if (fullscreen) {
                insetsController.hide(android.view.WindowInsets.Type.statusBars()
                        | android.view.WindowInsets.Type.navigationBars());
                // In fullscreen, a swipe brings the bars back only briefly.
                insetsController.setSystemBarsBehavior(
                        android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            } else {
                insetsController.show(android.view.WindowInsets.Type.statusBars()
                        | android.view.WindowInsets.Type.navigationBars());
            }
        }
        // Reapplied at once with the stored insets because padding depends on fullscreen, then
        // requested again for the new layout.
        if (lastWindowInsets != null) applyWindowInsets(lastWindowInsets);
        ViewCompat.requestApplyInsets(root);
    }

    /**
     * The centre play button appears only in fullscreen while paused.
     */
    private void updateFullscreenPlayButton(boolean playing) {
        if (fullscreenCenterPlayButton != null) {
            fullscreenCenterPlayButton.setVisibility(
                    fullscreen && !playing ? android.view.View.VISIBLE : android.view.View.GONE);
        }
    }

    private void updateVideoLayout() {
        // In fullscreen the video takes all remaining height of the content column.
        android.widget.LinearLayout.LayoutParams params = fullscreen
                ? new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1)
                : new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                videoVisible ? portraitVideoHeight : 0);
        // In portrait with the video hidden, the frame is both gone and zero height. Fullscreen
        // shows it regardless.
        videoFrame.setVisibility(fullscreen || videoVisible
                ? android.view.View.VISIBLE : android.view.View.GONE);
        videoFrame.setLayoutParams(params);
        content.requestLayout();
    }

    /**
     * Fades a black full-window view in over 70 ms to mask the rotation. It is faded out 650 ms
     * later, or 80 ms after a configuration change, whichever comes first; a second call replaces
     * any existing shield.
     */
    private void beginOrientationTransition() {
        ViewGroup decor = (ViewGroup) getWindow().getDecorView();
        if (rotationShield != null) decor.removeView(rotationShield);
        rotationShield = new View(this);
        rotationShield.setBackgroundColor(Color.BLACK);
        rotationShield.setAlpha(0f);
        decor.addView(rotationShield, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rotationShield.animate().alpha(1f).setDuration(70).start();
        handler.postDelayed(this::finishOrientationTransition, 650);
    }

    /**
     * Runs at most once per shield, because the field is cleared before the fade-out. The view
     * removes itself when the animation ends.
     */
    private void finishOrientationTransition() {
        if (rotationShield == null) return;
        View shield = rotationShield;
        rotationShield = null;
        shield.animate().alpha(0f).setDuration(150).withEndAction(() -> {
            if (shield.getParent() instanceof ViewGroup) {
                ((ViewGroup) shield.getParent()).removeView(shield);
            }
        }).start();
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // While closing, the first portrait configuration finishes the activity, posted so the
        // configuration change completes first.
        if (closing && newConfig.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
            root.post(this::finish);
            return;
        }
        if (!fullscreen) {
            // The 16:9 height is recomputed only in portrait, since width in landscape would give
            // the wrong box.
            portraitVideoHeight = getResources().getDisplayMetrics().widthPixels * 9 / 16;
        }
        updateVideoLayout();
        root.postDelayed(this::finishOrientationTransition, 80);
    }

    @Override
    public void onLongPressed(int index, View anchor) {
        // Selects the pressed row so the chosen action works on it.
        currentIndex = index;
        String[] actions = {"添加笔记", "收藏句子", "跟读录音", "复制"};
        new AlertDialog.Builder(this).setItems(actions, (dialog, which) -> {
            // Playback may have moved the current row since the press.
            currentIndex = index;
            if (which == 0) showNote();
            else if (which == 1) saveSentence();
            else if (which == 2) showRecording();
            else copyCurrent();
        }).show();
    }

    @Override
    public void onAction(int index, String action) {
        // Row actions first make the row current, since every action below works on current().
        if (bootstrap == null || index < 0 || index >= bootstrap.subtitles.size()) {
            return;
        }
        if (currentIndex != index) {
            currentIndex = index;
            subtitleAdapter.setCurrentIndex(index);
        }
        if ("copy".equals(action)) copyCurrent();
        else if ("favorite".equals(action)) saveSentence();
        else if ("note".equals(action)) showNote();
        else if ("record".equals(action)) showRecording();
    }

    /**
     * Prefers the video's own vocabulary entry, by id or by case-insensitive text. Otherwise looks
     * up the bare word with leading and trailing non-letters stripped; for example, "Hello,"
     * becomes "hello" with id "lookup:hello".
     */
    @Override
    public void onVocabulary(String term, String vocabularyId) {
        if (bootstrap == null) return;
        for (PlayerModels.Vocabulary item : bootstrap.vocabulary) {
            if ((vocabularyId != null && item.id.equals(vocabularyId))
                    || item.text.equalsIgnoreCase(term)) {
                showVocabularyDetail(item);
                return;
            }
        }
        String clean = term.replaceAll("^[^A-Za-z]+|[^A-Za-z]+$", "").toLowerCase(Locale.ROOT);
        if (!clean.isEmpty()) {
            showVocabularyDetail(new PlayerModels.Vocabulary(
                    vocabularyId == null ? "lookup:" + clean : vocabularyId, clean));
        }
    }

    /**
     * Copies the current row's English and Chinese text on two lines. Restricted for trial users.
     */
    private void copyCurrent() {
        if (blockTrialRestrictedAction()) return;
        PlayerModels.Subtitle subtitle = current();
        if (subtitle == null) return;
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("字幕", subtitle.textEn + "\n" + subtitle.textZh));
        toast("已复制");
    }

    /**
     * Shared callback for simple saves. It records the change type and shows the given message on
     * success, or the error text.
     */
    private PlayerApiClient.Callback<Boolean> callback(String type, String message) {
        return new PlayerApiClient.Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean value) {
                changed.add(type);
                toast(message);
            }

            @Override
            public void onError(Exception exception) {
                toast(exception.getMessage());
            }
        };
    }

    /**
     * Returns null when there is no content or the index is out of range, which many actions
     * check.
     */
    private PlayerModels.Subtitle current() {
        return bootstrap == null || currentIndex < 0 || currentIndex >= bootstrap.subtitles.size()
                ? null : bootstrap.subtitles.get(currentIndex);
    }

    /**
     * Detaches the listener before stopping the service's playback, so the ended state from
     * stopping does not show the trial prompt.
     */
    private void closePlayer() {
        if (closing) return;
        // Stopping clears the media, which ends playback: that is no end of the video to prompt at.
        if (player != null) player.removeListener(activityPlayerListener);
        if (playbackService != null) playbackService.stopPlayback();
        finishAfterRestoringPortrait();
    }

    /**
     * Finishes at once in portrait. Otherwise it requests portrait behind the rotation shield and
     * finishes either from onConfigurationChanged or from a check 1200 ms later.
     */
    private void finishAfterRestoringPortrait() {
        if (closing) return;
        closing = true;
        if (getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
            finish();
            return;
        }
        beginOrientationTransition();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        handler.postDelayed(this::finishWhenPortraitReady, 1200);
    }

    /**
     * Polls every 400 ms, re-requesting portrait each time, until the configuration reports
     * portrait or the activity is already finishing.
     */
    private void finishWhenPortraitReady() {
        if (!closing || isFinishing()) return;
        if (getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
            finish();
            return;
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        handler.postDelayed(this::finishWhenPortraitReady, 400);
    }

    /**
     * Disables the exit animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Stops the ticker, detaches the view from the shared player and asks the service to record a
     * checkpoint. Playback itself stays in the service.
     */
    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacks(ticker);
        playerView.setPlayer(null);
        NativePlaybackService service = playbackService;
        if (service != null) service.reportCheckpoint();
    }

    /**
     * Reattaches the player if connected and restarts a single ticker chain.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (player != null) {
            playerView.setPlayer(player);
        }
        handler.removeCallbacks(ticker);
        handler.post(ticker);
    }

    /**
     * Stops posted work and detaches the listener before unbinding, then shuts down the executor
     * and both API clients.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacks(ticker);
        handler.removeCallbacks(playbackLoadTimeout);
        if (player != null) player.removeListener(activityPlayerListener);
        // Unbinds whenever the bind was accepted, connected or not.
        if (playbackServiceBinding) unbindService(playbackConnection);
        subtitleExecutor.shutdownNow();
        if (api != null) api.shutdown();
        if (membershipApi != null) membershipApi.shutdown();
        super.onDestroy();
    }
    /**
     * Renders the current row into the fullscreen caption. It runs in every mode, but the box is
     * visible only in fullscreen with captions on. Chinese mode shows only Chinese, English mode
     * only English, and other modes show both.
     */
    private void updateFullscreenSubtitles() {
        PlayerModels.Subtitle subtitle = current();
        fullscreenSubtitles.setVisibility(fullscreen && subtitlesVisible && subtitle != null
                ? android.view.View.VISIBLE : android.view.View.GONE);
        if (!subtitlesVisible || subtitle == null) {
            fullscreenEnglish.setText("");
            fullscreenChinese.setText("");
            return;
        }
        fullscreenEnglish.setTypeface(preferences.englishTypeface(), Typeface.BOLD);
        fullscreenEnglish.setTextSize(preferences.subtitleSize());
        fullscreenChinese.setTextSize(Math.max(13, preferences.subtitleSize() - 2));
        if ("zh".equals(subtitleMode)) {
            fullscreenEnglish.setText("");
            fullscreenChinese.setText(subtitle.textZh);
            return;
        }

        SpannableStringBuilder styled = new SpannableStringBuilder(subtitle.textEn);
        List<SubtitleWordResolver.Word> words = SubtitleWordResolver.words(subtitle);
        // Word timing uses the live position, or the row start before a player exists.
        double seconds = player == null ? subtitle.startTime : player.getCurrentPosition() / 1000d;
        int currentWord = SubtitleWordResolver.currentIndex(words, subtitle, seconds);
        for (int index = 0; index < words.size(); index++) {
            SubtitleWordResolver.Word word = words.get(index);
            // "color-follow" colours every word already played, while "word-box" outlines only the
            // word being spoken.
            if ("color-follow".equals(preferences.wordMode())
                    && SubtitleWordResolver.isPlayed(index, words, subtitle, seconds)) {
                styled.setSpan(new ForegroundColorSpan(preferences.accentColor()),
                        word.start, word.end, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if ("word-box".equals(preferences.wordMode()) && currentWord == index) {
                styled.setSpan(new WordOutlineSpan(preferences.accentColor()),
                        word.start, word.end, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        fullscreenEnglish.setText(styled);
        fullscreenChinese.setText("en".equals(subtitleMode) ? "" : subtitle.textZh);
    }

    /**
     * Applies dark or light colours to the root, toolbar, icons, list, scrim, navigation bar and
     * control bar. In dark mode the surface and background share one colour.
     */
    private void applyPlayerTheme() {
        boolean dark = "dark".equals(preferences.themeKey());
        int background = dark ? Color.rgb(15, 20, 31) : Color.rgb(248, 250, 252);
        int surface = dark ? Color.rgb(15, 20, 31) : Color.WHITE;
        root.setBackgroundColor(background);
        content.setBackgroundColor(background);
        toolbar.setBackgroundColor(surface);
        toolbarTitle.setTextColor(dark ? Color.WHITE : Color.rgb(20, 25, 38));
        int iconTint = dark ? Color.WHITE : Color.rgb(20, 25, 38);
        tintIconChildren(toolbar, iconTint);
        subtitleList.setBackgroundColor(background);
        if (systemNavigationScrim != null) systemNavigationScrim.setBackgroundColor(surface);
        getWindow().setNavigationBarColor(surface);
        WindowCompat.getInsetsController(getWindow(), root).setAppearanceLightNavigationBars(!dark);
        controls.applyTheme(preferences.themeKey(), preferences.accentColor());
        updateFollowButton();
    }

    /**
     * Walks nested groups so icon buttons in the left and right toolbar groups are tinted too.
     */
    private void tintIconChildren(android.view.ViewGroup group, int color) {
        for (int index = 0; index < group.getChildCount(); index++) {
            View child = group.getChildAt(index);
            if (child instanceof PlayerIconButton) {
                ((PlayerIconButton) child).setIconTint(color);
            } else if (child instanceof android.view.ViewGroup) {
                tintIconChildren((android.view.ViewGroup) child, color);
            }
        }
    }

    private void toast(String value) {
        // Falls back to a generic failure text when an exception carried no message.
        Toast.makeText(this, value == null ? "操作失败" : value, Toast.LENGTH_SHORT).show();
    }

    private android.widget.TextView fullscreenSubtitleLabel(float size) {
        android.widget.TextView view = new android.widget.TextView(this);
        view.setTextColor(Color.WHITE);
        view.setTextSize(size);
        view.setGravity(android.view.Gravity.CENTER);
        view.setShadowLayer(4, 0, 1, Color.BLACK);
        view.setMaxLines(2);
        return view;
    }

    private PlayerIconButton iconButton(PlayerIconButton.Icon icon, String description) {
        PlayerIconButton button = new PlayerIconButton(this, icon);
        button.setIconSize(21);
        button.setIconTint(Color.rgb(20, 25, 38));
        button.setContentDescription(description);
        return button;
    }

    /**
     * Rounded background with an optional stroke, drawn only when the stroke width is above 0.
     */
    private GradientDrawable round(int color, int radiusDp, int strokeDp, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        if (strokeDp > 0) drawable.setStroke(dp(strokeDp), strokeColor);
        return drawable;
    }

    /**
     * Converts dp to pixels with rounding; for example, 54 dp at density 2.75 is 148.5, which
     * rounds to 149 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private android.widget.LinearLayout.LayoutParams fixed(int widthDp, int heightDp) {
        return new android.widget.LinearLayout.LayoutParams(dp(widthDp), dp(heightDp));
    }

    /**
     * Fills the parent frame. frameMatch below builds identical params for views inside the video
     * frame.
     */
    private FrameLayout.LayoutParams match() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private FrameLayout.LayoutParams frameMatch() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
