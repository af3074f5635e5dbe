/*
 * Timer task that polls the package manager for one package name. The first time the package is
 * found, it reports the install to the ad server with the ad and track ids and cancels its Timer.
 * The URL parameters are fetched once at construction, and each report reuses them.
 */
package com.valvalix.mean;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

// 定时检查指定包名的应用是否已安装，安装后发送安装通知并停止定时器
class BInstallApkCheck extends TimerTask {

	private Context ctx;
	private String advertiseId;
	private String appName;
	private String trackId;
	Timer timer;
	private String displayAdURLParams;
	private String packageName;

	public BInstallApkCheck(Context context, String appName,
			String advertiseId, String trackId, Timer timer, String packageName) {
		this.ctx = context;
		this.appName = appName;
		this.advertiseId = advertiseId;
		this.trackId = trackId;
		this.timer = timer;
		this.displayAdURLParams = QuMiConnectCore.getURLParams();
		this.packageName = packageName;
	}

	public void run() {
		// Cancelling after the report means the announcement is sent once; until then, every timer
		// tick repeats only the lookup.
		if (checkWhetherExists(packageName)) {
			finalcheckannounce();
			timer.cancel();
		}
	}

	private void finalcheckannounce() {
		try {
			String result = QuMiOfURLConnection.connectToURL("http://apt.adserver.example/api/sdk/"
					+ QuMiConstants.QM_INSTALLED_ANNOUNCE_PATH, displayAdURLParams + "&ad_id="
					+ advertiseId + "&track_id=" + trackId);
			// A null result means the request failed or returned nothing. A non-null body must be
			// JSON with a state field, and any parse error is caught below.
			if (result == null) {
				Log.i("announceInstalledT result", "0通知失败或者无返回0");
			} else {
				JSONObject objAnnounceInstalled = new JSONObject(result);
				String status = objAnnounceInstalled.getString("state");

				if (status.equalsIgnoreCase("success")) {
					QuMiLog.i("installapkcheck", "0安装通知 成功0 ");

				} else if (status.equalsIgnoreCase("error")) {
					QuMiLog.i("installapkcheck", "0安装通知 失败0 ");
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private boolean checkWhetherExists(String packagename) {
		boolean returnValue = false;

		PackageInfo packageInfo = null;
		// getPackageInfo throws NameNotFoundException for a missing package, which leaves
		// packageInfo null and the result false.
		try {
			packageInfo = ctx.getPackageManager()
					.getPackageInfo(packagename, 0);
		} catch (PackageManager.NameNotFoundException e) {
		}

		if (packageInfo == null) {
			QuMiLog.i("checkExists", "安装检查结果:没有安装" + packagename);
		} else {
			returnValue = true;
		}

		if (returnValue) {
			QuMiLog.i("existcheck", "exists");
		} else {
			QuMiLog.i("existcheck", "not exists");
		}
		QuMiLog.i("existcheck", "=========scan apps ends here=========");
		return returnValue;

	}

}
