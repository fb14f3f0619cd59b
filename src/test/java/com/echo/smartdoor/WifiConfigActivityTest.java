/*
 * Tests WifiConfigActivity's SmartConfig run end to end: a SmartConfigDoor on loopback receives
 * the router's SSID and password and stores them in the shared DoorController, whose fields the
 * asserts read. Each test fakes the phone's Wi-Fi connection, or leaves it out, opens the screen
 * and then waits on the run's AsyncTask and its dialogs.
 */
package com.echo.smartdoor;

import static com.echo.smartdoor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import doorstub.DoorController;
import doorstub.SmartConfigDoor;

/** SmartConfig: the router's Wi-Fi handed to a new door over UDP on this machine. */
@RunWith(RobolectricTestRunner.class)
public class WifiConfigActivityTest {
	/**
	 * JUnit makes a new instance for each test, so each test gets a fresh door.
	 */
	DoorController door = new DoorController(0x1234);
	SmartConfigDoor smartConfigDoor = new SmartConfigDoor(door, "A4:CF:12:00:3B:01");
	Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		TestSupport.prefs().edit().putString("smartconfig_host", "127.0.0.1").commit();
		smartConfigDoor.start();
	}

	@After
	public void tearDown() {
		smartConfigDoor.stop();
		TestSupport.reset();
	}

	private static Intent screenIntent() {
		return new Intent().putExtra("index", 0).putExtra("ble", "").putExtra("id", "");
	}

	@Test
	public void sendsRouterWifiToTheDoorAndClosesOnceSuccessIsSeen() throws Exception {
		TestSupport.connectWifi();
		WifiConfigActivity screen = TestSupport.openWifiConfig(screenIntent()).get();

		screen.passwordEdit.setText("secret-pass");
		screen.OnConfigWifiClicked(null);
		WifiConfigActivity.ConfigTask run = screen.configTask;
		// alertDialog is set only once the run has the door's answer, so waiting for it covers the
		// round trip.
		waitFor("the door's answer", () -> run.alertDialog != null);
		AlertDialog dialog = run.alertDialog;
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.config_success), shadowOf(dialog).getMessage().toString());
		// The screen stays open while the success dialog shows; only the dialog's OK button closes
		// it.
		assertFalse(screen.isFinishing());
		assertEquals("HomeNet", door.ssid);
		assertEquals("secret-pass", door.wifiPassword);

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted before checking that the screen finishes.
		TestSupport.idleFor(0);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void leavingTheScreenStopsTheRunAndItsDialog() throws Exception {
		// With the door stopped the run gets no answer and keeps going until it is stopped.
		smartConfigDoor.stop();
		TestSupport.connectWifi();
		ActivityController<WifiConfigActivity> controller = TestSupport.openWifiConfig(screenIntent());
		WifiConfigActivity screen = controller.get();
		screen.OnConfigWifiClicked(null);
		WifiConfigActivity.ConfigTask run = screen.configTask;
		// A set run.task shows that the run has started.
		waitFor("the run", () -> run.task != null);

		// Taking the screen through destroy must dismiss the progress dialog and end the
		// AsyncTask.
		controller.pause().stop().destroy();
		assertFalse(run.progressDialog.isShowing());
		waitFor("the run to stop", () -> run.getStatus() == AsyncTask.Status.FINISHED);
	}

	@Test
	public void withoutWifiAsksToConnectAndSendsNothing() throws Exception {
		// connectWifi is not called, so the phone has no Wi-Fi connection.
		WifiConfigActivity screen = Robolectric.buildActivity(WifiConfigActivity.class, screenIntent()).setup().get();
		screen.passwordEdit.setText("secret-pass");
		screen.OnConfigWifiClicked(null);
		assertEquals(app.getString(R.string.connect_wifi), ShadowToast.getTextOfLatestToast());
		assertNull(screen.configTask);
		// Gives any packet sent 300 ms to reach smartConfigDoor before the test checks that none
		// did.
		Thread.sleep(300);
		assertNull(door.ssid);
		assertFalse(screen.isFinishing());
	}
}
