// Stand-in for the WeChat SDK (another app): base of the requests sent to it.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    public String transaction;
}
