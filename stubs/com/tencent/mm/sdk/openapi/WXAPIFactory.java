// Stand-in for the WeChat SDK (com.tencent.mm.sdk, libammsdk), which no registry serves.
// The handle it makes records every request in sentRequests and answers like a phone without WeChat
// (not installed, nothing sent, so no answer ever comes back) unless a test sets installed.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseReq;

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
        };
    }
}
