/*
 * Lets the user open door 1 or door 2 of the device stored in preference slot index, sending the
 * open command over Bluetooth, Wi-Fi or the idHex route. Each button click shows a progress dialog
 * and posts a 3-second message that dismisses it if no reply comes. A reply on openResultHandler
 * cancels that message and shows success or failure. The door's button then stays locked for that
 * door's configured delay, until timeoutHandler clears its busy flag and restores the background.
 */
package com.echo.smartdoor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class UserActivity extends Activity {
	private Button openButton1;
	private Button openButton2;
	private TextView doorNameText;
	private int deviceId;
	private int index;
	private String bleAddress;
	private String wifiAddress;
	private String idHex;
	
	private SharedPreferences prefs;
	
	private boolean door1Busy = false;
	private boolean door2Busy = false;
	private int delay1Ms;
	private int delay2Ms;
	private ProgressDialog progressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_user);
		
		openButton1 = (Button)findViewById(R.id.openBtn1);
		openButton2 = (Button)findViewById(R.id.openBtn2);
		doorNameText = (TextView)findViewById(R.id.doorName);
		
	    prefs = getSharedPreferences("cookie", Context.MODE_PRIVATE);
	    index = getIntent().getIntExtra("index", 0);
	    deviceId = prefs.getInt("id" + index, 0);
	    // Delays are stored in seconds per deviceId; a missing key gives 3, which becomes 3000 ms.
	    delay1Ms = prefs.getInt("delay1_" + deviceId, 3) * 1000;
	    delay2Ms = prefs.getInt("delay2_" + deviceId, 3) * 1000;
	    bleAddress = prefs.getString("ble" + index, "");
	    wifiAddress = prefs.getString("wifi" + index, "");
	    idHex = prefs.getString("id_hex" + index, "");
	    
	    doorNameText.setText(prefs.getString("name" + index, ""));
	}
	
	@Override
	public void onResume(){
	    super.onResume();
	    
	    // Both reply sources are pointed at openResultHandler on every resume, which replaces the
	    // handler RecordListActivity registers the same way.
	    BluetoothRevThread.setCallbackHandler(openResultHandler);
	    BluetoothRevThread.stopScanning();
	    
	    MyApp myApp = MyApp.getInstance();
	    myApp.setUiHandler(openResultHandler);
	}
	
	public void OnBackClicked(View v) {
		finish();
	}
	
	/**
	 * Does nothing while door 1 is still locked, and needs a positive card and id from
	 * preferences, else it shows error_card. The route order is Bluetooth with notify set, then
	 * Wi-Fi, then idHex; with none it returns before locking, so the button stays usable.
	 */
	public void OnOpenDoorClicked1(View v) {
		if(door1Busy){
			return;
		}
		
	    int cardId = prefs.getInt("card" + index, 0);
	    int id = prefs.getInt("id" + index, 0);
	    if(cardId > 0 && id > 0){
			boolean connected = false;
			if(BluetoothRevThread.devices.size() > 0) {
		    	for(int j=0; j<BluetoothRevThread.devices.size(); j++){
		    		if(BluetoothRevThread.devices.get(j).get("addr").equals(bleAddress)){
		    			if((Boolean)BluetoothRevThread.devices.get(j).get("notify")){
		    				connected = true;
		    				break;
		    			}
		    		}
		    	}
			}
			
			if(connected){
	    		// Removing the message first keeps a single pending timeout, restarted at 3000 ms
	    		// for this request.
	    		timeoutHandler.removeMessages(1);
	    		timeoutHandler.sendEmptyMessageDelayed(1, 3000);
	    		progressDialog = ProgressDialog.show(this, getResources().getString(R.string.opening), getResources().getString(R.string.wait), true, true);
		    	BluetoothRevThread.openDoor(bleAddress, (byte)1, id, cardId);
			}else if(!wifiAddress.equals("")){
	    		timeoutHandler.removeMessages(1);
	    		timeoutHandler.sendEmptyMessageDelayed(1, 3000);
	    		progressDialog = ProgressDialog.show(this, getResources().getString(R.string.opening), getResources().getString(R.string.wait), true, true);
				MyApp myApp = MyApp.getInstance();
				myApp.sendOpenDoorMac(wifiAddress, (byte)1, id, cardId);
			}else if(!idHex.equals("")){
	    		timeoutHandler.removeMessages(1);
	    		timeoutHandler.sendEmptyMessageDelayed(1, 3000);
	    		progressDialog = ProgressDialog.show(this, getResources().getString(R.string.opening), getResources().getString(R.string.wait), true, true);
				MyApp myApp = MyApp.getInstance();
				myApp.sendOpenDoor4G(idHex, (byte)1, id, cardId);
			}else{
	        	Toast.makeText(UserActivity.this, getResources().getString(R.string.no_device), Toast.LENGTH_SHORT).show();
	        	return;
	        }
			
			// The lock is set only after a request was sent; message 11 lifts it after delay1Ms.
			door1Busy = true;
			openButton1.setBackgroundResource(R.drawable.open_btn_s);
			timeoutHandler.removeMessages(11);
	        timeoutHandler.sendEmptyMessageDelayed(11, delay1Ms);
	    }else{
        	Toast.makeText(UserActivity.this, getResources().getString(R.string.error_card), Toast.LENGTH_SHORT).show();
	    }
	}
	
	/**
	 * Same flow as OnOpenDoorClicked1, but for door 2 with door2Busy, delay2Ms and message 22;
	 * both doors share message 1 and the single progressDialog field.
	 */
	public void OnOpenDoorClicked2(View v) {
		if(door2Busy){
			return;
		}
		
	    int cardId = prefs.getInt("card" + index, 0);
	    int id = prefs.getInt("id" + index, 0);
	    if(cardId > 0 && id > 0){
			boolean connected = false;
			if(BluetoothRevThread.devices.size() > 0) {
		    	for(int j=0; j<BluetoothRevThread.devices.size(); j++){
		    		if(BluetoothRevThread.devices.get(j).get("addr").equals(bleAddress)){
		    			if((Boolean)BluetoothRevThread.devices.get(j).get("notify")){
		    				connected = true;
		    				break;
		    			}
		    		}
		    	}
			}
			
			if(connected){
	    		timeoutHandler.removeMessages(1);
	    		timeoutHandler.sendEmptyMessageDelayed(1, 3000);
	    		progressDialog = ProgressDialog.show(this, getResources().getString(R.string.opening), getResources().getString(R.string.wait), true, true);
		    	BluetoothRevThread.openDoor(bleAddress, (byte)2, id, cardId);
			}else if(!wifiAddress.equals("")){
	    		timeoutHandler.removeMessages(1);
	    		timeoutHandler.sendEmptyMessageDelayed(1, 3000);
	    		progressDialog = ProgressDialog.show(this, getResources().getString(R.string.opening), getResources().getString(R.string.wait), true, true);
				MyApp myApp = MyApp.getInstance();
				myApp.sendOpenDoorMac(wifiAddress, (byte)2, id, cardId);
			}else if(!idHex.equals("")){
	    		timeoutHandler.removeMessages(1);
	    		timeoutHandler.sendEmptyMessageDelayed(1, 3000);
	    		progressDialog = ProgressDialog.show(this, getResources().getString(R.string.opening), getResources().getString(R.string.wait), true, true);
				MyApp myApp = MyApp.getInstance();
				myApp.sendOpenDoor4G(idHex, (byte)2, id, cardId);
			}else{
	        	Toast.makeText(UserActivity.this, getResources().getString(R.string.no_device), Toast.LENGTH_SHORT).show();
	        	return;
	        }
			
			door2Busy = true;
			openButton2.setBackgroundResource(R.drawable.open_btn_s);
			timeoutHandler.removeMessages(22);
	        timeoutHandler.sendEmptyMessageDelayed(22, delay2Ms);
	    }else{
        	Toast.makeText(UserActivity.this, getResources().getString(R.string.error_card), Toast.LENGTH_SHORT).show();
	    }
	}
	
	private Handler openResultHandler = new Handler()
	{	
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
                // Open reply: it cancels the pending timeout and dismisses the dialog; result 0
                // shows success, 1 shows failure, and any other value shows nothing.
                case 30:{
                	timeoutHandler.removeMessages(1);
			    	if(progressDialog != null){
			    		progressDialog.dismiss();
			    	}
                	int result = msg.getData().getInt("result");
                	switch(result){
                	case 0:
			        	Toast.makeText(UserActivity.this, getResources().getString(R.string.open_success), Toast.LENGTH_SHORT).show();
			        	break;
                	case 1:
			        	Toast.makeText(UserActivity.this, getResources().getString(R.string.open_fail), Toast.LENGTH_SHORT).show();
			        	break;
			        default:
			        	
                	}
                	break;
                }
                
                default:
                	break;
			}
		}
	};
	
	public Handler timeoutHandler = new Handler()
	{	
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
                // With no reply within 3 s only the dialog closes; each door's lock keeps its own
                // timer.
                case 1:{
			    	if(progressDialog != null){
			    		progressDialog.dismiss();
			    	}
			    	break;
                }

                case 11:{
			    	door1Busy = false;
			    	openButton1.setBackgroundResource(R.drawable.open_btn_bg);
			    	break;
                }

                case 22:{
			    	door2Busy = false;
			    	openButton2.setBackgroundResource(R.drawable.open_btn_bg);
			    	break;
                }

                default:
                	break;
			}
		}
	};
}
