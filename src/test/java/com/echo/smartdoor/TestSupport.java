/*
 * Holds the helpers the screen tests share. They seed the app's SharedPreferences file, run
 * Robolectric's paused main looper while replies come from other threads, fake a phone joined to
 * Wi-Fi and reset static state between tests. waitFor is the base that the other waits build on:
 * it checks its condition after each slice of looper time. reset must run in every tearDown,
 * because MyApp's link and the Bluetooth fields are statics that outlive a single test.
 */
package com.echo.smartdoor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Shared steps of the screen tests: the stored doors, the main looper and the app's statics. */
public final class TestSupport {
	private TestSupport() {
	}

	/**
	 * The file the app keeps its slots in, opened with mode 0 (private).
	 */
	public static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("cookie", 0);
	}

	/**
	 * Runs the main looper, its clock going on as real time does, until the condition holds;
	 * replies come from other threads and from delayed messages.
	 */
	public static void waitFor(String what, BooleanSupplier condition) {
		// The 15 s limit is wall-clock time; each round moves the looper clock 10 ms, then sleeps
		// 10 ms so broker and socket threads can run.
		long deadline = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < deadline) {
			// Queued work runs before the check, so a condition met by a message already posted
			// passes on the first round.
			idleFor(10);
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		// fail throws, so a timed-out wait ends the test with the name of what was awaited.
		fail("timed out waiting for " + what);
	}

	/** Stores door slot index as MainActivity's list keeps it; an empty address leaves that link out. */
	public static void storeDoor(int index, String name, boolean manager, int id, String wifi, String idHex, int card) {
		SharedPreferences prefs = prefs();
		// count only grows, to at least index + 1, so storing slot 1 before slot 0 still gives 2.
		prefs.edit().putInt("count", Math.max(prefs.getInt("count", 0), index + 1))
				.putString("name" + index, name).putBoolean("ismanager" + index, manager).putInt("id" + index, id)
				.putString("wifi" + index, wifi).putString("id_hex" + index, idHex).putString("ble" + index, "")
				.putInt("card" + index, card).commit();
	}

	/** Waits until MyApp's broker link is up, so that the stand-in is heard from its first word. */
	public static void waitForBroker() {
		waitFor("the MQTT broker", () -> MyApp.mqttClient != null && MyApp.mqttClient.isConnected());
	}

	/** A card as the add-card request carries it: number, valid 2019-01-01 to 2029-12-31. */
	public static byte[] card(int number) {
		// The first four bytes are overwritten with the number below; the rest stays fixed.
		byte[] data = { 0, 0, 0, 0, 0x20, 0x19, 1, 1, 0x20, 0x29, 0x12, 0x31, 1, 1, 1, 1, -1, -1, -1 };
		// Uses the app's own intToBytes, so the number has the byte order the app itself sends.
		System.arraycopy(BluetoothRevThread.intToBytes(number), 0, data, 0, 4);
		return data;
	}

	/** The screen for door slot index, created and resumed. */
	public static <T extends android.app.Activity> T open(Class<T> type, int index) {
		return Robolectric.buildActivity(type, new Intent().putExtra("index", index)).setup().get();
	}

	public static void waitForToast(String text) {
		waitFor("toast " + text, () -> text.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
	}

	/** The phone on the router "HomeNet", its IP on loopback. */
	public static void connectWifi() {
		WifiInfo info = ShadowWifiInfo.newInstance();
		// HomeNet is the SSID that openWifiConfig waits for and that the SmartConfig test expects
		// the door to receive.
		shadowOf(info).setSSID("HomeNet");
		shadowOf(info).setBSSID("11:22:33:44:55:66");
		shadowOf(info).setNetworkId(1);
		shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/** WifiConfigActivity once it has read the SSID from the network broadcast. */
	public static ActivityController<WifiConfigActivity> openWifiConfig(Intent intent) {
		ActivityController<WifiConfigActivity> controller = Robolectric.buildActivity(WifiConfigActivity.class, intent).setup();
		// The broadcast makes the screen read the connection info set by connectWifi; the wait
		// covers that step.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		waitFor("the SSID", () -> controller.get().ssid.equals("HomeNet"));
		return controller;
	}

	public static String hex(byte[] bytes) {
		StringBuilder text = new StringBuilder();
		for (byte b : bytes) {
			// %02X formats a negative byte as unsigned, so -1 gives FF and each byte is always two
			// upper-case digits.
			text.append(String.format("%02X", b));
		}
		return text.toString();
	}

	public static void idleFor(long millis) {
		// Runs everything due within millis on the paused main looper, moving its clock forward; 0
		// runs only what is due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The statics a test leaves behind: Bluetooth's device list and state, MyApp's link. */
	public static void reset() {
		// MyApp is shut down only when an instance exists.
		if (MyApp.getInstance() != null) {
			MyApp.getInstance().shutdown();
		}
		MyApp.online4gIds.clear();
		MyApp.uiHandler = null;
		BluetoothRevThread.devices.clear();
		BluetoothRevThread.foundAddresses.clear();
		BluetoothRevThread.adapter = null;
		BluetoothRevThread.callbackHandler = null;
		// Bluetooth receive state goes back to idle: no command, no length, not receiving and no
		// pending address.
		BluetoothRevThread.currentCommand = 0;
		BluetoothRevThread.receivedLength = 0;
		BluetoothRevThread.tempLength = 0;
		BluetoothRevThread.receiving = false;
		BluetoothRevThread.pendingAddr = "";
	}
}
