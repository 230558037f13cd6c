package com.quanelin;

/**
 * 点插侦听器
 */

public interface AdViewXmlStatusListener {
	
	/**
	 * 连接成功
	 */
	public void onAdViewXmlSucceed();
	
	/**
	 * 连接失败
	 */
	public void onAdViewXmlFailed();
}
