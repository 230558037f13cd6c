/*
 * Posts status-bar notifications for a download: a progress one whose text is a localized label
 * plus a progress string, and a completion one that, when tapped, opens the downloaded file with
 * the Android package MIME type. Localized strings come from AppConnect.getLanguageMap and are
 * cached in the instance. Both posting methods store the NotificationManager in a field, so one of
 * them must run before either destroyNotification overload, which cancels by id.
 */
package com.quanelin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.util.Map;

public class AppNotification {
	public final static int DOWNLOAD_ID =1;
	private NotificationManager manager;
	private Context context;
	/**
	 * Set when an instance is built and reused by sendNotification, so repeated progress updates
	 * keep the same timestamp.
	 */
	private static long when;
	public Notification notification;
	private String local_path;
	private Map<String,String> languageMap;

	public AppNotification(Context context){
		this.context=context;
		when = System.currentTimeMillis();
	}
	public void sendNotification(View view,String appTitle,int download_id,String process){
		// Loaded only when missing or empty, then reused by later calls.
		if(languageMap==null||languageMap.size()==0){
			languageMap=AppConnect.getLanguageMap(context);
		}
		String ticker = languageMap.get("downloading");
		notification =new Notification();
		notification.icon=android.R.drawable.stat_sys_download;
		notification.tickerText = ticker;
		notification.when = when;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		Intent notificationIntent = new Intent();
		// FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with the same request code 100
		// before this one is created.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 100,notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		notification.setLatestEventInfo(context, appTitle, languageMap.get("finish_download")+process, contentIntent);

		manager=(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting again with the same download_id replaces the existing notification instead of
		// adding another.
		manager.notify(download_id, notification);
	}

	public void completeNotification(View view,String appTitle,int download_id,String local_path,String context_text){
		if(languageMap==null||languageMap.size()==0){
			languageMap=AppConnect.getLanguageMap(context);
		}
		this.local_path=local_path;
		notification =new Notification();
		notification.icon=android.R.drawable.stat_sys_download_done;
		notification.tickerText = "";
		notification.when = System.currentTimeMillis();
		notification.defaults = Notification.DEFAULT_SOUND;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		// With external storage mounted, the path is local_path joined directly to appTitle, so
		// local_path must end with a separator; otherwise the file is looked up by name in
		// app-private storage.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			intent.setDataAndType(Uri.fromFile(new File(this.local_path+appTitle)),"application/vnd.android.package-archive");
		} else {
			intent.setDataAndType(Uri.fromFile(context.getFileStreamPath(appTitle)),"application/vnd.android.package-archive");
		}
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 100,intent, 0);
		notification.setLatestEventInfo(context, appTitle, context_text, pendingIntent);

		manager=(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(download_id, notification);
	}
	protected void destroyNotification(int id,String downLoadFileName) {
		manager.cancel(id);
		// The file is deleted only when it lives in app-private storage, that is, when external
		// storage is not mounted.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File file = context.getFileStreamPath(downLoadFileName);
			if (file != null) {
				file.delete();
			}
		}
	}


	protected void destroyNotification(int id) {
		manager.cancel(id);
	}

}
