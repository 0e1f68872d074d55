/*
 * Lazily creates and caches WeChat and Weibo SDK clients in static fields, using app keys read
 * from string resources, and starts Weibo single sign-on authorization. The Weibo token and the
 * SSO handler are also static, so every caller shares one token slot that the authorization
 * callback fills in later.
 */
package net.lannofen.emopic.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import net.lannofen.emopic.R;

public class OpenAPIHelper {

    /**
     * Null until the first getWeixinApiInstance call, then reused by every later call.
     */
    private static IWXAPI wxApi = null;
    private static IWeiboShareAPI wbApi = null;
    /**
     * Written only by onComplete; a failed or canceled authorization leaves the previous value in
     * place.
     */
    private static Oauth2AccessToken wbAccessToken = null;
    private static AuthInfo wbAuth = null;
    private static SsoHandler wbSsoHandler;

    public static IWXAPI getWeixinApiInstance(Context context){
        // Only the context from the first call builds the client; later calls ignore their context
        // argument.
        if(wxApi==null){
            wxApi = WXAPIFactory.createWXAPI(context, context.getString(R.string.weixin_appkey), true);
            wxApi.registerApp(context.getString(R.string.weixin_appkey));
        }
        return wxApi;
    }

    public static IWeiboShareAPI getWeiboApiInstance(Context context){
        // Same lazy pattern as the WeChat client: created and registered once, then shared.
        if(wbApi==null){
            wbApi = WeiboShareSDK.createWeiboAPI(context, context.getString(R.string.weibo_appkey));
            wbApi.registerApp();
        }
        return wbApi;
    }

    // Authorization completes asynchronously; the returned token is the one stored so far.
    public static Oauth2AccessToken getWeiboToken(final Activity context){
        // AuthInfo and SsoHandler are rebuilt on every call, replacing the ones kept in the static
        // fields.
        wbAuth = new AuthInfo(context, context.getString(R.string.weibo_appkey),
                context.getString(R.string.weibo_rediret_url), context.getString(R.string.weibo_scope));
        Log.d("Oauth2AccessToken", ">>>>>>>>>>>1");
        wbSsoHandler = new SsoHandler(context, wbAuth);
        Log.d("Oauth2AccessToken", ">>>>>>>>>>>2");
        wbSsoHandler.authorize(new WeiboAuthListener() {
            @Override
            public void onComplete(Bundle bundle) {
                wbAccessToken = Oauth2AccessToken.parseAccessToken(bundle);
                Log.d("Oauth2AccessToken", ">>>>>>>>>>>onComplete");
            }
            @Override
            public void onWeiboException(WeiboException e) {
                // Errors and cancellation only log and never clear the stored token.
                Log.d("Oauth2AccessToken", ">>>>>>>>>>>onWeiboException");
            }
            @Override
            public void onCancel() {
                Log.d("Oauth2AccessToken", ">>>>>>>>>>>onCancel");
            }
        });
        // Until onComplete runs, this is null on a first call, or the token from an earlier
        // success.
        return wbAccessToken;
    }
}
