/*
 * STAND-IN, not the product: a plain replacement for the door controller, which is a device. It
 * keeps the controller's state and answers each request frame from it, as shared/GUIDE.md describes
 * the protocol. Fronts hand it frames: MqttDoor (Wi-Fi and 4G), BleDoor (Bluetooth LE under
 * Robolectric) and SmartConfigDoor (Wi-Fi setup on UDP).
 */
package doorstub;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class DoorController {
	public static final byte[] FACTORY_PASSWORD = { (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88 };
	public static final int ENTRIES_PER_FRAME = 13;

	public final int id;
	public byte[] password = FACTORY_PASSWORD.clone();
	/** 19 bytes a card, as the add request carries it: number, start, end, 7 more. */
	public final List<byte[]> cards = new ArrayList<byte[]>();
	/** 19 bytes a record: index, type, pass, door, inout, card, time (BCD). */
	public final List<byte[]> records = new ArrayList<byte[]>();
	public int nextRecordIndex = 1;
	public final int[] doorType = new int[4];
	public final int[] doorDelay = new int[4];
	/** Four passwords of 3 bytes for each door. */
	public final byte[][] superPasswords = new byte[4][];
	public long clockOffsetMillis;
	/** The card that is held to the reader, 0 for none; command 51 adds it. */
	public int readerCard;
	public String ssid;
	public String wifiPassword;

	public DoorController(int id) {
		this.id = id;
		reset();
	}

	public final synchronized void reset() {
		password = FACTORY_PASSWORD.clone();
		cards.clear();
		records.clear();
		nextRecordIndex = 1;
		Arrays.fill(doorType, 3);
		Arrays.fill(doorDelay, 3);
		Arrays.fill(superPasswords, null);
	}

	public synchronized String passwordText() {
		return String.format("%02X%02X%02X%02X", password[0], password[1], password[2], password[3]);
	}

	public synchronized List<Integer> cardNumbers() {
		List<Integer> numbers = new ArrayList<Integer>();
		for (byte[] card : cards) {
			numbers.add(readInt(card, 0));
		}
		return numbers;
	}

	public synchronized int recordCount() {
		return records.size();
	}

	public synchronized byte[] superPasswords(int door) {
		return superPasswords[door - 1];
	}

	public synchronized void presentCard(int card) {
		readerCard = card;
	}

	/** The reply frames to one request frame; none for a frame that is broken or not for this door. */
	public synchronized List<byte[]> handle(byte[] f) {
		List<byte[]> replies = new ArrayList<byte[]>();
		if (f.length < 10 || f[0] != 0x17 || f[1] != 0x02 || f.length != (f[3] & 0xff) + 10 || f[f.length - 1] != 0x7e) {
			return replies;
		}
		byte check = 0;
		for (int i = 1; i < f.length - 2; i++) {
			check ^= f[i];
		}
		if (check != f[f.length - 2]) {
			return replies;
		}
		int cmd = f[2] & 0xff;
		int requestId = readInt(f, 4);
		byte[] data = Arrays.copyOfRange(f, 8, f.length - 2);
		if (cmd == 0xD0) {
			// Id 0 binds: the reply tells the door's id.
			if (requestId == 0 || requestId == id) {
				replies.add(frame(cmd, id, Arrays.equals(data, password) ? 1 : 0));
			}
			return replies;
		}
		if (requestId != id) {
			return replies;
		}
		switch (cmd) {
		case 0x40: {
			int card = readInt(data, 1);
			boolean held = find(card) >= 0;
			if (held) {
				addRecord(5, 1, data[0], 1, card);
			}
			replies.add(frame(cmd, id, held ? 1 : 0));
			break;
		}
		case 0x50: {
			int card = readInt(data, 0);
			boolean added = data.length == 19 && card > 0 && find(card) < 0;
			if (added) {
				cards.add(data);
			}
			replies.add(frame(cmd, id, added ? 1 : 0));
			break;
		}
		case 0x51: {
			int card = readerCard;
			boolean added = data.length == 19 && card > 0 && find(card) < 0;
			if (added) {
				writeInt(data, 0, card);
				cards.add(data);
				readerCard = 0;
			}
			byte[] reply = new byte[5];
			reply[0] = (byte) (added ? 1 : 0);
			writeInt(reply, 1, added ? card : 0);
			replies.add(frame(cmd, id, reply));
			break;
		}
		case 0x52: {
			int position = find(readInt(data, 0));
			if (position >= 0) {
				cards.remove(position);
			}
			replies.add(frame(cmd, id, position >= 0 ? 1 : 0));
			break;
		}
		case 0x58: {
			byte[] reply = new byte[8];
			writeInt(reply, 4, cards.size());
			replies.add(frame(cmd, id, reply));
			break;
		}
		case 0x5C: {
			// Positions count from 1.
			int from = Math.max(readInt(data, 0), 1);
			int to = Math.min(readInt(data, 4), cards.size());
			replies.addAll(frames(cmd, from <= to ? cards.subList(from - 1, to) : new ArrayList<byte[]>()));
			break;
		}
		case 0xB0: {
			int start = readInt(data, 0);
			int count = readInt(data, 4);
			int size = records.size();
			int from = start == -1 ? (count < 0 ? 0 : Math.max(size - count, 0)) : Math.min(Math.max(start - 1, 0), size);
			int to = start == -1 || count < 0 ? size : Math.min(from + count, size);
			replies.addAll(frames(cmd, records.subList(from, to)));
			break;
		}
		case 0x80: {
			boolean valid = data[0] >= 1 && data[0] <= 4;
			if (valid) {
				doorType[data[0] - 1] = data[1];
				doorDelay[data[0] - 1] = data[2] & 0xff;
			}
			replies.add(frame(cmd, id, valid ? 1 : 0));
			break;
		}
		case 0x82: {
			int door = data[0];
			if (door >= 1 && door <= 4) {
				replies.add(frame(cmd, id, door, doorType[door - 1], doorDelay[door - 1]));
			}
			break;
		}
		case 0x8C: {
			boolean valid = data.length == 16 && data[0] >= 1 && data[0] <= 4;
			if (valid) {
				superPasswords[data[0] - 1] = Arrays.copyOfRange(data, 4, 16);
			}
			replies.add(frame(cmd, id, valid ? 1 : 0));
			break;
		}
		case 0xD6: {
			boolean changed = data.length == 8 && Arrays.equals(Arrays.copyOfRange(data, 0, 4), password);
			if (changed) {
				password = Arrays.copyOfRange(data, 4, 8);
			}
			replies.add(frame(cmd, id, changed ? 1 : 0));
			break;
		}
		case 0xC8: {
			boolean valid = Arrays.equals(data, new byte[] { 0x55, (byte) 0xAA, (byte) 0xAA, 0x55 });
			if (valid) {
				reset();
			}
			replies.add(frame(cmd, id, valid ? 1 : 0));
			break;
		}
		case 0x30:
			try {
				clockOffsetMillis = clockFormat().parse(hex(data)).getTime() - System.currentTimeMillis();
			} catch (ParseException e) {
				// a clock that is not a date is left as it was
			}
			break;
		case 0xD4: {
			int ssidLength = data[0] & 0xff;
			int passwordLength = data[1 + ssidLength] & 0xff;
			ssid = new String(data, 1, ssidLength, StandardCharsets.UTF_8);
			wifiPassword = new String(data, 2 + ssidLength, passwordLength, StandardCharsets.UTF_8);
			replies.add(frame(cmd, id, 1));
			break;
		}
		default:
			break;
		}
		return replies;
	}

	private int find(int card) {
		for (int i = 0; i < cards.size(); i++) {
			if (readInt(cards.get(i), 0) == card) {
				return i;
			}
		}
		return -1;
	}

	private void addRecord(int type, int pass, int door, int inout, int card) {
		byte[] record = new byte[19];
		writeInt(record, 0, nextRecordIndex++);
		record[4] = (byte) type;
		record[5] = (byte) pass;
		record[6] = (byte) door;
		record[7] = (byte) inout;
		writeInt(record, 8, card);
		String time = clockFormat().format(new Date(System.currentTimeMillis() + clockOffsetMillis));
		for (int i = 0; i < 7; i++) {
			record[12 + i] = (byte) Integer.parseInt(time.substring(2 * i, 2 * i + 2), 16);
		}
		records.add(record);
	}

	/** Entries of 19 bytes, 13 at most a frame; one empty frame when there are none. */
	private List<byte[]> frames(int cmd, List<byte[]> entries) {
		List<byte[]> frames = new ArrayList<byte[]>();
		int i = 0;
		do {
			int n = Math.min(ENTRIES_PER_FRAME, entries.size() - i);
			byte[] data = new byte[19 * n];
			for (int j = 0; j < n; j++) {
				System.arraycopy(entries.get(i + j), 0, data, 19 * j, 19);
			}
			frames.add(frame(cmd, id, data));
			i += n;
		} while (i < entries.size());
		return frames;
	}

	private static SimpleDateFormat clockFormat() {
		return new SimpleDateFormat("yyyyMMddHHmmss");
	}

	private static String hex(byte[] bytes) {
		StringBuilder text = new StringBuilder();
		for (byte b : bytes) {
			text.append(String.format("%02X", b));
		}
		return text.toString();
	}

	public static int readInt(byte[] b, int offset) {
		return (b[offset] & 0xff) | (b[offset + 1] & 0xff) << 8 | (b[offset + 2] & 0xff) << 16 | (b[offset + 3] & 0xff) << 24;
	}

	public static void writeInt(byte[] b, int offset, int value) {
		for (int i = 0; i < 4; i++) {
			b[offset + i] = (byte) (value >> (8 * i));
		}
	}

	public static byte[] frame(int cmd, int id, int... data) {
		byte[] bytes = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			bytes[i] = (byte) data[i];
		}
		return frame(cmd, id, bytes);
	}

	public static byte[] frame(int cmd, int id, byte[] data) {
		byte[] f = new byte[data.length + 10];
		f[0] = 0x17;
		f[1] = 0x02;
		f[2] = (byte) cmd;
		f[3] = (byte) data.length;
		writeInt(f, 4, id);
		System.arraycopy(data, 0, f, 8, data.length);
		for (int i = 1; i < f.length - 2; i++) {
			f[f.length - 2] ^= f[i];
		}
		f[f.length - 1] = 0x7e;
		return f;
	}
}
