package cn.selnorex.pedometer.utils;

import android.content.Context;

public class CommonUtil {

	/**
	 * Stores the synced sleep range in "setting", widening the one stored before, and sets
	 * PublicData.synSleep_date_begin to its earliest day. Days count from the epoch.
	 */
	public static void setSynSleepDateToLocal(Context context, long beginDay, long endDay, long serverCurDate) {
		Long oldBegin = (Long) ConfigHelper.getSharePref(context, "setting", "SYN_SLEEP_DATE_BEGIN", Context.MODE_MULTI_PROCESS);
		Long oldEnd = (Long) ConfigHelper.getSharePref(context, "setting", "SYN_SLEEP_DATE_END", Context.MODE_MULTI_PROCESS);
		if (oldBegin != null && oldBegin > 0 && oldBegin < beginDay) {
			beginDay = oldBegin;
		}
		if (oldEnd != null && oldEnd > endDay) {
			endDay = oldEnd;
		}
		ConfigHelper.setSharePref(context, "setting", "SYN_SLEEP_DATE_BEGIN", beginDay);
		ConfigHelper.setSharePref(context, "setting", "SYN_SLEEP_DATE_END", endDay);
		ConfigHelper.setSharePref(context, "setting", "SERVER_CUR_DATE", serverCurDate);
		PublicData.synSleep_date_begin = beginDay;
	}
}
