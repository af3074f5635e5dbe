/*
 * Shows an offer wall in a WebView, lets the page's script start APK downloads, and reports click,
 * download, install and activation events to the server so that a points listener can be credited.
 * onCreate picks the page from the launch extras, registers PackageReceiverTest for package
 * installs and builds either the WebView or a failure text. The page then calls
 * WallBoardJavaScriptInterfaceNow.dispatch, which saves files into a qumi folder on external
 * storage and opens the system installer. Installs and activations are found by an immediate
 * check, by repeating TimerTasks and by the install broadcast, which reads the ad parameters that
 * dispatch stored under the package name. These routes share SharedPreferences files keyed by app
 * name or ad id. Background work reaches the page through loadUrlOnUiThread or runOnUiThread, and
 * posts its toasts and the update prompt through mHandler.
 */
package com.valvalix.mean;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RecentTaskInfo;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity shows one of three screens: a WebView with a spinner, a failure text built in
 * onCreate, or a failure text built by the web client after a load error.
 */
public class QMOfsActivity extends Activity
{

	/**
	 * Static so that the timer tasks and the receiver can push script calls to the page; it is
	 * reassigned each time onCreate takes the network branch.
	 */
	static WebView webView = null;

	/**
	 * Stays null when the activity starts without extras, and onCreate then shows the failure page
	 * instead of loading anything.
	 */
	private String offersURL = null;

	/**
	 * Drives the back key. 0 means no page has finished loading yet, 1 means the list or failure
	 * page, and 2 is set by every finished page load.
	 */
	private int currentPage = 0;

	private String clientPackage = "";

	/**
	 * Query string passed in by the caller; onCreate appends publisher_user_id to it before
	 * building the wall URL.
	 */
	private String urlParams = "";

	/**
	 * Appended as the publisher_user_id value in onCreate, which reads it before anything else in
	 * this class assigns it.
	 */
	private String userID = "";

	final String TAPJOY_OFFERS = "QMOffers";

	/**
	 * True when the activity was opened with a direct ad URL. In that mode, opening a link outside
	 * the redirect domain also closes the activity.
	 */
	private boolean skipOfferWall = false;

	/**
	 * Created only on the network branch of onCreate; the web client shows it when a page starts
	 * and hides it when the page finishes.
	 */
	private ProgressBar progressBar;
	
	final String LUYI = "devqmofferswebview";
	
	//更新应用
	Handler mHandler = new Handler();
	/**
	 * mHandler is built during field initialisation on the UI thread, so the Runnables posted to
	 * it run there. This one shows the update prompt for the name and URL kept in QuMiConnectCore,
	 * and onCreate posts it after a 5 second delay.
	 */
	final Runnable mUpdateApp = new Runnable(){
		public void run()
		{
			QuMiOfLog.i("now", "deal with update");
			QuMiOfLog.e("test", "" + QuMiConnectCore.updateAppName);
			QuMiOfLog.e("test", "" + QuMiConnectCore.updateUrl);
			downFrUrl(QuMiConnectCore.updateAppName,QuMiConnectCore.updateUrl);	
		}
	};
	/**
	 * Posted through mHandler from the download thread, because a Toast has to be shown from the
	 * UI thread.
	 */
	final Runnable mMakeNotice = new Runnable(){
		public void run()
		{
			Toast.makeText(getApplicationContext(),"已经开始下载", Toast.LENGTH_SHORT).show();
		}
	};
	/**
	 * Shown when dispatch finds a partial file whose download started less than 50 seconds ago, so
	 * no second download starts.
	 */
	final Runnable mDuplicateDownload = new Runnable(){
		public void run()
		{
			Toast.makeText(getApplicationContext(),"该应用已经在下载中，不需重复下载", Toast.LENGTH_SHORT).show();
		}
	};
	/**
	 * Shown when dispatch finds the package already installed, just before it launches that app.
	 */
	final Runnable mInstalledApp = new Runnable(){
		public void run()
		{
			Toast.makeText(getApplicationContext(),"该应用已经安装过", Toast.LENGTH_SHORT).show();
		}
	};
	
	//activity启动函数
	public void onCreate(Bundle savedInstanceState)
	{

		// The extras choose the mode. DISPLAY_AD_URL opens that address directly; otherwise
		// URL_PARAMS is turned into a query on the wall endpoint.
		Bundle extras = this.getIntent().getExtras();

		if (extras != null)
		{
			if (extras.getString("DISPLAY_AD_URL") != null)
			{

				// Direct-ad mode: the given URL is used as it is, and skipOfferWall makes external
				// links end the activity.
				skipOfferWall = true;
				offersURL = extras.getString("DISPLAY_AD_URL");

			}
			else
			{
				skipOfferWall = false;
				urlParams = extras.getString("URL_PARAMS");
				// Example: with URL_PARAMS "a=1" and userID "", urlParams becomes
				// "a=1&publisher_user_id=".
				this.urlParams += "&publisher_user_id=" + userID;
				QuMiOfLog.i(TAPJOY_OFFERS, "urlParams: [" + urlParams + "]");

				// The wall address is the fixed endpoint followed by urlParams, so the query ends
				// with the publisher_user_id pair added above.
				offersURL = "http://exp.qumi.com/api/sdk/wallboard?" + this.urlParams;
			}

		}
		else
		{

			// Nothing is set here, so offersURL stays null and the check below sends control to
			// the failure page.
			QuMiOfLog.e(TAPJOY_OFFERS, "qumi offers data initialization fail.");
		}

		// Need to replace any spaces in the
		// URL with %20 for proper display on android
		if (offersURL != null)
			offersURL = offersURL.replaceAll(" ", "%20");

		// Taken from QuMiConnectCore, which has to be set up before this activity starts; here the
		// value is only logged.
		clientPackage = QuMiConnectCore.getClientPackage();

		QuMiOfLog.e(TAPJOY_OFFERS, "clientPackage: [" + clientPackage + "]");
		QuMiOfLog.e(TAPJOY_OFFERS, "clientPackage: [" + clientPackage + "]");
		QuMiOfLog.e(TAPJOY_OFFERS, "clientPackage: [" + clientPackage + "]");
		// requestWindowFeature comes after super.onCreate and before either branch calls
		// setContentView, which is the order Android requires for window features.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); //无标题
		
		// Registered before the network check, so both branches have a receiver and onDestroy can
		// always unregister it. PACKAGE_ADDED broadcasts carry a package: URI, so the filter needs
		// the "package" data scheme or it matches nothing.
		packageReceiver = new PackageReceiverTest();
        IntentFilter mFilter = new IntentFilter("android.intent.action.PACKAGE_ADDED");  
        mFilter.addDataScheme("package");
        registerReceiver(packageReceiver,mFilter);
		//判断网络链接(无页面地址时同样显示失败页)
		if (QuMiConstants.connectflg && offersURL != null)
		{
			//网络正常
			QuMiOfLog.i("net", "right");
			// Network branch: a RelativeLayout holds the full-size WebView with the spinner
			// centred above it.
			RelativeLayout layout = new RelativeLayout(this);
			
			//outlet WebView
			webView = new WebView(this);		
			// QMWebViewClient handles the spinner, load errors and link routing; the default
			// WebChromeClient lets the page's script dialogs and progress reach the view.
			webView.setWebViewClient(new QMWebViewClient());
			webView.setWebChromeClient(new WebChromeClient());
			webView.setVerticalScrollBarEnabled(false); //no scroll
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			// LOAD_CACHE_ELSE_NETWORK uses a cached copy even if it has expired and goes to the
			// network only on a cache miss.
			webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			
			progressBar = new ProgressBar(this, null,
					android.R.attr.progressBarStyleLarge);
			progressBar.setVisibility(View.VISIBLE);
			LayoutParams layoutParams = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			progressBar.setLayoutParams(layoutParams);
			
			//控件加入框,layout
			layout.addView(webView,-1,-1);
			// Added after the WebView (-1, -1 is MATCH_PARENT for both sizes), so the spinner is
			// drawn on top of the page.
			layout.addView(progressBar);
			
			setContentView(layout); //setUp
			
			//以下为初始化webView值，加入自有的js接口
			QuMiEarnPointsNotify = QuMiOffers.quMiEarnPointsNotify;
			// The points listener is copied from QuMiOffers just before this; only this branch
			// sets it, so on the failure page it stays null. Page script calls this object as
			// wallboard.dispatch(action, params).
			webView.addJavascriptInterface(
					new WallBoardJavaScriptInterfaceNow(), "wallboard");
			
			//版本检查
			if (QuMiConnectCore.versionUpdate) {
				// Update check. It runs only when QuMiConnectCore has flagged a newer version, and
				// its timing depends on when the user last pressed "later".
				QuMiOfLog.i("adview", "versionUpdate=true");
				SharedPreferencesHelper spversioncheck = new SharedPreferencesHelper(QMOfsActivity.this,"qumiVerCheck");
				// Reads the time stored by writeTimeCache under the update app's name, that is,
				// the moment the user last declined this update.
				long updateAppCheckTime = spversioncheck.getLong(""+QuMiConnectCore.updateAppName);
				QuMiOfLog.i("1","==================");
				QuMiOfLog.e("时间","检查到的上次保存时间为:"+updateAppCheckTime);
				QuMiOfLog.e("时间","当前系统时间为:"+ System.currentTimeMillis());
				QuMiOfLog.e("时间差","时间差为:"+ (System.currentTimeMillis()-updateAppCheckTime)+"毫秒");
				QuMiOfLog.i("1","==================");
				QuMiOfLog.i("1","==================");
				QuMiOfLog.i("1","==================");
				QuMiOfLog.i("1","==================");
				// This second read, with Integer.MAX_VALUE as its default, only feeds the log
				// below and does not affect the decision.
				SharedPreferences sp = this.getSharedPreferences("qumiVerCheck",
						MODE_PRIVATE);
				QuMiOfLog.i("test","updateAppName ========"+QuMiConnectCore.updateAppName);
				long total1 = sp.getLong(""+QuMiConnectCore.updateAppName, Integer.MAX_VALUE);
				QuMiOfLog.i("total1","total1 = "+total1);
				QuMiOfLog.i("1","==================");
				QuMiOfLog.i("1","==================");
				QuMiOfLog.i("1","==================");

				// 432000000 ms is 5 days. Example: if the user declined 3 days ago the prompt is
				// skipped, and if 6 days ago it is shown.
				if (System.currentTimeMillis() - updateAppCheckTime > 432000000) {
					/* 距上次版本检查记录的时间超过5天时 */
					new Thread(new Runnable() { // 弹出应用升级的动作放到别的线程
						// Runs off the UI thread so the 5 second wait does not block onCreate; the
						// prompt itself is then posted back through mHandler.
						public void run() {
							try {
								Thread.sleep(5000); // 等待5秒后启动检测
								// 发送消息给主线程
								mHandler.post(mUpdateApp);
							} catch (InterruptedException e) {
								// Restores the interrupt flag; in that case the prompt is not
								// posted.
								Thread.currentThread().interrupt();
							}
						}
					}).start();
				}
			} else {
				QuMiOfLog.i("adview", "versionUpdate=false");
			}
			// 跳转到相应的页面
			webView.loadUrl(offersURL);
			QuMiOfLog.i(TAPJOY_OFFERS, "Opening URL = [" + offersURL + "]");

		}
		else
		{
			// Failure branch, used when there is no network flag or no URL. currentPage 1 makes
			// the first back press finish the activity, and no WebView is created here.
			QuMiOfLog.i("net", "error");
			//网络异常
			currentPage = 1;
			RelativeLayout layout = new RelativeLayout(this);

			TextView mTextView = new TextView(this);
			mTextView.setText("连接失败,请检查网络或返回重试");
			LayoutParams textParams1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); 
			textParams1.addRule(RelativeLayout.CENTER_IN_PARENT);
			layout.addView(mTextView,textParams1);
			layout.setBackgroundColor(Color.WHITE);
			setContentView(layout);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		QuMiOfLog.i("will", "now destroy");
		// Matches the registerReceiver call in onCreate, which runs on both branches.
		unregisterReceiver(packageReceiver);
		QuMiOfLog.i("will", "now destroy");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the back key is handled here; every other key gets the default handling.
		if (keyCode != KeyEvent.KEYCODE_BACK)
			return super.onKeyDown(keyCode, event);

		// Back on the list or failure page closes the activity. Back on a loaded page steps the
		// WebView back and sets currentPage to 1, and the next finished load sets it to 2 again.
		if (currentPage == 1)
		{
			QuMiOfLog.i("page", "currentPage = "+currentPage);
			QMOfsActivity.this.finish();
		}
		else if (currentPage == 2)
		{
			QuMiOfLog.i("page", "currentPage = "+currentPage);
			currentPage = 1;
			webView.goBack();
		}
		else
		{
			// Reached when currentPage is still 0 because no page has finished loading; the key
			// still steps back in history.
			QuMiOfLog.i("error", "there might be some errors, currentPage = "+currentPage);
			webView.goBack();
		}
		return true;
	}

