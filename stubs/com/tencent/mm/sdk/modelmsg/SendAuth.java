// Stand-in for the WeChat SDK (com.tencent.mm.sdk, libammsdk), which no registry serves: the sign-in request.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendAuth {
    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }

    /** The answer: the code the app exchanges for a sign-in. */
    public static class Resp extends BaseResp {
        public String code;
    }
}
