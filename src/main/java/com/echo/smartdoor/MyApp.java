/*
 * Keeps one process-wide MQTT client that connects in the background, subscribes to the announce
 * topic and to the reply topic of every door stored in the "cookie" preferences, and hands each
 * arriving message to the main thread. onMessage records which Wi-Fi MACs and 4G ids are heard,
 * sends message 1 or 2 to the registered handlers, and turns whole frames into screen messages
 * through parseFrame. Each send method builds a frame with frame(), subscribes to its reply topic
 * and publishes it. cardStartIndex is shared state: the card list requests set it and parseFrame
 * advances it. onCreate must have run before any send, since it creates the client and sets
 * instance.
 */
package com.echo.smartdoor;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The application. It carries the Wi-Fi and 4G links: both run over one MQTT broker, a Wi-Fi door
 * keyed by its MAC and a 4G door by its id as 8 upper-case hex digits. Requests are the same frames
 * as over Bluetooth, sent plain; replies reach the screen's handler (setUiHandler) on the main
 * thread with the same message numbers and Bundle keys as BluetoothRevThread.parseReceivedPacket.
 */
public class MyApp extends Application {
	/**
	 * Broker used when the preferences hold no "mqtt_server" entry.
	 */
	public static final String DEFAULT_SERVER = "tcp://127.0.0.1:1883";
	/** Wi-Fi door to app: replies and heartbeats. */
	public static String subscribeTopicPrefix = "smartdoor/wifi/up/";
	/** App to Wi-Fi door. */
	public static String publishTopicPrefix = "smartdoor/wifi/down/";
	/** 4G door to app. */
	public static String c2mTopicPrefix = "smartdoor/4g/c2m/";
	/** App to 4G door. */
	public static String m2cTopicPrefix = "smartdoor/4g/m2c/";
	/** Wi-Fi doors publish their MAC here. */
	public static String announceTopic = "smartdoor/wifi/announce";

	/**
	 * Created once in onCreate and shared by every static send method.
	 */
	public static MqttClient mqttClient;
	/** Ids of 4G doors whose topic spoke. */
	public static List<String> online4gIds = new CopyOnWriteArrayList<String>();
	/**
	 * The current screen's handler; replies and online notices go only here and are dropped while
	 * it is null.
	 */
	public static Handler uiHandler;

	/**
	 * Set in onCreate, so getInstance returns null until the application object has been created.
	 */
	public static MyApp instance;

	/** MACs announced by Wi-Fi doors. */
	public List<String> macList = new CopyOnWriteArrayList<String>();
	/** MACs whose up topic spoke. */
	public List<String> onlineMacs = new CopyOnWriteArrayList<String>();
	/**
	 * Handler of the door list screen; it gets message 2 when a new MAC is announced.
	 */
	public Handler listHandler;
	public Handler mainHandler;
	public SharedPreferences prefs;
	/**
	 * Written by shutdown on any thread and read by the connect loop, hence volatile.
	 */
	public volatile boolean stopped = false;
	/** Position of the first card in the pending card list request. */
	public int cardStartIndex = 1;

