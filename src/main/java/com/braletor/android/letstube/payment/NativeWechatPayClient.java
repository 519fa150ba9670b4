package com.braletor.android.letstube.payment;

import android.app.Activity;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

/**
 * Hands an order's paymentInvocation to the WeChat app through the WeChat SDK. WeChat answers
 * through wxapi.WXPayEntryActivity, which passes the answer back here. The callback gets WeChat's
 * code: 0 paid, -2 cancelled, anything else unpaid with a message. It may run on any thread.
 */
public final class NativeWechatPayClient {
    public interface Callback {
        void onResult(int code, String message);
    }

    /** The payment waiting for WeChat's answer, and the app id it was made with. */
    private static Callback pending;
    private static String pendingAppId = "";

    /**
     * The invocation carries WeChat's APP pay fields: appid, partnerid, prepayid, package,
     * noncestr, timestamp, sign and, optionally, signType.
     */
    public void pay(Activity activity, JSONObject paymentInvocation, Callback callback) {
        String appId = paymentInvocation.optString("appid");
        IWXAPI api = WXAPIFactory.createWXAPI(activity.getApplicationContext(), appId, true);
        if (!api.isWXAppInstalled()) {
            callback.onResult(BaseResp.ErrCode.ERR_UNSUPPORT, "未安装微信，无法完成支付");
            return;
        }
        api.registerApp(appId);
        PayReq request = new PayReq();
        request.appId = appId;
        request.partnerId = paymentInvocation.optString("partnerid");
        request.prepayId = paymentInvocation.optString("prepayid");
        request.packageValue = paymentInvocation.optString("package", "Sign=WXPay");
        request.nonceStr = paymentInvocation.optString("noncestr");
        request.timeStamp = paymentInvocation.optString("timestamp");
        request.sign = paymentInvocation.optString("sign");
        if (paymentInvocation.has("signType")) request.signType = paymentInvocation.optString("signType");
        synchronized (NativeWechatPayClient.class) {
            pending = callback;
            pendingAppId = appId;
        }
        if (!api.sendReq(request)) {
            Callback waiting = take();
            if (waiting != null) waiting.onResult(BaseResp.ErrCode.ERR_SENT_FAILED, "无法打开微信支付，请稍后重试");
        }
    }

    /** Called by WXPayEntryActivity with WeChat's answer; a second answer finds nothing waiting. */
    public static void deliver(BaseResp response) {
        Callback waiting = take();
        if (waiting == null) return;
        String message = response.errStr == null || response.errStr.isEmpty()
                ? (response.errCode == BaseResp.ErrCode.ERR_OK ? "支付成功" : "支付未完成")
                : response.errStr;
        waiting.onResult(response.errCode, message);
    }

    /** The app id of the payment in progress, which the entry activity needs to read WeChat's intent. */
    public static synchronized String appId() {
        return pendingAppId;
    }

    private static synchronized Callback take() {
        Callback waiting = pending;
        pending = null;
        return waiting;
    }
}
