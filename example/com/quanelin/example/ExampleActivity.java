/*
 * Builds a screen of three stacked containers and fills them with a text ad bar, a web banner and,
 * through the mediation adapter, an image banner. onCreate starts the SDK first, which stores the
 * ids that AppConnect.getParams later adds to each request. It then builds the views and hands
 * HaoBaiAdapter a Ration whose key carries the same ids. The activity also acts as the adapter's
 * config host: the adapter reaches it through a weak reference and places its view with
 * addMogoView. The listener writes the outcome into adapterResult for a caller to read, and
 * onDestroy finishes the adapter before the activity goes away.
 */
package com.quanelin.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.adsmogo.adapters.AdsMogoAdapter;
import com.adsmogo.adapters.sdk.HaoBaiAdapter;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;
import com.adsmogo.interstitial.AdsMogoConfigInterface;
import com.adsmogo.model.obj.Ration;
import com.quanelin.AdView;
import com.quanelin.AppConnect;
import com.quanelin.MiniAdView;

import java.lang.ref.WeakReference;

/**
 * The example app screen: starts the SDK, holds a text ad bar and a web banner, and does the
 * mediation host's part for HaoBaiAdapter, which places the image banner in mogoLayout.
 */
public class ExampleActivity extends Activity implements AdsMogoConfigInterface {
	public static final String APP_ID = "example-app";
	public static final String PID = "example-pid";

	public LinearLayout miniLayout;
	public LinearLayout webLayout;
	public RelativeLayout mogoLayout;
	public String adapterResult = "waiting";
	private HaoBaiAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The ids are stored only while no push receiver is registered, so a second call before
		// AppConnect.destory keeps the first ids.
		AppConnect.getInstance(APP_ID, PID, this);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		miniLayout = new LinearLayout(this);
		webLayout = new LinearLayout(this);
		mogoLayout = new RelativeLayout(this);
		root.addView(miniLayout);
		root.addView(webLayout);
		root.addView(mogoLayout);
		setContentView(root);

		new MiniAdView(this, miniLayout).DisplayAd();
		new AdView(this, webLayout).DisplayAd();

		Ration ration = new Ration();
		// Built by plain concatenation, giving for example
		// {"DX_ID":"example-app","DX_PID":"example-pid"}.
		ration.key = "{\"DX_ID\":\"" + APP_ID + "\",\"DX_PID\":\"" + PID + "\"}";
		adapter = new HaoBaiAdapter(this, ration);
		adapter.setAdsMogoCoreListener(new AdsMogoAdapter.AdsMogoCoreListener() {
			public void requestAdSuccess(ViewGroup adView, int ration) {
				adapterResult = "success, ration " + ration;
			}

			public void requestAdFail(ViewGroup adView) {
				adapterResult = "failed";
			}
		});
		// The listener is attached before handle() runs, so adapterResult leaves "waiting" only
		// when the adapter reports back through it.
		adapter.handle();
	}

	@Override
	protected void onDestroy() {
		adapter.finish();
		super.onDestroy();
	}

	public WeakReference<Activity> getActivityReference() {
		return new WeakReference<Activity>(this);
	}

	public AdsMogoConfigCenter getAdsMogoConfigCenter() {
		return new AdsMogoConfigCenter();
	}

	public boolean getIsOtherSizes() {
		return true;
	}

	/**
	 * The adapter's banner goes into mogoLayout, the third child of the root.
	 */
	public void addMogoView(ViewGroup view, RelativeLayout.LayoutParams layoutParams) {
		mogoLayout.addView(view, layoutParams);
	}
}
