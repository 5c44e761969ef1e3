/*
 * Turns call and message text into fixed-size UTF-8 frames and writes each one through the
 * BluetoothLeService given to the constructor, one sendDataToPedometer call per frame.
 */
package cn.selnorex.pedometer.utils;

import cn.selnorex.pedometer.service.BluetoothLeService;

import java.nio.charset.Charset;

/**
 * W00手表的推送协议。每帧：6E 01 命令 包序号(从1起) 包数 最多57字节UTF-8文字(不足补0) 8F
 */
public class SendCode {

	/** 每包文字的字节数 */
	public static final int PACKET_SIZE = 57;
	public static final byte CMD_CALLING = (byte) 0xB2;
	public static final byte CMD_MSG_SENDER = (byte) 0xB5;
	public static final byte CMD_MSG_CONTENT = (byte) 0xB6;

	private BluetoothLeService mBluetoothLeService;

	public SendCode(BluetoothLeService bluetoothLeService) {
		this.mBluetoothLeService = bluetoothLeService;
	}

	/**
	 * 来电：名字或号码，一包，超出部分截去
	 */
	public void pushCalling(String text) {
		send(CMD_CALLING, text, 1);
	}

	/**
	 * 短信：发送人与内容，各一包，超过57字节时两包，超出两包的部分截去
	 */
	public void pushMessageContent(String sender, String content) {
		send(CMD_MSG_SENDER, sender, 2);
		send(CMD_MSG_CONTENT, content, 2);
	}

	private void send(byte cmd, String text, int maxPackets) {
		byte[] bytes = text.getBytes(Charset.forName("UTF-8"));
		// The packet count is ceil(length/57), at least 1 so empty text still sends one blank
		// frame, then capped: 120 bytes with maxPackets 2 gives (120+56)/57 = 3, cut to 2, so
		// bytes 114 to 119 are dropped.
		int count = Math.min(maxPackets, Math.max(1, (bytes.length + PACKET_SIZE - 1) / PACKET_SIZE));
		for (int i = 0; i < count; i++) {
			// A fresh 63-byte frame each time keeps the unused text bytes zero, which serves as
			// the padding.
			byte[] frame = new byte[PACKET_SIZE + 6];
			frame[0] = (byte) 0x6E;
			frame[1] = (byte) 0x01;
			frame[2] = cmd;
			frame[3] = (byte) (i + 1);
			frame[4] = (byte) count;
			int from = i * PACKET_SIZE;
			System.arraycopy(bytes, from, frame, 5, Math.min(PACKET_SIZE, bytes.length - from));
			frame[PACKET_SIZE + 5] = (byte) 0x8F;
			mBluetoothLeService.sendDataToPedometer(frame);
		}
	}
}
