/*
 * Fetches a banner ad from an ad server on a background thread, turns the JSON answer into a
 * clickable View whose background is the ad picture, and hands that View or an error text to a
 * TapjoyDisplayAdNotifier. getDisplayAd sends the request and buildResponse parses it.
 * buildResponse caches the picture through getHttpBitmap, reports the display through ondispsucc,
 * and attaches a click handler. That handler either opens a URL in QuMiActivity or, after a
 * confirm dialog, downloads and installs an APK, reporting click, download and install to the
 * server. The fields timer and displayAdURLParams are shared by the request, report and timer
 * threads, and while the static autoRefresh is true a RefreshTimer calls getDisplayAd again 30
 * seconds after each answer.
 */
package com.valvalix.mean;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class QumiDisplayAd 
{
	private QuMiOfURLConnection qumiURLConnection = null;
	private String qumidisplayad = "qumidisplayad";
	private Context ctx;
	/**
	 * Replaced with a new View on each successful response; the display-report thread reads its
	 * position and visibility.
	 */
	View adView;
	/**
	 * Overwritten by every getDisplayAd call; all stat reports append their own query parts to
	 * whatever value it holds when they run.
	 */
	private String displayAdURLParams;
	private TapjoyDisplayAdNotifier displayAdNotifier;
	/**
	 * Static, so one switch covers every instance; turning it off stops new refreshes from being
	 * scheduled, but a refresh already scheduled still fires once.
	 */
	public static boolean autoRefresh = true;
	/**
	 * timer holds at most one pending refresh and is null when none is pending; timer1 drives the
	 * install-result polling after an APK is opened.
	 */
	Timer timer, timer1;
	private PackageReceiverTest packageReceiver;

	private static String TEMP_STORGE_PATH_DIR = "/qumi/";
	/**
	 * Set by every getHttpBitmap call to the cache path of the picture being fetched.
	 */
	private String TEMP_STORGE_PATH_FILE = null;
	public QumiDisplayAd(Context context) 
	{
		this.ctx = context;
		qumiURLConnection = new QuMiOfURLConnection();
		packageReceiver = new PackageReceiverTest(this.ctx);
		IntentFilter mFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		// Package-added broadcasts carry a package: URI, so without this scheme the filter would
		// match none of them.
		mFilter.addDataScheme("package");
		ctx.registerReceiver(packageReceiver, mFilter);
	}
	
	/**
	 * 获得广告的默认请求
	 * 
	 * @param obj - 收到响应时调用的委派
	 */
	public void getDisplayAd(TapjoyDisplayAdNotifier obj) 
	{
        displayAdNotifier = obj;
        // Read once per request, so a later refresh picks up any change in the connection
        // parameters.
        displayAdURLParams = QuMiConnectCore.getURLParams();
        
        // The request, callbacks and buildResponse all run on this worker thread, not on the
        // caller's thread.
        new Thread(new Runnable() 
        {   	
        	public void run() 
        	{      		
        		String response = null;
        		// The same endpoint is used in both modes; only the appended mode value differs,
        		// test when tMode is set and deploy otherwise.
        		if(QuMiConnectCore.tMode) //开发模式
        		  response = QuMiOfURLConnection.connectToURL("http://ads.example/api/sdk/ad/get?", displayAdURLParams + "&mode=test");
        		else            //正式模式
        		  response = QuMiOfURLConnection.connectToURL("http://ads.example/api/sdk/ad/get?", displayAdURLParams + "&mode=deploy");
           		// On an empty or null answer a retry is scheduled only when no refresh is pending,
           		// so repeated failures never stack a second Timer.
           		if(response == null || response.length() == 0) 
        	    {
        			displayAdNotifier.getDisplayAdResponseFailed("Network error.");
        			if(autoRefresh && timer == null){
        				timer = new Timer();
        				timer.schedule(new RefreshTimer(), 30000L);
        			}
        	    }
        	    else if(!buildResponse(response)) 
        	    {
        	    	// Reached when the state is not success or a required field is missing,
        	    	// because buildResponse then returns false.
        	    	displayAdNotifier.getDisplayAdResponseFailed("No ad to display.");
        	    }
        	} 
        }).start();      
	}
	
	/**
	 * 处理广告响应
	 * @param response - 响应内容
	 * @return true,表示响应请求成功
	 */
	private boolean buildResponse(String response) 
	{
		QuMiLog.i(qumidisplayad, "buildResponse:" + response);
		boolean retValue = false;
		try 
		{
			JSONObject responseJson = new JSONObject(response);			
			// A missing state key throws JSONException, which the catch below turns into a false
			// result.
			String status = responseJson.getString("state");
			if(status.equalsIgnoreCase("success"))
			{
				JSONObject dataJson = new JSONObject(responseJson.getString("data"));
				String image_url = dataJson.getString("picture_url");
				final String adClickURL = dataJson.getString("target_url");
				final String appName = dataJson.getString("app_name");//应用名称
				final String advertiseId = dataJson.getString("ad_id");//广告ID
				// The value is discarded, but the call still throws when layout_format is absent
				// or not a number, failing the whole response.
				dataJson.getInt("layout_format");
				// Drives the click handler: 2 starts an APK download, 1 opens the target URL, any
				// other value only logs.
				final int adType = dataJson.getInt("click_event");
				final String trackId = dataJson.getString("track_id");
				final String mPackageName = dataJson.getString("package_name");
				
				SharedPreferencesHelper banAdCache = new SharedPreferencesHelper(ctx, 
						"qumibannerid");
				// Stores the ad id under a key built from the package name, for example package
				// com.a.b gives key bancom.a.b in the qumibannerid store.
				banAdCache.putValue("ban" + mPackageName, advertiseId);
				
				// Blocks this worker thread on the picture download and may yield null, which the
				// next branch handles.
				Bitmap bitmapImage = getHttpBitmap(image_url);
				adView = new View(ctx);
				
				ViewGroup.LayoutParams layout;
				if(bitmapImage == null){
					QuMiLog.i("bitmapImage","bitmapImage is null, ad_id ="+advertiseId);
					// Without a picture the view falls back to content width and a fixed height of
					// 50 pixels.
					layout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 50);
				}else{
				  layout = new ViewGroup.LayoutParams(bitmapImage.getWidth(), bitmapImage.getHeight());
				}
				adView.setLayoutParams(layout);
				adView.setBackgroundDrawable(new BitmapDrawable(bitmapImage));
				
				//发送广告播放成功通知
				ondispsucc(advertiseId, trackId);
				
				// The listener captures the final locals above, so every click on this view
				// reports and acts on the same ad id, track id and URL.
				adView.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						QuMiLog.i(qumidisplayad, "adview clicked");
	    		        QuMiLog.i(qumidisplayad, "========get params=========");
	    		        QuMiLog.i(qumidisplayad, "========get params=========");
						//发送点击通知
	    		        onAdClicked(advertiseId,trackId);
						// The click is reported before branching, so it is sent for every click
						// type, including ones that do nothing else.
						if(adType == 2){//下载类型广告，点击下载文件
			            	QuMiLog.i(qumidisplayad, "\u70b9\u51fb\u4e0b\u8f7d\u7684\u5e7f\u544a");
			            	downFrUrl(adClickURL,appName,advertiseId,trackId,mPackageName);
			    		}else if(adType == 1){//跳转类型广告
			    			QuMiLog.i(qumidisplayad, "\u70b9\u51fb\u8df3\u8f6c\u7684\u5e7f\u544a");
			    			jumpToUrl(adClickURL,appName,advertiseId,trackId);
			    		}else{//其他类型
			    			QuMiLog.i("\u5e7f\u544a\u7c7b\u578b", "\u975e\u8df3\u8f6c\u975e\u6253\u5f00\u7f51\u9875");
			    		}
	    		    }
	    		    
	    		    // Fire-and-forget: the report's answer is ignored and the click handling does
	    		    // not wait for it.
	    		    private void onAdClicked(final String advertiseId, final String trackId)
	                {
	                    new Thread(new Runnable() 
	                    {
	                    	public void run() 
	                    	{
	                    		QuMiOfURLConnection.connectToURL(
	                    			    "http://ads.example/api/sdk/stat/clicked?", 
	                    			    displayAdURLParams + "&ad_id=" + advertiseId+"&track_id="+trackId);
	                    	} 
	                    }).start();
	                }
	    		    
	    		    // A null URL does nothing; the URL reaches QuMiActivity as the includeUrl
	    		    // extra and the other arguments are not used.
	    		    private void jumpToUrl(String adClickURL,String appName,String advertiseId,String trackId){//跳转处理方法
	    		    	if(adClickURL != null){
	    		    	    Intent intent=new Intent(ctx, QuMiActivity.class);    			    	
	    			    	intent.putExtra("includeUrl", adClickURL);
	    			    	ctx.startActivity(intent);
	    		    	}
	    		    }
	    		    // Nothing is downloaded until the positive button is pressed; the dialogs are
	    		    // built on AdView.ctx rather than on this object's ctx.
	    		    private void downFrUrl(String adClickURL,String appName,String advertiseId,String trackId,String packageName){
	    		    	if(adClickURL !=null){
	    		    		//显示安装提示窗
	    		    		Dialog dialog = new AlertDialog.Builder(AdView.ctx)
	    		    		.setTitle("\u5e94\u7528\u4e0b\u8f7d")
	    		    		.setMessage("\u70b9\u786e\u5b9a\u4e0b\u8f7d\u5e94\u7528:"+appName+"!")
	    		    		.setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {

	    		    	        // Created in onClick and cancelled from the download thread; each
	    		    	        // dialog's listener keeps its own spinner.
	    		    	        private ProgressDialog pBar;

								public void onClick(DialogInterface dialog,int which) {
	    		    	            //下载进度对话框
	    		    	            pBar = new ProgressDialog(AdView.ctx);
	    		    	            pBar.setTitle("\u6b63\u5728\u4e0b\u8f7d");
	    		    	            pBar.setMessage("\u8bf7\u7a0d\u5019...");
	    		    	            pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    		    	            // Passing a null Message attaches no callback to this button.
	    		    	            pBar.setButton("\u9690\u85cf\u4e0b\u8f7d\u7a97\u53e3",(Message)null);
	    		    	            // The file is named after appName; packageName is only passed
	    		    	            // through for the later install check.
	    		    	            downFile(adClickURL,packageName);
	    		    	        }
	    		    	        // Called on the download thread once the file is fully written and
	    		    	        // closed; apkName is the same appName that downFile used.
	    		    	        private void installApk(String apkName,String packageName){//apk下载成功后进行安装
	    		    	        	onDownSucc();//下载成功通知
	    		    	        	Intent intent = new Intent(Intent.ACTION_VIEW);
	    		        	        // The path must match the one downFile wrote, external storage
	    		        	        // plus /qumi/ plus the name plus .apk, or the installer gets a
	    		        	        // missing file.
	    		        	        intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "/qumi/" +apkName+ ".apk")),
	    		    	                "application/vnd.android.package-archive");
	    		        	        ctx.startActivity(intent); 
	    		        	        //已安装则直接通知，否则定时检测安装结果
	    		        	        if(checkWhetherExists(packageName)){
	    		        	        	announceInstalledT();
	    		        	        }
	    		        	        else{
	    	    	         		    timer1 = new Timer();
	    	    	         	        // The first check runs after 10 seconds and then every 20
	    	    	         	        // seconds; the task receives timer1 together with the ad
	    	    	         	        // and package data.
	    	    	         	        timer1.schedule(new BInstallApkCheck(ctx,apkName,advertiseId,trackId,timer1,packageName), 10000, 20000);
	    	    		        	}
	    		    	        }
	    		        				       	        
	    		    	        private void downFile(final String url,final String packageName) {
	    		    	            pBar.show(); 
	    		    	            new Thread() { 
	    		    	                public void run() {  
	    		    	                    HttpClient client = new DefaultHttpClient(); 
	    		    	                    HttpGet get = new HttpGet(url); 
	    		    	                    HttpResponse response; 
	    		    	                    try { 
	    		    	                        response = client.execute(get); 
	    		    	                        // A non-200 answer is sent to the IOException
	    		    	                        // branch, which closes the spinner and skips the
	    		    	                        // install.
	    		    	                        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
	    		    	                        	throw new IOException("download answered " + response.getStatusLine());
	    		    	                        HttpEntity entity = response     
	    		    	                                .getEntity();                            
	    		    	                            entity.getContentLength(); 
	    		    	                            InputStream is = entity.getContent(); 
	    		    	                            FileOutputStream fileOutputStream = null; 
	    		    	                            if (is != null) { 
	    		    	                                File apkDir = new File(Environment.getExternalStorageDirectory(),"/qumi");
	    		    	                                File file = new File(apkDir, appName+".apk"); 	
	    		    	                                // Rejects names that leave the qumi folder: an app
	    		    	                                // name of x/y resolves to a parent of qumi/x, which
	    		    	                                // differs from the qumi folder and throws.
	    		    	                                File parentDir = file.getCanonicalFile().getParentFile();
	    		    	                                if(parentDir == null || !parentDir.equals(apkDir.getCanonicalFile())){
	    		    	                                	throw new IOException("Invalid file name: " + appName);
	    		    	                                }
	    		    	                                // Only the directory is created here; an existing
	    		    	                                // file with this name is overwritten by the stream
	    		    	                                // below.
	    		    	                                if(!file.exists()){
	    		    	                                	File tempFile =new File(Environment.getExternalStorageDirectory(),"/qumi");
	    		    	                                	tempFile.mkdirs();
	    		    	                                }
	    		    	                                	
	    		    	                                
	    		    	                                fileOutputStream = new FileOutputStream(file);         
	    		    	                                // Copies the body in 1 KB chunks until read returns
	    		    	                                // -1 at end of stream.
	    		    	                                byte[] buf = new byte[1024]; 
	    		    	                                int ch = -1; 
	    		    	                                int count = 0; 
	    		    	                                while ((ch = is.read(buf)) != -1) { 
	    		    	                                    fileOutputStream.write(buf, 0, ch); 
	    		    	                                    count += ch; 
	    		    	                                }  
	    		    	                            }  
	    		    	                            fileOutputStream.flush(); 
	    		    	                            fileOutputStream.close(); 
	    		    	                            pBar.cancel(); 
	    		    	                            // Installing starts only after the file is flushed,
	    		    	                            // closed and the spinner dismissed.
	    		    	                            installApk(appName,packageName);
	    		    	                        } catch (ClientProtocolException e)  
	    		    	                        {      
	    		    	                            // Protocol and IO failures both just dismiss the
	    		    	                            // spinner and log; no retry and no notifier callback
	    		    	                            // follows.
	    		    	                            pBar.cancel();
	    		    	                            Log.e("qumi\u4e0b\u8f7d\u51fa\u9519", "\u670d\u52a1\u5668\u9519\u8bef");     
	    		    	                        } 
	    		    	                      catch (IOException e)      
	    		    	                       {      
	    		    	       	            pBar.cancel();
	    		    	       	            Log.e("\u4e0b\u8f7d\u51fa\u9519", "\u4e0b\u8f7d\u51fa\u9519\u65e0\u6743\u9650\u64cd\u4f5c\u624b\u673a\u6587\u4ef6");      
	    		    	       	           }  
	    		    	                    } 
	    		    	               }.start(); 
	    		    	           } 	    
	    		    	        
	    		    	        // Runs on the download thread via installApk, so the blocking
	    		    	        // request is off the UI thread.
	    		    	        private void announceInstalledT() { // 通知安装
	    	        				try {

	    	        					StringBuilder sb = new StringBuilder();
	    	        					sb.append(QumiDisplayAd.this.displayAdURLParams);
	    	        					sb.append("&ad_id=");
	    	        					sb.append(advertiseId);
	    	        					sb.append("&track_id=");
	    	        					sb.append(trackId);

	    	        					String result = QuMiOfURLConnection
	    	        							.connectToURL("http://ads.example/api/sdk/"
	    	        									+ QuMiConstants.QM_INSTALLED_ANNOUNCE_PATH,
	    	        									sb.toString());
	    	        					// A null answer is only logged; nothing is stored for a
	    	        					// later retry.
	    	        					if (result == null) {
	    	        						Log.i("announceInstalledT result", "\u901a\u77e5\u5931\u8d25\u6216\u8005\u65e0\u8fd4\u56de");
	    	        					} else {

	    	        						JSONObject responseJson = new JSONObject(
	    	        								result);

	    	        						String status = responseJson
	    	        								.getString("state");
	    	        						// Only success and error are acted on; any other state
	    	        						// value is silently ignored, and a malformed answer
	    	        						// ends in the catch below.
	    	        						if (status.equalsIgnoreCase("success")) {
	    	        							QuMiLog.i(qumidisplayad,"\u5b89\u88c5\u901a\u77e5 \u6210\u529f ");
	    	        						} else if (status
	    	        								.equalsIgnoreCase("error")) {
	    	        							QuMiLog.i(qumidisplayad,"\u5b89\u88c5\u901a\u77e5 \u5931\u8d25 ");
	    	        							save();
	    	        						}
	    	        					}

	    	        				} catch (Exception e) {
	    	        					e.printStackTrace();
	    	        				}

	    	        			}
	    	        			// Writes a fixed marker under qumiinstall in the qumiAdsInstall
	    	        			// store, then reads it back only to log it.
	    	        			private void save(){
	    	        				SharedPreferencesHelper sp = new SharedPreferencesHelper(ctx,
	    	        						"qumiAdsInstall");
	    	        				sp.putValue("qumiinstall", "test123");
	    	        				String tempStr = sp.getValue("qumiinstall");
	    	        				QuMiLog.i("qumiinstall", "saved value:" + tempStr);
	    	        			}
	    	        	  	    // Despite the parameter name, callers pass a package name, which
	    	        	  	    // is what getPackageInfo looks up.
	    	        	  	    private boolean checkWhetherExists(final String appNameTemp) { // 检查软件是否已经安装到手机		
	    	        		        boolean returnValue=false;
	    	        		        PackageInfo packageInfo = null;
	    	        		        try{
	    	        		        	// Flag 0 asks only for basic info; an unknown package
	    	        		        	// throws NameNotFoundException, which leaves packageInfo
	    	        		        	// null.
	    	        		        	packageInfo = ctx.getPackageManager().getPackageInfo(appNameTemp, 
	    	                                0);
	    	        		        }catch(PackageManager.NameNotFoundException e){
	    	        		        	
	    	        		        }
	    	        		        if (packageInfo == null) {
	    	        		        	QuMiLog.i("checkExists", "\u5b89\u88c5\u68c0\u67e5\u7ed3\u679c:\u6ca1\u6709\u5b89\u88c5"+appNameTemp);
	    	        		        	returnValue = false;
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
	    	        	        // Called synchronously from installApk before the installer opens;
	    	        	        // the server's answer is ignored and exceptions are only printed.
	    	        	        private void onDownSucc()  // 通知下载结束
	    		                {
	    		                		  try {


	    		        		         StringBuilder sb=new StringBuilder();
	    		        		         sb.append(displayAdURLParams);
	    		                         sb.append("&ad_id=");
	    		                         sb.append(advertiseId);
	    		                         sb.append("&track_id=");
	    		                         sb.append(trackId);
	    		                         
	    		        		         QuMiOfURLConnection.connectToURL(
	    		        		     	    "http://ads.example/api/sdk/stat/Downloaded?", 
	    		        		     	    sb.toString());
	    		                      }
	    		                      catch (Exception e) {
	    		            	           e.printStackTrace();
	    		            	           
	    		            		}
	    		                 
	    		                }
	    		    	    })
	    		    	        .setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {

	    		    	            // Cancelling only logs; no report is sent to the server.
	    		    	            public void onClick(DialogInterface dialog,  
	    		    	                    int whichButton) {
	    		    	            	QuMiLog.i(qumidisplayad,"\u7528\u6237\u53d6\u6d88\u4e0b\u8f7d");
	    		    	            } 
	    		    	        })
	    		    	        .create();
	    		    	        dialog.show();
	    		    	   }
	    		    	   
	    		        }
				});
				QuMiLog.i(qumidisplayad,"notify displayAdNotifier");
				// Called on the worker thread, and only when the state was success and every
				// required field parsed.
				displayAdNotifier.getDisplayAdResponse(adView);
				retValue = true;
			}
		}
		catch(JSONException e) 
		{
			e.printStackTrace();
			QuMiLog.i(qumidisplayad,"\u89e3\u6790\u8bf7\u6c42\u5931\u8d25");
		}
		// Runs for every non-empty answer, parsed or not; the old timer is cancelled first so at
		// most one refresh is ever pending.
		if(timer != null){
	    	timer.cancel();
	    	timer = null;
	    }
	    if(autoRefresh&&timer == null){
	    	QuMiLog.i(qumidisplayad,"will refresh banner ad in 15s...");
	    	timer = new Timer();
	    	timer.schedule(new RefreshTimer(), 30000L);
	    }
		QuMiLog.i(qumidisplayad, "return: " + retValue);
		Log.i("","");
		return retValue;
	}
	
	/**
	 * 记录广告展示成功信息
	 * 
	 * @param advertiseId - 广告ID
	 * @param trackId - 输出ID
	 */
	private void ondispsucc(final String advertiseId,final String trackId)
    {
        // The display report runs on its own thread so the notifier callback is not delayed by it.
        new Thread(new Runnable() 
        {
        	public void run() 
        	{
        		// The position is sent as x then y, for example a view at 10, 20 gives posi=10x20;
        		// vis is the raw View visibility code.
        		int[] location = new int[2];
        		adView.getLocationOnScreen(location);
        		int x = location[0];
        		int y = location[1];
        		int vis = adView.getVisibility();
        		StringBuilder sb=new StringBuilder();
                sb.append(displayAdURLParams);
                sb.append("&ad_id=");
                sb.append(advertiseId);
                sb.append("&track_id=");
                sb.append(trackId);
                sb.append("&posi=");
                sb.append(x);
                sb.append("x");
                sb.append(y);
                sb.append("&vis=");
                sb.append(vis);
                // The query ends with a trailing ampersand after the vis value.
                sb.append("&");
                
        		QuMiOfURLConnection.connectToURL(
        			    "http://ads.example/api/sdk/stat/displayed?", 
        			    sb.toString());
        	} 
        }).start();
    }
	
	/**
	 * 获取指定地址的图片数据
	 * @param URL - 资源地址
	 * @return 图片
	 */
	private Bitmap getHttpBitmap(String URL){
		
		// Returns null when the connection, decoding or any file step throws, since the catch
		// below only logs.
		Bitmap bitmap = null;
		try {
			URL url = new URL(URL);
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			// Only the connect step has a timeout; reads of the body are not limited here.
			conn.setConnectTimeout(6000);//设置超时
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			
			String[] urlArr = new URL(URL).toString().split("/");		
			TEMP_STORGE_PATH_FILE = TEMP_STORGE_PATH_DIR + urlArr[urlArr.length-1];		
		
			long size=conn.getContentLength();
			
			File tmpFile = new File(Environment.getExternalStorageDirectory() + TEMP_STORGE_PATH_FILE);
			
			
			// When a file already exists at that path it is decoded instead of the network data,
			// whatever its size.
			boolean needDownload = true; //动态图标本地缓存标识
            //动态图标缓存文件已存在
			if (tmpFile.exists()) {
				FileInputStream fips = new FileInputStream(tmpFile);
				long tmpSize = fips.available();
                fips.close();
                //已有缓存文件时不再下载
                if (tmpSize == size) {
                	needDownload = false;
                } else {
                	needDownload = false;
                }
            } else {
            	// Creates the qumi folder so the cache file below can be created.
            	File file =new File(Environment.getExternalStorageDirectory(),"/qumi");
				file.mkdirs();
			}
            
            if (needDownload) {
            	// On first fetch the network picture is decoded, re-encoded as PNG and written to
            	// the cache file.
            	bitmap = BitmapFactory.decodeStream(is);
            	tmpFile.createNewFile();
                FileOutputStream fops = new FileOutputStream(tmpFile);
                
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] bitmapByte = baos.toByteArray();
                //将字节换成流  
	            ByteArrayInputStream bis = new ByteArrayInputStream(bitmapByte);
	            
                // The buffer is sized to the whole PNG, so the loop normally copies it in a single
                // read.
                byte[] bytes = new byte[bis.available()];
                int len = -1;
                while ((len=bis.read(bytes))!=-1) {
                    fops.write(bytes, 0, len);
                }
                bis.close();
                fops.close();
            }
            
            // After a first fetch the file now exists, so the returned picture is read back from
            // the cached copy.
            if (tmpFile.exists()) {
            	//将已存在的获取的文件内容转换成bitmap对象
            	FileInputStream cached = new FileInputStream(tmpFile);
            	bitmap = BitmapFactory.decodeStream(cached);
            	cached.close();
            } else {
            	//如果文件不存在，直接将获取的文件内容转化为bitmap对象
            	bitmap = BitmapFactory.decodeStream(is);
            }
            if(bitmap==null){
            	Log.i("qumi", "bitmap= null");
            }
			// The connection and network stream are closed only on the success path; an exception
			// skips these lines.
			conn.disconnect();
			is.close();						
			
		} catch (Exception e) {     
			Log.i("qumi", "\u65e0\u6cd5\u5199\u6587\u4ef6\u6216\u8005\u5e7f\u544a\u5730\u5740\u7684\u56fe\u7247\u4e3a\u7a7a");
		}
		return bitmap;
	}
	/**
	 * Runs on the Timer's own thread and starts a fresh request, which in turn schedules the next
	 * refresh.
	 */
	private class RefreshTimer extends TimerTask {
        public void run() {
        	QuMiLog.i(qumidisplayad,"refreshing banner ad...now");
            // Clearing the field lets getDisplayAd and buildResponse schedule a new Timer instead
            // of seeing one still pending.
            if(timer != null){
        		timer.cancel();
        		timer = null;
        	}
        	getDisplayAd(displayAdNotifier);
        }
        
    }
}
