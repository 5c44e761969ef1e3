package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.lbb.w00x.R;
import cn.selnorex.pedometer.adapter.FindDeviceAdapter;
import cn.selnorex.pedometer.model.DeviceInfo;
import cn.selnorex.pedometer.utils.PublicData;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 打开蓝牙并搜索手表，选中后进入绑定页面
 */
public class TurnOnBluetoothActivity extends Activity {

	private static final int REQUEST_ENABLE_BT = 3111;
	/** 每次搜索的时长 */
	private static final long SCAN_PERIOD = 10000;

	private BluetoothAdapter mBluetoothAdapter;
	private PullToRefreshListView dev_listView;
	private FindDeviceAdapter mAdapter;
	private List<DeviceInfo> deviceList = new ArrayList<DeviceInfo>();
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.turn_on_bluetooth);
		((TextView) findViewById(R.id.title)).setText(R.string.device_searching);
		dev_listView = (PullToRefreshListView) findViewById(R.id.lv_devices);
		mAdapter = new FindDeviceAdapter(this, deviceList, dev_listView);
		dev_listView.setAdapter(mAdapter);
		dev_listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				scanLeDevice();
				dev_listView.post(new Runnable() {
					@Override
					public void run() {
						dev_listView.onRefreshComplete();
					}
				});
			}
		});
		dev_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 列表有一个下拉刷新的头部
				int index = position - dev_listView.getRefreshableView().getHeaderViewsCount();
				if (index < 0 || index >= deviceList.size()) {
					return;
				}
				DeviceInfo chosen = deviceList.get(index);
				for (DeviceInfo device : deviceList) {
					device.setCheckStatus(device == chosen);
				}
				mAdapter.notifyDataSetChanged();
				PublicData.selectDeviceName = chosen.getDeviceName();
				stopLeScan();
				Intent intent = new Intent(TurnOnBluetoothActivity.this, SetUpDeviceActivity.class);
				intent.putExtra(SetUpDeviceActivity.EXTRA_DEVICE_ADDRESS, chosen.getDeviceAddress());
				startActivity(intent);
				overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
				finish();
			}
		});

		mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		if (!mBluetoothAdapter.isEnabled()) {
			startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
		} else {
			scanLeDevice();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK) {
			scanLeDevice();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@SuppressWarnings("deprecation")
	private void scanLeDevice() {
		stopLeScan();
		mBluetoothAdapter.startLeScan(mLeScanCallback);
		mHandler.postDelayed(stopScanRunnable, SCAN_PERIOD);
	}

	@SuppressWarnings("deprecation")
	private void stopLeScan() {
		mHandler.removeCallbacks(stopScanRunnable);
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
	}

	private Runnable stopScanRunnable = new Runnable() {
		@Override
		public void run() {
			stopLeScan();
		}
	};

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					addDevice(device.getName(), device.getAddress(), rssi);
				}
			});
		}
	};

	/**
	 * 每个有名字的设备只列出一次，信号强度随搜索更新
	 */
	private void addDevice(String name, String address, int rssi) {
		if (name == null) {
			return;
		}
		for (DeviceInfo device : deviceList) {
			if (device.getDeviceAddress().equals(address)) {
				device.setDeviceRssi(rssi);
				mAdapter.notifyDataSetChanged();
				return;
			}
		}
		deviceList.add(new DeviceInfo(name, address, rssi));
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		if (mBluetoothAdapter != null) {
			stopLeScan();
		}
		super.onDestroy();
	}
}
