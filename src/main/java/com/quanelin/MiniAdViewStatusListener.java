/*
 * Callbacks that MiniAdView fires when a text-ad request succeeds or fails.
 */
package com.quanelin;

public interface MiniAdViewStatusListener {
	public void onMiniAdViewSucceed();
	public void onMiniAdViewFailed();
}
