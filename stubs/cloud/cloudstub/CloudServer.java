/*
 * STAND-IN for the app's cloud server (update.example), which is not here: a small working replacement
 * on the JDK's com.sun.net.httpserver. The app reaches it through the JVM proxy settings
 * (http.proxyHost=127.0.0.1, http.proxyPort=getPort()), which send its requests for update.example here.
 *
 * GET /common/api/check_version?deviceName=&deviceType=&version= answers the newest firmware it holds for
 * that deviceName and deviceType: files data/firmware/<deviceName>_<deviceType>_<version>.zip, versions
 * compared as numbers. GET /firmware/<file> serves such a file.
 * GET /common/api/sleep_record?watchId=&startTime=&endTime= answers the sleep records of data/sleep.csv
 * for that watch within the range (ms), grouped by UTC day.
 */
package cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloudServer {
	private static final long DAY_MS = 24L * 3600L * 1000L;

	private final HttpServer server;
	private final File dataDir;

	/** Starts the server on 127.0.0.1 at a free port, serving the given data folder. */
	public CloudServer(File dataDir) throws IOException {
		this.dataDir = dataDir;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/common/api/check_version", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				checkVersion(ex);
			}
		});
		server.createContext("/common/api/sleep_record", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				sleepRecord(ex);
			}
		});
		server.createContext("/firmware/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				File file = new File(new File(CloudServer.this.dataDir, "firmware"), new File(ex.getRequestURI().getPath()).getName());
				if (file.isFile()) {
					send(ex, 200, Files.readAllBytes(file.toPath()));
				} else {
					send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
				}
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void checkVersion(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex);
		String prefix = q.get("deviceName") + "_" + q.get("deviceType") + "_";
		String best = null;
		File[] files = new File(dataDir, "firmware").listFiles();
		for (File f : files == null ? new File[0] : files) {
			String name = f.getName();
			if (name.startsWith(prefix) && name.endsWith(".zip")) {
				String version = name.substring(prefix.length(), name.length() - 4);
				if (best == null || Double.parseDouble(version) > Double.parseDouble(best)) {
					best = version;
				}
			}
		}
		String body;
		if (best == null) {
			body = "{\"result\":\"1\",\"message\":\"no firmware\",\"data\":{}}";
		} else {
			String url = "http://" + ex.getRequestHeaders().getFirst("Host") + "/firmware/" + prefix + best + ".zip";
			body = "{\"result\":\"0\",\"message\":\"ok\",\"data\":{\"version\":\"" + best + "\",\"updatetype\":\"1\",\"updateurl\":\"" + url + "\"}}";
		}
		send(ex, 200, body.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * data/sleep.csv: watchId,id,status,daysAgo,HH:mm (UTC). Times are given as days before today, so the
	 * sample stays within the app's 64-day windows whatever the date.
	 */
	private void sleepRecord(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex);
		long start = Long.parseLong(q.get("startTime"));
		long end = Long.parseLong(q.get("endTime"));
		long today = System.currentTimeMillis() / DAY_MS * DAY_MS;
		List<long[]> records = new ArrayList<long[]>();
		for (String line : Files.readAllLines(new File(dataDir, "sleep.csv").toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split(",");
			if (line.startsWith("#") || f.length != 5 || !f[0].equals(q.get("watchId"))) {
				continue;
			}
			String[] hm = f[4].split(":");
			long time = today - Long.parseLong(f[3]) * DAY_MS + (Long.parseLong(hm[0]) * 60 + Long.parseLong(hm[1])) * 60000L;
			if (time >= start && time <= end) {
				records.add(new long[] { Long.parseLong(f[1]), Long.parseLong(f[2]), time });
			}
		}
		records.sort((a, b) -> Long.compare(a[2], b[2]));
		StringBuilder sb = new StringBuilder("{\"result\":\"0\",\"message\":\"ok\",\"data\":[");
		long day = Long.MIN_VALUE;
		for (long[] r : records) {
			if (r[2] / DAY_MS != day) {
				sb.append(day == Long.MIN_VALUE ? "" : "]},").append("{\"details\":[");
				day = r[2] / DAY_MS;
			} else {
				sb.append(',');
			}
			sb.append("{\"id\":").append(r[0]).append(",\"status\":").append(r[1]).append(",\"startTime\":").append(r[2]).append('}');
		}
		sb.append(records.isEmpty() ? "]}" : "]}]}");
		send(ex, 200, sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, String> query(HttpExchange ex) {
		Map<String, String> map = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				map.put(pair.substring(0, i), pair.substring(i + 1));
			}
		}
		return map;
	}

	private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
