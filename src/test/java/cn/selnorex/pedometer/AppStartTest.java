/*
 * Starts the app as its manifest declares it, with HTTP routed to a local stub cloud, and checks
 * what the Application sets up: the shared context, the always-on preference and two services
 * started in order. It then registers a real BluetoothLeService binder, launches the launcher
 * activity, waits until the firmware check stores the cloud's version, and asserts on the visible
 * texts.
 */
package cn.selnorex.pedometer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cloudstub.CloudServer;
import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.service.DownloadSleepDataService;
import cn.selnorex.pedometer.service.MyPushMsgService;
import cn.selnorex.pedometer.utils.ConfigHelper;
import cn.selnorex.pedometer.utils.PublicData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start (the README's start command): the Application named in the manifest, then the
 * launcher screen, with the stub cloud behind the proxy setting. Prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void startShowsFirmwareScreenAfterAskingTheCloud() throws Exception {
		CloudServer cloud = new CloudServer(new File("stubs/cloud/data"));
		// The JVM proxy properties send the app's plain HTTP requests to the stub server; the
		// finally block clears them and stops the server so later tests start clean.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(cloud.getPort()));
		try {
			Application app = RuntimeEnvironment.getApplication();
			assertEquals(app.getApplicationContext(), PublicData.appContext2);
			assertEquals(Boolean.TRUE, ConfigHelper.getSharePref(app, "setting", "ALWAYS_ON_KEY", Context.MODE_MULTI_PROCESS));
			// getNextStartedService returns started services oldest first, so this pair of asserts
			// also fixes the order: the push service before the sleep download service.
			assertEquals(MyPushMsgService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
			assertEquals(DownloadSleepDataService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

			// Registers the service's own binder so that a bindService for BluetoothLeService from
			// the screen receives a working binder.
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
					Robolectric.buildService(BluetoothLeService.class).create().get().onBind(null));
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
					.setup().get();

			// the firmware check stores the cloud's answer
			long deadline = System.currentTimeMillis() + 15000;
			// The check runs off the main thread, so the loop polls the preference every 50 ms for
			// up to 15 s; idling the main looper afterwards runs the UI updates it posted before
			// the screen is read.
			while (ConfigHelper.getSharePref(app, "setting", PublicData.SERVER_VERSION, 1) == null && System.currentTimeMillis() < deadline) {
				Thread.sleep(50);
			}
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("1.06", ConfigHelper.getSharePref(app, "setting", PublicData.SERVER_VERSION, 1));

			List<String> texts = new ArrayList<String>();
			collectTexts(screen.getWindow().getDecorView(), texts);
			System.out.println("Screen " + screen.getClass().getSimpleName() + " shows: " + texts);
			assertEquals(true, texts.contains("Bind a watch"));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			cloud.stop();
		}
	}

	/**
	 * Depth-first walk that adds non-empty TextView texts; a view that is not shown, whether
	 * hidden itself or through an ancestor, is skipped along with its whole subtree.
	 */
	private static void collectTexts(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
