/*
 * Keeps a local points balance in SharedPreferences and opens the offers screen through static
 * members that the constructor sets up. The constructor must run before any static method, since
 * each one uses the stored context. Award and spend read the balance, change it, commit it and
 * return the new total; the showpoints variants read it and report it to any registered notifier.
 */
package com.valvalix.mean;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class QuMiOffers {	//控制类
	
	/**
	 * Shared across all instances; each new instance replaces it.
	 */
	static Context context = null;
	public static QuMiEarnPointsNotify quMiEarnPointsNotify = null;
	
	public QuMiOffers(Context mContext) {
		context = mContext;
		// Throws ClassCastException unless the given Context implements QuMiEarnPointsNotify.
		setQuMiEarnPointsNotify((QuMiEarnPointsNotify)context);
	}
	
	
	private void setQuMiEarnPointsNotify(QuMiEarnPointsNotify _qumiEarnPointsNotify)
	{
		quMiEarnPointsNotify = _qumiEarnPointsNotify;
	}
	private static QuMiNotifier qumiNotifier	= null;
	
	/**
	 * 显示积分墙--直接启用QMOfsActivity
	 */
	public static void showOffers() {
		QuMiOfLog.i("luyi", "++++++++++start to show wall++++++++++++");
		
		Intent intent = new Intent(context, QMOfsActivity.class);
		// Starting an activity from a context that is not an Activity requires a new task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		intent.putExtra("URL_PARAMS", QuMiConnectCore.getURLParams());
		context.startActivity(intent);
	}

	
	//注册qumi通知接口
	/**
	 * 提供给用户调用获取点的接口，同步显示并注册接口
	 * @param mQumiNotifier 获取点后的通知接口
	 * @return 获取点
	 */
	public static int showpoints(QuMiNotifier mQumiNotifier) {
		// The notifier stays registered, so later calls to the no-argument showpoints report to it
		// too; passing null clears it.
		qumiNotifier = mQumiNotifier;

		//本地离线点
		SharedPreferences sharedPreferences = context.getSharedPreferences("qumiPointsPrefrences",Context.MODE_PRIVATE);
		// Reads 0 when no points have been stored yet.
		int total = sharedPreferences.getInt("qumiOfferPoints", 0);
		
		if(qumiNotifier != null) {
			qumiNotifier.getUpdatePoints("xxxxx", total);
		}
		Log.i("total", "total = " + total);
		return total; 
	}
	
	
	/**
	 * 提供给用户调用获取点的接口，同步显示不带接口
	 * @return 获取点
	 */
	public static int showpoints() {
		
		//本地离线点
		SharedPreferences sharedPreferences = context.getSharedPreferences("qumiPointsPrefrences",Context.MODE_PRIVATE);
		int total = sharedPreferences.getInt("qumiOfferPoints", 0);
		if(qumiNotifier != null) {
			qumiNotifier.getUpdatePoints("xxxxx", total);
		}
		Log.i("total", "getpoints without notify.  total = " + total);
		return total; 
	}
	
	public static int awardQmMiPoints(int amout) {
		
		SharedPreferences sharedPreferences = context.getSharedPreferences("qumiPointsPrefrences",Context.MODE_PRIVATE);
		int total = sharedPreferences.getInt("qumiOfferPoints", 0);			//读取积分
		
		Log.i("awardPoints", "awardPoints当前积分:" + total);
		
		int  newPoint	= total + amout;
		
		Log.i("awardPoints", "获取后积分为：" + newPoint);
		
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("qumiOfferPoints", newPoint);
		// commit writes synchronously, so the new total is stored before it is returned.
		editor.commit();
		
		Log.i("awardPoints", "后的积分:" + newPoint);
		
		return newPoint;
	}
	
	/*
	 * 消费指定积分
	 * @return 返回消费后的积分
	 */
	public static int spendQmMiPoints(int amout) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("qumiPointsPrefrences",Context.MODE_PRIVATE);
		int total = sharedPreferences.getInt("qumiOfferPoints", 0);			//读取积分
		Log.i("spendQmMiPoints", "当前积分:" + total);
		int newPoint = total - amout;
		// Spending more than the balance empties it rather than going negative, e.g. 30 minus 50
		// stores 0.
		if(newPoint < 0) {
			newPoint = 0;
		}
		
		Log.i("spendQmMiPoints", "新积分为 newPoint = " + newPoint);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("qumiOfferPoints", newPoint);
		editor.commit();
		Log.i("spendQmMiPoints", "后的积分:" + newPoint);
		return newPoint;
	}
	
}
