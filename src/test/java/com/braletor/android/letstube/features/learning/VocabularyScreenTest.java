/*
 * Robolectric tests for the vocabulary book at /vocabulary, run against a stub API server that is
 * started once for the class. Each test sets up a learner's saved data through that server, opens
 * the screen and checks what it lists, speaks or exports. Speech is checked through Robolectric's
 * TextToSpeech shadow. Export is checked through the dialog shadow and the DownloadManager shadow,
 * whose recorded request is downloaded and read back.
 */
package com.braletor.android.letstube.features.learning;

import static com.braletor.android.letstube.stubs.AndroidHost.find;
import static com.braletor.android.letstube.stubs.AndroidHost.texts;
import static com.braletor.android.letstube.stubs.AndroidHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.speech.tts.TextToSpeech;
import android.view.View;

import com.braletor.android.letstube.TestAccounts;
import com.braletor.android.letstube.stubs.AndroidHost;
import com.braletor.android.letstube.stubs.ApiServer;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.List;
import java.util.Locale;

/** The vocabulary book, from /vocabulary. */
@RunWith(RobolectricTestRunner.class)
public class VocabularyScreenTest {
    @Rule public final AndroidHost host = new AndroidHost();
    @BeforeClass
    public static void server() throws Exception {
        // Runs once before any test, so every test in the class talks to the same server.
        ApiServer.start();
    }

    /**
     * Passes the path together with the text each test expects to see on the opened screen.
     */
    private Activity open(String shown) {
        return TestAccounts.open(host, "/vocabulary", shown);
    }

    @Test
    public void bothTabsListWhatThePlayerSaved() throws Exception {
        Learner learner = new Learner("latte", "change");
        // Two sentences are saved and the second is then deleted, so the sentences tab should
        // count 1 and list only v1-s1.
        for (String id : new String[]{"v1-s1", "v1-s2"}) {
            learner.call("POST", "/api/vocabulary/sentences", new JSONObject().put("subtitleId", id).put("videoId", "v1")
                .put("textEn", "Sentence " + id).put("textZh", "句子").put("startTime", 0).put("endTime", 3));
        }
        learner.call("DELETE", "/api/vocabulary/sentences/v1-s2", null);
        Activity screen = open("latte");
        // The tab labels carry counts: 2 for the learner's two words and 1 for the sentence left
        // after the delete. The phonetic line shows the US and UK forms together on one row.
        assertTrue(texts(screen).containsAll(List.of("单词 2", "句子 1", "change", "美 /ˈlɑːteɪ/   英 /ˈlɑːteɪ/", "n. 拿铁咖啡")));
        find(screen, "句子 1").performClick();
        waitFor("the sentences", () -> texts(screen).contains("Sentence v1-s1"));
        // Once the sentences tab is showing, neither the deleted sentence nor the word "latte" may
        // appear, so the list was replaced rather than added to.
        assertFalse(texts(screen).contains("Sentence v1-s2") || texts(screen).contains("latte"));
    }

    @Test
    public void hearAnEntryInUsAndUkEnglish() throws Exception {
        new Learner("latte");
        // The host's speech engine has both voices.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
        Activity screen = open("latte");
        // The button text starts with U+FFFC, the object replacement character, and two spaces, so
        // the lookup has to match that full text.
        find(screen, "\uFFFC  美音").performClick();
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine never finishes starting by itself. The click happens before onInit
        // reports SUCCESS, yet the assertion expects "latte" to be spoken, so the word must be
        // held until the engine is ready.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("latte " + Locale.US, shadowOf(engine).getLastSpokenText() + " " + shadowOf(engine).getCurrentLanguage());
        find(screen, "\uFFFC  英音").performClick();
        // The second click uses the same engine, so its spoken list grows to 2 and its language
        // changes to UK.
        assertEquals("2 " + Locale.UK, shadowOf(engine).getSpokenTextList().size() + " " + shadowOf(engine).getCurrentLanguage());
    }

    @Test
    public void aSpeechEngineThatFailedToStartLeavesNothingPlaying() throws Exception {
        new Learner("latte");
        Activity screen = open("latte");
        // Here the engine reports ERROR before any button is pressed.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
        find(screen, "\uFFFC  美音").performClick();
        AndroidHost.idle();
        // No "stop playing US" control appears and the "play US" control is still there, so the
        // failed engine never put the button into a playing state.
        assertTrue(TestAccounts.all(screen, View.class, "停止播放美音").isEmpty());
        assertFalse(TestAccounts.all(screen, View.class, "播放美音").isEmpty());
    }

    @Test
    public void exportBuildsTheChosenTemplateAndDownloadsIt() throws Exception {
        new Learner("latte", "change");
        Activity screen = open("单词 2");
        find(screen, "\uFFFC  导出").performClick();
        // The export sheet is the most recent dialog, and its views live under that dialog's decor
        // view, not under the activity.
        Dialog sheet = ShadowDialog.getLatestDialog();
        View root = sheet.getWindow().getDecorView();
        assertTrue(texts(root).contains("共 2 条单词"));
        find(root, "表格版（CSV）").performClick();
        find(root, "导出").performClick();
        DownloadManager downloads = screen.getSystemService(DownloadManager.class);
        // The download is queued asynchronously, so the test polls until the shadow
        // DownloadManager holds exactly one request. By that point the sheet must have closed.
        waitFor("the download", () -> shadowOf(downloads).getRequestCount() == 1);
        assertFalse(sheet.isShowing());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        // The content is decoded as UTF-8 because the IPA symbols in the phonetics are not ASCII.
        String file = new String(TestAccounts.download(request), "UTF-8");
        assertEquals("vocabulary-words-table.csv", shadowOf(request).getTitle().toString());
        // The file is passed as the failure message so a mismatch shows the whole CSV. The
        // expected file has a header row, then quoted fields, with "change" as the first entry.
        assertTrue(file, file.startsWith("word,us,uk,meaning\n\"change\",") && file.contains("\"latte\",\"/ˈlɑːteɪ/\""));
    }

    @Test
    public void exportIsRefusedWhileTheListIsEmpty() throws Exception {
        // A learner with nothing saved, so the screen shows its empty-state text.
        new Learner();
        View export = find(open("暂无内容"), "\uFFFC  导出");
        assertFalse(export.isEnabled());
        // View.performClick calls the click listener even on a disabled view, so this checks that
        // the handler itself opens no sheet and the latest dialog stays null.
        export.performClick();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
