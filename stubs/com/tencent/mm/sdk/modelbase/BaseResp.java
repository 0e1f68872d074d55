// Stand-in for the WeChat SDK (another app): base of its answers.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
}
