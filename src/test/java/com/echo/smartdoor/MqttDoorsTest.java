/*
 * Drives the app's screens through Robolectric against a DoorController that MqttDoor puts on the
 * same MQTT broker MyApp uses. The tests cover binding, opening, password, card, app-user, record,
 * setting, reset and link-status jobs, over Wi-Fi (stored MAC) or 4G (stored hex id). Each test
 * seeds SharedPreferences with storeDoor or feeds raw frames to the door, opens a screen and calls
 * its click handlers. It then runs the main looper with waitFor or waitForToast, because answers
 * arrive on the broker's thread. The asserts read the same DoorController that answers the app, so
 * its state shows what the app really sent.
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

import android.content.Intent;
import android.os.Message;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import doorstub.DoorController;
import doorstub.MqttDoor;

/** The Wi-Fi and 4G jobs, through the screens, against the door stand-in on the local broker. */
@RunWith(RobolectricTestRunner.class)
public class MqttDoorsTest {
	/**
	 * The MAC that MqttDoor announces; a slot whose wifiN holds it is reached over Wi-Fi.
	 */
	static final String MAC = "A4:CF:12:00:3B:01";
	static final int ID = 0x1234;
	/**
	 * ID as eight hex digits, 0x1234 giving 00001234; a slot whose id_hexN holds it is reached
	 * over 4G.
	 */
	static final String ID_HEX = "00001234";

	/**
	 * Shared by mqttDoor and the asserts, so the asserts see the state the app's requests left in
	 * the door.
	 */
	DoorController door;
	MqttDoor mqttDoor;

	@Before
	public void setUp() throws Exception {
		// Order matters here: the test door starts only after MyApp's client reports that it is
		// connected.
		TestSupport.waitForBroker();
		door = new DoorController(ID);
		mqttDoor = new MqttDoor(MyApp.DEFAULT_SERVER, MAC, door);
		mqttDoor.start();
	}

	@After
	public void tearDown() {
		// The test door stops before reset shuts down MyApp's link and clears the statics.
		mqttDoor.stop();
		TestSupport.reset();
	}

