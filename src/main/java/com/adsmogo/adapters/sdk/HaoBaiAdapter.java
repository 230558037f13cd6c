/*
 * Bridges the mediation framework to the banner SDK in com.quanelin. handle resolves the activity
 * and config center from weak references, starts the framework timer and reads two IDs from the
 * ration key JSON. It then places a centered, density-scaled 320 by 50 container and asks
 * AdViewXml to fill it. Key errors, failure, success and timeout all end in sendResult, which
 * stops the timer and reports to the core listener at most once. finish tears down the SDK
 * instance and drops the listener.
 */
package com.adsmogo.adapters.sdk;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.adsmogo.adapters.AdsMogoAdapter;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;
import com.adsmogo.interstitial.AdsMogoConfigInterface;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.util.AdsMogoScreenCalc;
import com.adsmogo.util.L;
import com.quanelin.AdViewXml;
import com.quanelin.AdViewXmlStatusListener;
import com.quanelin.AppConnect;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * HaoBai广告平台适配器实现
 */
public class HaoBaiAdapter extends AdsMogoAdapter {
	private Activity activity;
	// LinearLayout类型，保存HaoBai的广告信息
	LinearLayout linearLayout;
	private String dxId = "";
	private String dxPId = "";
	private AdsMogoConfigInterface adsMogoConfigInterface;
	private AdsMogoConfigCenter configCenter;

	// 屏幕密度
	double density;
	// 广告条实际长
	double px320;
	// 广告条实际宽
	double px50;

	public HaoBaiAdapter(AdsMogoConfigInterface adsMogoConfigInterface,
			Ration ration) {
		super(adsMogoConfigInterface, ration);
	}

	public void handle() {
		// Each early return before startTimer leaves no timer running and reports nothing, because
		// the host or its activity is already gone.
		adsMogoConfigInterface = (AdsMogoConfigInterface) adsMogoConfigInterfaceReference.get();
		if (adsMogoConfigInterface == null)
			return;
		WeakReference<Activity> weakReference = adsMogoConfigInterface
				.getActivityReference();
		if (weakReference == null)
			return;
		activity = weakReference.get();
		if (activity == null)
			return;
		configCenter = adsMogoConfigInterface.getAdsMogoConfigCenter();
		if (configCenter == null)
			return;
		// The timer starts before any step that can fail, so requestTimeOut can end a request that
		// never calls back.
		startTimer();
		try {
			// The ration key must be a JSON object with string fields DX_ID and DX_PID; a
			// malformed key or a missing field throws, and the request fails at once.
			JSONObject jo = new JSONObject(getRation().key);
			dxId = jo.getString("DX_ID");
			dxPId = jo.getString("DX_PID");
		} catch (Exception e) {
			L.e("AdsMOGO SDK", "PunchBoxAdapter get key err:" + e);
			sendResult(false, null);
			return;
		}
		// Only hosts that accept sizes other than the default are served; otherwise the request
		// fails before any view is built.
		if (!adsMogoConfigInterface.getIsOtherSizes()) {
			sendResult(false, linearLayout);
			return;
		}
		// 获取屏幕密度
		density = AdsMogoScreenCalc.getDensity(activity);
		// 根据密度获取实际大小
		px320 = AdsMogoScreenCalc.convertToScreenPixels(320, density);
		px50 = AdsMogoScreenCalc.convertToScreenPixels(50, density);
		
		// The SDK is initialized with the two IDs before the container or AdViewXml is created.
		AppConnect.getInstance(dxId, dxPId, activity);
		
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				(int) px320, (int) px50);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		linearLayout = new LinearLayout(activity);
		linearLayout.setGravity(Gravity.CENTER);
		linearLayout.setLayoutParams(new ViewGroup.LayoutParams((int)px320, (int)px50));
		adsMogoConfigInterface.addMogoView(linearLayout, layoutParams);

		AdViewXml adDisplay = new AdViewXml(activity, linearLayout);
		adDisplay.DisplayAd();
		adDisplay.setAdViewXmlStatusListener(new AdViewXmlStatusListener() {

			@Override
			public void onAdViewXmlSucceed() {
				L.d_developer("AdsMOGO SDK", "haobai banner is succeed");
				sendResult(true, linearLayout);
			}

			@Override
			public void onAdViewXmlFailed() {
				L.e("AdsMOGO SDK", "haobai banner is Failed");
				sendResult(false, linearLayout);
			}
		});
	}

	@Override
	public void requestTimeOut() {
		super.requestTimeOut();
		// If sendResult has already reported, the listener is null and this call only stops the
		// timer again.
		sendResult(false, linearLayout);
		L.e("AdsMOGO SDK", "HaoBai timeout");
	}

	public Ration click() {
		return getRation();
	}

	public void finish() {
		// Clearing the listener here means any SDK callback arriving after finish is dropped.
		AppConnect.getInstance(activity).destory();
		if (adsMogoCoreListener != null)
			adsMogoCoreListener = null;
		L.d("AdsMOGO SDK", "HaoBai finsh");
	}

	/**
	 * 
	 * @Title: sendResult
	 * @Description: 发送广告请求结果回调
	 * @param isSucceed
	 * @param adView
	 */
	private synchronized void sendResult(boolean isSucceed, ViewGroup adView) {
		// Synchronized so that a listener callback and the timeout cannot both report. The timer
		// is stopped first, and the listener is nulled after one report, so each request yields at
		// most one success or failure.
		shoutdownTimer();
		if (activity == null) {
			return;
		}
		// A finishing activity gets no result, and the listener is left in place.
		if (activity.isFinishing())
			return;
		if (adsMogoCoreListener != null) {
			if (!isSucceed) {
				adsMogoCoreListener.requestAdFail(adView);
			} else {
				adsMogoCoreListener.requestAdSuccess(adView, 95);
			}
			adsMogoCoreListener = null;
		}
	}
}
