// Stand-in for the Weibo SDK (share and sign-in service): the app's sign-in settings.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {
    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
    }
}
