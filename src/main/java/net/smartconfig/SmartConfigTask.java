/*
 * Runs the send loop on the caller's thread while a second thread listens for device answers.
 * execute reads the target host from the "cookie" preferences, opens the answer socket, builds one
 * round of packet sizes and sends it over and over until stop(), enough answers or 30 seconds. It
 * then closes both sockets, which ends the listener, and joins it. results is the only state the
 * two threads share, and it is always touched under its own lock.
 */
package net.smartconfig;

import android.content.Context;

import net.altevel.UdpSender;
import net.alvotec.Crc8;
import net.alvotec.NetUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends the router's SSID, BSSID and password to devices that are not on the network yet, coded
 * in the lengths of UDP datagrams, and collects the devices' answers.
 *
 * A round is four guide packets of lengths 515, 514, 513 and 512, then three packets for each byte
 * i of the data (ssid length, password length, phone IP, BSSID, ssid, password): 40 + (crc high
 * nibble, byte high nibble), 40 + 0x100 + i, 40 + (crc low nibble, byte low nibble), where crc is
 * Crc8 over the byte and i. A device answers on port 18266 with 11, its BSSID and its IP.
 */
public class SmartConfigTask implements SmartConfigRunner {

	public static final int TARGET_PORT = 7001;
	public static final int LISTEN_PORT = 18266;
	public static final long TIMEOUT_MILLIS = 30000;
	public static final long PACKET_DELAY_MILLIS = 3;

	private final byte[] ssid;
	private final byte[] bssid;
	private final byte[] password;
	private final Context context;
	private final List<SmartConfigResult> results = new ArrayList<SmartConfigResult>();
	private final UdpSender sender = new UdpSender();
	/**
	 * Set by stop() from another thread and read by the send loop and by failed().
	 */
	private volatile boolean stopped = false;
	private boolean broadcast;
	private SmartConfigListener listener;

	public SmartConfigTask(byte[] ssid, byte[] bssid, byte[] password, Context context) {
		this.ssid = ssid;
		this.bssid = bssid;
		this.password = password;
		this.context = context;
	}

	@Override
	public void setBroadcast(boolean broadcast) {
		this.broadcast = broadcast;
	}

	@Override
	public void setResultListener(SmartConfigListener listener) {
		this.listener = listener;
	}

	@Override
	public void stop() {
		stopped = true;
		sender.stop();
	}

	@Override
	public List<SmartConfigResult> execute(int expectedCount) {
		// The target defaults to the limited broadcast address unless "smartconfig_host" is
		// stored.
		String host = context.getSharedPreferences("cookie", Context.MODE_PRIVATE).getString("smartconfig_host", "255.255.255.255");
		long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
		DatagramSocket answers;
		// Without a sender socket nothing can be sent, so the run fails at once, before the answer
		// port is bound.
		if (sender.socket == null) {
			return failed();
		}
		try {
			answers = new DatagramSocket(LISTEN_PORT);
			// The 100 ms receive timeout lets the listener wake up and see that the socket has
			// been closed.
			answers.setSoTimeout(100);
			sender.socket.setBroadcast(broadcast);
		} catch (SocketException e) {
			return failed();
		}
		Thread listenThread = listen(answers, expectedCount);
		// buildRound copies four bytes of this address, so it must have at least four.
		byte[][] round = buildRound(NetUtils.getLocalAddress(context).getAddress());
		// With expectedCount 0 or less, enough() is never true, so only stop() or the 30 s
		// deadline ends the loop. The deadline is checked between rounds, so the last round can
		// run past it.
		while (!stopped && !enough(expectedCount) && System.currentTimeMillis() < deadline) {
			sender.sendAll(round, host, TARGET_PORT, PACKET_DELAY_MILLIS);
		}
		sender.stop();
		sender.close();
		// Closing the answer socket ends the listener's loop, so the join below returns.
		answers.close();
		try {
			listenThread.join();
		} catch (InterruptedException e) {
			// The interrupt flag is set again for the caller.
			Thread.currentThread().interrupt();
		}
		synchronized (results) {
			// The copy is taken under the lock; an empty list becomes a single failed result.
			return results.isEmpty() ? failed() : new ArrayList<SmartConfigResult>(results);
		}
	}

	private List<SmartConfigResult> failed() {
		List<SmartConfigResult> list = new ArrayList<SmartConfigResult>();
		// cancelled is true only when stop() was called on a run that got no answer.
		list.add(new SmartConfigResult(false, stopped, null));
		return list;
	}

	private boolean enough(int expectedCount) {
		synchronized (results) {
			// The listener also calls this from inside the lock; Java locks are reentrant, so that
			// nested call does not block.
			return expectedCount > 0 && results.size() >= expectedCount;
		}
	}

	/** Reads answers until the socket is closed; each new BSSID is one result. */
	private Thread listen(final DatagramSocket socket, final int expectedCount) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buffer = new byte[64];
				while (!socket.isClosed()) {
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					try {
						socket.receive(packet);
					} catch (SocketTimeoutException e) {
						continue;
					} catch (IOException e) {
						return;
					}
					// An answer must be at least 11 bytes long and start with 11; only bytes 1..6
					// are read, as lower-case hex.
					if (packet.getLength() < 11 || buffer[0] != 11) {
						continue;
					}
					StringBuilder hex = new StringBuilder();
					for (int i = 1; i <= 6; i++) {
						hex.append(String.format("%02x", buffer[i] & 0xff));
					}
					SmartConfigResult result = new SmartConfigResult(true, false, hex.toString());
					synchronized (results) {
						for (SmartConfigResult known : results) {
							if (known.getBssid().equals(result.getBssid())) {
								result = null;
								break;
							}
						}
						// A repeated BSSID, or any answer after expectedCount is reached, is
						// dropped, so each device is reported once and never more than
						// expectedCount.
						if (result == null || enough(expectedCount)) {
							continue;
						}
						results.add(result);
					}
					// The listener is called on the listen thread, outside the lock.
					if (listener != null) {
						listener.onResult(result);
					}
				}
			}
		});
		thread.start();
		return thread;
	}

	/** One round of packets, each an empty datagram whose length carries the code. */
	private byte[][] buildRound(byte[] phoneIp) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// ByteArrayOutputStream.write keeps only the low 8 bits of each length.
		data.write(ssid.length);
		data.write(password.length);
		data.write(phoneIp, 0, 4);
		data.write(bssid, 0, 6);
		data.write(ssid, 0, ssid.length);
		data.write(password, 0, password.length);
		byte[] bytes = data.toByteArray();
		// Four guide packets plus three per data byte; e.g. a 5-byte SSID and an 8-byte password
		// give 2+4+6+5+8 = 25 bytes and 79 packets.
		byte[][] round = new byte[4 + 3 * bytes.length][];
		for (int g = 0; g < 4; g++) {
			round[g] = new byte[515 - g];
		}
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xff;
			Crc8 crc8 = new Crc8();
			crc8.update(b);
			crc8.update(i);
			int crc = (int) crc8.getValue();
			// E.g. if Crc8 gave 0xC3 for byte 0x5A at index 0, the sizes would be 40+0xC5 = 237,
			// 40+256 = 296 and 40+0x3A = 98; the middle size carries the index that the outer two
			// belong to.
			round[4 + 3 * i] = new byte[40 + ((crc & 0xf0) | (b >> 4))];
			round[5 + 3 * i] = new byte[40 + 0x100 + i];
			round[6 + 3 * i] = new byte[40 + (((crc & 0x0f) << 4) | (b & 0x0f))];
		}
		return round;
	}
}
