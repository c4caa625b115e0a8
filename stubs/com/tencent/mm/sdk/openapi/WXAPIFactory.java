// Stand-in for the WeChat SDK (com.tencent.mm.sdk, libammsdk), which no registry serves.
// The handle it makes records every request in sentRequests and answers like a phone without WeChat
// (not installed, nothing sent, so no answer ever comes back) unless a test sets installed.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelpay.PayResp;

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

            // WeChat answers by starting the app's wxapi.WXEntryActivity (sign-in, command type 1) or
            // wxapi.WXPayEntryActivity (pay, command type 5) with the answer in the extras (real SDK keys).
            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                Bundle extras = intent == null ? null : intent.getExtras();
                if (extras != null && extras.getInt("_wxapi_command_type") == 5) {
                    PayResp pay = new PayResp();
                    pay.errCode = extras.getInt("_wxapi_baseresp_errcode");
                    pay.errStr = extras.getString("_wxapi_baseresp_errstr");
                    pay.prepayId = extras.getString("_wxapi_payresp_prepayid");
                    handler.onResp(pay);
                    return true;
                }
                if (extras != null && extras.getInt("_wxapi_command_type") == 2) {
                    SendMessageToWX.Resp share = new SendMessageToWX.Resp();
                    share.errCode = extras.getInt("_wxapi_baseresp_errcode");
                    share.transaction = extras.getString("_wxapi_baseresp_transaction");
                    handler.onResp(share);
                    return true;
                }
                if (extras == null || extras.getInt("_wxapi_command_type") != 1) {
                    return false;
                }
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.errCode = extras.getInt("_wxapi_baseresp_errcode");
                resp.errStr = extras.getString("_wxapi_baseresp_errstr");
                resp.transaction = extras.getString("_wxapi_baseresp_transaction");
                resp.code = extras.getString("_wxapi_sendauth_resp_token");
                resp.state = extras.getString("_wxapi_sendauth_resp_state");
                handler.onResp(resp);
                return true;
            }
        };
    }
}