	/**
	 * Shows the spinner while pages load, replaces the screen on errors, and decides which links
	 * stay inside the WebView.
	 */
	private class QMWebViewClient extends WebViewClient
	{
		
		public void onPageStarted(WebView view, String url,
				Bitmap favicon)
		{

			// bringToFront keeps the spinner above the WebView each time a new page starts.
			progressBar.setVisibility(View.VISIBLE);
			progressBar.bringToFront();

		}

		
		/**
		 * Replaces the whole content view with a text page, so the WebView is no longer on screen,
		 * and back-key handling then follows whatever currentPage already holds.
		 */
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl)
		{
			Log.i("error", "error occured loading url");
			RelativeLayout layout = new RelativeLayout(QMOfsActivity.this);

			TextView mTextView = new TextView(QMOfsActivity.this);
			mTextView.setText("***连接失败,请检查网络或返回重试***");
			LayoutParams textParams1 = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			textParams1.addRule(RelativeLayout.CENTER_IN_PARENT);
			layout.addView(mTextView, textParams1);
			layout.setBackgroundColor(Color.WHITE);

			QMOfsActivity.this.setContentView(layout);

		}

		
		/**
		 * Every completed load, including one reached by going back, marks the screen as a loaded
		 * page (2).
		 */
		public void onPageFinished(WebView view, String url)
		{
			currentPage = 2;
			progressBar.setVisibility(View.GONE);
		}


		/**
		 * Always returns true, so the WebView never loads a link on its own. Redirect-domain links
		 * are loaded into it explicitly, and any other link goes to an external viewer.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			QuMiOfLog.i(TAPJOY_OFFERS, "URL = [" + url + "]");
			
			QuMiOfLog.i(LUYI,"shouldoverrideurlloading");
			// Exact host match. A subdomain or a different port host does not match and is opened
			// outside.
			if (QuMiConstants.TJC_BASE_REDIRECT_DOMAIN.toString().equals(Uri.parse(url).getHost()))
			{
				QuMiOfLog.e(LUYI,"shouldoverrideurlloading123456789aaaaaaaaaaaaaaaaaaaaaaa");
				QuMiOfLog.i(TAPJOY_OFFERS, "Open redirecting URL = [" + url
						+ "]");
				view.loadUrl(url);
			}
			else
			{
				QuMiOfLog.e(LUYI,"shouldoverrideurlloading222222222222aaaaaaaaaaaaaaaaaaaaaaaa");
				QuMiOfLog.i(TAPJOY_OFFERS, "Opening URL in new browser = [" + url
						+ "]");
				// ACTION_VIEW hands the URL to whatever app the system picks for it, usually a
				// browser.
				Intent intent = new Intent("android.intent.action.VIEW", Uri
						.parse(url));
				QMOfsActivity.this.startActivity(intent);
				QuMiOfLog.i(TAPJOY_OFFERS, "skipOfferWall: " + skipOfferWall);
				// In direct-ad mode the activity closes once the external viewer has been started.
				if (skipOfferWall)
				{
					QMOfsActivity.this.finish();
				}
			}
			return true;
		}

	}
	


	/**
	 *  版本检查点击是否更新的表示<br>
	 */
	private void downFrUrl(final String updateAppName,final String updateUrl)
	{
		QuMiOfLog.i("1111111","=========================");
		QuMiOfLog.e("downFrUrl", ""+updateAppName);
		QuMiOfLog.e("downFrUrl", ""+updateUrl);
		QuMiOfLog.i("1111111","=========================");
				
		// The name check keeps the saved file inside the qumi folder; a null URL or a rejected
		// name shows no dialog at all.
		if (updateUrl != null && isApkNameInDir(updateAppName))
		{
			// The positive button downloads and then installs. The negative button records the
			// current time, which keeps the prompt away for the next 5 days.
			Dialog dialog = new AlertDialog.Builder(QMOfsActivity.this)
			.setTitle("应用"+updateAppName+"有新版本")
			.setMessage("点确定更新:"+updateAppName+"!")
				.setPositiveButton("确定", new DialogInterface.OnClickListener()
				{
					private ProgressDialog pBar;
		
					public void onClick(DialogInterface dialog, int which)
					{
		
						pBar = new ProgressDialog(QMOfsActivity.this);
						pBar.setTitle("正在下载");
						pBar.setMessage("请稍候...");
						pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						// A button with a null Message only dismisses the dialog; the download
						// thread keeps running and later cancels the dialog itself.
						pBar.setButton("点击隐藏下载窗口",(Message) null);
						downFile(updateUrl);
					}
		
							/**
							 * 在新线程中下载更新包，完成后启动安装
							 */
							void downFile(final String url)
							{
								// The dialog is shown before the thread starts; the thread cancels
								// it when it succeeds or fails.
								pBar.show();
								new Thread()
								{
									public void run()
									{
		
										HttpClient client = new DefaultHttpClient();
										HttpGet get = new HttpGet(url);
										HttpResponse response;
										try
										{
											response = client.execute(get);
											// A non-200 reply becomes an IOException, so an error
											// page is never saved as an APK.
											if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
												throw new IOException("download answered " + response.getStatusLine());
											HttpEntity entity = response.getEntity();
											long length = entity.getContentLength();
											InputStream is = entity.getContent();
											FileOutputStream fileOutputStream = null;
											if (is != null)
											{
		
												// The same path that installApk opens. The qumi
												// folder is created only when the target file is
												// missing, and an existing file is overwritten.
												File file = new File(Environment.getExternalStorageDirectory(), "/qumi/" + updateAppName + ".apk");
												if (!file.exists()) 
												{
														File file1 = new File(Environment.getExternalStorageDirectory(), "/qumi");
														file1.mkdirs();
												}
												
												fileOutputStream = new FileOutputStream(file);
		
												byte[] buf = new byte[1024];
												int ch = -1;
												int count = 0;
												// Copies in 1024-byte chunks until read returns -1
												// at the end of the stream.
												while ((ch = is.read(buf)) != -1)
												{
													fileOutputStream.write(buf, 0, ch);
													count += ch;
												}
											}
		
											fileOutputStream.flush();
											fileOutputStream.close();
		
											pBar.cancel();
											// The installer starts only after the stream has been
											// flushed and closed, so it sees the complete file.
											installApk();
		
										}
										catch (ClientProtocolException e)
										{
											// A failed download stores no time, so the next
											// onCreate offers the update again after its 5 second
											// delay.
											pBar.cancel();
											Log.e("下载出错", "服务器错误");
										}
										catch (IOException e)
										{
											pBar.cancel();
											Log.e("下载出错", "下载出错");
										}
		
									};
								}.start();
							}

				/**
				 * 安装APK
				 */
				private void installApk()
				{
					// Opens the system package installer for the file just saved.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "/qumi/" + updateAppName + ".apk")), "application/vnd.android.package-archive"); //安装文件
					startActivity(intent);
				}		
			}).setNegativeButton("稍后提醒", new DialogInterface.OnClickListener() {
							
							// Writing the time here is what the 5-day comparison in onCreate
							// reads, keyed by the same update app name.
							public void onClick(DialogInterface dialog, int whichButton) {
								
								QuMiOfLog.i("downFrUrl", "cancel ="+updateAppName);
								writeTimeCache(updateAppName);				
								
								QuMiOfLog.i("版本检查", "用户取消下载");
							}
										
							/**
							 * 记录用户取消更新的时间
							 */
							private void writeTimeCache(String updateAppName) {
								QuMiOfLog.i("curDate", "当前时间秒数 = "+System.currentTimeMillis());
								SharedPreferencesHelper spversioncheck = new SharedPreferencesHelper(QMOfsActivity.this,"qumiVerCheck");
								// Stores the current time in milliseconds under the app name in
								// the qumiVerCheck preferences.
								spversioncheck.putLong(""+updateAppName, System.currentTimeMillis());
							}
							
						}).create();
						
						// The dialog is built and shown on the UI thread, because mUpdateApp runs
						// through mHandler.
						dialog.show();
		}
	}

