/*
 * Shows the non-empty entries of MyApp's macList as a selectable list. The chosen entry is saved
 * in the "cookie" preferences under "wifi" followed by the device index. The index, Bluetooth
 * address and device id come from the starting intent and are passed on to WifiConfigActivity.
 * While the screen exists, MyApp can post message 2 to refresh the list.
 */
package com.echo.smartdoor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import app.ui.adapter.LightSelectAdapter;

import java.util.ArrayList;
import java.util.List;

public class WifiListActivity extends Activity {
	public SharedPreferences prefs;
	/**
	 * selectedWifi stays empty until a row is tapped. savedWifi is the value already stored for
	 * this index.
	 */
	public String selectedWifi = "", savedWifi = "";
	/**
	 * Device slot from the starting intent, 0 when absent; it forms the preference key.
	 */
	public int index;
	public LightSelectAdapter adapter;
	public ListView listView;
	public List<String> wifiList = new ArrayList<String>();
	public String bleAddress = "";
	public String deviceId = "";
	/**
	 * Message 2 rebuilds the list from macList. This handler is handed to MyApp in onCreate and
	 * taken back in onDestroy.
	 */
	public Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2: {
				// Uses the same empty-string filter as onCreate, so the list and its positions
				// match what onItemClick reads.
				wifiList.clear();
				if (MyApp.getInstance().macList.size() > 0) {
					for (int i = 0; i < MyApp.getInstance().macList.size(); i++) {
						if (!MyApp.getInstance().macList.get(i).equals("")) {
							wifiList.add(MyApp.getInstance().macList.get(i));
						}
					}
				}
				adapter.notifyDataSetChanged();
				break;
			}
			default:
				break;
			}
		}
	};

	public void OnBackClicked(View v) {
		finish();
	}

	public void OnConfigWifiClicked(View v) {
		Intent i = new Intent(WifiListActivity.this, WifiConfigActivity.class);
		i.putExtra("index", index);
		i.putExtra("ble", bleAddress);
		i.putExtra("id", deviceId);
		// WifiConfigActivity reads "ble" and "id"; onActivityResult here only calls super.
		startActivityForResult(i, 1);
	}

	public void OnDoneClicked(View v) {
		if (!selectedWifi.equals("")) {
			// For index 2 the key is "wifi2"; commit writes the value before the screen finishes.
			prefs.edit().putString("wifi" + index, selectedWifi).commit();
			// Result 1 is set only on a change, for example saved "A" and selected "B". The same
			// choice leaves the default cancelled result.
			if (!savedWifi.equals(selectedWifi)) {
				setResult(1);
			}
			finish();
		} else {
			Toast.makeText(WifiListActivity.this,
					getResources().getString(R.string.select_device),
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_list);
		listView = (ListView) findViewById(R.id.listview);
		prefs = getSharedPreferences("cookie", MODE_PRIVATE);
		int deviceCount = prefs.getInt("count", 0);
		index = getIntent().getIntExtra("index", 0);
		// With count 3 and index 3 nothing is read, so savedWifi stays empty and any selection
		// counts as a change.
		if (index < deviceCount) {
			savedWifi = prefs.getString("wifi" + index, "");
		}
		bleAddress = getIntent().getStringExtra("ble");
		deviceId = getIntent().getStringExtra("id");
		if (MyApp.getInstance().macList.size() > 0) {
			for (int i = 0; i < MyApp.getInstance().macList.size(); i++) {
				if (!MyApp.getInstance().macList.get(i).equals("")) {
					wifiList.add(MyApp.getInstance().macList.get(i));
				}
			}
		}
		adapter = new LightSelectAdapter(WifiListActivity.this, wifiList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Records the tapped row's string and has the adapter mark it.
				selectedWifi = wifiList.get(position);
				adapter.setSelected(selectedWifi);
			}
		});
		MyApp.getInstance().setListHandler(updateHandler);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		MyApp.getInstance().setListHandler(null);
	}
}
