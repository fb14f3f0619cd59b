/*
 * Drives the Bluetooth jobs end to end under Robolectric. A DoorController holds the door's state
 * and a BleDoor presents it over BLE as MAC, while the tests click through the real screens and
 * then check the door and the stored preferences. Each test prepares the door by passing frames to
 * door.handle, stores it in slot 0, waits for BluetoothRevThread to connect, and then acts.
 * TestSupport.reset clears the shared state after each test.
 */
package com.echo.smartdoor;

import static com.echo.smartdoor.TestSupport.open;
import static com.echo.smartdoor.TestSupport.prefs;
import static com.echo.smartdoor.TestSupport.storeDoor;
import static com.echo.smartdoor.TestSupport.waitFor;
import static com.echo.smartdoor.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

import doorstub.BleDoor;
import doorstub.DoorController;

/** The Bluetooth jobs, through the screens, against the door stand-in's BLE front. */
@RunWith(RobolectricTestRunner.class)
public class BleDoorsTest {
	static final String MAC = "C8:FD:19:4A:2B:3C";
	static final int ID = 0x2345;

	Application app = RuntimeEnvironment.getApplication();
	/**
	 * ID is the door's id; the bind test expects it back in "id0".
	 */
	DoorController door = new DoorController(ID);
	BleDoor bleDoor;

