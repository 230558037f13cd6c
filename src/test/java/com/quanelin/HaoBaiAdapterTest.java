/*
 * Exercises HaoBaiAdapter as an ad-mediation host would: adapter() builds a host whose addMogoView
 * puts the ad view into a RelativeLayout, plus a core listener that writes the outcome into
 * result. handle() starts a banner request to StubAdServer; success places the image in the host
 * view and reports ration 95, while a non-JSON key, a host that refuses other sizes, or a server
 * that never answers each end in failure. finish() must remove the push contact receiver that is
 * registered after a successful handle().
 */
package com.quanelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.adsmogo.adapters.AdsMogoAdapter;
import com.adsmogo.adapters.sdk.HaoBaiAdapter;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;
import com.adsmogo.interstitial.AdsMogoConfigInterface;
import com.adsmogo.model.obj.Ration;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 10: the mediation host (its stand-in) drives HaoBaiAdapter. */
public class HaoBaiAdapterTest extends SdkTestBase {
	/**
	 * The key is JSON whose app id and placement id appear as app_id and pid in the ad request
	 * query.
	 */
	private static final String KEY = "{\"DX_ID\":\"app1\",\"DX_PID\":\"pid1\"}";
	private String result;
	private RelativeLayout hostView;
	private AdsMogoConfigInterface host;

	private HaoBaiAdapter adapter(String key, final boolean otherSizes) {
		hostView = new RelativeLayout(activity);
		host = new AdsMogoConfigInterface() {
			public WeakReference<Activity> getActivityReference() {
				return new WeakReference<Activity>(activity);
			}

			public AdsMogoConfigCenter getAdsMogoConfigCenter() {
				return new AdsMogoConfigCenter();
			}

			public boolean getIsOtherSizes() {
				return otherSizes;
			}

			public void addMogoView(ViewGroup view, RelativeLayout.LayoutParams layoutParams) {
				hostView.addView(view, layoutParams);
			}
		};
		Ration ration = new Ration();
		ration.key = key;
		HaoBaiAdapter adapter = new HaoBaiAdapter(host, ration);
		// Resetting result lets the failure test reuse the field across three adapters and see
		// each outcome on its own.
		result = null;
		adapter.setAdsMogoCoreListener(new AdsMogoAdapter.AdsMogoCoreListener() {
			public void requestAdSuccess(ViewGroup adView, int ration) {
				result = "success " + ration;
			}

			public void requestAdFail(ViewGroup adView) {
				result = "fail";
			}
		});
		return adapter;
	}

	@Test
	public void handlePlacesBannerReportsSuccessAndFinishEndsSession() throws Exception {
		// Queues one banner answer whose image is also served by StubAdServer, so loading it goes
		// through the same server.
		server.addBanner(server.fileUrl("banner.png"), "http://203.0.113.10/action/offers?ad=1", "");
		HaoBaiAdapter adapter = adapter(KEY, true);
		adapter.handle();
		// The host view's first child is the adapter's container; waiting until it has children
		// ensures the image was added, not just the listener called.
		waitFor(() -> result != null && ((ViewGroup) hostView.getChildAt(0)).getChildCount() > 0);
		assertEquals("success 95", result);
		assertTrue(server.requests.get(0).contains("?app_id=app1&pid=pid1&"));
		// click() hands back the same Ration the adapter was built with.
		assertSame(adapter.getRation(), adapter.click());
		Intent start = new Intent(LpContactReceiver.IPUSH_CONTACT_RECEIVER_ACTION);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(start));
		adapter.finish();
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(start));
	}

	@Test
	public void badKeyNoOtherSizesAndTimeoutReportFailure() throws Exception {
		adapter("DX_ID=app1", true).handle();
		// Both failures are reported inside handle() itself, since result is checked with no
		// looper run in between.
		assertEquals("fail", result);
		adapter(KEY, false).handle();
		assertEquals("fail", result);
		// A listening socket that never accepts or answers becomes the HTTP proxy, so the request
		// hangs and only the host timer can end it.
		ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		System.setProperty("http.proxyPort", "" + silent.getLocalPort());
		adapter(KEY, true).handle();
		// Just before AdsMogoAdapter.timeoutMillis nothing is reported; 200 ms more passes the
		// deadline and the outcome becomes fail.
		idleFor(AdsMogoAdapter.timeoutMillis - 100);
		assertEquals(null, result);
		idleFor(200);
		assertEquals("fail", result);
		silent.close();
	}
}
