/*
 * Lays out a banner slot that, once built, starts a background thread asking the shared
 * QuMiConnect instance for a display ad, with itself as the notifier. The ad arrives through
 * getDisplayAdResponse, which stores the view, sets update_display_ad and posts mUpdateResults to
 * mHandler. updateResultsInUi then adds the view with a fixed slot size chosen from the screen's
 * shorter side. QuMiConnect.ConnectQuMi must have run first, because run dereferences the static
 * instance it creates. Window focus changes turn the shared QumiDisplayAd.autoRefresh flag on and
 * off.
 */
package com.valvalix.mean;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements TapjoyDisplayAdNotifier,
		Runnable {
	/**
	 * Static, so every AdView posts its UI updates through the same Handler.
	 */
	static final Handler mHandler = new Handler();
	public String displayAdURLParams;

	boolean update_display_ad = false;
	private View adView;
	private int screenWidth;
	private int screenHeight;
	static Context ctx;

	public AdView(Context context) {
		super(context);
		ctx = context;

		DisplayMetrics dm = context.getResources().getDisplayMetrics();

		screenWidth = dm.widthPixels;

		screenHeight = dm.heightPixels;

		// Swaps so that screenWidth always holds the shorter side. An 800x480 landscape screen
		// becomes width 480 and height 800, which later selects the 480x75 slot.
		if (screenWidth > screenHeight) {
			int tempsize = screenWidth;
			screenWidth = screenHeight;
			screenHeight = tempsize;
		}

		displayAdURLParams = QuMiConnectCore.getURLParams();

		SharedPreferencesHelper sp = new SharedPreferencesHelper(ctx,
				"qumiAdsInstall");
		sp.getValue("qumiinstall");
		String advertiseIda = sp.getValue("advertiseidFrom");
		announcetoserver(advertiseIda);

		// The request runs off the calling thread, and its result comes back through the notifier
		// callbacks.
		new Thread(this).start();

	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;

		DisplayMetrics dm = context.getResources().getDisplayMetrics();

		screenWidth = dm.widthPixels;

		screenHeight = dm.heightPixels;

		if (screenWidth > screenHeight) {
			int tempsize = screenWidth;
			screenWidth = screenHeight;
			screenHeight = tempsize;
		}

		displayAdURLParams = QuMiConnectCore.getURLParams();

		SharedPreferencesHelper sp = new SharedPreferencesHelper(ctx,
				"qumiAdsInstall");
		String temqumiinstall = sp.getValue("qumiinstall");
		String advertiseIda = sp.getValue("advertiseidFrom");
		QuMiLog.e("adview qumiinstall", "构造函数read saved value:"
				+ temqumiinstall);
		announcetoserver(advertiseIda);

		new Thread(this).start();

	}

	private void announcetoserver(String advertiseIda) {
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (!hasFocus) {
			QumiDisplayAd.autoRefresh = false;
		} else {
			QumiDisplayAd.autoRefresh = true;
		}
	}

	public void getDisplayAdResponse(View view) {
		Log.i("qumiAdView", "获取广告成功");
		adView = view;
		int ad_width = adView.getLayoutParams().width;
		int ad_height = adView.getLayoutParams().height;
		int desired_width = this.getMeasuredWidth();
		// The height keeps the ad's aspect ratio at this view's measured width: a 320x50 ad in a
		// 640-wide view gets 640x100.
		LayoutParams layout = new LayoutParams(desired_width, desired_width
				* ad_height / ad_width);
		adView.setLayoutParams(layout);
		update_display_ad = true;
		mHandler.post(mUpdateResults);

	}

	public void getDisplayAdResponseFailed(String error) {
		Log.i("qumiAdView", "获取广告失败");
		// Posted with update_display_ad still false, so updateResultsInUi adds nothing.
		mHandler.post(mUpdateResults);

	}

	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			updateResultsInUi();
		}
	};

	private void updateResultsInUi() {

		if (update_display_ad) {
			if (screenWidth > screenHeight) {
				int tempsize = screenWidth;
				screenWidth = screenHeight;
				screenHeight = tempsize;
			}
			LayoutParams adLayout;
			if (screenWidth >= 480) {
				adLayout = new LayoutParams(480, 75);
			} else {
				adLayout = new LayoutParams(320, 50);
			}
			// These params replace those set in getDisplayAdResponse. Clearing the flag afterwards
			// keeps a later post from adding the same view again.
			addView(adView, adLayout);
			update_display_ad = false;
		}

	}

	public void run() {
		QuMiConnect.getQumiConnectInstance().getDisplayAd(this);

	}

}
