/*
 * Broadcast receiver that reacts to a newly added package by launching it when it has a launch
 * intent. Then, if the package was stored under a banner ad id, it reports the activation to the
 * server on a worker thread. The stored id is read from the "qumibannerid" preferences through the
 * context given to the constructor, while the launch uses the broadcast's context. URL parameters
 * are fixed when the receiver is constructed.
 */
package com.valvalix.mean;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONObject;

/**
 * 本类主要功能为：当监测到有应用安装后启动该应用，如果应用为QuMi广告，则发送激活通知
 * */
public class PackageReceiverTest extends BroadcastReceiver {
	Context ctx;
	private String displayAdURLParams;

	public PackageReceiverTest(Context context) {
		this.ctx = context;
		displayAdURLParams = QuMiConnectCore.getURLParams();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// 判断是否是安装广播
		if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {

			// 获取当前安装程序的包名（去掉 "package:" 前缀）
			String packageName = intent.getDataString().substring(8);

			// Packages without a launch intent return null and are not started.
			Intent mIntent = context.getPackageManager()
					.getLaunchIntentForPackage(packageName);
			if (mIntent != null) {

				// 跳转到对应的程序
				context.startActivity(mIntent);

			}

			SharedPreferencesHelper banAdCache = new SharedPreferencesHelper(
					ctx, "qumibannerid");
			String tempStrBan;
			// 检查缓存中是否有该包名对应的广告id

			if ((tempStrBan = banAdCache.getValue("ban" + packageName)) != null) {
				// Copied into a final local so that the anonymous thread can read it.
				final String adidActive = tempStrBan;// 获得当前程序的广告id
				String adNameActive = null;
				Log.i("adidActive", "adidActive = " + adidActive);
				Log.i("adNameActive", "adNameActive = " + adNameActive);

				// 网络请求不能在主线程(广播接收)中进行
				new Thread(new Runnable() {
					public void run() {
						try {
							// The reply must be JSON with a state field. A null reply is only
							// logged, and any exception is printed.
							String result = QuMiOfURLConnection.connectToURL("http://apt.adserver.example/api/sdk/stat/actived?",
									displayAdURLParams + "&ad_id=" + adidActive);
							Log.i("tester", "发送激活通知发送激活通知发送激活通知发送激活通知发送激活通知");
							if (result == null) {
								Log.i("announceInstalledT result", "通知失败或者无返回");
							} else {
								JSONObject objAnnounceInstalled = new JSONObject(
										result);
								String status = objAnnounceInstalled
										.getString("state");

								if (status.equalsIgnoreCase("success")) {
									QuMiLog.i("tester激活通知banner", "安装通知 成功 ");
								} else if (status.equalsIgnoreCase("error")) {
									QuMiLog.i("tester激活通知banner", "安装通知 失败 ");
								}
							}

						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}).start();
			} else
				Log.i("qumi", "no message");
		}
	}

}
