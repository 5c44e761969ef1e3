/*
 * Robolectric tests that drive MyPushMsgService with phone-call states, SMS inbox changes,
 * notification-listener events and a sync timer, and record each Bluetooth LE characteristic write
 * as a hex string in w. The Phone content provider answers queries from the static rows map, keyed
 * by full URI, and logs each cursor it returns so tests can check later that all were closed.
 * setUp resets the shared static state, binds BluetoothLeService and builds the push service.
 * link() then wires a fake GATT so that frames reach w. until() polls with a 10-second limit,
 * running the main looper between checks.
 */
package cn.selnorex.pedometer.service;

import static android.telephony.TelephonyManager.*;
import static cn.selnorex.pedometer.service.BluetoothLeService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.*;
import android.bluetooth.*;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.service.notification.StatusBarNotification;

import cn.selnorex.pedometer.utils.*;

import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * Tests write W01 as the bind id partway through, and the expected frames then change form,
	 * for example a 56-byte B2 frame without the 01 01 bytes.
	 */
	static final String MAC = "AA:BB:CC:DD:EE:FF", GM = "com.google.android.gm", W01 = "LBW01A20160000000666";
	/**
	 * Static because Robolectric creates the Phone instances itself, so they can reach test data
	 * only through a static field.
	 */
	static Map<String, List<Object[]>> rows = new HashMap<>();
	/**
	 * Vector is synchronized, so the provider and the test thread can both use this list.
	 */
	static List<Cursor> cursors = new Vector<>();
	/**
	 * Newest SMS first. The same list object is stored in rows, so changes to it show up in the
	 * next inbox query.
	 */
	List<Object[]> sms = new ArrayList<>();
	Application app;
	BluetoothLeService ble;
	MyPushMsgService push;
	BluetoothGattCallback cb;
	List<String> w = new Vector<>();
	/**
	 * Property 16 is notify. This characteristic is shared between link() and the test that fires
	 * a change on it.
	 */
	BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UART_TX_UUID, 16, 0); // notify

	public static class Phone extends ContentProvider {
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			// With no projection the cursor has four null-named columns, which fits the
			// four-element rows used below.
			MatrixCursor c = new MatrixCursor(p != null ? p : new String[4]);
			// An unknown URI yields an empty cursor, not null.
			for (Object[] r : rows.getOrDefault(u.toString(), new ArrayList<>())) {
				c.addRow(r);
			}
			cursors.add(c);
			return c;
		}

		public boolean onCreate() {
			return true;
		}

		public String getType(Uri u) {
			return null;
		}

		public Uri insert(Uri u, ContentValues v) {
			return null;
		}

		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		rows.clear();
		cursors.clear();
		// Only 5550001 resolves to a contact name, so a call from 5550002 sends the raw number.
		rows.put("content://com.android.contacts/data/phones/filter/5550001", Arrays.asList(new Object[][] { { "Alice" } }));
		rows.put("content://call_log/calls", Collections.nCopies(3, new Object[4]));
		rows.put("content://sms/inbox", sms);
		for (String a : new String[] { "call_log", "sms", "mms", "com.android.contacts" }) {
			Robolectric.setupContentProvider(Phone.class, a);
		}
		set("CURRENT_BIND_ID_ITEM", "LBW00A20160000000666");
		set("MAC_KEY", MAC);
		// These statics are reset by hand so each test starts disconnected, idle and with zero
		// counters.
		isConnected = false;
		lastSendCommandTime = 0;
		PublicData.isSynningSportData = SynBlueToothDataService.isInAutoSynMode = false;
		for (String c : new String[] { "gmailCount", "androidCalCount", "whatAppCount", "lastetState" }) {
			f(c).set(null, 0);
		}
		ble = Robolectric.buildService(BluetoothLeService.class).create().get();
		// Makes a bindService call for BluetoothLeService receive ble's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), ble.onBind(null));
		// The push service is built from the next intent the app started once BluetoothLeService
		// had been created.
		push = Robolectric.buildService(MyPushMsgService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
		idleMainLooper();
	}

	@After
	public void tearDown() throws Exception {
		((Timer) f("timer1").get(push)).cancel();
	}

	@Test
	public void callSendsNameOrNumber() throws Exception {
		connect();
		call(CALL_STATE_RINGING, "5550001");
		call(CALL_STATE_IDLE, "");
		// Advances the main looper by one second so delayed work runs. The two B3 frames in the
		// expected list come from this step.
		idleMainLooper(1, TimeUnit.SECONDS);
		set("CURRENT_BIND_ID_ITEM", W01);
		call(CALL_STATE_RINGING, "5550002");
		assertEquals(Arrays.asList(f("B2 01 01", "Alice", 63), "6E 01 B3 02 40 00 8F", "6E 01 B3 01 02 03 8F",
				f("B2", "5550002", 56)), w);
	}

	@Test
	public void smsSendsSenderAndText() throws Exception {
		connect();
		sms("5550002", "Hi there", 2);
		set("CURRENT_BIND_ID_ITEM", W01);
		sms("5550001", "Second", 3);
		sms.clear();
		// Three MMS rows raise the unread count to 3 while no SMS is left to send, so no new frame
		// is expected.
		rows.put("content://mms/inbox", Collections.nCopies(3, new Object[4])); // unread rises, no SMS to show
		// Gives this change a later clock reading than the previous one.
		Thread.sleep(10);
		app.getContentResolver().notifyChange(Uri.parse("content://sms/inbox"), null);
		until(() -> f("unReadsmsNum").get(null).equals(3));
		assertEquals(Arrays.asList(f("B5 01 01", "5550002", 63), f("B6 01 01", "Hi there", 63),
				f("B5 01 08 01", "Second", 59)), w);
		for (Cursor c : cursors) {
			assertTrue(c.isClosed());
		}
	}

	@Test
	public void notificationsSendCounts() throws Exception {
		connect();
		MyNotification n = Robolectric.buildService(MyNotification.class).create().get();
		for (String p : new String[] { GM, "com.android.calendar", "com.whatsapp" }) {
			n.onNotificationPosted(sbn(p));
		}
		idleMainLooper();
		set("NOTI_EMAILSW_ITEM_KEY", false);
		// The email switch is off, so the Gmail post that follows adds no frame to the expected
		// list.
		Thread.sleep(510);
		n.onNotificationPosted(sbn(GM));
		idleMainLooper();
		set("NOTI_EMAILSW_ITEM_KEY", true);
		n.onNotificationRemoved(sbn(GM));
		until(() -> f("gmailCount").get(null).equals(0));
		n.onNotificationPosted(sbn(GM));
		idleMainLooper();
		// The three packages give bytes 01, 04 and 20. Gmail sends 01 again only once its count
		// has dropped back to 0.
		assertEquals("[6E 01 B3 01 01 01 8F, 6E 01 B3 01 04 01 8F, 6E 01 B3 01 20 01 8F, 6E 01 B3 01 01 01 8F]", w.toString());
	}

	@Test
	public void pushConnectsFirst() throws Exception {
		call(CALL_STATE_RINGING, "5550001");
		// Nothing is written before a GATT link exists. link() then sends the pending frame.
		assertEquals(0, w.size());
		link();
		assertEquals(Arrays.asList(f("B2 01 01", "Alice", 63)), w);
	}

	@Test
	public void lostBindingSkipsPushesAndDestroyStopsSync() throws Exception {
		shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(null);
		call(CALL_STATE_RINGING, "5550001");
		call(CALL_STATE_IDLE, "");
		idleMainLooper(1, TimeUnit.SECONDS);
		Robolectric.buildService(MyNotification.class).create().get().onNotificationPosted(sbn(GM));
		idleMainLooper();
		push.onDestroy();
		// Backdates the last check by 301 s. After onDestroy the sync service must still not
		// start.
		f("lastSyncCheckTimeStamp").set(null, System.currentTimeMillis() - 301000);
		Thread.sleep(2000);
		assertFalse(shadowOf(app).getAllStartedServices().toString().contains("SynBlueToothDataService"));
	}

	@Test
	public void autoSyncStoresSportData() throws Exception {
		// The same 301-second backdate here does start the sync service. Its sport data (01 02 03)
		// must then be stored as one sport_cache row.
		f("lastSyncCheckTimeStamp").set(null, System.currentTimeMillis() - 301000);
		until(() -> shadowOf(app).getAllStartedServices().toString().contains("SynBlueToothDataService"));
		Robolectric.buildService(SynBlueToothDataService.class).create().startCommand(0, 1);
		idleMainLooper();
		BluetoothGatt g = link();
		tx.setValue(new byte[] { 1, 2, 3 });
		cb.onCharacteristicChanged(g, tx, tx.getValue());
		idleMainLooper();
		assertTrue(w.get(0).matches("6E 01 15( ..){6} 8F"));
		assertEquals("6E 01 14 01 8F", w.get(1));
		assertEquals(1, DatabaseUtils.longForQuery(new DBService(app).getReadableDatabase(),
				"select count(*) from sport_cache where data = x'010203'", null));
	}

	@Test
	public void orderExpiresAfter8s() throws Exception {
		call(CALL_STATE_RINGING, "5550001");
		// Backdating by 8001 ms makes the pending order expire, and sendOrderIndex becomes -3.
		f("recentSetTime").set(push, System.currentTimeMillis() - 8001);
		until(() -> f("sendOrderIndex").get(null).equals(-3));
		link();
		assertEquals(0, w.size());
		push.sendOrderToDevice(12);
		push.sendOrderToDevice(-3); // sends nothing, not the last frame again
		assertEquals(1, w.size());
	}

	@Test
	public void notificationBurstAndRemoval() throws Exception {
		MyNotification n = Robolectric.buildService(MyNotification.class).create().get();
		// Live list of sent broadcasts. The three posts together add exactly one, so the removal
		// broadcast is at index 1.
		List<Intent> b = shadowOf(app).getBroadcastIntents();
		n.onNotificationPosted(sbn(GM));
		n.onNotificationPosted(sbn(GM));
		n.onNotificationPosted(sbn("com.example.app"));
		Thread.sleep(2);
		n.onNotificationRemoved(sbn(GM));
		Thread.sleep(2);
		n.onNotificationPosted(sbn(GM)); // dropped, yet cancels the removal
		Thread.sleep(1100);
		long t = System.currentTimeMillis();
		n.onNotificationRemoved(sbn(GM));
		until(() -> b.size() > 1);
		// The removal broadcast arrives at least one second after the removal.
		assertTrue(System.currentTimeMillis() - t >= 1000);
		assertEquals(MyNotification.DEL_NOTIFICATION, b.get(1).getAction());
		n.onNotificationRemoved(sbn(GM));
		n.onDestroy();
		// After onDestroy the second removal must produce no broadcast.
		Thread.sleep(1700);
		assertEquals(2, b.size());
	}

	private void set(String key, Object v) {
		ConfigHelper.setSharePref(app, "setting", key, v);
	}

	private void connect() {
		ble.connect(MAC);
		link();
		// Drops frames written while connecting, so tests see only push frames.
		w.clear();
	}

	/**
	 * Reflective access to private fields of MyPushMsgService. get(null) reads static ones.
	 */
	private static Field f(String n) throws Exception {
		Field r = MyPushMsgService.class.getDeclaredField(n);
		r.setAccessible(true);
		return r;
	}

	/** 6E 01 head text 00… 8F */
	private static String f(String head, String text, int len) {
		// Builds a len-byte frame. Padding stops at len*3-4 characters, and " 8F" makes len*3-1.
		// For 63 that is 185 then 188 characters: 6E 01, the head, the text, zeros and 8F.
		String s = "6E 01 " + head + " " + NumberUtils.bytes2HexString(text.getBytes());
		while (s.length() < len * 3 - 4) {
			s += " 00";
		}
		return s + " 8F";
	}

	private static StatusBarNotification sbn(String p) {
		return new StatusBarNotification(p, p, 1, null, 0, 0, 0, new Notification(), android.os.Process.myUserHandle(), 0);
	}

	private void call(int state, String no) throws Exception {
		// Spaces each change by more than half a second of wall-clock time.
		Thread.sleep(510);
		shadowOf(app.getSystemService(android.telephony.TelephonyManager.class)).setCallState(state, no);
		idleMainLooper();
	}

	private void sms(String from, String body, int frames) throws Exception {
		Thread.sleep(10);
		// Columns are sender, null, body and the time in milliseconds.
		sms.add(0, new Object[] { from, null, body, System.currentTimeMillis() });
		app.getContentResolver().notifyChange(Uri.parse("content://sms/inbox"), null);
		// frames is the total count of writes, not the count for this SMS, so callers pass 2 and
		// then 3.
		until(() -> w.size() >= frames);
	}

	private BluetoothGatt link() {
		BluetoothGatt g = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).getBluetoothGatts().get(0);
		BluetoothGattService s = new BluetoothGattService(UART_SERVICE_UUID, 0);
		s.addCharacteristic(new BluetoothGattCharacteristic(UART_RX_UUID, 8, 0)); // write
		s.addCharacteristic(tx);
		shadowOf(g).addDiscoverableService(s);
		cb = shadowOf(g).getGattCallback();
		// Discovery is forwarded to the service's own callback. Writes are recorded and not
		// forwarded.
		shadowOf(g).setGattCallback(new BluetoothGattCallback() {
			public void onServicesDiscovered(BluetoothGatt x, int st) {
				cb.onServicesDiscovered(x, st);
			}

			public void onCharacteristicWrite(BluetoothGatt x, BluetoothGattCharacteristic c, int st) {
				w.add(NumberUtils.bytes2HexString(c.getValue()));
			}
		});
		// Status 0 is GATT_SUCCESS. The connected event starts service discovery on the recorded
		// UART service.
		cb.onConnectionStateChange(g, 0, BluetoothProfile.STATE_CONNECTED);
		idleMainLooper();
		return g;
	}

	private static void until(Callable<Boolean> c) throws Exception {
		// Polls every 20 ms and fails once 10 s have passed.
		for (long end = System.currentTimeMillis() + 10000; !c.call(); Thread.sleep(20)) {
			assertTrue(System.currentTimeMillis() < end);
			idleMainLooper();
		}
	}
}
