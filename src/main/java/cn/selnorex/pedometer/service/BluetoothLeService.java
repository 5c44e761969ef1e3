package cn.selnorex.pedometer.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import cn.selnorex.pedometer.utils.NumberUtils;

import java.util.Calendar;
import java.util.UUID;

/**
 * 与手表的蓝牙连接服务
 */
public class BluetoothLeService extends Service {
	private final static String TAG = BluetoothLeService.class.getSimpleName();

	public final static String ACTION_GATT_CONNECTED = "cn.lewatch.cult_watch.selnorex.pedometer.service.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "cn.lewatch.cult_watch.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "cn.lewatch.cult_watch.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = "cn.lewatch.cult_watch.selnorex.pedometer.service.ACTION_DATA_AVAILABLE";
	public final static String EXTRA_DATA = "cn.lewatch.cult_watch.selnorex.pedometer.service.EXTRA_DATA";

	// The watch talks through a standard serial-over-LE profile, the Nordic UART service:
	// the phone writes frames to RX and the watch notifies frames on TX.
	public static final UUID UART_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID UART_RX_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID UART_TX_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/** 同步时间命令 */
	public static final byte CMD_SYN_TIME = 0x15;

	public static boolean isConnected = false;
	/** 连接后是否同步手表时间 */
	public static boolean NeedSynTime = true;
	/** 最近一次发送命令的时间 */
	public static long lastSendCommandTime = 0L;

	private BluetoothGatt mBluetoothGatt;
	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				Log.i(TAG, "Connected to GATT server.");
				isConnected = true;
				broadcastUpdate(ACTION_GATT_CONNECTED);
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.i(TAG, "Disconnected from GATT server.");
				isConnected = false;
				broadcastUpdate(ACTION_GATT_DISCONNECTED);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				Log.w(TAG, "onServicesDiscovered received: " + status);
				return;
			}
			BluetoothGattService service = gatt.getService(UART_SERVICE_UUID);
			if (service != null) {
				BluetoothGattCharacteristic tx = service.getCharacteristic(UART_TX_UUID);
				if (tx != null && gatt.setCharacteristicNotification(tx, true)) {
					BluetoothGattDescriptor descriptor = tx.getDescriptor(CCCD_UUID);
					if (descriptor != null) {
						descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						gatt.writeDescriptor(descriptor);
					}
				}
			}
			if (NeedSynTime) {
				sendDataToPedometer(getSynTimeBytes());
			}
			broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			final Intent intent = new Intent(ACTION_DATA_AVAILABLE);
			intent.putExtra(EXTRA_DATA, characteristic.getValue());
			sendBroadcast(intent);
		}
	};

	private void broadcastUpdate(final String action) {
		sendBroadcast(new Intent(action));
	}

	/**
	 * 6E 01 CMD_SYN_TIME year-2000 month day hour minute second 8F
	 */
	private byte[] getSynTimeBytes() {
		Calendar c = Calendar.getInstance();
		return new byte[] { 0x6E, 0x01, CMD_SYN_TIME, (byte) (c.get(Calendar.YEAR) - 2000), (byte) (c.get(Calendar.MONTH) + 1),
				(byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE),
				(byte) c.get(Calendar.SECOND), (byte) 0x8F };
	}

	public static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_GATT_CONNECTED);
		intentFilter.addAction(ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(ACTION_DATA_AVAILABLE);
		return intentFilter;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Connects to the watch at address.
	 * 
	 * @return false when there is no adapter or no address
	 */
	public boolean connect(String address) {
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
		if (adapter == null || address == null || address.length() == 0) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		close();
		mBluetoothGatt = adapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
		Log.d(TAG, "Trying to create a new connection to " + address);
		return true;
	}

	/**
	 * 向手表写一帧数据
	 */
	public void sendDataToPedometer(byte[] data) {
		lastSendCommandTime = System.currentTimeMillis();
		if (mBluetoothGatt == null || data == null) {
			return;
		}
		BluetoothGattService service = mBluetoothGatt.getService(UART_SERVICE_UUID);
		BluetoothGattCharacteristic rx = service == null ? null : service.getCharacteristic(UART_RX_UUID);
		if (rx == null) {
			Log.w(TAG, "UART service not found");
			return;
		}
		rx.setValue(data);
		mBluetoothGatt.writeCharacteristic(rx);
		Log.d(TAG, "write " + NumberUtils.bytes2HexString(data));
	}

	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		isConnected = false;
	}
}
