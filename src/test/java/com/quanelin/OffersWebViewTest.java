/*
 * Tests OffersWebView, the activity that shows the offers page in a WebView with a loading
 * indicator, and SDKTools.openUrl, which routes links by scheme. open() starts the activity with
 * the URL, extra parameters and a user id in its intent, then digs the WebView and indicator out
 * of the layout, so the tests rely on that view nesting. The download test starts a download from
 * the page through the WebView's client and download listener and checks how a file already in
 * storage changes the outcome.
 */
package com.quanelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import adserver.StubAdServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 5: the offers page, its links through SDKTools.openUrl and the downloads it starts. */
public class OffersWebViewTest extends SdkTestBase {
	private OffersWebView page;
	private WebView web;
	private View spinner;

	/**
	 * The WebView is the first child and the indicator the second child of a frame two levels
	 * below the content root; a layout change breaks these lookups.
	 */
	private void open(String url, String params) {
		Intent intent = new Intent(activity, OffersWebView.class).putExtra("URL", url).putExtra("URL_PARAMS", params)
				.putExtra("USER_ID", "user7");
		page = Robolectric.buildActivity(OffersWebView.class, intent).setup().get();
		ViewGroup frame = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		frame = (ViewGroup) frame.getChildAt(0);
		web = (WebView) frame.getChildAt(0);
		spinner = frame.getChildAt(1);
	}

	@Test
	public void loadsUrlWithParamsShowsErrorPageAndHandlesBack() {
		open("http://203.0.113.10/action/offers", "type=game list");
		// The loaded URL gains a=1, the params URL-encoded (the space becomes %20), the publisher
		// user id and an at parameter whose value is left unchecked.
		assertTrue(shadowOf(web).getLastLoadedUrl()
				.startsWith("http://203.0.113.10/action/offers?a=1&type=game%20list&publisher_user_id=user7&at="));
		WebViewClient client = shadowOf(web).getWebViewClient();
		assertEquals(View.VISIBLE, spinner.getVisibility());
		client.onPageFinished(web, "http://203.0.113.10/action/offers");
		assertEquals(View.GONE, spinner.getVisibility());
		shadowOf(web).setCanGoBack(true);
		// With history available, Back navigates the WebView instead of finishing the activity.
		page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(page.isFinishing());
		// A load error puts a local error page in via loadDataWithBaseURL; after that Back
		// finishes the activity even though canGoBack is still true.
		client.onReceivedError(web, -2, "unreachable", "http://203.0.113.10/action/offers");
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("The network links failure,please check."));
		page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(page.isFinishing());
	}

	@Test
	public void openUrlRoutesEachScheme() {
		open("http://203.0.113.10/action/offers?list=1", null);
		// A URL that already has a query gets the extra parameters appended after an ampersand
		// rather than a second question mark.
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://203.0.113.10/action/offers?list=1&publisher_user_id="));
		SDKTools tools = new SDKTools(page);
		assertTrue(tools.openUrl(web, "tel:10086"));
		assertEquals("tel:10086", shadowOf(page).getNextStartedActivity().getDataString());
		assertTrue(tools.openUrl(web, "wtai://wp/mc;10010"));
		Intent dial = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:10010", dial.getDataString());
		// Plain http links load in the same WebView and openUrl returns true.
		assertTrue(tools.openUrl(web, "http://203.0.113.10/detail"));
		assertEquals("http://203.0.113.10/detail", shadowOf(web).getLastLoadedUrl());
		assertFalse(tools.openUrl(web, "load://com.example.game;http://203.0.113.10/fallback"));
		assertEquals("http://203.0.113.10/fallback", shadowOf(web).getLastLoadedUrl());
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = "com.example.game";
		launcher.activityInfo.name = "Main";
		shadowOf(page.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.game"), launcher);
		assertTrue(tools.openUrl(web, "load://com.example.game;http://203.0.113.10/fallback"));
		assertEquals("com.example.game", shadowOf(page).getNextStartedActivity().getComponent().getPackageName());
		tools.openUrl(web, "market://search?id=com.example.game");
		assertEquals("market://details?id=com.example.game", shadowOf(page).getNextStartedActivity().getDataString());
	}

	/**
	 * Mimics a page download: the client sees the link first, then the download listener receives
	 * it with the APK MIME type.
	 */
	private void startDownloadOnPage(String url) {
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
		shadowOf(web).getDownloadListener().onDownloadStart(url, "", "", "application/vnd.android.package-archive", 0);
	}

	@Test
	public void downloadOnPageWaitsForAPartAndFetchesAgainAWholeFile() throws Exception {
		final String url = server.fileUrl("game.apk");
		open("http://203.0.113.10/action/offers", null);
		// A 100-byte file already present counts as a download still in progress, so the first
		// start only shows the wait toast.
		FileOutputStream local = page.openFileOutput("game.apk", 0);
		local.write(StubAdServer.APK, 0, 100);
		local.close();
		startDownloadOnPage(url);
		assertEquals("Downloading,please wait...", ShadowToast.getTextOfLatestToast());
		// Overwriting with the full 60000 bytes and clearing downFinishFlag makes the second start
		// fetch the whole file again; its final length matches the served APK.
		local = page.openFileOutput("game.apk", 0);
		local.write(StubAdServer.APK);
		local.close();
		AppDownloadFileTask.downFinishFlag = false;
		startDownloadOnPage(url);
		assertEquals("Prepare to download,please wait...", ShadowToast.getTextOfLatestToast());
		waitFor(() -> AppDownloadFileTask.downFinishFlag && !AppDownloadFileTask.isDownload);
		assertEquals(StubAdServer.APK.length, page.getFileStreamPath("game.apk").length());
	}
}
