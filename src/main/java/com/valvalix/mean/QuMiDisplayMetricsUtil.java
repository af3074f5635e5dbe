/*
 * Reads the display density and screen-size class once, at construction, from the default display
 * and the resource configuration; init turns both into strings for the query.
 */
package com.valvalix.mean;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class QuMiDisplayMetricsUtil
{
	private Context context;
	private DisplayMetrics metrics;
	private Configuration configuration;
	
	public QuMiDisplayMetricsUtil(Context theContext)
	{
		context = theContext;
		
		metrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(metrics);
		
		configuration = context.getResources().getConfiguration();
	} // QuMiDisplayMetricsUtil()
	
	//---------------------------------
	// 	return the density in dpi
	//---------------------------------
	public int getScreenDensity() // DisplayMetrics.densityDpi
	{
		return metrics.densityDpi;
	} // getScreenDensity()
	
	public int getScreenLayoutSize() 
	{
		// Masks screenLayout down to its size bits, giving a Configuration.SCREENLAYOUT_SIZE_*
		// value such as SCREENLAYOUT_SIZE_NORMAL (2).
		return (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
	} // getScreenLayoutSize()
} // class QuMiDisplayMetricsUtil
