/*
 * Shows an ad page in a WebView inside a caller-supplied LinearLayout and keeps it fresh from a
 * background thread. The constructor builds the ad URL with AppConnect parameters. DisplayAd
 * builds the views, and getAdWebView starts a thread that posts the first load and later reloads
 * through the Handler. AdWebViewClient shares state with that thread: a load error collapses the
 * container and sets isNotClient, which the thread reads to retry on the next interval. openUrl
 * routes links clicked in the page to the same view, an external browser or an in-app activity.
 */
package com.quanelin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * 类名:AdView
 * 描述:WebView方式显示广告
 * 采用自动刷新方式
 */
public class AdView {
	private WebView webView = null;	
	private AppURLConnection  appURLConnection = null;
	private RelativeLayout r_layout = null;	
	/**
	 * Refresh interval in seconds; the loop sleeps time*1000 ms between passes.
	 */
	private int time = 10;
	/**
	 * Set by a page load error and cleared by the refresh thread once it has queued a reload;
	 * while set, finished pages keep the container at zero height.
	 */
	private boolean isNotClient = false;
	private Context context;
	private LinearLayout adLinearLayout;
	private final Handler mHandler = new Handler();
	//广告是否继续刷新
	protected boolean isAdExecute = true;
	/**
	 * True until the refresh thread has queued the first load.
	 */
	private boolean isShowAd = true;
	//记录上次执行的时间
	private long last_time;
	//广告宽度
	private int width = 0;
	//广告的链接
	private  static String AD_NEW_URL="ad/show?";
	private String adUrl = "http://203.0.113.10/action/" + AD_NEW_URL;
	protected Thread thread = null;

	public AdView(){}
	
	
	public AdView(Context context , LinearLayout linearlayout) {
		this.context = context;
		this.adLinearLayout = linearlayout;
		// AppConnect query parameters are appended once here, so every load and reload uses the
		// same URL.
		adUrl += new AppConnect().getParams(context);
		appURLConnection = new AppURLConnection(context);
		AppConnect.setCmwapConnected(context,appURLConnection);
	}
	
	
	public void DisplayAd(){
		DisplayAd(time);
	}
	
