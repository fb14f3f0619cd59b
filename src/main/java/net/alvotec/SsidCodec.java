/*
 * Turns SSID or password text into the UTF-8 bytes that are sent to the device.
 */
package net.alvotec;

import java.nio.charset.StandardCharsets;

/**
 * SSID和密码的字节编码
 * */
public class SsidCodec {

	/**
	 * The text's UTF-8 bytes, as the device reads them.
	 */
	public static byte[] encode(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}
}
