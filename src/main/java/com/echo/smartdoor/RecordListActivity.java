/*
 * Shows the stored access records of one door device and refreshes them from the device over
 * Bluetooth, Wi-Fi or the idHex route. The device id and addresses come from the "cookie"
 * preferences slot named by the intent's index, and records are cached there under keys built from
 * deviceId and a position. The read buttons send a request and show a progress dialog. Replies
 * arrive on dataHandler, which merges rows by index and schedules progressHandler to save, reload
 * and dismiss the dialog. A delete request from the adapter passes through progressHandler to
 * deleteRecord, and its reply on dataHandler removes the row and rewrites the cache.
 */
package com.echo.smartdoor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.adapter.RecordListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class RecordListActivity extends Activity {
	private ListView listView;
	private TextView titleText;
	private int selectedIndex;
	/**
	 * Row in the sorted list chosen for deletion; it is set before deleteRecord runs and read
	 * again when the delete reply (what 39) arrives.
	 */
	private int selectedPosition;
	private int deviceId;
	private String bleAddress;
	private String wifiAddress;
	private String idHex;
	
	private SharedPreferences prefs;
	private RecordListAdapter adapter;
	private IndexComparator comparator;

	/**
	 * Set by read-all so that the first non-empty reply batch replaces the list instead of merging
	 * into it; it is cleared right after that batch.
	 */
	private boolean readingAll = false;
	/**
	 * Shared by the adapter, loadRecords, saveRecords and both handlers; each map holds index,
	 * type, pass, door, inout and number as ints and time as a String.
	 */
	private ArrayList<Map<String, Object>> records = new ArrayList<Map<String, Object>>();
	private ProgressDialog progressDialog;

	{
		// Handler that is created but never used
		new Handler() {
			@Override
			public void handleMessage(Message msg) {
			}
		};
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.record_list);
		
		titleText = (TextView)findViewById(R.id.titleText);
		listView = (ListView)findViewById(R.id.listview);
		
	    prefs = getSharedPreferences("cookie", Context.MODE_PRIVATE);
	    
	    comparator = new IndexComparator();
	    
	    // The index picks the preference slot. Missing keys give deviceId 0, which makes every
	    // read and delete click do nothing, and empty addresses, which rule out those routes.
	    selectedIndex = getIntent().getIntExtra("index", 0);
	    deviceId = prefs.getInt("id" + selectedIndex, 0);
	    bleAddress = prefs.getString("ble" + selectedIndex, "");
	    wifiAddress = prefs.getString("wifi" + selectedIndex, "");
	    idHex = prefs.getString("id_hex" + selectedIndex, "");
	    
	    adapter = new RecordListAdapter(RecordListActivity.this, records);
	    listView.setAdapter(adapter);
	    // The adapter reports a row's delete action to progressHandler as what 1, with the row
	    // position in arg1.
	    adapter.setHandler(progressHandler);
	    
	    // Shows the cached records before any device request is made.
	    loadRecords();
	}
	
	@Override
	public void onResume(){
	    super.onResume();
	    
	    // Both reply sources are pointed at dataHandler on every resume, because UserActivity
	    // registers its own handler the same way; replies go to whichever screen resumed last.
	    BluetoothRevThread.setCallbackHandler(dataHandler);
	    BluetoothRevThread.stopScanning();
	    
		MyApp myApp = MyApp.getInstance();
		myApp.setUiHandler(dataHandler);
	}
	
	public void OnBackClicked(View v) {
		finish();
	}
	
	public void OnAddClicked(View v) {
    	Intent intent = new Intent(this, AddAppActivity.class);
    	intent.putExtra("index", selectedIndex);
    	startActivityForResult(intent, 1);
	}
	
	/**
	 * Picks the first route available: Bluetooth when the device list has an entry whose addr
	 * equals bleAddress with notify true, else the Wi-Fi address, else idHex, else a no_device
	 * toast. It passes -1 and 12 where read-all passes 1 and -1, and it leaves readingAll false so
	 * replies merge into the current list.
	 */
	public void OnReadClicked(View v) {
		if(deviceId > 0) {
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

			if(connected) {
				readingAll = false;
				progressDialog = ProgressDialog.show(this, getResources().getString(R.string.reading), getResources().getString(R.string.wait), true, true);
				BluetoothRevThread.getRecordList(bleAddress, deviceId, -1, 12);
			} else if(!wifiAddress.equals("")) {
				readingAll = false;
				progressDialog = ProgressDialog.show(this, getResources().getString(R.string.reading), getResources().getString(R.string.wait), true, true);
				MyApp myApp = MyApp.getInstance();
				myApp.sendGetRecordListByWifiMac(wifiAddress, deviceId, -1, 12);
			} else if(!idHex.equals("")) {
				readingAll = false;
				progressDialog = ProgressDialog.show(this, getResources().getString(R.string.reading), getResources().getString(R.string.wait), true, true);
				MyApp myApp = MyApp.getInstance();
				myApp.sendGetRecordListMac(idHex, deviceId, -1, 12);
			} else {
				Toast.makeText(this, getResources().getString(R.string.no_device), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Uses the same route choice as OnReadClicked, but sets readingAll so that the first non-empty
	 * reply replaces the list.
	 */
	public void OnReadAllClicked(View v) {
		if(deviceId > 0) {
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

			if(connected) {
				readingAll = true;
				progressDialog = ProgressDialog.show(this, getResources().getString(R.string.reading), getResources().getString(R.string.wait), true, true);
				BluetoothRevThread.getRecordList(bleAddress, deviceId, 1, -1);
			} else if(!wifiAddress.equals("")) {
				readingAll = true;
				progressDialog = ProgressDialog.show(this, getResources().getString(R.string.reading), getResources().getString(R.string.wait), true, true);
				MyApp myApp = MyApp.getInstance();
				myApp.sendGetRecordListByWifiMac(wifiAddress, deviceId, 1, -1);
			} else if(!idHex.equals("")) {
				readingAll = true;
				progressDialog = ProgressDialog.show(this, getResources().getString(R.string.reading), getResources().getString(R.string.wait), true, true);
				MyApp myApp = MyApp.getInstance();
				myApp.sendGetRecordListMac(idHex, deviceId, 1, -1);
			} else {
				Toast.makeText(this, getResources().getString(R.string.no_device), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Sends a delete for the row at selectedPosition using its number field, and only over a
	 * Bluetooth link; without one it shows no_device. A deviceId of 0 or less makes it do nothing.
	 * The reply comes back as what 39 on dataHandler.
	 */
	private void deleteRecord() {
		if(deviceId > 0) {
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

			if(connected) {
				progressDialog = ProgressDialog.show(this, getResources().getString(R.string.deleting), getResources().getString(R.string.wait), true, true);
				BluetoothRevThread.deleteCard(bleAddress, deviceId, (int)records.get(selectedPosition).get("number"));
			} else {
				Toast.makeText(this, getResources().getString(R.string.no_device), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private Handler dataHandler = new Handler()
	{	
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
                // A batch of records: a count, then values under keys suffixed 0 to count-1. A
                // count of 0 changes nothing and leaves the dialog open.
                case 40:{
                	int recordCount = msg.getData().getInt("count");
                	if(recordCount > 0){
                		if(readingAll){
                			records.clear();
                			readingAll = false;
                		}
                		for(int i=0; i<recordCount; i++){
						    int index = msg.getData().getInt("index" + i);
						    
						    // Rows with an index of 0 or less are dropped, and an index already in
						    // the list is skipped, so repeated batches add no duplicates; for
						    // example, a batch with indexes 5 and 6 into a list holding 6 adds
						    // only 5.
						    if(index > 0){
							    int matchedIndex = -1;
							    if(records.size() > 0){
							    	for(int j=0; j<records.size(); j++){
							    		if((int)records.get(j).get("index") == index){
							    			matchedIndex = j;
							    			break;
							    		}
							    	}
							    }
							    
								if(matchedIndex < 0){
								    Map<String, Object> map = new HashMap<String, Object>();
								    map.put("index", msg.getData().getInt("index" + i));
								    map.put("type", msg.getData().getInt("type" + i));
								    map.put("pass", msg.getData().getInt("pass" + i));
								    map.put("door", msg.getData().getInt("door" + i));
								    map.put("inout", msg.getData().getInt("inout" + i));
								    map.put("number", msg.getData().getInt("number" + i));
								    map.put("time", msg.getData().getString("time" + i));
								    records.add(map);
								}
						    }
                		}
			    	
					    titleText.setText(getResources().getString(R.string.user_record) + "(" + records.size() + ")");
					    // Debounce: each batch cancels the pending what 11 and posts a new one
					    // 2000 ms out, so saving, reloading and dismissing happen once, 2 s after
					    // the last batch (batches at 0 s and 1.5 s are saved at 3.5 s). New rows
					    // reach the list view only then, through loadRecords.
					    progressHandler.removeMessages(11);
					    progressHandler.sendEmptyMessageDelayed(11, 2000);
                	}
                	break;
                }

                case 39:{
                	// Reply to deleteRecord: on success the selected row leaves the list and the
                	// stored records.
			    	if(progressDialog != null){
			    		progressDialog.dismiss();
			    	}
                	// selectedPosition points into the sorted list as it was when the delete was
                	// requested, and the bound check stops a list that shrank in the meantime from
                	// throwing. Saving and then reloading rewrites the cache without the row and
                	// re-sorts it.
                	if(msg.getData().getInt("result") == 0 && selectedPosition < records.size()){
                		records.remove(selectedPosition);
                		saveRecords();
                		loadRecords();
                		Toast.makeText(RecordListActivity.this, getResources().getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
                	}else{
                		Toast.makeText(RecordListActivity.this, getResources().getString(R.string.delete_fail), Toast.LENGTH_SHORT).show();
                	}
                	break;
                }
                
                default:
                	break;
			}
		}
	};

	private Handler progressHandler = new Handler()
	{	
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			int index = msg.arg1;
			switch (msg.what)
			{
				// Positions past the end of the list are ignored.
				case 1:{
		            if(index < records.size()){
		            	selectedPosition = index;
		            	deleteRecord();
		            }
		            break;
				}

                // The merged list is saved before the reload because loadRecords rebuilds records
                // from preferences and would otherwise drop the rows received since the last save.
                case 11:{
                	saveRecords();
                	loadRecords();
                	
			    	if(progressDialog != null){
			    		progressDialog.dismiss();
			    	}
                	break;
                }
                
                default:
                	break;
			}
		}
	};

	/**
	 * Rebuilds records from keys such as record_index_<deviceId>_<i>, for i from count-1 down to
	 * 0. Missing door and inout values default to 1, other ints to 0, and time to an empty string.
	 * The sort then orders rows by index whatever the read order was. The list is cleared first,
	 * so a count of 0 shows no rows.
	 */
	private void loadRecords() {
		records.clear();
	    int count = prefs.getInt("record_count" + deviceId, 0);
	    if(count > 0){
	    	for(int i=count-1; i>=0; i--){
			    Map<String, Object> map = new HashMap<String, Object>();
			    map.put("index", prefs.getInt("record_index_" + deviceId + "_" + i, 0));
			    map.put("type", prefs.getInt("record_type_" + deviceId + "_" + i, 0));
			    map.put("pass", prefs.getInt("record_pass_" + deviceId + "_" + i, 0));
			    map.put("door", prefs.getInt("record_door_" + deviceId + "_" + i, 1));
			    map.put("inout", prefs.getInt("record_inout_" + deviceId + "_" + i, 1));
			    map.put("number", prefs.getInt("record_number_" + deviceId + "_" + i, 0));
			    map.put("time", prefs.getString("record_time_" + deviceId + "_" + i, ""));
			    records.add(map);
	    	}
	    }
	    
	    Collections.sort(records, comparator);
	    titleText.setText(getResources().getString(R.string.user_record) + "(" + records.size() + ")");
	    adapter.notifyDataSetChanged();
	}

	/**
	 * Writes record_count and then each row in the list's current order, so position i in the
	 * sorted list becomes suffix i, with each value committed by its own edit. Keys past the new
	 * count are left as they are, and loadRecords reads only up to record_count.
	 */
	private void saveRecords() {
	    int count = records.size();
	    prefs.edit().putInt("record_count" + deviceId, count).commit();
	    if(count > 0){
	    	for(int i=0; i<count; i++){
			    prefs.edit().putInt("record_index_" + deviceId + "_" + i, (int)records.get(i).get("index")).commit();
			    prefs.edit().putInt("record_type_" + deviceId + "_" + i, (int)records.get(i).get("type")).commit();
			    prefs.edit().putInt("record_pass_" + deviceId + "_" + i, (int)records.get(i).get("pass")).commit();
			    prefs.edit().putInt("record_door_" + deviceId + "_" + i, (int)records.get(i).get("door")).commit();
			    prefs.edit().putInt("record_inout_" + deviceId + "_" + i, (int)records.get(i).get("inout")).commit();
			    prefs.edit().putInt("record_number_" + deviceId + "_" + i, (int)records.get(i).get("number")).commit();
			    prefs.edit().putString("record_time_" + deviceId + "_" + i, (String)records.get(i).get("time")).commit();
	    	}
	    }
	}
	
    /**
     * Orders rows by index, highest first: for indexes 7 and 3, compare(7, 3) returns 3 - 7 = -4,
     * so 7 comes before 3.
     */
    public class IndexComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
        	Map<String, Object> data1 = (Map<String, Object>)lhs;
        	Map<String, Object> data2 = (Map<String, Object>)rhs;
            return (int)data2.get("index") - (int)data1.get("index");
        }
    }
}
