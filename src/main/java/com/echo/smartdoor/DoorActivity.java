/*
 * Runs the management screen for one door, reading its Bluetooth address, Wi-Fi address, hex id,
 * device id and name from the "cookie" preferences under keys suffixed with the door index. The
 * buttons open sub-screens and pass on that same index, and the top layout is hidden unless the
 * door's "ismanager" flag is set. Both the time sync on creation and the factory reset pick one
 * transport: Bluetooth if the address is listed in BluetoothRevThread.devices with "notify" true,
 * otherwise Wi-Fi, otherwise the hex id. The reset reply comes back as message 43 on
 * resultHandler, which onResume installs on both BluetoothRevThread and MyApp.
 */
package com.echo.smartdoor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Screen for one door. Its index arrives in the "index" extra and suffixes the door's own preference
 * keys, so "ble2" and "password2" belong to door 2; the controller's cached state ("password_",
 * cards, records, delays, super passwords) is keyed by the device id.
 */
public class DoorActivity extends Activity {
	/**
	 * Suffix for this door's own preference keys; it is 0 when the "index" extra is missing.
	 */
	public int doorIndex;
	/**
	 * An empty string means no address of that kind is stored, and reset and queryStatus then skip
	 * that transport.
	 */
	public String bleAddress, wifiAddress, idHex;
	/**
	 * 0 when no id is stored; reset and queryStatus do nothing unless it is positive.
	 */
	public int deviceId;
	public TextView doorNameView;
	/**
	 * Shown only when reset actually sends a request, and dismissed when message 43 arrives.
	 */
	public ProgressDialog progressDialog;
	public LinearLayout topLayout;

