/*
 * onCreate prepares the database service and a reusable record list. Each start command builds the
 * shared Handler once, picks a 64-day window and asks CloudDataService for sleep records, passing
 * it that Handler so replies come back as messages. Message 0 takes CloudDataService's response
 * body, parses and saves it, stores the synced day range and posts the success broadcast. Any
 * other message, which is also sent on a parse failure or with no network, broadcasts failure. The
 * service stops itself after either outcome.
 */
package cn.selnorex.pedometer.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import cn.selnorex.pedometer.model.SleepData;
import cn.selnorex.pedometer.model.SportDataCache;
import cn.selnorex.pedometer.utils.CommonUtil;
import cn.selnorex.pedometer.utils.Logger;
import cn.selnorex.pedometer.utils.PublicData;
import cn.selnorex.pedometer.utils.TimesrUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads 64 days of sleep records from the cloud, stores them in the sleep cache and records
 * the synced range. It then broadcasts DOWNLOAD_DATA_OK, or DOWNLOAD_DATA_FAIL when there is no
 * network, the request reports failure or the records are not saved.
 */
public class DownloadSleepDataService extends Service {

	public final static String TAG = DownloadSleepDataService.class.getSimpleName();

	public static final String DOWNLOAD_DATA_FAIL = "cn.selnorex.cult_watch.pedometer.service.DOWNLOADSLEEP_DATA_FAIL";
	public static final String DOWNLOAD_DATA_OK = "cn.selnorex.cult_watch.pedometer.service.DOWNLOADSLEEP_DATA_OK";
	private String respondBody = "";
	private DBService dbService;
	private CloudDataService cloudDataService = null;
	private List pkList = new ArrayList();
	private List<SportDataCache> mSportDataCacheList;
	private boolean isSportSave = false;

	/**
	 * These hold day values from TimesrUtils.getUnixDate for the window's ends. They are stored
	 * locally only after a successful parse.
	 */
	private long SynDate_End = 0L;
	private long SynDate_Begin = 0l;

	private long serverCurDate = 0;
	private long CurTimeMs = 0L;

	private List<SleepData> mSleepDataList = null;

	private Handler mHandler = null;

