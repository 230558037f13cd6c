/*
 * Fetches a push ad description from a server on a background thread and reports the outcome to an
 * LpNotifier. getLpushAdFromService stores the request data in fields and starts ConnectTask,
 * which connects and passes a non-empty response to buildResponse. buildResponse reads the icon,
 * title, click URL, content and interval from the XML. With no NoFetchIntervalTime value, it
 * passes the ad to the notifier with the interval converted to milliseconds. Otherwise it stores
 * the no-fetch interval for this app and shows nothing. An empty response, or any parse or number
 * error, ends in getLPushResponseFailed.
 */
package com.quanelin;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LpDisplayed {

	/**
	 * 上下文context;
	 */
	private Context context;
	/**
	 * 请求地址;
	 */
	private String requestUrl;
	/**
	 * 请求参数;
	 */
	private String requestParams;
	/**
	 * Url连接
	 */
	private AppURLConnection appUrlConnection;
	/**
	 * 返回消息
	 * 
	 */
	private LpNotifier notifier;
	
	public LpDisplayed() {
	}
	
	/**
	 * 向服务器请求数据,并返回结果;
	 * @param context
	 * @param requestUrl
	 * @param requestParams
	 * @param notifier
	 */
	public void getLpushAdFromService(Context context,String requestUrl,String requestParams,LpNotifier notifier) {
		// These fields are read later on the worker thread by ConnectTask and buildResponse, so
		// they belong to this one request.
		this.context = context;
		this.requestUrl = requestUrl;
		this.requestParams = requestParams;
		this.notifier = notifier;
		new ConnectTask().execute();
	}
	
	/**
	 * 请求服务器数据;
	 */
	class ConnectTask extends AsyncTask<Void, Void, Object> {
		// 子线程
		@Override
		protected Boolean doInBackground(Void... params) {
			
			appUrlConnection = new AppURLConnection(context);
			AppConnect.setCmwapConnected(context, appUrlConnection);

			String response = appUrlConnection.connectToURL(requestUrl, requestParams);
			AppLog.i("DX_SDK","requestUrl" + requestUrl + requestParams);
			// A null or empty body counts as failure and is not parsed.
			if (response == null || response.length() == 0) {
				notifier.getLPushResponseFailed("返回的response为空");
				AppLog.i(LpContactReceiver.TAG,"智能push:response为空");
			} else {
				boolean returnValue = buildResponse(response);
				if (!returnValue) {
					notifier.getLPushResponseFailed("返回数据错误");
				}
			}
			
			// No onPostExecute is defined, so the notifier callbacks above run on this background
			// thread.
			return false;
		}

	
	}
	
	/**
	 * buildResponse
	 * 
	 * @param response
	 *            返回数据;
	 * @return 是否成功;
	 */
	private boolean buildResponse(String response) {
		// 定义返回参数
		boolean retValue = false;
		AppLog.i("DX_SDK" ,"智能push:response" + response);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// 禁止DOCTYPE及实体展开,防止外部实体注入
		try {
			// If the parser does not support this feature, the error is ignored and parsing goes
			// on with only entity expansion turned off.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException ignored) {
		}
		factory.setExpandEntityReferences(false);
		InputStream is;
		// 转换成UTF-8格式的数据流
		try {
			is = new ByteArrayInputStream(response.getBytes("UTF-8"));
			DocumentBuilder documentBuilder = factory.newDocumentBuilder();
			Document document = documentBuilder.parse(is);
			
			// icon;
			String image_url = getNodeTrimValue(document
					.getElementsByTagName("Icon"));
			// title、clickUrl;
			String title = getNodeTrimValue(document
					.getElementsByTagName("Title"));
			String pushClickUrl = getNodeTrimValue(document
					.getElementsByTagName("ClickUrl"));
			// content;
			String content = getNodeTrimValue(document
					.getElementsByTagName("Content"));
			//获得频率
			String intervalTime = getNodeTrimValue(document.getElementsByTagName("IntervalTime"));			
			//获得不拉取广告时的间隔时间
			String noFetchIntervalTime = getNodeTrimValue(document.getElementsByTagName("NoFetchIntervalTime"));
			// A missing NoFetchIntervalTime element gives null here, which selects the ad path;
			// IntervalTime is in seconds, so 300 becomes 300000 ms.
			if (SDKUtils.isNull(noFetchIntervalTime)) {
				int interval_time = Integer.parseInt(intervalTime);
				notifier.getLPushResponse(title, content, pushClickUrl, image_url, 1000L * interval_time);	
			}else {
				int no_interval_time = Integer.parseInt(noFetchIntervalTime);
				// The cast to long comes before multiplying, so 3600 seconds becomes 3600000 ms;
				// the value is stored globally and in this app's cache entry, and no notification
				// is shown.
				LpContactReceiver.INTERVAL_TIME = (long) no_interval_time*1000;
				CacheInstance instance = CacheInstance.getInstance();
				instance.updateSingleInterval(LpContactReceiver.APP_ID, LpContactReceiver.INTERVAL_TIME);
			}
			
			retValue = true;
		} catch (Exception e) {
			retValue = false;
			// 发送数据统计包
			SDKUtils.sendErrorInfor(appUrlConnection, "L_push:resolve xml data:"+ e.toString());
		}

		return retValue;
	}
	
	/**
	 * getNodeTrimValue
	 * 
	 * @param nodeList
	 * @return
	 */
	private String getNodeTrimValue(NodeList nodeList) {
		// Only the first matching element is read, and its child node values are joined; a missing
		// element gives null, one without text gives "", and otherwise the result is trimmed.
		Element element = (Element) nodeList.item(0);
		String nodeValue = "";
		if (element != null) {
			NodeList itemNodeList = element.getChildNodes();
			int length = itemNodeList.getLength();
			for (int i = 0; i < length; i++) {
				Node node = itemNodeList.item(i);
				if (node != null) {
					nodeValue = nodeValue + node.getNodeValue();
				}
			}

			if (null != nodeValue && !nodeValue.equals("")) {
				return nodeValue.trim();
			} else {
				return "";
			}
		} else {
			return null;
		}

	}
}
