// Stand-in for the Weibo SDK (share and sign-in service): a sign-in token.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

public class Oauth2AccessToken {
    public static Oauth2AccessToken parseAccessToken(Bundle values) {
        return new Oauth2AccessToken();
    }
}
