/*
 * Shows the access cards stored for one saved door device and keeps that list in step with the
 * device. onCreate reads the device id and its Bluetooth, Wi-Fi and 4G addresses from the "cookie"
 * preferences, using the index passed in the intent. It then shows the locally saved cards and
 * asks the device for its card count. Once onResume registers revHandler, replies arrive there: a
 * count leads to a request for the list, a list is merged into cards and saved, and a delete
 * result removes the selected card. cards holds every stored card, while visibleCards, which the
 * adapter shows, holds a filtered subset.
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.adapter.CardListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CardListActivity extends Activity {
	public CardListAdapter adapter;
	public ArrayList<Map<String, Object>> cards = new ArrayList<Map<String, Object>>();
	/**
	 * Cards shown in the list and counted in the title, rebuilt by loadCards as a filtered subset
	 * of cards.
	 */
	public ArrayList<Map<String, Object>> visibleCards = new ArrayList<Map<String, Object>>();
	public ListView listView;
	public TextView titleText;
    public ProgressDialog progressDialog;
	
	public int index = 0;
	public int deviceId = 0;
	/**
	 * Position in cards, not in visibleCards, of the card whose delete is pending; it is set to -1
	 * after a successful delete.
	 */
	public int selectedPos;
	public String bleAddr;
	public String wifiAddr;
	public String idHex;
	
	public SharedPreferences prefs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_list);
		
    	titleText = (TextView)findViewById(R.id.titleText);
    	listView = (ListView) findViewById(R.id.listview);
		
		prefs = this.getSharedPreferences("cookie", MODE_PRIVATE); 
		Intent intent = getIntent(); 
		index = intent.getIntExtra("index", 0);
		deviceId = prefs.getInt("id" + index, 0);
		bleAddr = prefs.getString("ble" + index, "");
		wifiAddr = prefs.getString("wifi" + index, "");
		idHex = prefs.getString("id_hex" + index, "");
		
		// The adapter gets visibleCards itself, and loadCards clears and refills that same list
		// object instead of replacing it, then notifies the adapter.
		adapter = new CardListAdapter(this, visibleCards);
		listView.setAdapter(adapter); 
		// List items report actions through itemHandler: what 1 deletes and what 2 shares, with
		// arg1 as the position in visibleCards.
		adapter.setHandler(itemHandler);
		
		// Saved cards are shown at once; queryCards then starts the count, list and merge exchange
		// that refreshes them from the device.
		loadCards();
		queryCards();
	}
	
	public void OnAddClicked(View v) {
    	Intent in = new Intent(this, AddCardActivity.class);
    	in.putExtra("index", index);
    	startActivityForResult(in, 1);
	}
	
	public void OnBackClicked(View v) {
		finish();
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the add-card screen, and a result code of 1 from it triggers a new
        // query so the added card is fetched from the device.
        if (requestCode == 1) {
            if(resultCode == 1){ 
            	queryCards();
            }            
        }

	}
	
	@Override
	public void onResume() {
		super.onResume();
        // Points both the Bluetooth thread and the application's network path at revHandler so
        // that replies from any transport land here; this runs on each resume because other
        // screens register their own handlers.
        BluetoothRevThread.setCallbackHandler(revHandler);
        BluetoothRevThread.stopScanning();
        MyApp.getInstance().setUiHandler(revHandler);
	}
	
	public Handler itemHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int itemPos = msg.arg1;

			if (msg.what == 1) {
				// The visible position is mapped to a position in cards by matching card numbers,
				// because hidden cards make the two indices differ; e.g. cards numbered
				// [0x55000001, 5, 7] show as [5, 7], so visible position 1 becomes selectedPos 2.
				if(itemPos < visibleCards.size() && cards.size() > 0){
					for (int i=0;i<cards.size();i++) {
						if ((Integer)cards.get(i).get("number") == (Integer)visibleCards.get(itemPos).get("number")) {
							selectedPos = i;
					    	sendDeleteCard();
							break;
						}
					}			
				}
				
			}else if (msg.what == 2) {
            	// Shares a plain-text message with the device id and the chosen card's number
            	// through any app that accepts ACTION_SEND.
            	Intent sharingIntent = new Intent(); 
            	sharingIntent.setAction(Intent.ACTION_SEND); 
            	sharingIntent.setType("text/plain"); 
            	sharingIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.device_id_) + deviceId
            		+ " " + getResources().getString(R.string.virtual_card_) + visibleCards.get(itemPos).get("number")); 
            	startActivity(sharingIntent); 

			}
		}
	};
	
	public Handler revHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// Reply 37 carries the device's card count; a positive count requests that many
			// entries starting at 1, and zero leaves the saved list untouched.
			if (msg.what == 37) {
				int cardCount = msg.getData().getInt("count");
				
				if (cardCount > 0) {
					sendCardUpdate(1, cardCount);
				}
				
			}else if (msg.what == 38) {
				int i, j;
				
				int count = msg.getData().getInt("count");
				
				// Reply 38 is merged rather than replacing the list: each entry with a positive
				// number not already in cards is appended. For example, cards numbered [5] and a
				// reply holding 5 and 7 become [5, 7].
				if (count > 0) {
					for (i=0;i<count;i++) {
						int number = msg.getData().getInt("number" + i);
						
						if (number > 0) {
							int foundPos = -1;
							int size = cards.size();
							if (size > 0) {
								for (j=0;j<size;j++) {
									if ((Integer)cards.get(j).get("number") == number) {
										foundPos = j;
										break;
									}
								}
							}
							
							if (foundPos < 0) {
																
						    	Map<String, Object> item = new HashMap<String, Object>();
						    	item.put("index", msg.getData().getInt("index" + i));
						    	item.put("number", msg.getData().getInt("number" + i));
						    	item.put("start", msg.getData().getString("start" + i));
						    	item.put("end", msg.getData().getString("end" + i));
						    	cards.add(item);
							}
						}	
					}
					
					// Saving before loading lets loadCards rebuild both lists, the title and the
					// adapter from the preferences just written.
					saveCards();
					loadCards();
				}
				
			}else if (msg.what == 39) {
				// Reply 39 is the delete result: 0 removes the card at selectedPos and saves, 1
				// shows a failure, and any other value only closes the dialog.
				int result = msg.getData().getInt("result");
				progressDialog.dismiss();
				
				if (result == 0) {
					Toast.makeText(CardListActivity.this, getResources().getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
					
					if (selectedPos >= 0 && selectedPos < cards.size()) {
				    	cards.remove(selectedPos);
				    	// With selectedPos at -1, a repeated success reply fails the range check,
				    	// so one delete removes only one card.
				    	selectedPos = -1;
				    	saveCards();
				    	loadCards();
					}
				}else if (result == 1) {
					Toast.makeText(CardListActivity.this, getResources().getString(R.string.delete_fail), Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	Handler msgHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			if (msg.what == 1) {
			}else if (msg.what == 2) {
			}else if (msg.what == 3) {
			}else if (msg.what == 4) {
			}else if (msg.what == 5) {
			}
		}
	};
	
	/**
	 * Deletes the card at selectedPos through the first usable transport and shows a cancelable
	 * progress dialog until reply 39 arrives. Callers must set selectedPos first, and nothing is
	 * sent when deviceId is 0 or below.
	 */
	public final void sendDeleteCard() {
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
			if(sign == 1){
	            progressDialog = ProgressDialog.show(CardListActivity.this, getResources().getString(R.string.deleting), getResources().getString(R.string.wait), true, true);
				BluetoothRevThread.deleteCard(bleAddr, deviceId, (Integer)cards.get(selectedPos).get("number"));
			}else if(!wifiAddr.equals("")){
	            progressDialog = ProgressDialog.show(CardListActivity.this, getResources().getString(R.string.deleting), getResources().getString(R.string.wait), true, true);
				MyApp.getInstance().sendDeleteCardMac(wifiAddr, deviceId, (Integer)cards.get(selectedPos).get("number"));
			}else if (!idHex.equals("")) {
	            progressDialog = ProgressDialog.show(CardListActivity.this, getResources().getString(R.string.deleting), getResources().getString(R.string.wait), true, true);
				MyApp.getInstance().sendDeleteCard4G(idHex, deviceId, (Integer)cards.get(selectedPos).get("number"));
			}else{
				Toast.makeText(CardListActivity.this, getResources().getString(R.string.no_device), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Requests the card count, which comes back as reply 37, using the same transport order as
	 * sendDeleteCard but with no dialog and no toast when no transport is available.
	 */
	public final void queryCards() {
		if(deviceId > 0){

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
			if(sign == 1){
				BluetoothRevThread.getCardCount(bleAddr, deviceId);
			}else if(!wifiAddr.equals("")){
				MyApp.getInstance().sendGetCardCountMac(wifiAddr, deviceId);
			}else if(!idHex.equals("")){
				MyApp.getInstance().sendGetCardCount4G(idHex, deviceId);
			}
		}
	}
	
	/**
	 * Requests count cards starting at position from; they come back as reply 38.
	 */
	public final void sendCardUpdate(int from, int count) {
		if(deviceId > 0){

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
			if(sign == 1){
				BluetoothRevThread.getCardList(bleAddr, deviceId, from, count);
			}else if(!wifiAddr.equals("")){
				MyApp.getInstance().sendGetCardListMac(wifiAddr, deviceId, from, count);
			}else if(!idHex.equals("")){
				MyApp.getInstance().sendGetCardList4G(idHex, deviceId, from, count);
			}
		}
	}
	
	/**
	 * Rebuilds cards and visibleCards from the preferences of the current deviceId; when the
	 * card_count key is missing, the lists stay empty and the title shows (0).
	 */
	public final void loadCards() {
    	int i;
    	
    	cards.clear();
    	visibleCards.clear();
		
		// Keys combine deviceId and position, e.g. deviceId 12 and i 0 read card_number_12_0.
		int count = prefs.getInt("card_count" + deviceId, 0);
		if (count > 0) {
			for (i=0;i<count;i++) {
		    	Map<String, Object> item = new HashMap<String, Object>();
		    	item.put("index", prefs.getInt("card_index_" + deviceId + "_" + i, 0));
		    	item.put("number", prefs.getInt("card_number_" + deviceId + "_" + i, 0));
		    	item.put("start", prefs.getString("card_start_" + deviceId + "_" + i, ""));
		    	item.put("end", prefs.getString("card_end_" + deviceId + "_" + i, ""));
		    	cards.add(item);
		    	
		    	// Cards numbered 0x55000000 or above stay in cards, so they are saved and merged,
		    	// but they are left out of the list and the title count.
		    	if (prefs.getInt("card_number_" + deviceId + "_" + i, 0) < 0x55000000) {
		    		visibleCards.add(item);
				}
			}
		}
		
		titleText.setText(getResources().getString(R.string.card_list) + "(" + visibleCards.size() + ")");
		
		adapter.notifyDataSetChanged();
	}
		
	/**
	 * Writes the count first, then four keys for each position. If the list has shrunk, keys
	 * beyond the new count remain in storage, but loadCards reads only up to card_count.
	 */
	public final void saveCards() {
		int i;
		int count = cards.size();
		prefs.edit().putInt("card_count" + deviceId, count).commit();
		if (count > 0) {
			for (i=0;i<count;i++) {
				prefs.edit().putInt("card_index_" + deviceId + "_" + i, (Integer)cards.get(i).get("index")).commit();
				prefs.edit().putInt("card_number_" + deviceId + "_" + i, (Integer)cards.get(i).get("number")).commit();
				prefs.edit().putString("card_start_" + deviceId + "_" + i, (String)cards.get(i).get("start")).commit();
				prefs.edit().putString("card_end_" + deviceId + "_" + i, (String)cards.get(i).get("end")).commit();
			}
		}
	}
}
