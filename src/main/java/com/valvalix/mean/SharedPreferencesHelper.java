/*
 * Wraps one private SharedPreferences file that the constructor opens; each put commits
 * synchronously before it returns, and each get falls back to a fixed default for a key that was
 * never stored.
 */
package com.valvalix.mean;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 按名称读写一个 SharedPreferences 文件
 */
public class SharedPreferencesHelper {

	/** getLong 在未保存过时返回的值 */
	static final long NO_LONG_VALUE = 1111111111L;

	private SharedPreferences sp;

	public SharedPreferencesHelper(Context context, String name) {
		sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public String getValue(String key) {
		return sp.getString(key, null);
	}

	public void putValue(String key, String value) {
		sp.edit().putString(key, value).commit();
	}

	/**
	 * An unstored key reads as 0, so a stored 0 cannot be told apart from no value.
	 */
	public int getInt(String key) {
		return sp.getInt(key, 0);
	}

	public void putInt(String key, int value) {
		sp.edit().putInt(key, value).commit();
	}

	public long getLong(String key) {
		return sp.getLong(key, NO_LONG_VALUE);
	}

	public void putLong(String key, long value) {
		sp.edit().putLong(key, value).commit();
	}
}
