/*
 * Adds a door card for a stored device in one of three modes: automatic, a typed number, or a
 * number taken from an NFC tag's UID. Each mode handler checks its own radio and clears the other
 * two. NFC foreground dispatch is enabled in onResume and disabled in onPause, and it feeds
 * scanned tags to readNfcTag, which fills mfcText. OnAddClicked validates the chosen number and
 * sends it over Bluetooth, Wi-Fi or idHex. resultHandler stores the user's name when the reply
 * reports success.
 */
package com.echo.smartdoor;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import java.util.HashMap;

public class AddCardActivity extends Activity {

	public NfcAdapter nfc_adapter;
	/**
	 * Created only when initNfc finds an enabled adapter; it targets this activity class.
	 */
	public PendingIntent pendingIntent;
	public EditText nameEdit;
	public RadioButton autoRadio;
	public RadioButton inputRadio;
	public RadioButton mfcRadio;	
	public EditText cardText;
	public EditText mfcText;
	public String bleAddr, wifiAddr, idHex;
	public SharedPreferences sharedPrefs;
	public int cardId;
	public ProgressDialog progressDialog;
	public int index;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_card);

		nameEdit = (EditText)findViewById(R.id.nameEdit);
		autoRadio = (RadioButton)findViewById(R.id.checkBox_auto);
		inputRadio = (RadioButton)findViewById(R.id.checkBox_input);
		mfcRadio = (RadioButton)findViewById(R.id.checkBox_mfc);
		cardText = (EditText)findViewById(R.id.cardText);
		mfcText = (EditText)findViewById(R.id.mfcText);
		
		sharedPrefs = getSharedPreferences("cookie", MODE_PRIVATE);
		Intent it = getIntent();
		index = it.getIntExtra("index", 0);
		int device_id = sharedPrefs.getInt("id" + index, 0);
		bleAddr = sharedPrefs.getString("ble" + index, "");
		wifiAddr = sharedPrefs.getString("wifi" + index, "");
		idHex = sharedPrefs.getString("id_hex" + index, "");
		
		initNfc();
	}
	
	/**
	 * Handles what 36 only. On success, the name is stored under name_ plus the reply's card value
	 * when that value is nonzero, e.g. name_5649426, and otherwise under cardId. In automatic mode
	 * OnAddClicked never sets cardId, so it still holds 0 or the last id used.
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
						Toast.makeText(AddCardActivity.this, getResources().getString(R.string.add_success), Toast.LENGTH_SHORT).show();
						
						String temp;
						Editor ed;
						if(msg.getData().getInt("card") == 0) {
							ed = sharedPrefs.edit();							
							temp = "name_"+cardId;
							String name = nameEdit.getText().toString();
							ed.putString(temp, name);
						}else {
							ed = sharedPrefs.edit();
							temp = "name_"+msg.getData().getInt("card");
							String name = nameEdit.getText().toString();
							ed.putString(temp, name);
						}
						ed.commit();
						
						setResult(1);
						finish();
						break;
					case 1: // failure
						Toast.makeText(AddCardActivity.this, getResources().getString(R.string.add_fail), Toast.LENGTH_SHORT).show();
						break;
					}
			}
		};
	};
	
	@Override
	public void onResume() {
		super.onResume();
		if (nfc_adapter != null) {
			// Null filters and tech lists dispatch every discovered tag to this activity while it
			// is in the foreground.
			nfc_adapter.enableForegroundDispatch(this, pendingIntent, null, null);//自动读卡
			
			final Intent intent = getIntent();
			final String action = intent.getAction();
			// Also reads a tag carried by the intent that started the activity, since that intent
			// does not pass through onNewIntent.
			if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
				 readNfcTag(intent);
			}
		}
		BluetoothRevThread.setCallbackHandler(resultHandler);
		BluetoothRevThread.stopScanning();
		MyApp app = MyApp.getInstance();
		app.setUiHandler(resultHandler);
	}

	@Override
	public void onPause() {
		// Android requires foreground dispatch to be turned off in onPause, before the activity
		// leaves the foreground.
		if (nfc_adapter != null)
			nfc_adapter.disableForegroundDispatch(this);
		super.onPause();
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		readNfcTag(intent);
		super.onNewIntent(intent);
	}

	/**
	 * Builds a text summary of the tag from its description, its UID in hex and its tech list. As
	 * a side effect, it writes the decimal value of the UID's first three bytes into mfcText for
	 * MFC mode.
	 */
	public String readNfcTag(Intent intent) {
		String message = "";
		Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		String[] techList = tagFromIntent.getTechList();
		String searchedTech = tagFromIntent.toString();
		message += searchedTech;
		byte[] tagId = tagFromIntent.getId();
		// The bytes are read little-endian, and each one is masked to drop sign extension: UID
		// bytes 12 34 56 give 0x563412 = 5649426. The result is at most 0xFFFFFF, well under the
		// limit checked in OnAddClicked. The UID needs at least three bytes.
		int m = ((tagId[2] << 16) & 0xFF0000) | ((tagId[1] << 8) & 0xFF00) | (tagId[0] & 0xFF);
		mfcText.setText(String.valueOf(m));
		
		message += "\n\nUID:\n" + BluetoothRevThread.bytesToHex(tagId);
		message += "\nData format:";
		for (String tech : techList) {
			message += "\n" + tech;
		}
		return message;
	}
	
	/**
	 * Returns false without creating pendingIntent when there is no adapter or NFC is switched
	 * off.
	 */
	public boolean initNfc() {
		NfcManager nfc_manager = (NfcManager) getSystemService(Context.NFC_SERVICE);
		nfc_adapter = nfc_manager.getDefaultAdapter();
		if (nfc_adapter == null){
			return false;
		}
		if (nfc_adapter != null && !nfc_adapter.isEnabled()){
			return false;
		}
		if (nfc_adapter != null){
			nfc_adapter.isEnabled();
		}
		pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
				AddCardActivity.class), 0);
		setupNfcFilter();		
		return true;
	}

	public final void setupNfcFilter() {
		IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
		tech.addCategory(Intent.CATEGORY_DEFAULT);
	}

	/**
	 * Requires a name, then fixes cardId by mode. Typed and MFC modes parse and range-check their
	 * field, while automatic mode leaves cardId as it is. The transport order matches
	 * AddAppActivity: Bluetooth if bleAddr was scanned, else Wi-Fi, else idHex.
	 */
	public void OnAddClicked(View v){
		String temp;
		if(nameEdit.getText().toString().equals("")){
			temp = getResources().getString(R.string.enter_app_user_name);
			Toast.makeText(this, temp, Toast.LENGTH_LONG).show();
			return;
		}
		int device_id = sharedPrefs.getInt("id" + index, 0);
		if(inputRadio.isChecked())
		{
			if(cardText.getText().toString().equals("")){
				temp = getResources().getString(R.string.enter_card);
				Toast.makeText(this, temp, Toast.LENGTH_LONG).show();
				return;
			}

			try{
				temp = cardText.getText().toString();
				cardId = Integer.parseInt(temp);
			}catch(Exception e){
				temp = getResources().getString(R.string.enter_correct_card);
				Toast.makeText(this, temp, Toast.LENGTH_LONG).show();
				return;
			}
			
			
			// Accepts 1 to 1426063359. 1426063360 is 0x55000000, the lowest id AddAppActivity
			// generates, so a typed number never overlaps that range. Non-numeric text and values
			// beyond int are caught by the parse above.
			if( cardId <= 0 || cardId >= 1426063360){
				temp = getResources().getString(R.string.enter_correct_card);
				Toast.makeText(this, temp, Toast.LENGTH_LONG).show();
				return;
			}
		}
		else if(mfcRadio.isChecked())
		{
			if(mfcText.getText().toString().equals("")){
				temp = getResources().getString(R.string.enter_card);
				Toast.makeText(this, temp, Toast.LENGTH_LONG).show();
				return;
			}

			try{
				temp = mfcText.getText().toString();
				cardId = Integer.parseInt(temp);
			}catch(Exception e){
				temp = getResources().getString(R.string.enter_correct_card);
				Toast.makeText(this, temp, Toast.LENGTH_LONG).show();
				return;
			}
			
			
			// Same limits as typed mode, applied to the value readNfcTag filled in or the user
			// edited.
			if( cardId <= 0 || cardId >= 1426063360){
				temp = getResources().getString(R.string.enter_correct_card);
				Toast.makeText(this, temp, Toast.LENGTH_LONG).show();
				return;
			}
		}

		// Checked after the card number, so input errors are reported first. A device id stored as
		// 0 stops here.
		if(device_id <= 0){
			Toast.makeText(this, getResources().getString(R.string.error_card), Toast.LENGTH_SHORT).show();
		}
		else{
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

					progressDialog = ProgressDialog.show(AddCardActivity.this, getResources().getString(R.string.adding), getResources().getString(R.string.wait), true, true);
					// Typed and MFC numbers go through loginDevice, while automatic mode uses
					// sendCardAddBle. The Wi-Fi and idHex branches below split the same way,
					// between the Request and Add calls.
					if(inputRadio.isChecked()||mfcRadio.isChecked()){
						BluetoothRevThread.loginDevice(bleAddr, device_id, cardId);
					}else
						BluetoothRevThread.sendCardAddBle(bleAddr, device_id, cardId);
					
				}else if ( ! wifiAddr.equals("") ){

					progressDialog = ProgressDialog.show(AddCardActivity.this, getResources().getString(R.string.adding), getResources().getString(R.string.wait), true, true);
					if(inputRadio.isChecked()||mfcRadio.isChecked()){
						MyApp app = MyApp.getInstance();
						app.sendCardRequestMac(wifiAddr, device_id, cardId);
					}else{
						MyApp app = MyApp.getInstance();
						app.sendCardAddMac(wifiAddr, device_id, cardId);
					}
					
				}else if (! idHex.equals("") ){

					progressDialog = ProgressDialog.show(AddCardActivity.this, getResources().getString(R.string.adding), getResources().getString(R.string.wait), true, true);
					if(inputRadio.isChecked()||mfcRadio.isChecked()){
						MyApp app = MyApp.getInstance();
						app.sendCardRequest4G(idHex, device_id, cardId);
					}else{
						MyApp app = MyApp.getInstance();
						app.sendCardAdd4G(idHex, device_id, cardId);
					}
					
				}else{					
					Toast.makeText(this, getResources().getString(R.string.no_device), Toast.LENGTH_SHORT).show();
				}
			}else{
				
				// With no scanned devices, Bluetooth is skipped entirely.
				if ( ! wifiAddr.equals("") ){

					progressDialog = ProgressDialog.show(AddCardActivity.this, getResources().getString(R.string.adding), getResources().getString(R.string.wait), true, true);
					if(inputRadio.isChecked()||mfcRadio.isChecked()){
						MyApp app = MyApp.getInstance();
						app.sendCardRequestMac(wifiAddr, device_id, cardId);
					}else{
						MyApp app = MyApp.getInstance();
						app.sendCardAddMac(wifiAddr, device_id, cardId);
					}
					
				}else if (! idHex.equals("") ){

					progressDialog = ProgressDialog.show(AddCardActivity.this, getResources().getString(R.string.adding), getResources().getString(R.string.wait), true, true);
					if(inputRadio.isChecked()||mfcRadio.isChecked()){
						MyApp app = MyApp.getInstance();
						app.sendCardRequest4G(idHex, device_id, cardId);
					}else{
						MyApp app = MyApp.getInstance();
						app.sendCardAdd4G(idHex, device_id, cardId);
					}
					
				}else{					
					Toast.makeText(this, getResources().getString(R.string.no_device), Toast.LENGTH_SHORT).show();
				}
			}
			
		}
		
	}
	
	public void OnBackClicked(View v){
		finish();
	}

	/**
	 * Automatic mode is the case where neither inputRadio nor mfcRadio is checked, which sends
	 * OnAddClicked down the Add calls.
	 */
	public void OnReadClicked(View v){
		inputRadio.setChecked(false);
		autoRadio.setChecked(true);
		mfcRadio.setChecked(false);
	}
	
	public void OnInputClicked(View v){
		inputRadio.setChecked(true);
		autoRadio.setChecked(false);
		mfcRadio.setChecked(false);
	}
	
	public void OnMFCClicked(View v){
		inputRadio.setChecked(false);
		autoRadio.setChecked(false);
		mfcRadio.setChecked(true);
	}
}
