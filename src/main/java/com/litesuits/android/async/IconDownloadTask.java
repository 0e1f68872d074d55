/*
 * Fills an ItemData from an icon object, copying the object, its hash key and its file URL, on
 * whatever thread runs the task. It then posts the item to the given Handler with what 0, or with
 * what 1 if any step throws.
 */
package com.litesuits.android.async;

import android.os.Handler;

import com.avos.avoscloud.AVObject;

import net.lannofen.emopic.dataModel.ItemData;

public class IconDownloadTask extends ThreadPoolTask {
	
	private static final String TAG = IconDownloadTask.class.getSimpleName();
	private AVObject icon;
	private ItemData itemData;
	private Handler mHandler;
	
	private static final int MSG_SUCCESS = 0;
	private static final int MSG_FAILURE = 1;
	
	
	public IconDownloadTask(AVObject obj, ItemData data, Handler handler) {
		icon = obj;
		itemData = data;
		mHandler = handler;
	}

	@Override
	public void run() {
		try {
			// mObj is assigned before the reads that can throw, so a failure message still carries
			// the object.
			itemData.mObj = icon;
			itemData.mHashValue = icon.getString("hashKey");
			itemData.mUrl = icon.getAVFile("file").getUrl();
			mHandler.obtainMessage(MSG_SUCCESS, itemData).sendToTarget();
		} catch (Exception e) {
			// e.g. no file on the object
			mHandler.obtainMessage(MSG_FAILURE, itemData).sendToTarget();
		}
	}

}
