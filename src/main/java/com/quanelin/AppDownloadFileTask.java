/*
 * Downloads one file in the background, shows progress in a notification and can resume after the
 * network drops. onPreExecute resets the static flags, posts a 0% notification and registers a
 * connectivity receiver. doInBackground resumes from a saved breakpoint when it matches this URL
 * and writes either to the SD card's download folder, as a .tmp renamed at the end, or to
 * app-private storage. It keeps the receiver updated with position and length while copying. The
 * loop stops when the receiver sets isDisconnected, and onPostExecute then keeps the partial file,
 * posts an install notification, or reports failure; the static flags are shared by every task in
 * the process.
 */
package com.quanelin;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * 下载apk文件,显示进度通知,网络断开后可断点续传
 */
public class AppDownloadFileTask extends AsyncTask<String, Integer, Boolean> {
	// 是否正在下载
	public static boolean isDownload = false;
	// 网络是否断开
	public static volatile boolean isDisconnected = false;
	// 文件是否下载完成
	public static boolean downFinishFlag = false;

	private static final String SDCARD_DOWNLOAD_PATH = "/sdcard/download/";
	protected static final String BREAKPOINT_DIR = "/Android/data/cache/downloadCache";

	private Context context;
	private View view;
	private String url;
	private String filename;
	/**
	 * Every task uses AppNotification.DOWNLOAD_ID, so two downloads at once update the same
	 * notification.
	 */
	private int notificationId = AppNotification.DOWNLOAD_ID;
	private AppNotification appNotification;
	private AppDownloadConnectReceiver connectReceiver;
	private Map<String, String> languageMap;

	public AppDownloadFileTask(Context context, View view, String url) {
		this.context = context;
		this.view = view;
		this.url = url;
		// The last URL path segment names the local file, the breakpoint record and the
		// notification.
		this.filename = getFilename(url);
		this.appNotification = new AppNotification(context);
		this.languageMap = AppConnect.getLanguageMap(context);
	}

	public String getFilename(String url) {
		return Uri.parse(url).getLastPathSegment();
	}

	/**
	 * 服务器返回的文件长度,未返回时小于1
	 */
	public long getFileLength(String url) {
		try {
			HttpURLConnection conn = new AppURLConnection(context).openConnection(url);
			conn.setRequestMethod("HEAD");
			// getContentLength gives -1 when the server sends no length, and an exception also
			// yields -1.
			long length = conn.getContentLength();
			conn.disconnect();
			return length;
		} catch (Exception e) {
			return -1;
		}
	}

	private boolean isSdcardMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	private File getBreakpointFile() {
		// The record name is the filename without its last extension plus .txt, so game.apk gives
		// game.txt.
		return new File(Environment.getExternalStorageDirectory() + BREAKPOINT_DIR,
				filename.substring(0, filename.lastIndexOf(".")) + ".txt");
	}

	/**
	 * 已保存断点且断点文件对应此url时,返回本地已下载的长度
	 */
	private long getBreakpoint(File localFile) {
		try {
			SharedPreferences prefs = context.getSharedPreferences(ConfigBean.PREF_DOWNLOAD_FILE_NAME, Context.MODE_PRIVATE);
			// Resuming needs both the "name;" entry in the saved list and the partial file on
			// disk; otherwise the download starts at 0.
			if (!prefs.getString(ConfigBean.PREF_DOWNLOAD_KEY, "").contains(filename + ";") || !localFile.exists()) {
				return 0;
			}
			BufferedReader reader = new BufferedReader(new FileReader(getBreakpointFile()));
			// A filename with no "." makes the substring in getBreakpointFile throw, which the
			// catch below turns into 0.
			String[] fileInfo = reader.readLine().split(";");
			reader.close();
			// The fourth ";" field is the URL; a record left by another URL with the same filename
			// restarts from 0. The resume position is the local file's size, not a number stored
			// in the record.
			return url.equals(fileInfo[3]) ? localFile.length() : 0;
		} catch (Exception e) {
			return 0;
		}
	}

	private void clearBreakpoint() {
		SharedPreferences prefs = context.getSharedPreferences(ConfigBean.PREF_DOWNLOAD_FILE_NAME, Context.MODE_PRIVATE);
		String filenames = prefs.getString(ConfigBean.PREF_DOWNLOAD_KEY, "");
		// Only this file's "name;" entry is removed; entries for other downloads stay.
		prefs.edit().putString(ConfigBean.PREF_DOWNLOAD_KEY, filenames.replace(filename + ";", "")).commit();
		getBreakpointFile().delete();
	}

