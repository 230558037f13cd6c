/*
 * Stand-in for the ad-mediation SDK (package com.adsmogo, not ours) that loads HaoBaiAdapter as a
 * plug-in: only the members the adapter uses. In an app the mediation SDK supplies this class.
 */
package com.adsmogo.util;

import android.util.Log;

public class L {
	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void d_developer(String tag, String msg) {
		Log.d(tag, msg);
	}
}
