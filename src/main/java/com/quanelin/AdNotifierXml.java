/*
 * Receives either the parsed ad fields or a failure message from AdDisplayedXml.
 */
package com.quanelin;

 public interface AdNotifierXml {
	public void getDisplayAdResponse(String image_url, String adClickUrl,
			String newBrowser);

	public void getDisplayAdResponseFailed(String msg);
}
