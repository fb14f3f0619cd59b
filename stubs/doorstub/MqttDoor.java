/*
 * STAND-IN, not the product: the door controller's Wi-Fi and 4G front over MQTT. It answers
 * frames on smartdoor/wifi/down/<MAC> and smartdoor/4g/m2c/<ID> on the matching up and c2m
 * topics, announces its MAC on smartdoor/wifi/announce and sends a heartbeat every few seconds.
 *
 * Run on its own: MqttDoor <broker URI> <MAC> <id>, e.g. tcp://127.0.0.1:1883 A4:CF:12:00:3B:01 4660;
 * it also starts the SmartConfig front on UDP 127.0.0.1:7001.
 */
package doorstub;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.util.Timer;
import java.util.TimerTask;

public class MqttDoor implements MqttCallback {
	public static final long HEARTBEAT_MILLIS = 3000;

	public final DoorController door;
	public final String mac;
	public final String idHex;
	private final MqttAsyncClient client;
	private final Timer timer = new Timer("door-heartbeat", true);

	public MqttDoor(String broker, String mac, DoorController door) throws MqttException {
		this.door = door;
		this.mac = mac;
		this.idHex = String.format("%08X", door.id);
		client = new MqttAsyncClient(broker, "door-" + idHex + "-" + System.nanoTime(), new MemoryPersistence());
	}

	public void start() throws MqttException {
		client.setCallback(this);
		client.connect().waitForCompletion();
		client.subscribe(new String[] { "smartdoor/wifi/down/" + mac, "smartdoor/4g/m2c/" + idHex }, new int[] { 0, 0 })
				.waitForCompletion();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					client.publish("smartdoor/wifi/announce", mac.getBytes(), 0, false);
					client.publish("smartdoor/wifi/up/" + mac, "online".getBytes(), 0, false);
					client.publish("smartdoor/4g/c2m/" + idHex, "online".getBytes(), 0, false);
				} catch (MqttException e) {
					// the broker is away; the next beat tries again
				}
			}
		}, 0, HEARTBEAT_MILLIS);
	}

	public void stop() {
		timer.cancel();
		try {
			client.disconnect().waitForCompletion();
			client.close();
		} catch (MqttException e) {
			// already gone
		}
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) throws MqttException {
		String replyTopic = topic.startsWith("smartdoor/wifi/") ? "smartdoor/wifi/up/" + mac : "smartdoor/4g/c2m/" + idHex;
		for (byte[] reply : door.handle(message.getPayload())) {
			client.publish(replyTopic, reply, 0, false);
		}
	}

	@Override
	public void connectionLost(Throwable cause) {
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
	}

	public static void main(String[] args) throws Exception {
		DoorController door = new DoorController(Integer.parseInt(args[2]));
		new MqttDoor(args[0], args[1], door).start();
		new SmartConfigDoor(door, args[1]).start();
		System.out.println("door " + args[1] + " id " + args[2] + " on " + args[0] + "; Ctrl-C ends it");
		Thread.currentThread().join();
	}
}
