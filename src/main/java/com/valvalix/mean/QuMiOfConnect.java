/*
 * Static entry point for the connect call. ConnectQuMi builds an instance, which calls
 * QuMiConnectCore.requestQuMiConnect, and creates a QuMiOffers; both are kept in static fields
 * that the getters return. The instance methods only log and forward to static QuMiOffers methods.
 * queryflg reports whether the core's background connect call has had an answer.
 */
package com.valvalix.mean;

import android.content.Context;

public final class QuMiOfConnect {

		private static QuMiOfConnect qumiConnectInstance=null;
		private static QuMiOffers qumiOffers=null;
		
		public static QuMiOffers getQumiOffers(){
			QuMiOfLog.i("1", "public static QuMiOffers getQumiOffers");
				return qumiOffers;
		}

		public static QuMiOfConnect getQumiConnectInstance(){
			QuMiOfLog.i("1", "public static QuMiConnect getQumiConnectInstance");
			return qumiConnectInstance;
		}
		
		private QuMiOfConnect(Context context, String appid, String appsec, String chnnelid) {
			QuMiOfLog.i("1", "private QuMiConnect");

			QuMiConnectCore.requestQuMiConnect(context, appid, appsec,chnnelid);
		}

		/**
		 * Passes a null channel, which clears any channel set by an earlier call.
		 */
		public QuMiOfConnect(Context context, String appid, String appsec) {
			
			QuMiConnectCore.requestQuMiConnect(context, appid, appsec,null);
		}


	/**
	 * Returns false in every case, before the background request finishes; queryflg shows the
	 * outcome later.
	 */
	public static boolean ConnectQuMi(Context context, String appid, String appsec, String chnnelid) {
		qumiConnectInstance=new QuMiOfConnect(context, appid, appsec,chnnelid);
		qumiOffers=new QuMiOffers(context);

		return false;
	}
	
	public void showOffers(){
		QuMiOfLog.i("QuMiConnect", "getQumiOffers");		
		QuMiOffers.showOffers() ;		
	}


	public int showpoints( QuMiNotifier quminotifier){
		QuMiOfLog.i("QuMiConnect", "getPoints");
		return QuMiOffers.showpoints(quminotifier);
	}

	public int showpoints(){
		QuMiOfLog.i("QuMiConnect", "getPoints without notifier");
		return QuMiOffers.showpoints();
	}

	public int awardPoints(int amout){
		QuMiOfLog.i("QuMiConnect", "awardPoints");		
		return QuMiOffers.awardQmMiPoints(amout);
	}

	public int spendPoints(int amout){
		QuMiOfLog.i("QuMiConnect", "awardPoints");
		return QuMiOffers.spendQmMiPoints(amout);
	}

	public static boolean ConnectQuMi(Context context, String appid, String appsec) {
		qumiConnectInstance=new QuMiOfConnect(context, appid, appsec);
		qumiOffers=new QuMiOffers(context);

		return false;
	}

	/**
	 * True only after a non-null connect response has been handled on the core's background
	 * thread.
	 */
	public static boolean queryflg() {
		return QuMiConnectCore.toreturn;
	}
	
}
