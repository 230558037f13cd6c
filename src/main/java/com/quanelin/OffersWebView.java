/*
 * Shows a full-screen page in a WebView with a centered spinner over it, and turns downloads the
 * page triggers into file downloads. onCreate reads the intent extras through initMetaData to
 * compose clickURL, builds the layout and loads the page, and onResume loads clickURL again. The
 * download listener and shouldOverrideUrlLoading both store their target in path. getDownload
 * reads path and compares the sizes of the saved file and its ".tmp" partner to decide whether to
 * offer install, report a running download or start AppDownloadFileTask. The static languageMap
 * supplies all user-facing text and is cleared in onDestroy, so the next onCreate loads it again.
 */
package com.quanelin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.util.Map;

public class OffersWebView extends Activity
{
	private WebView webView = null;
	private String clickURL= null;
	private ProgressBar progressBar;
	private String URL="";
	private String urlParams="";
	private String userID = "";
	/**
	 * Holds the "isFinshClose" extra; when it equals "true", the activity finishes after a
	 * download starts or the installer is launched. initMetaData can set it to null, which is why
	 * every check tests for null first.
	 */
	private String isFinshClose="false";
	private String path;
	/**
	 * Set to false by onReceivedError; the next back press that can go back then finishes the
	 * activity and sets it back to true.
	 */
	private boolean flag = true;
	/**
	 * Static, so all instances share it; it is filled in onCreate and set to null in onDestroy.
	 */
	private static Map<String,String> languageMap;
	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		try{
			
			// Loaded only when absent or empty, so an existing non-empty map is reused across
			// instances.
			if(languageMap==null ||languageMap.size()==0){
				languageMap = AppConnect.getLanguageMap(OffersWebView.this);
			}
			Bundle bundle = getIntent().getExtras();

			initMetaData(bundle);

			if (URL.indexOf("?")>-1) {
				clickURL = URL+urlParams;
			}else {
				clickURL = URL + "?a=1" + urlParams;
			}

			// Only spaces are encoded; all other characters pass through unchanged.
			clickURL = clickURL.replaceAll(" ", "%20");

			RelativeLayout rl = new RelativeLayout(this);

			webView = new WebView(this);
			progressBar = new ProgressBar(this);
			progressBar.setEnabled(true);
			progressBar.setVisibility(View.VISIBLE);
			WebSettings webSettings = webView.getSettings();
			RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			LinearLayout mainLayout = new LinearLayout(this);
			mainLayout.setOrientation(LinearLayout.VERTICAL);
			mainLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			rl.setGravity(Gravity.CENTER);
			RelativeLayout.LayoutParams relativeParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			relativeParams1.addRule(RelativeLayout.CENTER_IN_PARENT);

			// The WebView fills the RelativeLayout, and the spinner, added after it, draws on top
			// in the center.
			rl.addView(webView, relativeParams);
			rl.addView(progressBar, relativeParams1);
			mainLayout.addView(rl, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			setContentView(mainLayout);

			webView.setWebViewClient(new AppWebViewClient());

			SDKUtils sdkUtils = new SDKUtils(this);
			// Both calls sit in one swallowing try, so an exception from addJavascriptInterface
			// also skips enabling JavaScript.
			try{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					webView.addJavascriptInterface(sdkUtils, "SDKUtils");
				}
				webSettings.setJavaScriptEnabled(true);
			}catch(Exception e){
			}

			// LOAD_NO_CACHE makes every load fetch the page fresh instead of reading it from the
			// cache.
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			WebView.enablePlatformNotifications();
			webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			webView.setVerticalScrollBarEnabled(false);
			webView.setHorizontalScrollBarEnabled(false);

			webView.setWebChromeClient(new WebChromeClient());

			webView.loadUrl(clickURL);

			// An empty URL shows "wrong_url" and closes the activity. Otherwise a new task is
			// bound to the URL and getDownload decides what to do with it.
			webView.setDownloadListener(new DownloadListener(){

				@Override
				public void onDownloadStart(String url, String userAgent,String contentDisposition, String mimetype,
						long contentLength) {
					path = url;
					if(SDKUtils.isNull(path)){
						Toast.makeText(OffersWebView.this, languageMap.get("wrong_url"), Toast.LENGTH_LONG).show();
						OffersWebView.this.finish();
						return;
					}
					downloadTask =new AppDownloadFileTask(OffersWebView.this,webView,path);
					getDownload();
				}
			});
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * State shared between getDownload and its dialog callbacks, which run later and read these
	 * fields.
	 */
	AppDownloadFileTask downloadTask;
	File localFile = null;
	AlertDialog dialog = null;
	String filename="";
	String localPath = "";
	private void getDownload() {
		try{
			filename = downloadTask.getFilename(path);

			// Files go to a fixed directory under a name from the task; a ".tmp" file with the
			// same name marks an unfinished download.
			localPath = "/sdcard/download/";
			int icon = android.R.drawable.star_big_on;
			// The remote length is cast to int, and a local file of exactly that size counts as
			// complete.
			int fileLength = (int)downloadTask.getFileLength(path);
			File tmp_file = new File(localPath,filename+".tmp");
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				localFile = new File(localPath, filename);

				// A complete copy already exists, so a dialog offers to install it or download it
				// again. Cancelling finishes the activity when isFinshClose is "true".
				if(localFile != null && localFile.length() == fileLength)
				{
					dialog = new AlertDialog.Builder(this).
							setTitle(languageMap.get("reminder")).
							setIcon(icon).setMessage(languageMap.get("app_already_exists")).
							setPositiveButton(languageMap.get("install"), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Sets the task's static finish flag, then hands the saved
									// file to the package installer.
									AppDownloadFileTask.downFinishFlag = true;
									Intent intent = new Intent();
									intent.setAction("android.intent.action.VIEW");
									intent.setDataAndType(Uri.fromFile(new File(localPath+filename )),
											"application/vnd.android.package-archive");
									startActivity(intent);
									if(isFinshClose!=null && "true".equals(isFinshClose)){
										finish();
									}
								}
							}).setNeutralButton(languageMap.get("download_again") , new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											Toast.makeText(OffersWebView.this, languageMap.get("prepare_to_download"), Toast.LENGTH_SHORT).show();
											// The old copy is deleted first, so the task writes a
											// fresh file.
											localFile.delete(); 
											downloadTask.execute(path);
											if(isFinshClose!=null && "true".equals(isFinshClose)){
												finish();
											}
										}
									}).create();
					dialog.show();
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							try{
								if(!SDKUtils.isNull(isFinshClose) && isFinshClose.equals("true")){
									finish();
								}
							}catch(Exception e){
							}
						}
					});
				}else if(tmp_file.length() < fileLength && tmp_file.length() != 0){
					if(AppDownloadFileTask.isDownload){
						Toast.makeText(this, languageMap.get("waitting_for_download"), Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(this, languageMap.get("prepare_to_download"), Toast.LENGTH_SHORT).show();
						tmp_file.delete();
						downloadTask.execute(path);
						if(isFinshClose!=null && "true".equals(isFinshClose)){
							finish();
						}
					}
				}else{
					// Neither a complete nor a partial file: clear any leftovers and start fresh.
					if(tmp_file.exists()){
						tmp_file.delete();
					}
					if(localFile.exists()){
						localFile.delete();
					}
					Toast.makeText(this, languageMap.get("prepare_to_download"), Toast.LENGTH_SHORT).show();
					downloadTask.execute(path);
					if(isFinshClose!=null && "true".equals(isFinshClose)){
						finish();
					}
				}
			}else{
				// Without mounted external storage, a same-named file in the app's private file
				// area is checked instead. Equal size deletes it and downloads again, other
				// non-zero sizes only show the wait message, and zero size starts the download.
				localFile = getFileStreamPath(filename);
				if(localFile != null && localFile.length() == fileLength){
					localFile.delete();
					Toast.makeText(this, languageMap.get("prepare_to_download"), Toast.LENGTH_SHORT).show();
					downloadTask.execute(path);
					if(isFinshClose!=null && "true".equals(isFinshClose)){
						finish();
					}
				}else if(localFile != null && localFile.length() != 0){
					Toast.makeText(this, languageMap.get("waitting_for_download"), Toast.LENGTH_SHORT).show();
				}else if(localFile.length() == 0){
					Toast.makeText(this, languageMap.get("prepare_to_download"), Toast.LENGTH_SHORT).show();
					downloadTask.execute(path);
					if(isFinshClose!=null && "true".equals(isFinshClose)){
						finish();
					}
				}
			}
		}catch(Exception e){
		}
	}
	@Override
	protected void onResume() {
		// Runs after onCreate too, so on first start clickURL is requested by both methods.
		if(clickURL != null && webView != null){
			webView.loadUrl(clickURL);
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		try {
			if(this.webView!=null)
			{
				webView.clearHistory();
				webView.clearCache(true);
				webView.destroy();
			}
			// Clearing the static map makes the next instance load it again.
			languageMap =null;
			this.finish();
		}catch(Exception e){

		}
		super.onDestroy();
	}

	/**
	 * Replaces error pages with local text, shows the spinner while a page loads, and sends every
	 * link through SDKTools.openUrl.
	 */
	private class AppWebViewClient extends WebViewClient {
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			try{
				view.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
				// Non-market URLs get the "network_links_failure" message in white on black;
				// market URLs get an empty page. Either way flag turns false, which changes
				// back-key handling.
				if(!failingUrl.contains("market://")){	
					view.loadDataWithBaseURL("", "<html><body bgcolor=\"000000\" align=\"center\"><br/><font color=\"ffffff\">"+languageMap.get("network_links_failure")+"</font>"
							+ "<br/></body></html>", "text/html", "utf-8", "");
				}else{
					view.loadDataWithBaseURL("", "", "text/html", "utf-8", "");
				}
				flag = false;
			}catch(Exception e){

			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			progressBar.setVisibility(View.VISIBLE);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			progressBar.setVisibility(View.GONE);
			super.onPageFinished(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A true result from openUrl means the link was handled and the WebView does not load
			// it itself.
			path = url;
			return new SDKTools(OffersWebView.this).openUrl(view,path);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (webView != null) {
			// clearCache(false) runs on every key press and leaves disk files in place.
			webView.clearCache(false);
			if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
				// After an error page, back finishes the activity; goBack is still called and the
				// key is consumed.
				if(!flag){
					finish();
					flag = true;
				}
				webView.goBack();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The URL is replaced only by a non-null extra. A non-empty "URL_PARAMS" gains a leading "&".
	 * The user ID and a millisecond "at" stamp are always appended: "x=1" with user 7 gives
	 * "&x=1&publisher_user_id=7&at=<millis>".
	 */
	private void initMetaData(Bundle extras) {
		if(extras!=null){
			if (extras.getString("URL")!=null) {
				URL = extras.getString("URL");
			}

			urlParams = extras.getString("URL_PARAMS");
			if(SDKUtils.isNull(urlParams)){
				urlParams = "";
			}else{
				urlParams = "&"+urlParams;
			}

			userID = extras.getString("USER_ID");
			urlParams+="&publisher_user_id="+userID;
			urlParams+="&at="+System.currentTimeMillis();

			isFinshClose = extras.getString("isFinshClose");
		}
	}
}
