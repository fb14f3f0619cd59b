/*
 * Adds or edits one door entry, keeping every setting in the "cookie" SharedPreferences under keys
 * suffixed by the entry's index, with "count" holding how many entries exist. OnAddClicked
 * validates the form and saves it. A manager entry linked over Bluetooth, Wi-Fi or 4G is first
 * bound: the method sends a login command and returns early. The reply arrives as message 20 on
 * resultHandler, which onResume registers with BluetoothRevThread and MyApp. On success that
 * handler fills in the device id and calls OnAddClicked again to finish saving, while
 * timeoutHandler re-runs OnAddClicked when no reply comes in time.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import org.eclipse.paho.client.mqttv3.MqttClient;

public class AddActivity extends Activity {

    public EditText nameEdit;
    public EditText idEdit;
    public EditText cardEdit;
    public EditText passwordEdit;
    public RadioButton userRadio;
    public RadioButton managerRadio;
    public EditText wifiEdit;

    public EditText btEdit;
    public CheckBox g4CheckBox;

    public LinearLayout cardLayout;
    public LinearLayout passwordLayout;
    public TextView separatorView;
    public Button addButton;

    public SharedPreferences prefs;
    /**
     * Slot of this entry in preferences; a value equal to the stored count means a new entry, and
     * a smaller one means editing an existing entry.
     */
    public int index;
    /**
     * Automatic re-sends left after a bind timeout. A button press resets it to 2, and the 4G path
     * sets it to 0, so 4G never retries.
     */
    public int retryCount = 2;
    public ProgressDialog progressDialog;
    /**
     * Bluetooth address of the entry, loaded in onCreate when editing or taken from the scan
     * screen's result; bleBound marks that it came from a fresh scan in this session.
     */
    public String bleAddress;
    public String wifiAddress;
    public boolean bleBound = false;
    public boolean wifiBound = false;
    /**
     * Cleared after a successful bind so that the re-entry of OnAddClicked saves the form instead
     * of binding over 4G again.
     */
    public boolean canBind = true;
    /**
     * Receives message 1, posted 3 s (Bluetooth, Wi-Fi) or 10 s (4G) after a login command unless
     * a reply removes it first. With retryCount at 2, the first two timeouts each re-send the
     * command through OnAddClicked(null), and the third shows the timeout toast.
     */
    public Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                if (progressDialog != null)
                    progressDialog.dismiss();
                if (retryCount > 0) {
                    retryCount--;
                    OnAddClicked(null);
                } else {
                    Toast.makeText(AddActivity.this, "timeout", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };
    public Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int result;
            // Bind result: case 0 success, 1 wrong mode, 2 failure. A reply to a bind that this
            // screen did not start is ignored.
            if (msg.what == 20 && progressDialog != null) {
                // Cancel the pending timeout so that a reply is not followed by a retry.
                timeoutHandler.removeMessages(1);
                progressDialog.dismiss();
                result = msg.getData().getInt("result");
                switch (result) {
                    case 0: {
                        Toast.makeText(AddActivity.this, getResources().getString(R.string.bind_success), Toast.LENGTH_SHORT).show();
                        int id = msg.getData().getInt("id");
                        // The id reported by the device goes into the id field, where the
                        // re-entered OnAddClicked reads it back.
                        idEdit.setText(String.valueOf(id));


                        prefs.edit().putInt("id" + index, id).commit();
                        // The password is also kept per device id, e.g. "password_26" for id 26.
                        prefs.edit().putString("password_" + id, passwordEdit.getText().toString()).commit();

                        // Clearing both link flags and canBind steers the re-entry below into the
                        // manual-id branch with no further bind, so it falls through to the common
                        // save.
                        bleBound = false;
                        wifiBound = false;
                        canBind = false;

                        if (g4CheckBox.isChecked()) {
                            // The 4G key is the id as eight upper-case hex digits: id 26 gives
                            // "0000001A".
                            prefs.edit().putString("id_hex" + index, String.format("%08X", id)).commit();

                            try {
                                MyApp.getInstance();
                                MqttClient client = MyApp.mqttClient;
                                MyApp.getInstance();
                                // Subscribe to this device's topic; any exception, such as a
                                // missing client, is ignored so that saving still goes on.
                                client.subscribe(MyApp.c2mTopicPrefix + (String.format("%08X", id)), 0); //*** subscribe
                            } catch (Exception e) {
                            }
                        /* *** add new id to list  */
                            MyApp.getInstance();
                            // Each hex id is added to the shared online list only once.
                            if (!MyApp.online4gIds.contains(String.format("%08X", id))) {
                                MyApp.getInstance();
                                MyApp.online4gIds.add(String.format("%08X", id));
                                if (resultHandler != null) {
                                    resultHandler.sendEmptyMessage(1);
                                }
                            }
                        }

                        // Finish the save with the same form; v is null, so retryCount is not
                        // reset.
                        OnAddClicked(null);

                        break;
                    }
                    case 1:
                        Toast.makeText(AddActivity.this, getResources().getString(R.string.error_mode), Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        Toast.makeText(AddActivity.this, getResources().getString(R.string.bind_fail), Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    };

    //该activity中控件上的事件

    /**
     * 函数名称 : OnAddClicked
     * 功能描述 : 根据用户选择和输入的参数保存设备信息，必要时先进行绑定。
     * 参数说明 : v 触发的控件，超时重试时为null
     * 返 回 值 : 无
     */
    public void OnAddClicked(View v) {

        // A null view marks a timeout retry or the post-bind re-entry, and both keep the current
        // retry budget; a real click restores it to 2.
        if (v != null)
            retryCount = 2;

        String name = nameEdit.getText().toString();
        if (name.equals("")) {
            Toast.makeText(this, getResources().getString(R.string.enter_door_name),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Number of saved entries; an index equal to it means this save appends a new one.
        int count = prefs.getInt("count", 0);
        int card;
        int id;

        String card_str = cardEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        String id_str = idEdit.getText().toString();
        // user
        if (userRadio.isChecked()) {
            // 获取设备ID号
            if (id_str.equals("")) {
                Toast.makeText(this, getResources().getString(R.string.enter_device_id), Toast.LENGTH_LONG).show();
                return;
            }
            // A non-numeric id becomes 0, so it is rejected by the same check and message as a
            // non-positive one.
            try {
                id = Integer.parseInt(id_str);
            } catch (Exception e) {
                id = 0;
            }
            if (id <= 0) {
                Toast.makeText(this, getResources().getString(R.string.enter_correct_device_id), Toast.LENGTH_LONG).show();
                return;
            }
            // The id and its 4G key are written before the card is checked, so a rejected card
            // still leaves them stored.
            prefs.edit().putInt("id" + index, id).commit();

            // 获取是否绑定4G
            if (g4CheckBox.isChecked()) {
                prefs.edit().putString("id_hex" + index, String.format("%08X", id)).commit();



                //*** 如果是新添加的设备，则需要订阅
                if (index == count) {//判断是否新添加设备
                    // Only a new entry subscribes here; editing an entry does not subscribe again.
                    try {
                        MyApp.getInstance();
                        MqttClient client = MyApp.mqttClient;
                        MyApp.getInstance();
                        client.subscribe(MyApp.c2mTopicPrefix + (String.format("%08X", id)), 0); //*** subscribe
                    } catch (Exception e) {
                    }
                }
            } else {
                // An empty id_hex means 4G is off; onCreate reads this to set the checkbox.
                prefs.edit().putString("id_hex" + index, "").commit();
            }

            // 获取虚拟卡号
            if (card_str.equals("")) {
                Toast.makeText(this, getResources().getString(R.string.enter_virtual_card), Toast.LENGTH_LONG).show();
                return;
            }
            // Unlike the id, an unparsable card number gets its own error message.
            try {
                card = Integer.parseInt(card_str);
            } catch (Exception e) {
                Toast.makeText(this, getResources().getString(R.string.enter_correct_virtual_card), Toast.LENGTH_LONG).show();
                return;
            }
            if (card <= 0) {
                Toast.makeText(this, getResources().getString(R.string.enter_correct_virtual_card), Toast.LENGTH_LONG).show();
                return;
            }
            prefs.edit().putInt("card" + index, card).commit();
        }
        // manager
        else {
            // 获取登录密码
            if (password.equals("")) {
                Toast.makeText(this, getResources().getString(R.string.enter_device_password), Toast.LENGTH_LONG).show();
                return;
            }
            // A manager password must be exactly 8 characters.
            if (password.length() != 8) {
                Toast.makeText(this, getResources().getString(R.string.enter_8bit_device_password), Toast.LENGTH_LONG).show();
                return;
            }
            // ble connected, login and bind
            if (bleBound) {
                // send login command via bluetooth
                timeoutHandler.sendEmptyMessageDelayed(1, 3000);
                // The 3 s timeout is already armed. The dialog is cancelable, and because it is
                // non-null it also lets resultHandler accept the reply.
                progressDialog = ProgressDialog.show(AddActivity.this, getResources().getString(R.string.binding),
                        getResources().getString(R.string.wait), true, true);
                BluetoothRevThread.loginWithTimestamp(bleAddress, password);
                // Saving waits for the reply; nothing below runs on this pass.
                return;
            }
            // wifi connected, login and bind
            else if (wifiBound) {
                // send login command via wifi
                timeoutHandler.sendEmptyMessageDelayed(1, 3000);
                // Same as the Bluetooth path, but the login goes to the Wi-Fi address through
                // MyApp.
                progressDialog = ProgressDialog.show(AddActivity.this, getResources().getString(R.string.binding),
                        getResources().getString(R.string.wait), true, true);
                MyApp.getInstance();
                MyApp.sendCommandMac(wifiAddress, password);
                return;
            }
            // no wifi or ble, just parse the user input id
            else {
                if (id_str.equals("")) {
                    Toast.makeText(this, getResources().getString(R.string.enter_device_id), Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    id = Integer.parseInt(id_str);
                } catch (Exception e) {
                    id = 0;
                }
                if (id <= 0) {
                    Toast.makeText(this, getResources().getString(R.string.enter_correct_device_id), Toast.LENGTH_LONG).show();
                    return;
                }
                // The manager password is stored by slot for the form and by device id for later
                // use.
                prefs.edit().putString("password" + index, password).commit();
                prefs.edit().putInt("id" + index, id).commit();
                prefs.edit().putString("password_" + id, password).commit();

                // 是否绑定4G
                if (!g4CheckBox.isChecked()) {
                    prefs.edit().putString("id_hex" + index, "").commit();
                } else {
                    prefs.edit().putString("id_hex" + index, String.format("%08X", id)).commit();

                }

                // A 4G bind is sent only while canBind holds, that is, before a successful bind on
                // this screen; after that the save goes ahead.
                if (canBind && g4CheckBox.isChecked()) {

                    if (canBind) {
                        // No retries for 4G: a timeout after 10 s just shows the toast.
                        retryCount = 0;
                        // send login command via 4G
                        timeoutHandler.sendEmptyMessageDelayed(1, 10000);
                        progressDialog = ProgressDialog.show(AddActivity.this, getResources().getString(R.string.binding),
                                getResources().getString(R.string.wait), true, true);
                        MyApp.getInstance();
                        // The 4G login is addressed by the hex id, e.g. "0000001A".
                        MyApp.sendCommand4G(String.format("%08X", id), password);
                        return;
                    }
                }
            }
        }

        // Common save for both roles, reached only when no bind is pending.
        prefs.edit().putBoolean("ismanager" + index, managerRadio.isChecked()).commit();
        prefs.edit().putString("wifi" + index, wifiEdit.getText().toString()).commit();
        prefs.edit().putString("name" + index, name).commit();
        prefs.edit().putString("ble" + index, btEdit.getText().toString()).commit();
        if ((index) == count) {
            // Appending grows count by one, so the next new entry gets the following index.
            prefs.edit().putInt("count", count + 1).commit();

            // mqtt
            if (!wifiEdit.getText().toString().equals(""))
                try {
                    // A new entry with a Wi-Fi address subscribes to its topic; errors are
                    // ignored.
                    MyApp.getInstance();
                    MqttClient client = MyApp.mqttClient;
                    MyApp.getInstance();
                    client.subscribe(MyApp.subscribeTopicPrefix + wifiEdit.getText().toString(), 0);
                } catch (Exception e) {
                }
        }
        // 完成当前ID设置，断开当前选中设备连接状态
        // 回到选择设备界面
        else {
            // When editing, the Bluetooth link to this entry's device is dropped before leaving.
            if (!bleAddress.equals("")) {
                BluetoothRevThread.disconnectDevice(bleAddress);
            }
        }

        finish();
    }

    //返回事件
    public void OnBackClicked(View v) {
        finish();
    }

    //选择为普通用户
    public void OnUserClicked(View v) {
        // Card fields are shown and the password is hidden; OnAddClicked picks its branch from
        // userRadio.
        userRadio.setChecked(true);
        managerRadio.setChecked(false);
        cardLayout.setVisibility(View.VISIBLE);
        separatorView.setVisibility(View.VISIBLE);
        passwordLayout.setVisibility(View.GONE);
    }

    //选择为管理员
    public void OnManagerClicked(View v) {
        userRadio.setChecked(false);
        managerRadio.setChecked(true);
        passwordLayout.setVisibility(View.VISIBLE);
        cardLayout.setVisibility(View.GONE);
        separatorView.setVisibility(View.GONE);
    }

    //扫描WIFI
    public void OnScanWifiClicked(View v) {
        // Request code 1; onActivityResult reads the chosen address back from preferences, not
        // from the returned Intent.
        Intent intent = new Intent(this, WifiListActivity.class);
        intent.putExtra("index", index);
        intent.putExtra("ble", btEdit.getText().toString());
        intent.putExtra("id", idEdit.getText().toString());
        startActivityForResult(intent, 1);
    }

    //扫描蓝牙
    public void OnScanBtClicked(View v) {
        // Request code 2, handled the same way as the Wi-Fi scan.
        Intent intent = new Intent(this, BtListActivity.class);
        intent.putExtra("index", index);
        startActivityForResult(intent, 2);
    }

    //接收onStartActivity传过来的返回值
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            // Result code 1 marks success; the flag set here makes the next Add press bind over
            // that link.
            if (resultCode == 1) {// success
                wifiAddress = prefs.getString("wifi" + index, "");
                wifiEdit.setText(wifiAddress);
                wifiBound = true;
            }
        } else if (requestCode == 2) {
            if (resultCode == 1) {// success
                bleAddress = prefs.getString("ble" + index, "");
                btEdit.setText(bleAddress);
                bleBound = true;
            }
        }
    }

    //生命周期
    //oncreate在这个activity创建时调用
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add);

        nameEdit = (EditText) findViewById(R.id.nameEdit);
        idEdit = (EditText) findViewById(R.id.idEdit);
        cardEdit = (EditText) findViewById(R.id.cardEdit);
        passwordEdit = (EditText) findViewById(R.id.passwordEdit);
        userRadio = (RadioButton) findViewById(R.id.userRadio);
        wifiEdit = (EditText) findViewById(R.id.wifiText);
        btEdit = (EditText) findViewById(R.id.btText);
        managerRadio = (RadioButton) findViewById(R.id.managerRadio);
        cardLayout = (LinearLayout) findViewById(R.id.cardLayout);
        passwordLayout = (LinearLayout) findViewById(R.id.passwordLayout);
        g4CheckBox = (CheckBox) findViewById(R.id.g4Checkbox);
        separatorView = (TextView) findViewById(R.id.div6);
        addButton = (Button) findViewById(R.id.addBtn);

        // Private preferences file holding every entry, with each key built from the field name
        // plus the index, e.g. "name0".
        prefs = getSharedPreferences("cookie", Context.MODE_PRIVATE);
        int count = prefs.getInt("count", 0);

        // 获取Intent传递过来的index值
        index = getIntent().getIntExtra("index", 0);

        // Editing an existing entry: the button is relabelled Modify and the form is filled from
        // the stored values, while a new entry starts empty.
        if (index < count) {
            addButton.setText(getResources().getString(R.string.modify));
            // 如果是有存在的index，修改界面会显示通过在列表界面选择的条目显示已有的信息

            //显示已有蓝牙地址
            bleAddress = prefs.getString("ble" + index, "");

            nameEdit.setText(prefs.getString("name" + index, ""));
            wifiEdit.setText(prefs.getString("wifi" + index, ""));

            btEdit.setText(prefs.getString("ble" + index, ""));

            // 是否已绑定4G
            if (prefs.getString("id_hex" + index, "").equals(""))
                g4CheckBox.setChecked(false);
            else
                g4CheckBox.setChecked(true);

            // 是否为管理员选择框
            if (prefs.getBoolean("ismanager" + index, false)) {

                // Manager entries show the id and password, and user entries (below) show the id
                // and card. A missing id or card shows as "0".
                idEdit.setText(String.valueOf(prefs.getInt("id" + index, 0)));

                managerRadio.setChecked(true);
                userRadio.setChecked(false);
                cardLayout.setVisibility(View.GONE);
                separatorView.setVisibility(View.GONE);
                passwordLayout.setVisibility(View.VISIBLE);
                passwordEdit.setText(prefs.getString("password" + index, ""));
            } else {
                passwordLayout.setVisibility(View.GONE);
                idEdit.setText(String.valueOf(prefs.getInt("id" + index, 0)));
                cardEdit.setText(String.valueOf(prefs.getInt("card" + index, 0)));
                userRadio.setChecked(true);
                managerRadio.setChecked(false);
                cardLayout.setVisibility(View.VISIBLE);
                separatorView.setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Register resultHandler on every resume so that bind replies from Bluetooth and MyApp
        // reach this screen, and halt any running Bluetooth scan.
        BluetoothRevThread.setCallbackHandler(resultHandler);
        BluetoothRevThread.stopScanning();

        MyApp.getInstance();
        MyApp.setUiHandler(resultHandler);
    }


}
