/*
 * Fetches one ad description as XML on a background AsyncTask and hands its image URL, click URL
 * and NewBrowser value to an AdNotifierXml. getDisplayAdDataFromServer stores the URL, parameters
 * and notifier in fields and starts ConnectTask. ConnectTask reads those fields, downloads the
 * response and calls buildResponse to parse it. The notifier receives either the parsed values or
 * a failure message for an empty response or unparsable content.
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

public class AdDisplayedXml {

	private Context context;

	private ConnectTask connectTask = null;

	private AdNotifierXml displayAdNotifier;

	private AppURLConnection appURLConnection = null;
	
	private String adShowUrl = "";
	
	private String urlParams = "";

	private static String AD_XML_NEW_URL="ad/show_xml?";
	
	/**
	 * The connection is created once per instance and is shared by every fetch and by the error
	 * report in buildResponse.
	 */
	protected AdDisplayedXml(Context ctx) {
		this.context = ctx;
		appURLConnection = new AppURLConnection(context);
		AppConnect.setCmwapConnected(context,appURLConnection);
	}

	private class ConnectTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean returnValue = false;
			String response = appURLConnection.connectToURL(
					adShowUrl, urlParams);
			AppLog.i("DX_SDK", "Lbs_ad_xml_response :"
					+ response);
			if (response == null || response.length() == 0) {
				displayAdNotifier.getDisplayAdResponseFailed("Network Error.");
			} else {
				returnValue = buildResponse(response);
				if (!returnValue) {
					displayAdNotifier
							.getDisplayAdResponseFailed("Ad content has error.");
				}
			}
			return returnValue;
		}
	}

	protected void getDisplayAdDataFromServer(String url, String params,
			AdNotifierXml notifier) {
		// The fixed path is appended directly to the caller's base URL, so the base must end with
		// a slash; a base ending in /action/ gives .../action/ad/show_xml?.
		adShowUrl = url + AD_XML_NEW_URL;
		urlParams = params;
		displayAdNotifier = notifier;
		// The fields are set before execute because the task reads them when it runs.
		connectTask = new ConnectTask();
		connectTask.execute();
		AppLog.i("DX_SDK", "Lbs_ad_xml_params :" + adShowUrl
				+ params);
	}

	private boolean buildResponse(String response) {
		boolean retValue = false;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// 禁止DOCTYPE及外部实体，解析器不支持时忽略
		try {
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (Exception e) {}
		factory.setExpandEntityReferences(false);
		try {
			InputStream is = new ByteArrayInputStream(
					response.getBytes("UTF-8"));
			DocumentBuilder documentBuilder = factory.newDocumentBuilder();
			Document document = documentBuilder.parse(is);
			String image_url = getNodeTrimValue(document.getElementsByTagName("imgurl"));
			String adClickUrl = getNodeTrimValue(document.getElementsByTagName("clickurl"));
			String newBrowser = getNodeTrimValue(document.getElementsByTagName("NewBrowser"));
			// If the notifier throws here, the catch below reports the error and the task then
			// also calls getDisplayAdResponseFailed, so the notifier can receive both calls.
			displayAdNotifier.getDisplayAdResponse(image_url, adClickUrl, newBrowser);
			retValue = true;
		} catch (Exception e) {
			retValue = false;
			SDKUtils.sendErrorInfor(appURLConnection, "Ad_xml:resolve xml data:" + e.toString());
		}
		return retValue;
	}


	/**
	 * 
	 * @Title: getNodeTrimValue
	 * @Description: 解析xml并且去空格
	 * @param nodeList
	 * @return
	 */
	private String getNodeTrimValue(NodeList nodeList) {
		// Only the first matching element is read, and its child node values are joined and
		// trimmed. So <imgurl> a.png </imgurl> gives a.png, an empty element gives an empty
		// string, and a missing tag gives null.
		Element element = (Element) nodeList.item(0);
		String nodeValue = "";
		if (element != null) {
			NodeList itemNodeList = element.getChildNodes();
			int length = itemNodeList.getLength();
			for (int i = 0; i < length; i++) {
				Node node = itemNodeList.item(i);
				if (node != null) {
					nodeValue += node.getNodeValue();
				}
			}
			if (nodeValue != null && !nodeValue.equals("")) {
				return nodeValue.trim();
			} else {
				return "";
			}
		} else {
			return null;
		}
	}

}