	/**
	 * 
	 * @Title: DisplayAd 
	 * @Description: 初始化webView参数,进行控制间隔刷新
	 */
	public void DisplayAd(int time){
		this.time = time;
		// A false show_ad_flag in the ShowAdFlag preferences turns this into a no-op, so no view
		// or refresh thread is created.
		SharedPreferences sp = context.getSharedPreferences("ShowAdFlag", Context.MODE_PRIVATE);
		boolean show_ad_flag = sp.getBoolean("show_ad_flag", true);
		if(!show_ad_flag){
			return;
		}
		try {
			r_layout = new RelativeLayout(context);
			// The container starts at zero height, so nothing shows until onPageFinished sizes it.
			r_layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0));
			// Building the WebView also starts the refresh thread.
			webView = getAdWebView();
			SDKUtils sdkUtils = new SDKUtils(context,mHandler, r_layout, adLinearLayout);
			try {
				// The SDKUtils object is exposed to page scripts only on API 17 and above.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					webView.addJavascriptInterface(sdkUtils, "SDKUtils");
				}
			} catch (Exception e) {}
			WebView.enablePlatformNotifications();
			webView.setWebViewClient(new AdWebViewClient());
			webView.setWebChromeClient(new WebChromeClient());
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			r_layout.addView(webView);
			adLinearLayout.addView(r_layout);
		} catch (Exception e) {}
	}
	
	
	/**
	 * 类名:AdWebViewClient
	 */
	private class AdWebViewClient extends WebViewClient {
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			try {
				// The page is blanked and the container collapsed on the Handler's thread;
				// isNotClient then makes the refresh thread retry after the next interval.
				view.loadDataWithBaseURL("", "<html></html>", "text/html", "utf-8", "");
				mHandler.post(new Runnable(){
					public void run(){
						r_layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0));
					}
				});
				isNotClient = true;
			} catch (Exception e) {}
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onPageFinished(final WebView view, String url) {
			try {
				mHandler.post(new Runnable(){
					public void run(){
						width = new SDKUtils(context).initAdWidth();
						// A page titled error leaves the size unchanged. Otherwise the width comes
						// from initAdWidth, and the height stays zero while an error is flagged,
						// which also keeps the blank page loaded by onReceivedError hidden.
						if(!"error".equalsIgnoreCase(view.getTitle())){
							if(isNotClient){
								r_layout.setLayoutParams(new LinearLayout.LayoutParams(width, 0));
							}else{
								r_layout.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
							}
						}
					}
				});
			} catch (Exception e) {}
			super.onPageFinished(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every navigation goes through openUrl and true is returned, so the WebView never
			// follows a link by itself.
			openUrl(view,url);
			return true;
		}
	};
	
	
	/**
	 * 
	 * @Title: getAdWebView 
	 * @Description: 获取web视图的各项参数 
	 * @return
	 */
	private WebView getAdWebView() {
		final WebView webView = new WebView(context);
		webView.setLayoutParams(new ViewGroup.LayoutParams(new SDKUtils(context).initAdWidth(),ViewGroup.LayoutParams.WRAP_CONTENT));
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setBackgroundColor(Color.TRANSPARENT);
		WebSettings webSettings = webView.getSettings();
		try{
			webSettings.setJavaScriptEnabled(true);
		}catch (Exception e) {}
		// last_time starts now, so the first pass, which runs at once, stays under the reload
		// threshold.
		last_time = System.currentTimeMillis();
		thread=new Thread() {
			public void run() {
				try {
					ConnectivityManager  connManager =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo netWorkInfo = connManager.getActiveNetworkInfo();
					// Network state is checked only once, when the thread starts; with no active
					// network the thread ends and nothing is ever loaded.
					if(netWorkInfo != null){
						while(isAdExecute){
							try {
								if(webView == null){ 
									return;
								}  
								if(isShowAd){
									// WebView calls are posted to the Handler so they run on its
									// thread rather than on this background thread.
									mHandler.post(new Runnable(){
										public void run(){
											webView.loadUrl(adUrl);
										}
									});
									isShowAd = false;
								}
								
								long diff_time = System.currentTimeMillis() - last_time;
								// With the default time of 10, the threshold is 9500 ms. Since
								// each pass sleeps 10000 ms, every pass after the first meets it,
								// but a reload is queued only if an error was flagged.
								if(diff_time > (time*1000-500)){
								    if(isNotClient){
								    	mHandler.post(new Runnable(){
								    		public void run(){
								    			//清空内存缓存，不删除磁盘缓存文件
								    			webView.clearCache(false);
								    			webView.loadUrl(adUrl);
								    		}
								    	});
										isNotClient = false;
									}
									last_time = System.currentTimeMillis();
								}
							} catch (Exception e) {}
							// Once the activity has ended, the loop is stopped, isShowAd is reset
							// and the page is blanked; the loop still sleeps one interval before
							// it exits.
							if(SDKUtils.isActivityEnded(context)){
								isAdExecute = false;
								isShowAd = true;
								mHandler.post(new Runnable(){
									public void run(){
										webView.loadDataWithBaseURL("", "<html></html>", "text/html", "utf-8", "");
									}
								});
							}
							sleep(time*1000);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
		return webView;
	}
	
	/**
	 * 
	 * @Title: openUrl 
	 * @Description: 接收url地址,判断跳转方式
	 * @param view
	 * @param url
	 * @return
	 */
	private boolean openUrl(WebView view, String url) {
		try {
			// A null or empty url returns false; every other path returns true, including one that
			// throws.
			if(SDKUtils.isNull(url)){
				return false;
			}
			// A url containing _self anywhere loads in this same WebView.
			if(url.contains("_self")){
				view.loadUrl(url);
				return true;
			}
			String browserTag = "browser://";
			if(url.startsWith(browserTag)){
				String browser = url.substring(url.indexOf(browserTag)+browserTag.length(),url.indexOf("http://"));
				String subUrl = url.substring(url.indexOf("http://"));
				if(!"".equals(browser)){
					new SDKUtils(context).openUrlByBrowser(browser,subUrl);
				}else{
					openAdByWebView(url);
				}
				
			}else{
				openAdByWebView(url);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * 
	 * @Title: openAdByWebView 
	 * @Description: WebView打开URL 
	 * @param url
	 */
	private void openAdByWebView(String url){
		
		    // The url is passed as the URL extra to the activity class AppConnect returns; a url
		    // containing down? also sets isFinshClose to true.
		    Intent it = new Intent(context,AppConnect.getOfferClass(context));
		    it.putExtra("URL", url);
    		if(url.contains("down?")){
    			it.putExtra("isFinshClose", "true");
    		}
    		context.startActivity(it);
	}
}
