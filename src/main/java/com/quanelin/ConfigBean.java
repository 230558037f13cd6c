/*
 * Groups protocol, host and path strings as static final constants in one place. The service URLs
 * are written out whole, while the error report URL is assembled from its parts.
 */
package com.quanelin;

public class ConfigBean {
	protected static final String ADS="ads";
	protected static final String APP="app";
	protected static final String BASE=".sdkhost.example";
	protected static final String HTTP = "http://";
	protected static final String ACTION = "/action/";
	protected static final String AD_BASE_URL="203.0.113.10";
	protected static final String APP_BASE_URL="203.0.113.10";
	protected static final String APP_SERVICE_URL = "http://203.0.113.10/action/"; 
	protected static final String AD_SERVICE_URL = "http://203.0.113.10/action/";
	protected static final String MINI_SERVICE_URL = "http://203.0.113.10/action/";
	protected static final String AD_XML_SERVICE_URL = "http://203.0.113.10/action/";//广告位XML接口
	protected static final String L_PUSH_SERVICE_URL = "http://203.0.113.10";
	
	//错误信息上报
	protected static final String ERROR_INFORM_BASE_URL = "report.example:8086";
	protected static final String ERROR_INFORM_ACTION = "/error_SDK?";
	/**
	 * Built when the class loads by joining HTTP, the host with its port, and the action; the
	 * trailing '?' lets query parameters follow directly.
	 */
	protected static final String ERROR_INFORM_SERVICE_URL = HTTP + ERROR_INFORM_BASE_URL + ERROR_INFORM_ACTION;
	
	protected static final String PREF_DOWNLOAD_FILE_NAME = "DownloadDate";
	protected static final String PREF_DOWNLOAD_KEY = "download_filename";
	
	protected static final String HOSTNAME_CM_WAP = "10.0.0.172";
	protected static final String HOSTNAME_CT_WAP = "10.0.0.200";
	
	
}
