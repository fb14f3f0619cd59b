/*
 * Registers a new app user for a stored door device. It shows a random numeric id and sends that
 * id with the device id over whichever link is available. When the reply reports success, it
 * stores the entered name under that id. Device settings are read from the "cookie" preferences
 * under keys suffixed with the index extra. onResume hands resultHandler to BluetoothRevThread and
 * MyApp, so replies to requests from OnAddClicked arrive there as what 36 messages.
 */
package com.echo.smartdoor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.security.SecureRandom;
import java.util.HashMap;

public class AddAppActivity extends Activity {

	public SharedPreferences sharedPrefs;
	public int cardId;
	public int index;
	public TextView cardText;
	public EditText nameEdit;
	public String bleAddr, wifiAddr, idHex;
	public ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_app);
		
		nameEdit = (EditText)findViewById(R.id.nameEdit);
		cardText = (TextView)findViewById(R.id.cardText);
		// nextInt(0x00FFFFFF) yields 0 to 0xFFFFFE, so the id lies between 0x55000000 (1426063360)
		// and 0x55FFFFFE; for example, a draw of 16 gives 1426063376. AddCardActivity rejects
		// typed card ids at or above 1426063360, which keeps the two ranges apart.
		int id_num = new SecureRandom().nextInt(0x00FFFFFF) + 0x55000000;
		cardText.setText(String.valueOf(id_num));
		
		sharedPrefs = getSharedPreferences("cookie", MODE_PRIVATE);
		Intent it = getIntent();
		// Selects which stored device slot to use, falling back to slot 0. Missing keys give 0 or
		// empty strings, which OnAddClicked treats as absent.
		index = it.getIntExtra("index", 0);
		int id = sharedPrefs.getInt("id" + index, 0);
		bleAddr = sharedPrefs.getString("ble" + index, "");
		wifiAddr = sharedPrefs.getString("wifi" + index, "");
		idHex = sharedPrefs.getString("id_hex" + index, "");
	}
	
	/**
	 * Handles replies with what 36 only, dismissing the dialog shown before the request. Result 0
	 * saves the name and closes with result code 1. Result 1 only toasts, which leaves the screen
	 * open for a retry. Other values are ignored.
	 */
	public Handler resultHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 36){
				int result = 0;
				progressDialog.dismiss();
				result = msg.getData().getInt("result");
				switch (result){
				case 0: // success
					Toast.makeText(AddAppActivity.this, getResources().getString(R.string.add_success), Toast.LENGTH_SHORT).show();

					Editor ed = sharedPrefs.edit();
					
					// The name is keyed by the id that was sent, e.g. name_1426063376.
					String temp = "name_"+cardId;
					String name = nameEdit.getText().toString();
					ed.putString(temp, name);
					ed.commit();
					
					setResult(1);
					finish();
					break;
				case 1: // failure
					Toast.makeText(AddAppActivity.this, getResources().getString(R.string.add_fail), Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};
	};
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-registered on each resume so that replies from both the Bluetooth thread and MyApp
		// reach this activity's handler.
		BluetoothRevThread.setCallbackHandler(resultHandler);
		BluetoothRevThread.stopScanning();
		MyApp app = MyApp.getInstance();
		app.setUiHandler(resultHandler);		
	}

	/**
	 * Requires a name first. A stored device id of 0 or less stops before any send. Otherwise the
	 * link is chosen in order: Bluetooth when bleAddr is among the scanned devices, else Wi-Fi
	 * when wifiAddr is set, else idHex. With none of these, a no_device toast is shown.
	 */
	public void OnAddClicked(View v){
		String temp;
		if(nameEdit.getText().toString().equals("")){
			temp = getResources().getString(R.string.enter_app_user_name);
			Toast.makeText(this, temp, Toast.LENGTH_LONG).show();
			return;
		}
			int id = sharedPrefs.getInt("id" + index, 0);
			
			temp = cardText.getText().toString();
			// cardText only ever holds the digits of the generated int, so this parse cannot fail.
			cardId = Integer.parseInt(temp);
			

			if(id <= 0){
				Toast.makeText(this, getResources().getString(R.string.error_card), Toast.LENGTH_SHORT).show();
			}
			else{
				// An empty scan list skips the address search and goes straight to the Wi-Fi and
				// idHex fallbacks.
				if ( BluetoothRevThread.devices.size() > 0 ){
					boolean is_find = false;
					for (int i=0; i< BluetoothRevThread.devices.size(); i++){
						HashMap<String, Object> map = (HashMap<String, Object>)BluetoothRevThread.devices.get(i);
						String address = (String)map.get("addr");
						if (address.equals( bleAddr )){
							is_find = true;
							break;
						}
					}
					if ( is_find ){

						progressDialog = ProgressDialog.show(AddAppActivity.this, getResources().getString(R.string.adding), getResources().getString(R.string.wait), true, true);
						BluetoothRevThread.loginDevice(bleAddr, id, cardId);
						
					}else if ( ! wifiAddr.equals("") ){

						progressDialog = ProgressDialog.show(AddAppActivity.this, getResources().getString(R.string.adding), getResources().getString(R.string.wait), true, true);
						MyApp app = MyApp.getInstance();
						app.sendCardRequestMac(wifiAddr, id, cardId);
						
					}else if (! idHex.equals("") ){

						progressDialog = ProgressDialog.show(AddAppActivity.this, getResources().getString(R.string.adding), getResources().getString(R.string.wait), true, true);
						MyApp app = MyApp.getInstance();
						app.sendCardRequest4G(idHex, id, cardId);
						
					}else{
						Toast.makeText(this, getResources().getString(R.string.no_device), Toast.LENGTH_SHORT).show();
					}
					
				}else{
					
					if ( ! wifiAddr.equals("") ){

						progressDialog = ProgressDialog.show(AddAppActivity.this, getResources().getString(R.string.adding), getResources().getString(R.string.wait), true, true);
						MyApp app = MyApp.getInstance();
						app.sendCardRequestMac(wifiAddr, id, cardId);
						
					}else if (! idHex.equals("") ){

						progressDialog = ProgressDialog.show(AddAppActivity.this, getResources().getString(R.string.adding), getResources().getString(R.string.wait), true, true);
						MyApp app = MyApp.getInstance();
						app.sendCardRequest4G(idHex, id, cardId);
						
					}else{
						Toast.makeText(this, getResources().getString(R.string.no_device), Toast.LENGTH_SHORT).show();
					}
				}
			}
		
	}
	
	public void OnBackClicked(View v){
		finish();
	}

}
