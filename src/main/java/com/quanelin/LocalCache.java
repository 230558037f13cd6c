/*
 * Keeps a disk cache of image data keyed by URL, in numbered files under an AdSDKCache/image
 * folder inside the app's cache directory. Per-URL metadata lives in one in-memory map of string
 * maps, which is serialized whole to info.dat; the size limit and strategy go to
 * SharedPreferences. getInstance loads both once. putImageStream writes the file, records the
 * metadata, evicts entries by the chosen strategy and saves. getImageStream counts requests and
 * hits and updates display statistics in memory, which are written out only at the next save.
 */
package com.quanelin;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class LocalCache implements Serializable {
	// 缓存管理策略:先进先出，最久未用往外清理，拥有最高显示次数往外清理，最高占用空间往外清理
	public static class LocalCacheStrategy {
		public static final int FIRST_IN_FIRST_OUT = 1;
		public static final int LAST_RECENT_DISPLAY_OUT = 2;
		public static final int MAX_DISPLAY_NUM_OUT = 3;
		public static final int MAX_FILE_SIZE_OUT = 4;

		// 按时间（其中strDate1/strDate2为日期型字符串）
		public static int compareTime(String strDate1, String strDate2) {
			try {
				SimpleDateFormat formatter = new SimpleDateFormat();
				Date dt1 = null;
				try {
					dt1 = formatter.parse(strDate1);
				} catch (Exception e) {

				}
				Date dt2 = null;
				try {
					dt2 = formatter.parse(strDate2);
				} catch (Exception e) {

				}
				if ((dt1 == null) && (dt2 != null)) {
					return -1;
				}
				if ((dt1 != null) && (dt2 == null)) {
					return 1;
				}
				if ((dt1 == null) && (dt2 == null)) {
					return 0;
				}
				return dt1.compareTo(dt2);
			} catch (Exception outE) {
				outE.printStackTrace();
			}
			return 0;
		}

		// 按数值（其中strValue1/strValue2为数值型字符串）
		public static int compareValue(String strValue1, String strValue2) {
			try {
				double value1 = 0;
				boolean success1 = false;
				double value2 = 0;
				boolean success2 = false;
				try {
					value1 = Double.parseDouble(strValue1);
					success1 = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					value2 = Double.parseDouble(strValue2);
					success2 = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				if ((!success1) && (success2)) {
					return -1;
				}
				if ((success1) && (!success2)) {
					return 1;
				}
				if ((!success1) && (!success2)) {
					return 0;
				}
				return (int) (value1 - value2);

			} catch (Exception outE) {
				outE.printStackTrace();
			}
			return 0;
		}
	}

	private static final long serialVersionUID = 1L;

	/**
	 * Monitor for the synchronized block in getInstance.
	 */
	private static final Long INSTANCE_LOCK = 1L;
	/**
	 * Volatile so that the unsynchronized first check sees a fully loaded instance; the field is
	 * assigned only after loadCacheConfiguration has run.
	 */
	private static volatile LocalCache localCache = null;
	/**
	 * Only the context passed to the first getInstance call is kept; the contexts of later calls
	 * are ignored.
	 */
	private Context context = null;

	/**
	 * The default of 10 and the default strategy apply only when SharedPreferences holds no saved
	 * value.
	 */
	private int maxNumberOfCachedImages = 10;
	private int cacheStrategy = LocalCacheStrategy.LAST_RECENT_DISPLAY_OUT;

	// url,(fileName:file in the image cache dir, displayCount:the displayed number,
	// lastDisplayTime:last displayed time, createTime:create time,
	// imageSize:file size, updateTime:last replaced time)
	private HashMap<String, HashMap<String, String>> information = null;

	private boolean printLog = false;
	/**
	 * The request and hit counters are only in memory and restart from zero with each process.
	 */
	private int askedAdNumber = 0;
	private int hitAdNumber = 0;
	/**
	 * The most recent put; removeExtraData never evicts this URL, so the image just stored
	 * survives its own eviction pass.
	 */
	private String lastPutInImageUrl = null;

	/**
	 * Uses double-checked creation, so concurrent first calls build and load at most one instance.
	 */
	public static LocalCache getInstance(Context context) {
		if (localCache == null) {
			synchronized (INSTANCE_LOCK) {
				if (localCache == null) {
					LocalCache cache = new LocalCache();
					cache.context = context;
					cache.loadCacheConfiguration();
					localCache = cache;
				}
			}
		}
		return localCache;
	}

	/**
	 * A missing, unreadable or undeserializable info.dat leaves an empty map, so a damaged file
	 * empties the cache index instead of failing.
	 */
	private void loadCacheConfiguration() {
		try {
			File cacheDir = getLocalCacheDir();
			File infoFile = new File(cacheDir.getAbsolutePath() + "/info.dat");
			HashMap<String, HashMap<String, String>> cachedInfo = null;
			if (infoFile.exists()) {
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(infoFile);
					ObjectInputStream ois = new ObjectInputStream(fis);
					cachedInfo = (HashMap<String, HashMap<String, String>>) ois.readObject();
					ois.close();
				} catch (Exception e) {
					e.printStackTrace();
					closeQuietly(fis);
				}
			}
			if (cachedInfo != null) {
				information = cachedInfo;
			} else {
				information = new HashMap<String, HashMap<String, String>>();
			}

			// debug output of the cached entries
			if (printLog) {
				for (String url : information.keySet()) {
					System.out.println("Cached URL:" + url);
					HashMap<String, String> info = information.get(url);
					for (String k : info.keySet()) {
						System.out.println(k + " : " + info.get(k));
						if (k.equals("fileName")) {
							String name = info.get(k);
							File test = new File(getImageDir() + "/" + name);
							System.out.println("File path:" + test.getAbsolutePath());
							System.out.println("File exists:" + test.exists());
						}
					}
				}
			}

			// Uses the same preference name and keys that saveCacheConfiguration writes.
			SharedPreferences cachePara = context.getSharedPreferences("cache_para", Context.MODE_PRIVATE);
			maxNumberOfCachedImages = cachePara.getInt("maxNumberOfCachedImages", maxNumberOfCachedImages);
			cacheStrategy = cachePara.getInt("cacheStrategy", cacheStrategy);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rewrites info.dat from the whole map on each call. commit writes the preferences
	 * synchronously before returning.
	 */
	private void saveCacheConfiguration() {
		FileOutputStream fos = null;
		try {
			File cacheDir = getLocalCacheDir();
			File infoFile = new File(cacheDir.getAbsolutePath() + "/info.dat");
			// 写文件
			fos = new FileOutputStream(infoFile);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(information);
			oos.close();

			SharedPreferences cachePara = context.getSharedPreferences("cache_para", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = cachePara.edit();
			editor.putInt("maxNumberOfCachedImages", maxNumberOfCachedImages);
			editor.putInt("cacheStrategy", cacheStrategy);
			editor.commit();

		} catch (Exception e) {
			e.printStackTrace();
			closeQuietly(fos);
		}
	}

	/**
	 * Creates the directory on first use and returns null on failure. Callers dereference the
	 * result inside their own try blocks, so a failure ends in their catch.
	 */
	private File getLocalCacheDir() {
		try {
			File cacheDir = context.getCacheDir();
			File rootDir = new File(cacheDir.getAbsolutePath() + "/AdSDKCache/");
			if (!rootDir.exists()) {
				rootDir.mkdir();
			}
			return rootDir;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private File getImageDir() {
		try {
			File rootDir = getLocalCacheDir();
			File imageDir = new File(rootDir.getAbsolutePath() + "/image/");
			if (!imageDir.exists()) {
				imageDir.mkdir();
			}
			return imageDir;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns an open stream that the caller must close, or null if the file cannot be opened.
	 */
	private FileInputStream getImageFile(String file) {
		try {
			File imageDir = getImageDir();
			File imageFile = new File(imageDir.getAbsoluteFile() + "/" + file);
			return new FileInputStream(imageFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the number of bytes written, or -1 on failure, which deletes the partly written file.
	 * An empty stream yields 0, which putImageStream also treats as failure. Both streams are
	 * closed, also on failure.
	 */
	private int putImageFile(String file, InputStream inStream) {
		FileOutputStream fos = null;
		try {
			File imageDir = getImageDir();
			File imageFile = new File(imageDir.getAbsoluteFile() + "/" + file);
			fos = new FileOutputStream(imageFile);
			byte[] buffer = new byte[1024];
			int size = 0;
			int totalSize = 0;
			while ((size = inStream.read(buffer)) > 0) {
				fos.write(buffer, 0, size);
				totalSize += size;
			}
			inStream.close();
			fos.close();
			return totalSize;
		} catch (Exception e) {
			e.printStackTrace();
			closeQuietly(inStream);
			closeQuietly(fos);
			deleteImageFile(file);
		}
		return -1;
	}

	private void closeQuietly(Closeable stream) {
		try {
			if (stream != null) {
				stream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean deleteImageFile(String file) {
		try {
			File imageDir = getImageDir();
			File imageFile = new File(imageDir.getAbsoluteFile() + "/" + file);
			return imageFile.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Takes the largest numeric fileName and adds one. For example, names 1 and 3 give "4", an
	 * empty map gives "1", and a non-numeric name counts as 0.
	 */
	private String getNextImageName() {
		long maxIndex = 0;
		for (Map.Entry<String, HashMap<String, String>> entry : information.entrySet()) {
			HashMap<String, String> info = entry.getValue();
			long index = 0;
			try {
				index = Long.parseLong(info.get("fileName"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (index > maxIndex) {
				maxIndex = index;
			}
		}
		maxIndex++;

		return maxIndex + "";
	}

	private int intFromString(String value, int def) {
		int ret = def;
		try {
			ret = Integer.parseInt(value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Sorts copies of all entries so that eviction candidates come first, then removes entries
	 * from the front until the map size is at or below the limit. Each removal deletes the map
	 * entry and its file. For example, with a limit of 10 and 12 entries, the first two entries in
	 * sorted order, other than lastPutInImageUrl, are removed. Returns the number removed.
	 */
	private int removeExtraData() {
		ArrayList<HashMap<String, String>> listToSort = new ArrayList<HashMap<String, String>>();
		for (Map.Entry<String, HashMap<String, String>> entry : information.entrySet()) {
			String url = entry.getKey();
			// Cloned so that the added url and cacheStrategy keys stay out of the stored metadata.
			HashMap<String, String> info = (HashMap<String, String>) entry.getValue().clone();
			info.put("url", url);
			// The comparator reads the strategy from the element itself, so it is copied onto each
			// element.
			info.put("cacheStrategy", cacheStrategy + "");
			listToSort.add(info);
		}

		Collections.sort(listToSort, new Comparator<HashMap<String, String>>() {

			@Override
			public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
				int strategy = intFromString(o1.get("cacheStrategy"), 0);
				try {
					switch (strategy) {
					// return negative integer, zero, or a positive integer as
					// the first argument is less than, equal to, or greater
					// than the second.
					case LocalCacheStrategy.FIRST_IN_FIRST_OUT:

						return LocalCacheStrategy.compareTime(o1.get("createTime"), o2.get("createTime"));
					case LocalCacheStrategy.LAST_RECENT_DISPLAY_OUT:

						return LocalCacheStrategy.compareTime(o1.get("lastDisplayTime"), o2.get("lastDisplayTime"));
					case LocalCacheStrategy.MAX_DISPLAY_NUM_OUT:

						// Reversed operands sort by descending count: counts 5 and 2 give 2 - 5 =
						// -3, so the most-shown entry comes first and is evicted first.
						return intFromString(o2.get("displayCount"), 0) - intFromString(o1.get("displayCount"), 0);
					case LocalCacheStrategy.MAX_FILE_SIZE_OUT:

						return intFromString(o2.get("imageSize"), 0) - intFromString(o1.get("imageSize"), 0);
					default:
						return LocalCacheStrategy.compareTime(o1.get("createTime"), o2.get("createTime"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				return 0;
			}
		});

		int deleteCount = 0;
		try {
			// Stops as soon as the map is within the limit, even if sorted candidates remain.
			for (int i = 0; (i < listToSort.size() && information.size() > maxNumberOfCachedImages); i++) {
				HashMap<String, String> toDelete = listToSort.get(i);
				String url = toDelete.get("url");
				if (!url.equals(lastPutInImageUrl)) {
					information.remove(url);
					String file = toDelete.get("fileName");
					deleteImageFile(file);
					deleteCount++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return deleteCount;
		}
		if (printLog) {
			System.out.println(listToSort.size() + "/" + maxNumberOfCachedImages + ", " + deleteCount + " ads deleted");
		}
		return deleteCount;
	}

	public int getCacheStrategy() {
		return cacheStrategy;
	}

	public void setCacheStrategy(int cacheStrategy) {
		this.cacheStrategy = cacheStrategy;
	}

	public int getMaxNumberOfCachedImages() {
		return maxNumberOfCachedImages;
	}

	public void setMaxNumberOfCachedImages(int maxNumberOfCachedImages) {
		this.maxNumberOfCachedImages = maxNumberOfCachedImages;
	}

	public void setPrintLog(boolean print) {
		printLog = print;
	}

	private void recursiveDelete(File dir) {
		try {
			if (!dir.isFile()) {
				for (File file : dir.listFiles()) {
					recursiveDelete(file);
				}
				dir.delete();
			} else {
				dir.delete();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the whole cache directory, including info.dat, and clears the map. The limit and
	 * strategy in SharedPreferences remain, and the directories are recreated on next use.
	 */
	public void cleanCache() {
		try {
			information = new HashMap<String, HashMap<String, String>>();
			File rootDir = getLocalCacheDir();
			recursiveDelete(rootDir);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns hits over requests as text, for example "3/5".
	 */
	public String getHitStat() {
		return hitAdNumber + "/" + askedAdNumber;
	}

	/**
	 * Every call counts as a request, misses included. A hit bumps displayCount and
	 * lastDisplayTime in memory only and returns a stream the caller must close.
	 */
	public FileInputStream getImageStream(String url) {
		askedAdNumber++;
		if (!information.containsKey(url)) {
			return null;
		}
		String imageName = information.get(url).get("fileName");
		FileInputStream imageDataStream = getImageFile(imageName);
		if (imageDataStream == null) {
			return null;
		}

		int displayCount = intFromString(information.get(url).get("displayCount"), 0);
		displayCount++;
		information.get(url).put("displayCount", displayCount + "");
		information.get(url).put("lastDisplayTime", new SimpleDateFormat().format(new Date()));
		if (printLog) {
			System.out.println("image stream got from local cache!");
		}
		hitAdNumber++;
		return imageDataStream;
	}

	/**
	 * A known URL is overwritten in its existing file without eviction. A new URL gets the next
	 * file name, is added, then triggers eviction. Both branches save and return true only when at
	 * least one byte was written.
	 */
	public boolean putImageStream(String imageUrl, InputStream inStream) {
		if (imageUrl == null || inStream == null) {
			return false;
		}

		try {
			if (information.containsKey(imageUrl)) {
				HashMap<String, String> meta = information.get(imageUrl);
				String name = meta.get("fileName");
				int imageSize = putImageFile(name, inStream);
				if (imageSize <= 0) {
					return false;
				}
				meta.put("imageSize", imageSize + "");
				meta.put("updateTime", new SimpleDateFormat().format(new Date()));

				lastPutInImageUrl = imageUrl;
				saveCacheConfiguration();
				if (printLog) {
					System.out.println("image data replaced!");
				}
				return true;
			} else {
				String name = getNextImageName();
				int imageSize = putImageFile(name, inStream);
				if (imageSize <= 0) {
					return false;
				}
				HashMap<String, String> meta = new HashMap<String, String>();
				String currentDate = new SimpleDateFormat().format(new Date());
				meta.put("fileName", name);
				meta.put("displayCount", "0");
				// Left empty so that compareTime and isHasExtraCacheSpace treat the entry as never
				// shown.
				meta.put("lastDisplayTime", "");
				meta.put("createTime", currentDate);
				meta.put("imageSize", imageSize + "");

				information.put(imageUrl, meta);

				lastPutInImageUrl = imageUrl;

				if (printLog) {
					System.out.println("[put ad]ads number:" + information.size() + ", new added: " + imageUrl);
				}
				// Runs after the new entry is added, so the size check counts it, and before
				// saving, so info.dat never lists evicted entries.
				removeExtraData();
				saveCacheConfiguration();
				if (printLog) {
					System.out.println("image written to local cache!");
				}
				return true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	// 缓存未满，或有条目在最近五分钟内未被显示过时返回true
	public boolean isHasExtraCacheSpace() {
		int compareResult = 0;
		try {
			if (information.size() < maxNumberOfCachedImages) {
				return true;
			} else {
				for (Map.Entry<String, HashMap<String, String>> entry : information.entrySet()) {
					HashMap<String, String> meta = entry.getValue();
					String displayTime = meta.get("lastDisplayTime");
					// 1000 * 60 * 5 = 300000 ms. The cutoff is formatted with the same pattern as
					// lastDisplayTime, and the two are compared as dates.
					Long currentTime = System.currentTimeMillis() - 1000 * 60 * 5;// 当前时间减去五分钟
					Date currentDate = new Date(currentTime);
					if(SDKUtils.isNull(displayTime)){
						compareResult = -1;
					}else{
						compareResult = LocalCacheStrategy.compareTime(displayTime, new SimpleDateFormat().format(currentDate));
					}
					Log.i("DX_SDK", "currentDate = "+new SimpleDateFormat().format(currentDate)+"displayTime"+displayTime+"compareResult"+compareResult);
					if (compareResult < 0) { // 五分钟内未被显示过
						return true;
					}
				}
			}
		} catch (Exception e) {

		}
		// Also reached when an exception is thrown during the scan.
		return false;
	}
}
