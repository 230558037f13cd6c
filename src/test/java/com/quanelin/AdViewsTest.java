/*
 * Exercises the SDK's image banner (AdViewXml), text ad bar (MiniAdView) and web banner (AdView)
 * against a local ad server through the shared test base. Each test seeds the server, starts the
 * SDK and shows a view in a fresh layout. It then waits with waitFor until the background request
 * lands and checks the rendered children, request URLs and listener callbacks. Other tests check
 * click routing, error reports, and that refresh threads end once their screen is destroyed.
 */
package com.quanelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Jobs 1 to 4 and 11: the three ad views, their clicks, their failures and error reports. */
public class AdViewsTest extends SdkTestBase {
	/**
	 * Slot 0 records success and slot 1 failure; both helpers share them, so tests reset slot 1
	 * between checks.
	 */
	private final boolean[] results = new boolean[2];

	private AdViewXml showBanner(LinearLayout layout) {
		AdViewXml banner = new AdViewXml(activity, layout);
		banner.setAdViewXmlStatusListener(new AdViewXmlStatusListener() {
			public void onAdViewXmlSucceed() {
				results[0] = true;
			}

			public void onAdViewXmlFailed() {
				results[1] = true;
			}
		});
		banner.DisplayAd();
		return banner;
	}

	private MiniAdView showTextAd(LinearLayout layout, int animationType) {
		MiniAdView textAd = new MiniAdView(activity, layout).setAnimationType(animationType);
		textAd.setMiniAdViewStatusListener(new MiniAdViewStatusListener() {
			public void onMiniAdViewSucceed() {
				results[0] = true;
			}

			public void onMiniAdViewFailed() {
				results[1] = true;
			}
		});
		textAd.DisplayAd();
		return textAd;
	}

	@Test
	public void imageBannerShowsTheServersImage() throws Exception {
		server.addBanner(server.fileUrl("banner.png"), "http://203.0.113.10/action/offers?ad=1", "");
		startSdk();
		final LinearLayout layout = new LinearLayout(activity);
		showBanner(layout);
		// The image is fetched and attached off the main thread, so the layout is empty until
		// waitFor sees a child.
		waitFor(() -> layout.getChildCount() > 0);
		ImageView image = (ImageView) ((ViewGroup) layout.getChildAt(0)).getChildAt(0);
		assertEquals(640, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		assertTrue(results[0]);
		// The first recorded request is the banner's, carrying app1 and pid1 ahead of the device
		// parameters.
		assertTrue(server.requests.get(0).startsWith("http://203.0.113.10/action/ad/show_xml?app_id=app1&pid=pid1&"));
	}

	@Test
	public void textAdShowsIconAndTextGreyWhilePressed() throws Exception {
		server.addTextAd(server.fileUrl("icon.png"), "Text ad", "http://203.0.113.10/action/offers?ad=2", "");
		startSdk();
		final LinearLayout layout = new LinearLayout(activity);
		showTextAd(layout, AnimationType.FADE_IN);
		waitFor(() -> layout.getChildCount() > 0);
		LinearLayout bar = (LinearLayout) layout.getChildAt(0);
		TextView text = (TextView) bar.getChildAt(1);
		assertEquals("Text ad", text.getText().toString());
		assertEquals(48, ((BitmapDrawable) ((ImageView) bar.getChildAt(0)).getDrawable()).getBitmap().getWidth());
		assertEquals(AppConnect.miniForeColor, text.getCurrentTextColor());
		assertEquals(AppConnect.miniBackColor, ((ColorDrawable) layout.getBackground()).getColor());
		// FADE_IN maps to an AlphaAnimation in AnimationType.
		assertTrue(shadowOf(bar).getAnimations().get(0) instanceof AlphaAnimation);
		assertTrue(results[0]);
		// The bar reacts to raw touch events: pressing greys the text to (180, 180, 180), and
		// releasing restores miniForeColor.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(Color.argb(255, 180, 180, 180), text.getCurrentTextColor());
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		assertEquals(AppConnect.miniForeColor, text.getCurrentTextColor());
	}

	@Test
	public void webBannerLoadsAdPageCollapsesOnErrorAndReloadsOnNextTick() throws Exception {
		startSdk();
		LinearLayout layout = new LinearLayout(activity);
		// This test passes 1 and waits for a later tick; the link test passes 1000 and never does.
		new AdView(activity, layout).DisplayAd(1);
		ViewGroup frame = (ViewGroup) layout.getChildAt(0);
		final WebView web = (WebView) frame.getChildAt(0);
		Thread.sleep(300);
		// The main looper has not been run yet, so a URL here would mean DisplayAd loaded the page
		// itself instead of from its worker.
		assertNull("loaded off the main thread", shadowOf(web).getLastLoadedUrl());
		waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://203.0.113.10/action/ad/show?app_id=app1&pid=pid1&"));
		WebViewClient client = shadowOf(web).getWebViewClient();
		// A finished page sizes the frame to wrap its content, and a load error then collapses it
		// to height 0.
		client.onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		idleFor(0);
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, frame.getLayoutParams().height);
		client.onReceivedError(web, -2, "unreachable", shadowOf(web).getLastLoadedUrl());
		idleFor(0);
		assertEquals(0, frame.getLayoutParams().height);
		// clearCache marks the reload that follows the error.
		waitFor(() -> shadowOf(web).wasClearCacheCalled());
	}

