/*
 * Opens HTTP connections for the SDK, optionally through a carrier gateway, and reads a whole
 * response as UTF-8 text. AppConnect.setCmwapConnected sets the proxy on an instance before it is
 * used. openConnection escapes spaces and applies timeouts, and connectToURL returns the body or
 * null.
 */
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
		// The proxy belongs to this instance; a new instance always starts with a direct
		// connection.
		proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
	}

	/**
	 * 打开连接:空格编码为%20,连接超时15秒,读取超时30秒,有网关时经网关代理
	 */
	protected HttpURLConnection openConnection(String url) throws Exception {
		// Only spaces are escaped; every other character is passed as given.
		URL requestUrl = new URL(url.replaceAll(" ", "%20"));
		HttpURLConnection conn = (HttpURLConnection) (proxy == null ? requestUrl.openConnection() : requestUrl.openConnection(proxy));
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		return conn;
	}

	/**
	 * 
	 * @Title: connectToURL
	 * @Description: 请求url+params,失败或状态码非200时返回null
	 */
	public String connectToURL(String url, String params) {
		HttpURLConnection conn = null;
		try {
			// Joined with no separator, so the caller must supply the "?" or "&" between the URL
			// and the parameters.
			conn = openConnection(url + params);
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
			// Decoding once over the whole buffer keeps multi-byte characters intact even when
			// they span two 1024-byte reads.
			return out.toString("UTF-8");
		} catch (Exception e) {
			AppLog.i("DX_SDK", "connectToURL:" + e.toString());
			return null;
		} finally {
			// Runs on every path, including the early null return for a non-200 status.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
