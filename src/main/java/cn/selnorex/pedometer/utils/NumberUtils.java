package cn.selnorex.pedometer.utils;

public class NumberUtils {

	/**
	 * 字节数组转为十六进制字符串，如 6E 01 1C 01 8F
	 */
	public static String bytes2HexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}
}