	@Test
	public void webBannerRoutesLinks() throws Exception {
		startSdk();
		LinearLayout layout = new LinearLayout(activity);
		new AdView(activity, layout).DisplayAd(1000);
		WebView web = (WebView) ((ViewGroup) layout.getChildAt(0)).getChildAt(0);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// A target=_self link loads in the same WebView.
		client.shouldOverrideUrlLoading(web, "http://203.0.113.10/next?target=_self");
		assertEquals("http://203.0.113.10/next?target=_self", shadowOf(web).getLastLoadedUrl());
		installBrowser("http://203.0.113.10/page");
		client.shouldOverrideUrlLoading(web, "browser://com.example.browserhttp://203.0.113.10/page");
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.example.browser", browser.getPackage());
		assertEquals("http://203.0.113.10/page", browser.getDataString());
		// Any other link opens OffersWebView with the URL and isFinshClose set to "true".
		client.shouldOverrideUrlLoading(web, "http://203.0.113.10/down?id=7");
		Intent offers = shadowOf(activity).getNextStartedActivity();
		assertEquals(OffersWebView.class.getName(), offers.getComponent().getClassName());
		assertEquals("http://203.0.113.10/down?id=7", offers.getStringExtra("URL"));
		assertEquals("true", offers.getStringExtra("isFinshClose"));
	}

	@Test
	public void adViewsRunForAHostTargetingACurrentPlatformAndStopWithTheirScreen() throws Exception {
		startSdk();
		ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
		Activity rotating = screen.get();
		// Declares a current target SDK for the host the views run under.
		rotating.getApplicationInfo().targetSdkVersion = 35;
		// Threads alive before the views start are excluded, so only threads the views start are
		// counted.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		LinearLayout web = new LinearLayout(rotating);
		AdView adView = new AdView(rotating, web);
		adView.DisplayAd(1);
		new MiniAdView(rotating, new LinearLayout(rotating)).DisplayAd();
		new AdViewXml(rotating, new LinearLayout(rotating)).DisplayAd();
		assertEquals(1, web.getChildCount());
		final List<Thread> refreshers = new ArrayList<Thread>();
		waitFor(() -> {
			refreshers.clear();
			for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
				for (StackTraceElement frame : thread.getValue()) {
					// Refresh threads are recognised by a stack frame in an inner class of
					// MiniAdView or AdViewXml; the wait needs one from each.
					if (!before.contains(thread.getKey()) && frame.getClassName().matches("com\\.quanelin\\.(MiniAdView|AdViewXml)\\$.*")) {
						refreshers.add(thread.getKey());
						break;
					}
				}
			}
			return refreshers.size() >= 2;
		});
		// The web banner's refresh thread is reached through its public thread field.
		refreshers.add(adView.thread);
		// a configuration change destroys the screen without finishing it
		screen.pause().stop().destroy();
		for (Thread refresher : refreshers) {
			// Each thread gets up to 25 s to end.
			refresher.join(25000);
			assertFalse(refresher.isAlive());
		}
	}

	/**
	 * Makes the package manager resolve VIEW for this exact URL in com.example.browser, so the
	 * browser check keeps that package.
	 */
	private void installBrowser(String url) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.example.browser";
		info.activityInfo.name = "Browser";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage("com.example.browser"), info);
	}

	@Test
	public void adClicksOpenBrowserDownloadOrOffersPage() throws Exception {
		// The last argument names the browser package the click should use; the second banner
		// leaves it empty.
		server.addBanner(server.fileUrl("banner.png"), "http://203.0.113.10/action/offers?ad=1", "com.example.browser");
		server.addBanner(server.fileUrl("banner.png"), "http://203.0.113.10/action/offers?ad=2", "");
		server.addTextAd(server.fileUrl("icon.png"), "Get the app", server.fileUrl("app.apk"), "");
		startSdk();
		installBrowser("http://203.0.113.10/action/offers?ad=1");
		final LinearLayout first = new LinearLayout(activity);
		final LinearLayout second = new LinearLayout(activity);
		final LinearLayout text = new LinearLayout(activity);
		showBanner(first);
		waitFor(() -> first.getChildCount() > 0);
		showBanner(second);
		showTextAd(text, 0);
		waitFor(() -> second.getChildCount() > 0 && text.getChildCount() > 0);

		// The first banner names the installed browser, so the click opens that browser directly
		// with the ad URL.
		first.getChildAt(0).performClick();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.example.browser", browser.getPackage());
		assertEquals("http://203.0.113.10/action/offers?ad=1", browser.getDataString());
		second.getChildAt(0).performClick();
		// With no browser named, the click opens the offers page with the URL as an extra.
		assertEquals("http://203.0.113.10/action/offers?ad=2", shadowOf(activity).getNextStartedActivity().getStringExtra("URL"));
		text.getChildAt(0).performClick();
		// A text ad linking to an .apk downloads it into app storage, and no screen is started.
		waitFor(() -> activity.getFileStreamPath("app.apk").length() == adserver.StubAdServer.APK.length);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void failedAnswersReachListenersAndBadXmlIsReported() throws Exception {
		startSdk();
		showBanner(new LinearLayout(activity));
		// With nothing seeded, each view's request fails and reaches its listener's failure
		// callback.
		waitFor(() -> results[1]);
		results[1] = false;
		showTextAd(new LinearLayout(activity), 0);
		waitFor(() -> results[1]);
		results[1] = false;
		// Malformed XML fails parsing, which fails the listener and sends an error report carrying
		// the shared parameters.
		server.add("/action/ad/show_xml", "<ad><imgurl>broken");
		showBanner(new LinearLayout(activity));
		waitFor(() -> results[1] && !server.errors.isEmpty());
		assertTrue(server.errors.get(0).startsWith("error_info=Ad_xml:resolve xml data:"));
		assertTrue(server.errors.get(0).contains("&app_id=app1&pid=pid1&"));
		// Success never fired in any of the three attempts.
		assertTrue(!results[0]);
	}
}
