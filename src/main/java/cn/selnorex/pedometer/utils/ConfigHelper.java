package cn.selnorex.pedometer.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 读写SharedPreferences
 */
public class ConfigHelper {

	/**
	 * @return the value stored under key in the file, or null when absent
	 */
	public static Object getSharePref(Context context, String file, String key, int mode) {
		return context.getSharedPreferences(file, mode).getAll().get(key);
	}

	/**
	 * Stores a String, Integer, Long or Boolean under key; null removes it.
	 */
	public static void setSharePref(Context context, String file, String key, Object value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(file, Context.MODE_MULTI_PROCESS).edit();
		if (value == null) {
			editor.remove(key);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else {
			editor.putString(key, value.toString());
		}
		editor.commit();
	}
}
