/*
 * Drives AppDownloadFileTask against StubAdServer's 60000-byte APK and checks what it leaves
 * behind: the file in private storage, the download notification with its install intent, a toast
 * on failure, and the breakpoint that AppDownloadConnectReceiver saves when connectivity drops.
 * Progress is read through the task's static flags downFinishFlag, isDownload and isDisconnected,
 * which waitFor polls while the main looper runs posted work. The resume test needs its order:
 * save the breakpoint, restore the network, then start a second task that must request only the
 * missing bytes.
 */
package com.quanelin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import adserver.StubAdServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Job 6: the APK download, its notifications, and its resume after the network drops. */
public class AppDownloadFileTaskTest extends SdkTestBase {
	private NotificationManager notifications() {
		return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void downloadEndsWithNotificationThatOpensTheInstaller() throws Exception {
		final String url = server.fileUrl("game.apk");
		new AppDownloadFileTask(activity, null, url).execute(url);
		// Waiting for both flags means the task has written the file and left its running state
		// before the notification is inspected.
		waitFor(() -> AppDownloadFileTask.downFinishFlag && !AppDownloadFileTask.isDownload);
		assertArrayEquals(StubAdServer.APK, Files.readAllBytes(activity.getFileStreamPath("game.apk").toPath()));
		Notification done = shadowOf(notifications()).getNotification(AppNotification.DOWNLOAD_ID);
		assertEquals("The download is complete.Click to install!", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The notification's content intent holds an installer intent whose data path is the
		// downloaded file in the app's files directory.
		Intent install = shadowOf(done.contentIntent).getSavedIntent();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(activity.getFileStreamPath("game.apk").getPath(), install.getData().getPath());
	}

	@Test
	public void failedDownloadSaysSoAndDropsNotification() throws Exception {
		// Stopping the server before the task starts makes the connection fail, so the task takes
		// its failure path.
		server.stop();
		final String url = server.fileUrl("game.apk");
		new AppDownloadFileTask(activity, null, url).execute(url);
		// Only isDownload is awaited; the checks then expect a failure toast, no remaining
		// download notification and no partial file.
		waitFor(() -> !AppDownloadFileTask.isDownload);
		assertEquals("Failed to download!Please try again!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(notifications()).getNotification(AppNotification.DOWNLOAD_ID));
		assertFalse(activity.getFileStreamPath("game.apk").exists());
	}

	@Test
	public void droppedNetworkSavesBreakpointAndNextDownloadResumes() throws Exception {
		final String url = server.fileUrl("game.apk");
		activity.getApplicationInfo().targetSdkVersion = 35;
		// Writes the first 20000 of the 60000 bytes so the file on disk matches the offset handed
		// to the receiver.
		FileOutputStream part = activity.openFileOutput("game.apk", 0);
		part.write(StubAdServer.APK, 0, 20000);
		part.close();
		AppDownloadConnectReceiver receiver = new AppDownloadConnectReceiver();
		activity.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		// The receiver gets the file name, bytes already done, total length, URL and notification
		// id, which it writes out when the network goes away.
		receiver.setParams("game.apk", 20000, StubAdServer.APK.length, url, AppNotification.DOWNLOAD_ID);
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		// Broadcasting CONNECTIVITY_ACTION while a disconnected Wi-Fi network is active triggers
		// the receiver; idleFor(0) runs the delivery on the main looper.
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idleFor(0);
		assertTrue(AppDownloadFileTask.isDisconnected);
		File record = new File(Environment.getExternalStorageDirectory(), "/Android/data/cache/downloadCache/game.txt");
		// The record is semicolon-separated: file name, bytes done and total printed as floats,
		// then the URL, with any later fields left unchecked.
		assertTrue(new String(Files.readAllBytes(record.toPath())).startsWith("game.apk;20000.0;60000.0;" + url + ";"));
		// The preference holds a semicolon-terminated list of file names that have a saved
		// breakpoint.
		assertEquals("game.apk;", activity.getSharedPreferences(ConfigBean.PREF_DOWNLOAD_FILE_NAME, 0)
				.getString(ConfigBean.PREF_DOWNLOAD_KEY, ""));

		// With the online network restored, the new task finds the breakpoint and asks only for
		// the bytes from 20000 onward.
		shadowOf(connectivity).setActiveNetworkInfo(online);
		new AppDownloadFileTask(activity, null, url).execute(url);
		waitFor(() -> AppDownloadFileTask.downFinishFlag && !AppDownloadFileTask.isDownload);
		// StubAdServer logs the Range header next to the URI and answers such a request with 206
		// and the remaining bytes.
		assertTrue(server.requests.contains("/files/game.apk Range:bytes=20000-"));
		assertArrayEquals(StubAdServer.APK, Files.readAllBytes(activity.getFileStreamPath("game.apk").toPath()));
		// A completed resume deletes the record file and removes the name from the preference
		// list, leaving an empty string.
		assertFalse(record.exists());
		assertEquals("", activity.getSharedPreferences(ConfigBean.PREF_DOWNLOAD_FILE_NAME, 0)
				.getString(ConfigBean.PREF_DOWNLOAD_KEY, ""));
	}
}
