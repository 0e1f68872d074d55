// Stand-in for the Weibo SDK (share and sign-in service): the share API object.
package com.sina.weibo.sdk.api.share;

public interface IWeiboShareAPI {
    boolean registerApp();
}
