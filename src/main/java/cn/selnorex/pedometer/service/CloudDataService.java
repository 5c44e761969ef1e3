package cn.selnorex.pedometer.service;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import cn.selnorex.pedometer.utils.ConfigHelper;
import cn.selnorex.pedometer.utils.HttpUtil;

/**
 * 从云端获取数据。结果通过handler返回：what为0表示成功，否则失败。
 */
public class CloudDataService {
	private static final String TAG = "CloudDataService";

	/** 睡眠记录接口，与固件检查同一服务器 */
	public static final String SLEEP_RECORD_URL = "http://update.example/common/api/sleep_record";

	private Context context;
	private Handler mHandler;
	private String watchId = "";
	/** 最近一次请求的响应内容 */
	public String respondBody = "";

	public CloudDataService(Context context, Handler handler) {
		this.context = context;
		this.mHandler = handler;
	}

	/**
	 * 取绑定手表的ID作为请求参数
	 */
	public void setData() {
		String sn = (String) ConfigHelper.getSharePref(context, "setting", "CURRENT_BIND_ID_ITEM", Context.MODE_MULTI_PROCESS);
		watchId = sn == null ? "" : sn;
	}

	/**
	 * Asks the cloud for the watch's sleep records from startMs to endMs, on a worker thread.
	 */
	public void getCloudSleepRecordData(long startMs, long endMs) {
		final String url = SLEEP_RECORD_URL + "?watchId=" + watchId + "&startTime=" + startMs + "&endTime=" + endMs;
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpUtil httpUtil = new HttpUtil();
				int status = httpUtil.httpGetReq(url);
				respondBody = httpUtil.httpResponseResult;
				Log.d(TAG, "sleep record status:" + status);
				mHandler.sendEmptyMessage(status == 200 ? 0 : 1);
			}
		}).start();
	}
}
