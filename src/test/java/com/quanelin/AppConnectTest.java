/*
 * Checks two AppConnect behaviours: getLanguageMap returns texts in the current locale's language,
 * and setCmwapConnected puts a proxy on an AppURLConnection when the active mobile network's extra
 * info names a WAP access point. connectionOn fakes that network state in Robolectric before each
 * connection is built.
 */
package com.quanelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Jobs 9 and 12: texts by language, and the carrier gateway on WAP networks. */
public class AppConnectTest extends SdkTestBase {
	@Test
	public void languageMapFollowsLocale() {
		assertEquals("OK", AppConnect.getLanguageMap(activity).get("ok"));
		// The second lookup reads through the application context after the qualifier change and
		// expects the Chinese text for the same key.
		RuntimeEnvironment.setQualifiers("zh-rCN");
		assertEquals("确定", AppConnect.getLanguageMap(RuntimeEnvironment.getApplication()).get("ok"));
	}

	/**
	 * Makes a connected mobile network whose extra info is the given access point name the active
	 * network, then returns a new connection that setCmwapConnected has configured from that
	 * state.
	 */
	private AppURLConnection connectionOn(String apn) {
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(mobile).setExtraInfo(apn);
		shadowOf(connectivity).setActiveNetworkInfo(mobile);
		AppURLConnection connection = new AppURLConnection(activity);
		AppConnect.setCmwapConnected(activity, connection);
		return connection;
	}

	@Test
	public void wapNetworksGoThroughTheirCarrierGateway() {
		// The leading slash is how InetSocketAddress prints an address with no host name; each WAP
		// name maps to its own gateway on port 80, and a non-WAP name leaves proxy null.
		assertEquals("/10.0.0.172:80", connectionOn("cmwap").proxy.address().toString());
		assertEquals("/10.0.0.200:80", connectionOn("ctwap").proxy.address().toString());
		assertNull(connectionOn("cmnet").proxy);
	}
}