	/**
	 * WebView 的方法只能在 UI 线程调用: js 接口、下载和定时检查的线程经此加载
	 */
	static void loadUrlOnUiThread(final WebView view, final String url)
	{
		((Activity) view.getContext()).runOnUiThread(new Runnable()
		{
			// The cast relies on the WebView having been built with an Activity as its context, as
			// onCreate does with this.
			public void run()
			{
				view.loadUrl(url);
			}
		});
	}

	/**
	 * Resolves both paths to canonical form and accepts the name only if the APK lands directly
	 * under the qumi folder or below it. Example: "game" gives .../qumi/game.apk and passes;
	 * "../game" resolves to .../game.apk and fails.
	 */
	private static boolean isApkNameInDir(String appName)
	{
		try
		{
			File dir = new File(Environment.getExternalStorageDirectory(), "/qumi").getCanonicalFile();
			File file = new File(Environment.getExternalStorageDirectory(), "/qumi/" + appName + ".apk").getCanonicalFile();
			// Appending the separator stops a sibling folder such as .../qumi2 from passing as a
			// path inside .../qumi.
			return file.getPath().startsWith(dir.getPath() + File.separator);
		}
		catch (IOException e)
		{
			// A path that cannot be resolved counts as unusable, so callers skip the download or
			// the file check.
			return false;
		}
	}

	/**
	 * Bridge object exposed to page script as "wallboard". Its fields hold the values of the most
	 * recent "download" action, which openApk and anAppAct read later.
	 */
	protected class WallBoardJavaScriptInterfaceNow
	{
		Timer timer4;
		
		final String luyiInterface = "WallBoardJavaScriptInterfaceNow";

		ProgressDialog pBar = null;

		/**
		 * Set only after isApkNameInDir accepts it, and used as the file name of the APK under the
		 * qumi folder.
		 */
		private String appName2 = "";

		private String mAppId = "";

		private int mPoint = 0;

		private String mPackage_name = "";

		private int installPoint = 0;

		private int activePoint = 0;

