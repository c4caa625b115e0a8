/*
 * Entry screen WeChat opens with the result of a payment. It forwards every response to the
 * WeChatApiHelper instance and closes right away.
 */
package com.velnotix.neighborhood.wxapi;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import unnamed.WeChatApiHelper;

/**
 * The screen WeChat starts with its answer to a pay request. It has no layout of its own: the
 * answer goes to WeChatApiHelper.onResp, which hands it to the waiting PayCallback.
 */
public class WXPayEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!WeChatApiHelper.getApi(this).handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests from WeChat are not handled; the screen just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // The response is passed on before finish, so the helper receives it even as the screen
        // closes.
        WeChatApiHelper.getInstance(this).onResp(resp);
        finish();
    }

}
