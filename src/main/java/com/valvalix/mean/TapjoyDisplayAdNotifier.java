package com.valvalix.mean;

import android.view.View;

public interface TapjoyDisplayAdNotifier 
{
	/**
	 * Step 2: 当获得响应时调用
	 * 
	 * @param view - 广告内容资源
	 */
	public void getDisplayAdResponse(View view);
	
	/**
	 * Step 2: 当无广告或请求错误时调用
	 * 
	 * @param error - 错误消息
	 */
	public void getDisplayAdResponseFailed(String error);
}
