/*
 * Checks how FindDeviceAdapter orders and renders device rows; row() reduces a row view to name,
 * bar count and selection mark, and BindWatchTest uses it too.
 */
package cn.selnorex.pedometer.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lbb.w00x.R;
import cn.selnorex.pedometer.model.DeviceInfo;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FindDeviceAdapterTest {

	/** name, bars, + if checked */
	public static String row(View v) {
		// The bar count is the RSSI drawable's index among the three bar icons plus 1, so any
		// other drawable gives 0.
		int bars = Arrays.asList(R.drawable.ic_rssi_1_bar, R.drawable.ic_rssi_2_bar, R.drawable.ic_rssi_3_bar)
				.indexOf(shadowOf(((ImageView) v.findViewById(R.id.dev_itemRssi)).getDrawable()).getCreatedFromResId()) + 1;
		return ((TextView) v.findViewById(R.id.dev_itemName)).getText() + " " + bars
				+ (v.findViewById(R.id.iv_select).getVisibility() == View.VISIBLE ? "+" : "") + ",";
	}

	@Test
	public void rowsSortNameAndMark() {
		List<DeviceInfo> list = Arrays.asList(new DeviceInfo("W0#A#B", "0", -70), new DeviceInfo("W1@CD", "1", -51),
				new DeviceInfo("A#B", "2", -69), new DeviceInfo("W2#EF", "3", -50), new DeviceInfo("W@X@Y", "4", -90));
		list.get(0).setCheckStatus(true);
		FindDeviceAdapter adapter = new FindDeviceAdapter(RuntimeEnvironment.getApplication(), list, null);
		String rows = "";
		View v = null;
		for (int i = 0; i < adapter.getCount(); i++) {
			// Passing the previous view back as convertView checks that recycled rows are fully
			// redrawn, including the + mark.
			v = adapter.getView(i, v, null);
			rows += row(v);
		}
		// Rows run strongest first, from -50 to -90, and the bar steps show that -69 gets two bars
		// but -70 only one.
		assertEquals("sw146@EF 3,sw146@CD 2,A#B 2,W0#A#B 1+,W@X@Y 1,", rows);
	}
}