	public static MyApp getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Paho calls back on its own thread; this handler moves each message to the main thread,
		// so onMessage and the screen handlers always run there.
		mainHandler = new Handler(Looper.getMainLooper());
		prefs = getSharedPreferences("cookie", MODE_PRIVATE);
		try {
			// The client id carries nanoTime so two starts do not present the same id to the
			// broker; MemoryPersistence keeps no state across restarts.
			mqttClient = new MqttClient(prefs.getString("mqtt_server", DEFAULT_SERVER),
					"smartdoor-" + System.nanoTime(), new MemoryPersistence());
		} catch (MqttException e) {
			return;
		}
		mqttClient.setCallback(new MqttCallbackExtended() {
			@Override
			public void connectComplete(boolean reconnect, String serverURI) {
				// Only reconnects subscribe here, because the connect thread subscribes after the
				// first connect. A clean session starts each reconnect with no subscriptions, so
				// they must be made again, and this is done on a new thread rather than Paho's
				// callback thread.
				if (reconnect) {
					new Thread(MyApp.this::subscribeAll).start();
				}
			}

			@Override
			public void connectionLost(Throwable cause) {
			}

			@Override
			public void messageArrived(final String topic, final MqttMessage message) {
				// The payload is taken on the callback thread; only the handling runs on the main
				// thread.
				mainHandler.post(() -> onMessage(topic, message.getPayload()));
			}

			@Override
			public void deliveryComplete(IMqttDeliveryToken token) {
			}
		});
		// The first connect is retried every 2 seconds until it succeeds or shutdown sets stopped.
		// After that, automatic reconnect takes over and connectComplete subscribes again. An
		// interrupt during the wait ends the thread.
		final MqttClient client = mqttClient;
		new Thread(() -> {
			MqttConnectOptions options = new MqttConnectOptions();
			options.setAutomaticReconnect(true);
			options.setCleanSession(true);
			while (!stopped) {
				try {
					client.connect(options);
					subscribeAll();
					return;
				} catch (MqttException e) {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException ie) {
						return;
					}
				}
			}
		}, "mqtt-connect").start();
	}

	/** The announce topic and the topics of every stored door. */
	public void subscribeAll() {
		try {
			mqttClient.subscribe(announceTopic, 0);
			// Doors are stored as slots 0 .. count-1. A slot with an empty "wifi" or "id_hex"
			// entry has no link of that kind, and a slot with both gets both topics. With count 0
			// only the announce topic is subscribed, and the first failed subscribe ends the loop.
			int count = prefs.getInt("count", 0);
			for (int i = 0; i < count; i++) {
				String mac = prefs.getString("wifi" + i, "");
				String idHex = prefs.getString("id_hex" + i, "");
				if (!mac.equals("")) {
					mqttClient.subscribe(subscribeTopicPrefix + mac, 0);
				}
				if (!idHex.equals("")) {
					mqttClient.subscribe(c2mTopicPrefix + idHex, 0);
				}
			}
		} catch (MqttException e) {
		}
	}

	/** Ends the MQTT link and the Bluetooth service. */
	public void shutdown() {
		// Set first, so a connect loop that is still retrying ends after its current wait.
		stopped = true;
		try {
			// Disconnect runs only when connected, close runs either way, and any error is ignored
			// so the Bluetooth service is still stopped.
			if (mqttClient.isConnected()) {
				mqttClient.disconnect();
			}
			mqttClient.close();
		} catch (Exception e) {
		}
		stopService(new Intent(this, BluetoothRevThread.class));
	}

	public static void setUiHandler(Handler handler) {
		uiHandler = handler;
	}

	public void setListHandler(Handler handler) {
		listHandler = handler;
	}

	/** Runs on the main thread for every message of a subscribed topic. */
	public void onMessage(String topic, byte[] payload) {
		// An announce adds its MAC once; an empty or repeated announce changes nothing and sends
		// no message.
		if (topic.equals(announceTopic)) {
			String mac = new String(payload).trim();
			if (!mac.equals("") && !macList.contains(mac)) {
				macList.add(mac);
				notify(uiHandler, 1);
				notify(listHandler, 2);
			}
			return;
		}
		// Any message on a door's own topic, frame or not, marks that door online once and sends
		// message 1 to the screen; a topic of neither kind stops here.
		if (topic.startsWith(subscribeTopicPrefix)) {
			String mac = topic.substring(subscribeTopicPrefix.length());
			if (!onlineMacs.contains(mac)) {
				onlineMacs.add(mac);
				notify(uiHandler, 1);
			}
		} else if (topic.startsWith(c2mTopicPrefix)) {
			String idHex = topic.substring(c2mTopicPrefix.length());
			if (!online4gIds.contains(idHex)) {
				online4gIds.add(idHex);
				notify(uiHandler, 1);
			}
		} else {
			return;
		}
		// Anything that is not a whole frame is a heartbeat.
		if (payload.length >= 10 && payload[0] == 0x17 && payload[1] == 0x02
				&& payload.length == (payload[3] & 0xff) + 10 && payload[payload.length - 1] == 0x7e) {
			// Reached only for a payload that starts 17 02, ends 7E and is exactly LEN (byte 3,
			// unsigned) plus 10 bytes long; e.g. LEN 1 needs 11 bytes.
			Message msg = parseFrame(payload);
			if (msg != null && uiHandler != null) {
				uiHandler.sendMessage(msg);
			}
		}
	}

	private static void notify(Handler handler, int what) {
		if (handler != null) {
			handler.sendEmptyMessage(what);
		}
	}

	/** Reads a reply frame as BluetoothRevThread.parseReceivedPacket does; null for none. */
	public Message parseFrame(byte[] b) {
		// A new Message carries the Bundle that the cases below fill.
		Message msg = new Message();
		Bundle data = new Bundle();
		msg.setData(data);
		// ok means a one-byte data part (LEN 1) whose byte is 1. Most cases turn ok into result 0
		// and anything else into 1; login uses 2.
		boolean ok = b[3] == 1 && b[8] == 1;
		// The command byte is read unsigned so that cases such as 0xD0 match; an unknown command
		// gives null, and onMessage then sends nothing.
		switch (b[2] & 0xff) {
		case 0xD0:
			msg.what = 20;
			if (ok) {
				// A successful login reply carries the door's id in bytes 4..7, the frame's ID
				// field.
				data.putInt("id", BluetoothRevThread.bytesToIntAt(b, 4));
			}
			data.putInt("result", ok ? 0 : 2);
			break;
		case 0x40:
			msg.what = 30;
			data.putInt("result", ok ? 0 : 1);
			break;
		case 0x50:
		case 0x51:
			msg.what = 36;
			// Both card adds decide on data byte 8 alone, whatever LEN is.
			data.putInt("result", b[8] == 1 ? 0 : 1);
			// Only a 0x51 reply of at least 15 bytes (LEN 5 or more) carries the read card number,
			// in bytes 9..12; otherwise card is 0.
			data.putInt("card", b[2] == 0x51 && b.length >= 15 ? BluetoothRevThread.bytesToIntAt(b, 9) : 0);
			break;
		case 0x52:
			msg.what = 39;
			data.putInt("result", ok ? 0 : 1);
			break;
		case 0x58:
			msg.what = 37;
			// The count comes from bytes 12..15; bytes 8..11 are not read.
			data.putInt("count", BluetoothRevThread.bytesToIntAt(b, 12));
			break;
		case 0x5C: {
			msg.what = 38;
			// Entries are 19 bytes each and begin at data byte 8. E.g. LEN 38 gives two entries;
			// the second has its number at 27, start at 31..34 and end at 35..38.
			int count = (b[3] & 0xff) / 19;
			int found = 0;
			for (int i = 0; i < count; i++) {
				int offset = i * 19;
				int number = BluetoothRevThread.bytesToIntAt(b, offset + 8);
				if (number > 0) {
					data.putInt("number" + found, number);
					data.putString("start" + found, String.format("%02X%02X%02X%02X", b[offset + 12], b[offset + 13], b[offset + 14], b[offset + 15]));
					data.putString("end" + found, String.format("%02X%02X%02X%02X", b[offset + 16], b[offset + 17], b[offset + 18], b[offset + 19]));
					// Zero numbers are skipped, so the keys run 0 .. found-1 without gaps while
					// index keeps the card's place. With cardStartIndex 1 and numbers (7, 0, 9),
					// card 9 becomes number1 with index 3, and cardStartIndex then becomes 4.
					data.putInt("index" + found, cardStartIndex + i);
					found++;
				}
			}
			// The index advances past every entry, empty or not, so the next reply continues the
			// numbering.
			cardStartIndex += count;
			data.putInt("count", found);
			break;
		}
		case 0xB0: {
			msg.what = 40;
			// Records use the same 19-byte stride; keys run 0 .. count-1 with nothing filtered
			// out.
			int count = (b[3] & 0xff) / 19;
			for (int i = 0; i < count; i++) {
				int offset = i * 19;
				data.putInt("index" + i, BluetoothRevThread.bytesToIntAt(b, offset + 8));
				data.putInt("type" + i, b[offset + 12]);
				data.putInt("pass" + i, b[offset + 13]);
				data.putInt("door" + i, b[offset + 14]);
				data.putInt("inout" + i, b[offset + 15]);
				data.putInt("number" + i, BluetoothRevThread.bytesToIntAt(b, offset + 16));
				// Each of the seven time bytes becomes two hex digits laid into a date-time
				// pattern; no conversion from binary is done.
				data.putString("time" + i, String.format("%02X%02X-%02X-%02X %02X:%02X:%02X", b[offset + 20], b[offset + 21], b[offset + 22], b[offset + 23], b[offset + 24], b[offset + 25], b[offset + 26]));
			}
			data.putInt("count", count);
			break;
		}
		case 0x80:
			msg.what = 42;
			break;
		case 0x82:
			msg.what = 44;
			data.putInt("door", b[8]);
			data.putInt("type", b[9]);
			// Only delay is read unsigned; door and type keep the sign of their bytes.
			data.putInt("delay", b[10] & 0xff);
			break;
		case 0x8C:
			msg.what = 47;
			data.putInt("result", ok ? 0 : 1);
			break;
		case 0xD6:
			msg.what = 46;
			data.putInt("result", ok ? 0 : 1);
			break;
		case 0xC8:
			msg.what = 43;
			data.putInt("result", ok ? 0 : 1);
			break;
		default:
			return null;
		}
		return msg;
	}

	/** 17 02 CMD LEN ID(4, low byte first) DATA XOR 7E, the XOR over bytes 1 .. 8+LEN-1. */
	public static byte[] frame(int cmd, int id, byte... data) {
		// Ten bytes of framing surround the data. E.g. two data bytes give 12 bytes, with the XOR
		// at index 10 taken over indexes 1..9.
		byte[] frame = new byte[data.length + 10];
		frame[0] = 0x17;
		frame[1] = 0x02;
		frame[2] = (byte) cmd;
		// LEN is a single byte, so one frame can describe at most 255 data bytes.
		frame[3] = (byte) data.length;
		System.arraycopy(BluetoothRevThread.intToBytes(id), 0, frame, 4, 4);
		System.arraycopy(data, 0, frame, 8, data.length);
		// The XOR byte starts at 0 in the new array, so folding indexes 1 .. length-3 into it
		// yields the checksum; byte 0 and the 7E end are left out.
		for (int i = 1; i < frame.length - 2; i++) {
			frame[frame.length - 2] ^= frame[i];
		}
		frame[frame.length - 1] = 0x7e;
		return frame;
	}

	/** Subscribes the reply topic first, so that the answer of a door not stored yet is heard. */
	public static void publish(String replyTopic, String topic, byte[] frame) {
		try {
			// Subscribing before publishing means a fast reply is not missed. Both use QoS 0, the
			// publish is not retained, and errors are dropped, so a failed send gives the screen
			// no message at all.
			mqttClient.subscribe(replyTopic, 0);
			mqttClient.publish(topic, frame, 0, false);
		} catch (Exception e) {
		}
	}

	/**
	 * Wi-Fi doors are written on the down topic of their MAC and answer on its up topic; send4G
	 * does the same with the m2c and c2m topics of the hex id.
	 */
	public static void sendMac(String mac, int cmd, int id, byte... data) {
		publish(subscribeTopicPrefix + mac, publishTopicPrefix + mac, frame(cmd, id, data));
	}

	public static void send4G(String idHex, int cmd, int id, byte... data) {
		publish(c2mTopicPrefix + idHex, m2cTopicPrefix + idHex, frame(cmd, id, data));
	}

	private static byte[] concat(byte[]... parts) {
		int length = 0;
		for (byte[] part : parts) {
			length += part.length;
		}
		byte[] all = new byte[length];
		int offset = 0;
		for (byte[] part : parts) {
			System.arraycopy(part, 0, all, offset, part.length);
			offset += part.length;
		}
		return all;
	}

	/** Card, valid 2019-01-01 to 2029-12-31, as BluetoothRevThread's add-card packet. */
	private static byte[] cardData(int card) {
		// Four card bytes from intToBytes come first, then the validity text through hexToBytes,
		// then seven fixed bytes.
		return concat(BluetoothRevThread.intToBytes(card), BluetoothRevThread.hexToBytes("2019010120291231"),
				new byte[] { 1, 1, 1, 1, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF });
	}

	private static byte[] superPasswords(byte door, String p1, String p2, String p3, String p4) {
		// The door byte is padded with three zero bytes, followed by the four passwords joined
		// into one string for hexToBytes.
		return concat(new byte[] { door, 0, 0, 0 }, BluetoothRevThread.hexToBytes(p1 + p2 + p3 + p4));
	}

	private static byte[] clock() {
		Calendar c = Calendar.getInstance();
		// Calendar months count from 0, hence the +1; the local time, written as fourteen decimal
		// digits, goes to hexToBytes.
		return BluetoothRevThread.hexToBytes(String.format("%04d%02d%02d%02d%02d%02d", c.get(Calendar.YEAR),
				c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
				c.get(Calendar.SECOND)));
	}

	private static final byte[] RESET = { 0x55, (byte) 0xAA, (byte) 0xAA, 0x55 };

	/** Binds a Wi-Fi door: login with id 0, answered with the door's id. */
	public static void sendCommandMac(String mac, String password) {
		sendMac(mac, 0xD0, 0, BluetoothRevThread.hexToBytes(password));
	}

	public static void sendCommand4G(String idHex, String password) {
		send4G(idHex, 0xD0, 0, BluetoothRevThread.hexToBytes(password));
	}

	public void sendOpenDoorMac(String mac, byte door, int id, int card) {
		sendMac(mac, 0x40, id, concat(new byte[] { door }, BluetoothRevThread.intToBytes(card)));
	}

	public void sendOpenDoor4G(String idHex, byte door, int id, int card) {
		send4G(idHex, 0x40, id, concat(new byte[] { door }, BluetoothRevThread.intToBytes(card)));
	}

	/** Factory reset, the packet of BluetoothRevThread.sendHandshake. */
	public void sendKeyModeMac(String mac, int id) {
		sendMac(mac, 0xC8, id, RESET);
	}

	public void sendKeyMode4G(String idHex, int id) {
		send4G(idHex, 0xC8, id, RESET);
	}

	public void sendSyncTimeMac(String mac, int id) {
		sendMac(mac, 0x30, id, clock());
	}

	public void sendSyncTime4G(String idHex, int id) {
		send4G(idHex, 0x30, id, clock());
	}

	public void sendChangePasswordMac(String mac, int id, String oldPassword, String newPassword) {
		sendMac(mac, 0xD6, id, BluetoothRevThread.hexToBytes(oldPassword + newPassword));
	}

	public void sendChangePassword4G(String idHex, int id, String oldPassword, String newPassword) {
		send4G(idHex, 0xD6, id, BluetoothRevThread.hexToBytes(oldPassword + newPassword));
	}

	/** Adds a card whose number is known. */
	public void sendCardRequestMac(String mac, int id, int card) {
		sendMac(mac, 0x50, id, cardData(card));
	}

	public void sendCardRequest4G(String idHex, int id, int card) {
		send4G(idHex, 0x50, id, cardData(card));
	}

	/** Adds the card that the door's reader reads; the reply carries its number. */
	public void sendCardAddMac(String mac, int id, int card) {
		sendMac(mac, 0x51, id, cardData(card));
	}

	public void sendCardAdd4G(String idHex, int id, int card) {
		send4G(idHex, 0x51, id, cardData(card));
	}

	public void sendDeleteCardMac(String mac, int id, int card) {
		sendMac(mac, 0x52, id, BluetoothRevThread.intToBytes(card));
	}

	public void sendDeleteCard4G(String idHex, int id, int card) {
		send4G(idHex, 0x52, id, BluetoothRevThread.intToBytes(card));
	}

	public void sendGetCardCountMac(String mac, int id) {
		sendMac(mac, 0x58, id);
	}

	public void sendGetCardCount4G(String idHex, int id) {
		send4G(idHex, 0x58, id);
	}

	public void sendGetCardListMac(String mac, int id, int start, int end) {
		// Set before sending, so that parseFrame numbers the reply's cards from start.
		cardStartIndex = start;
		sendMac(mac, 0x5C, id, concat(BluetoothRevThread.intToBytes(start), BluetoothRevThread.intToBytes(end)));
	}

	public void sendGetCardList4G(String idHex, int id, int start, int end) {
		cardStartIndex = start;
		send4G(idHex, 0x5C, id, concat(BluetoothRevThread.intToBytes(start), BluetoothRevThread.intToBytes(end)));
	}

	/** Records from start, count of them; -1, 12 asks for the latest 12 and 1, -1 for all. */
	public void sendGetRecordListByWifiMac(String mac, int id, int start, int count) {
		sendMac(mac, 0xB0, id, concat(BluetoothRevThread.intToBytes(start), BluetoothRevThread.intToBytes(count)));
	}

	/** The 4G form: it takes the hex id. */
	public void sendGetRecordListMac(String idHex, int id, int start, int count) {
		send4G(idHex, 0xB0, id, concat(BluetoothRevThread.intToBytes(start), BluetoothRevThread.intToBytes(count)));
	}

	/** Reads a door's setting over Wi-Fi. */
	public void sendDeviceSettingMac(String mac, int id, byte door) {
		sendMac(mac, 0x82, id, door);
	}

	/** Reads a door's setting over 4G: it takes the hex id. */
	public void readDeviceSettingMac(String idHex, int id, byte door) {
		send4G(idHex, 0x82, id, door);
	}

	public void sendDeviceSettingMacFull(String mac, int id, byte door, byte type, byte delay) {
		sendMac(mac, 0x80, id, door, type, delay);
	}

	public void sendDeviceSetting4GFull(String idHex, int id, byte door, byte type, byte delay) {
		send4G(idHex, 0x80, id, door, type, delay);
	}

	public void sendSuperPasswordMac(String mac, int id, byte door, String p1, String p2, String p3, String p4) {
		sendMac(mac, 0x8C, id, superPasswords(door, p1, p2, p3, p4));
	}

	public void sendSuperPassword4G(String idHex, int id, byte door, String p1, String p2, String p3, String p4) {
		send4G(idHex, 0x8C, id, superPasswords(door, p1, p2, p3, p4));
	}
}
