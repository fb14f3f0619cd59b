/*
 * Checks the door list screen and AddActivity under Robolectric against the "cookie" preferences.
 * Adding a door writes the slot fields, the list shows each name with its role, and delete and
 * edit act on a single row. TestSupport.reset clears the shared state after each test.
 */
package com.echo.smartdoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@After
	public void tearDown() {
		TestSupport.reset();
	}

	private static String rowName(ListView list, int position) {
		return ((TextView) list.getChildAt(position).findViewById(R.id.tv_device_name)).getText().toString();
	}

	@Test
	public void addsUserDoorWith4gThatTheListShowsAsUser() {
		SharedPreferences prefs = TestSupport.prefs();
		AddActivity add = TestSupport.open(AddActivity.class, 0);
		add.nameEdit.setText("Gate");
		add.OnUserClicked(null);
		add.idEdit.setText("4660");
		add.g4CheckBox.setChecked(true);
		add.OnAddClicked(add.addButton);
		// A 4G user door without a card is refused with a toast and nothing is stored; the second
		// click, with card 777, succeeds.
		assertEquals(add.getString(R.string.enter_virtual_card), ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		assertEquals(0, prefs.getInt("count", 0));

		add.cardEdit.setText("777");
		add.OnAddClicked(add.addButton);
		assertTrue(add.isFinishing());
		assertEquals(1, prefs.getInt("count", 0));
		assertEquals(4660, prefs.getInt("id0", 0));
		// 4660 is 0x1234, stored as eight upper-case hex digits for the 4G topics.
		assertEquals("00001234", prefs.getString("id_hex0", ""));
		assertEquals(777, prefs.getInt("card0", 0));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main.listView).populateItems();
		assertEquals("Gate(User)", rowName(main.listView, 0));
	}

	@Test
	public void deviceIdTooLargeForAnIntIsRefusedForUserAndManager() {
		AddActivity add = TestSupport.open(AddActivity.class, 0);
		add.nameEdit.setText("Gate");
		// 99999999999 exceeds Integer.MAX_VALUE (2147483647), so both roles refuse it and count
		// stays 0.
		add.idEdit.setText("99999999999");
		add.OnUserClicked(null);
		add.cardEdit.setText("777");
		add.OnAddClicked(add.addButton);
		assertEquals(add.getString(R.string.enter_correct_device_id), ShadowToast.getTextOfLatestToast());

		ShadowToast.reset();
		add.OnManagerClicked(null);
		add.passwordEdit.setText("88888888");
		add.OnAddClicked(add.addButton);
		assertEquals(add.getString(R.string.enter_correct_device_id), ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		assertEquals(0, TestSupport.prefs().getInt("count", 0));
	}

	@Test
	public void listShowsRolesDeletesAndEdits() {
		SharedPreferences prefs = TestSupport.prefs();
		prefs.edit().putInt("count", 3)
				.putString("name0", "Front").putBoolean("ismanager0", true).putInt("id0", 11).putString("password0", "11111111")
				.putString("name1", "Back").putBoolean("ismanager1", false).putInt("id1", 22).putInt("card1", 5)
				.putString("name2", "Side").putBoolean("ismanager2", true).putInt("id2", 33).putString("password2", "33333333")
				.commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.listview);
		shadowOf(list).populateItems();
		assertEquals("Front(Manager)", rowName(list, 0));
		assertEquals("Back(User)", rowName(list, 1));

		// Deleting row 0 moves the later slots down by one: Back's id 22 and card 5 become slot 0,
		// and Side's password becomes password1.
		list.getChildAt(0).findViewById(R.id.delBtn).performClick();
		TestSupport.idleFor(0);
		shadowOf(list).populateItems();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Back(User)", rowName(list, 0));
		assertEquals("Side(Manager)", rowName(list, 1));
		assertEquals(2, prefs.getInt("count", 0));
		assertEquals(22, prefs.getInt("id0", 0));
		assertEquals(5, prefs.getInt("card0", 0));
		assertEquals("33333333", prefs.getString("password1", ""));

		// Edit opens AddActivity with the row's slot passed as "index".
		list.getChildAt(0).findViewById(R.id.editBtn).performClick();
		TestSupport.idleFor(0);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(AddActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(0, started.getIntExtra("index", -1));
	}
}
