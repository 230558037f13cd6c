/*
 * Callback pair through which a text-ad request reports parsed fields or an error message.
 */
package com.quanelin;

/**
 * 文字广告数据获取回调方法接口
 */
public interface MiniAdNotifier {
	public void getDisplayAdResponse(String image_url, String content,
			String adClickUrl, String newBrowser);

	public void getDisplayAdResponseFailed(String errMsg);
}
