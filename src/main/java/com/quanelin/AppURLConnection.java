package com.quanelin;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * 向服务器发送GET请求并返回文本结果
 */
public class AppURLConnection {
	Context context;
	// cmwap/ctwap网关代理,为空时直连
	Proxy proxy = null;

	public AppURLConnection(Context context) {
		this.context = context;
	}

	protected void setProxy(String host, int port) {
		proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
	}

	/**
	 * 
	 * @Title: connectToURL
	 * @Description: 请求url+params,失败或状态码非200时返回null
	 */
	public String connectToURL(String url, String params) {
		HttpURLConnection conn = null;
		try {
			URL requestUrl = new URL((url + params).replaceAll(" ", "%20"));
			conn = (HttpURLConnection) (proxy == null ? requestUrl.openConnection() : requestUrl.openConnection(proxy));
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = is.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			is.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			AppLog.i("DX_SDK", "connectToURL:" + e.toString());
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
