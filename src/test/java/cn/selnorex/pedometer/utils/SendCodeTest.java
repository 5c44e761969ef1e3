/*
 * Checks that SendCode splits text into 57-byte chunks, each sent as a 63-byte frame with chunk
 * index and count bytes. A sendDataToPedometer override records each frame. A 58-byte name is cut
 * to a single frame, a 58-byte sender takes two frames, and a 116-byte message keeps only its
 * first 114 bytes.
 */
package cn.selnorex.pedometer.utils;

import static org.junit.Assert.assertEquals;

import cn.selnorex.pedometer.service.BluetoothLeService;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SendCodeTest {

	@Test
	public void packetsOf57Bytes() throws Exception {
		List<String> w = new ArrayList<>();
		SendCode code = new SendCode(new BluetoothLeService() {
			public void sendDataToPedometer(byte[] data) {
				w.add(NumberUtils.bytes2HexString(data));
			}
		});
		String a = new String(new char[57]).replace('\0', 'a');
		code.pushCalling("张三");
		code.pushCalling(a + "z");
		code.pushMessageContent(a + "b", a + "bc" + a);
		assertEquals(Arrays.asList(p("B2 01 01", "张三"), p("B2 01 01", a), p("B5 01 02", a), p("B5 02 02", "b"), p("B6 01 02", a),
				p("B6 02 02", "bc" + a.substring(2))), w);
	}

	private static String p(String head, String text) throws Exception {
		// Explicit UTF-8, so 张三 encodes as six bytes. Padding to 185 characters gives 63 bytes
		// with 8F.
		String s = "6E 01 " + head + " " + NumberUtils.bytes2HexString(text.getBytes("UTF-8"));
		while (s.length() < 185) {
			s += " 00";
		}
		return s + " 8F";
	}
}
