/*
 * Receives the answer to a WeChat pay request. On create and on each new intent it hands the
 * intent to the SDK, which calls back onReq or onResp; if the SDK does not handle the intent, the
 * activity finishes. A response goes to NativeWechatPayClient.deliver before the activity closes.
 */
package com.braletor.android.letstube.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.braletor.android.letstube.payment.NativeWechatPayClient;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * The activity WeChat starts, by this fixed name, to answer a pay request. It passes the answer to
 * NativeWechatPayClient and closes at once.
 */
public final class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the same app id as NativeWechatPayClient; the true flag asks the SDK to check the
        // signature.
        api = WXAPIFactory.createWXAPI(this, NativeWechatPayClient.appId(), true);
        if (!api.handleIntent(getIntent(), this)) finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent.
        setIntent(intent);
        if (!api.handleIntent(intent, this)) finish();
    }

    @Override
    public void onReq(BaseReq request) {
        finish();
    }

    @Override
    public void onResp(BaseResp response) {
        NativeWechatPayClient.deliver(response);
        finish();
    }
}
