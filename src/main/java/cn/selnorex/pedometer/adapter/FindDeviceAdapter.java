/*
 * Fills a pull-to-refresh device list with one row per DeviceInfo: a display name, a signal icon
 * chosen from the RSSI, and a mark when the device is checked. updataChange replaces the held list
 * and redraws. Each getView call sorts that same list in place before reading its row.
 */
package cn.selnorex.pedometer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.selnorex.pedometer.model.DeviceInfo;
import cn.lbb.w00x.R;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Collections;
import java.util.List;

public class FindDeviceAdapter extends BaseAdapter {
	private Context context;
	private List<DeviceInfo> list;
	PullToRefreshListView dev_listView;

	public FindDeviceAdapter(Context context, List<DeviceInfo> list, PullToRefreshListView dev_listView) {
		this.context = context;
		this.list = list;
		this.dev_listView = dev_listView;
	}

	/**
	 * Swapping the list and notifying makes the list view query getCount and getView again against
	 * the new data.
	 */
	public void updataChange(List<DeviceInfo> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size() == 0 ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int id) {
		return 0;
	}

	@Override
	public View getView(int position, View converView, ViewGroup parent) {

		ViewHodler hodler = null;
		String showName = "";
		// Rows are recycled: a row is inflated only when none is passed in, and its child views
		// are cached in a ViewHodler tag so later calls skip findViewById.
		if (converView == null) {
			hodler = new ViewHodler();
			converView = LayoutInflater.from(context).inflate(R.layout.find_dev_item_view, null);
			hodler.dev_itemName = (TextView) converView.findViewById(R.id.dev_itemName);
			hodler.dev_itemRssi = (ImageView) converView.findViewById(R.id.dev_itemRssi);
			hodler.iv_select = (ImageView) converView.findViewById(R.id.iv_select);
			converView.setTag(hodler);
		} else {
			hodler = (ViewHodler) converView.getTag();
		}

		// 排序
		Collections.sort(list, Collections.reverseOrder());
		// Position indexes the list after the in-place reverse sort above, so rows follow the
		// descending order of DeviceInfo's own ordering.
		DeviceInfo device = list.get(position);

		// Names containing "W" are shown as "sw146@" plus the part after a single "#", or after a
		// single "@" when there is no "#". For example, "W1#AB12" splits into two parts and shows
		// "sw146@AB12"; any other split keeps the full name.
		if (list.get(position).getDeviceName().contains("W")) {
			if (list.get(position).getDeviceName().contains("#")) {
				String[] ss = list.get(position).getDeviceName().split("#");
				if (ss.length == 2) {
					showName = "sw146" + "@" + ss[1];

				} else {
					showName = list.get(position).getDeviceName();
				}
			} else {
				String[] ss = list.get(position).getDeviceName().split("@");
				if (ss.length == 2) {
					showName = "sw146" + "@" + ss[1];

				} else {
					showName = list.get(position).getDeviceName();
				}
			}
		} else {
			showName = list.get(position).getDeviceName();
		}
		hodler.dev_itemName.setText(showName);

		// -50 or stronger gives three bars, -51 to -69 gives two, and -70 or weaker gives one; for
		// example, -60 shows two bars.
		if (list.get(position).getDeviceRssi() >= -50) {
			hodler.dev_itemRssi.setImageResource(R.drawable.ic_rssi_3_bar);
		} else if (list.get(position).getDeviceRssi() > -70 && list.get(position).getDeviceRssi() < -50) {
			hodler.dev_itemRssi.setImageResource(R.drawable.ic_rssi_2_bar);
		} else {
			hodler.dev_itemRssi.setImageResource(R.drawable.ic_rssi_1_bar);
		}
		// 设置选择框
		if (device.getCheckStatus()) {
			hodler.iv_select.setVisibility(View.VISIBLE);
		} else {
			hodler.iv_select.setVisibility(View.INVISIBLE);
		}
		return converView;
	}

	private class ViewHodler {
		TextView dev_itemName;
		ImageView dev_itemRssi;
		ImageView iv_select;
	}
}
