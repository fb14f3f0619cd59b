package com.echo.smartdoor;

import static org.junit.Assert.assertEquals;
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

		list.getChildAt(0).findViewById(R.id.editBtn).performClick();
		TestSupport.idleFor(0);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(AddActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(0, started.getIntExtra("index", -1));
	}
}
