// Stand-in for the WeChat SDK (com.tencent.mm.sdk, libammsdk), which no registry serves: the share request.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class SendMessageToWX {
    public static class Req extends BaseReq {
        public WXMediaMessage message;
        /** 0: a friend's chat, 1: Moments. */
        public int scene;
    }

    /** WeChat's answer to a share (errCode 0: shared). */
    public static class Resp extends com.tencent.mm.sdk.modelbase.BaseResp {
    }
}
