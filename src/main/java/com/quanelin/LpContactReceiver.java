/*
 * Lets several apps that contain this code coordinate over one shared broadcast action. They
 * exchange cached app-ID/next-time lists, and an app fetches a push ad when no other app answers
 * it. When this app sees its own start broadcast, it waits two seconds. If no response broadcast
 * set hasResponse in that time, it marks itself single in the cache and requests an ad. Either way
 * it then starts a repeating alarm that runs LpService. A start broadcast from another app is
 * answered with the merged cache list, serialized by listToStr, plus the current interval.
 * Response and cache-update broadcasts replace the local list through StrToList.
 */
package com.quanelin;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.LinkedList;
import java.util.List;

public class LpContactReceiver extends BroadcastReceiver {

	/**
	 * Set by a response broadcast and read by the delayed two-second check; cleared after that
	 * check runs or three seconds after the response arrived.
	 */
	private boolean hasResponse = false;
	public static String TAG = "LPush";
	/**
	 * Static copy of the ID given to setAppID, read by LpDisplayed, LpSendNotification and
	 * LpService.
	 */
	public static String APP_ID;
	public static String IPUSH_CONTACT_RECEIVER_ACTION = "com.pdh.bcd";
	public static String LPC_KEY_REQUEST = "requestCode";// 请求码对应的键
	public static String LPC_KEY_APP_ID = "appID";
	public static String LPC_KEY_APP_ID_STR = "appIDStr";
	public static String LPC_KEY_APP_INTERVAL_TIME = "intervalTime";
	public static final int LPC_START_CODE = 1;// 广播 请求被启动
	public static final int LPC_RESPONSE_CODE = 2;// 广播 请求被回应
	public static final int LPC_UPDATE_CACHE_CODE = 4;// service 通知更新缓存
	public static AlarmManager alarmManager;// 定时器
	public static PendingIntent pIntent;
	private Context context;
	/**
	 * Polling interval in milliseconds; zero means no server reply has set it yet.
	 */
	public static Long INTERVAL_TIME = 0L;//轮询间隔时间
	public static Long DEFAULT_INTERVAL_TIME = 60*1000L;//默认轮询时间
	/**
	 * Repeat period of the alarm that starts LpService.
	 */
	private static Long DEFAULT_CHECK_TIME = 60*1000L;//默认定时检测间隔

	
	private CacheInstance cacheInstance;
	private String appID;

