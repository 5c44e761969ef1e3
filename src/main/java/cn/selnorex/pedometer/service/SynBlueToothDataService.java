package cn.selnorex.pedometer.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import cn.selnorex.pedometer.model.SportDataCache;
import cn.selnorex.pedometer.utils.ConfigHelper;
import cn.selnorex.pedometer.utils.PublicData;

/**
 * 后台同步手表的运动数据：连接手表（连接时同步时间），请求运动数据，把手表返回的每一帧存入运动数据缓存。
 */
public class SynBlueToothDataService extends Service {
	private static final String TAG = "SynBlueToothDataService";

	/** 请求运动数据命令 */
	public static final byte CMD_GET_SPORT_DATA = 0x14;
	/** 请求后等待数据的时间 */
	private static final long SYN_TIMEOUT = 30 * 1000;

	public static boolean isInAutoSynMode = false;

	private BluetoothLeService mBluetoothLeService;
	private DBService dbService;
	private boolean mIsBind = false;
	private boolean isRequested = false;
	private Handler mHandler = new Handler();

	private Runnable stopRunnable = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "sync timeout");
			stopSelf();
		}
	};

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			BluetoothLeService.NeedSynTime = true;
			if (BluetoothLeService.isConnected) {
				requestSportData();
			} else {
				String mac = (String) ConfigHelper.getSharePref(getApplicationContext(), "setting", "MAC_KEY", Context.MODE_MULTI_PROCESS);
				if (!mBluetoothLeService.connect(mac)) {
					stopSelf();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};

	private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
				requestSportData();
			} else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
				if (isRequested) {
					byte[] data = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
					dbService.saveSportDataCache(new SportDataCache(System.currentTimeMillis(), data));
				}
			} else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
				stopSelf();
			}
		}
	};

	private void requestSportData() {
		if (mBluetoothLeService == null) {
			return;
		}
		isRequested = true;
		mBluetoothLeService.sendDataToPedometer(new byte[] { 0x6E, 0x01, CMD_GET_SPORT_DATA, 0x01, (byte) 0x8F });
		mHandler.removeCallbacks(stopRunnable);
		mHandler.postDelayed(stopRunnable, SYN_TIMEOUT);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		dbService = new DBService(getApplicationContext());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "start sync");
		isInAutoSynMode = true;
		PublicData.isSynningSportData = true;
		if (!mIsBind) {
			mIsBind = true;
			registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
			bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "stop sync");
		mHandler.removeCallbacks(stopRunnable);
		if (mIsBind) {
			unregisterReceiver(mGattUpdateReceiver);
			unbindService(mServiceConnection);
			mIsBind = false;
		}
		isInAutoSynMode = false;
		PublicData.isSynningSportData = false;
		super.onDestroy();
	}
}
