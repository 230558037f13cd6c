/*
 * Shows an image ad inside a caller-supplied LinearLayout and refreshes it on a background loop.
 * DisplayAd checks a preference flag, then asks AppConnect for an ad, passing this object as the
 * AdNotifierXml. getDisplayAdResponse stores the URLs, and showAdLoc loads the image (local cache
 * first, else network) at a width/6.4 size and builds a clickable view. mHandler then runs
 * updateResultsInUi, which swaps that view into the layout and animates it. A failure posts the
 * same runnable with the update flag false, so the layout is emptied instead. The refresh interval
 * and the last request time are static, so all instances share them.
 */
package com.quanelin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AdViewXml implements AdNotifierXml {

	private Context context;
	private final Handler mHandler = new Handler();
	private View adView;
	private LinearLayout adLinearLayout;
	private boolean update_display_ad = false;
	private static long last_time = 0;
	/**
	 * Refresh interval in seconds; each DisplayAd call overwrites it and floors it at MIN_TIME.
	 */
	private static int second = 20;
	private static final int MIN_TIME = 20;
	private String iconUrl;
	private String clickUrl;
	private String newBrowser;
	private float rate;
	private LocalCache cache;

	// 动画定义
	private int[] animTypeArr;
	private int animType;
	private AnimationType animationType;

	/**
	 * Reusable read buffer for getImageFromNetWork, filled up to 1024 bytes per read.
	 */
	byte[] tempByteArray = new byte[1024];
	
	// 广告加载结果监听 1.成功 2.失败
	private AdViewXmlStatusListener statusListener = null;

	/**
	 * Only this constructor sets cache, rate and animTypeArr, which showAdLoc, getBitmap and
	 * updateResultsInUi use.
	 */
	public AdViewXml(Context context, LinearLayout miniLayout) {
		this.context = context;
		this.adLinearLayout = miniLayout;

		cache = LocalCache.getInstance(context);
		cache.setMaxNumberOfCachedImages(10);
		// Width-to-height ratio of the ad: a width of 640 gives a height of 100.
		rate = 6.4f;
		// Single-element array, so its value defaults to 0; it is handed to AnimationType on each
		// update.
		animTypeArr = new int[1];
		animType = -2;
	}
	
	public AdViewXml(){

	}
	
	public AdViewXml(Context context){
		this.context = context;
	}

	/**
	 * 设置动画效果（当前不生效）
	 * 
	 * @param animType
	 * @return
	 */
	public AdViewXml setAnimationType(int animType) {
		return this;
	}

	/**
	 * 设置动画效果组合（当前不生效）
	 * 
	 * @param animTypeArr
	 * @return
	 */
	public AdViewXml setAnimationType(int[] animTypeArr) {
		return this;
	}

	/**
	 * 预加载地址，第一次初始化广告
	 */
	public void DisplayAd() {
// Reuses the current shared interval: 20 by default, or the last value stored.
DisplayAd(second);
	}

	public void DisplayAd(final int second) {
// The "show_ad_flag" boolean in "ShowAdFlag" defaults to true; when false, no ad is requested and
// no loop starts.
SharedPreferences sp = context.getSharedPreferences("ShowAdFlag", Context.MODE_PRIVATE);
boolean show_ad_flag = sp.getBoolean("show_ad_flag", true);
if (show_ad_flag) {
showADS();
last_time = System.currentTimeMillis();
AdViewXml.second = second;
// For example, DisplayAd(5) stores 20.
if (AdViewXml.second < MIN_TIME)
AdViewXml.second = MIN_TIME;
// Each call starts another thread, and every such thread reads and writes the same static
// last_time and second.
Thread thread = new Thread() {
	public void run() {
		try {
			while (true) {
				long diff_time = System.currentTimeMillis()
						- last_time;

				// The context is cast to Activity here. A refresh needs window focus and more than
				// second*1000-1000 ms since the last request: with 20 s, that means over 19000 ms,
				// and the 1 s slack absorbs sleep timing drift.
				if (((Activity) context).hasWindowFocus()
						&& diff_time > (AdViewXml.second * 1000 - 1000)) {
					showADS();
					last_time = System.currentTimeMillis();
				}

				// Any exception, including an interrupt during sleep, leaves the loop silently
				// through the empty catch.
				sleep(AdViewXml.second * 1000);

				if (SDKUtils.isActivityEnded(context)) {
					break;
				}
			}
		} catch (Exception e) {
		}
	}

};

thread.start();
}
	}

	/**
	 * Posted through mHandler, which binds to the looper of the thread that built this object, so
	 * UI changes run there.
	 */
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
updateResultsInUi();
		}
	};

	/**
	 * 
	 * 更新UI线程
	 */
	private void updateResultsInUi() {
try {
	// The layout is emptied on every run; a new view is added only when update_display_ad is set.
	adLinearLayout.removeView(adLinearLayout.getChildAt(0));
	adLinearLayout.removeAllViews();
	if (adView != null && update_display_ad) {
		adLinearLayout.refreshDrawableState();
		adLinearLayout.setAlwaysDrawnWithCacheEnabled(true);
		adLinearLayout.clearFocus();
		adLinearLayout.clearDisappearingChildren();
		adLinearLayout.addView(adView);

		adLinearLayout.clearAnimation();
		adView.clearAnimation();

		// 设置默认动画组合
		animationType = new AnimationType(animTypeArr);
		animationType.startAnimation(adView);
		// Cleared so that a later post without a fresh ad does not re-add the same view.
		update_display_ad = false;
	}
} catch (Exception e) {
	e.printStackTrace();
}
	}

	public void showADS() {
AppConnect.getInstance(context).getAdDisplayAd(this);
	}

	/**
	 * 获取的广告数据
	 * 
	 * @param iconUrl
	 * @param clickUrl
	 * @param newBrowser
	 */
	public void getDisplayAdResponse(String iconUrl, String clickUrl,
			String newBrowser) {
this.iconUrl = iconUrl;
this.clickUrl = clickUrl;
this.newBrowser = newBrowser;

// Runs on the calling thread; only the view swap is deferred to mHandler.
showAdLoc();
	}

	/**
	 * 获取数据失败
	 * 
	 * @param error
	 */
	public void getDisplayAdResponseFailed(String error) {
update_display_ad = false;
mHandler.post(mUpdateResults);
if (statusListener != null) {
	statusListener.onAdViewXmlFailed();
}
	}

	private void showAdLoc() {
try {
	Bitmap bitmapImage = null;
	// For example, width 640 gives height (int)(640/6.4) = 100.
	int width = new SDKUtils(context).initAdWidth();

	int height = (int) (width / rate);
	try {
		bitmapImage = getBitmap(context, iconUrl, width, height);
	} catch (Exception e) {
		e.printStackTrace();
	}
	// getAdLocView returns null for a missing bitmap after it has already reported the failure, so
	// nothing more is done here.
	adView = getAdLocView(context, bitmapImage, width, height);
	if (adView != null) {
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(width, height);
		adView.setLayoutParams(layoutParams);
		// The listener reads clickUrl and newBrowser when clicked, so a later response changes
		// where an already shown view leads.
		adView.setOnClickListener(getMiniAdClickListener(context));

		update_display_ad = true;
		mHandler.post(mUpdateResults);
		
		if (statusListener != null) {
			statusListener.onAdViewXmlSucceed();
		}
	}

} catch (Exception e) {

}
	}

	/**
	 * 广告控件的点击跳转事件
	 * 
	 * @param context
	 * @return
	 */
	public View.OnClickListener getMiniAdClickListener(Context context) {
return new AdLocViewClickListener(context);
	}

	/**
	 * 点击广告后的跳转activity模块
	 * 
	 */
	public final class AdLocViewClickListener implements View.OnClickListener {

Context context;

public AdLocViewClickListener(Context context) {
	this.context = context;
}

@Override
public void onClick(View v) {
	try {
		// A non-empty newBrowser takes priority; otherwise an ".apk" URL is downloaded, and any
		// other URL opens the offer activity.
		if (!SDKUtils.isNull(newBrowser)) {
new SDKUtils(context).openUrlByBrowser(newBrowser, clickUrl);
		} else if (clickUrl.endsWith(".apk")) {
new AppDownloadFileTask(context, null, clickUrl)
		.execute(clickUrl);
		} else {
/**
 * 调用activity处理界面模块
 */
Intent intent = new Intent(context, AppConnect
		.getOfferClass(context));
intent.putExtra("URL", clickUrl);

context.startActivity(intent);
		}
	} catch (Exception e) {
	}
}
	}

	protected Bitmap getBitmap(Context context, String imageUrl, int width,
			int height) {
InputStream inStream = null;
Bitmap bitmapImage = null;
try {
	// On a cache miss, the image is fetched from the network. Without spare cache space it is
	// decoded straight from the stream; otherwise it is stored and then reopened from the cache.
	inStream = cache.getImageStream(imageUrl);

	if (inStream == null) {
		inStream = new SDKUtils(context).getNetDataToStream(imageUrl);
		if (inStream != null) {
			if (!cache.isHasExtraCacheSpace()) {
				AppLog.i("DX_SDK", "从网络中直接获取");
				bitmapImage = getImageFromNetWork(inStream);
				return bitmapImage;
			} else {
				AppLog.i("DX_SDK", "从本地缓存中获取");
				boolean flag = cache.putImageStream(imageUrl,
						inStream);
				if (!flag)
					return null;// 错误
				else
					inStream = cache.getImageStream(imageUrl);
			}
		} else {
			return null;
		}
	}
	// decodeStream yields null for undecodable data, which showAdLoc treats as a failure via
	// getAdLocView.
	bitmapImage = BitmapFactory.decodeStream(inStream);
	return bitmapImage;
} catch (Exception e) {
	// Any error is reported with an "Ad_xml" prefix and yields null.
	SDKUtils.sendErrorInfor(new AppURLConnection(context),
			"Ad_xml,loading Image:" + e.toString());
	return null;
} finally {
	if (inStream != null)
		try {
			inStream.close();
		} catch (IOException e) {
		}
}
	}

	/**
	 * 本地显示图片
	 * 
	 * @param context
	 * @param bitmap
	 * @return
	 */
	private RelativeLayout getAdLocView(Context context, Bitmap bitmap,
			int width, int height) {
RelativeLayout loclayout = new RelativeLayout(context);
LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
		ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
loclayout.setLayoutParams(params);

ImageView image = new ImageView(context);
image.setBackgroundColor(AppConnect.miniBackColor);

ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
		ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

image.setLayoutParams(layoutParams);
image.setScaleType(ImageView.ScaleType.CENTER_CROP);

if (bitmap != null) {
	image.setImageBitmap(bitmap);
	loclayout.addView(image);
	return loclayout;
} else {
	// Reports the failure here, which clears the layout and notifies the listener, so the caller
	// only checks for null.
	getDisplayAdResponseFailed("图片获取失败");
	return null;
}

	}

	private Bitmap getImageFromNetWork(InputStream inStream) {
int len = 0;
Bitmap bitmapImage = null;
ByteArrayOutputStream outStream = null;
try {
	outStream = new ByteArrayOutputStream();

	if (inStream != null) {
		// Copies the whole stream into memory before decoding it.
		while ((len = inStream.read(tempByteArray)) != -1) {
			outStream.write(tempByteArray, 0, len);
		}
		byte[] tempCache = outStream.toByteArray();
		bitmapImage = BitmapFactory.decodeByteArray(tempCache, 0,
				tempCache.length);
	} else {
		return null;
	}

} catch (Exception e) {
	bitmapImage = null;
}
return bitmapImage;
	}
	
	/**
	 * 侦听器
	 * 
	 * @param statusListener
	 */
	public void setAdViewXmlStatusListener(AdViewXmlStatusListener statusListener) {
		this.statusListener = statusListener;
	}
}
