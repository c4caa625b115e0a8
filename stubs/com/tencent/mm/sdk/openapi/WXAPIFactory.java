// Stand-in for the WeChat SDK (com.tencent.mm.sdk, libammsdk), which no registry serves.
// The handle it makes records every request in sentRequests and answers like a phone without WeChat
// (not installed, nothing sent, so no answer ever comes back) unless a test sets installed.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.ArrayList;
import java.util.List;

public class WXAPIFactory {
    public static final List<BaseReq> sentRequests = new ArrayList<>();
    public static boolean installed = false;

    public static IWXAPI createWXAPI(Context context, final String appId) {
        return new IWXAPI() {
            private String registeredAppId;

            @Override
            public boolean registerApp(String id) {
                registeredAppId = id;
                return installed;
            }

            @Override
            public boolean isWXAppInstalled() {
                return installed;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                synchronized (sentRequests) {
                    sentRequests.add(req);
                }
                return installed && registeredAppId != null;
            }

            // WeChat answers by starting the app's wxapi.WXEntryActivity (sign-in, share) or wxapi.WXPayEntryActivity
            // (pay) with this stand-in's extras: "answer" ("sign-in", "share" or "pay"), "errCode" and, for a
            // sign-in, "code".
            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                String answer = intent == null ? null : intent.getStringExtra("answer");
                BaseResp resp;
                if ("sign-in".equals(answer)) {
                    resp = new SendAuth.Resp();
                    ((SendAuth.Resp) resp).code = intent.getStringExtra("code");
                } else if ("share".equals(answer)) {
                    resp = new SendMessageToWX.Resp();
                } else if ("pay".equals(answer)) {
                    // A pay answer reaches the handler here as a bare BaseResp, where the WeChat
                    // SDK gives a PayResp, so a handler that casts the answer to PayResp gets no
                    // such object from this stub.
                    resp = new BaseResp() {
                    };
                } else {
                    return false;
                }
                resp.errCode = intent.getIntExtra("errCode", -1);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
