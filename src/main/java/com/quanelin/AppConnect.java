/*
 * Holds the SDK's process-wide state and entry points. The first getInstance call with ids stores
 * the app and partner ids in static fields, registers the smart-push receiver on the application
 * context and broadcasts a start request to it. destory undoes this, so a later call with ids can
 * register again. getParams turns the ids and device details into the query string that the ad
 * methods pass, with a service URL, to the XML or text-ad loaders. The remaining static helpers
 * pick the carrier gateway, the offers screen class and the string table for the current language.
 */
package com.quanelin;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.net.URLEncoder;
import java.util.Map;

/**
 * SDK入口:启动SDK、请求广告、公共设置
 */
public class AppConnect {
	// 文字广告条背景色和文字颜色
	public static int miniBackColor = Color.argb(255, 40, 40, 40);
	public static int miniForeColor = Color.WHITE;

	/**
	 * One instance per process, built from whichever context asks first.
	 */
	private static AppConnect instance = null;
	// 智能push接收器,SDK启动后注册
	private static LpContactReceiver contactReceiver = null;
	private static String appId = "";
	private static String pid = "";
	private Context context;

	public AppConnect() {
	}

	private AppConnect(Context context) {
		// Keeping the application context means the singleton does not hold on to the activity
		// that created it.
		this.context = context.getApplicationContext();
	}

	/**
	 * SDK启动:保存应用id并启动智能push
	 */
	public static AppConnect getInstance(String appId, String pid, Context context) {
		AppConnect appConnect = getInstance(context);
		// The receiver doubles as the started flag: ids, registration and the start broadcast
		// happen once until destory clears it.
		if (contactReceiver == null) {
			AppConnect.appId = appId;
			AppConnect.pid = pid;
			contactReceiver = new LpContactReceiver();
			contactReceiver.setAppID(appId);
			// Registration comes before sendBroadcast so the receiver is already listening for its
			// own start request.
			appConnect.context.registerReceiver(contactReceiver,
					new IntentFilter(LpContactReceiver.IPUSH_CONTACT_RECEIVER_ACTION));
			Intent intent = new Intent(LpContactReceiver.IPUSH_CONTACT_RECEIVER_ACTION);
			intent.putExtra(LpContactReceiver.LPC_KEY_REQUEST, LpContactReceiver.LPC_START_CODE);
			intent.putExtra(LpContactReceiver.LPC_KEY_APP_ID, appId);
			appConnect.context.sendBroadcast(intent);
		}
		return appConnect;
	}

	public static AppConnect getInstance(Context context) {
		if (instance == null) {
			instance = new AppConnect(context);
		}
		return instance;
	}

	/**
	 * 请求参数,不含开头的"&"
	 */
	public String getParams(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// A null value, such as a missing ANDROID_ID, is sent as an empty string by the loop
		// below.
		String[][] params = { { "app_id", appId }, { "pid", pid },
				{ "device_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) },
				{ "device_name", Build.MODEL }, { "os_version", Build.VERSION.RELEASE },
				{ "screen", dm.widthPixels + "x" + dm.heightPixels },
				{ "language", context.getResources().getConfiguration().locale.getLanguage() } };
		StringBuffer sBuffer = new StringBuffer();
		try {
			for (String[] param : params) {
				// The "&" goes only between pairs, giving for example
				// app_id=app1&pid=pid1&device_id=..., with no leading or trailing separator.
				if (sBuffer.length() > 0) {
					sBuffer.append("&");
				}
				sBuffer.append(param[0]).append("=").append(URLEncoder.encode(param[1] == null ? "" : param[1], "UTF-8"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sBuffer.toString();
	}

	public void getAdDisplayAd(AdNotifierXml notifier) {
		// Each call builds a fresh loader on the application context, with parameters computed at
		// call time.
		new AdDisplayedXml(context).getDisplayAdDataFromServer(ConfigBean.AD_XML_SERVICE_URL, getParams(context), notifier);
	}

	public void getMiniDisplayAd(MiniAdNotifier notifier) {
		new MiniAdDisplayed(context).getDisplayAdDataFromServer(ConfigBean.MINI_SERVICE_URL, getParams(context), notifier);
	}

	/**
	 * cmwap/ctwap接入时通过运营商网关代理请求
	 */
	public static void setCmwapConnected(Context context, AppURLConnection appURLConnection) {
		SDKUtils sdkUtils = new SDKUtils(context);
		if (sdkUtils.isCmwap()) {
			// "ctwap" in the network's extra info selects the telecom gateway host; any other wap
			// network uses the mobile one, both on port 80.
			String host = sdkUtils.getActiveNetworkInfo().getExtraInfo().toLowerCase().contains("ctwap")
					? ConfigBean.HOSTNAME_CT_WAP : ConfigBean.HOSTNAME_CM_WAP;
			appURLConnection.setProxy(host, 80);
		}
	}

	public static Class getOfferClass(Context context) {
		return OffersWebView.class;
	}

	public static Map<String, String> getLanguageMap(Context context) {
		// Only the "zh" language gets the Chinese strings; every other language falls back to
		// English.
		if ("zh".equals(context.getResources().getConfiguration().locale.getLanguage())) {
			return LanguageConfig.getMap_Cn_Values();
		}
		return LanguageConfig.getMap_En_Values();
	}

	/**
	 * 结束SDK会话:注销智能push接收器
	 */
	public void destory() {
		if (contactReceiver != null) {
			context.unregisterReceiver(contactReceiver);
			contactReceiver = null;
		}
		// appId and pid are not cleared, but the next getInstance with ids overwrites them because
		// contactReceiver is null again.
		instance = null;
	}
}