	public LpContactReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Until setAppID has been called on this instance, every broadcast is ignored.
		if (SDKUtils.isNull(appID)) {
			AppLog.i(TAG, "智能push:AppId为空,返回");
			return;
		}
		this.context = context;// 当前应用的Context
		int requestCode = intent.getIntExtra(LPC_KEY_REQUEST, 0);
		cacheInstance = CacheInstance.getInstance();
		switch (requestCode) {
		case LPC_START_CODE:
			String appIdReceived = intent.getStringExtra(LPC_KEY_APP_ID);
			if (appIdReceived.equals(APP_ID)) {
				AppLog.i(TAG, "智能push:收到自身发出启动广播：appIdSelf = " + APP_ID);
				// The delay gives other apps time to answer with an LPC_RESPONSE_CODE broadcast,
				// which sets hasResponse on this same receiver before the check runs.
				handler.postDelayed(new Runnable() {
					// 未收到回应广播则去请求获得广告
					public void run() {
						AppLog.i(TAG, "智能push:延迟2秒检测 hasResponse = " + hasResponse);
						if (!hasResponse) {
							cacheInstance.setSingle(APP_ID);
							LpSendNotification sendLpNotification = new LpSendNotification();
							sendLpNotification.sendLpushNotification(context);
							AppLog.i(TAG, "智能push:无响应信息");
						}
						// The alarm is started whether or not an answer came, and the flag is
						// reset so the next start broadcast is judged afresh.
						startRepeatAlarm();// 开启定时器
						hasResponse = false;// 重设置
					}

				}, 2000);
			} else {
				AppLog.i(TAG, "智能push:进行响应");
				// The sender is added to this app's cache with the current interval, and the
				// resulting list is sent back as "id:time;" text.
				String appStr = listToStr(cacheInstance.addCacheListByOther(
						appIdReceived, INTERVAL_TIME));
				// 发出应用信息
				Intent pIntent = new Intent();
				pIntent.setAction(IPUSH_CONTACT_RECEIVER_ACTION);
				pIntent.putExtra(LPC_KEY_REQUEST, LPC_RESPONSE_CODE);
				pIntent.putExtra(LPC_KEY_APP_ID_STR, appStr);
				pIntent.putExtra(LPC_KEY_APP_INTERVAL_TIME, INTERVAL_TIME);
				context.sendBroadcast(pIntent);
			}
			// 回应别人的启动包
			break;
		case LPC_RESPONSE_CODE:
			// If this arrives within two seconds of this app's own start broadcast, the pending
			// check skips the ad request.
			hasResponse = true;// 设置为收到广播
		
			
			// 选出接受的AppIDStr
			String appIdStr = intent.getStringExtra(LPC_KEY_APP_ID_STR);			
			cacheInstance.setCacheObjList(StrToList(appIdStr));
			//获得发来的 间隔时间
			Long intervalTime = intent.getLongExtra(LPC_KEY_APP_INTERVAL_TIME,-1 );
			// The answering app's interval is adopted; a missing extra yields -1.
			INTERVAL_TIME = intervalTime;
			// 延迟3秒从新设置响应包标志
			handler.postDelayed(new Runnable() {
				public void run() {
					hasResponse = false;
				}
			}, 3000);
			
			AppLog.i(TAG, "智能push:接收到响应广播,appIdStr = " + appIdStr);
			AppLog.i(TAG, "智能push:接收到响应广播,intervalTime = " + intervalTime);
			break;
		// Sent by LpService; it only replaces the local cache list.
		case LPC_UPDATE_CACHE_CODE:
			String appIdStrCache = intent.getStringExtra(LPC_KEY_APP_ID_STR);
			cacheInstance.setCacheObjList(StrToList(appIdStrCache));
			AppLog.i(TAG, "智能push:接收到响应广播,appIdStr = " + appIdStrCache);
		}

	}

	// 广播通讯使用的Handler
	private Handler handler = new Handler();

	/**
	 * 设置当前应用的id;
	 * 
	 * @param appID
	 */
	public void setAppID(String appID) {
		// The instance field gates onReceive, while the static copy is what the other classes
		// read.
		this.appID = appID;
		APP_ID = appID;
	}
	
	
	/**
	 * 开启定时器，Set repeating of 60 seconds interval
	 */
	private void startRepeatAlarm() {
		// The manager and PendingIntent are kept in static fields; reusing the same PendingIntent
		// makes each setRepeating call replace the earlier alarm instead of adding another.
		if (alarmManager == null) {
			alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		}
		if (pIntent == null) {
			Intent intent = new Intent(context, LpService.class);
			pIntent = PendingIntent.getService(context, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		// The first run is due immediately, then every DEFAULT_CHECK_TIME milliseconds.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), DEFAULT_CHECK_TIME, pIntent);
		AppLog.i(TAG, "智能push:开启定时检测");
	}
	
	/**
	 * pushcache转换成字符串
	 * 
	 * @param cacheObjs
	 * @return
	 */
	public static String listToStr(List<CacheObj> cacheObjs) {

		// Each entry is written as id:nextTime followed by ";", so entries A at 1000 and B at 2000
		// give "A:1000;B:2000;", and an empty list gives an empty string.
		CacheObj obj = null;
		StringBuffer sBuffer = new StringBuffer();
		for (int i = 0; i < cacheObjs.size(); i++) {
			obj = cacheObjs.get(i);
			sBuffer.append(obj.getAppId());
			sBuffer.append(":");
			sBuffer.append(obj.getNextTime());
			sBuffer.append(";");		
		}
		return sBuffer.toString();
	}

	/**
	 * 把string转换成List<CacheObj>
	 * @param str
	 * @return
	 */
	public static List<CacheObj> StrToList(String str) {
		// Reverses listToStr: empty items are skipped, and each item is split at ":" into the ID
		// and a long next time, so "A:1000;" yields one entry A with 1000.
		String[] items = str.split(";");
	    List<CacheObj> objs=new LinkedList<CacheObj>();	   
		for (int i = 0; i < items.length; i++) {
			if (SDKUtils.isNull(items[i])) {
				continue;
			}else {
				String[] parts = items[i].split(":");
				CacheObj obj = new CacheObj();
				obj.setAppId(parts[0]);
				obj.setNextTime(Long.parseLong(parts[1]));
				objs.add(obj);
			}
		}
	    return objs;	
	}
}
