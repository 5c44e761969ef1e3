package cn.selnorex.pedometer.service;

import android.content.Context;

import cn.selnorex.pedometer.utils.ConfigHelper;
import cn.selnorex.pedometer.utils.PublicData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析服务器的响应
 */
public class HttpResDataService {

	/** 固件版本查询 */
	private static final String TYPE_CHECK_VERSION = "21";

	private Context context;

	public HttpResDataService(Context context) {
		this.context = context;
	}

	/**
	 * @return 0 when the status is 200 and the body's result is "0"; -1 otherwise. For type "21" the
	 *         firmware's version, updatetype and updateurl are stored in "setting".
	 */
	public int commonParse(int respondStatus, String respondBody, String type) {
		if (respondStatus != 200) {
			return -1;
		}
		try {
			JSONObject json = new JSONObject(respondBody);
			if (!"0".equals(json.getString("result"))) {
				return -1;
			}
			if (TYPE_CHECK_VERSION.equals(type)) {
				JSONObject data = json.getJSONObject("data");
				ConfigHelper.setSharePref(context, "setting", PublicData.SERVER_VERSION, data.getString("version"));
				ConfigHelper.setSharePref(context, "setting", PublicData.SERVER_UPDATETYPE, data.getString("updatetype"));
				ConfigHelper.setSharePref(context, "setting", PublicData.SERVER_UPDATEURL, data.getString("updateurl"));
			}
			return 0;
		} catch (JSONException e) {
			return -1;
		}
	}
}
