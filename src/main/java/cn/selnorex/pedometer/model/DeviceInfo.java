package cn.selnorex.pedometer.model;

/**
 * A watch found by the LE scan. Ordered by RSSI, weakest first.
 */
public class DeviceInfo implements Comparable<DeviceInfo> {
	private String deviceName;
	private String deviceAddress;
	private int deviceRssi;
	private boolean checkStatus = false;

	public DeviceInfo(String deviceName, String deviceAddress, int deviceRssi) {
		this.deviceName = deviceName;
		this.deviceAddress = deviceAddress;
		this.deviceRssi = deviceRssi;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getDeviceAddress() {
		return deviceAddress;
	}

	public int getDeviceRssi() {
		return deviceRssi;
	}

	public void setDeviceRssi(int deviceRssi) {
		this.deviceRssi = deviceRssi;
	}

	public boolean getCheckStatus() {
		return checkStatus;
	}

	public void setCheckStatus(boolean checkStatus) {
		this.checkStatus = checkStatus;
	}

	@Override
	public int compareTo(DeviceInfo another) {
		return deviceRssi < another.deviceRssi ? -1 : (deviceRssi == another.deviceRssi ? 0 : 1);
	}
}
