/*
 * STAND-IN, not the product: the door controller's Bluetooth LE front, over Robolectric's
 * Bluetooth shadows. It turns the adapter on, advertises as "HX-BO3..." with the scan record that
 * the app checks, offers service fff0 with fff1 (write) and fff7 (notify) on connection, and
 * answers each frame written to fff1 with notifications on fff7. Both ways every packet is XORed
 * with the device key (the six MAC bytes, reversed when the last is odd).
 */
package doorstub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;

public class BleDoor {
	public static final UUID SERVICE = uuid("fff0");
	public static final UUID WRITE = uuid("fff1");
	public static final UUID NOTIFY = uuid("fff7");
	public static final UUID CLIENT_CONFIG = uuid("2902");

	public final DoorController door;
	public final String mac;
	public final BluetoothAdapter adapter;
	public final BluetoothDevice device;
	private final byte[] key = new byte[6];
	private final Handler main = new Handler(Looper.getMainLooper());
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

	public BleDoor(Context context, DoorController door, String mac) {
		this.door = door;
		this.mac = mac;
		String[] parts = mac.split(":");
		for (int i = 0; i < 6; i++) {
			key[i] = (byte) Integer.parseInt(parts[i], 16);
		}
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		adapter.enable();
		device = adapter.getRemoteDevice(mac);
		shadowOf(device).setName("HX-BO3-" + parts[4] + parts[5]);
		shadowOf(device).setGattConnectionInterceptor(this::onConnect);
	}

	private static UUID uuid(String shortUuid) {
		return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
	}

	/** Shows the door to every scan that is running. */
	public void advertise() {
		for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
			callback.onLeScan(device, -50, scanRecord());
		}
	}

	/** Byte 8 is the check value of the MAC; the beacon UUID, major, minor and tx power follow. */
	public byte[] scanRecord() {
		byte[] record = new byte[31];
		int k0 = key[0] & 0xff, k1 = key[1] & 0xff, k2 = key[2] & 0xff, k3 = key[3] & 0xff, k4 = key[4] & 0xff, k5 = key[5] & 0xff;
		short half = (short) (k0 * k2 + k3 * k5 - k1 * k4);
		half /= 2;
		record[8] = (byte) (1 - half);
		for (int i = 9; i < 25; i++) {
			record[i] = (byte) (0xA0 + i);
		}
		record[26] = 1;
		record[28] = 1;
		record[29] = (byte) -59;
		return record;
	}

	public void xor(byte[] packet) {
		boolean forward = (key[5] & 1) == 0;
		for (int i = 0; i < packet.length; i++) {
			packet[i] ^= key[forward ? i % 6 : 5 - i % 6];
		}
	}

	private void onConnect(BluetoothGatt gatt) {
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(write);
		service.addCharacteristic(notify);
		final ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
		shadowGatt.addDiscoverableService(service);
		shadowGatt.allowCharacteristicNotification(notify);
		final BluetoothGattCallback app = shadowGatt.getGattCallback();
		shadowGatt.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				app.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
				app.onDescriptorWrite(g, descriptor, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
				received(g, notify, app, characteristic.getValue().clone());
				app.onCharacteristicWrite(g, characteristic, status);
			}
		});
		main.post(() -> shadowGatt.notifyConnection(mac));
	}

	/** Gathers written pieces into frames and answers each whole frame. */
	private void received(final BluetoothGatt gatt, final BluetoothGattCharacteristic notify, final BluetoothGattCallback app, byte[] piece) {
		xor(piece);
		pending.write(piece, 0, piece.length);
		byte[] bytes = pending.toByteArray();
		if (bytes[0] != 0x17) {
			pending.reset();
			return;
		}
		if (bytes.length < 4 || bytes.length < (bytes[3] & 0xff) + 10) {
			return;
		}
		pending.reset();
		for (byte[] reply : door.handle(Arrays.copyOf(bytes, (bytes[3] & 0xff) + 10))) {
			final byte[] packet = reply.clone();
			xor(packet);
			main.post(() -> {
				notify.setValue(packet);
				app.onCharacteristicChanged(gatt, notify);
			});
		}
	}
}