		/**
		 * Page script calls this on the WebView's bridge thread rather than the UI thread, which
		 * is why page updates go through loadUrlOnUiThread or runOnUiThread. It returns a JSON
		 * string only for "checkstate" and null for every other action.
		 */
		public String dispatch(String action, String params)
		{
			
			QuMiOfLog.i(luyiInterface,"-------------action judge process-------------");
			QuMiOfLog.i("JS:" + action, "Params:" + params);
			QuMiOfLog.i(luyiInterface,"action="+action);
			QuMiOfLog.i(luyiInterface,"-------------action judge process-------------");
			// String.valueOf turns a null action into "null", so a null action matches nothing and
			// falls to the last branch.
			if (String.valueOf(action).equalsIgnoreCase("download"))
			{
				
				QuMiOfLog.i(luyiInterface,"======================download=============== ");
				QuMiOfLog.i(luyiInterface,"======================download=============== ");
				QuMiOfLog.i(luyiInterface,"action= "+action);
				QuMiOfLog.i(luyiInterface,"params "+params);
				QuMiOfLog.i(luyiInterface,"======================download=============== ");
				QuMiOfLog.i(luyiInterface,"======================download=============== ");
				try
				{
					// steps_point holds a JSON object encoded as a string, for example
					// "{\"install\":5,\"active\":[3]}", so it is read with getString and then
					// parsed again.
					JSONObject jb = new JSONObject(params);
					JSONObject jbpoint = new JSONObject(jb.getString("steps_point"));
					QuMiOfLog.e(luyiInterface,"jb= "+jb);
					QuMiOfLog.e(luyiInterface,"jbpoint= "+jbpoint);
					String downUrl = jb.getString("download_url");
					String appNameParam = jb.getString("app_name");
					// The name is checked before any field or preference is written, so a rejected
					// name leaves the earlier values untouched.
					if (!isApkNameInDir(appNameParam))
					{
						QuMiOfLog.i(luyiInterface, "app_name not usable as file name: " + appNameParam);
						return null;
					}
					appName2 = appNameParam;
					mPackage_name = jb.getString("package_name");
					mAppId = jb.getString("ad_id");
					mPoint = jb.getInt("point");
					installPoint = jbpoint.getInt("install");
					JSONArray jarr = jbpoint.getJSONArray("active");
					QuMiOfLog.i("jarr", "jarr = "+jarr);
					// Only the first entry of the active array is used as the activation points.
					activePoint = jarr.getInt(0);
					QuMiOfLog.i("jarr", "activePoint = "+activePoint);
					int pageLev = jb.getInt("page_level");
					QuMiOfLog.i("pageLev", "pageLev = "+pageLev);
					
					// The click is reported only from the first page level, on its own thread, so
					// the bridge call is not held up by the request.
					if (pageLev == 1)
					{
						QuMiOfLog.i("first page", "announce to server");
						new Thread(new Runnable()
						{

							public void run()
							{

								QuMiOfLog.i("click", "start active click");

								String connectURLParams = QuMiConnectCore.getURLParams();
								connectURLParams += "&" + "ad_id=" + mAppId + "&";

								String result = QuMiOfURLConnection.connectToURL("http://exp.qumi.com/api/sdk/wallboard/stat/clicked?", connectURLParams);

								QuMiOfLog.i("click", "request url = " + "http://exp.qumi.com/api/sdk/wallboard/stat/clicked?" + connectURLParams);

								QuMiOfLog.i("click", "result = " + result);

							}
						}).start();
					}
					else {
						QuMiOfLog.i("inner page", "no need to announce to server");
					}
					
					// The raw params are stored under the package name; PackageReceiverTest reads
					// them back when that package is installed.
					SharedPreferencesHelper adcache = new SharedPreferencesHelper(QMOfsActivity.this, "qumiads");
					adcache.putValue(mPackage_name, params);
					
					//下载应用的参数
					QuMiOfLog.i("下载参数", "--------------------------------------");
					QuMiOfLog.i("point", "point = "+mPoint);
					QuMiOfLog.i("mPackage_name","package_name = "+ mPackage_name);
					QuMiOfLog.i("appName2","app_name = "+appName2);
					QuMiOfLog.i("mAppId", "ad_id = "+mAppId);		
					QuMiOfLog.i(luyiInterface, "downUrl= "+downUrl);
					QuMiOfLog.i("下载参数", "--------------------------------------");
					
					QuMiOfLog.i("mPackage_name", "下载前，检查是否已经安装，被检查的包 mPackage_name = "+mPackage_name);
					// Besides returning the answer, checkExists already pushes updateState(id, 1)
					// to the page when the package is installed.
					boolean checkExistbeD = checkExists(mPackage_name, mAppId);
					QuMiOfLog.i("checkExistbeD", "下载前，检查是否已经安装检查结果 = "+checkExistbeD);
					
					// Set to 3 when the package is installed and to 1 when it is not.
					int installState = 0;
					if (checkExistbeD)
					{
						installState = 3;
						QuMiOfLog.i("安装检查", "安装过");
					}
					else
					{
						installState = 1;
						QuMiOfLog.i("安装检查", "没安装过");
					}
					
					if (installState == 0)
					{
						QuMiOfLog.i("0000", "0000");
						downFile(downUrl, mAppId, appName2, mPoint, mPackage_name, installPoint, activePoint);
					}
					else if (installState == 1)
					{
						QuMiOfLog.i("1111", "没安装过");
						// fileexist also repeats the name check, so the answer is true only for an
						// accepted name whose APK is on disk.
						if (!fileexist(appName2))
						{
							QuMiOfLog.i("文件存在检查", "文件不存在，重新下载");
							downFile(downUrl, mAppId, appName2, mPoint, mPackage_name, installPoint, activePoint);
						}
						else
						{
							QuMiOfLog.i("文件存在检查", "文件存在，进行判断");
							//检查下载成功时间
							SharedPreferencesHelper apptime = new SharedPreferencesHelper(QMOfsActivity.this, "qumiAppStats");
							//检查上次下载完成时间
							long lastdfTime = apptime.getLong(appName2 + "dFinishTime");
							long lastdsTime = apptime.getLong(appName2 + "dStart");
							QuMiOfLog.i("上次下载完成时间为", "app:" + appName2 + "的上次下载完成时间为 " + lastdfTime);

							//从未成功下载过
							if (lastdfTime == SharedPreferencesHelper.NO_LONG_VALUE)
							{
								QuMiOfLog.i("下载未完成过", "下载未完成过");
								// 2 * 25 * 1000 = 50000 ms. Example: a download started 60 s ago
								// is assumed to have failed and starts again, while one started 20
								// s ago only shows the duplicate toast.
								if ((System.currentTimeMillis() - lastdsTime) > 2 * 25 * 1000)
								{
									QuMiOfLog.i("超过时间", "上次开始下载时间距离现在超过50秒，即将重新下载");
									QuMiOfLog.i("当前系统时间", "当前系统时间 = " + System.currentTimeMillis());
									QuMiOfLog.i("上次下载开始时间", "上次下载开始时间 =" + lastdsTime);
									QuMiOfLog.i("时间差", "时间差为: " + (System.currentTimeMillis() - lastdsTime));
									downFile(downUrl, mAppId, appName2, mPoint, mPackage_name, installPoint, activePoint);
								}
								else
								{	
									mHandler.post(mDuplicateDownload);
								}								
							}
							//成功下载过，开始安装
							else
							{
								// A local Timer that hides the field of the same name. It is
								// cancelled when the package is already installed and otherwise
								// drives the polling task below.
								Timer timer4 = new Timer();
								QuMiOfLog.i("openApk", "openApk将要打开进行安装");
								// The installer opens first; the check right after it usually
								// finds the package not yet installed, which leads to polling.
								openApk();
								QuMiOfLog.i("临时","mappNamed = "+appName2);
								QuMiOfLog.i("临时","mPackagenamed ="+mPackage_name);
								if (checkExists(mPackage_name, mAppId))
								{
									QuMiOfLog.i("announceInstalledT", "start to announceInstalledT");
									
									if (webView != null)
									{
										loadUrlOnUiThread(webView, "javascript:updateState("+mAppId+", 1)");
										QuMiOfLog.i("即将通知服务器更改状态", "直接打开通知服务器更改应用按钮状态"+mAppId);
									}
									SharedPreferencesHelper appinscb = new SharedPreferencesHelper(QMOfsActivity.this, "qumiinsan");
									String tempStrInsAn = appinscb.getValue(mAppId+"anins");
									// The anins flag is "1" only after the server accepted an
									// install report, so at most one successful report is sent per
									// ad id. This call runs synchronously on the bridge thread.
									if (tempStrInsAn == null)
									{
										QuMiOfLog.i("equal","equal 安装检查字符串检查  null");
										announceInstalledT(mAppId, appName2, installPoint);	
									}
									else if (tempStrInsAn.equalsIgnoreCase("1"))
									{
										QuMiOfLog.i("equal","equal 安装检查字符串检查 通知已经发送过");
									}
									QuMiOfLog.i("dev", "即将取消timer4");
									timer4.cancel();
								}
								else
								{
									QuMiOfLog.i("announceInstalledT", "not exist no need to announceInstalledT");
									// First check after 5 s, then one every 20 s, until the task
									// or something else cancels timer4.
									timer4.schedule(new InstallApkChecka(QMOfsActivity.this, mPackage_name, mAppId, installPoint, timer4), 5000, 2 * 10 * 1000);
								}
							}
						}
					}
					else
					{
						QuMiOfLog.i("3333", "安装过");
						// Installed already: the toast and the app launch come first, then the
						// activation report below if the throttle allows it.
						mHandler.post(mInstalledApp);
						QuMiOfLog.i("3333", "即将打开app:"+mPackage_name);
						runApp(mPackage_name);
						// qumiactan holds, per ad id, id+"actcount" (how many activations the
						// server accepted) and id+"acttime" (when the last report was sent).
						SharedPreferencesHelper appactc = new SharedPreferencesHelper(QMOfsActivity.this, "qumiactan");
						int actcount = appactc.getInt(mAppId+"actcount");
						long acttime = appactc.getLong(mAppId+"acttime");
						QuMiOfLog.i("actcount", "actcount = "+actcount);
						QuMiOfLog.i("acttime", "acttime = "+acttime);
						QuMiOfLog.i("时间差", "间隔 = "+(System.currentTimeMillis() - acttime));
						
						if (webView != null)
						{
							loadUrlOnUiThread(webView, "javascript:updateState("+mAppId+", 1)");
							QuMiOfLog.i("即将通知服务器更改状态", "直接打开通知服务器更改应用按钮状态"+mAppId);
						}
						// Activation reports are throttled to one per 10 s. The time is stored
						// before the request goes out, so a second tap 4 s later sends nothing
						// even if the first request has not returned yet.
						if ((System.currentTimeMillis() - acttime) >= 10000)
						{						
							QuMiOfLog.i("直接运行应用 激活发送", "距离上次激活发送时间大于10秒，发送激活通知");
							SharedPreferencesHelper appactcd3 = new SharedPreferencesHelper(QMOfsActivity.this, "qumiactan");
							appactcd3.putLong(mAppId+"acttime", System.currentTimeMillis());
							anAppAct(actcount);
						}
						else
						{
							Log.i("激活", "时间小于10秒");
						}
					}

				}
				catch (JSONException e)
				{
					// A missing key ends the action here. Fields assigned before the missing key
					// keep their new values, and the ones after it keep the values from the
					// previous ad.
					Log.i("download解析", "json错误");
				}
			}
			else if (String.valueOf(action).equalsIgnoreCase("backPage1"))
			{
				
				QuMiOfLog.e("JS:" + action, "Params:" + params);
				QuMiOfLog.i("JS:" + action, "Params:" + params);
				QuMiOfLog.i("", "");
				// Closes the wall at once, whatever the params say.
				QMOfsActivity.this.finish();
			}
			else if (String.valueOf(action).equalsIgnoreCase("checkstate"))
			{
					
				// params is an object whose values are JSON strings, each with package_name, ad_id
				// and app_name. The reply maps every ad_id to that entry with a "state" added.
				JSONObject returnjsonObject = new JSONObject();
				JSONObject jsonTemp;
				try 
				{
					JSONObject mjsonObject = new JSONObject(params);
					for (Iterator<String> iter = mjsonObject.keys(); iter.hasNext();) 
					{
						String key = iter.next();
						jsonTemp = new JSONObject(mjsonObject.getString(key));
						String checkPackageName = (String)jsonTemp.get("package_name");
						String adIdTemp = ""+jsonTemp.get("ad_id");
						String tempAppName = (String)jsonTemp.get("app_name");
						PackageInfo packageInfo = null;
				        try {
				            packageInfo = getPackageManager().getPackageInfo(checkPackageName, 0);
				        } catch (NameNotFoundException e) {
				        }
				        // States: "1" installed; "0" no file, or an unfinished download that
				        // started more than 50 s ago; "3" an unfinished download that started
				        // within 50 s; "2" a finished download that is not installed.
				        if (packageInfo != null) {
				        	jsonTemp.put("state", "1");
				        	returnjsonObject.put(""+adIdTemp, jsonTemp);
				      
				        }
				        else {
				        	if (!fileexist(tempAppName))//不存在
				        	{
								jsonTemp.put("state", "0");
								returnjsonObject.put(""+adIdTemp, jsonTemp);
					    	}
					    	else
					    	{
					    		//存在的话，检查下载的时间
					    		SharedPreferencesHelper apptime = new SharedPreferencesHelper(QMOfsActivity.this, "qumiAppStats");
								//检查上次下载完成时间
								long lastdfTime = apptime.getLong(tempAppName + "dFinishTime");
								long lastdsTime = apptime.getLong(tempAppName + "dStart");
					    		
					    		//判断是否可以进行安装
					    		if (lastdfTime == SharedPreferencesHelper.NO_LONG_VALUE)//未完成下载
    							{
    								//检查是否在过去的50s之内
    								if ((System.currentTimeMillis() - lastdsTime) > 2 * 25 * 1000)
    								{
    									//过去的50s之外，可以说下载出问题了
    									jsonTemp.put("state", "0");
    									// More than 50 s since the start with no finish time
    									// counts as a failed download, which the page can offer
    									// again.
    									returnjsonObject.put(""+adIdTemp, jsonTemp);
    								}
    								else
    								{
    									//过去的50s之内，正在下载
    									jsonTemp.put("state", "3");
    									// Within 50 s of the start the download counts as still
    									// running, the same window dispatch uses to refuse a
    									// duplicate.
    									returnjsonObject.put(""+adIdTemp, jsonTemp);
    								}
    							}
    							else {
    								//算定下载成功，可以直接安装
    								jsonTemp.put("state", "2");returnjsonObject.put(""+adIdTemp, jsonTemp);
    								}
						    	}
				        }
				        
					}
					// Example: one entry for ad 7 that is installed gives {"7":{...,"state":"1"}}.
					return returnjsonObject.toString();
				} 
				catch (JSONException e) 
				{
					// After a parse error nothing is returned from here; control falls through to
					// the final return null.
					Log.i("趣米状态检查初始化", "解析出现json错误");
				}
			}
			else if (String.valueOf(action).equalsIgnoreCase("backPage"))
			{
				QuMiOfLog.i("JS:" + action, "Params:" + params);
				try
				{
					JSONObject jb = new JSONObject(params);

					QuMiOfLog.e(luyiInterface, "jb= " + jb);

					String pagelevel = jb.getString("page_level");

					QuMiOfLog.i("pagelevel", "pagelevel =" + pagelevel);

					// "list" means the user is on the top page, so the wall closes. Any other
					// level steps the WebView back on the UI thread, because this method runs on
					// the bridge thread.
					if (String.valueOf(pagelevel).equalsIgnoreCase("list"))
					{
						QuMiOfLog.i("list", "return to app");
						currentPage = 0;
						QMOfsActivity.this.finish();
					}
					else
					{
						QuMiOfLog.i("view", "return to list");
						currentPage = 1;
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								webView.goBack();
							}
						});
					}
				}
				catch (JSONException e)
				{
					Log.i("qumi返回", "解析json错误");
				}
			}
			else
			{
				QuMiOfLog.i(luyiInterface,"action= other action");//未识别的action
			}
			return null;
		}

		/**
		 * Opens the installer for the APK of the most recent download action, named by appName2.
		 */
		private void openApk()
		{
			QuMiOfLog.i("openApk", "将要打开进行安装");
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "/qumi/" + appName2 + ".apk")), "application/vnd.android.package-archive"); //安装文件
			startActivity(intent);
		}

		/**
		 * getPackageInfo throws NameNotFoundException for a package that is not installed, which
		 * leaves packageInfo null. When the package is found, the page is also told the ad is
		 * installed.
		 */
		private boolean checkExists(String appName, String appId)
		{
			PackageInfo packageInfo = null;
			try
			{
				packageInfo = getPackageManager().getPackageInfo(appName, 0);
			}
			catch (NameNotFoundException e)
			{
			}
			
			if (packageInfo == null)
			{

				QuMiOfLog.i("checkExists", "安装检查结果:" + "没有安装" + appName);

				return false;
			}
			else
			{

				if (webView != null)
				{
					loadUrlOnUiThread(webView, "javascript:updateState("+appId+", 1)");
					QuMiOfLog.i("即将通知服务器更改状态", "通知服务器更改应用按钮状态");
					QuMiOfLog.e("checkExists", "安装检查结果:" + "已经安装" + appName);

				}

				return true;
			}

		}

		
		/**
		 * Sends the activation report on a new thread with the stored activation count. On a
		 * success reply it stores count+1 and credits points when the server allows it.
		 */
		private void anAppAct(final int actcount)
		{
			new Thread(new Runnable()
			{
				public void run()
				{
					QuMiOfLog.i("anAppAct", "start active announce");
					QuMiOfLog.i("anAppAct", "starting actived announce...");
					String connectURLParams = QuMiConnectCore.getURLParams();
					connectURLParams += "&" + "ad_id=" + mAppId + "&" + "ad_subject=" + appName2 + "&" + "active_count=" + actcount + "&";
					String result = QuMiOfURLConnection.connectToURL("http://exp.qumi.com/api/sdk/wallboard/stat/actived?", connectURLParams);
					QuMiOfLog.i("anAppAct", "request url = " + "http://exp.qumi.com/api/sdk/wallboard/stat/actived?" + connectURLParams);
					QuMiOfLog.i("anAppAct", "result = " + result);
					if (result == null)
					{
						QuMiOfLog.i("qumi直接打开发送激活通知", "通知失败或者无返回");
					}
					else
					{
						try
						{
							// data is parsed before state is compared, so a reply must carry data
							// with return_point and point for either branch to run; otherwise only
							// the JSON error is logged.
							JSONObject objAnnounceactived = new JSONObject(result);
							String status = objAnnounceactived.getString("state");
							JSONObject jdata = new JSONObject(objAnnounceactived.getString("data"));
							String whethergive = jdata.getString("return_point");
							int mgivepoint = jdata.getInt("point");
							if (status.equalsIgnoreCase("success"))
							{
								QuMiOfLog.e("qumi发送激活通知", "激活通知 成功 ");
								SharedPreferencesHelper appactcd = new SharedPreferencesHelper(QMOfsActivity.this, "qumiactan");
								// The count goes up only on success, so the next report carries
								// the number of activations the server has accepted.
								appactcd.putInt(mAppId + "actcount", actcount + 1);
								// 允许奖励积分
								if (whethergive.equalsIgnoreCase("true"))
								{
									// The listener is null when onCreate took the failure branch,
									// and it is called on this background thread.
									if (QuMiEarnPointsNotify != null)
									{
										Log.i("激活成功积分奖励", "激活成功奖励积分");
										QuMiEarnPointsNotify.earnedQuMiPoints(mgivepoint);
									}
									else
									{
										
										Log.i("赚取积分", "赚取积分出问题了，请联系技术客服");
									}
								}
								// 不允许奖励积分
								else
								{
									Log.i("激积分奖励", "重复的奖励，无需奖励积分");
								}
							}
							else if (status.equalsIgnoreCase("error"))
							{
								Log.i("qumi激活通知", "激活通知 失败 ");
		
							}
						}
						catch (JSONException e)
						{
							Log.i("qm激活通知", "json错误的");
						}
					}
				}
			}).start();
		}

		


		private boolean fileexist(String appName)
		{
			File file = new File(Environment.getExternalStorageDirectory(), "/qumi/" + appName + ".apk");
			return isApkNameInDir(appName) && file.exists();
		}

		/**
		 * getLaunchIntentForPackage returns null for a package with no launcher activity, and then
		 * nothing is started.
		 */
		private void runApp(String apppath)
		{
			Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(apppath);
			if (LaunchIntent != null)
				startActivity(LaunchIntent);

		}

		/**
		 * Each call gets its own final copies and its own timer3, so a second download does not
		 * change the values this thread uses.
		 */
		private void downFile(final String url, final String mAppId, final String appnamed, final int mPoint, final String packageName, final int installPoint, final int activePoint)
		{
			final String mUrld = url;
			final String mAppIdd = mAppId;
			final String mappNamed = appnamed;
			final int mpointd = mPoint;
			final int minstallpoint = installPoint;
			final String mPackagenamed = packageName;
			final Timer timer3 = new Timer();

			QuMiOfLog.i("", "---------------------------");
			QuMiOfLog.i("dev", "murld = " + mUrld);
			QuMiOfLog.i("dev", "mAppIdd = " + mAppIdd);
			QuMiOfLog.i("dev", "mappNamed = " + mappNamed);
			QuMiOfLog.i("dev", "mpointd = " + mpointd);
			QuMiOfLog.i("dev", "mPackagenamed = " + mPackagenamed);
			QuMiOfLog.i("", "---------------------------");
			new Thread()
			{
				public void run()
				{
					// The toast is posted to the UI thread before the request, so it appears even
					// if the download then fails.
					mHandler.post(mMakeNotice);
					SharedPreferencesHelper appstats = new SharedPreferencesHelper(QMOfsActivity.this, "qumiAppStats");
					// State 1 and dStart are written before the request; dispatch and checkstate
					// read dStart for their 50-second window.
					appstats.putInt("" + mappNamed, 1);
					appstats.putLong(mappNamed + "dStart", System.currentTimeMillis());
					QuMiOfLog.i("appname2开始下载", "mappNamed " + mappNamed + " = 1");
					
					HttpClient client = new DefaultHttpClient();
					HttpGet get = new HttpGet(mUrld);
					HttpResponse response;
					try
					{
						response = client.execute(get);
						// A non-200 reply is turned into an IOException, so no finish time is
						// written and the file counts as unfinished.
						if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
							throw new IOException("download answered " + response.getStatusLine());
						HttpEntity entity = response.getEntity();
						long length = entity.getContentLength();
						InputStream is = entity.getContent();
						FileOutputStream fileOutputStream = null;
						if (is != null)
						{

							// Same path as fileexist and openApk. The folder is created only when
							// the file is missing, and an existing file is replaced.
							File file = new File(Environment.getExternalStorageDirectory(), "/qumi/" + mappNamed + ".apk");
							if (!file.exists())
							{
								File file1 = new File(Environment.getExternalStorageDirectory(), "/qumi");
								file1.mkdirs();
							}
							
							fileOutputStream = new FileOutputStream(file);

							byte[] buf = new byte[1024];
							int ch = -1;
							int count = 0;
							while ((ch = is.read(buf)) != -1)
							{
								fileOutputStream.write(buf, 0, ch);
								count += ch;
							}
						}

						fileOutputStream.flush();
						fileOutputStream.close();

						// down runs only after the stream is closed, so the finish time marks a
						// complete file.
						down();

					}
					catch (ClientProtocolException e)
					{
						Log.i("ClientProtocolException", "下载服务器ClientProtocolException");
					}
					catch (IOException e)
					{
						Log.i("IOException", "IOException");
						
					}
				};

				// Order matters: the finish time first, then the success report and page state 2,
				// then the installer, then the install check that may start polling.
				private void down()
				{

					SharedPreferencesHelper appstats = new SharedPreferencesHelper(QMOfsActivity.this, "qumiAppStats");
					// From this point dispatch and checkstate treat the file as fully downloaded
					// (state "2").
					appstats.putLong(mappNamed + "dFinishTime", System.currentTimeMillis());

					onDownSucc();

					//弹出安装界面
					openApk();

					QuMiOfLog.i("临时", "mappNamed = " + mappNamed);
					QuMiOfLog.i("临时", "mPackagenamed =" + mPackagenamed);

					// The installer has only just been opened, so this check usually fails and the
					// InstallApkCheck polling below takes over.
					if (checkExists(mPackagenamed, mAppIdd))
					{
						QuMiOfLog.i("announceInstalledT", "start to announceInstalledT");
						SharedPreferencesHelper appinsc = new SharedPreferencesHelper(QMOfsActivity.this, "qumiinsan");
						String tempStrInsAn = appinsc.getValue(mAppIdd+"anins");
						if (webView != null)
						{
							loadUrlOnUiThread(webView, "javascript:updateState("+mAppIdd+", 1)");
							QuMiOfLog.i("即将通知服务器更改状态", "直接打开通知服务器更改应用按钮状态"+mAppIdd);
						}
						if (tempStrInsAn == null)
						{
							QuMiOfLog.i("equal","equal 安装检查字符串检查  null");
							announceInstalledT(mAppIdd, mappNamed, minstallpoint);
						}
						else if(tempStrInsAn.equalsIgnoreCase("1"))
						{
							QuMiOfLog.i("equal","equal 安装检查字符串检查 通知已经发送过");
						}
						QuMiOfLog.i("dev", "即将取消timer3");
						timer3.cancel();
					}
					else
					{
						QuMiOfLog.i("announceInstalledT", "not exist no need to announceInstalledT");
						QuMiOfLog.i("临时断电", "临时断点");
						// First check after 5 s, then one every 20 s; the task cancels timer3 once
						// the install has been reported.
						timer3.schedule(new InstallApkCheck(mPackagenamed, mAppIdd, minstallpoint, timer3), 5000, 2 * 10 * 1000);
						QuMiOfLog.i("临时断电", "临时断点");
					}

				}

				/**
				 * 安装APK
				 */
				private void openApk()
				{
					QuMiOfLog.i("openApk", "将要打开进行安装");
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "/qumi/" + mappNamed + ".apk")), "application/vnd.android.package-archive"); //安装文件
					startActivity(intent);
				}

				// Marks the app as downloaded both in qumiAppStats (2) and on the page
				// (updateState with 2), then reports the download.
				private void onDownSucc()
				{
					QuMiOfLog.i(luyiInterface, "download finished start to announce");
					QuMiOfLog.i("dev", "mAppId onDownSucc= " + mAppIdd);
					QuMiOfLog.i("dev", "appName2 onDownSucc= " + mappNamed);
					QuMiOfLog.i("dev", "--------------开始发送下载完成通知----------------");
					SharedPreferencesHelper appstats = new SharedPreferencesHelper(QMOfsActivity.this, "qumiAppStats");
					appstats.putInt("" + mappNamed, 2);
					QuMiOfLog.i("appName2下载完成", "appName2:" + mappNamed + "=2");
					if (webView != null)
					{
						QuMiOfLog.e("1111", "222222发送状态2:已下载未安装");
						loadUrlOnUiThread(webView, "javascript:updateState("+mAppIdd+", 2)");
						QuMiOfLog.e("1111", "222222发送状态2:已下载未安装");
					}

					// The report goes on its own thread so that opening the installer in down does
					// not wait for the network.
					new Thread(new Runnable()
					{

						public void run()
						{

							QuMiOfLog.i("announce downloaded", "starting downloaded announce...");

							String connectURLParams = QuMiConnectCore.getURLParams();
							connectURLParams += "&" + "ad_id=" + mAppIdd + "&" + "ad_subject=" + mappNamed + "&";

							String result = QuMiOfURLConnection.connectToURL("http://exp.qumi.com/api/sdk/wallboard/stat/downloaded?", connectURLParams);

							QuMiOfLog.i("announce downloaded", "request url = " + "http://exp.qumi.com/api/sdk/wallboard/stat/downloaded?" + connectURLParams);

							QuMiOfLog.i("announce downloaded", "result = " + result);

						}
					}).start();
				}
			}.start();
		}

		
		/**
		 * Sends the install report synchronously on the caller's thread: the bridge thread when
		 * called from dispatch, the download thread when called from down.
		 */
		private void announceInstalledT(String adId, String appName, int minstallpoint)
		{
			try
			{
				String connectURLParams = QuMiConnectCore.getURLParams();
				connectURLParams += "&" + "ad_id=" + adId + "&" + "ad_subject=" + appName + "&";
				String result = QuMiOfURLConnection.connectToURL("http://exp.qumi.com/api/sdk/wallboard/stat/installed?", connectURLParams);

				QuMiOfLog.i("安装检查首次检查", "通知url= " + "http://exp.qumi.com/api/sdk/wallboard/stat/installed?" + connectURLParams);
				QuMiOfLog.i("安装检查首次检查", "通知返回的结果result = " + result);

				if (result == null)
				{
					QuMiOfLog.i("qumi发送安装通知", "通知失败或者无返回");
				}
				else
				{
					JSONObject objAnnounceInstalled = new JSONObject(result);
					String status = objAnnounceInstalled.getString("state");
					JSONObject jdata = new JSONObject(objAnnounceInstalled.getString("data"));
					String whethergiveins = jdata.getString("return_point");
					int givepoint = jdata.getInt("point");
					if (status.equalsIgnoreCase("success"))
					{
						QuMiOfLog.e("qumi发送安装通知", "安装通知 成功 ");
						SharedPreferencesHelper appinsd = new SharedPreferencesHelper(QMOfsActivity.this, "qumiinsan");
						// The "1" flag makes every later install check skip the report for this ad
						// id.
						appinsd.putValue(adId+"anins", "1");
						SharedPreferencesHelper appins = new SharedPreferencesHelper(QMOfsActivity.this, "qumiinsan");
						appins.putValue(adId+"anins", "1");
						// 允许奖励积分
						if (whethergiveins.equalsIgnoreCase("true"))
						{
							if (QuMiEarnPointsNotify != null)
							{
								QuMiOfLog.i("安装成功积分奖励", "安装成功奖励积分: " + givepoint);
								QuMiEarnPointsNotify.earnedQuMiPoints(givepoint);
							}
							else
							{
								
								QuMiOfLog.i("QuMiEarnPointsNotify", "++++++++++++++++QuMiEarnPointsNotify is null++++++announceInstalledT++++++++++");
							}

						}
						// 不允许奖励积分
						else
						{
							Log.i("安装积分奖励", "无需奖励 ");
						}

					}
					else if (status.equalsIgnoreCase("error"))
					{
						QuMiOfLog.i("qumi发送安装通知", "安装通知 失败 ");
					}
				}
			}
			catch (Exception e)
			{
				// Network and JSON failures both end up here; the flag stays unset, so a later
				// check may send the report again.
				Log.i("qumi", "通知安装时出现错误");
			}
		}
	}

	
	/**
	 * Created and registered in onCreate and unregistered in onDestroy.
	 */
	private PackageReceiverTest packageReceiver;
	
	/**
	 * Set in onCreate on the network branch only; the report methods check it for null before
	 * crediting points.
	 */
	private QuMiEarnPointsNotify QuMiEarnPointsNotify;
	
	/**
	 * Shared between the install receiver and ActApkCheck. Each activation report cancels whatever
	 * timer this field holds at the time.
	 */
	Timer timer2;
	
	/**
	 * Runs on the main thread for every package install. It launches the new app, and if dispatch
	 * stored params for that package it checks for activation right away or starts polling.
	 */
	public class PackageReceiverTest extends BroadcastReceiver 
	{  
	    public void onReceive(Context context, Intent intent)
	    {
	    	
	        if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED"))
	        {
	            // The data string has the form "package:<name>", and "package:" is 8 characters;
	            // for example "package:com.example.game" gives "com.example.game".
	            String packageName = intent.getDataString().substring(8);  
	            QuMiOfLog.i("PackageReceiverTest", "--------广播接收到被安装的包的路径:------packageName = intent.getDataString().substring(8) = "+packageName);
	            QuMiOfLog.i("对包路径进行操作", "包路径为: "+packageName);
	            QuMiOfLog.i("将要解析广告信息", "包括被激活的广告id,应用名称等");
	            
				// The newly installed app is started at once when it has a launcher activity.
				Intent mIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);  
		        if(mIntent != null){  
		            context.startActivity(mIntent);                      
		        }
		        SharedPreferencesHelper actparams = new SharedPreferencesHelper(QMOfsActivity.this, "qumiads");
		        final String paramsStr = actparams.getValue(""+packageName);
		        QuMiOfLog.i("读取字符串", "读取到的字符串为: "+paramsStr);
		        int adidActive = 0;
		        String adNameActive = null;
		        int mactivePoint = 0;
		        // Only packages that were started from this wall have stored params; any other
		        // install stops here.
		        if (paramsStr != null)
		        {
		        	try
		        	{
		        		JSONObject mParamsObject = new JSONObject(paramsStr);
		        		adidActive = mParamsObject.getInt("ad_id");
		        		adNameActive = mParamsObject.getString("app_name");
		        		JSONObject jbpoint = new JSONObject(mParamsObject.getString("steps_point"));
	    				QuMiOfLog.e("PackageReceiverTest", "jbpoint= "+jbpoint);
	    				JSONArray jarra = jbpoint.getJSONArray("active");
	    				QuMiOfLog.i("jarr", "jarr = "+jarra);
	    				mactivePoint = jarra.getInt(0);
	    				QuMiOfLog.i("jarr", "activePoint = "+mactivePoint);
	    				QuMiOfLog.e("PackageReceiverTest", "mactivePoint= "+mactivePoint);
	    				QuMiOfLog.i("adidActive", "adidActive = "+adidActive);
	        			QuMiOfLog.i("adNameActive", "adNameActive = "+adNameActive);
	        		}
	        		catch (JSONException e)
	        		{
	        			Log.i("解析被安装的应用", "出现json错误");
	        		}
	        		
	        		//检测被激活应用是否已经打开
	        		QuMiOfLog.i("被检查的app", ""+packageName);
	            	// checkRun looks for the package among recent tasks, which the launch just
	            	// above will normally have added.
	            	if (checkRun(packageName))
					{	
	            		QuMiOfLog.i("announceactived", "start to announceactived");
	            		SharedPreferencesHelper appactc = new SharedPreferencesHelper(QMOfsActivity.this, "qumiactan");
	            		final int actcount = appactc.getInt(adidActive+"actcount");
	            		final long acttime = appactc.getLong(adidActive+"acttime");
	            		QuMiOfLog.i("actcount", "actcount = "+actcount);
	            		QuMiOfLog.i("acttime", "acttime = "+acttime);
	            		QuMiOfLog.i("时间差", "间隔 = "+(System.currentTimeMillis() - acttime));
	            		if (webView != null)
						{
							// Called directly because onReceive runs on the main thread.
							webView.loadUrl("javascript:updateState("+adidActive+", 1)");
							QuMiOfLog.i("即将通知服务器更改状态", "直接打开通知服务器更改应用按钮状态"+adidActive);
						}
	            		// Same 10 s throttle as dispatch, sharing the qumiactan keys of the ad id.
	            		if ((System.currentTimeMillis() - acttime) >= 10000)
						{						
							QuMiOfLog.i("直接运行应用 激活发送", "距离上次激活发送时间大于10秒，发送激活通知");
							SharedPreferencesHelper appactcd3 = new SharedPreferencesHelper(QMOfsActivity.this, "qumiactan");
							appactcd3.putLong(adidActive+"acttime", System.currentTimeMillis());
							announceact(adidActive, adNameActive, packageName,mactivePoint,actcount);
						}
						else
						{
							Log.i("直接运行应用 激活发送", "距离上次激活时间小于10秒");
						}
	            		if (timer2 != null)
	            		{
	            			QuMiOfLog.i("modify", "即将取消timer2");
	            			timer2.cancel();
	            		}
					}
	            	else
					{
	            		QuMiOfLog.i("announceactived", "not actived no need to announceactived");
	            		// No running task was found yet, so a new timer2 checks again after 5 s
	            		// and then every 20 s.
	            		timer2 = new Timer();
	            		timer2.schedule(new ActApkCheck(packageName, ""+adidActive, mactivePoint, adNameActive), 5000,20*1000);
					}
		        }
		        else
		        {
		        	QuMiOfLog.i("读不到参数", "安装的不是我们平台的应用");
		        }
	        }
	    } 
	    
	    /**
	     * Sends the activation report on a new thread. Success stores count+1 and may credit
	     * points, and timer2 is cancelled after any outcome.
	     */
	    private void announceact(final int adidActive, final String adNameActive, final String packageName, final int mactivePoint, final int actcount)
		{
			new Thread(new Runnable()
			{
				public void run()
				{
					QuMiOfLog.i("run", "start active announce");
					QuMiOfLog.i("run", "mappid="+adidActive);
					QuMiOfLog.i("announce actived", "starting actived announce...");
					String connectURLParams = QuMiConnectCore.getURLParams();
					connectURLParams += "&" + "ad_id=" + adidActive + "&" + "ad_subject=" + adNameActive + "&" + "active_count=" + actcount;
					String result = QuMiOfURLConnection.connectToURL("http://exp.qumi.com/api/sdk/wallboard/stat/actived?", connectURLParams);
					QuMiOfLog.i("announce actived", "request url = " + "http://exp.qumi.com/api/sdk/wallboard/stat/actived?" + connectURLParams);
					QuMiOfLog.i("announce actived", "result = " + result);
					if (result == null)
					{
						Log.i("qumi激活通知", "通知失败或者无返回");
					}
					else
					{
						try
						{
							JSONObject objAnnounceactived = new JSONObject(result);
							String status = objAnnounceactived.getString("state");
							JSONObject jdata = new JSONObject(objAnnounceactived.getString("data"));
							String whethergive = jdata.getString("return_point");
							int mgivepoint = jdata.getInt("point");
							if (status.equalsIgnoreCase("success"))
							{
								QuMiOfLog.e("qumi发送激活通知", "激活通知 成功 ");
								SharedPreferencesHelper appactcd = new SharedPreferencesHelper(QMOfsActivity.this, "qumiactan");
								appactcd.putInt(adidActive+"actcount", actcount+1);
								// 允许奖励积分
								if (whethergive.equalsIgnoreCase("true"))
								{
									if (QuMiEarnPointsNotify != null)
									{
										Log.i("激活成功积分奖励", "激活成功奖励积分: " + adidActive);
										QuMiEarnPointsNotify.earnedQuMiPoints(mgivepoint);
									}
									else
									{
										QuMiOfLog.i("QuMiEarnPointsNotify", "++++++++++++++++QuMiEarnPointsNotify is null++++++announceInstalledT++++++++++");
									}
								}
								// 不允许奖励积分
								else
								{
									Log.i("激活积分奖励", "无需奖励积分 ");
								}
		
							}
							else if (status.equalsIgnoreCase("error"))
							{
								Log.i("qumi激活通知", "激活通知 失败 ");
							}
						}
						catch (JSONException e)
						{
							Log.i("激活通知时", "json错误");
						}
					}
					// Cancelled after a failed or empty reply as well, so any ActApkCheck on
					// timer2 stops polling at that point.
					if (timer2 != null)
            		{
            			timer2.cancel();
            		}
				}
			}).start();
		}
	    

		/**
		 * Resolves the base intent of each of up to 64 recent tasks to its package and compares it
		 * with the name, ignoring case; a missing permission gives false and a toast.
		 */
		private boolean checkRun(String appNameRun) 
		{	
			boolean runListFlg = false;
			
			
			ActivityManager am = (ActivityManager)QMOfsActivity.this.getSystemService(Context.ACTIVITY_SERVICE);
			PackageManager pm = QMOfsActivity.this.getPackageManager();
			
			try
			{
				List<RecentTaskInfo> list = am.getRecentTasks(64, 0);
				for(Iterator<RecentTaskInfo> i = list.iterator(); i.hasNext();){
				
					RecentTaskInfo ti = i.next();
					
					Intent intent = ti.baseIntent;
					
					ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
					if(resolveInfo!=null){
						
						String taskPackageName = resolveInfo.activityInfo.packageName;
						
						int mId = ti.id;
						QuMiOfLog.i(""+mId, "packagename= " + taskPackageName);
						QuMiOfLog.i("abcde", "被检查的手机应用packagename ="+taskPackageName);
						QuMiOfLog.i("appNameRun", "目标应用名称 ="+appNameRun);
						
						if (taskPackageName.equalsIgnoreCase(appNameRun))
						{
							QuMiOfLog.i("检查相等", "equal");
							runListFlg = true;
							break;
						}
						else
						{
							QuMiOfLog.i("检查不等", "not equal");
						}
					}
					
				}	
			}
			catch (SecurityException e)
			{
				Log.i("SecurityException", "SecurityException,perhaps u have no permission");
				Toast.makeText(getApplicationContext(),"权限缺失，请在AndroidManifest.xml中添加", Toast.LENGTH_SHORT).show();
			}
			return runListFlg;
		}

		/**
		 * 激活发送的检查节点
		 *
		 */
		public class ActApkCheck extends TimerTask
		{
			/**
			 * Fields of a timer task that checks every period whether the installed package shows
			 * up among recent tasks and, if so, reports the activation.
			 */
			private String packageName;
			
			private String adNameActived;
	
			private String myadid;
	
			private int actadpoint = 0;
	
			private boolean exFlg;
	
			public ActApkCheck(String packname, String advertiseId, int mactivePoint, String adNameActive)
			{
	
				packageName = packname;
	
				myadid = advertiseId;
	
				exFlg = false;
				
				actadpoint = mactivePoint;
				
				adNameActived = adNameActive;
			}
	
			/**
			 * Each run checks recent tasks. The 10 s throttle still applies, and timer2 is
			 * cancelled only from the report thread.
			 */
			public void run()
			{
				QuMiOfLog.i("激活检查", "进行激活检查");
				if (!exFlg)
				{
					boolean checkmflg = checkRun(packageName);
					if (checkmflg)
					{
						QuMiOfLog.i("激活检查", "激活检查结果:" + "已经激活");
						QuMiOfLog.e("激活检查", "扫描线程最终检查到激活,发送通知");
						SharedPreferencesHelper appactc = new SharedPreferencesHelper(QMOfsActivity.this, "qumiactan");
						if (webView != null)
						{
							loadUrlOnUiThread(webView, "javascript:updateState("+myadid+", 1)");
							QuMiOfLog.i("即将通知服务器更改状态", "直接打开通知服务器更改应用按钮状态"+myadid);
						}
						int actcount = appactc.getInt(myadid+"actcount");
						long acttime = appactc.getLong(myadid+"acttime");
						QuMiOfLog.i("actcount", "actcount = "+actcount);
						QuMiOfLog.i("acttime", "acttime = "+acttime);
						QuMiOfLog.i("时间差", "间隔 = "+(System.currentTimeMillis() - acttime));
						
						// With the 20 s period, a run that is throttled is normally followed by
						// one that passes the 10 s check.
						if ((System.currentTimeMillis() - acttime) >= 10000)
						{						
							QuMiOfLog.i("安装后扫描到激活", "发送通知");
							SharedPreferencesHelper appactcd3 = new SharedPreferencesHelper(QMOfsActivity.this, "qumiactan");
							appactcd3.putLong(myadid+"acttime", System.currentTimeMillis());
							announceactintimertask(actcount);
						}
						else
						{
							Log.i("激活", "距离上次激活发送时间小于10秒");
						}
					}
					else
					{
						QuMiOfLog.i("激活检查", "扫描线程激活检查结果:" + "尚未激活");
					}
				}
			}
			/**
			 * Same request and reply handling as announceact, using this task's ad id and name;
			 * timer2 is cancelled at the end whatever the reply was.
			 */
			private void announceactintimertask(final int actcount)
			{
				new Thread(new Runnable()
				{
					public void run()
					{
						QuMiOfLog.i("run", "start active announce");
						QuMiOfLog.i("run", "mappid="+myadid);
						
						QuMiOfLog.i("announce actived", "starting actived announce...");
						String connectURLParams = QuMiConnectCore.getURLParams();
						connectURLParams += "&" + "ad_id=" + myadid + "&" + "ad_subject=" + adNameActived + "&" + "active_count=" + actcount;
						String result = QuMiOfURLConnection.connectToURL("http://exp.qumi.com/api/sdk/wallboard/stat/actived?", connectURLParams);
						QuMiOfLog.i("announce actived", "request url = " + "http://exp.qumi.com/api/sdk/wallboard/stat/actived?" + connectURLParams);
						QuMiOfLog.i("announce actived", "result = " + result);
						if (result == null)
						{
							Log.i("qumi发送激活通知", "通知失败或无返回");
						}
						else
						{
							try
							{
		
								JSONObject objAnnounceactived = new JSONObject(result);
								String status = objAnnounceactived.getString("state");
								JSONObject jdatac = new JSONObject(objAnnounceactived.getString("data"));
								String whethergiveins = jdatac.getString("return_point");
								int givepoint = jdatac.getInt("point");
								if (status.equalsIgnoreCase("success"))
								{
									Log.i("qumi发送激活通知扫描", "激活通知 成 功 ");
									SharedPreferencesHelper appactcd = new SharedPreferencesHelper(QMOfsActivity.this, "qumiactan");
									appactcd.putInt(myadid+"actcount",actcount+1);
									// 允许奖励积分
									if (whethergiveins.equalsIgnoreCase("true"))
									{
										if (QuMiEarnPointsNotify != null)
										{
											Log.i("激活奖励", "激活成功奖励积分: " + givepoint);
											QuMiEarnPointsNotify.earnedQuMiPoints(givepoint);
										}
										else
										{
											Log.i("Notify","e请联系技术客服+");
										}
									}
									// 不允许奖励积分
									else
									{
										Log.i("激活积分奖励c", "无需奖励c ");
									}
		
								}
								else if (status.equalsIgnoreCase("error"))
								{
									Log.i("qm激活通知", "激活通知 失败 ");
								}
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
						}
						if (timer2 != null)
	            		{
	            			timer2.cancel();
	            		}
					}
				}).start();
			}
	
		}

		
	}

	/**
	 * Timer task that polls until the package is installed, then sends the install report once and
	 * cancels the timer it was given.
	 */
	public class InstallApkCheck extends TimerTask
	{
		private String packageName;

		private String myadid;

		private int point;

		private boolean exFlg;
		
		private Timer timer;

		public InstallApkCheck(String appName, String advertiseId, int minstallpoint, Timer timertemp)
		{

			packageName = appName;

			myadid = advertiseId;

			point = minstallpoint;

			exFlg = false;
			
			timer = timertemp;
		}

		/**
		 * A package that is not installed yet does nothing, so polling continues at the timer's
		 * period.
		 */
		public void run()
		{

			if (!exFlg)
			{
				QuMiOfLog.i("安装检查", "即将进行安装检查");

				// This class's own checkExists, which only answers and does not update the page.
				if (checkExists(packageName))
				{

					if (webView != null)
					{
						QuMiOfLog.e("1111", "111111");
						loadUrlOnUiThread(webView, "javascript:updateState("+myadid+", 1)");
						QuMiOfLog.e("1111", "111111");
					}
					SharedPreferencesHelper appinscb = new SharedPreferencesHelper(QMOfsActivity.this, "qumiinsan");
					String tempStrInsAn = appinscb.getValue(myadid+"anins");
					// No install report has succeeded yet for this ad id, so this run sends one.
					if (tempStrInsAn == null)
					{
						QuMiOfLog.i("equal","equal 安装检查字符串检查  null");
						finalcheckannounce();
					}
					else if (tempStrInsAn.equalsIgnoreCase("1"))
					{
						QuMiOfLog.i("equal","equal 安装检查字符串检查 通知已经发送过");
						// Another path has already reported this install, so polling stops without
						// sending.
						if (timer != null)
						{
							timer.cancel();
						}
					}
					
				}
			}

		}

		/**
		 * Sends the package name as ad_subject, where announceInstalledT sends the app name. It
		 * stores the "1" flag on success and cancels the timer after any outcome, so a failed
		 * report is not retried by this task.
		 */
		private void finalcheckannounce()
		{
			try
			{
				String connectURLParams = QuMiConnectCore.getURLParams();

				connectURLParams += "&" + "ad_id=" + myadid + "&" + "ad_subject=" + packageName + "&";

				String result = QuMiOfURLConnection.connectToURL("http://exp.qumi.com/api/sdk/wallboard/stat/installed?", connectURLParams);

				QuMiOfLog.i("安装通知", "安装通知result = " + result);

				if (result == null)
				{
					QuMiOfLog.i("qumi发送安装通知", "fffff通知失败或者无返回");
				}
				else
				{
					JSONObject objAnnounceInstalled = new JSONObject(result);
					String status = objAnnounceInstalled.getString("state");
					JSONObject jdataa = new JSONObject(objAnnounceInstalled.getString("data"));
					String whethergiveins = jdataa.getString("return_point");
					int givepoint = jdataa.getInt("point");
					if (status.equalsIgnoreCase("success"))
					{
						QuMiOfLog.e("qumi发送安装通知", "fffff安装通知 成功  最终检查1");
						SharedPreferencesHelper appins = new SharedPreferencesHelper(QMOfsActivity.this, "qumiinsan");
						appins.putValue(myadid+"anins", "1");
						// 允许奖励积分
						if (whethergiveins.equalsIgnoreCase("true"))
						{
							if (QuMiEarnPointsNotify != null)
							{
								QuMiOfLog.i("积分奖励", "安装成功积分奖: " + givepoint);
								QuMiEarnPointsNotify.earnedQuMiPoints(givepoint);
							}
							else
							{
								
								QuMiOfLog.i("QuMiEarnPointsNotify", "++++++++++++++++QuMiEarnPointsNotify is null++++++++++++++++");
							}
						}
						else
						{
							Log.i("安装积分奖励final", "无需奖励 ");
						}

					}
					else if (status.equalsIgnoreCase("error"))
					{
						QuMiOfLog.i("qumi发送安装通知", "ffffff安装通知 失败2 ");
					}
				}
			}
			catch (Exception e)
			{
				QuMiOfLog.i("qumi发送安装通知", "ffffff安装通知 发送 失败3 ");
			}
			
			if (timer != null)
			{
				timer.cancel();
				}
		}

		
		/**
		 * Returns true only when getPackageInfo finds the package; an absent package throws
		 * NameNotFoundException and leads to false.
		 */
		private boolean checkExists(String appName)
		{
			PackageInfo packageInfo = null;
			try
			{
				packageInfo = getPackageManager().getPackageInfo(appName, 0);
			}
			catch (NameNotFoundException e)
			{
			}

			if (packageInfo == null)
			{
				QuMiOfLog.i("checkExists", "安装检查结果:" + "没有安装" + appName);

			}
			else
			{
				QuMiOfLog.i("checkExists", "安装检查结果:" + "已经安装" + appName);
				return true;
			}
			return false;
		}

	}

}
