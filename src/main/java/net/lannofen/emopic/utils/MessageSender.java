/*
 * Builds Weixin share requests for a link with a thumbnail and a title, and sends them through the
 * API instance from OpenAPIHelper. SendToWeixin and SendToPyq differ only in the scene: a chat
 * session or the timeline. The event handler callbacks are empty, so responses are not acted on.
 */
package net.lannofen.emopic.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class MessageSender implements IWXAPIEventHandler
{

	public static void SendToWeixin(Context context, String localUrl,
			String title, Bitmap bmp)
	{
		WXImageObject imgObj = new WXImageObject();
		// The image object only seeds the constructor; mediaObject is replaced by the web page
		// object below, so the message carries a link.
		WXMediaMessage msg = new WXMediaMessage(imgObj);

		msg.setThumbImage(bmp);

		// share as a web page pointing to the url
		WXWebpageObject webPage = new WXWebpageObject();
		webPage.webpageUrl = localUrl;
		msg.mediaObject = webPage;

		// A null or empty title falls back to the default text, which is then used as both title
		// and description.
		if (null == title || title.length() == 0)
		{
			title = "来自魔片";
		}

		msg.description = title;
		msg.title = title;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The tag is "emoji" followed by the current milliseconds, so each request gets its own
		// transaction id that a response can be matched against.
		req.transaction = buildTransaction("emoji");
		req.message = msg;
		// WXSceneSession sends to a chat; SendToPyq is identical except that it uses
		// WXSceneTimeline.
		req.scene = SendMessageToWX.Req.WXSceneSession;

		IWXAPI iwxapi = OpenAPIHelper.getWeixinApiInstance(context);
		iwxapi.sendReq(req);
	}

	public static void SendToPyq(Context context, String localUrl, String title,
			Bitmap bmp)
	{
		WXImageObject imgObj = new WXImageObject();
		WXMediaMessage msg = new WXMediaMessage(imgObj);

		msg.setThumbImage(bmp);

		// share as a web page pointing to the url
		WXWebpageObject webPage = new WXWebpageObject();
		webPage.webpageUrl = localUrl;
		msg.mediaObject = webPage;

		if (null == title || title.length() == 0)
		{
			title = "来自魔片";
		}

		msg.description = title;
		msg.title = title;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("emoji");
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneTimeline;

		IWXAPI iwxapi = OpenAPIHelper.getWeixinApiInstance(context);
		iwxapi.sendReq(req);
	}

	public static void SendToWeibo(Activity context, String localUrl)
	{
		// only obtains the Weibo API instance; nothing is sent yet
		OpenAPIHelper.getWeiboApiInstance(context);
	}

	@Override
	public void onReq(BaseReq baseReq)
	{
	}

	@Override
	public void onResp(BaseResp baseResp)
	{
	}

	private static String buildTransaction(final String type)
	{
		// With a null type the tag is just the millisecond count.
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

}
