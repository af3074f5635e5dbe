package com.valvalix.mean;

import android.view.View;

public interface TapjoyDisplayAdNotifier 
{
	/**
	 * 当获得响应时调用
	 * 
	 * @param view - 广告内容资源
	 */
	public void getDisplayAdResponse(View view);
	
	/**
	 * 当无广告或请求错误时调用
	 * 
	 * @param error - 错误消息
	 */
	public void getDisplayAdResponseFailed(String error);
}
