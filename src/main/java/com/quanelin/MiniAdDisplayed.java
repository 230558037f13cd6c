/*
 * Fetches one text ad in the background and reports it to a caller. getDisplayAdDataFromServer
 * stores the URL, parameters and notifier in fields and starts a ConnectTask. The task's
 * doInBackground sends the request and passes a non-empty reply to buildResponse. buildResponse
 * parses the reply as XML, reads the Image, Content, ClickUrl and NewBrowser values through
 * getNodeTrimValue and hands them to the notifier. An empty reply or a parse error is reported
 * through the same notifier instead. Both callbacks run on the task's worker thread, not the UI
 * thread.
 */
package com.quanelin;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 请求获取文字广告数据
 */
public class MiniAdDisplayed {
	private Context context;
	private AppURLConnection appURLConnection = null;
	private String adShowUrl = "";
	private String baseURL = "";// 获取广告url
	private String urlParams = ""; // url参数
	/**
	 * Appended to the base URL, so a base of X/ gives X/miniad/ad?; the parameters are passed
	 * separately to connectToURL.
	 */
	protected static final String MINI_AD_URL_PATH = "miniad/ad?";// 文字广告数据获取URL
	private MiniAdNotifier displayAdNotifier;

	private class ConnectTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			// Stays false unless buildResponse succeeds.
			boolean returnValue = false;
			String response = appURLConnection.connectToURL(adShowUrl, urlParams);
			// A null or empty reply is reported as a network failure rather than as bad ad
			// content.
			if (response != null && response.length() != 0) {
				returnValue = buildResponse(response);
				if (!returnValue) {
					displayAdNotifier.getDisplayAdResponseFailed("Ad content has error.");
				}
			} else {
				displayAdNotifier.getDisplayAdResponseFailed("Network Error.");
				AppLog.i("DX_SDK", "文字广告response = " + response);
			}
			return returnValue;
		}
	}

	private ConnectTask connectTask = null;

	protected MiniAdDisplayed(Context ctx) {
		context = ctx;
		appURLConnection = new AppURLConnection(context);
		AppConnect.setCmwapConnected(context, appURLConnection);
	}

	/**
	 * 请求获取文字广告数据的入口
	 * 
	 * @param urlBase
	 *            url
	 * @param params
	 *            参数
	 * @param notifier
	 *            回调接口
	 */
	protected void getDisplayAdDataFromServer(String urlBase, String params,
			MiniAdNotifier notifier) {
		// The background task reads these fields, so they must be set before execute; each call
		// starts a new task that shares them.
		baseURL = urlBase;
		adShowUrl = baseURL + MINI_AD_URL_PATH;
		urlParams = params;
		displayAdNotifier = notifier;
		connectTask = new ConnectTask();
		connectTask.execute();
	}

	// 解析获取到的文字广告返回值
	private boolean buildResponse(String response) {
		boolean retValue = false;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();// 取得DocumentBuilderFactory实例
		// 禁止DOCTYPE声明，防止外部实体解析
		try {
			// Rejecting any DOCTYPE keeps external entities from being resolved; a parser without
			// this feature throws, and the default setup is then kept.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (Exception e) {
			// 解析器不支持该特性时忽略
		}
		AppLog.i("DX_SDK", "文字广告response = " + response);
		try {
			// ByteArrayInputStream 是一个输入流 与XML解析有关。
			InputStream is = new ByteArrayInputStream(
					response.getBytes("UTF-8"));
			DocumentBuilder documentBuilder = factory.newDocumentBuilder();// 从factory获取DocumentBuilder实例
			// Malformed XML throws here and lands in the catch below, which makes ConnectTask
			// report "Ad content has error."
			Document document = documentBuilder.parse(is);// 解析输入流 得到Document实例
			// 解析xml，并使用getElementsByTagName方法来获取各节点的值
			String image_url = getNodeTrimValue(document
					.getElementsByTagName("Image"));
			String content = getNodeTrimValue(document
					.getElementsByTagName("Content"));
			String adClickUrl = getNodeTrimValue(document
					.getElementsByTagName("ClickUrl"));
			String newBrowser = getNodeTrimValue(document
					.getElementsByTagName("NewBrowser"));
			displayAdNotifier.getDisplayAdResponse(image_url, content,
					adClickUrl, newBrowser);
			// If the notifier's own callback throws, that is caught too, so ConnectTask also
			// reports a failure.
			retValue = true;
		} catch (Exception e) {
			e.printStackTrace();
			retValue = false;
		}
		return retValue;
	}

	/**
	 * 返回节点内的有效字符串
	 * 
	 * @param nodeList
	 * @return
	 */
	private String getNodeTrimValue(NodeList nodeList) {
		// Only the first element with the tag is read; a missing tag returns null, and a present
		// but empty one returns "".
		Element element = (Element) nodeList.item(0);
		String nodeValue = "";
		if (element != null) {
			NodeList itemNodeList = element.getChildNodes();
			int length = itemNodeList.getLength();
			for (int i = 0; i < length; i++) {
				Node node = itemNodeList.item(i);
				if (node != null) {
					// The child node values are joined in order, so the pieces "ab" and " c " give
					// "ab c", once trimmed.
					nodeValue += node.getNodeValue();
				}
			}
			if (nodeValue != null && !nodeValue.equals("")) {
				return nodeValue.trim();
			} else {
				return "";
			}
		}

		return null;
	}
}
