/*
 * Saves download progress for a later resume when network connectivity drops. setParams supplies
 * the file name, byte counts, path and notification id before a broadcast arrives. On a
 * connectivity change with no connection, the receiver sets AppDownloadFileTask.isDisconnected.
 * For a file name not yet recorded, it appends the name to a preference list and writes a progress
 * record to a .txt file in the breakpoint directory. It then unregisters itself.
 */
package com.quanelin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

/**
 * 网络状态监听
 * 
 */

public class AppDownloadConnectReceiver extends BroadcastReceiver {

	private String filename;
	private float downLength;
	private float fileLength;
	private String path;
	private int notificationId;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {

			// 如果相应的Action为ConnectivityManager.CONNECTIVITY_ACTION
			// android.net.conn.CONNECTIVITY_CHANGE
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				SDKUtils sdkUtils = new SDKUtils(context);
				if (!sdkUtils.isConnect()) {
					// Record format: for example, "a.apk;512.0;2048.0;/x;3;", where the floats
					// print with a decimal part.
					String fileInfo = filename + ";" + downLength + ";"
							+ fileLength + ";" + path + ";" + notificationId
							+ ";";

					AppDownloadFileTask.isDisconnected = true;

					/**
					 * 判断断点下载的重复保存
					 */
					SharedPreferences prefs = context.getSharedPreferences(
							ConfigBean.PREF_DOWNLOAD_FILE_NAME, Context.MODE_PRIVATE);
					String filenames = prefs.getString(ConfigBean.PREF_DOWNLOAD_KEY, "");

					// A substring check on the ";"-joined name list stops the same file from being
					// saved twice.
					if (!"".equals(filename) && (SDKUtils.isNull(filenames) || !filenames.contains(filename))) {
						
						// The progress file takes the name without its extension: "a.apk" becomes
						// "a.txt". A name without a dot makes substring throw, and the outer catch
						// absorbs that.
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString(ConfigBean.PREF_DOWNLOAD_KEY, filenames + filename
								+ ";");
						editor.commit();
						/**
						 * 写入txt文件
						 * 
						 * 保存断点下载数据
						 */
						new SDKUtils(context)
								.saveDataToLocal(fileInfo, filename
										.substring(0, filename.lastIndexOf("."))
										+ ".txt", AppDownloadFileTask.BREAKPOINT_DIR, false);
					}

					
					// Unregistered only after going offline, so a later disconnect is tracked only
					// if the receiver is registered again.
					context.unregisterReceiver(this);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void setParams(String filename, float downLength,
			float fileLength, String path, int notificationId) {
		this.filename = filename;
		this.downLength = downLength;
		this.fileLength = fileLength;
		this.path = path;
		this.notificationId = notificationId;
	}

}
