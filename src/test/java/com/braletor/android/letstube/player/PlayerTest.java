/*
 * Robolectric tests that open the native player through deep links and drive it by tapping
 * labelled views, while the main looper keeps pace with real time so that ExoPlayer and the app's
 * timers actually run. Before any test the stub API server is started once per class, and then an
 * account is signed in before each test; the AndroidHost rule launches activities, hosts the
 * playback service and closes everything after each test. open() waits for subtitles, player()
 * reaches the ExoPlayer held by the playback service, playing() tells which subtitle row is
 * current, and record() polls the server for the play record the app reports.
 */
package com.braletor.android.letstube.player;

import static com.braletor.android.letstube.TestAccounts.back;
import static com.braletor.android.letstube.TestAccounts.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;

import com.braletor.android.letstube.TestAccounts;
import com.braletor.android.letstube.stubs.AndroidHost;
import com.braletor.android.letstube.stubs.ApiServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** The player's jobs, from /player/<id> as a signed-in (trial) account opens them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class PlayerTest {
    /**
     * The first three English sentences of v1, in order; rows and A-B sheet entries are matched by
     * this exact text.
     */
    private static final String S1 = "Hi, what can I get for you today?";
    private static final String S2 = "Can I have a large latte, please?";
    private static final String S3 = "Sure. For here or to go?";
    @Rule public final AndroidHost host = new AndroidHost();

    /**
     * ApiServer.start() sets the base URL system properties the app reads, so it must run before
     * any activity is launched; repeated calls reuse the one running server.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        ApiServer.start();
    }

    @Before
    public void signIn() throws Exception {
        TestAccounts.signIn();
    }

    /** Opens the deep link, once the subtitles are shown. */
    private Activity open(String path) {
        Activity activity = host.launch(path);
        assertTrue(activity instanceof NativePlayerActivity);
        // A row ending with the full-width stop 。 means the subtitles have loaded and been drawn.
        waitFor("subtitles", () -> AndroidHost.texts(activity).stream().anyMatch(text -> text.endsWith("。")));
        return activity;
    }

    /**
     * Unlike AndroidHost.waitFor, this advances the looper clock by the wall time that passed, so
     * playback progresses while waiting; it fails after 20 s.
     */
    private static void waitFor(String what, BooleanSupplier condition) {
        AndroidHost.waitInRealTime(what, condition);
    }

    /**
     * Null until the host has started a NativePlayerActivity, since the service is only created
     * then.
     */
    private ExoPlayer player() {
        return host.playbackService().player();
    }

    /** The account's resume point for the video as the server gives it back, once a report has come in. */
    private static JSONObject record(String videoId) {
        // A one-element array lets the lambda store the last answer; the AssertionError is
        // unchecked, so a failed call can leave the BooleanSupplier and fail the test.
        JSONObject[] record = {null};
        waitFor("the report", () -> {
            try {
                record[0] = TestAccounts.call("GET", "/api/player/videos/" + videoId + "/play-record", null).getJSONObject("data");
            } catch (Exception error) {
                throw new AssertionError(error);
            }
            // A record without updatedAt means no report has reached the server yet, so polling
            // goes on.
            return record[0].has("updatedAt");
        });
        return record[0];
    }

    /** The playing row is drawn at full opacity, the others faded. */
    private static boolean playing(Activity activity, String text) {
        // This find overload returns null when no shown view has exactly this text, so a missing
        // row gives false instead of an error.
        TextView row = AndroidHost.find(activity.getWindow().getDecorView(), text);
        return row != null && row.getAlpha() == 1f;
    }

    @Test
    public void opensAtANotesSubtitleAndTheSubtitlesFollowThePosition() {
        Activity activity = open("/player/v3?noteSubtitleId=v3-s2&noteSubtitleIndex=1");
        assertEquals("Present Perfect Made Easy", AndroidHost.texts(activity).get(0));
        // The note's sentence is expected to start at or after 6 s, so a position of at least 6000
        // ms shows playback began at the note and not at 0.
        waitFor("the note's sentence", () -> player().isPlaying() && playing(activity, "She has already finished her work."));
        assertTrue(player().getCurrentPosition() >= 6000);
        waitFor("the next sentence", () -> playing(activity, "Have you ever been to London?"));
        assertFalse(playing(activity, "She has already finished her work."));
    }

    @Test
    public void reopeningAfterClosingResumes() throws Exception {
        Activity activity = open("/player/v2");
        waitFor("3 s played", () -> player().getCurrentPosition() > 3000);
        back(activity);
        waitFor("closed", activity::isFinishing);
        // The membership prompt only appears at the trial limit, which this run never reaches.
        assertNull("no membership prompt on closing", ShadowDialog.getLatestDialog());
        JSONObject record = record("v2");
        assertFalse(record.getBoolean("isCompleted"));
        assertTrue(record.getDouble("lastPosition") > 3);
        open("/player/v2");
        waitFor("playing", () -> player().isPlaying());
        // lastPosition is in seconds and the player position in milliseconds; for example 3.4 s
        // gives at least 3200 ms, the 200 ms covering rounding.
        assertTrue(player().getCurrentPosition() >= (long) (record.getDouble("lastPosition") * 1000) - 200);
    }

    @Test
    public void subtitleModesAndTappingARowSeeks() {
        Activity activity = open("/player/v1");
        // 英文 shows only English rows and 中文 only Chinese ones; 双语 restores both before an English
        // row is tapped.
        tap(activity, "英文");
        assertTrue(AndroidHost.texts(activity).contains(S2));
        assertFalse(AndroidHost.texts(activity).contains("请给我一杯大杯拿铁。"));
        tap(activity, "中文");
        assertFalse(AndroidHost.texts(activity).contains(S2));
        assertTrue(AndroidHost.texts(activity).contains("请给我一杯大杯拿铁。"));
        tap(activity, "双语");
        // Tapping a row seeks to that sentence, which is expected to begin at or after 5 s.
        tap(activity, S2);
        waitFor("the tapped sentence", () -> playing(activity, S2));
        assertTrue(player().getCurrentPosition() >= 5000);
    }

    @Test
    public void transportSpeedHideVideoAndFullscreen() {
        Activity activity = open("/player/v1");
        waitFor("playing", () -> player().isPlaying());
        tap(activity, "暂停");
        waitFor("paused", () -> !player().isPlaying());
        // Stepping to the next sentence after a pause resumes playback, hence the isPlaying check.
        tap(activity, "下一句");
        waitFor("next sentence", () -> player().isPlaying() && playing(activity, S2));
        tap(activity, "上一句");
        waitFor("previous sentence", () -> playing(activity, S1));
        tap(activity, "1.0x");
        android.app.AlertDialog speeds = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Position 3 of the speed list (the fourth entry) is expected to be 1.2x; idle() then runs
        // the work posted by the click.
        speeds.getListView().performItemClick(null, 3, 3);
        AndroidHost.idle();
        assertEquals(1.2f, player().getPlaybackParameters().speed, 0.001f);
        assertTrue(AndroidHost.texts(activity).contains("1.2x"));
        View video = TestAccounts.first(activity, androidx.media3.ui.PlayerView.class);
        assertTrue(video.isShown());
        tap(activity, "隐藏视频");
        assertFalse(video.isShown());
        // Hiding the video must leave the audio playing.
        assertTrue(player().isPlaying());
        tap(activity, "全屏");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertFalse(AndroidHost.texts(activity).contains("Ordering Coffee in English"));
        // While fullscreen, back leaves fullscreen and goes back to portrait instead of closing
        // the player.
        back(activity);
        assertFalse(activity.isFinishing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(AndroidHost.texts(activity).contains("Ordering Coffee in English"));
    }

    @Test
    public void sentenceLoopAndABLoop() {
        Activity activity = open("/player/v1");
        waitFor("first sentence", () -> playing(activity, S1));
        tap(activity, "单句循环");
        assertEquals("当前句子循环", ShadowToast.getTextOfLatestToast());
        // Tracks the highest position seen; a loop shows as having passed 4 s and then being back
        // below 2 s, for example 4100 ms followed by 300 ms.
        long[] highest = {0};
        waitFor("the sentence again", () -> {
            long position = player().getCurrentPosition();
            highest[0] = Math.max(highest[0], position);
            return highest[0] > 4000 && position < 2000;
        });
        // The second tap turns the sentence loop off before the A-B range is set.
        tap(activity, "单句循环");
        tap(activity, "A-B");
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Sheet rows read "n. sentence"; picking 2 and then 3 makes the range run from S2 through
        // S3.
        tap(sheet, "2. " + S2);
        tap(sheet, "3. " + S3);
        tap(sheet, "确定");
        assertEquals("A/B 循环已开启", ShadowToast.getTextOfLatestToast());
        highest[0] = 0;
        waitFor("the range again", () -> {
            long position = player().getCurrentPosition();
            highest[0] = Math.max(highest[0], position);
            // The range is expected to end past 12 s and begin before 6 s, and the check after the
            // wait shows playback never went as far as 14 s.
            return highest[0] > 12000 && position < 6000;
        });
        assertTrue(highest[0] < 14000);
    }

    @Test
    public void followAndUnfollowTheVideo() {
        Activity activity = open("/player/v3");
        tap(activity, "关注视频");
        // Following goes through the server, so the toast only appears once its answer arrives.
        waitFor("following", () -> "已关注视频".equals(ShadowToast.getTextOfLatestToast()));
        back(activity);
        Activity again = open("/player/v3");
        // The reopened player loads the follow state from the server, so the unfollow button
        // proves the follow was kept.
        waitFor("still following", () -> !TestAccounts.all(again, View.class, "取消关注视频").isEmpty());
        tap(again, "取消关注视频");
        waitFor("unfollowed", () -> "已取消关注".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void settingsChangeSubtitleSizeWordModeAndALastingTheme() {
        Activity activity = open("/player/v1");
        waitFor("first sentence", () -> playing(activity, S1));
        tap(activity, "播放器设置");
        Dialog settings = ShadowDialog.getLatestDialog();
        tap(settings, "24");
        tap(settings, "颜色跟随");
        tap(settings, "深色");
        settings.dismiss();
        // Past 2.5 s some words of S1 have been reached, so word colouring has had a chance to
        // apply.
        waitFor("words played", () -> player().getCurrentPosition() > 2500);
        TextView english = AndroidHost.find(activity, S1);
        float density = activity.getResources().getDisplayMetrics().scaledDensity;
        // getTextSize is in pixels and dividing by scaledDensity gives sp; the chosen size 24 is
        // expected to draw the English row at 26 sp.
        assertEquals(26f, english.getTextSize() / density, 0.01f);
        Spanned text = (Spanned) english.getText();
        assertTrue(text.getSpans(0, text.length(), ForegroundColorSpan.class).length > 0);
        assertEquals(0, text.getSpans(0, text.length(), WordOutlineSpan.class).length);
        back(activity);
        waitFor("closed", activity::isFinishing);
        Activity again = open("/player/v1");
        TextView title = AndroidHost.find(again, AndroidHost.texts(again).get(0));
        // The theme is read again on the new launch, so a white title shows the dark choice was
        // stored.
        assertEquals("still the dark theme", Color.WHITE, title.getCurrentTextColor());
    }

    @Test
    public void watchTimeIsReportedWhenTheAppIsLeft() throws Exception {
        open("/player/v1");
        waitFor("3 s played", () -> player().getCurrentPosition() > 3000);
        // leave() pauses and stops the front activity without finishing it, as when the user
        // switches apps; the report is expected to be sent then.
        host.leave();
        JSONObject record = record("v1");
        assertTrue(record.getDouble("watchedSeconds") > 1);
        assertTrue(record.getDouble("lastPosition") > 3);
    }

    @Test
    public void aTrialAccountIsStoppedAt15SecondsWithTheMembershipPrompt() {
        // Starting at 13 s brings the 15 s trial limit within about 2 s.
        Activity activity = open("/player/v1?time=13");
        waitFor("the prompt", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(player().isPlaying());
        // The player must stop within 300 ms of the 15 s mark.
        assertEquals(15000, player().getCurrentPosition(), 300);
        assertTrue(AndroidHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("兑换会员权益"));
        ShadowDialog.getLatestDialog().dismiss();
        // After the prompt is dismissed, play must not resume a trial account.
        tap(activity, "播放");
        assertFalse(player().isPlaying());
    }
}
