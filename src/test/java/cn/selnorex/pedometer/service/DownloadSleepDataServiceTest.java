/*
 * Runs DownloadSleepDataService against the stub cloud or a local HttpServer and checks three
 * results: the action it broadcasts, the sleep records cached in DBService, and
 * PublicData.synSleep_date_begin. run starts the service once and waits for a new broadcast;
 * leadsAndIds checks that each cached day begins with one status-16 lead record.
 */
package cn.selnorex.pedometer.service;

import static cn.selnorex.pedometer.service.DownloadSleepDataService.DOWNLOAD_DATA_FAIL;
import static cn.selnorex.pedometer.service.DownloadSleepDataService.DOWNLOAD_DATA_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import cloudstub.CloudServer;
import cn.selnorex.pedometer.model.SleepData;
import cn.selnorex.pedometer.utils.ConfigHelper;
import cn.selnorex.pedometer.utils.PublicData;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadSleepDataServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private String body;
	private DownloadSleepDataService svc;

	@Before
	public void bindWatch() {
		// Each test starts with no synced range and a bound watch ID.
		PublicData.synSleep_date_begin = 0;
		ConfigHelper.setSharePref(app, "setting", "CURRENT_BIND_ID_ITEM", "LBW00A20160000000666");
	}

	@After
	public void clearProxy() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void downloadsLast64DaysThenOlderOnesAndFailsWithoutCloud() throws Exception {
		CloudServer cloud = new CloudServer(new File("stubs/cloud/data"));
		proxy(cloud.getPort());
		// The app started two services at launch, the push service first, so the second pop is the
		// sleep download intent, which later runs reuse.
		shadowOf(app).getNextStartedService();
		Intent start = shadowOf(app).getNextStartedService();
		// Today as a local day number: epoch ms plus the raw zone offset, divided by ms per day;
		// the raw offset leaves daylight saving out.
		long today = (System.currentTimeMillis() + TimeZone.getDefault().getRawOffset()) / 86400000L;

		assertEquals(DOWNLOAD_DATA_OK, run(start));
		// The default run fetches the last 64 days: seven records plus three leads, one per day,
		// and it sets the range start to today minus 64.
		assertEquals("[-1, -1, -1, 101, 102, 103, 104, 105, 106, 107]", leadsAndIds().toString());
		assertEquals(today - 64, PublicData.synSleep_date_begin);
		assertEquals(DOWNLOAD_DATA_OK, run(start));
		assertEquals(10, leadsAndIds().size());

		// GETTYPE 1 fetches the 64 days before that: three more records and two more leads, and
		// the range start moves to today minus 128.
		assertEquals(DOWNLOAD_DATA_OK, run(new Intent(app, DownloadSleepDataService.class).putExtra("GETTYPE", 1)));
		assertEquals("[-1, -1, -1, -1, -1, 51, 52, 53, 101, 102, 103, 104, 105, 106, 107]", leadsAndIds().toString());
		assertEquals(today - 128, PublicData.synSleep_date_begin);

		cloud.stop();
		// The run fails first without the cloud and then without a network, and the service stops
		// itself.
		assertEquals(DOWNLOAD_DATA_FAIL, run(start));
		shadowOf(app.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
		assertEquals(DOWNLOAD_DATA_FAIL, run(start));
		assertTrue(shadowOf(svc).isStoppedBySelf());
	}

	@Test
	public void parsingAddsOneLeadPerDayWithoutA16AndFailsOnBadBodies() throws Exception {
		// Port 0 picks a free port; the handler serves the current body with its single quotes
		// turned into double quotes.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/common/api/sleep_record", ex -> {
			byte[] b = body.replace('\'', '"').getBytes("UTF-8");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		proxy(server.getAddress().getPort());
		Intent start = new Intent(app, DownloadSleepDataService.class);
		String data = "'data':[{'details':[{'id':5,'status':1,'startTime':1000000000},{'id':6,'status':2,'startTime':1000060000}]},"
				+ "{'details':[{'id':7,'status':1,'startTime':2000000000},{'id':8,'status':16,'startTime':2000060000}]}]}";
		try {
			String ok = "{'result':'0','message':'ok'," + data;
			// The four bodies are: one missing its message, one with result 1, one with a record
			// lacking status, and a good one. Only the last saves anything or sets a range.
			String[] bodies = { "{'result':'0'," + data, "{'result':'1','message':''," + data, ok.replace("'status':2,", ""), ok };
			for (int i = 0; i < 4; i++) {
				body = bodies[i];
				assertEquals(i < 3 ? DOWNLOAD_DATA_FAIL : DOWNLOAD_DATA_OK, run(start));
				assertEquals(i == 3, PublicData.synSleep_date_begin > 0); // a range is stored only once saved
				List<String> rows = new ArrayList<String>();
				for (SleepData d : new DBService(app).getAllSleepCacheDataList()) {
					rows.add(d.sleep_time_stamp + "/" + d.sleep_type + "/" + d.id);
				}
				Collections.sort(rows);
				// startTime is stored divided by 1000. The first day gets a status-16 lead at its
				// first record's time, while the second already has a status-16 record (id 8) and
				// gets no lead.
				assertEquals(i < 3 ? "[]" : "[1000000/1/5, 1000000/16/-1, 1000060/2/6, 2000000/1/7, 2000060/16/8]", rows.toString());
			}
		} finally {
			server.stop(0);
		}
	}

	private void proxy(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** Runs the service once; returns the action it broadcast. */
	private String run(Intent intent) throws Exception {
		// n marks the broadcast count before the run; the loop waits up to 750 steps of 20 ms,
		// each idling 200 ms of looper time, and returns the first new broadcast's action.
		int n = shadowOf(app).getBroadcastIntents().size();
		svc = Robolectric.buildService(DownloadSleepDataService.class, intent).create().startCommand(0, 1).get();
		for (int i = 0; i < 750 && shadowOf(app).getBroadcastIntents().size() == n; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		}
		return shadowOf(app).getBroadcastIntents().get(n).getAction();
	}

	/** Checks each day of the cache has one status-16 lead (id -1) at its first record; returns the sorted ids. */
	private List<Integer> leadsAndIds() {
		// first holds each day's earliest regular record time and lead holds each day's lead time.
		// put returning null proves there is one lead per day, and the map equality proves every
		// day's lead sits at its first record.
		Map<Long, Long> first = new HashMap<Long, Long>(), lead = new HashMap<Long, Long>();
		List<Integer> ids = new ArrayList<Integer>();
		for (SleepData d : new DBService(app).getAllSleepCacheDataList()) {
			long day = d.sleep_time_stamp / 86400, t = d.sleep_time_stamp;
			ids.add(d.id);
			if (d.id == -1) {
				assertEquals(16, d.sleep_type);
				assertNull(lead.put(day, t));
			} else if (!first.containsKey(day) || t < first.get(day)) {
				first.put(day, t);
			}
		}
		assertEquals(first, lead);
		Collections.sort(ids);
		return ids;
	}
}
