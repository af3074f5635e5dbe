/*
 * Gathers device, SIM, network and app details into static fields, turns them into a URL query
 * string and sends one connect request on a background thread. requestQuMiConnect stores the app
 * id, secret key and channel first, then builds an instance. The constructor stores the context,
 * runs init to fill the fields and starts the thread. The thread calls getURLParams, which chains
 * getGenericURLParams and getParamsWithoutAppID, then posts to the connect URL and reads update
 * details from the answer. All state is static, so a later requestQuMiConnect overwrites every
 * value the earlier one set.
 */
package com.valvalix.mean;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class QuMiConnectCore
{
	public static final String QUMI_CONNECT = "QuMiConnectCore";
	
	/**
	 * Holds the most recent instance; it is null until the first requestQuMiConnect and is
	 * replaced on each later one.
	 */
	private static QuMiConnectCore qumiConnectCore = null;

	private static QuMiOfURLConnection qumiURLConnection = null;
	
	/**
	 * Set by the constructor; init and getConnectionType both read it, so neither works before an
	 * instance is built.
	 */
	private static Context context = null;
	private String userID = null;
	/**
	 * Set true in init when the telephony device id is empty or all zeros; nothing here resets it
	 * to false.
	 */
	public static boolean tMode = false;
	/**
	 * Filled from the stored install referral preference in init; the shown code only logs it.
	 */
	private String referralURL = null;

	private static String appID;
	private static String secretKey;
	private static String channelID;

	// set once the connect call has been answered
	public static boolean toreturn = false;
	// a newer version of the app, as the connect answer tells it
	public static boolean versionUpdate = false;
	/**
	 * Both stay null unless a connect answer carries them; versionUpdate is true only when both
	 * are present.
	 */
	public static String updateAppName;
	public static String updateUrl;
	
	private static String deviceID;
	private static String androidID;
	/**
	 * Empty until init copies the context's package name into it.
	 */
	private static String clientPackage = "";
	private static String appVersion;
	private static String bannerpkagename;
	private static String deviceType;
	private static String platformName;
	private static String deviceModel;
	private static String deviceManufacturer;
	private static String deviceCountryCode;
	private static String deviceLanguage;
	/**
	 * These optional values default to empty strings, so the length checks in
	 * getParamsWithoutAppID drop their parameters when init cannot fill them.
	 */
	private static String deviceScreenDensity = "";
	private static String deviceScreenLayoutSize = "";
	private static String carrierName = "";
	private static String carrierCountryCode = "";
	private static String mobileCountryCode = "";
	/**
	 * Starts empty, not null; it becomes null only when the telephony service returns no
	 * subscriber id, and the device id is then sent in its place.
	 */
	private static String imsi = "";
	private static String libraryVersion;
	private static String deviceOSVersion;
	private static String connectionType = "";


	//---------------------------------
	// accepts any response from the connect call
	//---------------------------------
	private static boolean handleConnectResponse(String response) {
		try {
			// Only the optional data object is read; without it the update fields keep their old
			// values, and malformed JSON is logged and still counts as answered.
			JSONObject data = new JSONObject(response).optJSONObject("data");
			if (data != null) {
				updateAppName = data.optString("update_app_name", null);
				updateUrl = data.optString("update_url", null);
				versionUpdate = updateAppName != null && updateUrl != null;
			}
		} catch (JSONException e) {
			QuMiLog.e(QUMI_CONNECT, "connect response error: " + e.toString());
		}
		return true;
	} // handleConnectResponse()

	//---------------------------------
	// this method supplies the get method params for the url connection
	//---------------------------------
	public static String getURLParams() {
		// Result is the generic params followed by '&timestamp=<seconds>&verifier=<value>'.
		String returnParams = "";

		returnParams += getGenericURLParams();

		// concat a timestamp and the verifier
		returnParams += "&";
		// Integer division turns milliseconds into seconds, e.g. 1700000000123 ms becomes
		// 1700000000; the same value goes to getVerifier so both parameters match.
		long time = System.currentTimeMillis() / 1000;
		String id = getVerifier(time);

		returnParams += QuMiConstants.QM_TIMESTAMP + "=" + time
				+ "&";
		returnParams += QuMiConstants.QM_VERIFIER + "=" + id;

		return returnParams;
	} // getURLParams()

	//---------------------------------
	// returns the request verifier; currently always empty
	//---------------------------------
	public static String getVerifier(long time) {
		return "";
	} // getVerifier()

	//---------------------------------
	// this method supplies all required GET params for a URLConnection
	//---------------------------------
	public static String getGenericURLParams() {
		// The output ends with '&' after the app id, secret and optional channel, so the device
		// params can be appended directly, e.g. 'app_code=a1&app_secretkey=s1&udid=...'.
		String returnParams = "", separator = "&";

		// mandatory fields
		returnParams += QuMiConstants.QM_APP_ID_NAME + "=" + Uri.encode(appID)
				+ separator;
		returnParams += QuMiConstants.QM_APP_SEC_NAME + "=" + Uri.encode(secretKey)
				+ separator;
		// The channel is sent only when one was given; the three-argument requestQuMiConnect
		// leaves any earlier value in place.
		if (channelID != null)
			returnParams += QuMiConstants.QM_CHANNEL_ID_NAME + "=" + Uri.encode(channelID)
					+ separator;

		returnParams += getParamsWithoutAppID();

		return returnParams;
	} // getGenericURLParams()

	//---------------------------------
	// this method supplies the get method params for the url connection
	//---------------------------------
	private static String getParamsWithoutAppID() {
		String returnParams = "", separator = "&";

		
		// The Android ID, and below a non-null IMSI, are appended as read, without Uri.encode.
		returnParams += QuMiConstants.QM_ANDROID_ID + "="
		+ androidID + separator;
		
		
		// When no subscriber id was read, the imsi parameter repeats the device id.
		if(imsi == null)
			returnParams += QuMiConstants.QM_IMSI+"=" + Uri.encode(deviceID) + separator;
		else
			returnParams += QuMiConstants.QM_IMSI+"=" + imsi + separator;
				
		returnParams += QuMiConstants.QM_DEVICE_ID_NAME + "="
				+ Uri.encode(deviceID) + separator;
		returnParams += QuMiConstants.QM_DEVICE_NAME + "="
				+ Uri.encode(deviceModel) + separator;
		returnParams += QuMiConstants.QM_DEVICE_MANUFACTURER + "="
				+ Uri.encode(deviceManufacturer) + separator;
		returnParams += QuMiConstants.QM_DEVICE_TYPE_NAME + "="
				+ Uri.encode(deviceType) + separator;
		returnParams += QuMiConstants.QM_DEVICE_OS_VERSION_NAME + "="
				+ Uri.encode(deviceOSVersion) + separator;
		returnParams += QuMiConstants.QM_DEVICE_COUNTRY_CODE + "="
				+ Uri.encode(deviceCountryCode) + separator;
		returnParams += QuMiConstants.QM_DEVICE_LANGUAGE + "="
				+ Uri.encode(deviceLanguage) + separator;
		returnParams += QuMiConstants.QM_APP_VERSION_NAME + "="
				+ Uri.encode(appVersion) + separator;
		returnParams += QuMiConstants.QM_BANNERAPP_PACKAGE_NAME + "=" 
		+ Uri.encode(bannerpkagename) + separator;
		returnParams += QuMiConstants.QM_CONNECT_LIBRARY_VERSION_NAME + "="
				+ Uri.encode(libraryVersion) + separator;
		// platform is the last parameter that is always present and has no trailing '&', so each
		// optional block below adds its own separator first.
		returnParams += QuMiConstants.QM_PLATFORM + "=" 
		+ Uri.encode(platformName);
		
		if( carrierName.length() > 0 )
		{
			returnParams += separator;
			returnParams += QuMiConstants.QM_CARRIER_NAME + "="
					+ Uri.encode(carrierName);
		} // if
		
		// Both codes must be non-empty, or neither is sent.
		if( carrierCountryCode.length() > 0 && mobileCountryCode.length() > 0 )
		{
			returnParams += separator;
			returnParams += QuMiConstants.QM_CARRIER_COUNTRY_CODE + "="
					+ Uri.encode(carrierCountryCode);
			returnParams += separator;
			returnParams += QuMiConstants.QM_MOBILE_COUNTRY_CODE + "="
					+ Uri.encode(mobileCountryCode);
		} // if
		
		// Density and layout size are sent together or not at all.
		if( deviceScreenDensity.length() > 0 && deviceScreenLayoutSize.length() > 0 )
		{
			returnParams += separator;
			returnParams += QuMiConstants.QM_DEVICE_SCREEN_DENSITY + "="
					+ Uri.encode(deviceScreenDensity) + separator;
			returnParams += QuMiConstants.QM_DEVICE_SCREEN_LAYOUT_SIZE + "="
					+ Uri.encode(deviceScreenLayoutSize);
		} // if
		
		// Recomputed on each call, so the value reflects the network at request time rather than
		// at init.
		connectionType = getConnectionType();
		
		if( connectionType.length() > 0 )
		{
			returnParams += separator;
			returnParams += QuMiConstants.QM_CONNECTION_TYPE + "="
					+ Uri.encode(connectionType);
		} // if
		
		return returnParams;
	} // getParamsWithoutAppID()


	
	/**
	 * Maps the active network to 'wifi' for Wi-Fi or WiMAX and to 'mobile' for any other type. It
	 * returns '' when there is no active network, no connectivity service, or any exception, such
	 * as a null context before construction.
	 */
	public static String getConnectionType() {
		String connection_type = "";
		
		try
		{
			ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null && connectivity.getActiveNetworkInfo() != null)
			{
				switch(connectivity.getActiveNetworkInfo().getType())
				{
				case ConnectivityManager.TYPE_WIFI:
				case ConnectivityManager.TYPE_WIMAX:
					connection_type = "wifi";
					break;
				default:
					connection_type = "mobile";
					break;
				} // switch
				
				QuMiLog.i(QUMI_CONNECT, "connectivity: " + connectivity.getActiveNetworkInfo().getType());
				QuMiLog.i(QUMI_CONNECT, "connection_type: " + connection_type);
			} // if
		} // try
		catch(Exception e)
		{
			QuMiLog.e(QUMI_CONNECT, "getConnectionType error: " + e.toString());
		} // catch

		return connection_type;
	} // getConnectionType()

	
	/**
	 * Fills the static device and app fields from the context once per construction, before any
	 * params are built. The outer catch only logs, so a failure part-way leaves the later fields
	 * at their defaults or previous values.
	 */
	private void init() {
    PackageManager packageManager = context.getPackageManager();
		try
		{
				androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
				
				appVersion = packageInfo.versionName;
				bannerpkagename = packageInfo.packageName;
				
				deviceType = "android";

				platformName = "android";

				deviceModel = android.os.Build.MODEL;

				deviceManufacturer = android.os.Build.MANUFACTURER;

				deviceOSVersion = android.os.Build.VERSION.RELEASE;

				deviceCountryCode = Locale.getDefault().getCountry();

				deviceLanguage = Locale.getDefault().getLanguage();
				
				libraryVersion = QuMiConstants.QM_LIBRARY_VERSION_NUMBER;
								
				// Mode 0 is MODE_PRIVATE; this store holds the generated device id and the
				// referral URL.
				SharedPreferences settings = context.getSharedPreferences(QuMiConstants.QM_PREFERENCE, 0);
				
				// hardware parameters
				try
				{
							TelephonyManager telephonyManager = (TelephonyManager) context
									.getSystemService(Context.TELEPHONY_SERVICE);
							// Without a telephony service, the carrier fields keep their empty
							// defaults and deviceID keeps its previous value, which is null on a
							// first run.
							if (telephonyManager != null) {
								deviceID = telephonyManager.getDeviceId();
								imsi = telephonyManager.getSubscriberId();
								carrierName = telephonyManager.getNetworkOperatorName();
								carrierCountryCode = telephonyManager.getNetworkCountryIso();
								mobileCountryCode = telephonyManager.getNetworkOperator();								
							} // if
							
							QuMiLog.i(QUMI_CONNECT,"deviceID: " + deviceID);
							
							boolean generateRandomDeviceID = false;
							
							// Null, empty or zero ids ask for a fallback id; a valid id is
							// lowercased.
							if (deviceID == null) {
									generateRandomDeviceID = true;
									QuMiLog.e(QUMI_CONNECT, "Device id is null.");
									
							} else if (deviceID.length() == 0
									|| deviceID.equals("000000000000000")
									|| deviceID.equals("0"))
							{
									generateRandomDeviceID = true;
									QuMiLog.e(QUMI_CONNECT, "Device id is empty or an emulator.");
									
									// this is treated as an emulator
									tMode = true;
							}else{
								deviceID = deviceID.toLowerCase();
							} // else if
							
							QuMiLog.i(QUMI_CONNECT, "ANDROID SDK VERSION: " + android.os.Build.VERSION.SDK);
							
							// On API 9 and above, a hardware serial is tried before an id is
							// generated, and its value is checked with the same rules plus
							// 'unknown'.
							if( generateRandomDeviceID && Integer.parseInt(android.os.Build.VERSION.SDK) >= 9 )
							{
								QuMiLog.i(QUMI_CONNECT, "TRYING TO GET SERIAL OF 2.3+ DEVICE...");
								QuMiHardwareUtil mgr = new QuMiHardwareUtil();
								deviceID = mgr.getSerial();
								
								QuMiLog.i(QUMI_CONNECT, "====================");
								QuMiLog.i(QUMI_CONNECT, "SERIAL: deviceID: [" + deviceID + "]");
								QuMiLog.i(QUMI_CONNECT, "====================");
								// Reset so that only the serial's own checks decide whether an id
								// must be generated.
								generateRandomDeviceID = false;
									
								if (deviceID == null) {
										generateRandomDeviceID = true;
										QuMiLog.e(QUMI_CONNECT, "SERIAL: Device id is null.");
										
								} else if (deviceID.length() == 0
										|| deviceID.equals("000000000000000")
										|| deviceID.equals("0")|| deviceID.equals("unknown"))
								{
										generateRandomDeviceID = true;
										QuMiLog.e(QUMI_CONNECT, "SERIAL: Device id is empty or an emulator.");
										
								}
								else{
									deviceID = deviceID.toLowerCase();
								}
								
								
							} // if
							
			        // If this is running on an emulator; it lacks a device id (IMEI IMSI); generate one and store it.                        
							if(generateRandomDeviceID)
							{ 		   
				        // The generated id is 'EMULATOR' plus 32 random characters, lowercased: 40
				        // characters starting with 'emulator'. It is stored so later runs reuse
				        // the same id.
				        StringBuffer sb=new StringBuffer();
				        sb.append("EMULATOR");
				        
				        String str_value=settings.getString(QuMiConstants.PREF_EMULATOR_DEVICE_ID, null);
				        // A non-empty stored id is reused as it is, without the prefix being added
				        // again.
				        if(str_value==null || str_value.equals(""))
				        {
				        	String temp = "1234567890abcdefghijklmnopqrstuvw";
				        	for(int i=0;i<32;i++){//32 character emulator id
				        		double index = Math.random();
				        		// ii runs from 0 to 99, and ii%30 picks one of the first 30
				        		// characters of temp, so 'u', 'v' and 'w' never appear; e.g. 0.457
				        		// gives 45, and 45%30 = 15 picks 'f'.
				        		int ii = (int)(index*100);
				        		sb.append(temp.charAt(ii%30));
				        	}
				        	deviceID = sb.toString().toLowerCase();
				        	
				        	// store it.
				        	SharedPreferences.Editor PE = settings.edit();
				        	PE.putString(QuMiConstants.PREF_EMULATOR_DEVICE_ID, deviceID);
				        	// commit writes synchronously on the calling thread, which here is the
				        	// thread building the instance.
				        	PE.commit();
				        }
				        else
				          deviceID=str_value;
				      } // if

				} // try
				catch (Exception e)
				{
					QuMiLog.e(QUMI_CONNECT, "Error getting deviceID. e: " + e.toString());

					// Any failure in the device-id steps leaves deviceID null rather than a
					// partial value.
					deviceID = null;
				} // catch
				
				try
				{
					// store values for device_screen_density and device_screen_layout_size
					if (Integer.parseInt(android.os.Build.VERSION.SDK) > 3)
					{
						QuMiDisplayMetricsUtil displayMetrics = new QuMiDisplayMetricsUtil(context);
						deviceScreenDensity = "" + displayMetrics.getScreenDensity();
						deviceScreenLayoutSize = "" + displayMetrics.getScreenLayoutSize();
					} // if
				} // try
				catch (Exception e)
				{
					QuMiLog.e(QUMI_CONNECT, "Error getting screen density/dimensions/layout: " + e.toString());
				} // catch

				// use the stored install referral URL, if present
				String tempReferralURL = settings.getString(QuMiConstants.PREF_REFERRAL_URL, null);
				// An empty stored URL is ignored, leaving referralURL null.
				if (tempReferralURL != null && !tempReferralURL.equals(""))
					referralURL = tempReferralURL;

				// store the package name
				clientPackage = context.getPackageName();

				QuMiLog.i(QUMI_CONNECT, "Metadata successfully loaded");

				QuMiLog.i(QUMI_CONNECT, "APP_ID = [" + appID + "]");
				QuMiLog.i(QUMI_CONNECT, "ANDROID_ID: ["+ androidID + "]");
				QuMiLog.i(QUMI_CONNECT, "CLIENT_PACKAGE = [" + clientPackage + "]");
				QuMiLog.i(QUMI_CONNECT, "deviceID: [" + deviceID + "]");
				QuMiLog.i(QUMI_CONNECT, "deviceName: [" + deviceModel + "]");
				QuMiLog.i(QUMI_CONNECT, "deviceManufacturer: [" + deviceManufacturer + "]");
				QuMiLog.i(QUMI_CONNECT, "deviceType: [" + deviceType + "]");
				QuMiLog.i(QUMI_CONNECT, "libraryVersion: [" + libraryVersion + "]");
				QuMiLog.i(QUMI_CONNECT, "deviceOSVersion: [" + deviceOSVersion + "]");
				QuMiLog.i(QUMI_CONNECT, "COUNTRY_CODE: [" + deviceCountryCode + "]");
				QuMiLog.i(QUMI_CONNECT, "LANGUAGE_CODE: [" + deviceLanguage + "]");
				QuMiLog.i(QUMI_CONNECT, "density: [" + deviceScreenDensity + "]");
				QuMiLog.i(QUMI_CONNECT, "screen_layout: [" + deviceScreenLayoutSize + "]");
				QuMiLog.i(QUMI_CONNECT, "carrier_name: [" + carrierName + "]");
				QuMiLog.i(QUMI_CONNECT, "carrier_country_code: [" + carrierCountryCode + "]");
				QuMiLog.i(QUMI_CONNECT, "mobile_country_code: [" + mobileCountryCode + "]");
				QuMiLog.i(QUMI_CONNECT, "referralURL: [" + referralURL + "]");

				
			
		} // try
		catch (Exception e)
		{
			QuMiLog.e(QUMI_CONNECT, "Error initializing Tapjoy parameters.");
		} // catch
	} // init()
	

	/**
	 * The keys are stored before the constructor runs, because the constructor's thread reads them
	 * when it builds the params.
	 */
	public static void requestQuMiConnect(Context theContext, String appID, String secretKey) {
		QuMiConnectCore.appID = appID;
		QuMiConnectCore.secretKey = secretKey;
		QuMiConnectCore.qumiConnectCore = new QuMiConnectCore(theContext);
	} // requestQuMiConnect()

	/**
	 * Sets channelID before delegating, so passing null clears an earlier channel.
	 */
	public static void requestQuMiConnect(Context theContext, String appID, String secretKey, String channelID) {
		QuMiConnectCore.channelID = channelID;
		requestQuMiConnect(theContext, appID, secretKey);
	} // requestQuMiConnect()
	

	/**
	 * Returns null until requestQuMiConnect has run.
	 */
	public static QuMiConnectCore getInstance() {
		return QuMiConnectCore.qumiConnectCore;
	} // getInstance()
	

	/**
	 * Order matters: the context must be stored before init, and init must finish before the
	 * params are logged and the thread starts.
	 */
	public QuMiConnectCore(Context theContext) {
		QuMiConnectCore.context = theContext;
		QuMiConnectCore.qumiURLConnection = new QuMiOfURLConnection();

		// read the device and application metadata
		init();

		QuMiLog.i(QUMI_CONNECT, "URL parameters: " + getParamsWithoutAppID());

		// The network call runs off the calling thread; its results come back only through the
		// static toreturn, connectflg and update fields.
		new Thread(new Runnable() {
			public void run() {
				QuMiLog.i(QUMI_CONNECT, "starting connect call...");

				String urlParams = getURLParams();

				String response = null;

				String urlID = QuMiConstants.QM_SERVICE_URL + QuMiConstants.QM_CONNECT_URL_PATH;

				response = QuMiOfURLConnection.connectToURL(urlID,
						urlParams);

				// A null response leaves toreturn and connectflg false, so queryflg keeps
				// reporting no connection.
				if (response == null)
					return;
				QuMiConstants.connectflg = true;

				// handleConnectResponse returns true for any non-null answer, so toreturn always
				// becomes true here.
				toreturn = handleConnectResponse(response);
				if (toreturn)
					QuMiLog.i(QUMI_CONNECT,
					 "Successfully connected to qumi.");
			} // run()
		} // Runnable()
		).start(); // new Thread
	} // QuMiConnectCore()

	public static String getClientPackage() {
		return clientPackage;
	} // getClientPackage()
}
