/*
 * Robolectric tests for memory practice against the stub API server. Most tests create a session
 * through the API with a limit of 10 and a training mode, then open it at
 * /vocabulary/memory/session/<id>. One test starts a session from /vocabulary/memory instead. The
 * tests answer chosen and typed questions, skip a blank answer, send feedback, save preferences
 * through a revision conflict, start targeted practice from the insights and open a word's video
 * contexts in the player. Panels open as dialogs, so helpers read the latest dialog's decor view.
 */
package com.braletor.android.letstube.features.learning.memory;

import static com.braletor.android.letstube.TestAccounts.all;
import static com.braletor.android.letstube.TestAccounts.first;
import static com.braletor.android.letstube.stubs.AndroidHost.dialog;
import static com.braletor.android.letstube.stubs.AndroidHost.find;
import static com.braletor.android.letstube.stubs.AndroidHost.texts;
import static com.braletor.android.letstube.stubs.AndroidHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import com.braletor.android.letstube.TestAccounts;
import com.braletor.android.letstube.features.learning.Learner;
import com.braletor.android.letstube.nativecore.NativeFeatureContext;
import com.braletor.android.letstube.player.NativePlayerActivity;
import com.braletor.android.letstube.stubs.AndroidHost;
import com.braletor.android.letstube.stubs.ApiServer;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The memory practice, from /vocabulary/memory or a session's link. */
@RunWith(RobolectricTestRunner.class)
public class MemoryLearningTest {
    @Rule public final AndroidHost host = new AndroidHost();
    @BeforeClass
    public static void server() throws Exception {
        ApiServer.start();
    }

    /**
     * Returns data.id from the created session. Later tests build item ids from it as id + "-1",
     * id + "-2" when answering directly through the API.
     */
    private static String session(Learner learner, String mode) throws Exception {
        return learner.call("POST", "/api/vocabulary-learning/sessions", new JSONObject().put("limit", 10)
            .put("trainingMode", mode)).getJSONObject("data").getString("id");
    }

    private Activity open(String id, String shown) {
        return TestAccounts.open(host, "/vocabulary/memory/session/" + id, shown);
    }

    /**
     * Waits until the latest dialog's content contains the given text, which may arrive after the
     * dialog itself, then returns that root for further lookups.
     */
    private static View panel(String shown) {
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        waitFor(shown, () -> texts(root).contains(shown));
        return root;
    }

    /**
     * Types into the first EditText on the practice screen and submits. The caller waits for the
     * result.
     */
    private static void submitAnswer(Activity practice, String answer) {
        first(practice, EditText.class).setText(answer);
        find(practice, "提交答案").performClick();
    }

    @Test
    public void startAPracticeAndAnswerAChosenAndATypedQuestion() throws Exception {
        new Learner("latte");

        Activity book = TestAccounts.open(host, "/vocabulary/memory", "开始练习");
        find(book, "开始练习").performClick();
        // Practice opens as a new activity on top of the book, so the wait reads host.top(), not
        // the book screen. The expected header is question 1 of 2 in the listening mode.
        waitFor("the session", () -> texts(host.top()).contains("第 1 / 2 题 · 语境听辨"));
        Activity practice = host.top();
        assertTrue(practice instanceof MemoryLearningActivity && texts(practice).contains("Can I have a large _____, please?"));
        find(practice, "选择答案").performClick();
        ListView options = dialog().getListView();
        // The test does not fix the option order. It picks index 1 when "latte" is at index 0,
        // otherwise index 0, so the chosen option is never "latte".
        int wrong = "latte".equals(options.getAdapter().getItem(0)) ? 1 : 0;
        options.performItemClick(null, wrong, wrong);
        waitFor("the result", () -> texts(practice).contains("回答错误 · 正确答案：latte"));
        find(practice, "下一题").performClick();
        // The answer has a capital letter and a trailing space, yet the expected result is
        // "correct", so typed answers are matched ignoring case and surrounding spaces.
        submitAnswer(practice, "Latte ");
        waitFor("the result", () -> texts(practice).contains("回答正确"));
        find(practice, "下一题").performClick();
        // The summary reads 1 of 2 correct: the first answer was wrong and the second right.
        assertTrue(texts(practice).containsAll(List.of("本轮完成", "答对 1 / 2")));
    }

    @Test
    public void anEmptyAnswerIsNotSent() throws Exception {
        Activity practice = open(session(new Learner("latte"), "spelling"), "根据释义写出单词");
        // A whitespace-only answer comes first. If it had been sent, the question would already be
        // judged and the real answer below could not produce "correct".
        submitAnswer(practice, "   ");
        submitAnswer(practice, "latte");
        waitFor("the result", () -> texts(practice).contains("回答正确"));
        assertFalse(texts(practice).contains("请先作答"));
    }

