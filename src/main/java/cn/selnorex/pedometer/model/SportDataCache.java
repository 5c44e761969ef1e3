package cn.selnorex.pedometer.model;

/**
 * One raw sport-data frame from the watch, with the time it came in ms.
 */
public class SportDataCache {
	public long receive_time;
	public byte[] data;

	public SportDataCache(long receive_time, byte[] data) {
		this.receive_time = receive_time;
		this.data = data;
	}
}
