/*
 * Stand-in for the ad-mediation SDK (package com.adsmogo, not ours) that loads HaoBaiAdapter as a
 * plug-in: only the members the adapter uses. In an app the mediation SDK supplies this class.
 */
package com.adsmogo.interstitial;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;

import java.lang.ref.WeakReference;

public interface AdsMogoConfigInterface {
	WeakReference<Activity> getActivityReference();

	AdsMogoConfigCenter getAdsMogoConfigCenter();

	boolean getIsOtherSizes();

	void addMogoView(ViewGroup view, RelativeLayout.LayoutParams layoutParams);
}
