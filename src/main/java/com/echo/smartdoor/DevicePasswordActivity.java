/*
 * Changes the password of one saved door device. onCreate reads the device id and its Bluetooth,
 * Wi-Fi and 4G addresses from the "cookie" preferences, using the index passed in the intent.
 * OnSetClicked checks the three fields and sends the old and new passwords through the first
 * usable transport, trying Bluetooth, then Wi-Fi, then 4G, and shows a progress dialog. onResume
 * registers resultHandler with both the Bluetooth thread and the application, and a success reply
 * stores the new password locally.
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
import android.widget.Toast;

public class DevicePasswordActivity extends Activity {
    public EditText oldPassEdit;
    public EditText newPassEdit;
    public EditText confirmPassEdit;
    public ProgressDialog progressDialog;
    
    /**
     * Slot of the saved device in the preferences; on success the password is stored under
     * password plus this index.
     */
    public int index = 0;
    public int deviceId = 0;
    public String bleAddr;
	public String wifiAddr;
	public String idHex;

    public SharedPreferences prefs;
	   
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_password);
		
		oldPassEdit = (EditText) findViewById(R.id.oldPassEdit);
		newPassEdit = (EditText) findViewById(R.id.newPassEdit);
		confirmPassEdit = (EditText) findViewById(R.id.confirmPassEdit);
		
	    prefs = this.getSharedPreferences("cookie", MODE_PRIVATE); 
	    
		Intent intent = getIntent(); 
		index = intent.getIntExtra("index", 0);
		bleAddr = prefs.getString("ble" + index, "");
		wifiAddr = prefs.getString("wifi" + index, "");
		idHex = prefs.getString("id_hex" + index, "");
		// A missing id key gives 0, which makes OnSetClicked show an error instead of sending.
		deviceId = prefs.getInt("id" + index, 0);
	}
	
	/**
	 * Checks run before any request: each field must be non-empty and exactly 8 characters after
	 * trimming, and the confirmation must equal the new password. The first failing check shows
	 * its own message and returns, so a 7-character new password stops there even when the
	 * confirmation matches it.
	 */
	public void OnSetClicked(View v) {
	   	String str = "";
	    	    	
		str = oldPassEdit.getText().toString().trim();
		if (str.equals("")) {
			Toast.makeText(DevicePasswordActivity.this, getResources().getString(R.string.enter_old_password), Toast.LENGTH_LONG).show();
			return;
		}else if (str.length() != 8) {
			Toast.makeText(DevicePasswordActivity.this, getResources().getString(R.string.enter_8bit_old_password), Toast.LENGTH_LONG).show();
			return;
		}
		
		String oldStr = str;
		
		str = newPassEdit.getText().toString().trim();
		if (str.equals("")) {
			Toast.makeText(DevicePasswordActivity.this, getResources().getString(R.string.enter_new_password), Toast.LENGTH_LONG).show();
			return;
		}else if (str.length() != 8) {
			Toast.makeText(DevicePasswordActivity.this, getResources().getString(R.string.enter_8bit_new_password), Toast.LENGTH_LONG).show();
			return;
		}
		
		String newStr = str;
		
		str = confirmPassEdit.getText().toString().trim();
		if (str.equals("")) {
			Toast.makeText(DevicePasswordActivity.this, getResources().getString(R.string.enter_confirm_password), Toast.LENGTH_LONG).show();
			return;
		}else if (str.length() != 8) {
			Toast.makeText(DevicePasswordActivity.this, getResources().getString(R.string.enter_8bit_confirm_password), Toast.LENGTH_LONG).show();
			return;
		}
		
		String confirmStr = str;
		// Both values are trimmed before the comparison, so surrounding spaces do not cause a
		// mismatch.
		if(!confirmStr.equals(newStr)){
			Toast.makeText(DevicePasswordActivity.this, getResources().getString(R.string.confirm_error), Toast.LENGTH_LONG).show();
			return;
		}
		
		if(deviceId > 0){
			// Bluetooth is used when the device is connected with notifications enabled
			int sign = 0;
			if (BluetoothRevThread.devices.size() > 0) {
				for (int i=0; i<BluetoothRevThread.devices.size(); i++) {
					if(BluetoothRevThread.devices.get(i).get("addr").equals(bleAddr)
							&& (Boolean)BluetoothRevThread.devices.get(i).get("notify")){
						sign = 1;
						break;
					}
				}
			}
			// The dialog can be cancelled by the user, and it otherwise stays open until reply 46
			// arrives.
			if(sign == 1){
		        progressDialog = ProgressDialog.show(DevicePasswordActivity.this, getResources().getString(R.string.seting), getResources().getString(R.string.wait), true, true);
				BluetoothRevThread.setDevicePassword(bleAddr, deviceId, oldStr, newStr);
			}else if(!wifiAddr.equals("")){
		        progressDialog = ProgressDialog.show(DevicePasswordActivity.this, getResources().getString(R.string.seting), getResources().getString(R.string.wait), true, true);
				MyApp.getInstance().sendChangePasswordMac(wifiAddr, deviceId, oldStr, newStr);
			}else if (!idHex.equals("")) {
		        progressDialog = ProgressDialog.show(DevicePasswordActivity.this, getResources().getString(R.string.seting), getResources().getString(R.string.wait), true, true);
				MyApp.getInstance().sendChangePassword4G(idHex, deviceId, oldStr, newStr);
			}else{
				Toast.makeText(DevicePasswordActivity.this, getResources().getString(R.string.no_device), Toast.LENGTH_SHORT).show();
			}
			
		}else{
			// A device id of 0 or below means the saved slot has no usable id, so nothing is sent.
			Toast.makeText(DevicePasswordActivity.this, getResources().getString(R.string.error_card), Toast.LENGTH_SHORT).show();
		}

	}
	
	public void OnBackClicked(View v) {
		finish();
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

	}
	
	@Override
	public void onResume() {
		super.onResume();
        // Registered on every resume so that replies from Bluetooth, Wi-Fi or 4G reach this screen
        // instead of the one registered last.
        BluetoothRevThread.setCallbackHandler(resultHandler);
        BluetoothRevThread.stopScanning();
        MyApp.getInstance().setUiHandler(resultHandler);
	}
	
	public Handler resultHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Any result is followed by dismissing the dialog. A result other than 0 or 1 shows no
			// message and stores nothing; a reply that this screen did not ask for is ignored.
			if (msg.what == 46 && progressDialog != null) {
				int result = msg.getData().getInt("result");
				
		        progressDialog.dismiss();
		        if (result == 0) {
		        	// The new password is stored under two keys, one by slot index and one by
		        	// device id, and each value is re-read and trimmed from the new-password field
		        	// when the reply arrives.
		        	prefs.edit().putString("password" + index, newPassEdit.getText().toString().trim()).commit();
		        	
		        	prefs.edit().putString("password_" + deviceId, newPassEdit.getText().toString().trim()).commit();
		        	
		        	Toast.makeText(DevicePasswordActivity.this, getResources().getString(R.string.set_success), Toast.LENGTH_LONG).show();
				}else if (result == 1) {
					Toast.makeText(DevicePasswordActivity.this, getResources().getString(R.string.set_fail), Toast.LENGTH_LONG).show();
				}
		        
			}
        }
    };
	
}