    @Test
    public void sendFeedbackOnAQuestion() throws Exception {
        Activity practice = open(session(new Learner("latte"), "spelling"), "根据释义写出单词");
        find(practice, "题目反馈").performClick();
        // Chooses the second feedback category, which opens a details dialog that takes free text
        // and is confirmed with its positive button.
        dialog().getListView().performItemClick(null, 1, 1);
        AlertDialog details = dialog();
        first(details, EditText.class).setText("字幕里没有这个词");
        details.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestAccounts.toast("感谢反馈");
    }

    @Test
    public void changeAndSavePreferencesForTheNextRound() throws Exception {
        Learner learner = new Learner("latte");
        String id = session(learner, "spelling");
        // Item id + "-1" is answered correctly through the API, so the session opens already on
        // its finished summary.
        learner.call("POST", "/api/vocabulary-learning/sessions/" + id + "/answers",
            new JSONObject().put("itemId", id + "-1").put("answer", "latte"));
        Activity practice = open(id, "本轮完成");
        find(practice, "能力与偏好").performClick();
        View root = panel("跨设备学习偏好");
        // Another device saves first: this panel's save is refused until it reloads.
        learner.call("PUT", "/api/vocabulary-learning/preferences", new JSONObject().put("minutes", 15)
            .put("trainingMode", "spelling").put("contextVariation", true).put("revision", 0));
        find(root, "保存并同步偏好").performClick();
        waitFor("the conflict", () -> texts(root).contains("偏好已在其他设备更新，请重新加载后再保存"));
        // Reloading fetches the other device's values, which the panel shows as the 15-minute
        // option being checked.
        find(root, "重新加载").performClick();
        // all(...).get(0) takes the first RadioButton with that label.
        waitFor("the reload", () -> all(root, RadioButton.class, "15 分钟").get(0).isChecked());
        all(root, RadioButton.class, "5 分钟").get(0).performClick();
        all(root, RadioButton.class, "听写回忆").get(0).performClick();
        find(root, "保存并同步偏好").performClick();
        waitFor("the saved notice", () -> texts(root).contains("已同步到账号，下轮学习生效。"));
        JSONObject saved = learner.call("GET", "/api/vocabulary-learning/preferences", null).getJSONObject("data");
        // The other device's save and this one make two accepted saves, and the stored revision
        // reads 2. The mode label "听写回忆" is stored as "dictation".
        assertEquals("5 dictation 2", saved.get("minutes") + " " + saved.get("trainingMode") + " " + saved.get("revision"));
        Activity book = TestAccounts.open(host, "/vocabulary/memory", "开始练习");
        find(book, "开始练习").performClick();
        waitFor("the next round", () -> texts(host.top()).contains("第 1 / 1 题 · 听写回忆"));
        // The new round's session id is read from the top activity's intent extra, and the server
        // confirms the round used the 5 minutes just saved.
        String round = host.top().getIntent().getStringExtra(NativeFeatureContext.EXTRA_RESOURCE_ID);
        assertEquals(5, learner.call("GET", "/api/vocabulary-learning/sessions/" + round, null).getJSONObject("data").getInt("minutes"));
    }

    @Test
    public void startTargetedPracticeFromTheInsights() throws Exception {
        Learner learner = new Learner("latte");
        String id = session(learner, "recognition");
        // The first item gets "garden" and the second gets "latte", which leaves one weak word for
        // the insights to offer.
        for (String[] answer : new String[][]{{"-1", "garden"}, {"-2", "latte"}}) {
            learner.call("POST", "/api/vocabulary-learning/sessions/" + id + "/answers",
                new JSONObject().put("itemId", id + answer[0]).put("answer", answer[1]));
        }
        Activity practice = open(id, "本轮完成");
        find(practice, "能力与偏好").performClick();
        // The dialog is captured before the click so its closing can be checked afterwards. The
        // later panel(...) call is the helper method, not this variable.
        Dialog panel = ShadowDialog.getLatestDialog();
        find(panel("补练 1 个薄弱词"), "补练 1 个薄弱词").performClick();
        // The targeted session loads into the same practice activity, and the insights panel must
        // be gone.
        waitFor("the targeted session", () -> texts(practice).contains("第 1 / 1 题 · 语境听辨"));
        assertFalse(panel.isShowing());
    }

    @Test
    public void openAWordsVideoContextsAndPlayOne() throws Exception {
        Activity practice = open(session(new Learner("have"), "dictation"), "听写：写出句中缺少的单词");
        find(practice, "更多视频语境").performClick();
        View root = panel("Present Perfect Made Easy");
        assertTrue(texts(root).contains("Have you ever been to London?"));
        // The play button's text also starts with U+FFFC. Playing from the context starts the
        // native player with the context's video and time.
        find(root, "\uFFFC  播放原片 · 从语境开始").performClick();
        Intent player = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NativePlayerActivity.class.getName(), player.getComponent().getClassName());
        // The default -1 would show up if resumeTime were missing. The expected start is 5.0
        // seconds into v1.
        assertEquals("v1 5.0", player.getStringExtra("videoId") + " " + player.getDoubleExtra("resumeTime", -1));
    }
}
