/*
 * Static entry point for ads: ConnectQuMi builds the singleton, which starts the server connection
 * with the app id and secret, and also builds a shared QumiDisplayAd. getQumiConnectInstance
 * returns null until ConnectQuMi has run. getDisplayAd forwards each request to the shared
 * display-ad object, which delivers the result to the given notifier.
 */
package com.valvalix.mean;

import android.content.Context;
import android.view.View;

import java.util.Timer;

/**
 * Connects to the QuMi server and requests display ads.
 */
public final class QuMiConnect {
	private Context ctx;
	private String QuMiOffersManager = "QuMiOffersManager";
	private static QuMiConnect qumiConnectInstance = null;
	private static QuMiOffers qumiOffers = null;
	private static QumiDisplayAd qumiDisplayAd;
	public static boolean autoRefresh = true;

	public static String displayAdURLParams;
	View adView;
	Timer timer;
	Timer timer1;

	public QuMiConnect(Context content, String appid, String appsec) {
		ctx = content;
		QuMiConnectCore.requestQuMiConnect(content, appid, appsec);

	}

	public static QuMiConnect getQumiConnectInstance() {
		return qumiConnectInstance;
	}

	public static void ConnectQuMi(Context context, String appid, String appsec) {
		// Calling this again replaces both static objects with new ones.
		qumiConnectInstance = new QuMiConnect(context, appid, appsec);
		qumiDisplayAd = new QumiDisplayAd(context);

	}

	/**
	 * Requests a display ad; the result is delivered to the notifier.
	 * 
	 * @param notifier
	 */
	public void getDisplayAd(TapjoyDisplayAdNotifier notifier) {
		QuMiLog.i(this.QuMiOffersManager, "Get display ad");
		qumiDisplayAd.getDisplayAd(notifier);
	}

}
