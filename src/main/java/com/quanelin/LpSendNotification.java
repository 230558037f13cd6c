/*
 * Requests an ad through LpDisplayed with itself as the LpNotifier, and turns a successful reply
 * into a status bar notification. getLPushResponse runs on LpDisplayed's background thread. It
 * updates the interval, downloads the icon and stores title, content, URL and bitmap in fields,
 * then messages handler. The handler builds and posts the notification on the thread that created
 * this object. The notification opens clickUrl when tapped, uses a fixed ID so a new ad replaces
 * the previous one, and shows the downloaded icon where an image view can be found in the
 * notification layout. A failed reply only sets a default interval if none was set.
 */
package com.quanelin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class LpSendNotification implements LpNotifier {

	/** notification上下文*/
	private Context context;
	/** notification标题 */
	private String title;
	/** notification内容 */
	private String content;
	/** notification点击地址*/
	private String clickUrl;
	/** notification标识*/
	private int notificationID = 80;

	/** 通知管理器*/
	private NotificationManager nManager;

	/** PendingIntent请求码*/
	private int pIntentRequestCode = 5;
	private static String L_PUSH_NEW_URL = "/ipush/andorid/miniad?";
	private String lPushUrl = "http://203.0.113.10" + L_PUSH_NEW_URL;
	
	/**图标**/
	private Bitmap bitmapImage;
	
	
	public LpSendNotification () {	
	}
	
	public void sendLpushNotification(Context context) {
		this.context = context;		
		LpDisplayed lpDisplayed = new LpDisplayed();
		// This instance is the notifier, so results come back to getLPushResponse or
		// getLPushResponseFailed.
		lpDisplayed.getLpushAdFromService(context, lPushUrl, new AppConnect().getParams(context), this);
		AppLog.i(LpContactReceiver.TAG, "智能push:获取Push广告");
	}

	/**
	 * getPendingIntent;
	 * 
	 * @return
	 */
	private PendingIntent getPendingIntent(String clickUrl) {
		// Tapping the notification fires an ACTION_VIEW intent for the click URL, which opens
		// whatever app handles that URI.
		Intent intent = new Intent(
				Intent.ACTION_VIEW, Uri.parse(clickUrl));
		return PendingIntent.getActivity(context,
				pIntentRequestCode, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * getNotification;
	 * 
	 * @return
	 */
	private Notification getNotification(String title, String content,Bitmap bitmapImage, PendingIntent pIntent) {
	
		// 实例化Notification,Notication参数有：图标,标题，时间
		@SuppressWarnings("deprecation")
		Notification notification = new Notification();

		// 获取icon资源Id
		int iconId = context.getResources().getIdentifier("icon", "drawable",
				context.getPackageName());
		// getIdentifier returns 0 when the app has no drawable named "icon", so the system star is
		// used instead.
		if (iconId != 0) {
			notification.icon = iconId;
		}else {
			notification.icon = android.R.drawable.star_big_on;
		}

		// 设置提示
		notification.tickerText = content;
		// 设置提示的时间
		notification.when = System.currentTimeMillis();
		// 点击后自动清除通知
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// 要通过Notification 类的方法setLatestEventInfo() 来为其设置详细信息
		notification.setLatestEventInfo(context, title, content, pIntent);
		// 获取图标ImageView的id值,用于将通知栏中
		ImageView imgViews = null;
		try {
			// The layout set by setLatestEventInfo is inflated locally only to find an ImageView's
			// ID; the bitmap is then applied through the RemoteViews under that ID. Any exception
			// is printed, and the notification keeps its default layout.
			View remoteView = View.inflate(context, notification.contentView.getLayoutId(), null);
			imgViews = recurseGroup(remoteView);
			// 如果已经获取Bitmap对象,则直接通过RemoteView设置显示图片
			if(bitmapImage != null){
				notification.contentView.setImageViewBitmap(imgViews.getId(), bitmapImage);
			}else {
				notification.contentView.setImageViewResource(imgViews.getId(), android.R.drawable.star_big_on);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return notification;
	}

	/**
	 * sendNotification;
	 * 
	 * @param notification
	 */
	private void sendNotification(Notification notification) {
		// Cancelling first removes any ad still showing under the same ID before the new one is
		// posted.
		nManager.cancel(notificationID);
		nManager.notify(notificationID, notification);
	}

	/**
	 * params root 递归获取系统通知bar上层view对象中图标imageview对象
	 * @param vg
	 * @return ImageView
	 */
	@SuppressWarnings("null")
	private ImageView recurseGroup(View vg) {
		try {
			if (vg instanceof ViewGroup) {
				// Children are searched depth-first from last to first, and a view is tested as an
				// ImageView only after its children; in a group holding [icon, text], the text is
				// searched first and then the icon is returned.
				for (int i = ((ViewGroup) vg).getChildCount(); i > 0; i--) {
					ImageView imgView = recurseGroup(((ViewGroup) vg)
							.getChildAt(i - 1));
					if (imgView != null) {
						return imgView;
					}
				}
			}
			if (vg instanceof ImageView) {// 寻找icon对应的imageview对象
				return (ImageView) vg;
			}
		} catch (Exception e) {
			// 发送数据统计包
			SDKUtils.sendErrorInfor(new AppURLConnection(context), "L_push:get ViewId of ImageView form RemoteView:"+ e.toString());
		}
		return null;
	}

	/**
	 *获取分发的 广告资源，包括 title content clickUrl iconUrl intervalTime
	 */
	@Override
	public void getLPushResponse(String title, String content, String clickUrl,
			String iconUrl, Long interval_time) {
		
		//重设置间隔时长
		CacheInstance instance = CacheInstance.getInstance();
		// The server interval, already in milliseconds, is stored globally and in this app's cache
		// entry before the ad is shown.
		LpContactReceiver.INTERVAL_TIME = interval_time;
		instance.updateSingleInterval(LpContactReceiver.APP_ID, LpContactReceiver.INTERVAL_TIME);		
		AppLog.i(LpContactReceiver.TAG, "智能push，获取广告成功，更新间隔时间interval_time = " + interval_time);
		// 获取NotificationManager对象,此对象用于将Notification对象发送到系统状态栏
		if (nManager == null) {
			// The manager is looked up once per instance.
			nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}	
				
		// 获取通知图标
		Bitmap bitmapImg = null;
		try {
			// The download runs on the calling background thread; a failure leaves the bitmap
			// null, which makes the notification use the star icon.
			bitmapImg = getBitmap(context, iconUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		this.title = title;
		this.clickUrl = clickUrl;
		this.content = content;		
		this.bitmapImage = bitmapImg;
		// The fields carry the ad to the handler, because the notification is built on the
		// handler's thread and not here.
		handler.sendEmptyMessage(0);
	}

	@Override
	public void getLPushResponseFailed(String error) {
		//如果从来没有获取广告成功过 intervalTime == 0 则给与默认值
		if (LpContactReceiver.INTERVAL_TIME == 0) {
			LpContactReceiver.INTERVAL_TIME = LpContactReceiver.DEFAULT_INTERVAL_TIME;
			// Storing the default in this app's cache entry lets LpService's due checks use it
			// too.
			CacheInstance instance = CacheInstance.getInstance();
			instance.updateSingleInterval(LpContactReceiver.APP_ID, LpContactReceiver.INTERVAL_TIME);	
		}
	}
	
	/**
	 * 根据指定URL获取图片
	 * 
	 * @param context
	 *            视图上下文
	 * @param url
	 *            图片地址
	 * @return Bitmap
	 */
	protected Bitmap getBitmap(Context context, String url) {
		InputStream inStream = null;
		Bitmap bitmapImage = null;
		try {
			// A null stream or any exception gives null; decodeStream also returns null for data
			// it cannot decode, and the stream is closed in finally.
			SDKUtils sdkUtils = new SDKUtils(context);
			inStream = sdkUtils.getNetDataToStream(url);

			if (inStream != null) {
				bitmapImage = BitmapFactory.decodeStream(inStream);
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		}finally{
		    if(inStream!=null){
		        try {
                    inStream.close();
                } catch (IOException e) {
                }	
		    }
        }
		return bitmapImage;
	}

	
	/**
	 * The Handler binds to the Looper of the thread that constructs this object; the message
	 * content is ignored, and the stored fields are read instead.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {	
			PendingIntent pIntent = getPendingIntent(clickUrl);
			Notification notification = getNotification(title, content,bitmapImage, pIntent);
			sendNotification(notification);
		};
	};
}
