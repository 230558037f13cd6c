/*
 * Runs ExampleActivity under Robolectric against a local ad server seeded with one banner, one
 * text ad and one push, then prints what each container ended up showing. The SDK's requests run
 * on background threads, so the test alternates real sleeps with advancing the main looper until a
 * notification appears or the rounds run out. It then reads fixed child positions to get the
 * banner bitmap size, the text ad's text and the web banner's last loaded URL. It also prints the
 * adapter's result and every notification's ticker text, then tears the activity down and stops
 * the server.
 */
package com.quanelin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import adserver.StubAdServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the example screen under Robolectric against the ad-server stand-in and prints what each
 * part shows: mvn -q test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
	@Test
	public void run() throws Exception {
		StubAdServer server = new StubAdServer();
		server.addBanner(server.fileUrl("banner.png"), "http://203.0.113.10/action/offers?ad=1", "");
		server.addTextAd(server.fileUrl("icon.png"), "Try the example app", "http://203.0.113.10/action/offers?ad=2", "");
		server.addPush(server.fileUrl("icon.png"), "Example push", "A new app for you", "http://203.0.113.10/action/offers?ad=3", 60, null);
		// setup() drives create, start and resume, so onCreate has already started every request
		// by the time the activity is returned.
		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
		ExampleActivity activity = controller.get();
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// the SDK's requests run on their own threads; the push waits 2 s for other apps' answers
		for (int i = 0; i < 100 && shadowOf(manager).getAllNotifications().isEmpty(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}

		// The adapter's view is child 0 of mogoLayout, its first child is the banner group, and
		// that group's first child is the image.
		ViewGroup banner = (ViewGroup) ((ViewGroup) activity.mogoLayout.getChildAt(0)).getChildAt(0);
		BitmapDrawable image = (BitmapDrawable) ((ImageView) banner.getChildAt(0)).getDrawable();
		System.out.println("Image banner: " + image.getBitmap().getWidth() + "x" + image.getBitmap().getHeight() + " bitmap");
		// In the text bar the icon is child 0 and the text child 1.
		TextView text = (TextView) ((ViewGroup) activity.miniLayout.getChildAt(0)).getChildAt(1);
		System.out.println("Text ad: " + text.getText());
		WebView web = (WebView) ((ViewGroup) activity.webLayout.getChildAt(0)).getChildAt(0);
		System.out.println("Web banner loads: " + shadowOf(web).getLastLoadedUrl());
		System.out.println("Mediation adapter: " + activity.adapterResult);
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			System.out.println("Notification: " + notification.tickerText);
		}
		// destroy() runs onDestroy, which calls adapter.finish().
		controller.pause().stop().destroy();
		server.stop();
	}
}
