/*
 * Lists the doors saved in the "cookie" preferences, stored as a "count" key plus per-index keys
 * such as "name0", "ble0" and "ismanager0". Tapping a row opens DoorActivity for a manager entry
 * and UserActivity otherwise, passing the row position as the index. Adding and editing both go
 * through AddActivity with request code 1, after which names are reloaded, and deleting shifts
 * every later entry down one index. onCreate enables Bluetooth, requests location permission and
 * starts BluetoothRevThread. Each resume routes Bluetooth and MyApp callbacks to refreshHandler,
 * and the Back key asks for confirmation before shutting the app down.
 */
package com.echo.smartdoor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.ui.adapter.DeviceListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {
	public ListView listView;
	public DeviceListAdapter adapter;
	public BluetoothAdapter bluetoothAdapter;
	/**
	 * Door names in preference index order, so a list position equals the index of that door's
	 * keys.
	 */
	public List<String> names = new ArrayList<String>();
	
	public SharedPreferences prefs;

    /**
     * A new door gets index equal to the current count, which appends it after the existing
     * entries.
     */
    public void OnAddClicked(View v) {
    	Intent i = new Intent(this, AddActivity.class);
    	i.putExtra("index", prefs.getInt("count", 0));
        startActivityForResult(i, 1);
    }
    
    public final void confirmExit() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setMessage(getResources().getString(R.string.sure_to_exit));
		builder.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				MyApp.getInstance().shutdown();
				MainActivity.this.finish();
				// After MyApp is shut down and the activity finishes, System.exit ends the whole
				// process.
				System.exit(0);
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            confirmExit();
            // super is skipped, so Back shows only the exit dialog and its default action does not
            // run.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// 1 is the request code of the AddActivity launches and 166 is the location-settings
    	// launch.
    	if (requestCode == 1) {
    		loadNames();
    	} else if (requestCode == 166) {
    		BluetoothRevThread.stopScanning();
    	}
	}
    
    /**
     * Reads "count" names; a missing name becomes an empty string, and a count of 0 leaves the
     * list empty.
     */
    public final void loadNames() {
    	names.clear();
    	int count = prefs.getInt("count", 0);
    	
    	if (count > 0) {
	    	for (int i=0; i<count; i++) {
	    		names.add(prefs.getString("name" + i, ""));
	    	}
    	}
    	
		adapter.setDevices(names);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	
    	// 133 matches the permission request in onCreate; only the first entry, fine location, is
    	// checked.
    	if ((requestCode == 133) && (grantResults != null) && (grantResults.length > 0)) {
    		if(grantResults[0] == PackageManager.PERMISSION_GRANTED) { 
    			BluetoothRevThread.stopScanning();
    		}
    	}
	}
    
    /**
     * Returns true when either the GPS or the network provider is on. If LocationManager is null,
     * this counts as off, and the dialog then sends the user to location settings with request
     * code 166.
     */
    public final boolean checkGpsEnabled() {
		boolean opened = false;
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
		if (locationManager != null){
			boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	    	boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	        
	    	if (gps || network) {
	    		opened = true;
        	}       
		}
		
		if (!opened) {
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			builder.setMessage(getResources().getString(R.string.open_gps));
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Intent intent = new Intent();
					intent.setAction(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivityForResult(intent, 166);
				}
			});
			builder.create().show();
		}
		
		return opened;
	}
    
    /**
     * Message 1 redraws the list rows; other codes are ignored.
     */
    public Handler refreshHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			if (msg.what == 1) {
				adapter.notifyDataSetChanged();
			} 
		}
	};
	
    // what 1: delete the entry at arg1 and shift the later ones down; what 2: edit the entry at arg1
    public Handler entryHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// arg1 carries the position of the row the adapter acted on.
			int index = msg.arg1;
			
			if (msg.what == 1) {
				int count = prefs.getInt("count", 0);
				// An index at or past count is ignored.
				if (index < count) {
					if (index != (count - 1)) {
						// For example, with count 3, deleting index 0 copies entry 1 into 0 and
						// entry 2 into 1, then the code below blanks slot 2 and sets count to 2.
						for (int i=index; i<count-1; i++) {
							prefs.edit().putString("name"+i, prefs.getString("name" + (i + 1), "")).commit();
							prefs.edit().putInt("card"+i, prefs.getInt("card" + (i + 1), 0)).commit();
							prefs.edit().putInt("id"+i, prefs.getInt("id" + (i + 1), 0)).commit();
							prefs.edit().putString("ble"+i, prefs.getString("ble" + (i + 1), "")).commit();
							prefs.edit().putString("wifi"+i, prefs.getString("wifi" + (i + 1), "")).commit();
							prefs.edit().putString("id_hex"+i, prefs.getString("id_hex" + (i + 1), "")).commit();
							prefs.edit().putBoolean("ismanager"+i, prefs.getBoolean("ismanager" + (i + 1), false)).commit();
							prefs.edit().putString("password"+i, prefs.getString("password" + (i + 1), "")).commit();
						}
					}
					
					// Blanks six keys of the old last slot after its values have been copied down.
					prefs.edit().putString("name"+(count-1), "").commit();
					prefs.edit().putString("ble"+(count-1), "").commit();
					prefs.edit().putString("wifi"+(count-1), "").commit();
					prefs.edit().putString("id_hex"+(count-1), "").commit();
					prefs.edit().putInt("id"+(count-1), 0).commit();
					prefs.edit().putInt("card"+(count-1), 0).commit();
					// The count drops by one only after the keys are moved, and then the list is
					// rebuilt from the new keys.
					prefs.edit().putInt("count", count - 1).commit();
					
					loadNames();
				}
			} else if (msg.what == 2) {
				// Editing reopens AddActivity on the existing index; request code 1 reloads the
				// names on return.
				Intent i = new Intent(MainActivity.this, AddActivity.class);
				i.putExtra("index", index);
				startActivityForResult(i, 1);
			}
		}
	};
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		prefs = getSharedPreferences("cookie", MODE_PRIVATE); 
		
		listView = (ListView)findViewById(R.id.listview);
		adapter = new DeviceListAdapter(this);
		listView.setAdapter(adapter);
		adapter.setHandler(entryHandler);
		
		loadNames();
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent i;
				
				// The position is used directly as the preference index, which holds because
				// loadNames fills names in index order.
				if (prefs.getBoolean("ismanager" + position, false)) {
					i = new Intent(MainActivity.this, DoorActivity.class);
				} else {
					i = new Intent(MainActivity.this, UserActivity.class);
				}
				i.putExtra("index", position);
				startActivity(i);
			}
		});
		
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();
		// Turns Bluetooth on without a user prompt; a null adapter means the device has no
		// Bluetooth, and the step is skipped.
		if ( (bluetoothAdapter != null) && (!bluetoothAdapter.isEnabled()) ) {
			bluetoothAdapter.enable();
		}
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
	        // permitAll removes StrictMode penalties on this thread, so disk and network calls on
	        // the main thread are not flagged.
	        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	        StrictMode.setThreadPolicy(policy);
	    }
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = { 
            	Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
            };
            // On API 23 and later, location permission is requested at runtime, and the result
            // returns under code 133.
            requestPermissions(permissions, 133);       
        } 
		
		Intent service = new Intent(this, BluetoothRevThread.class);
        startService(service);
    }
	
    @Override
	public void onResume() { 
		super.onResume();
		
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		
		// Routes callbacks from both sources to this screen while it is in front.
		BluetoothRevThread.setCallbackHandler(refreshHandler);
		
		MyApp.getInstance().setUiHandler(refreshHandler);

		BluetoothRevThread.stopScanning();
		
		// The location check runs only on API 28 and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			checkGpsEnabled();
		}
	}
}
