/*
 * Checks BluetoothLeService against Robolectric's Bluetooth shadows. setUp records every broadcast
 * the service's filter matches, connects to one address and gives its GATT a UART service with a
 * writable RX, a notifying TX and a CCCD descriptor; watch then simulates connection changes.
 * Tests cover the broadcast order, the time frame sent on connect, outgoing writes, forwarded
 * notifications and disconnection.
 */
package cn.selnorex.pedometer.service;

import static cn.selnorex.pedometer.service.BluetoothLeService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The watch connection; the watch is Robolectric's Bluetooth shadows offering the Nordic UART service. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {
	private static final String WATCH = "11:22:33:44:55:66";
	/**
	 * Every broadcast matching makeGattUpdateIntentFilter, in arrival order.
	 */
	private final List<Intent> got = new ArrayList<Intent>();
	private BluetoothLeService service;
	private BluetoothDevice device;
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic tx;

	@Before
	public void setUp() {
		// The service's static flags are reset so the tests do not depend on each other.
		isConnected = false;
		NeedSynTime = true;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				got.add(i);
			}
		}, makeGattUpdateIntentFilter());
		service = Robolectric.buildService(BluetoothLeService.class).create().get();
		assertTrue(service.connect(WATCH));
		device = adapter.getRemoteDevice(WATCH);
		gatt = shadowOf(device).getBluetoothGatts().get(0);
		BluetoothGattService uart = new BluetoothGattService(UART_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		uart.addCharacteristic(new BluetoothGattCharacteristic(UART_RX_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
		tx = new BluetoothGattCharacteristic(UART_TX_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		// The CCCD descriptor lets the service switch TX notifications on; that descriptor write
		// is the latest write when no time frame follows.
		tx.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
		uart.addCharacteristic(tx);
		shadowOf(gatt).addDiscoverableService(uart);
		// Lets the shadow GATT accept enabling notifications on tx.
		shadowOf(gatt).allowCharacteristicNotification(tx);
	}

	@Test
	public void connectsSyncsTimeSendsAndReceivesFrames() {
		// The time frame is built just before and just after connecting, and either may match, so
		// a second boundary crossed in between does not fail the check.
		byte[] before = timeFrame();
		watch(BluetoothProfile.STATE_CONNECTED);
		byte[] after = timeFrame();
		assertEquals(Arrays.asList(ACTION_GATT_CONNECTED, ACTION_GATT_SERVICES_DISCOVERED), actions());
		byte[] w = shadowOf(gatt).getLatestWrittenBytes();
		assertTrue(Arrays.toString(w), Arrays.equals(before, w) || Arrays.equals(after, w));

		byte[] frame = { 0x6E, 0x01, 0x1C, 0x01, (byte) 0x8F };
		service.sendDataToPedometer(frame);
		assertArrayEquals(frame, shadowOf(gatt).getLatestWrittenBytes());

		// A notification from the watch comes back as the third broadcast, after the two
		// connection ones, with the raw bytes in EXTRA_DATA.
		byte[] fromWatch = { 0x6E, 0x01, 0x20, 0x05, (byte) 0x8F };
		tx.setValue(fromWatch);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ACTION_DATA_AVAILABLE, got.get(2).getAction());
		assertArrayEquals(fromWatch, got.get(2).getByteArrayExtra(EXTRA_DATA));
	}

	@Test
	public void noTimeSyncWhenClearedNoAddressRefusedAndDisconnection() {
		// connect refuses a null or empty address.
		assertFalse(service.connect(null));
		assertFalse(service.connect(""));
		NeedSynTime = false;
		watch(BluetoothProfile.STATE_CONNECTED);
		// only the notification switch (CCCD) was written, no time frame
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
		// isConnected follows the connection state in both directions.
		assertTrue(isConnected);
		watch(BluetoothProfile.STATE_DISCONNECTED);
		assertFalse(isConnected);
		assertEquals(Arrays.asList(ACTION_GATT_CONNECTED, ACTION_GATT_SERVICES_DISCOVERED, ACTION_GATT_DISCONNECTED), actions());
	}

	private void watch(int state) {
		shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, state);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> actions() {
		List<String> a = new ArrayList<String>();
		for (Intent i : got) {
			a.add(i.getAction());
		}
		return a;
	}

	private static byte[] timeFrame() {
		Calendar c = Calendar.getInstance();
		// The time frame is 6E 01 15, then the year minus 2000, the month (Calendar counts months
		// from 0, hence the +1), day, hour, minute and second, then 8F.
		return new byte[] { 0x6E, 0x01, 0x15, (byte) (c.get(Calendar.YEAR) - 2000), (byte) (c.get(Calendar.MONTH) + 1),
				(byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE),
				(byte) c.get(Calendar.SECOND), (byte) 0x8F };
	}
}
