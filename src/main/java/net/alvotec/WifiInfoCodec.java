/*
 * Gets the connected network's SSID as bytes for the device. It prefers the raw SSID from the SDK
 * and falls back to the name text, with getSSID's quotes removed, encoded through SsidCodec.
 */
package net.alvotec;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiSsid;
import android.os.Build;

/**
 * 从WifiInfo读取SSID字节
 * */
public class WifiInfoCodec {

	/**
	 * The SSID's own bytes where the SDK gives them (API 33 and later); otherwise the UTF-8 bytes
	 * of the name without the quotes that getSSID adds.
	 */
	public static byte[] toBytes(WifiInfo wifiInfo) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			WifiSsid wifiSsid = wifiInfo.getWifiSsid();
			if (wifiSsid != null) {
				return wifiSsid.getBytes();
			}
		}
		String ssid = wifiInfo.getSSID();
		if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		return SsidCodec.encode(ssid);
	}
}
