/*
 * Converts IPv4 and MAC addresses between ints, byte arrays, strings and InetAddress, and reads
 * the device's own Wi-Fi IP.
 */
package net.alvotec;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * 网络相关工具类
 * */
public class NetUtils {

    /**
     * 将ip地址转换为字符串
     * @param ip host地址
     * */
    public static String ipToString(int ip) {
        byte[] bytes = ipToBytes(ip);

        String ipStr = "";

        for(int j = bytes.length - 1; j >= 0; j--) {
            ipStr += (bytes[j] & 0xFF);

            if(j > 0) {
                ipStr += ".";
            }
        }

        return ipStr;
    }

    /**
     * 将ip地址转换为字节数组
     * @param ip host地址
     * */
    public static byte[] ipToBytes(int ip) {
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            // Shift, then mask: i = 0 takes bits 31..24.
            bytes[i] = (byte) (ip >>> 8 * (3 - i) & 0xFF);
        }
        return bytes;
    }

    /**
     * 返回host设备所用WiFi的IP地址
     * @param context app context
     * */
    public static InetAddress getLocalAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int intAddress = wifiInfo.getIpAddress();

        String hostAddress = ipToString(intAddress);

        InetAddress address = null;
        try {
            // A numeric literal is parsed without a name lookup; on failure the method returns
            // null.
            address = InetAddress.getByName(hostAddress);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        return address;
    }

    /**
     * 将mac地址字符串转换为字节数组
     * @param mac 待转换mac地址字符串
     * */
    public static byte[] macToBytes(String mac) {

        // Gives one byte per colon-separated hex part, however many parts there are: "0A:1B" gives
        // {0x0A, 0x1B}. A non-hex part throws NumberFormatException.
        String[] macParts = mac.split(":");
        byte[] macData = new byte[macParts.length];
        for(int i = 0; i < macParts.length; i++) {
            macData[i] = (byte) Integer
                    .parseInt(macParts[i], 16);
        }

        return macData;
    }

    /**
     * 将字节数组转换为ip地址
     * @param b 字节数组
     * @param offset 起始偏移量
     * @param length 解析长度
     * */
    public static InetAddress bytesToAddress(byte[] b, int offset, int length) {

        StringBuilder ipStr = new StringBuilder();
        for(int i = 0 ; i < length; i++) {
            // Bytes are read unsigned, so -64 prints as 192; four bytes give a dotted IPv4
            // address.
            ipStr.append(Integer.toString(b[offset + i] & 0xFF));
            if(i != length - 1) {
                ipStr.append('.');
            }
        }

        InetAddress address = null;
        try {
            address = InetAddress.getByName(ipStr.toString());
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        // Null when the string cannot be resolved.
        return address;
    }
}
