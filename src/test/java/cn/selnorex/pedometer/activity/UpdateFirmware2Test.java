/*
 * Exercises the launcher screen with the stub cloud behind the proxy and a real BluetoothLeService
 * bound to it. open seeds the binding and stored version, starts the screen and waits for its
 * firmware check. watch completes a GATT connection to a shadow device offering the UART service.
 * rewrite types a watch ID into the dialog, and reply feeds back the watch's answer.
 */
package cn.selnorex.pedometer.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static cn.selnorex.pedometer.service.BluetoothLeService.*;

import android.app.*;
import android.bluetooth.*;
import android.content.*;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.*;

import cloudstub.CloudServer;
import cn.lbb.w00x.R;
import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.utils.*;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

import no.nordicsemi.android.nrftoolbox.dfu.DfuActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class UpdateFirmware2Test {
	/**
	 * A and B are IDs of a W00A and a W00B watch; N and L are the tip texts for an available
	 * update and for being up to date.
	 */
	private static final String A = "LBW00A20160000000666", B = "LBW00B20160000000777", MAC = "00:11:22:33:44:55",
			N = "A new version is available.", L = "Already the latest version.";
	private final Application app = RuntimeEnvironment.getApplication();
	private CloudServer cloud;
	private BluetoothLeService ble;

	@Before
	public void setUp() throws Exception {
		cloud = new CloudServer(new File("stubs/cloud/data"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + cloud.getPort());
		// The service's static flags are reset so each test starts disconnected with a time sync
		// pending.
		isConnected = false;
		NeedSynTime = true;
		ble = Robolectric.buildService(BluetoothLeService.class).create().get();
		// The test keeps this instance so it can call connect itself, while screens binding to
		// BluetoothLeService receive its binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), ble.onBind(null));
	}

	@After
	public void tearDown() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		cloud.stop();
	}

	@Test
	public void openShowsWatchAndCloses() throws Exception {
		Activity s = open(A, "1.5", N);
		assertEquals(A + " 1.5 Unpair the watch", text(s, R.id.tv_imi_id) + " " + text(s, R.id.tv_fireware_ver) + " " + text(s, R.id.tv_bind));
		s.findViewById(R.id.btn_left).performClick();
		assertTrue(s.isFinishing());

		// With no watch bound, the button offers binding and the update row is hidden.
		s = open(null, null, null);
		assertEquals("Bind a watch", text(s, R.id.tv_bind));
		assertFalse(s.findViewById(R.id.layout_update).isShown());
		s.findViewById(R.id.btn_xx).performClick();
		assertTrue(s.isFinishing());
		s = open(null, null, null);
		s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(s.isFinishing());
	}

	@Test
	public void checkShowsNewOrLatestPerWatchType() throws Exception {
		// Each case is the watch ID, the stored version, the expected tip and the version the
		// cloud reports for that type: 1.6 for W00A, 1.06 for W00B.
		for (String[] c : new String[][] { { A, "1.5", N, "1.6" }, { A, "1.6", L, "1.6" }, { B, "1.5", N, "1.06" }, { B, "1.6", L, "1.06" } }) {
			Activity s = open(c[0], c[1], c[2]);
			assertEquals(c[2] == N, s.findViewById(R.id.layout_update).isShown());
			assertEquals(c[3], pref());
		}
		Throwable[] crash = new Throwable[1];
		// A version like 1.0.5 must not crash the check on any thread; the default handler records
		// any throwable, and the 300 ms sleep gives the background check time to run.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
		for (String id : new String[] { A, B }) {
			open(id, "1.0.5", null);
			Thread.sleep(300);
		}
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertNull(crash[0]);
	}

	@Test
	public void updateDownloadsTellsWatchAndRunsDfu() throws Exception {
		Activity s = open(B, "1.5", N);
		s.findViewById(R.id.layout_update).performClick();
		// With Bluetooth off, the first click only asks to enable it.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(s).getNextStartedActivity().getAction());

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ble.connect(MAC);
		BluetoothGatt gatt = watch();
		s.findViewById(R.id.layout_update).performClick();
		// The download runs in the background, so the test waits until the screen starts
		// DfuActivity.
		await(() -> shadowOf(s).peekNextStartedActivity() != null);
		Intent dfu = shadowOf(s).getNextStartedActivity();
		assertEquals(DfuActivity.class.getName(), dfu.getComponent().getClassName());
		// The cloud's W00B 1.06 zip is saved at its full length as applicationW00B.zip in the
		// files directory.
		assertEquals(new File("stubs/cloud/data/firmware/W00B_pedometer_1.06.zip").length(), new File(app.getFilesDir(), "applicationW00B.zip").length());
		// The last frame written to the watch before DFU is 6E 01 1C 01 8F.
		assertArrayEquals(new byte[] { 0x6E, 1, 0x1C, 1, (byte) 0x8F }, shadowOf(gatt).getLatestWrittenBytes());
		Activity d = Robolectric.buildActivity(DfuActivity.class, dfu).setup().get();
		// The DFU screen's result code is fed back to the first screen, which then shows version
		// 1.6.
		shadowOf(s).receiveResult(dfu, shadowOf(d).getResultCode(), null);
		assertEquals("1.6", text(s, R.id.tv_fireware_ver));

		// With no active network, a click shows the NetWorkError dialog instead.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		s.findViewById(R.id.layout_update).performClick();
		assertEquals(app.getString(R.string.NetWorkError), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void rewriteIdSendsOrderAndToastsReply() throws Exception {
		Activity s = open(A, "1.5", N);
		ble.connect(MAC);
		BluetoothGatt gatt = watch();
		// A 19-character ID is rejected with a length toast.
		rewrite(s, A.substring(1));
		assertEquals("WatchID Length must be 20!", ShadowToast.getTextOfLatestToast());
		rewrite(s, B);
		// A 20-character ID goes out as one frame: 6E 01 04 01, then the 20 ID bytes, then 8F.
		assertEquals("6E 01 04 01 " + NumberUtils.bytes2HexString(B.getBytes()) + " 8F", NumberUtils.bytes2HexString(shadowOf(gatt).getLatestWrittenBytes()));
		reply(gatt, 0, "ReWrite WatchID Success!");

		// one typed ID gives one order: a reconnection sends only the time
		shadowOf(gatt.getDevice()).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		ble.connect(MAC);
		gatt = watch();
		assertEquals(CMD_SYN_TIME, shadowOf(gatt).getLatestWrittenBytes()[2]);

		shadowOf(gatt.getDevice()).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		// Although the ID was typed while disconnected, its frame is still the latest write once
		// watch() completes the new connection.
		rewrite(s, A);
		gatt = watch();
		assertEquals("6E 01 04 01 " + NumberUtils.bytes2HexString(A.getBytes()) + " 8F", NumberUtils.bytes2HexString(shadowOf(gatt).getLatestWrittenBytes()));
		reply(gatt, 1, "ReWrite WatchID FAIL!");
	}

	/**
	 * Builds the notification frame 6E 01 01 F9, the result byte and 00 on the TX characteristic,
	 * delivers it through the GATT callback and idles so the toast appears.
	 */
	private static void reply(BluetoothGatt gatt, int r, String toast) {
		BluetoothGattCharacteristic tx = gatt.getService(UART_SERVICE_UUID).getCharacteristic(UART_TX_UUID);
		tx.setValue(new byte[] { 0x6E, 1, 1, (byte) 0xF9, (byte) r, 0 });
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx);
		idle();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	/** Starts the launcher screen for this watch; waits for its firmware check. */
	private Activity open(String id, String ver, String tip) throws Exception {
		set("CURRENT_BIND_ID_ITEM", id);
		set("MAC_KEY", id == null ? null : MAC);
		set("SERVER_VERSION", null);
		SharedUtils.setFirmwareVersion(app, ver);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity s = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		// SERVER_VERSION is cleared above so a value left by an earlier open cannot end this wait;
		// when a tip is given, tv_tip must also show it.
		await(() -> pref() != null && (tip == null || tip.equals(text(s, R.id.tv_tip))));
		return s;
	}

	private BluetoothGatt watch() {
		List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).getBluetoothGatts();
		// The newest GATT is the latest connection. It gets a UART service with RX writable
		// (property 8) and TX notifying (property 16) before the connected state is simulated and
		// the main looper run.
		BluetoothGatt gatt = gatts.get(gatts.size() - 1);
		BluetoothGattService svc = new BluetoothGattService(UART_SERVICE_UUID, 0);
		svc.addCharacteristic(new BluetoothGattCharacteristic(UART_RX_UUID, 8, 16)); // write
		svc.addCharacteristic(new BluetoothGattCharacteristic(UART_TX_UUID, 16, 0)); // notify
		shadowOf(gatt).addDiscoverableService(svc);
		shadowOf(gatt.getDevice()).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		idle();
		return gatt;
	}

	private void rewrite(Activity s, String id) {
		s.findViewById(R.id.layout_changeID).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(id);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private void set(String key, String v) {
		ConfigHelper.setSharePref(app, "setting", key, v);
	}

	private Object pref() {
		return ConfigHelper.getSharePref(app, "setting", "SERVER_VERSION", 0);
	}

	private static String text(Activity s, int id) {
		return ((TextView) s.findViewById(id)).getText().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void await(BooleanSupplier ok) throws InterruptedException {
		// Polls for up to 15 s, idling the main looper every 20 ms so results posted from
		// background threads are applied; the final assert fails on timeout.
		for (long end = System.currentTimeMillis() + 15000; !ok.getAsBoolean() && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(ok.getAsBoolean());
	}
}