	/**
	 * Resolves a string resource, so each assert compares against the same text the app puts in
	 * its toasts.
	 */
	static String text(int id) {
		return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void bindsManagerDoorPickedFromAnnouncedWifi() {
		// Slot 0 holds no door yet; Scan Wi-Fi starts WifiListActivity, whose intent is picked up
		// below.
		ActivityController<AddActivity> add = Robolectric.buildActivity(AddActivity.class,
				new Intent().putExtra("index", 0)).setup();
		AddActivity addActivity = add.get();
		addActivity.OnScanWifiClicked(null);
		Intent pick = shadowOf(addActivity).getNextStartedActivity();
		WifiListActivity wifiList = Robolectric.buildActivity(WifiListActivity.class, pick).setup().get();
		// The list fills from the broker's thread, so the looper runs until the test door's MAC
		// shows up.
		waitFor("the announced MAC", () -> wifiList.wifiList.contains(MAC));
		wifiList.listView.performItemClick(null, wifiList.wifiList.indexOf(MAC), 0);
		wifiList.OnDoneClicked(null);
		assertTrue(wifiList.isFinishing());
		// Robolectric does not pass results between activities on its own, so the picker's result
		// code is delivered by hand, with no data.
		shadowOf(addActivity).receiveResult(pick, shadowOf(wifiList).getResultCode(), null);

		addActivity.nameEdit.setText("Office");
		addActivity.OnManagerClicked(null);
		addActivity.passwordEdit.setText("88888888");
		// Resumed again, as the screen would be on return from the picker, before Add is tapped.
		add.resume();
		// 88888888 is the test door's password, so the bind succeeds; waiting on isFinishing
		// covers the whole round trip.
		addActivity.OnAddClicked(addActivity.addButton);
		waitFor("the bind", addActivity::isFinishing);

		assertEquals(text(R.string.bind_success), ShadowToast.getTextOfLatestToast());
		// The bind fills slot 0 (count 1, id0, ismanager0, wifi0) and also keeps the password
		// under password_ plus the door id.
		assertEquals(1, prefs().getInt("count", 0));
		assertEquals(ID, prefs().getInt("id0", 0));
		assertTrue(prefs().getBoolean("ismanager0", false));
		assertEquals(MAC, prefs().getString("wifi0", ""));
		assertEquals("88888888", prefs().getString("password_" + ID, ""));
	}

	@Test
	public void bindWithWrongPasswordFailsAndStoresNothing() {
		// No Wi-Fi is picked: the id is typed and the 4G box is checked, so the bind goes over 4G.
		AddActivity addActivity = open(AddActivity.class, 0);
		addActivity.nameEdit.setText("Office");
		addActivity.OnManagerClicked(null);
		addActivity.idEdit.setText(String.valueOf(ID));
		// 12345678 differs from the door's password, which the password test shows starts as
		// 88888888.
		addActivity.passwordEdit.setText("12345678");
		addActivity.g4CheckBox.setChecked(true);
		addActivity.OnAddClicked(addActivity.addButton);
		waitForToast(text(R.string.bind_fail));
		// On failure the screen stays open and no slot is added.
		assertFalse(addActivity.isFinishing());
		assertEquals(0, prefs().getInt("count", 0));
	}

	@Test
	public void opensDoorsOneAndTwoOver4g() {
		// Puts card 777 on the door; the frame body is laid out as TestSupport.card builds it.
		door.handle(DoorController.frame(0x50, ID, TestSupport.card(777)));
		// A user slot (not a manager) with only the 4G id and card0 set to 777, the card the door
		// now knows.
		storeDoor(0, "Gate", false, ID, "", ID_HEX, 777);
		UserActivity user = open(UserActivity.class, 0);
		user.OnOpenDoorClicked1(null);
		waitForToast(text(R.string.open_success));
		// The opening is logged on the door as one record.
		assertEquals(1, door.recordCount());

		// Card 778 was never added. Changing card0 changes the result, so the screen reads the
		// card from storage on each tap, and door 2's request fails without adding a record.
		prefs().edit().putInt("card0", 778).commit();
		user.OnOpenDoorClicked2(null);
		waitForToast(text(R.string.open_fail));
		assertEquals(1, door.recordCount());
	}

	@Test
	public void changesPasswordOverWifiOnlyWithTheRightOldOne() {
		// Manager slot with only the MAC, so the change goes over Wi-Fi.
		storeDoor(0, "Office", true, ID, MAC, "", 0);
		DevicePasswordActivity screen = open(DevicePasswordActivity.class, 0);
		screen.oldPassEdit.setText("11111111");
		screen.newPassEdit.setText("24681357");
		screen.confirmPassEdit.setText("24681357");
		screen.OnSetClicked(null);
		// Wrong old password: the door refuses and keeps its starting 88888888.
		waitForToast(text(R.string.set_fail));
		assertEquals("88888888", door.passwordText());

		screen.oldPassEdit.setText("88888888");
		screen.OnSetClicked(null);
		waitForToast(text(R.string.set_success));
		assertEquals("24681357", door.passwordText());
		// On success both stored copies change: the slot's password0 and the per-door password_
		// key.
		assertEquals("24681357", prefs().getString("password0", ""));
		assertEquals("24681357", prefs().getString("password_" + ID, ""));
	}

	/** A reply as MyApp hands it to the screen in front, with result 0 and the door's id. */
	private static void reply(int what) {
		// The what code is the reply type; result 0 and the door id fill the bundle as a door
		// reply would.
		Message msg = MyApp.uiHandler.obtainMessage(what);
		msg.getData().putInt("result", 0);
		msg.getData().putInt("id", ID);
		msg.sendToTarget();
		// idleFor(0) runs the message at once without moving the clock, so the next assert sees
		// its effect.
		TestSupport.idleFor(0);
	}

	@Test
	public void repliesReachingALaterVisitThatAskedNothingChangeNothing() {
		storeDoor(0, "Office", true, ID, MAC, "", 0);
		// Both password keys are set to 12345678, so any write by a stray reply would show.
		prefs().edit().putString("password0", "12345678").putString("password_" + ID, "12345678").commit();
		open(DevicePasswordActivity.class, 0);
		// No request was made on this visit, so this reply and the next must leave the passwords
		// and the slot count alone.
		reply(46);
		// AddActivity for slot 1: a bind reply here must not store a door, so count stays 1.
		open(AddActivity.class, 1);
		reply(20);
		assertEquals("12345678", prefs().getString("password0", ""));
		assertEquals("12345678", prefs().getString("password_" + ID, ""));
		assertEquals(1, prefs().getInt("count", 0));

		// On UserActivity and DeviceSettingActivity the test checks only the toast each reply
		// brings.
		open(UserActivity.class, 0);
		reply(30);
		assertEquals(text(R.string.open_success), ShadowToast.getTextOfLatestToast());
		open(DeviceSettingActivity.class, 0);
		reply(42);
		reply(47);
		assertEquals(text(R.string.set_success), ShadowToast.getTextOfLatestToast());
		reply(44);
		assertEquals(text(R.string.read_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cardsSyncAddTypedNfcAndReaderCardsAndDeleteOver4g() throws Exception {
		// The door starts with card 100, so the first sync finds exactly one card.
		door.handle(DoorController.frame(0x50, ID, TestSupport.card(100)));
		storeDoor(0, "Gate", true, ID, "", ID_HEX, 0);
		// Built by hand rather than with open, so the controller can resume it after the add
		// screens are done.
		ActivityController<CardListActivity> controller = Robolectric.buildActivity(CardListActivity.class,
				new Intent().putExtra("index", 0)).setup();
		CardListActivity list = controller.get();
		// The list syncs over 4G when it opens; the wait ends when the door's one card is shown.
		waitFor("the synced list", () -> list.visibleCards.size() == 1);

		list.OnAddClicked(null);
		Intent started = shadowOf(list).getNextStartedActivity();
		AddCardActivity typed = Robolectric.buildActivity(AddCardActivity.class, started).setup().get();
		typed.nameEdit.setText("Anna");
		// Typed mode: the number in cardText is the card added.
		typed.OnInputClicked(null);
		typed.cardText.setText("200");
		typed.OnAddClicked(null);
		waitFor("the typed card", typed::isFinishing);
		assertEquals("Anna", prefs().getString("name_200", ""));

		// A second add screen for the same slot, this time fed an NFC tag.
		AddCardActivity nfc = open(AddCardActivity.class, 0);
		// A tag arrives through onNewIntent with EXTRA_TAG; mfcText then shows the number the
		// screen reads from the tag id.
		nfc.onNewIntent(new Intent().putExtra(android.nfc.NfcAdapter.EXTRA_TAG,
				android.nfc.Tag.createMockTag(new byte[] { 0x04, (byte) 0xA1, 0x2B, 0x11 }, new int[] { 1 }, new android.os.Bundle[] { new android.os.Bundle() }, 0L)));
		assertEquals("2859268", nfc.mfcText.getText().toString());
		nfc.nameEdit.setText("Ben");
		// With this choice the tag's number is the card sent, as the door's card list below shows.
		nfc.OnMFCClicked(null);
		nfc.OnAddClicked(null);
		waitFor("the NFC card", nfc::isFinishing);

		// The door's reader holds card 300; with no typed or NFC choice, Add takes the card from
		// the reader.
		door.presentCard(300);
		AddCardActivity reader = open(AddCardActivity.class, 0);
		reader.nameEdit.setText("Cleo");
		reader.OnAddClicked(null);
		waitFor("the reader's card", reader::isFinishing);
		assertEquals("Cleo", prefs().getString("name_300", ""));
		// The cards sit on the door in the order they were added.
		assertEquals(Arrays.asList(100, 200, 2859268, 300), door.cardNumbers());

		// Result code 1 from the add screen, then resume, makes the list sync again and find four
		// cards.
		shadowOf(list).receiveResult(started, 1, null);
		controller.resume();
		waitFor("the four cards", () -> list.visibleCards.size() == 4);
		ListView view = list.listView;
		// Robolectric does not lay out list rows, so populateItems builds them before a row's
		// button is looked up.
		shadowOf(view).populateItems();
		// Row 1 is card 200, second in the door's order.
		view.getChildAt(1).findViewById(R.id.delBtn).performClick();
		waitForToast(text(R.string.delete_success));
		assertEquals(Arrays.asList(100, 2859268, 300), door.cardNumbers());
		assertEquals(3, list.visibleCards.size());
		// The card count cached per door id follows the delete.
		assertEquals(3, prefs().getInt("card_count" + ID, 0));
	}

	@Test
	public void addsListsAndDeletesAppUserOverWifi() {
		// Manager slot with only the MAC, so every request here goes over Wi-Fi.
		storeDoor(0, "Office", true, ID, MAC, "", 0);
		ActivityController<AppListActivity> controller = Robolectric.buildActivity(AppListActivity.class,
				new Intent().putExtra("index", 0)).setup();
		AppListActivity list = controller.get();
		list.OnAddClicked(null);
		Intent started = shadowOf(list).getNextStartedActivity();
		AddAppActivity add = Robolectric.buildActivity(AddAppActivity.class, started).setup().get();
		// AddAppActivity proposes a user id in cardText; the door keeps the app user as a card
		// with that number.
		int userId = Integer.parseInt(add.cardText.getText().toString());
		add.nameEdit.setText("Dora");
		add.OnAddClicked(null);
		waitFor("the app user", add::isFinishing);
		assertEquals(Arrays.asList(userId), door.cardNumbers());

		// The same result-and-resume step as the card list, so this list reloads with the new
		// user.
		shadowOf(list).receiveResult(started, 1, null);
		controller.resume();
		waitFor("the listed user", () -> list.users.size() == 1);
		shadowOf(list.listView).populateItems();
		// The row shows the name given on the add screen.
		assertEquals("Dora", ((android.widget.TextView) list.listView.getChildAt(0).findViewById(R.id.tv_device_name)).getText().toString());
		list.listView.getChildAt(0).findViewById(R.id.delBtn).performClick();
		waitForToast(text(R.string.delete_success));
		assertTrue(door.cardNumbers().isEmpty());
		assertEquals(0, list.users.size());
	}

	@Test
	public void readsLatestThenAllRecordsOver4g() {
		// A card first, then 14 frames of one type, each adding one record to the door.
		door.handle(DoorController.frame(0x50, ID, TestSupport.card(777)));
		for (int i = 0; i < 14; i++) {
			door.handle(DoorController.frame(0x40, ID, new byte[] { 1, 0x09, 0x03, 0, 0 }));
		}
		storeDoor(0, "Gate", true, ID, "", ID_HEX, 0);
		RecordListActivity screen = open(RecordListActivity.class, 0);
		ListView view = screen.findViewById(R.id.listview);
		// Read brings only the latest records: 12 of the 14.
		screen.OnReadClicked(null);
		waitFor("the latest records", () -> view.getAdapter().getCount() == 12);
		// Moves the looper clock 2.1 s so that messages posted with a delay run before the cached
		// record count is read.
		TestSupport.idleFor(2100);
		assertEquals(12, prefs().getInt("record_count" + ID, 0));

		// Read all then brings every record, and the cached count becomes 14.
		screen.OnReadAllClicked(null);
		waitFor("all records", () -> view.getAdapter().getCount() == 14);
		TestSupport.idleFor(2100);
		assertEquals(14, prefs().getInt("record_count" + ID, 0));
	}

	@Test
	public void writesReadsDoorSettingAndSetsSuperPasswordsOver4g() {
		// Manager slot with only the hex id, so requests go over 4G.
		storeDoor(0, "Gate", true, ID, "", ID_HEX, 0);
		DeviceSettingActivity screen = open(DeviceSettingActivity.class, 0);
		// Door 2 with the close option; the asserts show the door keeps door 2 at index 1 and this
		// option as type 2.
		screen.OnDoorRadioClicked2(null);
		screen.OnCloseRadioClicked(null);
		// An empty delay is refused at once with a toast and no request, so the assert needs no
		// wait.
		screen.delayEdit.setText("");
		screen.OnAddClicked(null);
		assertEquals(text(R.string.enter_correct_delay), ShadowToast.getTextOfLatestToast());
		screen.delayEdit.setText("200");
		screen.OnAddClicked(null);
		waitForToast(text(R.string.set_success));
		assertEquals(2, door.doorType[1]);
		assertEquals(200, door.doorDelay[1]);

		// Clears door 2's cached type and delay, so Read must fill the screen from the door's
		// answer.
		prefs().edit().remove("type2_" + ID).remove("delay2_" + ID).commit();
		screen.OnDoorRadioClicked2(null);
		// Clears earlier toasts so that only a toast from this step can end the wait.
		ShadowToast.reset();
		screen.OnReadClicked(null);
		waitForToast(text(R.string.read_success));
		assertEquals("200", screen.delayEdit.getText().toString());
		assertTrue(screen.closeRadio.isChecked());

		screen.password1Edit.setText("123456");
		screen.password3Edit.setText("654321");
		ShadowToast.reset();
		screen.OnSetPasswordClicked(null);
		waitForToast(text(R.string.set_success));
		// Passwords 1 and 3 are set and 2 and 4 left blank. Each six-digit slot is sent as its
		// digits (123456 as bytes 12 34 56), and a blank slot as 000000.
		assertEquals("123456000000654321000000", TestSupport.hex(door.superPasswords(2)));
		// Only the passwords that were set are cached, keyed by slot, door and door id.
		assertEquals("654321", prefs().getString("super3_door2_" + ID, ""));
	}

	@Test
	public void doorScreenSyncsTheClockAndResetBringsDoorToFactoryClearingOnlyItsCache() {
		// The door's clock is one hour, 3,600,000 ms, ahead of the phone.
		door.clockOffsetMillis = 3_600_000;
		door.handle(DoorController.frame(0xD6, ID, new byte[] { (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88, 0x12, 0x34, 0x56, 0x78 }));
		door.handle(DoorController.frame(0x50, ID, TestSupport.card(100)));
		storeDoor(0, "Office", true, ID, MAC, "", 0);
		// A second slot for another door id, 99, with its own cached values, which reset must
		// leave alone.
		storeDoor(1, "Other", true, 99, "", "", 0);
		prefs().edit().putString("password0", "12345678").putString("password_" + ID, "12345678")
				.putInt("card_count" + ID, 1).putInt("record_count" + ID, 4).putInt("delay1_" + ID, 9)
				.putString("super1_door1_" + ID, "111111")
				.putString("password1", "87654321").putString("password_99", "87654321")
				.putInt("card_count99", 2).putInt("delay1_99", 7).commit();
		DoorActivity screen = open(DoorActivity.class, 0);
		// Opening the door screen sets the door's clock; being within a minute of the phone counts
		// as synced.
		waitFor("the clock sync", () -> Math.abs(door.clockOffsetMillis) < 60_000);
		screen.OnResetClicked(null);
		// Reset asks for confirmation first; the positive button sends it.
		android.app.AlertDialog confirm = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast(text(R.string.reset_success));

		// The door is back to factory state: default password and no cards.
		assertEquals("88888888", door.passwordText());
		assertTrue(door.cardNumbers().isEmpty());
		assertEquals("88888888", prefs().getString("password0", ""));
		assertEquals("88888888", prefs().getString("password_" + ID, ""));
		// The -1 and null defaults make these asserts fail if the keys were removed; reset writes
		// values instead: counts 0, delay 3 and an empty super password.
		assertEquals(0, prefs().getInt("card_count" + ID, -1));
		assertEquals(0, prefs().getInt("record_count" + ID, -1));
		assertEquals(3, prefs().getInt("delay1_" + ID, -1));
		assertEquals("", prefs().getString("super1_door1_" + ID, null));
		// Slot 1 and door 99's keys are untouched.
		assertEquals("87654321", prefs().getString("password1", ""));
		assertEquals("87654321", prefs().getString("password_99", ""));
		assertEquals(2, prefs().getInt("card_count99", 0));
		assertEquals(7, prefs().getInt("delay1_99", 0));
	}

	@Test
	public void mainListShowsWifiAnd4gIconsOnceTheDoorSpeaks() {
		storeDoor(0, "Office", true, ID, MAC, "", 0);
		// Both slots name the same door id, one by MAC only and one by hex id only, so each row
		// should show just its own link.
		storeDoor(1, "Gate", true, ID, "", ID_HEX, 0);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = main.listView;
		shadowOf(list).populateItems();
		// Before any topic is heard, the 4G icon is hidden.
		assertEquals(android.view.View.GONE, list.getChildAt(1).findViewById(R.id.g4Img).getVisibility());

		// The stored doors' topics are heard from the next connection on.
		MyApp.getInstance().subscribeAll();
		// Wi-Fi presence is kept per MAC on the instance, 4G presence per hex id in a static set.
		waitFor("both links", () -> MyApp.getInstance().onlineMacs.contains(MAC) && MyApp.online4gIds.contains(ID_HEX));
		// Rows are built again to pick up the new link state.
		shadowOf(list).populateItems();
		assertEquals(android.view.View.VISIBLE, list.getChildAt(0).findViewById(R.id.wifiImg).getVisibility());
		assertEquals(android.view.View.GONE, list.getChildAt(0).findViewById(R.id.g4Img).getVisibility());
		assertEquals(android.view.View.VISIBLE, list.getChildAt(1).findViewById(R.id.g4Img).getVisibility());
		assertEquals(android.view.View.GONE, list.getChildAt(1).findViewById(R.id.wifiImg).getVisibility());
	}
}
