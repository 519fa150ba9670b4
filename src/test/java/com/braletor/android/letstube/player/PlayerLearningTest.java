/*
 * Robolectric tests of the player's learning actions on /player/v1, on a fixed 411×891 dp screen
 * and mostly for a member account. They cover word look-up and pronunciation, saving words and
 * sentences, notes, copying, the vocabulary tab, dictation, recording with scores, sharing
 * subtitles, downloading audio, and the trial account's prompt. Each member test goes through
 * open(), then acts on the activity or on the latest dialog. Results are checked through the stub
 * API (page), toasts, or platform shadows such as the clipboard, DownloadManager, TextToSpeech and
 * started intents.
 */
package com.braletor.android.letstube.player;

import static com.braletor.android.letstube.TestAccounts.find;
import static com.braletor.android.letstube.TestAccounts.tap;
import static com.braletor.android.letstube.TestAccounts.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braletor.android.letstube.TestAccounts;
import com.braletor.android.letstube.nativecore.NativeAppSession;
import com.braletor.android.letstube.stubs.AndroidHost;
import com.braletor.android.letstube.stubs.ApiServer;
import com.braletor.android.letstube.stubs.DeviceMicrophone;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

/** The player's learning actions, for a member who bought membership, from /player/v1. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class PlayerLearningTest {
    /**
     * The first two subtitle lines of v1. Rows are found by this exact text.
     */
    private static final String S1 = "Hi, what can I get for you today?";
    private static final String S2 = "Can I have a large latte, please?";
    @Rule public final AndroidHost host = new AndroidHost();
    /**
     * JUnit makes a new instance for each test, so this starts null each time. A second open()
     * within one test reuses the member created by the first.
     */
    private ApiServer.Account account;

    @BeforeClass
    public static void startServer() throws Exception {
        ApiServer.start();
    }

    /** A member's player on v1, once the first sentence plays. */
    private Activity open() throws Exception {
        if (account == null) account = TestAccounts.member();
        Activity activity = host.launch("/player/v1");
        AndroidHost.waitInRealTime("the first sentence", () -> {
            TextView row = AndroidHost.find(activity.getWindow().getDecorView(), S1);
            return row != null && row.getAlpha() == 1f;
        });
        return activity;
    }

    /**
     * Accepts either an activity or a dialog, since the tests pass both. TestAccounts.root chooses
     * the view whose texts are read.
     */
    private static List<String> texts(Object where) {
        return AndroidHost.texts(TestAccounts.root(where));
    }

    /**
     * The sheet is whichever dialog the last action opened.
     */
    private static Dialog sheet() {
        return ShadowDialog.getLatestDialog();
    }

    /** Taps a word of a subtitle row. */
    private static void tapWord(Activity activity, String sentence, String word) {
        TextView row = AndroidHost.find(activity, sentence);
        // For S2 and "latte", indexOf gives 19, and the ClickableSpan covering characters 19–20 is
        // clicked. If no span covers that character, [0] throws.
        int at = sentence.indexOf(word);
        ((Spanned) row.getText()).getSpans(at, at + 1, ClickableSpan.class)[0].onClick(row);
        // Runs the main-looper work posted by the span's click.
        AndroidHost.idle();
    }

    private static JSONObject page(String path) throws Exception {
        // Adds the /api prefix and returns the response's data object.
        return TestAccounts.call("GET", "/api" + path, null).getJSONObject("data");
    }

    @Test
    public void tapAWordSeeItsLookUpAndHearIt() throws Exception {
        tapWord(open(), S2, "latte");
        AndroidHost.waitFor("the dictionary", () -> texts(sheet()).contains("/ˈlæteɪ/"));
        assertTrue(texts(sheet()).contains("n. 拿铁咖啡"));
        View uk = tap(sheet(), "英式发音");
        // The UK button stays selected while its audio plays and clears when the audio ends.
        // Because no TextToSpeech instance was ever created, the audio did not come from speech.
        assertTrue(uk.isSelected());
        AndroidHost.waitInRealTime("the word's audio to end", () -> !uk.isSelected());
        assertNull("the served audio played, not speech", ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void aWordTheDictionaryLacksIsSpokenBySpeech() throws Exception {
        // Makes a US voice available so the speech fallback can use it.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        tapWord(open(), S2, "have");
        AndroidHost.waitFor("the look-up", () -> texts(sheet()).contains("未查询到更多词典数据"));
        tap(sheet(), "美式发音");
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The engine is started by hand, and idle() lets the queued word be spoken.
        shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        AndroidHost.idle();
        assertEquals("have", shadowOf(speech).getLastSpokenText());
    }

    @Test
    public void saveAWordOutsideTheVideosVocabulary() throws Exception {
        tapWord(open(), S2, "please");
        AndroidHost.waitFor("the dictionary", () -> texts(sheet()).contains("adv. 请"));
        tap(sheet(), "收藏到生词本");
        toast("已收藏到生词本");
        JSONObject word = page("/vocabulary/page?mode=word").getJSONArray("list").getJSONObject(0);
        // The saved entry's fields are joined into one string so a single assertion shows all of
        // them on failure. The word's id is "lookup:please" and it keeps video v1 and subtitle
        // v1-s1.
        assertEquals("please lookup:please v1 v1-s1 adv. 请", word.getString("text") + " " + word.getString("vocabularyId")
            + " " + word.getString("videoId") + " " + word.getString("subtitleId") + " " + word.getString("meaningZh"));
    }

    @Test
    public void favouriteASentenceThenUnfavouriteItAfterReopening() throws Exception {
        Activity activity = open();
        tap(activity, "收藏句子");
        toast("已收藏到生词本");
        // The favourited sentence is v1-s1, the row playing when the button was tapped.
        assertEquals("v1-s1", page("/vocabulary/page?mode=sentence").getJSONArray("list").getJSONObject(0).getString("subtitleId"));
        TestAccounts.back(activity);
        // Waits for the first player to finish so the next open() launches a new one, whose state
        // must come back from the server.
        AndroidHost.waitFor("closed", activity::isFinishing);
        tap(open(), "收藏句子");
        // On the reopened player the same button now removes the favourite, leaving a total of 0.
        toast("已取消收藏");
        assertEquals(0, page("/vocabulary/page?mode=sentence").getInt("total"));
    }

    @Test
    public void aNoteOnASubtitleAppearsInTheNotes() throws Exception {
        tap(open(), "添加笔记");
        ((EditText) find(sheet(), "记录你的理解和用法")).setText("What can I get = 想要点什么");
        tap(sheet(), "保存笔记");
        toast("笔记已保存");
        JSONObject note = page("/notes/page?mode=time").getJSONArray("list").getJSONObject(0);
        // The note refers to v1, subtitle v1-s1, at subtitle index 0.
        assertEquals("v1 v1-s1 0", note.getString("videoId") + " " + note.getString("refId") + " " + note.getInt("subtitleIndex"));
        TestAccounts.open(host, "/notes", "What can I get = 想要点什么");
    }

    @Test
    public void copyASubtitle() throws Exception {
        Activity activity = open();
        tap(activity, "复制字幕");
        toast("已复制");
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        // The clip holds the English line, a newline, then its Chinese line.
        assertEquals(S1 + "\n你好，今天想喝点什么？", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // A long press on another row copies that row, though playback moves on before the choice.
        View row = AndroidHost.find(activity, S2);
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        // The row is climbed to the RecyclerView's direct child, which takes the long press. The
        // player's position is recorded at the press, and the test then waits until playback has
        // moved more than 500 ms past it before choosing.
        long pressed = host.playbackService().player().getCurrentPosition();
        row.performLongClick();
        AndroidHost.waitInRealTime("ticks of the player", () -> host.playbackService().player().getCurrentPosition() > pressed + 500);
        ((android.app.AlertDialog) sheet()).getListView().performItemClick(null, 3, 3);
        // Menu item 3 copied S2, the pressed row, not the row playing at the time of the choice.
        assertEquals(S2 + "\n请给我一杯大杯拿铁。", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void theVocabularyTabListsTheVideosWords() throws Exception {
        Activity activity = open();
        tap(activity, "单词");
        // The tab lists each word with its meaning. Tapping a word opens a sheet whose text starts
        // with an example sentence.
        assertTrue(texts(activity).containsAll(List.of("latte", "n. 拿铁咖啡", "change", "n. 零钱，找零")));
        tap(activity, "change");
        AndroidHost.waitFor("the word's sheet", () -> texts(sheet()).stream().anyMatch(text -> text.startsWith("Keep the change.")));
    }

    @Test
    public void dictationAcrossTwoSentences() throws Exception {
        Activity activity = open();
        tap(activity, "听写");
        Dialog dictation = sheet();
        EditText input = (EditText) find(dictation, "输入听到的句子");
        // The counter shows sentence 1 of 8.
        assertTrue(texts(dictation).contains("1 / 8"));
        TextView play = (TextView) tap(dictation, "播放");
        // A one-element array lets the lambda keep the highest position seen, because the position
        // moves back after playback stops.
        long[] highest = {0};
        AndroidHost.waitInRealTime("the sentence played to its end", () -> {
            highest[0] = Math.max(highest[0], host.playbackService().player().getCurrentPosition());
            return highest[0] >= 4400 && !host.playbackService().player().isPlaying();
        });
        // A peak of at least 4400 ms but under 5000 ms shows playback stopped at the sentence's
        // end. The player is then left at 1000 ms ±150, below that peak, and the button reads
        // "play" again.
        assertTrue("stopped at the sentence's end: " + highest[0], highest[0] < 5000);
        assertEquals(1000, host.playbackService().player().getCurrentPosition(), 150);
        assertEquals("播放", play.getText().toString());
        input.setText("hi what can i get for you today");
        tap(dictation, "下一句");
        assertTrue(texts(dictation).contains("2 / 8"));
        // The next sentence starts with an empty box. Going back restores the first answer, so
        // typed text is kept for each sentence.
        assertEquals("", input.getText().toString());
        input.setText("can i have a large latte");
        tap(dictation, "上一句");
        assertEquals("hi what can i get for you today", input.getText().toString());
        tap(dictation, "关闭");
        // Closing the dictation sheet leaves the player paused.
        assertFalse(host.playbackService().player().isPlaying());
    }

    /** The user allows the microphone, reads for the given seconds and stops after recording for the given seconds. */
    private static void record(Object sheet, String button, double speaking, long recordingMs) {
        // Sets how many seconds of speech the stub microphone will give, starts recording,
        // advances the main looper's clock by recordingMs, then stops.
        DeviceMicrophone.speak(speaking);
        tap(sheet, button);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(recordingMs));
        tap(sheet, "结束录音");
    }

    @Test
    public void recordASentenceAndGetScores() throws Exception {
        Activity activity = open();
        tap(activity, "跟读录音");
        // The grant is set in the shadow, and the permission result is delivered straight to the
        // activity's callback.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(7301, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
        Dialog practice = sheet();
        // 3.2 s of speech in a 3.5 s recording scores 100 overall and 100%.
        record(practice, "开始录音", 3.2, 3500);
        toast("录音与评测已提交");
        assertTrue(texts(practice).containsAll(List.of("100\n总分", "100%", "读得完整流畅。")));
        // 1.0 s of speech in 1.2 s scores 36% and asks for the whole sentence.
        record(practice, "重新录音", 1.0, 1200);
        AndroidHost.waitFor("the second score", () -> texts(practice).contains("只读到了句子的前一部分，请读完整句。"));
        assertTrue(texts(practice).toString(), texts(practice).contains("36%"));
        // Another device signs this one out: the retried upload fails, and the sheet says so.
        ApiServer server = ApiServer.start();
        // The server object is held locked while this activity's session token is removed from its
        // sessions, so the retried upload is refused.
        synchronized (server) {
            server.sessions.remove(new NativeAppSession(activity).token());
        }
        tap(practice, "重新评测");
        AndroidHost.waitFor("the failure", () -> texts(practice).contains("登录已失效，请重新登录"));
    }

    @Test
    public void shareTheSubtitles() throws Exception {
        tap(open(), "播放器设置");
        tap(sheet(), "分享字幕");
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The chooser carries the share intent in EXTRA_INTENT. The shared text is numbered blocks
        // of index, English line and Chinese line, separated by a blank line.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("分享字幕", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("1\n" + S1 + "\n你好，今天想喝点什么？\n\n2\n" + S2));
    }

    @Test
    public void downloadTheAudio() throws Exception {
        Activity activity = open();
        tap(activity, "播放器设置");
        tap(sheet(), "下载音频");
        toast("已加入系统下载任务");
        DownloadManager.Request request = shadowOf(activity.getSystemService(DownloadManager.class)).getRequest(0);
        // The file is named after the video's title with a .wav extension.
        assertEquals("Ordering Coffee in English.wav", shadowOf(request).getTitle().toString());
        byte[] file = TestAccounts.download(request);
        assertEquals("RIFF", new String(file, 0, 4, "US-ASCII"));
        // The file starts with the RIFF tag. Its length is a 44-byte canonical WAV header plus 95
        // × 8000 × 2 = 1,520,000 bytes, 1,520,044 in all.
        assertEquals(95 * 8000 * 2 + 44, file.length);
    }

    @Test
    public void aTrialAccountMeetsThePromptOnTappingAWord() throws Exception {
        // A trial account replaces the member for this test.
        account = TestAccounts.signIn();
        Activity activity = host.launch("/player/v1");
        // Waits only for the S2 row to exist, without the alpha check open() makes.
        AndroidHost.waitInRealTime("the subtitles", () -> AndroidHost.find(activity.getWindow().getDecorView(), S2) != null);
        tapWord(activity, S2, "latte");
        // Tapping a word shows the redeem-membership prompt instead of the dictionary, and the
        // prompt offers no way to save the word.
        assertTrue(texts(sheet()).contains("兑换会员权益"));
        assertTrue(TestAccounts.all(sheet(), View.class, "收藏到生词本").isEmpty());
    }
}