	@Before
	public void setUp() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		bleDoor = new BleDoor(app, door, MAC);
		// Robolectric creates no service that an activity starts.
		Robolectric.buildService(BluetoothRevThread.class).create();
	}

	@After
	public void tearDown() {
		TestSupport.reset();
	}

	/** Stores the door as slot 0 and waits until the service has connected to it. */
	private void storeAndConnect(boolean manager, int card) {
		storeDoor(0, "Hall", manager, ID, "", "", card);
		prefs().edit().putString("ble0", MAC).commit();
		advertise();
		// Connected means the service lists exactly one device whose "notify" entry is true.
		waitFor("the connection", () -> BluetoothRevThread.devices.size() == 1
				&& (Boolean) BluetoothRevThread.devices.get(0).get("notify"));
	}

	/** A screen's onResume stops the scan and restarts it 500 ms later. */
	private void advertise() {
		TestSupport.idleFor(600);
		bleDoor.advertise();
		TestSupport.idleFor(0);
	}

	/** AddActivity for a new door, the advertised door picked in BtListActivity, Manager with the password. */
	private AddActivity pickAdvertisedDoor(String password) {
		ActivityController<AddActivity> add = Robolectric.buildActivity(AddActivity.class,
				new Intent().putExtra("index", 0)).setup();
		AddActivity addActivity = add.get();
		// The scan button starts BtListActivity; the test builds that activity from the started
		// intent and later hands its result back by hand.
		addActivity.OnScanBtClicked(null);
		Intent pick = shadowOf(addActivity).getNextStartedActivity();
		BtListActivity btList = Robolectric.buildActivity(BtListActivity.class, pick).setup().get();
		advertise();
		shadowOf(btList.listView).populateItems();
		assertEquals(1, btList.listView.getAdapter().getCount());
		assertEquals("HX-BO3-2B3C", ((TextView) btList.listView.getChildAt(0).findViewById(R.id.light_item_name)).getText().toString());
		btList.listView.performItemClick(null, 0, 0);
		btList.OnDoneClicked(null);
		// The result goes back to AddActivity with BtListActivity's result code and no data.
		shadowOf(addActivity).receiveResult(pick, shadowOf(btList).getResultCode(), null);

		addActivity.nameEdit.setText("Hall");
		addActivity.OnManagerClicked(null);
		addActivity.passwordEdit.setText(password);
		add.pause().resume();
		addActivity.OnAddClicked(addActivity.addButton);
		return addActivity;
	}

	@Test
	public void picksAdvertisedDoorAndBindsItAsManager() {
		// The door accepts 88888888 here, while the next test binds with 12121212 and is refused.
		AddActivity addActivity = pickAdvertisedDoor("88888888");
		waitFor("the bind", addActivity::isFinishing);

		assertEquals(1, prefs().getInt("count", 0));
		assertEquals(ID, prefs().getInt("id0", 0));
		assertEquals(MAC, prefs().getString("ble0", ""));
		assertTrue(prefs().getBoolean("ismanager0", false));
	}

	@Test
	public void bindWithWrongPasswordSaysSoAndStoresNothing() {
		AddActivity addActivity = pickAdvertisedDoor("12121212");
		waitForToast(app.getString(R.string.bind_fail));
		assertFalse(addActivity.isFinishing());
		assertEquals(0, prefs().getInt("count", 0));
		// Nothing is written for slot 0, not even its id.
		assertFalse(prefs().contains("id0"));
	}

	@Test
	public void opensDoorOverBluetooth() {
		// Card 555 is put on the door first through a 0x50 frame, so the user stored with card 555
		// may open, and the open leaves one record.
		door.handle(DoorController.frame(0x50, ID, TestSupport.card(555)));
		storeAndConnect(false, 555);
		UserActivity user = open(UserActivity.class, 0);
		user.OnOpenDoorClicked1(null);
		waitForToast(app.getString(R.string.open_success));
		assertEquals(1, door.recordCount());
	}

	@Test
	public void addsCardAfterLoggingInWithTheStoredPassword() {
		// The 0xD6 frame changes the door's password from 88888888 to 12345678, the value then
		// stored under "password_"+ID. The card add can only succeed by logging in with the stored
		// password.
		door.handle(DoorController.frame(0xD6, ID, new byte[] { (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88, 0x12, 0x34, 0x56, 0x78 }));
		storeAndConnect(true, 0);
		prefs().edit().putString("password_" + ID, "12345678").commit();
		AddCardActivity screen = open(AddCardActivity.class, 0);
		screen.nameEdit.setText("Eve");
		screen.OnInputClicked(null);
		screen.cardText.setText("4321");
		screen.OnAddClicked(null);
		waitFor("the card", screen::isFinishing);
		// The typed number 4321 must be the only card the door ends up holding.
		assertEquals(Arrays.asList(4321), door.cardNumbers());
	}

	@Test
	public void readsRecordsOverBluetoothAndDeletesOneByItsCard() throws Exception {
		door.handle(DoorController.frame(0x50, ID, TestSupport.card(555)));
		// Two opens, of doors 1 and 2, with card bytes 2B 02 00 00, read low byte first as 0x022B
		// = 555, make the two records.
		door.handle(DoorController.frame(0x40, ID, new byte[] { 1, 0x2B, 0x02, 0, 0 }));
		door.handle(DoorController.frame(0x40, ID, new byte[] { 2, 0x2B, 0x02, 0, 0 }));
		storeAndConnect(true, 0);
		RecordListActivity screen = open(RecordListActivity.class, 0);
		ListView list = screen.findViewById(R.id.listview);
		screen.OnReadAllClicked(null);
		waitFor("the records", () -> list.getAdapter().getCount() == 2);
		waitFor("the saved records", () -> prefs().getInt("record_count" + ID, 0) == 2);

		// A row's delete reaches the screen as message 1 with the row in arg1.
		Field rows = RecordListActivity.class.getDeclaredField("progressHandler");
		rows.setAccessible(true);
		((Handler) rows.get(screen)).obtainMessage(1, 0, 0).sendToTarget();
		waitForToast(app.getString(R.string.delete_success));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, prefs().getInt("record_count" + ID, 0));
		assertTrue(door.cardNumbers().isEmpty());
	}

	@Test
	public void handsRouterWifiToTheDoorOverBluetoothInOnePacketOrMany() {
		TestSupport.connectWifi();
		storeAndConnect(true, 0);
		Intent intent = new Intent().putExtra("index", 0).putExtra("ble", MAC).putExtra("id", "99999999999");
		WifiConfigActivity screen = TestSupport.openWifiConfig(intent).get();
		screen.OnBleConfigWifiClicked(null);
		// 99999999999 is above Integer.MAX_VALUE, so the screen refuses the id with a toast.
		assertEquals(app.getString(R.string.enter_correct_device_id), ShadowToast.getTextOfLatestToast());

		// "HomeNet" and "x" make a frame of 20 bytes, one packet.
		intent.putExtra("id", String.valueOf(ID));
		screen = TestSupport.openWifiConfig(intent).get();
		screen.passwordEdit.setText("x");
		screen.OnBleConfigWifiClicked(null);
		waitFor("message 45", screen::isFinishing);
		assertEquals("HomeNet", door.ssid);
		assertEquals("x", door.wifiPassword);

		// Two letters take two bytes each in UTF-8.
		screen = TestSupport.openWifiConfig(intent).get();
		// "Grüße-pass" has 10 characters but 12 UTF-8 bytes, so the frame is longer than in the
		// first case and must still reach the door whole.
		screen.passwordEdit.setText("Grüße-pass");
		screen.OnBleConfigWifiClicked(null);
		waitFor("message 45", screen::isFinishing);
		assertEquals("Grüße-pass", door.wifiPassword);
	}

	@Test
	public void mainListShowsBluetoothIconOnceTheStoredDoorIsConnected() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		storeAndConnect(true, 0);
		main.loadNames();
		shadowOf(main.listView).populateItems();
		View row = main.listView.getChildAt(0);
		// Only the Bluetooth icon shows: the door is connected over BLE, and storeDoor was given
		// empty strings for the other two link fields.
		assertEquals(View.VISIBLE, row.findViewById(R.id.btImg).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.wifiImg).getVisibility());
	}
}
