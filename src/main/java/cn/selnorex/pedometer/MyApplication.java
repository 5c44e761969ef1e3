package cn.selnorex.pedometer;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import cn.selnorex.pedometer.service.DownloadSleepDataService;
import cn.selnorex.pedometer.service.MyPushMsgService;
import cn.selnorex.pedometer.utils.ConfigHelper;
import cn.selnorex.pedometer.utils.PublicData;

/**
 * 应用入口：写入首次安装时缺少的设置，启动推送服务与睡眠数据下载服务
 */
public class MyApplication extends Application {

	private static final String[] SWITCH_KEYS = { "NOTI_CALLSW_ITEM_KEY", "NOTI_MISCALLSW_ITEM_KEY", "NOTI_SMSSW_ITEM_KEY",
			"NOTI_EMAILSW_ITEM_KEY", "NOTI_SOCSW_ITEM_KEY", "NOTI_CALSW_ITEM_KEY", "ALWAYS_ON_KEY" };

	@Override
	public void onCreate() {
		super.onCreate();
		PublicData.appContext2 = getApplicationContext();
		setDefault("CURRENT_VER_MAJOR_ITEM", 0);
		setDefault("CURRENT_VER_MINOR_ITEM", 0);
		for (String key : SWITCH_KEYS) {
			setDefault(key, true);
		}
		startService(new Intent(this, MyPushMsgService.class));
		startService(new Intent(this, DownloadSleepDataService.class));
	}

	private void setDefault(String key, Object value) {
		if (ConfigHelper.getSharePref(this, "setting", key, Context.MODE_MULTI_PROCESS) == null) {
			ConfigHelper.setSharePref(this, "setting", key, value);
		}
	}
}
