package cn.selnorex.pedometer.model;

/**
 * One sleep record: its cloud id (-1 for an added lead record), status and start time in seconds.
 */
public class SleepData {
	public int id;
	public int sleep_type;
	public long sleep_time_stamp;

	public SleepData(int id, int sleep_type, long sleep_time_stamp) {
		this.id = id;
		this.sleep_type = sleep_type;
		this.sleep_time_stamp = sleep_time_stamp;
	}
}
