/*
 * STAND-IN for the DFU screen of Nordic's nRF Toolbox: outside code that no registry serves. The real
 * screen flashes the firmware zip into the watch's bootloader, a device that is not here. This one only
 * opens the zip that UpdateFirmware2 downloaded for extra curDevice (application.zip for W00A,
 * applicationW00B.zip otherwise): when it is a readable zip, it stores extra newVersion as the watch's
 * firmware version and returns RESULT_OK; else RESULT_CANCELED.
 */
package no.nordicsemi.android.nrftoolbox.dfu;

import android.app.Activity;
import android.os.Bundle;

import cn.selnorex.pedometer.utils.SharedUtils;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

public class DfuActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String device = getIntent().getStringExtra("curDevice");
		File file = new File(getFilesDir(), "W00A".equals(device) ? "application.zip" : "applicationW00B.zip");
		try {
			new ZipFile(file).close();
			SharedUtils.setFirmwareVersion(this, getIntent().getStringExtra("newVersion"));
			setResult(RESULT_OK);
		} catch (IOException e) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
