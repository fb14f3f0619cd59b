/*
 * STAND-IN, not the product: the door controller's SmartConfig front. It listens on UDP
 * 127.0.0.1:7001, decodes the router's SSID, BSSID and password from the packet lengths (each byte
 * checked with its Crc8), keeps them in the DoorController and answers on UDP 18266 of the phone IP
 * that the data carries, with 11, its BSSID (its MAC) and its IP.
 */
package doorstub;

import net.alvotec.Crc8;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public class SmartConfigDoor {
	public static final int PORT = 7001;
	public static final int ANSWER_PORT = 18266;

	private final DoorController door;
	private final byte[] bssid = new byte[6];
	private DatagramSocket socket;

	public SmartConfigDoor(DoorController door, String mac) {
		this.door = door;
		String[] parts = mac.split(":");
		for (int i = 0; i < 6; i++) {
			bssid[i] = (byte) Integer.parseInt(parts[i], 16);
		}
	}

	public void start() throws IOException {
		socket = new DatagramSocket(PORT, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this::listen, "door-smartconfig");
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() {
		socket.close();
	}

	private void listen() {
		byte[] buffer = new byte[1024];
		int[] window = new int[3];
		byte[] data = new byte[256];
		boolean[] known = new boolean[256];
		while (!socket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(packet);
			} catch (IOException e) {
				return;
			}
			window[0] = window[1];
			window[1] = window[2];
			window[2] = packet.getLength();
			// A byte is three packets: high nibbles, 40 + 0x100 + its index, low nibbles.
			int index = window[1] - 40 - 0x100;
			if (index < 0 || window[1] >= 512 || window[0] < 40 || window[0] >= 296 || window[2] < 40 || window[2] >= 296) {
				continue;
			}
			int high = window[0] - 40;
			int low = window[2] - 40;
			int value = (high & 0x0f) << 4 | (low & 0x0f);
			Crc8 crc8 = new Crc8();
			crc8.update(value);
			crc8.update(index);
			if (crc8.getValue() != ((high & 0xf0) | (low >> 4))) {
				continue;
			}
			data[index] = (byte) value;
			known[index] = true;
			if (known[0] && known[1] && complete(known, 12 + (data[0] & 0xff) + (data[1] & 0xff))) {
				answer(data);
				known = new boolean[256];
			}
		}
	}

	private static boolean complete(boolean[] known, int length) {
		for (int i = 0; i < length; i++) {
			if (!known[i]) {
				return false;
			}
		}
		return true;
	}

	/** data: ssid length, password length, phone IP, router BSSID, ssid, password. */
	private void answer(byte[] data) {
		int ssidLength = data[0] & 0xff;
		int passwordLength = data[1] & 0xff;
		synchronized (door) {
			door.ssid = new String(data, 12, ssidLength, StandardCharsets.UTF_8);
			door.wifiPassword = new String(data, 12 + ssidLength, passwordLength, StandardCharsets.UTF_8);
		}
		byte[] reply = new byte[11];
		reply[0] = 11;
		System.arraycopy(bssid, 0, reply, 1, 6);
		System.arraycopy(InetAddress.getLoopbackAddress().getAddress(), 0, reply, 7, 4);
		try {
			InetAddress phone = InetAddress.getByAddress(new byte[] { data[2], data[3], data[4], data[5] });
			socket.send(new DatagramPacket(reply, reply.length, phone, ANSWER_PORT));
		} catch (IOException e) {
			// the phone is gone; the next round answers again
		}
	}
}
