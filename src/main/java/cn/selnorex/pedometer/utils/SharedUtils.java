package cn.selnorex.pedometer.utils;

import android.content.Context;

/**
 * The firmware version of the bound watch, kept in "setting" under USER_NAME.
 */
public class SharedUtils {

	private static final String USER_NAME = "USER_NAME";

	/**
	 * @return the stored firmware version, "0" while none is stored
	 */
	public static String getFirmwareVersion(Context context) {
		String ver = (String) ConfigHelper.getSharePref(context, "setting", USER_NAME, Context.MODE_MULTI_PROCESS);
		return ver == null ? "0" : ver;
	}

	public static void setFirmwareVersion(Context context, String ver) {
		ConfigHelper.setSharePref(context, "setting", USER_NAME, ver);
	}
}
