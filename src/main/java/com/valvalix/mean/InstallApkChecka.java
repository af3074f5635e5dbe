/*
 * Timer task that watches for an advertised app to be installed, marks it installed in the page
 * shown by QMOfsActivity's web view, and reports the install to the server once per ad id. A
 * shared-preferences flag keyed by the ad id plus "anins" records a successful report, so later
 * runs cancel the timer instead of reporting again. On success, the server's reply can grant
 * points, which go to the earn-points notifier captured from QuMiOffers when the task was built.
 */
package com.valvalix.mean;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

// 定时检查应用是否已安装，安装后发送安装通知并处理积分奖励
public class InstallApkChecka extends TimerTask {
	private String appName;
	private String advertiseId;
	private int point;
	private Context context;
	private boolean exFlag;
	private Timer timer;

	public InstallApkChecka(Context context, String appName,
			String advertiseId, int installPoint, Timer timer) {
		this.appName = appName;
		this.advertiseId = advertiseId;
		this.point = installPoint;
		this.exFlag = false;
		this.timer = timer;
		this.context = context;
		// Captured once here, so a notifier set on QuMiOffers afterwards is not seen by this task.
		QuMiEarnPointsNotify = QuMiOffers.quMiEarnPointsNotify;
	}

	private QuMiEarnPointsNotify QuMiEarnPointsNotify;
/*在安装成功后 对安装信息的处理，显示，以及更新安装成功的应用信息
 * */
	@Override
	public void run() {
		if (!exFlag) {
			QuMiOfLog.i("InstallApkChecka安装检查",
					"InstallApkChecka即将进行安装检查");
			// appName is used as a package name here and is also sent as ad_subject in the report.
			if (checkExists(appName)) {
				QuMiOfLog.e("1111", "111111");
				// Calls updateState(adId, 1) in the page on the UI thread, for example
				// javascript:updateState(42, 1).
				QMOfsActivity.loadUrlOnUiThread(QMOfsActivity.webView, "javascript:updateState("
						+ advertiseId + ", " + 1 + ")");
				QuMiOfLog.e("1111", "111111");

				SharedPreferencesHelper appInsCache = new SharedPreferencesHelper(
						context, "qumiinsan");
				// 读取 是否已发送安装通知的标志
				String tempStrInsAn = appInsCache
						.getValue(advertiseId + "anins");

				// No stored flag means no report has been made yet. A stored value other than "1"
				// does nothing on this tick.
				if (tempStrInsAn == null) {
					QuMiOfLog.e("InstallApkChecka", "equal 安装检查字符串检查  null");
					finalcheckannounce();
				} else if (tempStrInsAn.equalsIgnoreCase("1")) {
					Log.i("qumi安", "安装 通知已经发送过");
					if (timer != null)
						timer.cancel();
				}

			}
		}
	}

	private boolean checkExists(String packagename) {
		boolean returnValue = false;

		PackageInfo packageInfo = null;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(
					packagename, 0);
		} catch (PackageManager.NameNotFoundException e) {
		}

		if (packageInfo == null) {
			QuMiOfLog.i("InstallApkCheckacheckExists", "安装检查结果:没有安装"
					+ packagename);
		} else {
			QuMiOfLog.i("InstallApkCheckacheckExists", "安装检查结果:已经安装"
					+ packagename);
			returnValue = true;
		}

		return returnValue;

	}

	private void finalcheckannounce() {
		QuMiOfLog.i("安装检查finalcheckannounce", "即将进行通知");
		try {
			String connectURLParams = QuMiConnectCore.getURLParams();
			// Appends the ad id and subject, for example base +
			// "&ad_id=42&ad_subject=com.example.app&".
			connectURLParams = connectURLParams + "&" + "ad_id="
					+ advertiseId + "&" + "ad_subject=" + appName + "&";

			String result = QuMiOfURLConnection.connectToURL(
					"http://exp.adserver.example/api/sdk/wallboard/stat/installed?", connectURLParams);
			QuMiOfLog.i("安装检查线程检查",
					"通知url= http://exp.adserver.example/api/sdk/wallboard/stat/installed?" + connectURLParams);
			QuMiOfLog.i("安装检查线程检查", "通知返回的结果result = " + result);
			if (result == null) {
				Log.i("安装通知", "通知失败或者无返回");
			} else {
				JSONObject objAnnounceInstalled = new JSONObject(result);
				String status = objAnnounceInstalled.getString("state");
				// data, return_point and point are read before state is checked, so a reply
				// missing them throws and lands in the catch with no flag stored.
				JSONObject jsonData = new JSONObject(objAnnounceInstalled
						.getString("data"));
				String whethergiveinsb = jsonData.getString("return_point");
				int givePoint = jsonData.getInt("point");

				if (status.equalsIgnoreCase("success")) {
					QuMiOfLog.e("InstallApkCheckaqumi发送安装通知", "InstallApkCheckafffff安装通知 成功  最终检查1");
					SharedPreferencesHelper appInsDone = new SharedPreferencesHelper(
							context, "qumiinsan");
					// Stored only on success, so a failed report leaves the flag unset and a new
					// task would report again.
					appInsDone.putValue(advertiseId + "anins", "1");
					if (whethergiveinsb.equalsIgnoreCase("true")) {
						if (QuMiEarnPointsNotify != null) {
							Log.i("积分奖励", "安装成功积分奖: " + givePoint);
							QuMiEarnPointsNotify.earnedQuMiPoints(givePoint);
						} else {
							Log.i("QuMiEarnPointsNotify",
									"++++++++++++++++QuMiEarnPointsNotify is null++++++++++++++++");
						}
					} else {
						Log.i("安装积分奖励iaca", "无需奖励 ");
					}

				} else if (status.equalsIgnoreCase("error")) {
					Log.i("发送安装通知", "安装通知 失败 ");
				}
			}
		} catch (Exception ex) {
			QuMiOfLog.i("qumi发送安装通知", "ffffff安装通知 发送 失败3 ");
		}
		// Reached on every outcome, including exceptions, so one task sends at most one report.
		if (timer != null)
			timer.cancel();
	}

}
