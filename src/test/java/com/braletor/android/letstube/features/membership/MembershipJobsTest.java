/*
 * Tests of the membership flows against a stub server whose payment stub is read directly through
 * the static server field. A trial account is signed in before each test and kept so assertions
 * can compare the server's record of it. Starting v1 at 13 s brings up the player's gate prompt.
 * From that prompt, tests try an activation code and a purchase that cannot pay. Another test
 * opens the payment result screen for an order and pays it, which turns the account into a member
 * that is no longer stopped.
 */
package com.braletor.android.letstube.features.membership;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import androidx.media3.exoplayer.ExoPlayer;

import com.braletor.android.letstube.TestAccounts;
import com.braletor.android.letstube.stubs.AndroidHost;
import com.braletor.android.letstube.stubs.ApiServer;
import com.braletor.android.letstube.stubs.PaymentApi;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The membership jobs: the player's trial prompt, activation, purchase and the payment result. */
@RunWith(RobolectricTestRunner.class)
public class MembershipJobsTest {
    /**
     * Kept from startServer so tests can inspect server.payments.orders.
     */
    private static ApiServer server;
    @Rule public final AndroidHost host = new AndroidHost();
    private ApiServer.Account account;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ApiServer.start();
    }

    @Before
    public void signIn() throws Exception {
        // A fresh trial account for each test.
        account = TestAccounts.signIn();
    }

    private ExoPlayer player() {
        return host.playbackService().player();
    }

    /** Plays v1 from 13 s, as a trial account meets the 15 s gate. */
    private Dialog prompt() {
        host.launch("/player/v1?time=13");
        // Polls until a dialog exists and is showing. The prompt appears only when playback
        // reaches the gate.
        AndroidHost.waitInRealTime("the prompt", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void anActivationCodeTypedIntoThePromptIsRefusedWithTheServersMessage() {
        Dialog prompt = prompt();
        // The code is typed with surrounding spaces. The server's refusal is shown as a toast, and
        // the prompt stays open for another try.
        TestAccounts.type(prompt, "请输入兑换码", " LT-2026-0001 ");
        TestAccounts.tap(prompt, "确定");
        TestAccounts.toast("兑换码无效或已被使用");
        assertTrue(prompt.isShowing());
    }

    @Test
    public void aPurchaseAnswersUnpaidWithoutWechatAndTheOrderStaysUnpaid() throws Exception {
        Dialog prompt = prompt();
        View entry = prompt.getWindow().getDecorView().findViewWithTag("membership.purchaseEntry");
        // The purchase entry is found by its tag and waited on until enabled, which the wait names
        // as the price arriving.
        AndroidHost.waitInRealTime("the price", entry::isEnabled);
        entry.performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Opening the purchase sheet closes the prompt.
        assertFalse(prompt.isShowing());
        // The "please agree first" text marks the offer as loaded. The agreement is ticked before
        // buying.
        AndroidHost.waitInRealTime("the offer", () -> AndroidHost.find(sheet.getWindow().getDecorView(), "请先同意协议") != null);
        TestAccounts.tap(sheet, "我已阅读并同意《会员服务协议》和《隐私政策》");
        TestAccounts.tap(sheet, "立即购买");
        // With no WeChat on the test device, payment is refused but the sheet stays open and the
        // buy button is enabled again.
        TestAccounts.toast("未安装微信，无法完成支付");
        assertTrue(sheet.isShowing());
        assertTrue(AndroidHost.find(sheet.getWindow().getDecorView(), "立即购买").isEnabled());
        // Orders are matched to this test's account by identity (==), so orders made by other
        // accounts are ignored. The order stays NOTPAY and the account stays TRIAL.
        PaymentApi.Order order = server.payments.orders.values().stream().filter(made -> made.account == account).findFirst().get();
        assertEquals("NOTPAY", order.status);
        assertEquals("TRIAL", account.accountType);
    }

    @Test
    public void thePaymentResultShowsThePendingOrderThenThePaidOneAndTheAccountIsAMember() throws Exception {
        JSONObject order = TestAccounts.order();
        Activity screen = TestAccounts.open(host, "/payment/result?orderId=" + order.getString("orderId"), "支付结果确认中");
        // Plan, price and order number are expected as one text joined by newlines.
        String detail = "终身会员\n¥99.00 CNY\n订单号：" + order.getString("outTradeNo");
        assertTrue(AndroidHost.texts(screen).contains(detail));
        // Marks the order paid on the server, then the user asks the screen to check again.
        TestAccounts.paid(order);
        TestAccounts.tap(screen, "我已支付，重新查询");
        AndroidHost.waitFor("the paid order", () -> AndroidHost.texts(screen).contains("支付成功"));
        assertTrue(AndroidHost.texts(screen).contains("会员权益已经生效"));
        assertFalse(AndroidHost.texts(screen).contains("我已支付，重新查询"));
        assertEquals("MEMBER", account.accountType);

        host.launch("/player/v1?time=13");
        // Replaying from 13 s now runs past 16 s, beyond the gate, with no prompt showing.
        AndroidHost.waitInRealTime("16 s played", () -> player().getCurrentPosition() > 16000);
        assertTrue(player().isPlaying());
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }
}
