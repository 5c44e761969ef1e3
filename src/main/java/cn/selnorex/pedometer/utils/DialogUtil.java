package cn.selnorex.pedometer.utils;

import android.app.ProgressDialog;
import android.content.Context;

public class DialogUtil {

	/**
	 * 升级进度框
	 */
	@SuppressWarnings("deprecation")
	public static ProgressDialog updateing(Context context, String message) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(message);
		return dialog;
	}
}
