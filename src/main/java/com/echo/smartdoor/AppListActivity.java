/*
 * Shows the virtual cards stored on one saved door device, keeps a copy of them in
 * SharedPreferences, and lets the user share or delete a card. The device slot comes from the
 * "index" extra, and its id and BLE, Wi-Fi and idHex addresses are read from the "cookie"
 * preferences. onCreate shows the cached list and then asks the device for its card count. Replies
 * reach revHandler: a count triggers a range fetch, fetched cards are merged into cards, and a
 * delete result removes selectedPos. Each change is saved to preferences and reloaded. Requests go
 * over BLE when the device is connected with notify on, else over Wi-Fi, else through idHex.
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

import app.ui.adapter.AppListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AppListActivity extends Activity {
    /**
     * Adapter backing listView, built over users; list row buttons report back through
     * actionHandler.
     */
    public AppListAdapter adapter;
    /**
     * Device id read from preferences; zero means no device, and then deleteCard, syncCards and
     * pushCardRange do nothing.
     */
    public int deviceId;
    public int index;
    public ListView listView;
    public String bleAddr;
    public String wifiAddr;
    public String idHex;
    /**
     * Every card known for the device, in saved order; selectedPos indexes this list, not users.
     */
    public ArrayList<Map<String, Object>> cards = new ArrayList<>();
    /**
     * Subset of cards shown in the list, holding the same map objects; adapter row positions index
     * this list.
     */
    public ArrayList<Map<String, Object>> users = new ArrayList<>();
    public SharedPreferences prefs = null;
    public ProgressDialog progressDialog = null;
    public TextView titleText = null;
    /**
     * Index into cards of the card being deleted; set before deleteCard and reset to -1 once the
     * delete succeeds.
     */
    public int selectedPos;
    /**
     * Receives row actions from the adapter, with the row position in arg1: what 1 deletes that
     * row's card and what 2 shares its details.
     */
    public Handler actionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int pos = msg.arg1;
            if (msg.what == 1) {
                // The row position is checked against users, and the users entry is then matched
                // to its place in cards, because deleteCard and the delete reply work on cards
                // indexes.
                if (pos < AppListActivity.this.users.size() && AppListActivity.this.cards.size() > 0) {
                    int i = 0;
                    while (true) {
                        if (i >= AppListActivity.this.cards.size()) {
                            break;
                        } else if ((Integer) AppListActivity.this.cards.get(i).get("number") == (Integer) AppListActivity.this.users.get(pos).get("number")) {
                            AppListActivity.this.selectedPos = i;
                            AppListActivity.this.deleteCard();
                            break;
                        } else {
                            i++;
                        }
                    }
                }
            } else if (msg.what == 2) {
                // Builds a plain-text share intent with the device id and card number, and adds
                // the Wi-Fi and BLE addresses only when they are set.
                Intent send = new Intent();
                send.setAction(Intent.ACTION_SEND);
                send.setType("text/plain");
                String info = AppListActivity.this.getResources().getString(R.string.device_id_) + AppListActivity.this.deviceId + " " + AppListActivity.this.getResources().getString(R.string.virtual_card_) + AppListActivity.this.users.get(pos).get("number");
                if (!AppListActivity.this.wifiAddr.equals("")) {
                    info = info + " " + AppListActivity.this.getResources().getString(R.string.wifi_addr_) + AppListActivity.this.wifiAddr;
                }
                if (!AppListActivity.this.bleAddr.equals("")) {
                    info = info + " " + AppListActivity.this.getResources().getString(R.string.ble_addr_) + AppListActivity.this.bleAddr;
                }
                send.putExtra(Intent.EXTRA_TEXT, info);
                AppListActivity.this.startActivity(send);
            }
        }
    };

    /**
     * Handles device replies delivered by BluetoothRevThread or MyApp, which onResume registers it
     * with. Only the card-list and delete-success paths reach the save and reload at the end;
     * every other path returns early.
     */
    public Handler revHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A count reply: cards 1 through count are then requested, e.g. a count of 5 calls
            // pushCardRange(1, 5). A count of zero or less requests nothing.
            if (msg.what == 37) {
                int data = msg.getData().getInt("count");
                if (data > 0) {
                    AppListActivity.this.pushCardRange(1, data);
                }
                return;
            } else if (msg.what == 38) {
                // A card-list reply carries count entries in the bundle under keys suffixed 0 to
                // count-1. Entries with a number of zero or less are skipped.
                int count = msg.getData().getInt("count");
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        int number = msg.getData().getInt("number" + i);
                        if (number > 0) {
                            // A card whose number is already in cards is not added again, so a
                            // repeated range reply leaves no duplicates.
                            int number_pos = -1;
                            if (AppListActivity.this.cards.size() > 0) {
                                int j = 0;
                                while (true) {
                                    if (j >= AppListActivity.this.cards.size()) {
                                        break;
                                    } else if ((Integer) AppListActivity.this.cards.get(j).get("number") == number) {
                                        number_pos = j;
                                        break;
                                    } else {
                                        j++;
                                    }
                                }
                            }
                            if (number_pos < 0) {
                                Map<String, Object> m = new HashMap<>();
                                m.put("index", msg.getData().getInt("index" + i));
                                m.put("number", msg.getData().getInt("number" + i));
                                m.put("start", msg.getData().getString("start" + i));
                                m.put("end", msg.getData().getString("end" + i));
                                AppListActivity.this.cards.add(m);
                            }
                        }
                    }
                } else {
                    return;
                }
            } else if (msg.what == 39) {
                // Delete reply: the dialog opened by deleteCard is closed whatever the result.
                AppListActivity.this.progressDialog.dismiss();
                int result = msg.getData().getInt("result");
                if (result == 0) {
                    Toast.makeText(AppListActivity.this, AppListActivity.this.getResources().getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
                    // The bounds check guards against a reply with no pending selection, e.g.
                    // after selectedPos was reset to -1.
                    if (AppListActivity.this.selectedPos >= 0 && AppListActivity.this.selectedPos < AppListActivity.this.cards.size()) {
                        AppListActivity.this.cards.remove(AppListActivity.this.selectedPos);
                        AppListActivity.this.selectedPos = -1;
                    } else {
                        return;
                    }
                } else {
                    // Result 1 shows a failure toast; any other non-zero result is ignored without
                    // a message.
                    if (result == 1) {
                        Toast.makeText(AppListActivity.this, AppListActivity.this.getResources().getString(R.string.delete_fail), Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
            } else {
                return;
            }
            // Saving and then reloading rebuilds both users and the title count from preferences,
            // so the list matches what was stored.
            AppListActivity.this.saveCards();
            AppListActivity.this.loadCards();
        }
    };

    /**
     * Opens the add screen for the same device slot; a result code of 1 from it triggers a resync
     * in onActivityResult.
     */
    public void OnAddClicked(View v) {
        Intent intent = new Intent(this, AddAppActivity.class);
        intent.putExtra("index", this.index);
        startActivityForResult(intent, 1);
    }

    public void OnBackClicked(View v) {
        finish();
    }

    /**
     * Sends a delete for cards.get(selectedPos), so selectedPos must be a valid cards index when
     * this runs. A progress dialog is shown only when a transport was chosen; with no transport a
     * toast is shown and nothing is sent.
     */
    public final void deleteCard() {
        if (this.deviceId > 0) {
            boolean exist = false;
            // The BLE path is used only when a device with the stored BLE address is in the shared
            // list and its notify flag is true.
            if (BluetoothRevThread.devices.size() > 0) {
                int i = 0;
                while (true) {
                    if (i >= BluetoothRevThread.devices.size()) {
                        break;
                    } else if (((String) BluetoothRevThread.devices.get(i).get("addr")).equals(this.bleAddr) && (Boolean) BluetoothRevThread.devices.get(i).get("notify")) {
                        exist = true;
                        break;
                    } else {
                        i++;
                    }
                }
            }
            if (exist) {
                this.progressDialog = ProgressDialog.show(this, getResources().getString(R.string.deleting), getResources().getString(R.string.wait), true, true);
                BluetoothRevThread.deleteCard(this.bleAddr, this.deviceId, (Integer) this.cards.get(this.selectedPos).get("number"));
            } else if (!this.wifiAddr.equals("")) {
                this.progressDialog = ProgressDialog.show(this, getResources().getString(R.string.deleting), getResources().getString(R.string.wait), true, true);
                MyApp.getInstance().sendDeleteCardMac(this.wifiAddr, this.deviceId, (Integer) this.cards.get(this.selectedPos).get("number"));
            } else if (!this.idHex.equals("")) {
                this.progressDialog = ProgressDialog.show(this, getResources().getString(R.string.deleting), getResources().getString(R.string.wait), true, true);
                MyApp.getInstance().sendDeleteCard4G(this.idHex, this.deviceId, (Integer) this.cards.get(this.selectedPos).get("number"));
            } else {
                Toast.makeText(this, getResources().getString(R.string.no_device), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Starts a sync by asking the device for its card count; the reply arrives in revHandler. With
     * no usable transport nothing is sent and no message is shown.
     */
    public final void syncCards() {
        if (this.deviceId > 0) {
            boolean exist = false;
            if (BluetoothRevThread.devices.size() > 0) {
                int i = 0;
                while (true) {
                    if (i >= BluetoothRevThread.devices.size()) {
                        break;
                    } else if (((String) BluetoothRevThread.devices.get(i).get("addr")).equals(this.bleAddr) && (Boolean) BluetoothRevThread.devices.get(i).get("notify")) {
                        exist = true;
                        break;
                    } else {
                        i++;
                    }
                }
            }
            if (exist) {
                BluetoothRevThread.getCardCount(this.bleAddr, this.deviceId);
            } else if (!this.wifiAddr.equals("")) {
                MyApp.getInstance().sendGetCardCountMac(this.wifiAddr, this.deviceId);
            } else if (!this.idHex.equals("")) {
                MyApp.getInstance().sendGetCardCount4G(this.idHex, this.deviceId);
            }
        }
    }

    /**
     * Requests cards numbered start to end from the device over the same transport order as
     * deleteCard; the cards come back in a card-list reply to revHandler.
     */
    public final void pushCardRange(int start, int end) {
        if (this.deviceId > 0) {
            boolean exist = false;
            if (BluetoothRevThread.devices.size() > 0) {
                int i = 0;
                while (true) {
                    if (i >= BluetoothRevThread.devices.size()) {
                        break;
                    } else if (((String) BluetoothRevThread.devices.get(i).get("addr")).equals(this.bleAddr) && (Boolean) BluetoothRevThread.devices.get(i).get("notify")) {
                        exist = true;
                        break;
                    } else {
                        i++;
                    }
                }
            }
            if (exist) {
                BluetoothRevThread.getCardList(this.bleAddr, this.deviceId, start, end);
            } else if (!this.wifiAddr.equals("")) {
                MyApp.getInstance().sendGetCardListMac(this.wifiAddr, this.deviceId, start, end);
            } else if (!this.idHex.equals("")) {
                MyApp.getInstance().sendGetCardList4G(this.idHex, this.deviceId, start, end);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the add screen; result 1 means it changed something on the device.
        if (requestCode == 1 && resultCode == 1) {
            syncCards();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_list);
        this.titleText = (TextView) findViewById(R.id.titleText);
        this.listView = (ListView) findViewById(R.id.listview);
        this.prefs = getSharedPreferences("cookie", MODE_PRIVATE);
        this.index = getIntent().getIntExtra("index", 0);
        // Each device slot keeps its settings under keys suffixed with the slot index, e.g. slot 2
        // uses "id2", "ble2", "wifi2" and "id_hex2".
        this.deviceId = this.prefs.getInt("id" + this.index, 0);
        this.bleAddr = this.prefs.getString("ble" + this.index, "");
        this.wifiAddr = this.prefs.getString("wifi" + this.index, "");
        this.idHex = this.prefs.getString("id_hex" + this.index, "");
        this.adapter = new AppListAdapter(this, this.users);
        this.listView.setAdapter(this.adapter);
        this.adapter.setHandler(this.actionHandler);
        // The cached list is shown at once; syncCards then refreshes it from the device.
        loadCards();
        syncCards();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Routes both the BLE and network replies to revHandler while this screen is in front, and
        // stops any BLE scan.
        BluetoothRevThread.setCallbackHandler(this.revHandler);
        BluetoothRevThread.stopScanning();
        MyApp.getInstance().setUiHandler(this.revHandler);
    }

    /**
     * Rebuilds cards and users from preferences; users takes only entries whose number is at or
     * above the threshold below, and the title shows the users count.
     */
    public final void loadCards() {
        this.cards.clear();
        this.users.clear();
        // Card keys are scoped by device id, not slot index, e.g. "card_number_7_0" for device 7,
        // first card.
        int count = this.prefs.getInt("card_count" + this.deviceId, 0);
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                Map<String, Object> card = new HashMap<>();
                card.put("index", this.prefs.getInt("card_index_" + this.deviceId + "_" + i, 0));
                card.put("number", this.prefs.getInt("card_number_" + this.deviceId + "_" + i, 0));
                card.put("start", this.prefs.getString("card_start_" + this.deviceId + "_" + i, ""));
                card.put("end", this.prefs.getString("card_end_" + this.deviceId + "_" + i, ""));
                this.cards.add(card);
                if (this.prefs.getInt("card_number_" + this.deviceId + "_" + i, 0) >= 1426063360) {
                    this.users.add(card);
                }
            }
        }
        this.titleText.setText(getResources().getString(R.string.app_user_list) + "(" + this.users.size() + ")");
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Writes cards to preferences under the same device-scoped keys that loadCards reads. Keys
     * past the new count stay behind but are never read, because loadCards stops at card_count.
     */
    public final void saveCards() {
        int count = this.cards.size();
        this.prefs.edit().putInt("card_count" + this.deviceId, count).commit();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                this.prefs.edit().putInt("card_index_" + this.deviceId + "_" + i, (Integer) this.cards.get(i).get("index")).commit();
                this.prefs.edit().putInt("card_number_" + this.deviceId + "_" + i, (Integer) this.cards.get(i).get("number")).commit();
                this.prefs.edit().putString("card_start_" + this.deviceId + "_" + i, (String) this.cards.get(i).get("start")).commit();
                this.prefs.edit().putString("card_end_" + this.deviceId + "_" + i, (String) this.cards.get(i).get("end")).commit();
            }
        }
    }
}
