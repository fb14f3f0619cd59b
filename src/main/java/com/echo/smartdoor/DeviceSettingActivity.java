/*
 * A settings screen for one stored door controller. For each door 1–4 it edits a mode (open, close
 * or online, stored as 1, 2 or 3), a delay of 1–255 and up to four six-character super passwords.
 * onCreate loads the device's Bluetooth address, Wi-Fi address, idHex and card id from the
 * "cookie" preferences, using keys that end with the intent's "index". Each action button picks
 * one route, in this order: BluetoothRevThread if a scanned device with that address has "notify"
 * set, then the Wi-Fi address, then idHex through MyApp. Replies reach handler, which onResume
 * registers, and confirmed values are cached under keys that join the door number and cardId.
 */
package com.echo.smartdoor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

public class DeviceSettingActivity extends Activity {
	/**
	 * Holds the device addresses and the per-door cache; for example, door 2's delay for card 57
	 * is stored under "delay2_57".
	 */
	public SharedPreferences prefs;
	public ProgressDialog progressDialog;
	/**
	 * cardId 0, the default when no "id" key exists, makes every send action show error_card. It
	 * is also the suffix of every per-door cache key.
	 */
	public int deviceIndex, cardId;
	/**
	 * An empty string means that route is not configured, so the send methods skip it.
	 */
	public String bleAddress, wifiAddress, idHex;
	
	/**
	 * password1Edit..password4Edit map one-to-one to the four super password slots of the selected
	 * door.
	 */
	public EditText delayEdit, password1Edit, password2Edit, password3Edit, password4Edit;
	/**
	 * The door radios are kept exclusive by hand: each OnDoorRadioClicked method sets all four.
	 * The send paths treat "none of doors 1–3 checked" as door 4.
	 */
	public RadioButton door1Radio, door2Radio, door3Radio, door4Radio;
	public RadioButton openRadio, closeRadio, onlineRadio;
	
