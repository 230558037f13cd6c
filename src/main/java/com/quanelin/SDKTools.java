package com.quanelin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.webkit.WebView;

import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * this class is used to open url link or query link
 */
public class SDKTools {
	private Context context;

	private SDKUtils sdkUtils;

	protected SDKTools(Context context) {
		this.context = context;
		sdkUtils = new SDKUtils(context);
	}

	/**
	 * A null result means the request failed, and callers must check for it.
	 */
	protected HttpResponse getHttpResponse(String url, List<String> headerList,ByteArrayEntity arrayEntity){
		HttpResponse response = null;
		if(!sdkUtils.isCmwap()){
			response = getHttpResponseFromHttp(url, headerList, arrayEntity);
		}else{
			response = getHttpResponseFromWap(url, headerList, arrayEntity);
		}
		return response;
	}
	protected HttpResponse getHttpResponseFromHttp(String url, List<String> headerList,ByteArrayEntity arrayEntity){
		HttpResponse response = null;
		try {
			String requestURL = url.replaceAll(" ", "%20");

			response = getResponse(requestURL, null, null, arrayEntity, headerList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	protected HttpResponse getHttpResponseFromWap(String url, List<String> headerList,ByteArrayEntity arrayEntity){
		HttpResponse response = null;
		try {
			String requestURL = url.replaceAll(" ", "%20");

			// The proxy host depends on whether the network's extra info contains "ctwap"; both
			// choices use port 80.
			HttpHost proxy = null;
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if(networkInfo != null && networkInfo.getExtraInfo() != null && networkInfo.getExtraInfo().toLowerCase().contains("ctwap")){
				proxy = new HttpHost("10.0.0.200", 80, "http");
			}else{
				proxy = new HttpHost("10.0.0.172", 80, "http");
			}

			HttpHost target = null;

			if(requestURL.startsWith("http://app")){
				target = new HttpHost("203.0.113.10", 80, "http");
				requestURL = requestURL.replaceFirst("http://203.0.113.10", "");
			}else if(requestURL.startsWith("http://ads")){
				target = new HttpHost("203.0.113.10", 80, "http");
				requestURL = requestURL.replaceFirst("http://203.0.113.10", "");
			}else{
				// A URL with no "/" after the host makes substring throw; the exception is caught
				// and the method returns null.
				String ip_path = requestURL.substring(requestURL.indexOf("http://")+7, requestURL.indexOf("/",requestURL.indexOf("http://")+8));
				String http_ip_path = requestURL.substring(0, requestURL.indexOf("/",requestURL.indexOf("http://")+8));
				target = new HttpHost(ip_path, 80, "http");
				requestURL = requestURL.replaceFirst(http_ip_path, "");
			}

			response = getResponse(requestURL, target, proxy, arrayEntity, headerList);
		} catch (Exception e) {
		}
		return response;
	}

	private HttpResponse getResponse(String requestURL, HttpHost target,HttpHost proxy, ByteArrayEntity arrayEntity,List<String> headerList){
		HttpResponse response = null;
		try {
			HttpRequestBase http = null;
			// A null entity means GET; any entity is sent as the body of a POST.
			if (arrayEntity == null) {
				http = new HttpGet(requestURL);
			}else {
				http = new HttpPost(requestURL);
				HttpPost httpPost = (HttpPost) http;
				httpPost.setEntity(arrayEntity);
			}

			if(headerList!=null && headerList.size()>0){
				for(String header : headerList){
					// Each header is "Name;Value". An entry with no ";" throws on headers[1], and
					// the whole request then returns null.
					String[] headers = header.split(";");
					http.setHeader(headers[0], headers[1]);
				}
			}

			HttpParams httpParameters = new BasicHttpParams();
			// 15 seconds to connect and 30 seconds to wait for data.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
			HttpConnectionParams.setSoTimeout(httpParameters, 30000);
			DefaultHttpClient client = new DefaultHttpClient(httpParameters);

			// The proxy is used only when both target and proxy are given; the relative path is
			// then sent to the target through it.
			if(target!=null&& proxy!=null){
				client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
				response = client.execute(target,http);
			}else{
				response = client.execute(http);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Returns true when the link is fully handled here, and false when the WebView should load the
	 * original URL itself.
	 */
	public boolean openUrl(final WebView view, final String url) {
		try {
			String newpath = "";
			if (url.startsWith("tel:")) {
				sdkUtils
						.callTel(url.substring(url.indexOf("tel:") + "tel:".length()));
				return true;
			}

			if (url.startsWith("wtai://")) {
				sdkUtils
						.callTel(url.substring(url.lastIndexOf(";") + 1));
				return true;
			}

			if(url.startsWith("http://")){
				newpath = url;
				view.loadUrl(newpath);
				return true;
			}else{
				String subUrl = "";
				if(url.contains(";http://")){
					subUrl = url.substring(0, url.indexOf(";http://"));
					newpath = url.substring(url.indexOf("http://"));
				}else{
					subUrl = url;
					newpath = "";
				}

				if (SDKUtils.isNull(subUrl)) {
					return false;
				}

				// Launches the named package if it can be launched; otherwise the fallback URL is
				// loaded. Both of those non-launch outcomes return false.
				if (subUrl.startsWith("load://")) {

					String package_str = subUrl.substring("load://".length());

					if(!"".equals(package_str)){
						PackageManager localPackageManager = context.getPackageManager();
						Intent tmpIntent = null;
						
						try{
							tmpIntent = localPackageManager.getLaunchIntentForPackage(package_str);
						}catch(Exception e){
						}

						if (tmpIntent != null){
							context.startActivity(tmpIntent);
							return true;
						}
						view.loadUrl(newpath);
					}
					return false;
				}

				// Keeps the text after the first "id=" and rebuilds it as a details link. A
				// missing id or no app to open it raises an exception, and a dialog explains the
				// problem. Returns false in every case.
				if(subUrl.startsWith("market://")){
					try{
						String []str = subUrl.split("id=");
						String composedURL = "market://details?id="+str[1];
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(composedURL));
						context.startActivity(intent);
					}catch (Exception e) {
						try{
							new AlertDialog.Builder(context).setTitle("")
							.setMessage("Android market is unavailable at this device. To view this link install market.")
									.setPositiveButton(AppConnect.getLanguageMap(context).get("ok"), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											dialog.dismiss();
										}
									}).create().show();
						}catch(Exception exception){
						
						}
					}
					return false;
				}

				// Any other scheme is loaded straight into the view and counts as handled.
				view.loadUrl(subUrl);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
