/*
 * Tests the smart push: fetching push ads from StubAdServer and showing them as notification 80,
 * the repeating alarm that starts LpService, and the schedule several apps share through
 * LpContactReceiver broadcasts. The schedule travels as a string of appId:nextTime entries each
 * ended by a semicolon, converted by StrToList and listToStr. CacheInstance.checkRequestToService
 * decides from that list whether an app may fetch now and returns the updated list. The static
 * LpContactReceiver.INTERVAL_TIME holds the interval from the last push answer and is how the
 * tests observe it.
 */
package com.quanelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Job 7: the smart push, its shared schedule and its intervals. */
public class SmartPushTest extends SdkTestBase {
	private NotificationManager notifications() {
		return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Builds a broadcast of the shared push action carrying a request code, such as a start or a
	 * response.
	 */
	private Intent pushIntent(int request) {
		return new Intent(LpContactReceiver.IPUSH_CONTACT_RECEIVER_ACTION).putExtra(LpContactReceiver.LPC_KEY_REQUEST, request);
	}

	@Test
	public void startFetchesPushNotificationSetsAlarmAndServiceFetchesNextTurn() throws Exception {
		server.addPush(server.fileUrl("icon.png"), "Push title", "First push", "http://203.0.113.10/click?ad=1", 1, null);
		server.addPush(server.fileUrl("icon.png"), "Push title", "Second push", "http://203.0.113.10/click?ad=2", 1, null);
		startSdk();
		// idleFor(0) delivers what startSdk posted, then 2000 ms of looper time pass before
		// waiting on the fetch thread for the notification.
		idleFor(0);
		idleFor(2000);
		waitFor(() -> shadowOf(notifications()).getNotification(80) != null);
		Notification push = shadowOf(notifications()).getNotification(80);
		assertEquals("First push", push.tickerText);
		assertEquals("Push title", push.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(android.R.drawable.star_big_on, push.icon);
		assertEquals("http://203.0.113.10/click?ad=1", shadowOf(push.contentIntent).getSavedIntent().getDataString());
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		// The alarm repeats every 60000 ms and targets LpService; IntervalTime 1 in the ad became
		// 1000 ms, so that element is in seconds.
		assertEquals(60000, alarm.getIntervalMs());
		assertEquals(LpService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		assertEquals(1000L, (long) LpContactReceiver.INTERVAL_TIME);

		// Sleeping past the 1000 ms interval lets the service run find this app due again and
		// fetch the second queued push, which replaces notification 80.
		Thread.sleep(1100);
		Robolectric.buildService(LpService.class).create().startCommand(0, 1);
		waitFor(() -> "Second push".equals(shadowOf(notifications()).getNotification(80).tickerText));
	}

	@Test
	public void appsAnsweringEachOthersStartShareOneSchedule() throws Exception {
		final List<Intent> answers = new ArrayList<Intent>();
		activity.getApplicationContext().registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				if (intent.getIntExtra(LpContactReceiver.LPC_KEY_REQUEST, 0) == LpContactReceiver.LPC_RESPONSE_CODE) {
					answers.add(intent);
				}
			}
		}, new IntentFilter(LpContactReceiver.IPUSH_CONTACT_RECEIVER_ACTION));
		startSdk();
		idleFor(0);
		// app2 claims the next turn 50 s from now, so app1 must not fetch: the server sees no
		// requests and the interval takes the broadcast 5000 ms.
		long app2Turn = System.currentTimeMillis() + 50000;
		activity.sendBroadcast(pushIntent(LpContactReceiver.LPC_RESPONSE_CODE)
				.putExtra(LpContactReceiver.LPC_KEY_APP_ID_STR, "app2:" + app2Turn + ";app1:-1;")
				.putExtra(LpContactReceiver.LPC_KEY_APP_INTERVAL_TIME, 5000L));
		idleFor(2000);
		Thread.sleep(200);
		assertTrue(server.requests.isEmpty());
		assertEquals(5000L, (long) LpContactReceiver.INTERVAL_TIME);

		// A start from app3 is answered with the current schedule, app3 appended as -1, and the
		// shared interval.
		activity.sendBroadcast(pushIntent(LpContactReceiver.LPC_START_CODE).putExtra(LpContactReceiver.LPC_KEY_APP_ID, "app3"));
		idleFor(0);
		Intent answer = answers.get(answers.size() - 1);
		assertEquals("app2:" + app2Turn + ";app1:-1;app3:-1;", answer.getStringExtra(LpContactReceiver.LPC_KEY_APP_ID_STR));
		assertEquals(5000L, answer.getLongExtra(LpContactReceiver.LPC_KEY_APP_INTERVAL_TIME, 0));
	}

	@Test
	public void whoseTurnFollowsScheduleAndSkipsAppsPastTimeout() {
		CacheInstance cache = CacheInstance.getInstance();
		long now = System.currentTimeMillis();
		// app2's turn passed only 1 s ago, so app1 is refused; the empty entry between the two
		// semicolons does not break parsing.
		cache.setCacheObjList(LpContactReceiver.StrToList("app2:" + (now - 1000) + ";;app1:-1;"));
		assertFalse(cache.checkRequestToService("app1", 5000L).isRetFlag());

		// With app1's own turn due it may fetch; it moves to -1 and app2 gets a time at least the
		// 5000 ms interval ahead.
		cache.setCacheObjList(LpContactReceiver.StrToList("app1:" + (now - 1000) + ";app2:-1;"));
		CacheReturnObj mine = cache.checkRequestToService("app1", 5000L);
		assertTrue(mine.isRetFlag());
		assertTrue(LpContactReceiver.listToStr(mine.getRetCacheList()).matches("app1:-1;app2:\\d+;"));
		assertTrue(mine.getRetCacheList().get(1).getNextTime() >= now + 5000);

		// An entry whose turn passed 62 s ago is dropped as timed out, leaving app1 alone and
		// allowed to fetch.
		cache.setCacheObjList(LpContactReceiver.StrToList("app2:" + (now - 62000) + ";app1:-1;"));
		CacheReturnObj timedOut = cache.checkRequestToService("app1", 5000L);
		assertTrue(timedOut.isRetFlag());
		assertEquals(1, timedOut.getRetCacheList().size());
		assertEquals("app1", timedOut.getRetCacheList().get(0).getAppId());
	}

	@Test
	public void noFetchIntervalOnlySetsIntervalAndFailureSetsDefault() throws Exception {
		// The first answer's NoFetchIntervalTime 30 sets INTERVAL_TIME to 30000 without a
		// notification; StubAdServer hands out queued answers in turn, so the second fetch gets
		// the empty answer, whose failure sets the 60000 default.
		server.addPush(server.fileUrl("icon.png"), "Push title", "Not shown", "http://203.0.113.10/click", 1, 30);
		server.add("/ipush/andorid/miniad", "");
		startSdk();
		new LpSendNotification().sendLpushNotification(activity);
		waitFor(() -> LpContactReceiver.INTERVAL_TIME == 30000L);
		assertNull(shadowOf(notifications()).getNotification(80));
		// Resetting to 0 makes the next wait observe a newly set value rather than the one left
		// from the first fetch.
		LpContactReceiver.INTERVAL_TIME = 0L;
		new LpSendNotification().sendLpushNotification(activity);
		waitFor(() -> LpContactReceiver.INTERVAL_TIME == 60000L);
	}
}
