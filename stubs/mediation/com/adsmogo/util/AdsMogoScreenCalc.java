/*
 * Stand-in for the ad-mediation SDK (package com.adsmogo, not ours) that loads HaoBaiAdapter as a
 * plug-in: only the members the adapter uses. In an app the mediation SDK supplies this class.
 */
package com.adsmogo.util;

import android.app.Activity;

public class AdsMogoScreenCalc {
	public static double getDensity(Activity activity) {
		return activity.getResources().getDisplayMetrics().density;
	}

	public static int convertToScreenPixels(int dp, double density) {
		return (int) (dp * density);
	}
}
