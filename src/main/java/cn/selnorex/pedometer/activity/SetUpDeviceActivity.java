package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.lbb.w00x.R;
import cn.selnorex.pedometer.utils.ConfigHelper;
import cn.selnorex.pedometer.utils.PublicData;
import cn.selnorex.pedometer.utils.SharedUtils;

/**
 * 绑定选中的手表，或解除已绑定的手表
 */
public class SetUpDeviceActivity extends Activity {

	public static final String EXTRA_DEVICE_ADDRESS = "DEVICE_ADDRESS";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup_device);
		((TextView) findViewById(R.id.title)).setText(R.string.setup_device);
		TextView tv_device_id = (TextView) findViewById(R.id.tv_device_id);
		Button btn_bind = (Button) findViewById(R.id.btn_bind);

		final boolean isBound = PublicData.isBindingPedometer(this, false);
		final String address = getIntent().getStringExtra(EXTRA_DEVICE_ADDRESS);
		if (isBound) {
			tv_device_id.setText((String) ConfigHelper.getSharePref(this, "setting", "CURRENT_BIND_ID_ITEM", Context.MODE_MULTI_PROCESS));
			btn_bind.setText(R.string.unbind);
		} else {
			tv_device_id.setText(PublicData.selectDeviceName);
			btn_bind.setText(R.string.bind);
			btn_bind.setEnabled(address != null);
		}
		btn_bind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isBound) {
					ConfigHelper.setSharePref(SetUpDeviceActivity.this, "setting", "MAC_KEY", null);
					ConfigHelper.setSharePref(SetUpDeviceActivity.this, "setting", "CURRENT_BIND_ID_ITEM", null);
					SharedUtils.setFirmwareVersion(SetUpDeviceActivity.this, null);
				} else {
					ConfigHelper.setSharePref(SetUpDeviceActivity.this, "setting", "MAC_KEY", address);
					ConfigHelper.setSharePref(SetUpDeviceActivity.this, "setting", "CURRENT_BIND_ID_ITEM", PublicData.selectDeviceName);
				}
				finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		});
	}
}
