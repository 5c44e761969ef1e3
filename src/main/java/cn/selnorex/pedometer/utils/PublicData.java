/*
 * Holds process-wide static state that screens and services share: the app context, the Bluetooth
 * service handed to the firmware update screen, the chosen device name and sync markers, plus
 * preference key names and firmware name and type pairs. isBindingPedometer reads the bound watch
 * ID from the "setting" preferences.
 */
package cn.selnorex.pedometer.utils;

import android.content.Context;

import cn.selnorex.pedometer.service.BluetoothLeService;

/**
 * 全局数据
 */
public class PublicData {

	/** 应用的Context，由Application设置 */
	public static Context appContext2;
	/** 固件升级时交给DfuActivity的蓝牙服务 */
	public static BluetoothLeService tmpBluetoothLeService;
	/** 搜索页面选中的设备名 */
	public static String selectDeviceName = "";
	/** 正在同步运动数据 */
	public static boolean isSynningSportData = false;
	/** 已同步睡眠数据的最早一天（自1970年起的天数） */
	public static long synSleep_date_begin = 0;

	/**
	 * Key names used in the "setting" preferences; the firmware check stores the cloud's version
	 * under SERVER_VERSION.
	 */
	public static final String SERVER_VERSION = "SERVER_VERSION";
	public static final String SERVER_UPDATETYPE = "SERVER_UPDATETYPE";
	public static final String SERVER_UPDATEURL = "SERVER_UPDATEURL";

	public static final String UPDATA_FIRMWARE_NAME = "W00A";
	public static final String UPDATA_FIRMWARE_TYPE = "pedometer";
	public static final String UPDATA_FIRMWARE_NAME_W00B = "W00B";
	public static final String UPDATA_FIRMWARE_TYPE_W00B = "pedometer";

	/**
	 * A watch is bound when CURRENT_BIND_ID_ITEM is set and not empty.
	 */
	public static boolean isBindingPedometer(Context context, boolean showTip) {
		String sn = (String) ConfigHelper.getSharePref(context, "setting", "CURRENT_BIND_ID_ITEM", Context.MODE_MULTI_PROCESS);
		return sn != null && !"".equals(sn);
	}
}
