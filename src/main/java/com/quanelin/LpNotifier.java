package com.quanelin;

public interface LpNotifier {

	/**
	 * 获取Lpush广告成功.
	 * @param title
	 * @param content
	 * @param clickUrl
	 * @param iconUrl
	 */
	void getLPushResponse(String title, String content, String clickUrl,
			String iconUrl, Long intervalTime);
	
	/**
	 * 获取LPush响应失败.
	 * @param error
	 */
	void getLPushResponseFailed(String error);
	
	
}