	public SharedPreferences prefs;
	/**
	 * Only message 43 is handled; any other "what" value is ignored.
	 */
	public Handler resultHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch(msg.what) {
			// reset result
			case 43:
				progressDialog.dismiss();
				Bundle data = msg.getData();
				// Result 0 means success and 1 means failure; any other value only closes the
				// dialog.
				switch(data.getInt("result")) {
				case 0:
					// On success the cached copy of the controller state is set to its reset
					// values: zero cards and zero records, and 3 for each of the four delays.
					prefs.edit().putInt("card_count" + deviceId, 0).commit();
					prefs.edit().putInt("record_count" + deviceId, 0).commit();
					prefs.edit().putInt("delay1_" + deviceId, 3).commit();
					prefs.edit().putInt("delay2_" + deviceId, 3).commit();
					prefs.edit().putInt("delay3_" + deviceId, 3).commit();
					prefs.edit().putInt("delay4_" + deviceId, 3).commit();
					
					// The default password goes into both the door-indexed key and the
					// device-keyed key, so every screen reading either key sees the same value.
					prefs.edit().putString("password" + doorIndex, "88888888").commit();
					prefs.edit().putString("password_" + deviceId, "88888888").commit();
					// Clears the four super-password slots for each of the controller's four
					// doors, sixteen keys in all.
					prefs.edit().putString("super1_door1_" + deviceId, "").commit();
					prefs.edit().putString("super2_door1_" + deviceId, "").commit();
					prefs.edit().putString("super3_door1_" + deviceId, "").commit();
					prefs.edit().putString("super4_door1_" + deviceId, "").commit();
					prefs.edit().putString("super1_door2_" + deviceId, "").commit();
					prefs.edit().putString("super2_door2_" + deviceId, "").commit();
					prefs.edit().putString("super3_door2_" + deviceId, "").commit();
					prefs.edit().putString("super4_door2_" + deviceId, "").commit();
					prefs.edit().putString("super1_door3_" + deviceId, "").commit();
					prefs.edit().putString("super2_door3_" + deviceId, "").commit();
					prefs.edit().putString("super3_door3_" + deviceId, "").commit();
					prefs.edit().putString("super4_door3_" + deviceId, "").commit();
					prefs.edit().putString("super1_door4_" + deviceId, "").commit();
					prefs.edit().putString("super2_door4_" + deviceId, "").commit();
					prefs.edit().putString("super3_door4_" + deviceId, "").commit();
					prefs.edit().putString("super4_door4_" + deviceId, "").commit();
					Toast.makeText(DoorActivity.this, getResources().getString(R.string.reset_success), Toast.LENGTH_SHORT).show();
					
					break;
					
				case 1:
					Toast.makeText(DoorActivity.this, getResources().getString(R.string.reset_fail), Toast.LENGTH_SHORT).show();
					break;
				}	
				break;
			}
		}
	};
	
    public void OnBackClicked(View v) {
    	finish();
    }
    
    /**
     * Each navigation handler forwards doorIndex, so the next screen reads the same suffixed
     * preference keys.
     */
    public void OnDevicePasswordClicked(View v) {
    	Intent i = new Intent(this, DevicePasswordActivity.class);
    	i.putExtra("index", doorIndex);
    	startActivity(i);
    }
    
    public void OnAppUserClicked(View v) {
    	Intent i = new Intent(this, AppListActivity.class);
    	i.putExtra("index", doorIndex);
    	startActivity(i);
    }
    
    public void OnCardClicked(View v) {
    	Intent i = new Intent(this, CardListActivity.class);
    	i.putExtra("index", doorIndex);
    	startActivity(i);
    }
    
    public void OnRecordClicked(View v) {
    	Intent i = new Intent(this, RecordListActivity.class);
    	i.putExtra("index", doorIndex);
    	startActivity(i);
    }
    
    /**
     * The reset runs only after the user confirms; Cancel just closes the dialog.
     */
    public void OnResetClicked(View v) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(DoorActivity.this);
		builder.setMessage(getResources().getString(R.string.sure_to_reset));
		builder.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				reset();
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();	
    }
    
    public void OnDeviceSettingClicked(View v) {
    	Intent i = new Intent(this, DeviceSettingActivity.class);
    	i.putExtra("index", doorIndex);
    	startActivity(i);
    }
    
    /**
	 * 恢复出厂设置
	 */
	public final void reset() {
		boolean isOnline = false;

		if (deviceId > 0) {
			// A device list entry with a matching address but "notify" false does not count, and
			// the search goes on to later entries.
			if (BluetoothRevThread.devices.size() > 0) {
				for (int i=0; i<BluetoothRevThread.devices.size(); i++) {
					if (BluetoothRevThread.devices.get(i).get("addr").equals(bleAddress)) {
						if ((Boolean)BluetoothRevThread.devices.get(i).get("notify")) {
							isOnline = true;
							break;
						}
		        	}
		        }
		    }		
			if (isOnline) {
				// The dialog is indeterminate and cancelable, so the user can close it with Back
				// before any reply arrives.
				progressDialog = ProgressDialog.show(DoorActivity.this, getResources().getString(R.string.reseting), getResources().getString(R.string.wait), true, true);
				BluetoothRevThread.sendHandshake(bleAddress, deviceId);
				
			} else if (!wifiAddress.equals("")) {
				progressDialog = ProgressDialog.show(DoorActivity.this, getResources().getString(R.string.reseting), getResources().getString(R.string.wait), true, true);
				// Each path sends the request with the same deviceId; only the transport call
				// differs.
				MyApp.getInstance().sendKeyModeMac(wifiAddress, deviceId);
				
			} else if (!idHex.equals("")) {
				progressDialog = ProgressDialog.show(DoorActivity.this, getResources().getString(R.string.reseting), getResources().getString(R.string.wait), true, true);
				MyApp.getInstance().sendKeyMode4G(idHex, deviceId);
				
			} else {
				// With no transport no dialog is shown, so nothing waits for message 43.
				Toast.makeText(DoorActivity.this, getResources().getString(R.string.no_device), Toast.LENGTH_SHORT).show();
			}	
		}
	}
	
	/**
	 * Uses the same transport choice as reset but sends a time sync, shows no dialog, and does
	 * nothing when no transport is stored.
	 */
	public final void queryStatus() {
		boolean isOnline = false;
				
		if (deviceId > 0) {
			if (BluetoothRevThread.devices.size() > 0) {
				for (int i=0; i<BluetoothRevThread.devices.size(); i++) {
					if (BluetoothRevThread.devices.get(i).get("addr").equals(bleAddress)) {
						if ((Boolean)BluetoothRevThread.devices.get(i).get("notify")) {
							isOnline = true;
							break;
						}
		        	}
		        }
		    }		
			if (isOnline) {
				BluetoothRevThread.syncTime(bleAddress, deviceId);
			} else if (!wifiAddress.equals("")) {
				MyApp.getInstance().sendSyncTimeMac(wifiAddress, deviceId);
			} else if (!idHex.equals("")) {
				MyApp.getInstance().sendSyncTime4G(idHex, deviceId);
			}
		}
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_door);
		topLayout = (LinearLayout)findViewById(R.id.top_layout);
		doorNameView = (TextView)findViewById(R.id.doorName);
		
		// The same preference file that MainActivity writes the per-index door entries into.
		prefs = getSharedPreferences("cookie", MODE_PRIVATE); 
		
		Intent intent = getIntent();
		doorIndex = intent.getIntExtra("index", 0);
		
		// Non-manager doors lose the top layout; the rest of the screen stays.
		if (!prefs.getBoolean("ismanager" + doorIndex, false)) {
			topLayout.setVisibility(View.GONE);
		}
		
		bleAddress = prefs.getString("ble" + doorIndex, "");
		wifiAddress = prefs.getString("wifi" + doorIndex, "");
		idHex = prefs.getString("id_hex" + doorIndex, "");
		deviceId = prefs.getInt("id" + doorIndex, 0);
		doorNameView.setText(prefs.getString("name" + doorIndex, ""));
		
		// Runs once per creation, before onResume installs resultHandler.
		queryStatus();
    }
	
	@Override
	public void onResume() { 
		super.onResume();
		
		// Set again on every resume because other screens install their own handlers in their
		// onResume, so replies go to whichever screen resumed last.
		BluetoothRevThread.setCallbackHandler(resultHandler);
		BluetoothRevThread.stopScanning();
		
		MyApp.getInstance().setUiHandler(resultHandler);
	}
	
}
