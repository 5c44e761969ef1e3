package cn.selnorex.pedometer.service;

import cn.selnorex.pedometer.model.SleepData;

import java.util.ArrayList;
import java.util.List;

public class DataService {

	/**
	 * Groups the records into days (UTC days of their time stamps), in the list's order. The list
	 * itself is left as it is.
	 */
	public static List<List<SleepData>> getOneDaySleepTimeListByDate(List<SleepData> list) {
		List<List<SleepData>> days = new ArrayList<List<SleepData>>();
		long lastDay = Long.MIN_VALUE;
		for (SleepData data : list) {
			long day = data.sleep_time_stamp / (24L * 3600L);
			if (days.isEmpty() || day != lastDay) {
				days.add(new ArrayList<SleepData>());
				lastDay = day;
			}
			days.get(days.size() - 1).add(data);
		}
		return days;
	}
}
