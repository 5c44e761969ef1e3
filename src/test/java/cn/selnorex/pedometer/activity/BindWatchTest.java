/*
 * Drives binding and unbinding a watch through the screens. launch opens UpdateFirmware2 from the
 * launcher intent and clicks one row, next follows each started activity, and back resumes the
 * first screen and reports the stored binding and what it shows. Bluetooth enabling and LE scan
 * results are simulated through shadows, and the firmware check is observed through
 * SERVER_VERSION, whose value depends on the bound watch type.
 */
package cn.selnorex.pedometer.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import cloudstub.CloudServer;
import cn.lbb.w00x.R;
import cn.selnorex.pedometer.adapter.FindDeviceAdapterTest;
import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.utils.ConfigHelper;
import cn.selnorex.pedometer.utils.PublicData;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BindWatchTest {
	/**
	 * MAC is the address given to the scanned device at index 0, the one named ID, so binding that
	 * row stores this pair.
	 */
	private static final String ID = "LBW00A20160000000666", MAC = "00:11:22:33:44:50";
	private Application app = RuntimeEnvironment.getApplication();
	private CloudServer cloud;
	/**
	 * Kept so that back() can pause and resume the same screen instance.
	 */
	private ActivityController<UpdateFirmware2> fw;

	@Before
	public void setUp() throws Exception {
		// for the firmware check on resume
		cloud = new CloudServer(new File("stubs/cloud/data"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + cloud.getPort());
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
				Robolectric.buildService(BluetoothLeService.class).create().get().onBind(null));
	}

	@After
	public void tearDown() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		cloud.stop();
	}

	private void launch(int row) {
		fw = Robolectric.buildActivity(UpdateFirmware2.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		fw.get().findViewById(row).performClick();
	}

	/** waits for the firmware check of this version (W00B 1.06, W00A 1.6) */
	private void checked(String version) throws Exception {
		// Polls up to 500 times at 20 ms, about 10 s, then asserts, so a timeout reports the value
		// actually stored.
		for (int i = 0; i < 500 && !version.equals(ConfigHelper.getSharePref(app, "setting", "SERVER_VERSION", 0)); i++) {
			Thread.sleep(20);
		}
		assertEquals(version, ConfigHelper.getSharePref(app, "setting", "SERVER_VERSION", 0));
	}

	private <T extends Activity> T next(Class<T> c) {
		// Pops the oldest started activity intent, checks its class and builds that activity with
		// the same intent.
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** binding | screen when back */
	private String back() {
		// Pausing and resuming reruns onResume so the screen rereads the binding. The result reads
		// as MAC and ID, shown ID, bind text and update visibility, where 0 is VISIBLE and 8 is
		// GONE.
		fw.pause().resume();
		UpdateFirmware2 f = fw.get();
		return ConfigHelper.getSharePref(f, "setting", "MAC_KEY", 0) + " " + ConfigHelper.getSharePref(f, "setting", "CURRENT_BIND_ID_ITEM", 0)
				+ "|" + ((TextView) f.findViewById(R.id.tv_imi_id)).getText() + "|" + ((TextView) f.findViewById(R.id.tv_bind)).getText()
				+ "|" + f.findViewById(R.id.layout_update).getVisibility();
	}

	private String rows(ListView lv) {
		// Idling first lets scan results posted to the main thread reach the list; children
		// without dev_itemName, such as header views, add nothing.
		shadowOf(Looper.getMainLooper()).idle();
		String s = "";
		for (int i = 0; i < lv.getChildCount(); i++) {
			s += lv.getChildAt(i).findViewById(R.id.dev_itemName) == null ? "" : FindDeviceAdapterTest.row(lv.getChildAt(i));
		}
		return s;
	}

	@Test
	public void setUpNewBindsTheFoundWatch() throws Exception {
		launch(R.id.layout_setup_new);
		checked("1.06");
		TurnOnBluetoothActivity search = next(TurnOnBluetoothActivity.class);
		// Once started, the search screen asks to enable Bluetooth; the shadow adapter is switched
		// on and the request is answered with RESULT_OK before scan results are fed in.
		Intent ask = shadowOf(app).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		shadowOf(bt).setEnabled(true);
		shadowOf(search).receiveResult(ask, Activity.RESULT_OK, null);
		String[] name = { ID, "Band", "W00A#AB12" };
		for (int i = 0; i < 3; i++) {
			BluetoothDevice d = bt.getRemoteDevice("00:11:22:33:44:5" + i);
			shadowOf(d).setName(name[i]);
			// Each device goes through the single registered LE scan callback, with RSSI -60, -80
			// and -45 in turn.
			shadowOf(bt).getSingleLeScanCallback().onLeScan(d, new int[] { -60, -80, -45 }[i], null);
		}
		ListView lv = ((PullToRefreshListView) search.findViewById(R.id.lv_devices)).getRefreshableView();
		// Rows come strongest first: -45 shows 3 bars, -60 shows 2 and -80 shows 1. The W00A-named
		// device appears under the name the adapter displays.
		assertEquals("sw146@AB12 3," + ID + " 2,Band 1,", rows(lv));
		// ListView positions count header views, so the header count plus 1 is the second data
		// row, the device named ID.
		int pos = lv.getHeaderViewsCount() + 1;
		lv.performItemClick(lv.getChildAt(pos), pos, 0);
		// The + now marks that row as selected.
		assertEquals("sw146@AB12 3," + ID + " 2+,Band 1,", rows(lv));
		SetUpDeviceActivity setup = next(SetUpDeviceActivity.class);
		setup.findViewById(R.id.btn_bind).performClick();
		assertEquals(true, setup.isFinishing());
		// Binding stores MAC and ID, shows the ID, switches the button text to unpair and shows
		// the update row.
		assertEquals(MAC + " " + ID + "|" + ID + "|Unpair the watch|0", back());
		checked("1.6"); // the check on return is the bound W00A watch's
	}

	@Test
	public void removeUnbindsTheWatch() throws Exception {
		// Seeds a bound W00A watch with stored firmware 1.2; USER_NAME is the key SharedUtils
		// keeps the version under.
		app.getSharedPreferences("setting", 0).edit().putString("MAC_KEY", MAC).putString("CURRENT_BIND_ID_ITEM", ID)
				.putString("USER_NAME", "1.2").commit();
		launch(R.id.layout_remove);
		checked("1.6");
		SetUpDeviceActivity setup = next(SetUpDeviceActivity.class);
		assertEquals(ID, ((TextView) setup.findViewById(R.id.tv_device_id)).getText().toString());
		setup.findViewById(R.id.btn_bind).performClick();
		// Unbinding clears both keys, empties the ID text and hides the update row.
		assertEquals("null null||Bind a watch|8", back());
		checked("1.06"); // the newer cloud firmware is offered to no watch
		// The wait and idle let the background check post its result to the screen.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		// The version text reads 0, the value SharedUtils.getFirmwareVersion returns when none is
		// stored.
		assertEquals("0 8", ((TextView) fw.get().findViewById(R.id.tv_fireware_ver)).getText() + " "
				+ fw.get().findViewById(R.id.layout_update).getVisibility());

		PublicData.selectDeviceName = ID; // bound again as the search screen hands it on
		// SetUpDeviceActivity gets the address from EXTRA_DEVICE_ADDRESS and the name from
		// PublicData.selectDeviceName.
		Robolectric.buildActivity(SetUpDeviceActivity.class, new Intent().putExtra(SetUpDeviceActivity.EXTRA_DEVICE_ADDRESS, MAC)).setup()
				.get().findViewById(R.id.btn_bind).performClick();
		assertEquals(MAC + " " + ID + "|" + ID + "|Unpair the watch|0", back());
	}
}