	@Override
	protected void onPreExecute() {
		isDownload = true;
		// Resetting matters because a true left by an earlier dropped download would stop this
		// task's loop before its first read.
		isDisconnected = false;
		downFinishFlag = false;
		appNotification.sendNotification(view, filename, notificationId, "0%");
		connectReceiver = new AppDownloadConnectReceiver();
		// Registered on the UI thread before doInBackground starts, so the receiver exists when
		// the loop first calls setParams.
		context.registerReceiver(connectReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	protected Boolean doInBackground(String... params) {
		boolean sdcard = isSdcardMounted();
		// Without an SD card, the data is written straight under the final name; only SD-card
		// downloads go through .tmp and a rename.
		File localFile = sdcard ? new File(SDCARD_DOWNLOAD_PATH, filename + ".tmp") : context.getFileStreamPath(filename);
		long downLength = getBreakpoint(localFile);
		List<String> headerList = new ArrayList<String>();
		if (downLength > 0) {
			// For example, 300000 bytes already on disk asks for bytes=300000- onwards.
			headerList.add("Range;bytes=" + downLength + "-");
		}
		try {
			HttpResponse response = new SDKTools(context).getHttpResponse(params[0], headerList, null);
			int status = response.getStatusLine().getStatusCode();
			if (status == 200) {
				// A 200 answer carries the whole file, so the partial data is discarded: a zero
				// position makes the stream below overwrite rather than append. A 206 appends, and
				// any other status fails.
				downLength = 0;
			} else if (status != 206) {
				return false;
			}
			HttpEntity entity = response.getEntity();
			// A 206 length covers only the rest, so the total is saved plus remaining, for example
			// 300000 + 700000 = 1000000.
			long fileLength = downLength + entity.getContentLength();
			OutputStream out;
			if (sdcard) {
				localFile.getParentFile().mkdirs();
				out = new FileOutputStream(localFile, downLength > 0);
			} else {
				// Resume appends; a fresh start creates the file anew.
				out = context.openFileOutput(filename, downLength > 0 ? Context.MODE_APPEND : Context.MODE_WORLD_READABLE);
			}
			InputStream in = entity.getContent();
			byte[] buffer = new byte[4096];
			int len;
			int lastPercent = -1;
			// The flag is checked before each read, so a drop stops the copy after at most one
			// more 4096-byte chunk.
			while (!isDisconnected && (len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				downLength += len;
				// Each chunk gives the receiver the current position, so a breakpoint saved on
				// disconnect matches what is on disk.
				connectReceiver.setParams(filename, downLength, fileLength, params[0], notificationId);
				int percent = fileLength > 0 ? (int) (downLength * 100 / fileLength) : 0;
				// lastPercent starts at -1, so the first update needs 4% and each later one at
				// least 5 points more; for example 4, 9, 14 with small chunks.
				if (percent >= lastPercent + 5) {
					lastPercent = percent;
					publishProgress(percent);
				}
			}
			out.close();
			in.close();
			// A stop caused by the flag, or a known length not reached, fails without clearing the
			// breakpoint.
			if (isDisconnected || (fileLength > 0 && downLength != fileLength)) {
				return false;
			}
			if (sdcard) {
				// The .tmp file gets its final name only after a complete download.
				localFile.renameTo(new File(SDCARD_DOWNLOAD_PATH, filename));
			}
			// Dropping the record makes a later download with the same name start fresh.
			clearBreakpoint();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		appNotification.sendNotification(view, filename, notificationId, values[0] + "%");
	}

	@Override
	protected void onPostExecute(Boolean result) {
		isDownload = false;
		// The disconnect check comes before result, so a dropped download never reaches the
		// success or failure branches.
		if (isDisconnected) {
			// 网络断开:接收器已保存断点并注销,保留已下载的文件
			appNotification.destroyNotification(notificationId);
			Toast.makeText(context, languageMap.get("network_links_failure"), Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			// Exceptions are swallowed in case the receiver is no longer registered.
			context.unregisterReceiver(connectReceiver);
		} catch (Exception e) {
		}
		if (result) {
			downFinishFlag = true;
			appNotification.completeNotification(view, filename, notificationId, SDCARD_DOWNLOAD_PATH,
					languageMap.get("click_to_install"));
		} else {
			Toast.makeText(context, languageMap.get("failed_to_download"), Toast.LENGTH_SHORT).show();
			appNotification.destroyNotification(notificationId, filename);
		}
	}
}
