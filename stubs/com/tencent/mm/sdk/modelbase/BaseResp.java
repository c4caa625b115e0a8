// Stand-in for the WeChat SDK (com.tencent.mm.sdk, libammsdk), which no registry serves: WeChat's answer to a request.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
    /** 0: done; anything else: not done. */
    public int errCode;
}
