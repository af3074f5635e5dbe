/*
 * Stores one integer score in a private SharedPreferences file and reads it back, giving 0 when
 * nothing has been stored yet.
 */
package org.elnono.gobang.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class FileUtil {
	


	private static final String GOBANG_SOCORE = "gobang_socre";

		
	/**
	 * 把当前的分数写到文件中
	 * @param context
	 * @param totalSco	当前的分数
	 */
	public static void writeScore(Context context,int totalSco) {
		SharedPreferences shared = context.getSharedPreferences(GOBANG_SOCORE, Context.MODE_PRIVATE);
		// commit() writes synchronously, and each call replaces the previous value whatever its
		// size.
		shared.edit().putInt("score", totalSco).commit();
	}
	
	/**
	 * 读历史分数
	 * @param context
	 * @return 返回历史的最高分
	 */
	public static int readScore(Context context) {
		   SharedPreferences shared = context.getSharedPreferences(GOBANG_SOCORE, Context.MODE_PRIVATE);
		   return shared.getInt("score", 0);
	}
	
}
