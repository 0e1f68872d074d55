// Stand-in for the WeChat SDK (another app): an image media object.
package com.tencent.mm.sdk.modelmsg;

public class WXImageObject implements WXMediaMessage.IMediaObject {
}
