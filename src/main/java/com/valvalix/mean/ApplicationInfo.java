package com.valvalix.mean;

import android.graphics.drawable.Drawable;

/**
 * Represents information about an installed Android application.
 */
public class ApplicationInfo {
	/** The full name of the application, such as "Root Explorer" */
	public String appName = "";
	/** The com.* name of the application, such as "com.speedsoftware.rootexplorer" */
	public String packageName = "";
	/** The version name of the application, such as "1.60" */
	public String versionName = "";
	/** 最新的版本名 **/
	public String newVersionName = "";

	/** The version code of the application, such as 55 */
	public int versionCode = 0;
	/**最新的版本号*/
	public int newVersionCode = 0;
	/** The application icon */
	public Drawable appIcon = null;

	
}
