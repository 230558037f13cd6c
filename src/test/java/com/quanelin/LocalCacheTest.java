/*
 * Tests LocalCache, the singleton image store keyed by URL: storing, reading back, replacing,
 * surviving a new instance, cleaning, and choosing what to evict at the entry limit. Per-entry
 * metadata lives in the private map information, from URL to attributes such as createTime and
 * lastDisplayTime formatted with the default SimpleDateFormat, and the tests reach it by
 * reflection to set times the code would otherwise stamp with the current moment. Clearing the
 * static localCache field makes getInstance build a new object from what was persisted.
 */
package com.quanelin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.junit.Test;

/** Job 8: the image cache. */
public class LocalCacheTest extends SdkTestBase {
	/**
	 * Returns a stream of the given number of zero bytes; size 0 is the empty input that
	 * putImageStream rejects.
	 */
	private static InputStream bytes(int size) {
		return new ByteArrayInputStream(new byte[size]);
	}

	private static byte[] read(InputStream in) throws Exception {
		byte[] data = in.readAllBytes();
		in.close();
		return data;
	}

	@Test
	public void putGetReplaceReloadAndClean() throws Exception {
		LocalCache cache = LocalCache.getInstance(activity);
		assertTrue(cache.putImageStream("http://img/1.png", new ByteArrayInputStream(new byte[] { 1, 2, 3 })));
		assertFalse(cache.putImageStream("http://img/empty.png", bytes(0)));
		assertArrayEquals(new byte[] { 1, 2, 3 }, read(cache.getImageStream("http://img/1.png")));
		assertNull(cache.getImageStream("http://img/2.png"));
		// The stat reads hits over lookups: the read of 1.png hit and the read of 2.png missed,
		// giving 1/2.
		assertEquals("1/2", cache.getHitStat());
		assertTrue(cache.putImageStream("http://img/1.png", new ByteArrayInputStream(new byte[] { 4, 5 })));
		assertArrayEquals(new byte[] { 4, 5 }, read(cache.getImageStream("http://img/1.png")));

		// Dropping the singleton makes the next getInstance load from storage; getting the
		// replaced bytes back shows the entry was persisted.
		setStatic(LocalCache.class, "localCache", null);
		cache = LocalCache.getInstance(activity);
		assertArrayEquals(new byte[] { 4, 5 }, read(cache.getImageStream("http://img/1.png")));
		cache.cleanCache();
		assertNull(cache.getImageStream("http://img/1.png"));
	}

	@Test
	public void fullCacheHasSpaceOnlyWhenAnEntryWasNotShownInTheLastFiveMinutes() throws Exception {
		LocalCache cache = LocalCache.getInstance(activity);
		cache.setMaxNumberOfCachedImages(1);
		cache.putImageStream("a", bytes(3));
		// Reading the only entry stamps its lastDisplayTime with now, so with a limit of one image
		// there is no extra room.
		read(cache.getImageStream("a"));
		assertFalse(cache.isHasExtraCacheSpace());
		Field field = LocalCache.class.getDeclaredField("information");
		field.setAccessible(true);
		// 30 Sep 1999: older, though its text sorts after today's
		((HashMap<String, HashMap<String, String>>) field.get(cache)).get("a").put("lastDisplayTime",
				new SimpleDateFormat().format(new Date(938735940000L)));
		// With the entry last shown long before the five-minute window, it counts as replaceable
		// and space is reported.
		assertTrue(cache.isHasExtraCacheSpace());
	}

	@Test
	public void eachStrategyEvictsItsChoice() throws Exception {
		SimpleDateFormat format = new SimpleDateFormat();
		String older = format.format(new Date(System.currentTimeMillis() - 86400000L));
		String newer = format.format(new Date());
		int[] strategies = { LocalCache.LocalCacheStrategy.FIRST_IN_FIRST_OUT, LocalCache.LocalCacheStrategy.LAST_RECENT_DISPLAY_OUT,
				LocalCache.LocalCacheStrategy.MAX_DISPLAY_NUM_OUT, LocalCache.LocalCacheStrategy.MAX_FILE_SIZE_OUT };
		// Expected victims: first-in-first-out drops a (older createTime), least recent display
		// drops b (older lastDisplayTime), most displays drops b (read three times against once),
		// largest file drops a (10 bytes against 5).
		String[] evicted = { "a", "b", "b", "a" };
		Field field = LocalCache.class.getDeclaredField("information");
		field.setAccessible(true);
		for (int i = 0; i < strategies.length; i++) {
			setStatic(LocalCache.class, "localCache", null);
			LocalCache cache = LocalCache.getInstance(activity);
			// Clears entries left by the previous round, which the rebuilt singleton would
			// otherwise reload.
			cache.cleanCache();
			cache.setMaxNumberOfCachedImages(2);
			cache.setCacheStrategy(strategies[i]);
			cache.putImageStream("a", bytes(10));
			cache.putImageStream("b", bytes(5));
			read(cache.getImageStream("a"));
			for (int n = 0; n < 3; n++) {
				read(cache.getImageStream("b"));
			}
			HashMap<String, HashMap<String, String>> information = (HashMap<String, HashMap<String, String>>) field.get(cache);
			// Times are overwritten after the reads so each strategy's choice depends only on
			// these values, not on how fast the puts and reads ran.
			information.get("a").put("createTime", older);
			information.get("a").put("lastDisplayTime", newer);
			information.get("b").put("createTime", newer);
			information.get("b").put("lastDisplayTime", older);
			// A third entry in a cache limited to two forces one eviction under the current
			// strategy.
			cache.putImageStream("c", bytes(1));
			assertEquals("strategy " + strategies[i], 2, information.size());
			assertFalse("strategy " + strategies[i], information.containsKey(evicted[i]));
			assertTrue(information.containsKey("c"));
		}
	}
}
