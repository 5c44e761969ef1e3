package cn.selnorex.pedometer.utils;

public class TimesrUtils {

	/**
	 * @param seconds seconds since the epoch
	 * @return days since the epoch
	 */
	public static long getUnixDate(long seconds) {
		return seconds / (24L * 3600L);
	}
}
