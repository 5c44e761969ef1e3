package cn.selnorex.pedometer.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {

	private Context context;
	/** 最近一次请求的响应内容，失败时为"" */
	public String httpResponseResult = "";

	public HttpUtil() {
	}

	public HttpUtil(Context context) {
		this.context = context;
	}

	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * @return the HTTP status, or -1 when the request fails; the body is left in httpResponseResult
	 */
	public int httpGetReq(String url) {
		httpResponseResult = "";
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			int status = conn.getResponseCode();
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4 * 1024];
			int n;
			while (in != null && (n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			httpResponseResult = out.toString("UTF-8");
			conn.disconnect();
			return status;
		} catch (Exception e) {
			Logger.e("HttpUtil", "GET " + url + " failed: " + e);
			return -1;
		}
	}
}
