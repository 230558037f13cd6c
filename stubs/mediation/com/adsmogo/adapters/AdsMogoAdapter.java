/*
 * Stand-in for the ad-mediation SDK (package com.adsmogo, not ours) that loads HaoBaiAdapter as a
 * plug-in: only the members the adapter uses. In an app the mediation SDK supplies this class.
 */
package com.adsmogo.adapters;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.adsmogo.interstitial.AdsMogoConfigInterface;
import com.adsmogo.model.obj.Ration;

import java.lang.ref.WeakReference;

public abstract class AdsMogoAdapter {
	/** The host's result listener. */
	public interface AdsMogoCoreListener {
		void requestAdSuccess(ViewGroup adView, int ration);

		void requestAdFail(ViewGroup adView);
	}

	/** How long the host waits for an ad before requestTimeOut(). */
	public static long timeoutMillis = 30000;

	protected WeakReference<AdsMogoConfigInterface> adsMogoConfigInterfaceReference;
	protected AdsMogoCoreListener adsMogoCoreListener;
	private final Ration ration;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable timeout = new Runnable() {
		public void run() {
			requestTimeOut();
		}
	};

	public AdsMogoAdapter(AdsMogoConfigInterface adsMogoConfigInterface, Ration ration) {
		this.adsMogoConfigInterfaceReference = new WeakReference<AdsMogoConfigInterface>(adsMogoConfigInterface);
		this.ration = ration;
	}

	public void setAdsMogoCoreListener(AdsMogoCoreListener listener) {
		this.adsMogoCoreListener = listener;
	}

	public Ration getRation() {
		return ration;
	}

	protected void startTimer() {
		handler.postDelayed(timeout, timeoutMillis);
	}

	protected void shoutdownTimer() {
		handler.removeCallbacks(timeout);
	}

	public void requestTimeOut() {
		shoutdownTimer();
	}

	public abstract void handle();

	public abstract Ration click();

	public abstract void finish();
}
