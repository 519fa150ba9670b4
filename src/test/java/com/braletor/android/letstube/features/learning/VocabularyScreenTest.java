package com.braletor.android.letstube.features.learning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.speech.tts.TextToSpeech;
import android.util.Pair;
import android.view.View;

import com.braletor.android.letstube.stubs.AndroidHost;
import com.braletor.android.letstube.stubs.ApiServer;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

/** The vocabulary book (issue 10), opened from /vocabulary after signing in. */
@RunWith(RobolectricTestRunner.class)
public class VocabularyScreenTest {
    @BeforeClass
    public static void server() throws Exception {
        ApiServer.start();
    }

    private static Activity open(String shown) {
        Activity screen = new AndroidHost().launch("/vocabulary");
        AndroidHost.waitFor(shown, () -> AndroidHost.texts(screen).contains(shown));
        return screen;
    }

    @Test
    public void bothTabsListWhatThePlayerSaved() throws Exception {
        Learner learner = new Learner();
        learner.saveWord("river", "v1", "v1-s1");
        learner.saveWord("journey", "v1", "v1-s3");
        for (String id : new String[]{"v1-s1", "v1-s2"}) {
            learner.call("POST", "/api/vocabulary/sentences", new JSONObject().put("subtitleId", id).put("videoId", "v1")
                .put("textEn", "Sentence " + id).put("textZh", "句子 " + id).put("startTime", 0).put("endTime", 3));
        }
        learner.call("DELETE", "/api/vocabulary/sentences/v1-s2", null);
        Activity screen = open("river");
        assertTrue(AndroidHost.texts(screen).containsAll(List.of("单词 2", "句子 1", "journey", "美 /ˈrɪvər/   英 /ˈrɪvə/", "n. 河，江")));
        AndroidHost.find(screen, "句子 1").performClick();
        AndroidHost.waitFor("the sentences", () -> AndroidHost.texts(screen).contains("Sentence v1-s1"));
        assertFalse(AndroidHost.texts(screen).contains("Sentence v1-s2"));
        assertFalse(AndroidHost.texts(screen).contains("river"));
    }

    @Test
    public void hearAnEntryInUsAndUkEnglish() throws Exception {
        new Learner().saveWord("river", "v1", "v1-s1");
        Activity screen = open("river");
        AndroidHost.find(screen, "\uFFFC  美音").performClick();
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The host's speech engine reports that it started.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("river", shadowOf(engine).getLastSpokenText());
        assertEquals(Locale.US, shadowOf(engine).getCurrentLanguage());
        AndroidHost.find(screen, "\uFFFC  英音").performClick();
        assertEquals(Locale.UK, shadowOf(engine).getCurrentLanguage());
        assertEquals(2, shadowOf(engine).getSpokenTextList().size());
    }

    @Test
    public void exportBuildsTheChosenTemplateAndDownloadsIt() throws Exception {
        Learner learner = new Learner();
        learner.saveWord("river", "v1", "v1-s1");
        learner.saveWord("journey", "v1", "v1-s3");
        Activity screen = open("单词 2");
        AndroidHost.find(screen, "\uFFFC  导出").performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        View root = sheet.getWindow().getDecorView();
        assertTrue(AndroidHost.texts(root).contains("共 2 条单词"));
        AndroidHost.find(root, "表格版（CSV）").performClick();
        AndroidHost.find(root, "导出").performClick();
        DownloadManager downloads = screen.getSystemService(DownloadManager.class);
        AndroidHost.waitFor("the download", () -> shadowOf(downloads).getRequestCount() == 1);
        assertFalse(sheet.isShowing());
        // The system download fetches the file with the request's headers.
        DownloadManager.Request request = shadowOf(downloads).getRequest(1);
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(request).getUri().toString()).openConnection();
        for (Pair<String, String> header : shadowOf(request).getRequestHeaders()) connection.setRequestProperty(header.first, header.second);
        String file = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals("vocabulary-words-table.csv", shadowOf(request).getTitle().toString());
        assertTrue(file, file.startsWith("word,us,uk,meaning\n\"journey\",") && file.contains("\"river\",\"/ˈrɪvər/\""));
    }

    @Test
    public void exportIsRefusedWhileTheListIsEmpty() throws Exception {
        new Learner();
        Activity screen = open("暂无内容");
        View export = AndroidHost.find(screen, "\uFFFC  导出");
        assertFalse(export.isEnabled());
        export.performClick();
        assertEquals(null, ShadowDialog.getLatestDialog());
    }
}