	/**
	 * Only delegates; no request code is handled here.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_setting);
		
		// The views must be looked up before OnDoorRadioClicked1 runs below, because it writes
		// into them.
		delayEdit = (EditText)findViewById(R.id.delayEdit);
		password1Edit = (EditText)findViewById(R.id.passwordEdit1);
		password2Edit = (EditText)findViewById(R.id.passwordEdit2);
		password3Edit = (EditText)findViewById(R.id.passwordEdit3);
		password4Edit = (EditText)findViewById(R.id.passwordEdit4);
		door1Radio = (RadioButton)findViewById(R.id.doorRadio1);
		door2Radio = (RadioButton)findViewById(R.id.doorRadio2);
		door3Radio = (RadioButton)findViewById(R.id.doorRadio3);
		door4Radio = (RadioButton)findViewById(R.id.doorRadio4);
		openRadio = (RadioButton)findViewById(R.id.openRadio);
		closeRadio = (RadioButton)findViewById(R.id.closeRadio);
		onlineRadio = (RadioButton)findViewById(R.id.onlineRadio);
		
		prefs = getSharedPreferences("cookie", Activity.MODE_PRIVATE);
		prefs.getInt("count", 0);
		// A missing "index" extra selects device 0.
		deviceIndex = getIntent().getIntExtra("index", 0);
		bleAddress = prefs.getString("ble" + deviceIndex, "");
		wifiAddress = prefs.getString("wifi" + deviceIndex, "");
		idHex = prefs.getString("id_hex" + deviceIndex, "");
		cardId = prefs.getInt("id" + deviceIndex, 0);
		// Shows door 1's cached values. It must come after cardId is loaded, since the cache keys
		// include it. The view argument is unused, so null is passed.
		OnDoorRadioClicked1(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		BluetoothRevThread.setCallbackHandler(handler);
		BluetoothRevThread.stopScanning();
		MyApp.getInstance().setUiHandler(handler);
	}
	
	public void OnBackClicked(View view) {
		finish();
	}
	
	/**
	 * Validates the form, then sends the selected door's mode and delay over the first available
	 * route. The result arrives as message 42.
	 */
	public void OnAddClicked(View view) {
		prefs.getInt("count", 0);
		// The initial values are all overwritten below; door and type always take one of the radio
		// outcomes.
		int door = 1, type = 3, delay = 3;
		if(door1Radio.isChecked()) door = 1;
		else if(door2Radio.isChecked()) door = 2;
		else if(door3Radio.isChecked()) door = 3;
		else door = 4;
		if(openRadio.isChecked()) type = 1;
		else if(closeRadio.isChecked()) type = 2;
		else type = 3;
		// Text that is not a number parses to 0 and is then rejected. For example, "abc" gives 0
		// and the toast; "300" fails the range check; "5" passes and is sent as (byte)5.
		try {
			delay = Integer.parseInt(delayEdit.getText().toString());
		} catch (Exception e) {
			delay = 0;
		}
		// The range 1–255 fits an unsigned byte; 255 becomes (byte)-1, whose bit pattern is still
		// 0xFF.
		if(delay <=0 || delay>255) {
			Toast.makeText(this, getResources().getString(R.string.enter_correct_delay), Toast.LENGTH_LONG).show();
			return;
		}
		
		if(cardId > 0) {
			boolean bleDevice = false;
			// Bluetooth is used only when an entry in BluetoothRevThread.devices has an "addr"
			// equal to bleAddress and a true "notify"; an address that was scanned without notify
			// falls through to Wi-Fi.
			if(BluetoothRevThread.devices.size() > 0) {
				for(int j=0; j<BluetoothRevThread.devices.size(); j++) {
					if(((String) BluetoothRevThread.devices.get(j).get("addr")).equals(bleAddress)
							&& (Boolean) BluetoothRevThread.devices.get(j).get("notify")) {
						bleDevice = true;
						break;
					}
				}
			}
			if(bleDevice) {
				// The last two arguments make the dialog indeterminate and cancelable. It is
				// stored in progressDialog so handler can dismiss it when the reply arrives.
				progressDialog = ProgressDialog.show(this, getResources().getString(R.string.seting), getResources().getString(R.string.wait), true, true);
				BluetoothRevThread.setDeviceSetting(bleAddress, cardId, (byte)door, (byte)type, (byte)delay);
			} else if(!wifiAddress.equals("")) {
				progressDialog = ProgressDialog.show(this, getResources().getString(R.string.seting), getResources().getString(R.string.wait), true, true);
				MyApp.getInstance().sendDeviceSettingMacFull(wifiAddress, cardId, (byte)door, (byte)type, (byte)delay);
			} else if(!idHex.equals("")) {
				progressDialog = ProgressDialog.show(this, getResources().getString(R.string.seting), getResources().getString(R.string.wait), true, true);
				MyApp.getInstance().sendDeviceSetting4GFull(idHex, cardId, (byte)door, (byte)type, (byte)delay);
			} else
				Toast.makeText(this, getResources().getString(R.string.no_device), Toast.LENGTH_SHORT).show();
		} else
			Toast.makeText(this, getResources().getString(R.string.error_card), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Asks the device for the selected door's current setting over the same route order as
	 * OnAddClicked. Message 44 caches the result and refreshes the form.
	 */
	public void OnReadClicked(View view) {
		int door = 1;
		if(door1Radio.isChecked()) door = 1;
		else if(door2Radio.isChecked()) door = 2;
		else if(door3Radio.isChecked()) door = 3;
		else door = 4;

		if(cardId > 0) {
			boolean bleDevice = false;
			if(BluetoothRevThread.devices.size() > 0) {
				for(int j=0; j<BluetoothRevThread.devices.size(); j++) {
					if(((String) BluetoothRevThread.devices.get(j).get("addr")).equals(bleAddress)
							&& (Boolean) BluetoothRevThread.devices.get(j).get("notify")) {
						bleDevice = true;
						break;
					}
				}
			}
			if(bleDevice) {
				progressDialog = ProgressDialog.show(this, getResources().getString(R.string.reading_bt), getResources().getString(R.string.wait), true, true);
				BluetoothRevThread.readDeviceSetting(bleAddress, cardId, (byte)door);
			} else if(!wifiAddress.equals("")) {
				progressDialog = ProgressDialog.show(this, getResources().getString(R.string.reading_wifi), getResources().getString(R.string.wait), true, true);
		        MyApp.getInstance().sendDeviceSettingMac(wifiAddress, cardId, (byte)door);
			} else if(!idHex.equals("")) {
				progressDialog = ProgressDialog.show(this, getResources().getString(R.string.reading_4g), getResources().getString(R.string.wait), true, true);
				MyApp.getInstance().readDeviceSettingMac(idHex, cardId, (byte)door);
			} else
				Toast.makeText(this, getResources().getString(R.string.no_device), Toast.LENGTH_SHORT).show();
		} else
			Toast.makeText(this, getResources().getString(R.string.error_card), Toast.LENGTH_SHORT).show();
	}
	
	
	/**
	 * Sends four super passwords for the selected door. At least one field must be filled, and
	 * each filled field must be exactly six characters long; only the length is checked, not the
	 * content.
	 */
	public void OnSetPasswordClicked(View view) {
		String password1 = password1Edit.getText().toString();
		String password2 = password2Edit.getText().toString();
		String password3 = password3Edit.getText().toString();
		String password4 = password4Edit.getText().toString();
		if(password1.equals("") && password2.equals("") && password3.equals("") && password4.equals(""))
			Toast.makeText(this, getResources().getString(R.string.enter_super_password), Toast.LENGTH_LONG).show();
		else if((!password1.equals("") && password1.length()!=6) || (!password2.equals("") && password2.length()!=6)
				|| (!password3.equals("") && password3.length()!=6) || (!password4.equals("") && password4.length()!=6))
			Toast.makeText(this, getResources().getString(R.string.enter_6bit_super_password), Toast.LENGTH_LONG).show();
		else {
			// Blank slots are sent as "000000". For example, "123456", "", "", "" sends 123456,
			// 000000, 000000, 000000. Only these locals change; the edit fields stay blank.
			if(password1.equals(""))
				password1 = "000000";
			if(password2.equals(""))
				password2 = "000000";
			if(password3.equals(""))
				password3 = "000000";
			if(password4.equals(""))
				password4 = "000000";
			
			int door = 1;
			if(door1Radio.isChecked()) door = 1;
			else if(door2Radio.isChecked()) door = 2;
			else if(door3Radio.isChecked()) door = 3;
			else door = 4;
			
			// Same route selection as OnAddClicked; success or failure returns as message 47.
			if(cardId > 0) {
				boolean bleDevice = false;
				if(BluetoothRevThread.devices.size() > 0) {
					for(int j=0; j<BluetoothRevThread.devices.size(); j++) {
						if(((String) BluetoothRevThread.devices.get(j).get("addr")).equals(bleAddress)
								&& (Boolean) BluetoothRevThread.devices.get(j).get("notify")) {
							bleDevice = true;
							break;
						}
					}
				}

				if(bleDevice) {
					progressDialog = ProgressDialog.show(this, getResources().getString(R.string.seting), getResources().getString(R.string.wait), true, true);
					BluetoothRevThread.setSuperPassword(bleAddress, cardId, (byte)door, password1, password2, password3, password4);
				} else if(!wifiAddress.equals("")) {
					progressDialog = ProgressDialog.show(this, getResources().getString(R.string.seting), getResources().getString(R.string.wait), true, true);
					MyApp.getInstance().sendSuperPasswordMac(wifiAddress, cardId, (byte)door, password1, password2, password3, password4);
				} else if(!idHex.equals("")) {
					progressDialog = ProgressDialog.show(this, getResources().getString(R.string.seting), getResources().getString(R.string.wait), true, true);
					MyApp.getInstance().sendSuperPassword4G(idHex, cardId, (byte)door, password1, password2, password3, password4);
				} else
					Toast.makeText(this, getResources().getString(R.string.no_device), Toast.LENGTH_SHORT).show();
			} else
				Toast.makeText(this, getResources().getString(R.string.error_card), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Selects door 1 and fills the form from the cache. The defaults are delay 3, empty passwords
	 * and type 3 (online). A cached type outside 1–3 leaves the mode radios as they were.
	 */
	public void OnDoorRadioClicked1(View view) {
		door1Radio.setChecked(true);
		door2Radio.setChecked(false);
		door3Radio.setChecked(false);
		door4Radio.setChecked(false);
		
		delayEdit.setText(String.valueOf(prefs.getInt("delay1_" + cardId, 3)));
		password1Edit.setText(prefs.getString("super1_door1_" + cardId, ""));
		password2Edit.setText(prefs.getString("super2_door1_" + cardId, ""));
		password3Edit.setText(prefs.getString("super3_door1_" + cardId, ""));
		password4Edit.setText(prefs.getString("super4_door1_" + cardId, ""));
		int type = prefs.getInt("type1_" + cardId, 3);
		if(type == 1)
			OnOpenRadioClicked(null);
		else if(type == 2)
			OnCloseRadioClicked(null);
		else if(type == 3)
			OnOnlineRadioClicked(null);
	}
	
	/**
	 * Same as OnDoorRadioClicked1 but for door 2, using the "2_" and "door2_" keys.
	 */
	public void OnDoorRadioClicked2(View view) {
		door1Radio.setChecked(false);
		door2Radio.setChecked(true);
		door3Radio.setChecked(false);
		door4Radio.setChecked(false);
		delayEdit.setText(String.valueOf(prefs.getInt("delay2_" + cardId, 3)));
		password1Edit.setText(prefs.getString("super1_door2_" + cardId, ""));
		password2Edit.setText(prefs.getString("super2_door2_" + cardId, ""));
		password3Edit.setText(prefs.getString("super3_door2_" + cardId, ""));
		password4Edit.setText(prefs.getString("super4_door2_" + cardId, ""));
		int type = prefs.getInt("type2_" + cardId, 3);
		if(type == 1)
			OnOpenRadioClicked(null);
		else if(type == 2)
			OnCloseRadioClicked(null);
		else if(type == 3)
			OnOnlineRadioClicked(null);
	}
	
	/**
	 * Same pattern for door 3.
	 */
	public void OnDoorRadioClicked3(View view) {
		door1Radio.setChecked(false);
		door2Radio.setChecked(false);
		door3Radio.setChecked(true);
		door4Radio.setChecked(false);
		delayEdit.setText(String.valueOf(prefs.getInt("delay3_" + cardId, 3)));
		password1Edit.setText(prefs.getString("super1_door3_" + cardId, ""));
		password2Edit.setText(prefs.getString("super2_door3_" + cardId, ""));
		password3Edit.setText(prefs.getString("super3_door3_" + cardId, ""));
		password4Edit.setText(prefs.getString("super4_door3_" + cardId, ""));
		int type = prefs.getInt("type3_" + cardId, 3);
		if(type == 1)
			OnOpenRadioClicked(null);
		else if(type == 2)
			OnCloseRadioClicked(null);
		else if(type == 3)
			OnOnlineRadioClicked(null);
	}
	
	/**
	 * Same pattern for door 4.
	 */
	public void OnDoorRadioClicked4(View view) {
		door1Radio.setChecked(false);
		door2Radio.setChecked(false);
		door3Radio.setChecked(false);
		door4Radio.setChecked(true);
		delayEdit.setText(String.valueOf(prefs.getInt("delay4_" + cardId, 3)));
		password1Edit.setText(prefs.getString("super1_door4_" + cardId, ""));
		password2Edit.setText(prefs.getString("super2_door4_" + cardId, ""));
		password3Edit.setText(prefs.getString("super3_door4_" + cardId, ""));
		password4Edit.setText(prefs.getString("super4_door4_" + cardId, ""));
		int type = prefs.getInt("type4_" + cardId, 3);
		if(type == 1)
			OnOpenRadioClicked(null);
		else if(type == 2)
			OnCloseRadioClicked(null);
		else if(type == 3)
			OnOnlineRadioClicked(null);
	}
	
	/**
	 * The three mode radios are kept exclusive by hand, matching type codes 1, 2 and 3.
	 */
	public void OnOpenRadioClicked(View view) {
		openRadio.setChecked(true);
		closeRadio.setChecked(false);
		onlineRadio.setChecked(false);
	}
	
	public void OnCloseRadioClicked(View view) {
		openRadio.setChecked(false);
		closeRadio.setChecked(true);
		onlineRadio.setChecked(false);
	}
	public void OnOnlineRadioClicked(View view) {
		openRadio.setChecked(false);
		closeRadio.setChecked(false);
		onlineRadio.setChecked(true);
	}


	/**
	 * The handler is created during field initialization with the no-argument Handler constructor,
	 * so it runs on the thread that built the activity. The what codes 44, 47 and 42 must match
	 * the ones the senders use.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int type, door, delay, result;
			super.handleMessage(msg);
			switch(msg.what) {
			case 44:
				// door setting read back from the device
				if(progressDialog != null)
					progressDialog.dismiss();
				// door, type and delay come from the message's Bundle; getInt returns 0 for a
				// missing key.
				door = msg.getData().getInt("door");
				type = msg.getData().getInt("type");
				delay = msg.getData().getInt("delay");
				
				// A door outside 1–4 caches nothing and leaves the form as it is, but still shows
				// read_success.
				switch(door) {
				case 0x01:
					// Each put uses its own editor and a synchronous commit, so the type is on
					// disk before the delay is written.
					prefs.edit().putInt("type1_" + cardId, type).commit();
					prefs.edit().putInt("delay1_" + cardId, delay).commit();
					// Switches the selected door to the one the device reported and reloads the
					// form from the values just stored.
					OnDoorRadioClicked1(null);
					break;
				case 0x02:
					prefs.edit().putInt("type2_" + cardId, type).commit();
					prefs.edit().putInt("delay2_" + cardId, delay).commit();
					OnDoorRadioClicked2(null);
					break;
				case 0x03:
					prefs.edit().putInt("type3_" + cardId, type).commit();
					prefs.edit().putInt("delay3_" + cardId, delay).commit();
					OnDoorRadioClicked3(null);
					break;
				case 0x04:
					prefs.edit().putInt("type4_" + cardId, type).commit();
					prefs.edit().putInt("delay4_" + cardId, delay).commit();
					OnDoorRadioClicked4(null);
					break;
				default:
					break;
				}
				Toast.makeText(DeviceSettingActivity.this, getResources().getString(R.string.read_success), Toast.LENGTH_LONG).show();
				break;
			case 47:
				// super password set result
				if(progressDialog != null)
					progressDialog.dismiss();
				result = msg.getData().getInt("result");
				// Only result 0 is treated as success; any other value shows set_fail and leaves
				// the cache unchanged.
				if(result == 0) {
					// Stores the current edit-field text under the door checked now, not the
					// values that were sent. Blank slots are cached as "" rather than "000000",
					// and changing the door before the reply stores under the new door.
					if(door1Radio.isChecked()) {
						prefs.edit().putString("super1_door1_" + cardId, password1Edit.getText().toString()).commit();
						prefs.edit().putString("super2_door1_" + cardId, password2Edit.getText().toString()).commit();
						prefs.edit().putString("super3_door1_" + cardId, password3Edit.getText().toString()).commit();
						prefs.edit().putString("super4_door1_" + cardId, password4Edit.getText().toString()).commit();
					} else if(door2Radio.isChecked()) {
						prefs.edit().putString("super1_door2_" + cardId, password1Edit.getText().toString()).commit();
						prefs.edit().putString("super2_door2_" + cardId, password2Edit.getText().toString()).commit();
						prefs.edit().putString("super3_door2_" + cardId, password3Edit.getText().toString()).commit();
						prefs.edit().putString("super4_door2_" + cardId, password4Edit.getText().toString()).commit();
					} else if(door3Radio.isChecked()) {
						prefs.edit().putString("super1_door3_" + cardId, password1Edit.getText().toString()).commit();
						prefs.edit().putString("super2_door3_" + cardId, password2Edit.getText().toString()).commit();
						prefs.edit().putString("super3_door3_" + cardId, password3Edit.getText().toString()).commit();
						prefs.edit().putString("super4_door3_" + cardId, password4Edit.getText().toString()).commit();
					} else {
						prefs.edit().putString("super1_door4_" + cardId, password1Edit.getText().toString()).commit();
						prefs.edit().putString("super2_door4_" + cardId, password2Edit.getText().toString()).commit();
						prefs.edit().putString("super3_door4_" + cardId, password3Edit.getText().toString()).commit();
						prefs.edit().putString("super4_door4_" + cardId, password4Edit.getText().toString()).commit();
					}
					Toast.makeText(DeviceSettingActivity.this, getResources().getString(R.string.set_success), Toast.LENGTH_LONG).show();
				} else
					Toast.makeText(DeviceSettingActivity.this, getResources().getString(R.string.set_fail), Toast.LENGTH_LONG).show();
				break;
			// There is no result check here: receiving the message is treated as success.
			case 42:
				// door setting written: store the chosen type and delay
				if(door1Radio.isChecked()) {
					if(openRadio.isChecked())
						prefs.edit().putInt("type1_" + cardId, 1).commit();
					else if(closeRadio.isChecked())
						prefs.edit().putInt("type1_" + cardId, 2).commit();
					else
						prefs.edit().putInt("type1_" + cardId, 3).commit();
					// Parses the delay field again instead of reusing the value that OnAddClicked
					// validated.
					prefs.edit().putInt("delay1_" + cardId, Integer.parseInt(delayEdit.getText().toString())).commit();
				} else if(door2Radio.isChecked()) {
					if(openRadio.isChecked())
						prefs.edit().putInt("type2_" + cardId, 1).commit();
					else if(closeRadio.isChecked())
						prefs.edit().putInt("type2_" + cardId, 2).commit();
					else
						prefs.edit().putInt("type2_" + cardId, 3).commit();
					prefs.edit().putInt("delay2_" + cardId, Integer.parseInt(delayEdit.getText().toString())).commit();
				} else if(door3Radio.isChecked()) {
					if(openRadio.isChecked())
						prefs.edit().putInt("type3_" + cardId, 1).commit();
					else if(closeRadio.isChecked())
						prefs.edit().putInt("type3_" + cardId, 2).commit();
					else
						prefs.edit().putInt("type3_" + cardId, 3).commit();
					prefs.edit().putInt("delay3_" + cardId, Integer.parseInt(delayEdit.getText().toString())).commit();
				} else {
					if(openRadio.isChecked())
						prefs.edit().putInt("type4_" + cardId, 1).commit();
					else if(closeRadio.isChecked())
						prefs.edit().putInt("type4_" + cardId, 2).commit();
					else
						prefs.edit().putInt("type4_" + cardId, 3).commit();
					prefs.edit().putInt("delay4_" + cardId, Integer.parseInt(delayEdit.getText().toString())).commit();
				}
				// The dialog is dismissed only after the cache writes, unlike messages 44 and 47,
				// which dismiss it first.
				if(progressDialog != null)
					progressDialog.dismiss();
				Toast.makeText(DeviceSettingActivity.this, getResources().getString(R.string.set_success), Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};
}