	/**
	 * Returns true as soon as any network reported by getAllNetworkInfo is connected. It returns
	 * false when the manager or its array is null or when none is connected.
	 */
	private boolean isNetConnected() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
			if (networkInfos != null) {
				int count = networkInfos.length;
				for (int index = 0; index < count; index++) {
					if (networkInfos[index].isConnected()) {
						Log.d(TAG, "NetWork is OK....");
						return true;
					}
				}
			}
		}
		return false;
	}

	private void broadcastUpdate(final String action) {

		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}

	/**
	 * Receivers register with this filter to get both outcome broadcasts.
	 */
	public static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DOWNLOAD_DATA_FAIL);
		intentFilter.addAction(DOWNLOAD_DATA_OK);
		return intentFilter;
	}

	/**
	 * Only a body containing "result", "message" and "data" whose result is "0" is parsed and
	 * saved. A JSONException mid-way leaves mSleepDataList partly filled and unsaved.
	 *
	 * @return true once the records are saved
	 */
	private boolean parseData(String respondBody) {
		try {
			// The list is reused across requests, so it is emptied first and records from an
			// earlier response never carry over.
			mSleepDataList.clear();
			SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sdf1.setTimeZone(TimeZone.getTimeZone("GMT"));

			// The cached records are read only to log their count.
			List<SleepData> cachedSleepDataList = dbService.getAllSleepCacheDataList();
			Log.d(TAG, "before add sleep data,count is " + cachedSleepDataList.size());

			// If any of the three keys is missing, parsing is skipped. A result other than "0"
			// also falls through to false.
			if (!((respondBody.indexOf("\"result\"") == -1) || (respondBody.indexOf("\"message\"") == -1) || (respondBody.indexOf("\"data\"") == -1))) {
				JSONObject jsonObj = new JSONObject(respondBody);
				String result = jsonObj.getString("result");

				if ("0".equals(result)) {
					JSONArray jsonArray = jsonObj.getJSONArray("data");
					Log.d(TAG, ">>jsonArray Length:" + jsonArray.length());

					if ((jsonArray != null) && (!"".equals(jsonArray)) && (jsonArray.length() > 0)) {

						for (int i = 0; i < jsonArray.length(); i++) {

							JSONObject json = jsonArray.getJSONObject(i);

							JSONArray jsonArray2 = json.getJSONArray("details");

							if ((jsonArray2 != null) && (!"".equals(jsonArray2)) && (jsonArray2.length() > 0)) {
								// Each data entry's details are scanned once for status 16. If
								// none has it, a record with id -1 and status 16 is added before
								// the first detail, at that detail's start time, so the entry's
								// records start with status 16.
								boolean needAdd16flag = true;
								// 先提前计算是否要添加状态16
								for (int j = 0; j < jsonArray2.length(); j++) {
									JSONObject json2 = jsonArray2.getJSONObject(j);
									int sleep_type = json2.getInt("status");
									if (sleep_type == 16) {
										needAdd16flag = false;
									}

								}

								for (int j = 0; j < jsonArray2.length(); j++) {
									JSONObject json2 = jsonArray2.getJSONObject(j);
									SleepData mData = null;
									int id = json2.getInt("id");
									int sleep_type = json2.getInt("status");
									// startTime arrives in milliseconds and is kept in seconds;
									// for example, 1500000000123 becomes 1500000000.
									long sleep_time_stamp = json2.getLong("startTime") / 1000;
									if (needAdd16flag) {
										// 在第一条记录前补一条状态16
										mData = new SleepData(-1, 16, sleep_time_stamp);
										needAdd16flag = false;
										Logger.i(TAG, "getSleep mData.type=" + mData.sleep_type + "date" + sdf1.format(new Date(sleep_time_stamp * 1000L)));
										mSleepDataList.add(mData);
									}
									mData = new SleepData(id, sleep_type, sleep_time_stamp);
									Logger.i(TAG, "getSleep mData.type=" + mData.sleep_type + "date" + sdf1.format(new Date(sleep_time_stamp * 1000L)));

									mSleepDataList.add(mData);
								}
							}

						}
					}

					// An empty data array still reaches this point, so an empty list is saved and
					// true is returned.
					DataService.getOneDaySleepTimeListByDate(mSleepDataList);

					dbService.saveSleepCacheDataList(mSleepDataList);
					return true;
				}

			} else {
				Log.d(TAG, "==>Parse sleep data Fail!");

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.d(TAG, "Download Service start");

		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "Download Service startCommand");
		int getType = 0;

		// The Handler is created on the first start command and reused, so CloudDataService keeps
		// delivering to the instance it was built with.
		if (mHandler == null) {
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 0:
						// 同步成功
						Log.d("new-test", "Download Sleep  data success\n");

						// 解析数据
						respondBody = cloudDataService.respondBody;

						// A failed parse is routed to message 1, so the failure broadcast and
						// stopSelf run from the default branch.
						if (!parseData(respondBody)) {
							mHandler.sendEmptyMessage(1);
							break;
						}

						// The range is stored before the success broadcast, which is posted 100 ms
						// later through the same Handler.
						CommonUtil.setSynSleepDateToLocal(PublicData.appContext2, SynDate_Begin, SynDate_End, serverCurDate);
						// 刷新广播
						mHandler.postDelayed(new Runnable() {
							public void run() {
								broadcastUpdate(DOWNLOAD_DATA_OK);

							}
						}, 100);

						DownloadSleepDataService.this.stopSelf();

						break;
					default:
						// 同步失败
						Log.d("new-test", "Download Sleep  data Fail\n");
						// 刷新广播
						broadcastUpdate(DOWNLOAD_DATA_FAIL);
						DownloadSleepDataService.this.stopSelf();
						break;
					}
				}
			};
		}

		try {
			// A null intent, missing extras or a non-Integer GETTYPE throws here and is caught,
			// which falls back to type 0.
			getType = (Integer) intent.getExtras().get("GETTYPE");
		} catch (Exception e) {
			getType = 0;
		}

		// Adding the raw zone offset measures the window in local wall-clock milliseconds.
		// getRawOffset excludes daylight saving.
		TimeZone tz = TimeZone.getDefault();
		int offset = tz.getRawOffset();
		if (getType == 1) {
			if (PublicData.synSleep_date_begin <= 0) {
				// 同步64天内的数据
				CurTimeMs = System.currentTimeMillis() + offset;
				// 5529600000 ms is 64 × 86,400,000, which places the window start 64 days before
				// its end.
				long start = CurTimeMs - 5529600000L;
				SynDate_Begin = TimesrUtils.getUnixDate(start / 1000);
				SynDate_End = TimesrUtils.getUnixDate(CurTimeMs / 1000);

				Log.d(TAG, start + "," + CurTimeMs);
				getCloundSleepData(start, CurTimeMs);
			} else {
				// A positive synSleep_date_begin is treated as a day number and multiplied into
				// milliseconds to give the window end; for example, day 2 gives 172,800,000 ms.
				CurTimeMs = PublicData.synSleep_date_begin * 24L * 3600L * 1000L;
				long start = CurTimeMs - 5529600000L;
				Log.d(TAG, start + "," + CurTimeMs);
				SynDate_Begin = TimesrUtils.getUnixDate(start / 1000);
				SynDate_End = TimesrUtils.getUnixDate(CurTimeMs / 1000);
				getCloundSleepData(start, CurTimeMs);
			}
		} else {
			CurTimeMs = System.currentTimeMillis() + offset;
			long start = CurTimeMs - 5529600000L;
			Log.d(TAG, start + "," + CurTimeMs);
			SynDate_Begin = TimesrUtils.getUnixDate(start / 1000);
			SynDate_End = TimesrUtils.getUnixDate(CurTimeMs / 1000);
			SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sdf1.setTimeZone(TimeZone.getTimeZone("GMT"));
			Log.d(TAG, "donnload time region is :" + sdf1.format(new Date(start)) + "," + sdf1.format(new Date(CurTimeMs)));

			getCloundSleepData(start, CurTimeMs);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void getCloundSleepData(long startTime, long endTime) {
		// 检测是否有网络
		if (isNetConnected()) {
			// One CloudDataService is kept per service instance, and setData runs before every
			// request.
			if (cloudDataService == null) {
				cloudDataService = new CloudDataService(getApplicationContext(), mHandler);
			}
			cloudDataService.setData();

			cloudDataService.getCloudSleepRecordData(startTime, endTime);
			try {
				Log.d(TAG, "download sleep serivcie get date regon is " + startTime + "  -- " + endTime);
			} catch (Exception e) {
			}
		} else {
			// With no network, the request is skipped and message 1 drives the failure path.
			mHandler.sendEmptyMessage(1);
		}
	}

	@Override
	public void onCreate() {
		Log.i(TAG, "DownloadService onCreate().");
		super.onCreate();
		// Both are created before any start command, and onStartCommand and the Handler rely on
		// them.
		dbService = new DBService(getApplicationContext());
		mSleepDataList = new ArrayList<SleepData>();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy().");
		super.onDestroy();
	}

}
