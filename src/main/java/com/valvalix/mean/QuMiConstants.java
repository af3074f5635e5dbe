/*
 * Holds the server URLs, request paths, query parameter names and preference keys the connect code
 * uses, plus one mutable flag. Most paths end in '?' so that parameters can follow directly. The
 * connect URL, for example, is QM_SERVICE_URL + QM_CONNECT_URL_PATH, ending in 'sdk/connect?'.
 */
package com.valvalix.mean;

public class QuMiConstants
{	
	/** QuMi Connect ---------------------------------------------------------------------------------------------*/
	public static final String QM_SERVICE_URL				= "http://api.adsdk.example/api/sdk/";
	
	/**
	 * Sent as the library_version parameter on every connect request.
	 */
	public static final String QM_LIBRARY_VERSION_NUMBER 	= "1.2.1";
	
	public static final String QM_CONNECT_URL_PATH 			= "connect?";
	protected static String QM_INSTALLED_ANNOUNCE_PATH 	= "stat/installed?";
	public static final String QM_GET_AD_URL_PATH 			= "/ad/get?";
	public static final String QM_SHOW_OFFERS_URL_PATH 		= "wallboard?";
	public static final String QM_GET_POINT_PATH	 		= "getpoints";

	/**
	 * Unlike QM_SERVICE_URL, this base has no trailing slash.
	 */
	public static final String QM_BANNER_SERVICE_URL		= "http://api.adsdk.example/api/sdk";
	public static final String QM_BANNER_ACT_ANNOUNCE_PATH	= "stat/actived?";
	public static final String QM_DOWN_ANNOUNCE_PATH		= "downed?";
	public static final String QM_DOWNSUCCESS_ANNOUNCE_PATH	= "stat/Downloaded?";
	public static final String QM_DISP_AD_ANNOUNCE_PATH	= "stat/displayed?";
	protected static final String QM_CLICK_AD_ANNOUNCE_PATH	= "stat/clicked?";
	public static final String QM_USER_ID							= "publisher_user_id";
	
	public static final String EXTRA_DISPLAY_AD_URL				= "DISPLAY_AD_URL";
	public static final String EXTRA_URL_PARAMS					= "URL_PARAMS";
	
	/** QuMi Connect Required Params -----------------------------------------------------------------------------*/
	public static final String QM_APP_ID_NAME						= "app_code";
	/**
	 * 'udid' carries Settings.Secure.ANDROID_ID, while 'imei' carries deviceID, which may be a
	 * telephony id, a serial or a generated 'emulator...' value.
	 */
	public static final String QM_ANDROID_ID						= "udid";
	public static final String QM_DEVICE_ID_NAME 					= "imei";
	public static final String QM_APP_SEC_NAME 						= "app_secretkey";
	public static final String QM_CHANNEL_ID_NAME					= "channel_id";
	public static final String QM_DEVICE_NAME						= "device_name";
	public static final String QM_DEVICE_MANUFACTURER				= "device_manufacturer";
	public static final String QM_DEVICE_TYPE_NAME 					= "device_type";
	public static final String QM_DEVICE_OS_VERSION_NAME			= "os_version";
	public static final String QM_DEVICE_COUNTRY_CODE 				= "country_code";
	public static final String QM_DEVICE_LANGUAGE					= "language_code";
	public static final String QM_CONNECT_LIBRARY_VERSION_NAME 		= "library_version";
	
	/** GENERATED REQUIRED PARAMETERS ------------------------------------------*/
	public static final String QM_TIMESTAMP 							= "timestamp";
	public static final String QM_VERIFIER 							= "verifier";
	public static final String QM_DEVICE_PLATFORM_TYPE		 		= "android";
	
	/** QuMi Connect optional params	 ------------------------------------------*/
	public static final String QM_APP_VERSION_NAME 					= "app_version";
	public static final String QM_BANNERAPP_PACKAGE_NAME 			=  "package_name";
	
	public static final String QM_CARRIER_NAME						= "carrier_name";
	public static final String QM_CARRIER_COUNTRY_CODE				= "carrier_country_code";
	public static final String QM_MOBILE_COUNTRY_CODE				= "mobile_country_code";
	
	public static final String QM_DEVICE_SCREEN_DENSITY				= "screen_density";
	public static final String QM_DEVICE_SCREEN_LAYOUT_SIZE			= "screen_layout_size";
	
	/** QuMi Connect optional params ------------------------------------------*/
	public static final String QM_CONNECTION_TYPE			= "connection_type";
	
	public static final String QM_CURRENCY_ID							= "currency";
	public static final String QM_CURRENCY_MULTIPLIER					= "display_multiplier";
	
	/**
	 * Name of the private preferences file that holds the two PREF_ keys below.
	 */
	public static final String QM_PREFERENCE = "qumiPreferences";
	public static final String PREF_REFERRAL_URL = "InstallReferral";
	/**
	 * Key for the generated 40-character device id, so the id survives restarts.
	 */
	public static final String PREF_EMULATOR_DEVICE_ID = "emulator";
	
	/**
	 * The imsi parameter falls back to the device id when no subscriber id was read.
	 */
	public static final String QM_IMSI = "imsi";
	public static final String QM_PLATFORM	= "platform";
	
	public static final CharSequence TJC_BASE_REDIRECT_DOMAIN ="192.168.188.72";

	/** set once the connect call has had an answer from the server */
	public static boolean connectflg = false;
}
