/*
 * Collects helpers shared by the SDK's views: screen width, blank-string and ended-screen checks,
 * network state, file saving and error reporting. When registered on a WebView, it also lets page
 * script open a browser or the dialer. The four-argument constructor also keeps a handler and two
 * layouts, but the methods here use only the context. The network checks build on
 * getActiveNetworkInfo, which AppConnect.setCmwapConnected also uses to choose the gateway host.
 */
package com.quanelin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

/**
 * SDK公共工具方法,也作为WebView的脚本对象"SDKUtils"(页面脚本只能调用标注@JavascriptInterface的方法)
 */
public class SDKUtils {
	private Context context;
	private Handler handler;
	private RelativeLayout relativeLayout;
	private LinearLayout linearLayout;

	public SDKUtils(Context context) {
		this.context = context;
	}

	public SDKUtils(Context context, Handler handler, RelativeLayout relativeLayout, LinearLayout linearLayout) {
		this.context = context;
		this.handler = handler;
		this.relativeLayout = relativeLayout;
		this.linearLayout = linearLayout;
	}

	/**
	 * 广告宽度:屏幕宽度像素
	 */
	public int initAdWidth() {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static boolean isNull(String str) {
		// Whitespace-only text counts as empty, so "  " returns true.
		return str == null || str.trim().length() == 0;
	}

	/**
	 * 界面已结束:正在finish,或已销毁(如屏幕旋转重建,API 17起可判断)
	 */
	public static boolean isActivityEnded(Context context) {
		// The cast requires an Activity; an application context throws ClassCastException.
		Activity activity = (Activity) context;
		// isDestroyed exists only from API 17, so older releases depend on isFinishing alone.
		return activity.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed());
	}

	/**
	 * 用指定包名的浏览器打开url,未安装时使用默认浏览器
	 */
	@JavascriptInterface
	public void openUrlByBrowser(String browser, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK lets startActivity work when context is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setPackage(browser);
		if (context.getPackageManager().resolveActivity(intent, 0) == null) {
			// Clearing the package lets the system pick any app that can view the URL.
			intent.setPackage(null);
		}
		context.startActivity(intent);
	}

	public InputStream getNetDataToStream(String url) {
		try {
			HttpURLConnection conn = new AppURLConnection(context).openConnection(url);
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// The stream is returned with its connection still open for the caller to read and
				// close; non-200 answers and exceptions give null.
				return conn.getInputStream();
			}
		} catch (Exception e) {
			AppLog.i("DX_SDK", "getNetDataToStream:" + e.toString());
		}
		return null;
	}

	/**
	 * 错误信息上报,在子线程中发送
	 */
	public static void sendErrorInfor(final AppURLConnection appURLConnection, final String errorInfo) {
		// A new thread per report keeps the caller off the network; failures are only printed.
		new Thread() {
			public void run() {
				try {
					// The query becomes error_info=<encoded text>&app_id=...&pid=...; a fresh
					// AppConnect gives the same parameters because the ids are static.
					appURLConnection.connectToURL(ConfigBean.ERROR_INFORM_SERVICE_URL, "error_info="
							+ URLEncoder.encode(errorInfo, "UTF-8") + "&" + new AppConnect().getParams(appURLConnection.context));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	public boolean isConnect() {
		NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 是否为移动网络的wap接入点(cmwap/ctwap等)
	 */
	public boolean isCmwap() {
		NetworkInfo info = getActiveNetworkInfo();
		// Requires a mobile network whose extra info contains "wap" in any case, so "CMWAP"
		// matches and "cmnet" does not.
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE && info.getExtraInfo() != null
				&& info.getExtraInfo().toLowerCase().contains("wap");
	}

	protected NetworkInfo getActiveNetworkInfo() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager.getActiveNetworkInfo();
	}

	/**
	 * 保存数据到外部存储的dir目录下
	 */
	public void saveDataToLocal(String data, String fileName, String dir, boolean append) {
		try {
			File folder = new File(Environment.getExternalStorageDirectory(), dir);
			// The mkdirs result is ignored; an existing folder is fine.
			folder.mkdirs();
			// With append true the data is added to the end; otherwise the file is replaced.
			FileOutputStream fos = new FileOutputStream(new File(folder, fileName), append);
			fos.write(data.getBytes("UTF-8"));
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void callTel(String number) {
		// ACTION_DIAL opens the dialer with the number filled in and places no call itself.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
