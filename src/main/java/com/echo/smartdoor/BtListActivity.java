/*
 * Lets the user pick a BLE device from the shared device list and store its address for one device
 * slot. The slot comes from the "index" extra; its current address, if the slot exists, is
 * preselected and highlighted. Tapping a row selects that device, and Done saves it under
 * "ble"+index. Done returns result 1 only when the address changed. refreshHandler, registered
 * with BluetoothRevThread, redraws the list on device updates.
 */
package com.echo.smartdoor;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import app.ui.adapter.LightListAdapter;

public class BtListActivity extends Activity {
    public LightListAdapter adapter;
    public int index;
    public ListView listView;
    public SharedPreferences prefs;
    /**
     * Address saved for this slot when the screen opened; empty for a slot index at or beyond the
     * saved "count".
     */
    public String initialAddr = "";
    public String selectedAddr = "";
    public Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1 || msg.what == 17) {
                BtListActivity.this.adapter.refreshDevices(BtListActivity.this.initialAddr);
            }
        }
    };

    public void OnBackClicked(View v) {
        finish();
    }

    /**
     * Without a selection a toast asks for one and the screen stays open.
     */
    public void OnDoneClicked(View v) {
        if (!this.selectedAddr.equals("")) {
            this.prefs.edit().putString("ble" + this.index, this.selectedAddr).commit();
            // Result 1 is set only for a changed address, so the caller can skip a reconnect when
            // the same device is chosen again.
            if (!this.initialAddr.equals(this.selectedAddr)) {
                setResult(1);
            }
            finish();
            return;
        }
        Toast.makeText(this, getResources().getString(R.string.select_device), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bt_list);
        this.listView = (ListView) findViewById(R.id.listview);
        this.prefs = getSharedPreferences("cookie", MODE_PRIVATE);
        this.index = getIntent().getIntExtra("index", 0);
        this.adapter = new LightListAdapter(this);
        this.prefs = getSharedPreferences("cookie", MODE_PRIVATE);
        int count = this.prefs.getInt("count", 0);
        if (this.index < count) {
            String initialAddr2 = this.prefs.getString("ble" + this.index, "");
            this.initialAddr = initialAddr2;
            this.selectedAddr = initialAddr2;
        }
        this.listView.setAdapter(this.adapter);
        this.adapter.refreshDevices(this.initialAddr);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position is used directly as an index into BluetoothRevThread.devices
                // to get the address.
                BtListActivity.this.selectedAddr = (String) BluetoothRevThread.devices.get(position).get("addr");
                BtListActivity.this.adapter.refreshDevices(BtListActivity.this.selectedAddr);
            }
        });
        BluetoothRevThread.setCallbackHandler(this.refreshHandler);
    }
}
