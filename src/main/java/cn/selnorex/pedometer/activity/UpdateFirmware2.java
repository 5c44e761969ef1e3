/*
 * Runs a pedometer's firmware screen: onCreate binds BluetoothLeService and registers a GATT
 * broadcast receiver, and each onResume starts a worker thread that asks a version-check web
 * service for the cloud firmware version and compares it with the stored one. Worker threads
 * report through mHandler, whose messages run on the UI thread and show or hide the update row, a
 * progress dialog and toasts. Tapping the update row downloads the firmware archive into app
 * storage, sends a fixed command to the device and hands off to DfuActivity. A dialog can also
 * rewrite the device WatchID over BLE, gated by needRespond until the device's reply is parsed.
 */
package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.service.HttpResDataService;
import cn.selnorex.pedometer.utils.ConfigHelper;
import cn.selnorex.pedometer.utils.DialogUtil;
import cn.selnorex.pedometer.utils.HttpUtil;
import cn.selnorex.pedometer.utils.Logger;
import cn.selnorex.pedometer.utils.NumberUtils;
import cn.selnorex.pedometer.utils.PublicData;
import cn.selnorex.pedometer.utils.SharedUtils;
import cn.lbb.w00x.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import no.nordicsemi.android.nrftoolbox.dfu.DfuActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateFirmware2 extends Activity {
	
	private static final String TAG = "UpdateFirmware2";
	
	private ImageButton btn_xx, btn_left;
	private TextView title;
	
	private RelativeLayout layout_addnew, layout_remove,layout_debug,layout_writeWatchID,layout_imei,layout_update,hasNerVerUp;
	private TextView tv_bind,tv_tip;
	
	private ScrollView sv_main,sv_watchid;
	private TextView tv_watchid,tv_fwversion;
	private Button btn_bind = null, btn_unbind = null;

	/**
	 * Set and cleared only by mServiceConnection, so it stays null until binding completes; every
	 * use checks it for null first.
	 */
	private BluetoothLeService mBluetoothLeService;
	/**
	 * Selects the packet built in sendOrderToDevice; only 0 (rewrite WatchID) has a case, and any
	 * other value leaves the packet null.
	 */
	private int orderType = 0;// 0:changeID
	/**
	 * Set by bindLeService and checked in onDestroy, so unbinding and unregistering happen once
	 * and only after a bind.
	 */
	private boolean mIsBind = false;
	private String cloudVersoin;
	private String localVer;

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			Log.i(TAG, "onServiceConnected()-->mBluetoothLeService="
					+ mBluetoothLeService);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
			Log.i(TAG, "DISCONNECT...");
		}
	};
	AlertDialog.Builder builder = null;
	/**
	 * The receiver drops every broadcast while this is false. The WatchID dialog sets it true, and
	 * parseBytesArray sets it false when the matching reply arrives, so a later service discovery
	 * does not resend the order.
	 */
	private boolean needRespond = false;
	private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (!needRespond) {
				Log.d(TAG, "--Not Need Response");
				return;
			}
			final String action = intent.getAction();
			Logger.i(TAG, "BroadcastReceiver.action=" + action);
			if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
				// 当设备连接上了手机
				Log.d(TAG, "Connected......................");
			} else if (BluetoothLeService.ACTION_GATT_DISCONNECTED
					.equals(action)) {
				// 当设备从手机断开了
				Log.d(TAG, "DisConnected......................");

			} else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED
					.equals(action)) {
				// 服务发现后发送当前命令
				Log.d(TAG, "DISCOVERD......................");
				// Covers the case where the dialog had to connect first: once services are
				// discovered, the pending order is sent with the current sWatchID.
				sendOrderToDevice(orderType);

			} else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
				// 当数据从设备上传回来的时候
				byte[] bb = intent
						.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
				Logger.e(TAG, "获取到的数据2："
						+ NumberUtils.bytes2HexString(bb));
				// The reply bytes go to parseBytesArray, which only reacts to the rewrite-ID
				// acknowledgement.
				parseBytesArray(bb);

			}
		}
	};

	/**
	 * Filled from the dialog's text when the user confirms; getChangeIDBytes packs it into the
	 * outgoing packet.
	 */
	private String sWatchID = "";
	/**
	 * Request code for DfuActivity; onActivityResult refreshes the shown firmware version only for
	 * this code with RESULT_OK.
	 */
	private final int UPDATESUCCESS = 5555;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_updatefirewarefordfu);
		initView();
		// Binding comes before any click can need mBluetoothLeService, but the connection arrives
		// asynchronously, so early clicks may still find it null.
		bindLeService();
		// mHandler is created on the main thread, so messages posted by the worker Runnables are
		// handled on the UI thread, where views can be touched.
		initHandler();
	}
	
	private ProgressDialog progressDialog;
	private Handler mHandler;
	private static final int UPDATEZIP_OK = 1111;
	private static final int GET_FIRVERSIONING = 2222;
	private static final int ISUPDATE = 3333;
	private static final int NO_NEED_TO_UPGRADE = 6666;
	private static final int REQUEST_ENABLE_BT = 3111;
	private static final int UPDATEING = 4444;
	private static final int CHANGEID_OK = 554553;
	private static final int CHANGEID_FAIL = 554560;
	private void initHandler() {
		mHandler = new Handler() {
			@SuppressWarnings("deprecation")
			public void handleMessage(Message msg) {
				// GET_FIRVERSIONING and any code without a case fall through to super only.
				switch (msg.what) {
				case UPDATEZIP_OK:

					if (mBluetoothLeService != null) {
						// A fixed command sent before the firmware hand-off; it is skipped when
						// the service is not yet bound, but DfuActivity is started either way.
						byte[] dat = new byte[] { 110, 1, 28, 1, -113 };
						mBluetoothLeService.sendDataToPedometer(dat);
						Logger.w(TAG, "要发送的命令是=" + NumberUtils.bytes2HexString(dat));
					}
					// Shares the bound service through a static field of PublicData.
					PublicData.tmpBluetoothLeService = mBluetoothLeService ;
			                Intent intent = new Intent(UpdateFirmware2.this, DfuActivity.class);
			                intent.putExtra("newVersion", newVersion);
							// Characters 2 to 5 of the shown WatchID give the device type, e.g.
							// "W00A" for an ID whose third to sixth characters are W00A.
							intent.putExtra("curDevice", tv_watchid.getText().toString().substring(2, 6));
							startActivityForResult(intent, UPDATESUCCESS);
					break;
				case UPDATEING:
					progressDialog = DialogUtil.updateing(UpdateFirmware2.this,
							getResources().getString(R.string.firmwareisdownload));
					// DialogUtil.updateing may return null, so the dialog is shown only when one
					// was built; the download thread dismisses it later.
					if (progressDialog != null)
						progressDialog.show();
					break;
				case ISUPDATE:
					// A newer cloud version was found: the update row is shown with the matching
					// tip.
					hasNerVerUp.setVisibility(View.VISIBLE);
					layout_update.setVisibility(View.VISIBLE);
					tv_tip.setText(getString(R.string.current_version_text));
					break;
				case NO_NEED_TO_UPGRADE:
					// Same tip area, but the update row is hidden because the cloud version is not
					// newer, or the check response could not be parsed.
					hasNerVerUp.setVisibility(View.VISIBLE);
					layout_update.setVisibility(View.GONE);
					tv_tip.setText(getString(R.string.allready_version_text));
					break;
				case CHANGEID_OK:
					Toast.makeText(UpdateFirmware2.this, "ReWrite WatchID Success!", Toast.LENGTH_LONG).show();
					break;
				case CHANGEID_FAIL:
					
					Toast.makeText(UpdateFirmware2.this, "ReWrite WatchID FAIL!", Toast.LENGTH_LONG).show();
					
					break;
				}
				super.handleMessage(msg);
			}
		};
	}
	
	private String newVersion;

	private void initView() {
	    title = (TextView) findViewById(R.id.title);
		// The title is overwritten by showInfo(1) at the end of initView, so only its last value
		// shows.
		title.setText(R.string.app_name);
		btn_xx = (ImageButton) findViewById(R.id.btn_xx);
		btn_left = (ImageButton) findViewById(R.id.btn_left);
	    btn_xx.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	    btn_left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		title.setText(R.string.device_searching);
		layout_addnew = (RelativeLayout) findViewById(R.id.layout_setup_new);
		tv_bind = (TextView)findViewById(R.id.tv_bind);
		layout_remove = (RelativeLayout) findViewById(R.id.layout_remove);
		layout_debug = (RelativeLayout) findViewById(R.id.layout_debug);
		layout_writeWatchID = (RelativeLayout) findViewById(R.id.layout_changeID);
		sv_main = (ScrollView)findViewById(R.id.sv_main);
		sv_watchid = (ScrollView)findViewById(R.id.sv_idinfo);
		tv_watchid = (TextView)findViewById(R.id.tv_imi_id);
		tv_fwversion = (TextView)findViewById(R.id.tv_fireware_ver);
		layout_addnew.setOnClickListener(clickListener);
		layout_remove.setOnClickListener(clickListener);
		layout_debug.setOnClickListener(clickListener);
		layout_writeWatchID.setOnClickListener(clickListener);
		
		hasNerVerUp = (RelativeLayout) findViewById(R.id.hasNerVerUp);
		tv_tip = (TextView)findViewById(R.id.tv_tip);
		layout_update = (RelativeLayout) findViewById(R.id.layout_update);
		layout_update.setOnClickListener(clickListener);
		layout_imei = (RelativeLayout) findViewById(R.id.layout_imei);
		
		// Starts on the debug-info view, filling the WatchID text from stored settings.
		showInfo(1);
	}
	
	// 设置所有的点击事件
			private View.OnClickListener clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					
					case R.id.layout_update: {
						HttpUtil httpUtil = new HttpUtil(UpdateFirmware2.this);
						// Checks run in order (network, then Bluetooth hardware, then Bluetooth
						// on), and each failure stops at its break, so the download thread starts
						// only when all three pass.
						if (!httpUtil.isNetworkConnected()) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									UpdateFirmware2.this);
							builder.setIcon(R.drawable.ic_launcher);
							builder.setTitle(R.string.os_hint_title);
							builder.setMessage(R.string.NetWorkError);
							builder.setPositiveButton(
									UpdateFirmware2.this.getString(android.R.string.ok),
									null);
							builder.show();
							break;
						}

						final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
						BluetoothAdapter mBluetoothAdapter = bluetoothManager
								.getAdapter();
						if (mBluetoothAdapter == null) {
							Toast.makeText(UpdateFirmware2.this,
									R.string.error_bluetooth_not_supported,
									Toast.LENGTH_SHORT).show();
							break;
						}
						if (!mBluetoothAdapter.isEnabled()) {
							Intent enableBtIntent = new Intent(
									BluetoothAdapter.ACTION_REQUEST_ENABLE);
							// The enable request's result is not acted on in onActivityResult, so
							// the user must tap the row again after turning Bluetooth on.
							UpdateFirmware2.this.startActivityForResult(
									enableBtIntent, REQUEST_ENABLE_BT);
							break;
						}
						// The download runs off the UI thread; it uses upFileURL, which the
						// version check started in onResume must already have set.
						new Thread(GetUpdateZip).start();

					}

						break;
					case R.id.layout_setup_new:
						 // With no stored bound ID the user is sent to turn Bluetooth on and pick
						 // a device (clearing any selected name); otherwise to the existing device
						 // setup screen.
						 String curBindID =  (String) ConfigHelper
							.getSharePref(UpdateFirmware2.this, "setting",
									"CURRENT_BIND_ID_ITEM", 1);

						Intent setupIntent = null;
						if (null==curBindID||"".equals(curBindID)) {
							PublicData.selectDeviceName = "";
							setupIntent = new Intent(UpdateFirmware2.this,TurnOnBluetoothActivity.class);
						}else{
							setupIntent = new Intent(UpdateFirmware2.this,SetUpDeviceActivity.class);
						}
						
						startActivity(setupIntent);
						overridePendingTransition(R.anim.slide_left_in,
								R.anim.slide_left_out);
						break;
					case R.id.layout_remove:
						Intent removeIntent = new Intent(UpdateFirmware2.this,SetUpDeviceActivity.class);	
						startActivity(removeIntent);
						overridePendingTransition(R.anim.slide_left_in,
								R.anim.slide_left_out);
						break;
					case R.id.layout_debug: {
						
						
						showInfo(1);
						
					}
						break;
					case R.id.layout_changeID: {
						final EditText inputWatchID = new EditText(UpdateFirmware2.this);
						inputWatchID.setText("FCL28H000000666");
						AlertDialog.Builder builder = new AlertDialog.Builder(
								UpdateFirmware2.this);
						builder.setTitle("ReWrite Device WatchID")
						.setIcon(android.R.drawable.ic_dialog_info)
								.setView(inputWatchID)
								.setNegativeButton("Cancel", null);
						builder.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										
										// Both the character count and the default-charset byte
										// count must be 20, so multi-byte characters are rejected
										// even when the text is 20 characters long.
										if(inputWatchID.getText().length()==20&&inputWatchID.getText().toString().getBytes().length==20){
											if (mBluetoothLeService != null) {
												sWatchID = inputWatchID.getText().toString();
												needRespond = true;
												// If already connected the packet goes out at once;
												// otherwise it connects to the stored MAC, and the
												// receiver sends the order when services are
												// discovered.
												if (BluetoothLeService.isConnected) {
													
													orderType = 0;
													sendOrderToDevice(orderType);
												} else {
													String mac = (String) ConfigHelper
															.getSharePref(UpdateFirmware2.this,
																	"setting",
																	"MAC_KEY", 1);
													mBluetoothLeService.connect(mac);
												}
											}
										}else {
											Toast.makeText(UpdateFirmware2.this, "WatchID Length must be 20!", Toast.LENGTH_LONG).show();
										}
										
										

									
									}
								});
						builder.show();

					}
						break;
						
					
					default:
						break;
					}
				}
			};
			
			
		
	
	
	// 绑定蓝牙service, 获得mBluetoothLeService的实例对象
	public void bindLeService() {
		mIsBind = true;
		Log.d(TAG, "bind le Service");
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		registerReceiver(mGattUpdateReceiver,
				BluetoothLeService.makeGattUpdateIntentFilter());
	}
	

	private void parseBytesArray(byte[] bb) {
		// Accepts only a six-byte reply whose bytes 0, 2 and 3 match; byte 4 equal to 0 reports
		// success, any other value failure. Other packets leave needRespond set.
		if (bb.length == 6 && bb[0] == 110 && bb[2] == 1 && bb[3] == -7) {
			needRespond = false;
			if (bb[4] == 0) {
				mHandler.sendEmptyMessage(CHANGEID_OK);
			}else {
				mHandler.sendEmptyMessage(CHANGEID_FAIL);
			}
		}
	}

	private void sendOrderToDevice(int orderType) {
		if (mBluetoothLeService != null) {
			byte[] dat = null;
			switch (orderType) {
			case 0:
				dat = getChangeIDBytes(sWatchID);
				break;

			default:
				break;
			}
			
			// With an orderType other than 0, dat is still null when it is sent and logged here.
			mBluetoothLeService.sendDataToPedometer(dat);
			Logger.w(TAG, "要发送的命令是=" + NumberUtils.bytes2HexString(dat));
		}
		
	}
	private byte[] getChangeIDBytes(String wID){

		
		// A null ID gives a null packet, which sendOrderToDevice passes on unchanged.
		if (wID==null) {
			return null;
		}
		byte[] id = wID.getBytes();
		// Frame = four header bytes, the ID bytes, then one trailing byte; a 20-byte ID gives 25
		// bytes: header at 0 to 3, ID at 4 to 23, 0x8f at 24.
		byte[] pack= new byte[id.length + 5];
		pack[0] = 110; pack[1] = 1; pack[2] = 4; pack[3] = 1;
		System.arraycopy(id, 0, pack, 4, id.length);
		pack[pack.length - 1] = (byte)0x8f;
		return pack;
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==UPDATESUCCESS&&resultCode==RESULT_OK){
			// After a successful firmware update the version is reread from SharedUtils rather
			// than taken from newVersion.
			localVer = SharedUtils.getFirmwareVersion(UpdateFirmware2.this);
			tv_fwversion.setText(""+localVer);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * kinds:0：设备查找页面 其他：调试信息页面
	 * @param kinds
	 */
	private void showInfo(int kinds) {
		if(kinds==0)
		{
			title.setText(R.string.device_searching);
			sv_watchid.setVisibility(View.GONE);
			
		}else{
			title.setText(R.string.debuginfo);
		  
			// Any stored ID not exactly 20 characters long is shown as empty.
			String Sn = (String) ConfigHelper.getSharePref(this,
					 "setting",
					"CURRENT_BIND_ID_ITEM", 1);
			if(Sn!=null&&Sn.length()==20)   {
				tv_watchid.setText(Sn);
			}else {
				tv_watchid.setText("");
			}
			
			// The stored major and minor versions are only logged here, not shown.
			int majorVer = (Integer)ConfigHelper.getSharePref(this, "setting", "CURRENT_VER_MAJOR_ITEM", 2);
			int minorVer = (Integer)ConfigHelper.getSharePref(this, "setting", "CURRENT_VER_MINOR_ITEM", 2);
			Log.w(TAG, "majorVer版本号2"+ majorVer);
			Log.w(TAG, "minorVer版本号2"+minorVer);
		
		}
	}
	
	/**
	 * 响应手机返回按钮点击事件
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key finishes with the right-slide animation instead of the default back
			// handling.
			finish();
			overridePendingTransition(R.anim.slide_right_in,
					R.anim.slide_right_out);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	@Override
	protected void onResume() {
		// The stored firmware version is reread on every resume, so the label is current after
		// returning from other screens.
		localVer = SharedUtils.getFirmwareVersion(UpdateFirmware2.this);
		Log.w(TAG, "当期本地存储的固件版本号"+localVer);
		if (localVer != null) {
			tv_fwversion.setText(""+localVer);
		}
		 String Sn = (String) ConfigHelper.getSharePref(this,
				 "setting",
				"CURRENT_BIND_ID_ITEM", 1);
		 tv_watchid.setText(Sn);
		String curWatchID = tv_watchid.getText().toString();
		// 未绑定设备时WatchID为空，不能截取设备类型
		String curDeviceType = curWatchID.length() >= 6 ? curWatchID.substring(2, 6) : "";
		Log.w(TAG, "当前固件的WatchID是"+""+curWatchID+curDeviceType);
		// Only device type "W00A" uses GetNewAPP; every other type, including no bound device,
		// uses GetNewAPPW00B.
		if( "W00A".equals(curDeviceType)){
			new Thread(GetNewAPP).start();
		}else{
			new Thread(GetNewAPPW00B).start();
		}
		 int majorVer = (Integer)ConfigHelper.getSharePref(this, "setting", "CURRENT_VER_MAJOR_ITEM", 2);
			int minorVer = (Integer)ConfigHelper.getSharePref(this, "setting", "CURRENT_VER_MINOR_ITEM", 2);
			Log.wtf(TAG, "majorVer版本号3"+ majorVer);
			Log.wtf(TAG, "minorVer版本号3"+minorVer);
		boolean bindState =	PublicData.isBindingPedometer(this, false);
		
		// The update row is shown only while a pedometer is bound; a later ISUPDATE or
		// NO_NEED_TO_UPGRADE message can change its visibility again.
		if (bindState) {
			tv_bind.setText(R.string.binding_unpair);
			layout_update.setVisibility(View.VISIBLE);
			
		}else {
			tv_bind.setText(R.string.binddevice);
			layout_update.setVisibility(View.GONE);
		}
		
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		
		super.onPause();
	}
	
	
	@Override
	public void onDestroy() {
		Log.w(TAG, "onDestroy()-->");
		// The receiver and service binding from bindLeService are released here; closing the
		// service also ends its BLE session.
		if (mIsBind) {
			Log.d(TAG, "STOP bind servcie / unreg recver");
			unbindService(mServiceConnection);
			unregisterReceiver(mGattUpdateReceiver);
			if (mBluetoothLeService != null) 
				mBluetoothLeService.close();
			
			mBluetoothLeService = null;
			mIsBind = false;
		}
		super.onDestroy();
	}
	
	private String version = "";

	/**
	 * Shows whether newVersion is newer than localVer. A version with several dots, such as 1.0.6,
	 * is no float: no answer is shown.
	 */
	private void showVersionAnswer() {
		try {
			// Both versions must parse to positive floats, or no message is posted. Example:
			// localVer "1.2" and newVersion "1.3" post ISUPDATE; "1.3" against "1.3" posts
			// NO_NEED_TO_UPGRADE.
			if (Float.parseFloat(localVer)>0&&Float.parseFloat(newVersion)>0) {

				if (Float.parseFloat(newVersion) > Float
						.parseFloat(localVer)) {
					mHandler.sendEmptyMessage(ISUPDATE);
				} else {
					mHandler.sendEmptyMessage(NO_NEED_TO_UPGRADE);
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	// 在线检测是否有新版本
		Runnable GetNewAPPW00B = new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "--GetNewAPP  W00B---");
				mHandler.sendEmptyMessage(GET_FIRVERSIONING);
				// The query sends the W00B device name and type and a fixed version of 1.0.0, so
				// the reply does not depend on the device's current version.
				String url = "http://update.example/common/api/check_version";
				String data = "deviceName=" + PublicData.UPDATA_FIRMWARE_NAME_W00B + "&deviceType="
						+ PublicData.UPDATA_FIRMWARE_TYPE_W00B + "&version=1.0.0";

				url = url + "?" + data;
				Log.d(TAG, "请求地址：" + url);
				HttpUtil httpUtil = new HttpUtil();
				int respondStatus = httpUtil.httpGetReq(url);
				String respondBody = httpUtil.httpResponseResult;

				Log.i(TAG, "respondStatus:" + respondStatus);
				Log.i(TAG, "respondBody:" + respondBody);

				// 解析响应消息
				try {
					// The body is a JSON object whose "data" member is itself a JSON string
					// holding "version" and "updateurl"; both fields are shared with GetUpdateZip
					// and the handler.
					JSONObject json = new JSONObject(respondBody);
					String datas = json.getString("data");
						JSONObject json1 = new JSONObject(datas);
						cloudVersoin = json1.getString("version");
						upFileURL = json1.getString("updateurl");
						Log.e(TAG, "空中的版本号" + datas);
						Log.e(TAG, "空中的版本号" + cloudVersoin);
				} catch (JSONException e) {
					e.printStackTrace();
					// A parse failure hides the update row, but the code still goes on to
					// commonParse with the same body.
					mHandler.sendEmptyMessage(NO_NEED_TO_UPGRADE);
				}
				
				HttpResDataService httpResDataService = new HttpResDataService(
						getApplicationContext());
				int parseResult = httpResDataService.commonParse(respondStatus,
						respondBody, "21");
				if (progressDialog != null)
					progressDialog.dismiss();
				Log.i(TAG, "------------->>>:" + parseResult);
				// Only a result of 0 moves on to the version comparison; any other result leaves
				// the UI unchanged.
				switch (parseResult) {
				case 0:// 获取信息成功
					int majorVer = (Integer)ConfigHelper.getSharePref(UpdateFirmware2.this, "setting", "CURRENT_VER_MAJOR_ITEM", 2);
					int minorVer = (Integer)ConfigHelper.getSharePref(UpdateFirmware2.this, "setting", "CURRENT_VER_MINOR_ITEM", 2);
					Log.d(TAG, majorVer+"majorVer版本号1"+ "");
					Log.d(TAG, minorVer+"minorVer版本号1"+"");
					// These stored server values are only logged, not used in the comparison.
					version = (String) ConfigHelper
							.getSharePref(UpdateFirmware2.this, "setting",
									PublicData.SERVER_VERSION, 1);
					String updatetype = (String) ConfigHelper
							.getSharePref(UpdateFirmware2.this, "setting",
									PublicData.SERVER_UPDATETYPE, 1);
					String updateurl = (String) ConfigHelper.getSharePref(UpdateFirmware2.this,
							"setting", PublicData.SERVER_UPDATEURL, 1);
					if(cloudVersoin!=null&&cloudVersoin.length()>=4){
						// Keeps the first and fourth characters of the cloud version; e.g. "1.03"
						// gives "1" and "3", then "13". Versions shorter than four characters stop
						// here.
						newVersion = cloudVersoin.substring(0, 1)+cloudVersoin.substring(3, 4);
					}else {
						break;
					}
					
					if (newVersion.length()>=2) {
						// Inserts a dot after the first digit, so "13" becomes "1.3", a form
						// showVersionAnswer can parse as a float.
						newVersion = newVersion.substring(0, 1)+"."+newVersion.substring(1, 2);
					}else {
						break;
					}
					
					Log.w(TAG, "-----版本号NEW---" +newVersion);

					Log.w(TAG, "-----版本号NEW---" + localVer);
					Log.w(TAG, updatetype + "-----版本号A---" + majorVer + "-----" + version);
					Log.w(TAG, updateurl + "----版本号B----" + minorVer + "-----" + version);
					
					showVersionAnswer();

					
					break;

				}
			}
		};
		
		Runnable GetNewAPP = new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "--GetNewAPP---");
				mHandler.sendEmptyMessage(GET_FIRVERSIONING);

				String url = "http://update.example/common/api/check_version";
				String data = "deviceName=" + PublicData.UPDATA_FIRMWARE_NAME + "&deviceType=" + PublicData.UPDATA_FIRMWARE_TYPE + "&version=1.0.0";
				url = url + "?" + data;
				Log.d(TAG, "请求地址：" + url);
				HttpUtil httpUtil = new HttpUtil();
				int respondStatus = httpUtil.httpGetReq(url);
				String respondBody = httpUtil.httpResponseResult;

				Log.i(TAG, "respondStatus:" + respondStatus);
				Log.i(TAG, "respondBody:" + respondBody);

				// 解析响应消息
				try {
					JSONObject json = new JSONObject(respondBody);
					String datas = json.getString("data");
						JSONObject json1 = new JSONObject(datas);
						cloudVersoin = json1.getString("version");
						upFileURL = json1.getString("updateurl");
						Log.e(TAG, "空中的版本号" + datas);
						Log.e(TAG, "空中的版本号" + cloudVersoin);
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(NO_NEED_TO_UPGRADE);
				}
				
				HttpResDataService httpResDataService = new HttpResDataService(
						getApplicationContext());
				int parseResult = httpResDataService.commonParse(respondStatus,
						respondBody, "21");
				if (progressDialog != null)
					progressDialog.dismiss();
				Log.i(TAG, "------------->>>:" + parseResult);
				switch (parseResult) {
				case 0:// 获取信息成功
					int majorVer = (Integer)ConfigHelper.getSharePref(UpdateFirmware2.this, "setting", "CURRENT_VER_MAJOR_ITEM", 2);
					int minorVer = (Integer)ConfigHelper.getSharePref(UpdateFirmware2.this, "setting", "CURRENT_VER_MINOR_ITEM", 2);
					Log.d(TAG, majorVer+"majorVer版本号1"+ "");
					Log.d(TAG, minorVer+"minorVer版本号1"+"");
					version = (String) ConfigHelper
							.getSharePref(UpdateFirmware2.this, "setting",
									PublicData.SERVER_VERSION, 1);
					String updatetype = (String) ConfigHelper
							.getSharePref(UpdateFirmware2.this, "setting",
									PublicData.SERVER_UPDATETYPE, 1);
					String updateurl = (String) ConfigHelper.getSharePref(UpdateFirmware2.this,
							"setting", PublicData.SERVER_UPDATEURL, 1);
					// Unlike the W00B check, the cloud version is compared as received, so it must
					// already parse as a float.
					newVersion = cloudVersoin;
				
					
					Log.w(TAG, "-----版本号NEW---" +newVersion);

					Log.w(TAG, "-----版本号NEW---" + localVer);
					Log.w(TAG, updatetype + "-----版本号A---" + majorVer + "-----" + version);
					Log.w(TAG, updateurl + "----版本号B----" + minorVer + "-----" + version);
					
					showVersionAnswer();

					
					break;

				}
			}
		};


		/**
		 * Written by whichever version check ran last and read by GetUpdateZip when it builds the
		 * download URL.
		 */
		private String upFileURL ;

		/** The download's failure toast, run on the UI thread. */
		private Runnable showNetWorkError = new Runnable() {
			public void run() {
				Toast.makeText(
						UpdateFirmware2.this,
						UpdateFirmware2.this
								.getString(R.string.NetWorkError),
						Toast.LENGTH_SHORT).show();
			}
		};

		@SuppressWarnings("deprecation")
		Runnable GetUpdateZip = new Runnable() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(UPDATEING);
				String urlStr = null;
				// The start time is formatted only for the log.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日    HH:mm:ss     ");
				Date curDate = new Date(System.currentTimeMillis());
				String str = formatter.format(curDate);
				Log.w(TAG, "开始下载时间："+str);
				
				// Both branches pick the same URL; the device type only changes the local file
				// name below.
				if( "W00A".equals(tv_watchid.getText().toString().substring(2, 6))){
					urlStr = upFileURL;
				}else{
					urlStr = upFileURL;
				}
				Log.i(TAG, "下载Application.zip的url : " + urlStr);
				URL url;
				try {
					url = new URL(urlStr);

					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					// Waits up to 20000 ms, 20 seconds, to connect; only a 200 response is saved.
					conn.setConnectTimeout(20000);
					conn.connect();
					if (conn.getResponseCode() == 200) {

						 File mfile = null;
						 // W00A firmware is saved as application.zip and all other types as
						 // applicationW00B.zip in the app's private files directory.
						 if( "W00A".equals(tv_watchid.getText().toString().substring(2, 6))){
							  mfile = new File(getApplicationContext()
								.getFilesDir(), "application.zip");
						 }else {
							  mfile = new File(getApplicationContext()
							.getFilesDir(), "applicationW00B.zip");
						}
						 
						 
						Log.wtf(TAG, mfile.getName());
						Log.wtf(TAG, mfile.getPath());
						
						// An earlier archive is deleted first, so the new file is written from
						// empty rather than appended to.
						if (mfile.exists()) {
							mfile.delete();
						}
						InputStream input = conn.getInputStream();
						mfile.createNewFile();
						OutputStream output = new FileOutputStream(mfile);

						byte[] buffer = new byte[4 * 1024];
						int readBytes = -1;
						// Copies in 4 KiB chunks until read returns -1 at end of stream.
						while ((readBytes = input.read(buffer)) != -1) {
							output.write(buffer, 0, readBytes);
						}
						output.flush();
						output.close();
						input.close();
						Log.i(TAG, "下载Application.zip成功!!!");
						if (progressDialog != null)
							progressDialog.dismiss();
						// Posted only after the file is flushed and closed, so the DFU step starts
						// with the complete archive on disk.
						mHandler.sendEmptyMessage(UPDATEZIP_OK);

					} else {

						if (progressDialog != null)
							progressDialog.dismiss();
						// Toasts need the UI thread, so the failure message goes through
						// runOnUiThread from this worker thread.
						runOnUiThread(showNetWorkError);
					}
					conn.disconnect();
				} catch (Exception e) {
					
					e.printStackTrace();
					runOnUiThread(showNetWorkError);
				} finally {
					// Runs on every path, including exceptions, so the progress dialog never stays
					// open after the download ends.
					if (progressDialog != null)
						progressDialog.dismiss();
				}
			}
		};
	
}
