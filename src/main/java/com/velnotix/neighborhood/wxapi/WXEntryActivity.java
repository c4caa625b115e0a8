/*
 * Entry screen WeChat opens with the result of a sign-in or share request. handleIntent passes the
 * result to onReq or onResp. A successful sign-in keeps the screen open until
 * WeChatApiHelper.wechatLogin reports back. A share result is broadcast locally, and every other
 * case closes at once.
 */
package com.velnotix.neighborhood.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.velnotix.neighborhood.broadcast.ShareResultReceiver;

import unnamed.WeChatApiHelper;
import unnamed.WeChatLoginGate;

/**
 * The screen WeChat starts with its answer to a sign-in request. It has no layout of its own: the
 * auth code goes to WeChatApiHelper.wechatLogin, and the screen finishes once that reports.
 */
public class WXEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If WeChat cannot handle the intent, the screen closes because no callback will come.
        if (!WeChatApiHelper.getApi(this).handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests started from WeChat are not handled here; the screen just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // The answer has come, so the gate lets the next login request through.
        WeChatLoginGate.getInstance().reset();
        // Sign-in continues only on errCode 0; a failed or cancelled sign-in goes to the final
        // branch and just closes.
        if (resp instanceof SendAuth.Resp && resp.errCode == 0) {
            WeChatApiHelper.getInstance(this).wechatLogin(this, ((SendAuth.Resp) resp).code,
                    new WeChatApiHelper.LoginCallback() {

                        @Override
                        public void onResult(boolean success) {
                            // Closes on either result; success or failure is handled inside
                            // wechatLogin.
                            finish();
                        }

                    });
        } else if (resp instanceof SendMessageToWX.Resp) {
            // A share's answer goes to the screen that shared (ShareResultReceiver).
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ShareResultReceiver.ACTION_SHARE_RESULT)
                    .putExtra("success", resp.errCode == 0));
            finish();
        } else {
            finish();
        }
    }

}
