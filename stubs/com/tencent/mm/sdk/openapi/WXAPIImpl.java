// Stand-in for the WeChat SDK (another app): the API object; logs what it is asked to send and keeps the last request.
package com.tencent.mm.sdk.openapi;

import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

public class WXAPIImpl implements IWXAPI {
    /** The last request given to sendReq, for tests. */
    public static BaseReq lastReq;

    public boolean registerApp(String appId) {
        return true;
    }

    public boolean sendReq(BaseReq req) {
        lastReq = req;
        if (req instanceof SendMessageToWX.Req) {
            SendMessageToWX.Req r = (SendMessageToWX.Req) req;
            WXMediaMessage m = r.message;
            Log.i("WXAPI", "sendReq scene=" + r.scene + " title=" + m.title + " description=" + m.description
                    + " url=" + (m.mediaObject instanceof WXWebpageObject ? ((WXWebpageObject) m.mediaObject).webpageUrl : null)
                    + " thumb=" + (m.thumbData != null));
        }
        return true;
    }
}
