package com.braletor.android.letstube.features.learning.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.braletor.android.letstube.features.learning.Learner;
import com.braletor.android.letstube.player.NativePlayerActivity;
import com.braletor.android.letstube.stubs.AndroidHost;
import com.braletor.android.letstube.stubs.ApiServer;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The memory practice session (issue 11), opened from /vocabulary/memory or its session link. */
@RunWith(RobolectricTestRunner.class)
public class MemoryLearningTest {
    @BeforeClass
    public static void server() throws Exception {
        ApiServer.start();
    }

    private static String session(Learner learner, String mode) throws Exception {
        return learner.call("POST", "/api/vocabulary-learning/sessions", new JSONObject().put("limit", 10).put("minutes", 10)
            .put("trainingMode", mode).put("interactionVersion", 3)).getJSONObject("data").getString("id");
    }

    private static Activity open(String id, String shown) {
        Activity practice = new AndroidHost().launch("/vocabulary/memory/session/" + id);
        AndroidHost.waitFor(shown, () -> AndroidHost.texts(practice).contains(shown));
        return practice;
    }

    private static View panel(String shown) {
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        AndroidHost.waitFor(shown, () -> AndroidHost.texts(root).contains(shown));
        return root;
    }

    private static EditText input(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = input(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void startAPracticeAndAnswerAChosenAndATypedQuestion() throws Exception {
        new Learner().saveWord("river", "v1", "v1-s1");
        AndroidHost host = new AndroidHost();
        Activity book = host.launch("/vocabulary/memory");
        AndroidHost.waitFor("the practice card", () -> AndroidHost.texts(book).contains("开始练习"));
        AndroidHost.find(book, "开始练习").performClick();
        AndroidHost.waitFor("the session", () -> host.top() instanceof MemoryLearningActivity
            && AndroidHost.texts(host.top()).contains("第 1 / 2 题 · 语境听辨"));
        Activity practice = host.top();
        assertTrue(AndroidHost.texts(practice).contains("Every morning I walk along the _____."));
        AndroidHost.find(practice, "选择答案").performClick();
        ListView options = AndroidHost.dialog().getListView();
        int wrong = "river".equals(options.getAdapter().getItem(0)) ? 1 : 0;
        options.performItemClick(null, wrong, wrong);
        AndroidHost.waitFor("the result", () -> AndroidHost.texts(practice).contains("回答错误 · 正确答案：river"));
        AndroidHost.find(practice, "下一题").performClick();
        input(practice.getWindow().getDecorView()).setText("River ");
        AndroidHost.find(practice, "提交答案").performClick();
        AndroidHost.waitFor("the result", () -> AndroidHost.texts(practice).contains("回答正确"));
        AndroidHost.find(practice, "下一题").performClick();
        assertTrue(AndroidHost.texts(practice).containsAll(List.of("本轮完成", "答对 1 / 2")));
    }

    @Test
    public void anEmptyAnswerIsNotSent() throws Exception {
        Learner learner = new Learner();
        learner.saveWord("river", "v1", "v1-s1");
        String id = session(learner, "spelling");
        Activity practice = open(id, "根据释义写出单词");
        input(practice.getWindow().getDecorView()).setText("   ");
        AndroidHost.find(practice, "提交答案").performClick();
        input(practice.getWindow().getDecorView()).setText("river");
        AndroidHost.find(practice, "提交答案").performClick();
        AndroidHost.waitFor("the result", () -> AndroidHost.texts(practice).contains("回答正确"));
        assertFalse(AndroidHost.texts(practice).contains("请先作答"));
    }

    @Test
    public void sendFeedbackOnAQuestion() throws Exception {
        Learner learner = new Learner();
        String wordId = learner.saveWord("river", "v1", "v1-s1").getString("id");
        Activity practice = open(session(learner, "spelling"), "根据释义写出单词");
        AndroidHost.find(practice, "题目反馈").performClick();
        AndroidHost.dialog().getListView().performItemClick(null, 1, 1);
        AlertDialog details = AndroidHost.dialog();
        input(details.getWindow().getDecorView()).setText("字幕里没有这个词");
        details.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AndroidHost.waitFor("the feedback", () -> learner.server.memory.feedback(learner.account).size() == 1);
        JSONObject sent = learner.server.memory.feedback(learner.account).get(0);
        assertEquals("context|字幕里没有这个词|" + wordId, sent.getString("reason") + "|" + sent.getString("message") + "|" + sent.getString("wordId"));
    }

    @Test
    public void changeAndSavePreferences() throws Exception {
        Learner learner = new Learner();
        learner.saveWord("river", "v1", "v1-s1");
        Activity practice = open(session(learner, "spelling"), "根据释义写出单词");
        AndroidHost.find(practice, "能力与偏好").performClick();
        View root = panel("跨设备学习偏好");
        AndroidHost.find(root, "15 分钟").performClick();
        AndroidHost.find(root, "拼写回忆").performClick();
        AndroidHost.find(root, "保存并同步偏好").performClick();
        AndroidHost.waitFor("the saved notice", () -> AndroidHost.texts(root).contains("已同步到账号，下轮学习生效。"));
        JSONObject saved = learner.call("GET", "/api/vocabulary-learning/preferences", null).getJSONObject("data");
        assertEquals("15 spelling 1", saved.getInt("minutes") + " " + saved.getString("trainingMode") + " " + saved.getInt("revision"));
    }

    @Test
    public void startTargetedPracticeFromTheInsights() throws Exception {
        Learner learner = new Learner();
        learner.saveWord("river", "v1", "v1-s1");
        String id = session(learner, "recognition");
        learner.call("POST", "/api/vocabulary-learning/sessions/" + id + "/answers", new JSONObject().put("itemId", id + "-1").put("answer", "garden"));
        learner.call("POST", "/api/vocabulary-learning/sessions/" + id + "/answers", new JSONObject().put("itemId", id + "-2").put("answer", "river"));
        Activity practice = open(id, "本轮完成");
        AndroidHost.find(practice, "能力与偏好").performClick();
        Dialog panel = ShadowDialog.getLatestDialog();
        AndroidHost.find(panel("补练 1 个薄弱词"), "补练 1 个薄弱词").performClick();
        AndroidHost.waitFor("the targeted session", () -> AndroidHost.texts(practice).contains("第 1 / 1 题 · 语境听辨"));
        assertFalse(panel.isShowing());
    }

    @Test
    public void openAWordsVideoContextsAndPlayOne() throws Exception {
        Learner learner = new Learner();
        learner.saveWord("quiet", "v1", "v1-s2");
        Activity practice = open(session(learner, "dictation"), "听写：写出句中缺少的单词");
        AndroidHost.find(practice, "更多视频语境").performClick();
        View root = panel("A Trip to the Mountains");
        assertTrue(AndroidHost.texts(root).contains("The river is quiet before the city wakes up."));
        AndroidHost.find(root, "\uFFFC  播放原片 · 从语境开始").performClick();
        Intent player = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NativePlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("v1 3.5", player.getStringExtra("videoId") + " " + player.getDoubleExtra("resumeTime", -1));
    }
}
