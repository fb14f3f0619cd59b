/*
 * Runs as an Android service that scans for BLE door controllers, connects to them over GATT and
 * exchanges framed, XOR-encoded command packets with them. Nearly all state is static. A shared
 * list of per-device maps holds each device's flags, characteristics and key. The public command
 * methods build a frame and either write it at once, when the device is logged in, or store it,
 * start a login, and let the GATT callbacks and parseReceivedPacket send it later according to
 * currentCommand. Callbacks and timers pass work to commandHandler by message code, and results go
 * out through replyHandler, callbackHandler and Toasts. onCreate must run before any static
 * method, since it creates the handlers, preferences and adapter those methods use.
 */
package com.echo.smartdoor;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The service instance itself is needed only as a Context: connectDevice, the receiver
 * registration and the Toast cases in commandHandler use it, while everything else works through
 * static members.
 */
public class BluetoothRevThread extends Service {
    /**
     * Set in onCreate from BluetoothManager; stays null on hardware without BLE, and then onCreate
     * returns before any scan starts.
     */
    public static BluetoothAdapter adapter;
    /**
     * Central dispatcher created in onCreate. msg.what selects the action (2 connect next, 5
     * connect, 7 enable notifications, 8 pin login, 9 scan, 12 reset after failure, 19 parse, 20
     * RSSI read, 21 to 24 chunked sends, 33 to 36 Toasts), and an optional "addr" string in the
     * data bundle selects the device.
     */
    public static Handler commandHandler;
    /**
     * Created in onCreate. Each connection attempt has one message whose what is the device's
     * index in devices, sent connectTimeout ms after connectGatt and removed when a reply arrives
     * or the attempt ends.
     */
    public static Handler timeoutHandler;
    /**
     * Receives write results (what from the characteristic, arg1 1 or 0), the battery level (3),
     * the ffb5 value (4) and a device-ready signal (1); it is never assigned in this class, so
     * every use is null-checked.
     */
    public static Handler replyHandler;
    /**
     * Set through setCallbackHandler and returned by getDeviceHandler; receives device list
     * changes (1), connect timeouts (5), RSSI averages (29) and the parsed command replies (20,
     * 30, 36 to 47).
     */
    public static Handler callbackHandler;
    /**
     * Opened in onCreate. Holds saved passwords under "password_" plus the key id, the saved
     * device addresses "ble0" to "ble{count-1}" with "count", and per-slot "id", "ismanager" and
     * "random" entries for auto-connect.
     */
    public static SharedPreferences preferences;
    /**
     * Per slot, true makes onReadRemoteRssi average and report RSSI for the device at deviceAddr1
     * to deviceAddr3; any of them being true also makes refreshDeviceExistence skip clearing the
     * exist flags.
     */
    public static boolean rssiPoll1;
    public static boolean rssiPoll2;
    public static boolean rssiPoll3;
    /**
     * The RSSI a slot's device must exceed before the scan callback auto-connects; it is compared
     * with the previous scan reading, not the newest one.
     */
    public static int rssiThreshold1;
    public static int rssiThreshold2;
    public static int rssiThreshold3;
    /**
     * A reading below this clears the slot's allowConnect latch so a later reading above the
     * threshold can trigger again; with the low limit under the threshold, the gap acts as
     * hysteresis.
     */
    public static int rssiLowLimit1;
    public static int rssiLowLimit2;
    public static int rssiLowLimit3;
    /**
     * Filter which values of a device's "type" entry connectBestCandidate considers and
     * increaseReconnect counts.
     */
    public static boolean enableType1 = true;
    public static boolean enableType2 = true;
    public static boolean enableType3 = true;
    public static boolean enableType4 = true;
    /**
     * Set in onCreate for two manufacturers, together with the longer connect timeout.
     */
    public static boolean vendorWorkaround;
    /**
     * Milliseconds before timeoutHandler gives up on a connection attempt; onCreate raises it to
     * 12000 for two manufacturers.
     */
    public static int connectTimeout = 8000;
    /**
     * Pending frames: a command method that finds its device not logged in stores its frame in one
     * of these fields, and the login reply branch in parseReceivedPacket (or onDescriptorWrite,
     * for the card message, open door and bind frames) writes it once the device is ready. Each
     * field holds one frame, so a second command of the same kind before login replaces the first.
     */
    public static byte[] cardMessageBuffer;
    public static byte[] bindBuffer;
    public static boolean bluetoothReady = true;
    public static byte[] openDoorBuffer;
    public static byte[] countBuffer;
    public static byte[] cardListBuffer;
    public static byte[] deleteCardBuffer;
    public static byte[] recordListBuffer;
    public static byte[] timeBuffer;
    public static byte[] settingBuffer;
    public static byte[] readSettingBuffer;
    public static byte[] superPasswordBuffer;
    /**
     * Slot number of the first entry of the card list being read; getCardList sets it and the 0x5C
     * reply branch advances it once per entry, so each reported card carries its position.
     */
    public static int cardStartIndex;
    /**
     * Shared 14-byte login frame (command 0xD0). Every method that needs a login rebuilds it in
     * place, so a second such call overwrites the first before it goes out.
     */
    public static byte[] commandBuffer = new byte[14];
    /**
     * Pending 0xD6 password change frame; setDevicePassword replaces the array rather than filling
     * it.
     */
    public static byte[] devicePasswordBuffer = new byte[18];
    /**
     * Code of the command waiting for notifications or login. onDescriptorWrite and the 0xD0 reply
     * branch switch on it to pick the frame to send, parseReceivedPacket resets it to 0 after most
     * frames, and the scan callback auto-connects only while it is 0.
     */
    public static int currentCommand = 0;
    /**
     * Parses the fixed reference date from which loginWithTimestamp and sendTimeOrBind count
     * seconds.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Descriptor that commandHandler case 7 writes with ENABLE_NOTIFICATION_VALUE to turn on
     * notifications for the login characteristic.
     */
    public static final UUID descriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Holds notification bytes that arrive while parseReceivedPacket is running; tempLength counts
     * them, and the parser moves them into receiveBuffer and parses again when it finishes.
     */
    public static byte[] tempBuffer = new byte[1024];
    /**
     * One map per scanned device, found by its "addr". Keys hold state flags (connecting, connect,
     * notify, login, exist), retry counters (reconnect, logincount, notifycount), the XOR key list
     * "keyarray", the BluetoothGatt "gatt" and the discovered characteristics. Positions shift
     * when an entry is removed on disconnect; timeoutHandler therefore compares msg.what with a
     * fresh lookup.
     */
    public static ArrayList<Map<String, Object>> devices = new ArrayList<>();
    /**
     * Addresses listed here are ignored by the scan callback.
     */
    public static ArrayList<String> foundAddresses = new ArrayList<>();
    /**
     * True while parseReceivedPacket handles a frame; onCharacteristicChanged then queues new
     * bytes in tempBuffer instead of receiveBuffer.
     */
    public static boolean receiving = false;
    /**
     * Target of the chunked sends in commandHandler cases 21 to 24; the command methods set it
     * before logging in so those cases can run later without arguments.
     */
    public static String currentAddr = "";
    public static int currentKeyId = 0;
    public static int currentCardNum = 0;
    /**
     * Which chunk the chunked cases send next; the method that starts a multi-chunk frame resets
     * it to 0 and each sent chunk advances it.
     */
    public static int packetIndex = 0;
    /**
     * SSID and password for the 0xD4 configuration frame that commandHandler case 22 builds.
     */
    public static String wifiSsid = "";
    public static String wifiPassword = "";
    /**
     * Count of valid bytes in receiveBuffer; onCharacteristicChanged appends at this position and
     * parseReceivedPacket resets it.
     */
    public static int receivedLength = 0;
    public static int tempLength = 0;
    /**
     * Reassembly buffer for one reply: notification chunks are appended until 500 ms pass without
     * a new one.
     */
    public static byte[] receiveBuffer = new byte[1024 * 10];
    /**
     * Written to the write characteristic by commandHandler case 13, which repeats every 4000 ms.
     */
    public static byte[] magicBytes = {0x55, 0x06, (byte) 0xAA, 0x05};
    /**
     * Limit on a device's "reconnect" count in the GATT failure paths; once reached, those paths
     * stop starting new connections.
     */
    public static int maxRetry = 15;
    /**
     * Only the first five entries are used, as the window for the trimmed RSSI average; the one
     * array is shared by all three slots.
     */
    public static int[] rssiSamples = new int[10];
    public static int rssiSampleCount = 0;
    /**
     * Per slot switch; the scan callback auto-connects only for a slot whose flag is true and
     * whose deviceAddr matches the advertiser.
     */
    public static boolean autoConnect1 = false;
    public static boolean autoConnect2 = false;
    public static boolean autoConnect3 = false;
    /**
     * Addresses bound to slots 1 to 3, matched by the scan and RSSI callbacks; an empty string
     * matches no device.
     */
    public static String deviceAddr1 = "";
    public static String deviceAddr2 = "";
    public static String deviceAddr3 = "";
    /**
     * Per slot latch: set true when an auto-connect is triggered and cleared only when the RSSI
     * falls below the low limit, so one approach triggers one connection.
     */
    public static boolean allowConnect1 = true;
    public static boolean allowConnect2 = true;
    public static boolean allowConnect3 = true;
    /**
     * refreshDeviceExistence posts this on commandHandler 5000 ms after each run, so once started
     * the existence check repeats.
     */
    public static Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            runPeriodicCheck();
        }
    };
    /**
     * Sent in the 0xF1 pin packet of commandHandler case 8; its bytes come from the platform's
     * default charset.
     */
    public static String defaultPin = "0000";
    /**
     * Device a queued command waits on. connectNextDevice targets it while currentCommand is 1,
     * and timeoutHandler ignores every timeout while it is empty.
     */
    public static String pendingAddr = "";
    public static String defaultTag = "agui";
    /**
     * Created when the class is loaded, so it is bound to that thread's Looper; from API 26
     * connectDevice passes it so GATT callbacks run there.
     */
    private static Handler mainHandler = new Handler();
    /**
     * Started in onCreate and quit in onDestroy.
     */
    private HandlerThread settingThread;

    /**
     * Implements callback methods for GATT events that the app cares about.  For example,
     * connection change and services discovered.
     */
    public static final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // Handles notifications, only from a listed device and a characteristic whose UUID
        // contains fff7. The chunk is XOR-decoded in place, key from position 0, appended to
        // receiveBuffer, and a 500 ms message 19 is restarted, so parsing waits until the device
        // has been quiet for half a second. Three chunks arriving within 100 ms are thus parsed
        // once, as one frame.
        @Override
        public void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic) {
            String addr = bluetoothGatt.getDevice().getAddress();
            boolean found = false;
            int index = -1;
            if (devices.size() > 0) {
                for (int i = 0; i < devices.size(); i++) {
                    // The same address search opens every callback; index stays -1 (or 0) when the
                    // device is not listed, and found guards every later use of it.
                    if (devices.get(i).get("addr").equals(addr)) {
                        found = true;
                        index = i;
                        break;
                    }
                }
            }
            if (found && characteristic.getUuid().toString().contains("fff7")) {
                byte[] rev = characteristic.getValue();

                if (rev != null && rev.length > 0) {
                    // encryptPacket is a plain XOR, so applying it to received bytes decodes them
                    // with the key used to encode outgoing frames.
                    encryptPacket(rev, (ArrayList<Byte>) devices.get(index).get("keyarray"));
                    if (isReceiving()) {
                        // a packet is being parsed, queue the bytes for later
                        for (int i = 0; i < rev.length; i++)
                            getTempBuffer()[nextTempIndex()] = rev[i];
                    } else {
                        // Bytes land after earlier chunks of the same reply; receivedLength keeps
                        // growing until parseReceivedPacket resets it.
                        for (int i = 0; i < rev.length; i++)
                            getReceiveBuffer()[nextReceivedIndex()] = rev[i];
                        // Removing the pending message first makes the 500 ms wait restart with
                        // every chunk.
                        getCommandHandler().removeMessages(19);
                        Message msg = new Message();
                        msg.what = 19;
                        Bundle b = new Bundle();
                        // The uuid travels in the message so parseReceivedPacket can check for
                        // fff7 again.
                        b.putString("uuid", characteristic.getUuid().toString());
                        b.putString("addr", addr);
                        msg.setData(b);
                        getCommandHandler().sendMessageDelayed(msg, 500);
                    }
                }
            }
        }

        // Handles successful reads from a listed device: the battery level (UUID containing 2a19)
        // or the ffb5 value, which is reported as "interval".
        @Override
        public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
            String addr = bluetoothGatt.getDevice().getAddress();
            boolean found = false;
            int index = -1;
            if (devices.size() > 0) {
                for (int i = 0; i < devices.size(); i++) {
                    if (devices.get(i).get("addr").equals(addr)) {
                        found = true;
                        index = i;
                        break;
                    }
                }
            }

            if (found && status == BluetoothGatt.GATT_SUCCESS) {
                byte[] values = characteristic.getValue();
                if (characteristic.getUuid().toString().contains("2a19")) {
                    // Marking the read before checking the length means an empty value still
                    // counts as read.
                    devices.get(index).put("battery_read", true);
                    if (values.length >= 1) {
                        if (getReplyHandler() != null) {
                            Message msg = new Message();
                            msg.what = 3;
                            Bundle data = new Bundle();
                            // values[0] is a signed byte, so a raw value above 127 arrives
                            // negative.
                            data.putInt("battery", values[0]);
                            msg.setData(data);
                            getReplyHandler().sendMessage(msg);
                        }
                        // After the battery read, message 17 starts the ffb5 read 20 ms later;
                        // case 17 repeats it every 500 ms until interval_read turns true.
                        Message msg1 = new Message();
                        msg1.what = 17;
                        Bundle b = new Bundle();
                        b.putString("addr", addr);
                        msg1.setData(b);
                        getCommandHandler().sendMessageDelayed(msg1, 20);
                    }
                } else if (characteristic.getUuid().toString().contains("ffb5")) {
                    devices.get(index).put("interval_read", true);
                    if (values.length >= 2) {
                        if (getReplyHandler() != null) {
                            // Little-endian 16 bits: values 0xE8, 0x03 give 0xE8 | 0x0300 = 1000.
                            // The & 0xff00 removes the sign extension of the shifted high byte.
                            int interval = (values[0] & 0xff) | ((values[1] << 8) & 0xff00);
                            Message msg = new Message();
                            msg.what = 4;
                            Bundle data = new Bundle();
                            data.putInt("interval", interval);
                            msg.setData(data);
                            getReplyHandler().sendMessage(msg);
                        }
                    }
                }
            }
        }

        // Reports each write completion to replyHandler. what is chosen by the characteristic
        // (ffb1 11, ffb2 9, ffb3 10, ffb4 6, ffb5 7, ffb7 8) and arg1 is 1 on GATT_SUCCESS, 0
        // otherwise. Writes to any other characteristic, such as the fff1 command channel, keep
        // what at 0.
        @Override
        public void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(bluetoothGatt, characteristic, status);
            String uuid = characteristic.getUuid().toString();
            String addr = bluetoothGatt.getDevice().getAddress();
            boolean found = false;
            int index = 0;
            if (devices.size() > 0) {
                for (int i = 0; i < devices.size(); i++) {
                    if (devices.get(i).get("addr").equals(addr)) {
                        found = true;
                        index = i;
                        break;
                    }
                }
            }

            if (found) {
                Message msg = new Message();
                // Both branches map the UUIDs identically; only arg1 differs.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    msg.arg1 = 1;
                    if (!uuid.contains("ffb1")) {
                        if (uuid.contains("ffb2")) {
                            msg.what = 9;
                        } else if (uuid.contains("ffb3")) {
                            msg.what = 10;
                        } else if (uuid.contains("ffb4")) {
                            msg.what = 6;
                        } else if (uuid.contains("ffb5")) {
                            msg.what = 7;
                        } else if (uuid.contains("ffb7")) {
                            msg.what = 8;
                        }
                    } else {
                        msg.what = 11;
                    }
                } else {
                    msg.arg1 = 0;
                    if (!uuid.contains("ffb1")) {
                        if (uuid.contains("ffb2")) {
                            msg.what = 9;
                        } else if (uuid.contains("ffb3")) {
                            msg.what = 10;
                        } else if (uuid.contains("ffb4")) {
                            msg.what = 6;
                        } else if (uuid.contains("ffb5")) {
                            msg.what = 7;
                        } else if (uuid.contains("ffb7")) {
                            msg.what = 8;
                        }
                    } else {
                        msg.what = 11;
                    }
                }
                if (getReplyHandler() != null) {
                    getReplyHandler().sendMessage(msg);
                }
            }
        }

        // Drives the connection state machine. A successful connect marks connect and starts
        // service discovery, which continues in onServicesDiscovered. A failed connect resets the
        // flags, closes the client and, while reconnect is below maxRetry, counts a retry and asks
        // connectNextDevice for the next target. A disconnect removes the device from the list, so
        // it must be scanned again before any command can reach it.
        @Override
        public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
            String addr = bluetoothGatt.getDevice().getAddress();
            boolean found = false;
            int index = 0;
            if (devices.size() > 0) {
                for (int i = 0; i < devices.size(); i++) {
                    if (devices.get(i).get("addr").equals(addr)) {
                        found = true;
                        index = i;
                        break;
                    }
                }
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (found) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // Returning skips connectNextDevice; the next step comes from
                        // onServicesDiscovered.
                        devices.get(index).put("connect", true);
                        bluetoothGatt.discoverServices();
                        return;
                    }
                    // The same six-flag reset appears in every failure path, so checkAndConnect
                    // and connectNextDevice, which skip devices marked connecting or connect,
                    // treat the device as idle again.
                    devices.get(index).put("logincount", 0);
                    devices.get(index).put("connecting", false);
                    devices.get(index).put("connect", false);
                    devices.get(index).put("login", false);
                    devices.get(index).put("notify", false);
                    devices.get(index).put("notifycount", 0);
                    // The attempt has ended, so its pending timeout for this index is dropped.
                    timeoutHandler.removeMessages(index);
                    try {
                        // close releases the client so the next connectGatt starts a new one; any
                        // exception is ignored.
                        bluetoothGatt.close();
                    } catch (Exception e) {
                    }

                    // With maxRetry 15: at reconnect 14 the count becomes 15 and connectNextDevice
                    // runs once more; at 15 the method returns without connecting again.
                    int relink = (int) devices.get(index).get("reconnect");
                    if (relink >= getMaxRetry()) {
                        return;
                    }
                    devices.get(index).put("reconnect", relink + 1);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                setLinkState(BluetoothProfile.STATE_DISCONNECTED);
                getCommandHandler().sendEmptyMessage(6);
                try {
                    bluetoothGatt.close();
                } catch (Exception e) {
                }
                // An unlisted device is closed and nothing else changes.
                if (!found) {
                    return;
                }
                timeoutHandler.removeMessages(index);
                // Removal shifts the indices of later entries; timeoutHandler drops any timeout
                // whose what no longer matches the address's position.
                devices.remove(index);
                if (getDeviceHandler() != null) {
                    getDeviceHandler().sendEmptyMessage(1);
                }
            } else {
                // Intermediate states need no action.
                return;
            }
            // Reached after a failed connect with retries left, or after a listed device
            // disconnected, to start the next queued connection.
            connectNextDevice();
        }

        // Runs when the notification descriptor write completes. On success it marks notify,
        // clears connecting, tells the screens the device is ready and, when a command is queued,
        // writes its frame: the shared login frame for the login-based codes, cardMessageBuffer
        // for 2, openDoorBuffer for 5 and bindBuffer for the bind codes.
        @Override
        public void onDescriptorWrite(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(bluetoothGatt, descriptor, status);
            String addr = bluetoothGatt.getDevice().getAddress();
            boolean found = false;
            int index = 0;
            if (devices.size() > 0) {
                for (int i = 0; i < devices.size(); i++) {
                    if (devices.get(i).get("addr").equals(addr)) {
                        found = true;
                        index = i;
                        break;
                    }
                }
            }

            if (found && status == BluetoothGatt.GATT_SUCCESS) {
                devices.get(index).put("notify", true);
                devices.get(index).put("connecting", false);
                if (getDeviceHandler() != null) {
                    Message msg = new Message();
                    msg.what = 1;
                    Bundle data = new Bundle();
                    data.putBoolean("exist", true);
                    data.putString("addr", addr);
                    msg.setData(data);
                    getDeviceHandler().sendMessage(msg);
                }

                if (getReplyHandler() != null) {
                    getReplyHandler().sendEmptyMessage(1);
                }
                BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) devices.get(index).get("write_characteristic");
                if (currentCommand > 0) {
                    // notifications are on now, send the packet of the pending command
                    switch (currentCommand) {
                        case 1:
                        case 19:
                        case 20:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                        case 28:
                        case 29:
                        case 30:
                            characteristic.setValue(getCommandBuffer());
                            break;
                        case 2:
                            characteristic.setValue(getCardMessageBuffer());
                            break;
                        case 5:
                            characteristic.setValue(getOpenDoorBuffer());
                            break;
                        case 3:
                        case 4:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                            characteristic.setValue(getBindBuffer());
                            break;
                        // Code 27 has no frame yet; commandHandler case 22 builds and chunks the
                        // configuration frame 100 ms later.
                        case 27:
                            getCommandHandler().sendEmptyMessageDelayed(22, 100);
                            return;
                        // Unknown codes send nothing.
                        default:
                            return;
                    }
                    // Frames go out through write_characteristic (fff1), while replies come back
                    // as notifications on fff7.
                    bluetoothGatt.writeCharacteristic(characteristic);
                }
            }
        }

        // Averages RSSI for the device in slot 1, 2 or 3 while that slot's rssiPoll flag is set.
        // Readings fill a five-sample window; on every fifth, the highest and lowest are dropped
        // and the mean of the other three goes to callbackHandler as what 29 with the slot number
        // in arg1. Message 20 then requests the next reading 200 ms later, a loop that ends when
        // the device is no longer logged in or the slot's flag is cleared.
        @Override
        public void onReadRemoteRssi(BluetoothGatt bluetoothGatt, int rssi, int status) {
            super.onReadRemoteRssi(bluetoothGatt, rssi, status);
            String addr = bluetoothGatt.getDevice().getAddress();
            boolean found = false;
            if (devices.size() > 0) {
                for (int i = 0; i < devices.size(); i++) {
                    if (devices.get(i).get("addr").equals(addr)) {
                        found = true;
                        break;
                    }
                }
            }
            if (found && status == BluetoothGatt.GATT_SUCCESS) {
                final Message msg = new Message();
                msg.what = 20;
                Bundle data = new Bundle();
                data.putString("addr", addr);
                msg.setData(data);
                int deviceNumber;
                if (addr.equals(deviceAddr1)) {
                    if (!rssiPoll1) {
                        return;
                    }
                    deviceNumber = 1;
                } else if (addr.equals(deviceAddr2)) {
                    if (!rssiPoll2) {
                        return;
                    }
                    deviceNumber = 2;
                } else {
                    if (!addr.equals(deviceAddr3) || !rssiPoll3) {
                        return;
                    }
                    deviceNumber = 3;
                }
                int rssiSum = 0;
                // Indices 0 to 3 are filled first; the fifth reading goes into index 4 and
                // triggers the average.
                if (getRssiSampleCount() < 4) {
                    getRssiSamples()[getRssiSampleCount()] = rssi;
                    nextRssiSampleCount();
                } else {
                    getRssiSamples()[getRssiSampleCount()] = rssi;
                    setRssiSampleCount(0);

                    // average of five samples without the highest and the lowest
                    int maxRssi = getRssiSamples()[0];
                    int maxRssIndex = 0;
                    int minRssi = getRssiSamples()[0];
                    int minRssiIndex = 0;
                    for (int i = 0; i < 5; i++) {
                        if (getRssiSamples()[i] > maxRssi) {
                            maxRssi = getRssiSamples()[i];
                            maxRssIndex = i;
                        }
                        // <= moves the lowest off sample 0 on a tie, so two samples are dropped
                        if (getRssiSamples()[i] <= minRssi) {
                            minRssi = getRssiSamples()[i];
                            minRssiIndex = i;
                        }
                    }
                    // Example: samples -60, -70, -65, -80, -62 drop -60 (index 0) and -80 (index
                    // 3); the sum -197 divided by 3 gives -65, since Java integer division
                    // truncates toward zero.
                    for (int i = 0; i < 5; i++) {
                        if (i != minRssiIndex && i != maxRssIndex) {
                            rssiSum += getRssiSamples()[i];
                        }
                    }

                    if (getDeviceHandler() != null) {
                        Message msg1 = new Message();
                        msg1.what = 29;
                        msg1.arg1 = deviceNumber;
                        msg1.arg2 = rssiSum / 3;
                        getDeviceHandler().sendMessage(msg1);
                    }
                }
                // Sent after every accepted reading, including the first four, so polling
                // continues every 200 ms.
                getCommandHandler().sendMessageDelayed(msg, 200);
            }
        }

        // Completes setup after discovery. A named device whose stored name is empty gets the name
        // stored and is disconnected. With services present, it stores the battery characteristic
        // and the fff0 service's characteristics in the device map and, when fff7 is found,
        // schedules message 7 to enable notifications. Failed or empty discovery resets and
        // retries within maxRetry; a device with a null name or no fff7 characteristic is
        // disconnected.
        @Override
        public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
            String addr = bluetoothGatt.getDevice().getAddress();
            boolean found = false;
            int index = 0;
            if (devices.size() > 0) {
                for (int i = 0; i < devices.size(); i++) {
                    if (devices.get(i).get("addr").equals(addr)) {
                        found = true;
                        index = i;
                        break;
                    }
                }
            }

            if (found) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    boolean flag = false;
                    if (bluetoothGatt.getDevice().getName() != null) {
                        if (((String) devices.get(index).get("name")).equals("")) {
                            String name = bluetoothGatt.getDevice().getName();
                            devices.get(index).put("name", name);
                            // The disconnect is only requested; the characteristic search below
                            // still runs.
                            try {
                                bluetoothGatt.disconnect();
                            } catch (Exception ex) {
                            }
                        }
                        List<BluetoothGattService> mServices = bluetoothGatt.getServices();
                        // The first service must have at least one characteristic; otherwise the
                        // link is treated like a failed connect.
                        if (mServices == null || mServices.size() <= 0 || mServices.get(0).getCharacteristics() == null || mServices.get(0).getCharacteristics().size() <= 0) {
                            devices.get(index).put("logincount", 0);
                            devices.get(index).put("connecting", false);
                            devices.get(index).put("connect", false);
                            devices.get(index).put("login", false);
                            devices.get(index).put("notify", false);
                            devices.get(index).put("notifycount", 0);
                            try {
                                bluetoothGatt.close();
                            } catch (Exception e) {
                            }
                            int relink = (int) devices.get(index).get("reconnect");
                            if (relink < getMaxRetry()) {
                                devices.get(index).put("reconnect", relink + 1);
                                // Once reconnect reaches maxRetry, this path returns without
                                // starting any other connection.
                                connectNextDevice();
                            }
                            return;
                        }
                        for (BluetoothGattService mService : mServices) {
                            String uuid = mService.getUuid().toString();
                            if (uuid.contains("180f")) {
                                // battery service
                                List<BluetoothGattCharacteristic> mCharacteristics = mService.getCharacteristics();
                                for (BluetoothGattCharacteristic mChar : mCharacteristics) {
                                    uuid = mChar.getUuid().toString();
                                    if (uuid.contains("2a19")) {
                                        devices.get(index).put("battery_characteristic", mChar);
                                    }
                                }
                            }
                            // UUIDs are matched as substrings of their text form, so only the
                            // short four-digit part decides.
                            if (uuid.contains("fff0")) {
                                List<BluetoothGattCharacteristic> mCharacteristics = mService.getCharacteristics();
                                for (BluetoothGattCharacteristic mChar : mCharacteristics) {
                                    String charUuid = mChar.getUuid().toString();
                                    if (charUuid.contains("fff1")) {
                                        devices.get(index).put("write_characteristic", mChar);
                                    } else if (charUuid.contains("ffb1")) {
                                        devices.get(index).put("uuid_characteristic", mChar);
                                    } else if (charUuid.contains("ffb2")) {
                                        devices.get(index).put("major_characteristic", mChar);
                                    } else if (charUuid.contains("ffb3")) {
                                        devices.get(index).put("minor_characteristic", mChar);
                                    } else if (charUuid.contains("ffb4")) {
                                        devices.get(index).put("name_characteristic", mChar);
                                    } else if (charUuid.contains("ffb5")) {
                                        devices.get(index).put("interval_characteristic", mChar);
                                    } else if (charUuid.contains("ffb7")) {
                                        devices.get(index).put("txpower_characteristic", mChar);
                                    } else if (charUuid.contains("fff7")) {
                                        // fff7 is the notification source for replies; finding it
                                        // schedules commandHandler case 7 100 ms later, which
                                        // subscribes to it.
                                        devices.get(index).put("login_characteristic", mChar);
                                        Message msg1 = new Message();
                                        msg1.what = 7;
                                        Bundle b = new Bundle();
                                        b.putString("addr", addr);
                                        msg1.setData(b);
                                        getCommandHandler().sendMessageDelayed(msg1, 100);
                                        flag = true;
                                    } else if (charUuid.contains("ffb6")) {
                                        devices.get(index).put("enable_characteristic", mChar);
                                    }
                                }
                            }
                        }
                        // Returning keeps the link open for the subscription and login; every
                        // other path below drops it.
                        if (flag) {
                            return;
                        }
                    }
                    // Reached when the device has no name or no fff7 characteristic;
                    // onConnectionStateChange then removes it from the list.
                    bluetoothGatt.disconnect();
                    return;
                }
                // A discovery failure is reset and closed like a failed connect.
                devices.get(index).put("logincount", 0);
                devices.get(index).put("connecting", false);
                devices.get(index).put("connect", false);
                devices.get(index).put("login", false);
                devices.get(index).put("notify", false);
                devices.get(index).put("notifycount", 0);
                try {
                    bluetoothGatt.close();
                } catch (Exception e) {
                }
                int relink = (int) devices.get(index).get("reconnect");
                if (relink >= getMaxRetry()) {
                    return;
                }
                devices.get(index).put("reconnect", relink + 1);
            }
            // Reached after a discovery failure with retries left, or for a device that is not
            // listed.
            connectNextDevice();
        }
    };

    /**
     * Follows adapter power changes: turning on restarts the LE scan through message 9 after 200
     * ms; turning off closes and drops every device, since their GATT links are gone, and tells
     * the screens the list changed.
     */
    public static BroadcastReceiver adapterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null) {
                device.getName();
            }

            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                setDiscovering(false);
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                if (adapter.getState() == BluetoothAdapter.STATE_ON) {
                    getCommandHandler().sendEmptyMessageDelayed(9, 200);
                } else if (adapter.getState() == BluetoothAdapter.STATE_OFF) {
                    bluetoothReady = true;
                    if (devices.size() > 0) {
                        // clearDevices also stops the scan and schedules message 9, which rescans
                        // only if the adapter is on again.
                        clearDevices();
                        if (getDeviceHandler() != null) {
                            getDeviceHandler().sendEmptyMessage(1);
                        }
                    }
                }
            }
        }
    };

    /**
     * Handles LE advertisements. Only devices whose name contains the fixed text, whose address is
     * not in foundAddresses, and that are seen while the adapter is on are considered. A new
     * device is added only if the advertisement's check byte matches its address, and is then
     * offered to connectNextDevice. A known device gets its RSSI refreshed and, for a slot with
     * auto-connect on, may trigger sendTimeOrBind when the signal passes the threshold.
     */
    public static BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice scanDevice, int rssi, byte[] scanRecord) {
            if (scanDevice.getName() == null || !scanDevice.getName().contains("HX-BO3")) {
                return;
            }
            if (foundAddresses.contains(scanDevice.getAddress())) {
                return;
            }
            if (adapter.getState() != BluetoothAdapter.STATE_ON) {
                return;
            }
            String scanDeviceAddr = scanDevice.getAddress();
            boolean added = false;
            int index = -1;
            if (devices.size() > 0) {
                for (int i = 0; i < devices.size(); i++) {
                    if (devices.get(i).get("addr").equals(scanDeviceAddr)) {
                        added = true;
                        index = i;
                        break;
                    }
                }
            }

            if (!added) {
                // The key is the six address bytes in order; the same list XORs every frame to and
                // from this device.
                byte[] key = new byte[6];
                ArrayList<Byte> keyArray = new ArrayList<>();
                if (scanRecord != null && scanRecord.length > 8) {

                    String[] tempKey = scanDevice.getAddress().split(":");
                    if (tempKey.length == 6) {
                        // the key is the MAC address, byte 8 of the advertisement is a check value derived from it
                        for (int i = 0; i < 6; i++) {
                            // Each colon-separated pair is parsed as hex and narrowed to one byte.
                            key[i] = (byte) (0xff & Integer.valueOf(tempKey[i], 16));
                            keyArray.add(key[i]);
                        }
                        short tempShort1 = 0x01;

                        // Check byte: 1 minus ((k0*k2 + k3*k5 - k1*k4) / 2), cut to a byte.
                        // Example with key bytes 2, 3, 4, 5, 6, 7: 8 + 35 - 18 = 25, 25 / 2 = 12,
                        // 1 - 12 = -11, byte 0xF5. The short cast keeps only the low 16 bits, so
                        // large products wrap before the halving.
                        short tempShort2 = (short) ((key[0] & 0xff) * (key[2] & 0xff) + (key[3] & 0xff) * (key[5] & 0xff) - (key[1] & 0xff) * (key[4] & 0xff));
                        tempShort2 /= 2;
                        tempShort1 -= tempShort2;
                        byte temp = (byte) tempShort1;
                        // An advertisement whose byte 8 differs is dropped, so a device with a
                        // matching name but a different check byte is never added.
                        if (temp != scanRecord[8]) {
                            return;
                        }
                        String uuidText = "";
                        // Bytes 9 to 24 become a 32-digit uppercase hex string with dashes after
                        // bytes 12, 14, 16 and 18, giving groups of 8, 4, 4, 4 and 12 digits.
                        for (int i = 9; i < 25; i++) {
                            uuidText = uuidText + String.format("%02X", scanRecord[i]);
                            if (i == 12 || i == 14 || i == 16 || i == 18) {
                                uuidText = uuidText + "-";
                            }
                        }
                        // major and minor are big-endian: bytes 0x01, 0x02 give 0x0102 = 258.
                        // txPower keeps the signed byte value.
                        int major = (scanRecord[26] & 0xff) | ((scanRecord[25] << 8) & 0xff00);
                        int minor = (scanRecord[28] & 0xff) | ((scanRecord[27] << 8) & 0xff00);
                        int txPower = scanRecord[29];
                        // Initial state: idle, not logged in, zero retry counters; gatt and the
                        // characteristic entries are added later by connectDevice and
                        // onServicesDiscovered.
                        Map<String, Object> item = new HashMap<>();
                        item.put("addr", scanDeviceAddr);
                        item.put("keyarray", keyArray);
                        item.put("login", false);
                        item.put("notify", false);
                        item.put("logincount", 0);
                        item.put("notifycount", 0);
                        item.put("testing", false);
                        item.put("result", 0);
                        item.put("reconnect", 0);
                        item.put("connecting", false);
                        item.put("connect", false);
                        item.put("exist", true);
                        item.put("uuid", uuidText);
                        item.put("rssi", rssi);
                        item.put("major", major);
                        item.put("minor", minor);
                        item.put("txpower", txPower);
                        item.put("battery_read", false);
                        item.put("uuid_read", false);
                        item.put("txpower_read", false);
                        item.put("interval_read", false);
                        item.put("major_read", false);
                        item.put("minor_read", false);
                        item.put("working", false);
                        item.put("rssi_index", 0);
                        String name = scanDevice.getName();
                        item.put("name", name);
                        item.put("total", 0);
                        item.put("mode1", 0);
                        item.put("mode2", 0);
                        item.put("mode3", 0);
                        item.put("mode4", 0);
                        item.put("mode", 0);
                        item.put("temp", 0.0f);
                        BluetoothRevThread.devices.add(item);
                        // The new device is connected right away if it is the pending target or
                        // one of the saved addresses.
                        connectNextDevice();

                        if (getDeviceHandler() != null) {
                            Message msg = new Message();
                            msg.what = 1;
                            Bundle data = new Bundle();
                            data.putBoolean("exist", true);
                            data.putString("name", name);
                            data.putString("addr", scanDeviceAddr);
                            msg.setData(data);
                            getDeviceHandler().sendMessage(msg);
                        }

                        if (getReplyHandler() != null) {
                            getReplyHandler().sendEmptyMessage(1);
                        }
                        return;
                    }
                }
                // New devices with a short advertisement or an address that does not split into
                // six parts are ignored.
                return;
            }
            // exist is set again on every advertisement; refreshDeviceExistence clears it every
            // 5000 ms, so an idle entry whose exist stays false has not been heard since the last
            // check.
            devices.get(index).put("exist", true);
            int rssiIndex = (int) devices.get(index).get("rssi_index");
            // A negative rssi_index averages the new reading with the stored one and counts toward
            // 0; at 0 or above, the new reading replaces the stored value.
            if (rssiIndex < 0) {
                rssiIndex++;
                devices.get(index).put("rssi_index", rssiIndex);
                int tempRssi = (int) devices.get(index).get("rssi");
                devices.get(index).put("rssi", (tempRssi + rssi) / 2);
            } else {
                // tempRssi is the previous reading; the auto-connect check below uses it, not the
                // new rssi.
                int tempRssi = (int) devices.get(index).get("rssi");
                devices.get(index).put("rssi_index", 0);
                devices.get(index).put("rssi", rssi);
                String id;
                boolean isManager;
                String randomKey;
                if (scanDeviceAddr.equals(deviceAddr1)) {
                    if (!autoConnect1) {
                        return;
                    }
                    // Example with threshold -70 and low limit -85: a previous reading of -65
                    // passes; -75 returns; -90 also clears the latch so the next reading above -70
                    // can trigger again.
                    if (tempRssi <= rssiThreshold1) {
                        if (tempRssi < rssiLowLimit1 && getAllowConnect1()) {
                            setAllowConnect1(false);
                        }
                        return;
                    }
                    // A latch already set means this approach has triggered; a queued command or a
                    // connection in progress also blocks a new one.
                    if (getAllowConnect1() || currentCommand != 0 || (boolean) devices.get(index).get("connecting")) {
                        return;
                    }
                    setAllowConnect1(true);
                    id = getPreferences().getString("id1", "");
                    isManager = getPreferences().getBoolean("ismanager1", false);
                    randomKey = "random1";
                } else if (scanDeviceAddr.equals(deviceAddr2)) {
                    if (!autoConnect2) {
                        return;
                    }
                    if (tempRssi <= rssiThreshold2) {
                        if (tempRssi < rssiLowLimit2 && getAllowConnect2()) {
                            setAllowConnect2(false);
                        }
                        return;
                    }
                    if (getAllowConnect2() || currentCommand != 0 || (boolean) devices.get(index).get("connecting")) {
                        return;
                    }
                    setAllowConnect2(true);
                    id = getPreferences().getString("id2", "");
                    isManager = getPreferences().getBoolean("ismanager2", false);
                    randomKey = "random2";
                } else {
                    if (!scanDeviceAddr.equals(deviceAddr3) || !autoConnect3) {
                        return;
                    }
                    if (tempRssi <= rssiThreshold3) {
                        if (tempRssi < rssiLowLimit3 && getAllowConnect3()) {
                            setAllowConnect3(false);
                        }
                        return;
                    }
                    if (getAllowConnect3() || currentCommand != 0 || (boolean) devices.get(index).get("connecting")) {
                        return;
                    }
                    setAllowConnect3(true);
                    id = getPreferences().getString("id3", "");
                    isManager = getPreferences().getBoolean("ismanager3", false);
                    randomKey = "random3";
                }
                // The slot's stored id, manager flag and random value are read from preferences
                // under keys ending in the slot number; only the low byte of the random value is
                // passed.
                sendTimeOrBind(index, id, isManager, (byte) (getPreferences().getInt(randomKey, 0) & 0xff));
            }
        }
    };

    /**
     * Returns its argument and stores nothing.
     */
    public static boolean setDiscovering(boolean b) {
        return b;
    }

    public static boolean getAllowConnect1() {
        return allowConnect1;
    }

    /**
     * The allowConnect setters return the value they store.
     */
    public static boolean setAllowConnect1(boolean allowConnect1) {
        BluetoothRevThread.allowConnect1 = allowConnect1;
        return allowConnect1;
    }

    public static SharedPreferences getPreferences() {
        return preferences;
    }

    public static boolean getAllowConnect2() {
        return allowConnect2;
    }

    public static boolean setAllowConnect2(boolean allowConnect2) {
        BluetoothRevThread.allowConnect2 = allowConnect2;
        return allowConnect2;
    }

    public static boolean getAllowConnect3() {
        return allowConnect3;
    }

    public static boolean setAllowConnect3(boolean allowConnect3) {
        BluetoothRevThread.allowConnect3 = allowConnect3;
        return allowConnect3;
    }

    public static int setLinkState(int state) {
        return state;
    }

    public static Handler getCommandHandler() {
        return commandHandler;
    }

    /**
     * Returns callbackHandler, the target of device list, timeout and reply messages.
     */
    public static Handler getDeviceHandler() {
        return callbackHandler;
    }

    public static Handler getReplyHandler() {
        return replyHandler;
    }

    public static int getRssiSampleCount() {
        return rssiSampleCount;
    }

    public static int setRssiSampleCount(int count) {
        rssiSampleCount = count;
        return count;
    }

    /**
     * Post-increment: returns the old count, then adds one.
     */
    public static int nextRssiSampleCount() {
        return rssiSampleCount++;
    }

    public static int[] getRssiSamples() {
        return rssiSamples;
    }

    /**
     * Starts the add card flow for cardNum under keyID. The target goes into currentAddr,
     * currentKeyId and currentCardNum and packetIndex is reset, because commandHandler case 21
     * sends the 0x50 frame in two chunks from those fields. A logged-in device gets case 21 at
     * once; otherwise the login frame is built from the saved password, and code 19 makes the
     * login reply post case 21.
     */
    public static void loginDevice(String addr, int keyID, int cardNum) {
        if (devices.size() <= 0) {
            return;
        }
        int _id = -1;
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).get("addr").equals(addr)) {
                _id = i;
                break;
            }
        }
        if (_id >= 0) {
            int did = _id;
            packetIndex = 0;
            currentAddr = addr;
            currentKeyId = keyID;
            currentCardNum = cardNum;
            try {
                if ((boolean) devices.get(did).get("login")) {
                    commandHandler.removeMessages(21);
                    commandHandler.sendEmptyMessage(21);
                } else {
                    // Key ids go little-endian: keyID 1 gives bytes 01 00 00 00.
                    byte[] idBytes = intToBytes(keyID);
                    // A key id with no saved password uses the default hex string; its four bytes
                    // fill positions 8 to 11.
                    byte[] passwordBytes = hexToBytes(preferences.getString("password_" + keyID, "88888888"));

                    // Login frame: start bytes 0x17 0x02, command 0xD0, payload length 4, key id,
                    // four password bytes, checksum, 0x7e. Every frame here is 10 framing bytes
                    // plus the payload length in byte 3, so 14 bytes here.
                    commandBuffer[0] = 0x17;
                    commandBuffer[1] = 0x02;
                    commandBuffer[2] = (byte) 0xD0;
                    commandBuffer[3] = 4;
                    commandBuffer[4] = idBytes[0];
                    commandBuffer[5] = idBytes[1];
                    commandBuffer[6] = idBytes[2];
                    commandBuffer[7] = idBytes[3];
                    for (int ix = 0; ix < passwordBytes.length; ix++) {
                        commandBuffer[ix + 8] = passwordBytes[ix];
                    }
                    // XOR checksum over bytes 1..11
                    commandBuffer[12] = 0;
                    for (int ix = 1; ix < 12; ix++) {
                        commandBuffer[12] ^= commandBuffer[ix];
                    }
                    commandBuffer[13] = 0x7e;
                    // Encoding comes after the checksum, so the checksum covers the plain bytes.
                    encryptPacket(commandBuffer, (ArrayList<Byte>) devices.get(did).get("keyarray"));
                    currentCommand = 19;
                    // notify means the fff7 subscription is active, so the login can be written
                    // now; otherwise checkAndConnect connects and onDescriptorWrite writes
                    // commandBuffer for code 19.
                    if ((boolean) devices.get(did).get("notify")) {
                        BluetoothGatt mGatt = (BluetoothGatt) devices.get(did).get("gatt");
                        BluetoothGattCharacteristic writeChar = ((BluetoothGattCharacteristic) devices.get(did).get("write_characteristic"));
                        writeChar.setValue(commandBuffer);
                        mGatt.writeCharacteristic(writeChar);
                    } else {
                        checkAndConnect(addr);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Same flow as loginDevice, but code 30 and commandHandler case 24 send the 0x51 frame, whose
     * reply also carries the card number.
     */
    public static void sendCardAddBle(String addr, int keyID, int cardNum) {
        if (devices.size() <= 0) {
            return;
        }
        int _id = -1;
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).get("addr").equals(addr)) {
                _id = i;
                break;
            }
        }
        if (_id >= 0) {
            int did = _id;
            packetIndex = 0;
            currentAddr = addr;
            currentKeyId = keyID;
            currentCardNum = cardNum;
            try {
                if ((boolean) devices.get(did).get("login")) {
                    commandHandler.removeMessages(24);
                    commandHandler.sendEmptyMessage(24);
                } else {
                    byte[] idBytes = intToBytes(keyID);
                    byte[] passwordBytes = hexToBytes(preferences.getString("password_" + keyID, "88888888"));
                    commandBuffer[0] = 0x17;
                    commandBuffer[1] = 0x02;
                    commandBuffer[2] = (byte) 0xD0;
                    commandBuffer[3] = 4;
                    commandBuffer[4] = idBytes[0];
                    commandBuffer[5] = idBytes[1];
                    commandBuffer[6] = idBytes[2];
                    commandBuffer[7] = idBytes[3];
                    for (int ix = 0; ix < passwordBytes.length; ix++) {
                        commandBuffer[ix + 8] = passwordBytes[ix];
                    }
                    commandBuffer[12] = 0;
                    for (int ix = 1; ix < 12; ix++) {
                        commandBuffer[12] ^= commandBuffer[ix];
                    }
                    commandBuffer[13] = 0x7e;
                    encryptPacket(commandBuffer, (ArrayList<Byte>) devices.get(did).get("keyarray"));
                    currentCommand = 30;
                    if ((boolean) devices.get(did).get("notify")) {
                        BluetoothGatt mGatt = (BluetoothGatt) devices.get(did).get("gatt");
                        BluetoothGattCharacteristic writeChar = ((BluetoothGattCharacteristic) devices.get(did).get("write_characteristic"));
                        writeChar.setValue(commandBuffer);
                        mGatt.writeCharacteristic(writeChar);
                    } else {
                        checkAndConnect(addr);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Clears exist on every device that is neither connecting nor connected, only while the
     * adapter is on and no slot polls RSSI, then schedules the next run. quit chains the checks: a
     * device is skipped once connecting or connect is true, and exist is cleared only if it was
     * set.
     */
    public static void refreshDeviceExistence() {
        if (BluetoothRevThread.adapter.getState() == BluetoothAdapter.STATE_ON && devices.size() > 0 && !rssiPoll1 && !rssiPoll2 && !rssiPoll3) {
            for (int i = devices.size() - 1; i >= 0; i--) {
                boolean quit = (boolean) devices.get(i).get("connecting");
                if (!quit) {
                    quit = (boolean) devices.get(i).get("connect");
                }
                if (!quit) {
                    quit = (boolean) devices.get(i).get("exist");
                    if (quit) {
                        devices.get(i).put("exist", false);
                    }
                }
            }
        }
        // Posted even when the check is skipped, so the cycle continues while the adapter is off
        // or a slot polls.
        getCommandHandler().postDelayed(scanRunnable, 5000);
    }

    /**
     * Logs in with an explicit hex password and key id 0 as code 1; the reply sends
     * callbackHandler message 20 with the result. When the fff7 subscription is not active,
     * pendingAddr is set so connectNextDevice and timeoutHandler treat this device as the target.
     */
    public static void loginWithTimestamp(String addr, String pass) {
        if (devices.size() <= 0) {
            return;
        }
        int _id = -1;
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).get("addr").equals(addr)) {
                _id = i;
                break;
            }
        }
        if (_id >= 0) {

            try {
                Date date2 = dateFormat.parse("2000-01-01");
                Date date = new Date();
                long deltaTime = (date.getTime() - date2.getTime()) / 1000;
                byte[] timeBytes = intToBytes((int) deltaTime);
                byte[] passwordBytes = hexToBytes(pass);
                commandBuffer[0] = 0x17;
                commandBuffer[1] = 0x02;
                commandBuffer[2] = (byte) 0xD0;
                commandBuffer[3] = 4;

                // The key id bytes are all zero for this login.
                commandBuffer[4] = 0x00;
                commandBuffer[5] = 0x00;
                commandBuffer[6] = 0x00;
                commandBuffer[7] = 0x00;
                for (int ix = 0; ix < passwordBytes.length; ix++) {
                    commandBuffer[ix + 8] = passwordBytes[ix];
                }
                commandBuffer[12] = 0;
                for (int ix = 1; ix < 12; ix++) {
                    commandBuffer[12] ^= commandBuffer[ix];
                }
                commandBuffer[13] = 0x7e;
                encryptPacket(commandBuffer, (ArrayList<Byte>) devices.get(_id).get("keyarray"));
                if ((boolean) devices.get(_id).get("notify")) {
                    currentCommand = 1;
                    BluetoothGatt mGatt = (BluetoothGatt) devices.get(_id).get("gatt");
                    BluetoothGattCharacteristic writeChar = ((BluetoothGattCharacteristic) devices.get(_id).get("write_characteristic"));
                    writeChar.setValue(commandBuffer);
                    mGatt.writeCharacteristic(writeChar);
                } else {
                    // pendingAddr must be set before checkAndConnect so a timeout for this device
                    // is handled rather than ignored.
                    pendingAddr = (String) devices.get(_id).get("addr");
                    currentCommand = 1;
                    checkAndConnect(addr);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Little-endian: 0x78, 0x56, 0x34, 0x12 give 0x12345678. Shifting byte 2 to the top and back
     * with >>> lands it in bits 16 to 23 without sign extension; byte 3 is shifted straight to the
     * top.
     */
    public static int bytesToInt(byte[] bArray) {
        return ((bArray[0] & 0xff) | ((bArray[1] << 8) & 0xff00) | ((bArray[2] << 24) >>> 8) | (bArray[3] << 24));
    }

    /**
     * Same decoding from index; the array needs index + 3 to be valid.
     */
    public static int bytesToIntAt(byte[] bArray, int index) {
        return ((bArray[index] & 0xff) | ((bArray[1 + index] << 8) & 0xff00) | ((bArray[2 + index] << 24) >>> 8) | (bArray[3 + index] << 24));
    }

    /**
     * Lowercase, two digits per byte: 0x0A, 0xFF give "0aff". Null or empty input returns null,
     * not an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * Builds the 18-byte 0xD6 frame with key id, four old and four new password bytes; each hex
     * string must give at least four bytes. A logged-in device gets it at once; otherwise it waits
     * in devicePasswordBuffer, the login frame goes out with code 28, and the login reply sends
     * it. The 0xD6 reply reaches callbackHandler as message 46.
     */
    public static void setDevicePassword(String addr, int keyID, String oldPassword, String newPassword) {
        if (devices.size() <= 0) {
            return;
        }
        int _id = -1;
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).get("addr").equals(addr)) {
                _id = i;
                break;
            }
        }
        if (_id >= 0) {
            try {
                byte[] idBytes = intToBytes(keyID);

                byte[] buffer = new byte[18];
                buffer[0] = 0x17;
                buffer[1] = 0x02;
                buffer[2] = (byte) 0xD6;
                buffer[3] = 8;
                buffer[4] = idBytes[0];
                buffer[5] = idBytes[1];
                buffer[6] = idBytes[2];
                buffer[7] = idBytes[3];
                byte[] oldPasswordBytes = hexToBytes(oldPassword);
                byte[] newPasswordBytes = hexToBytes(newPassword);
                buffer[8] = oldPasswordBytes[0];
                buffer[9] = oldPasswordBytes[1];
                buffer[10] = oldPasswordBytes[2];
                buffer[11] = oldPasswordBytes[3];
                buffer[12] = newPasswordBytes[0];
                buffer[13] = newPasswordBytes[1];
                buffer[14] = newPasswordBytes[2];
                buffer[15] = newPasswordBytes[3];
                // Checksum: XOR of bytes 1 to 15, stored at 16, before the 0x7e trailer.
                buffer[16] = 0;
                for (int ix = 1; ix < 16; ix++) {
                    buffer[16] ^= buffer[ix];
                }
                buffer[17] = 0x7e;
                encryptPacket(buffer, (ArrayList<Byte>) devices.get(_id).get("keyarray"));
                // Unlike the login frame, this frame needs a completed login, so only login is
                // checked here.
                if ((boolean) devices.get(_id).get("login")) {
                    BluetoothGatt mGatt = (BluetoothGatt) devices.get(_id).get("gatt");
                    BluetoothGattCharacteristic writeChar = ((BluetoothGattCharacteristic) devices.get(_id).get("write_characteristic"));
                    writeChar.setValue(buffer);
                    mGatt.writeCharacteristic(writeChar);
                } else {
                    // Stored before the login frame is built so the 0xD0 reply branch can send it
                    // under code 28.
                    devicePasswordBuffer = buffer;
                    byte[] passwordBytes = hexToBytes(preferences.getString("password_" + keyID, "88888888"));
                    commandBuffer[0] = 0x17;
                    commandBuffer[1] = 0x02;
                    commandBuffer[2] = (byte) 0xD0;
                    commandBuffer[3] = 4;
                    commandBuffer[4] = idBytes[0];
                    commandBuffer[5] = idBytes[1];
                    commandBuffer[6] = idBytes[2];
                    commandBuffer[7] = idBytes[3];
                    for (int ix = 0; ix < passwordBytes.length; ix++) {
                        commandBuffer[ix + 8] = passwordBytes[ix];
                    }
                    commandBuffer[12] = 0;
                    for (int ix = 1; ix < 12; ix++) {
                        commandBuffer[12] ^= commandBuffer[ix];
                    }
                    commandBuffer[13] = 0x7e;
                    encryptPacket(commandBuffer, (ArrayList<Byte>) devices.get(_id).get("keyarray"));
                    currentCommand = 28;
                    if ((boolean) devices.get(_id).get("notify")) {
                        BluetoothGatt mGatt = (BluetoothGatt) devices.get(_id).get("gatt");
                        BluetoothGattCharacteristic writeChar = ((BluetoothGattCharacteristic) devices.get(_id).get("write_characteristic"));
                        writeChar.setValue(commandBuffer);
                        mGatt.writeCharacteristic(writeChar);
                    } else {
                        checkAndConnect(addr);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Position of the character in the uppercase hex digit string, so 'A' gives 10; lowercase
     * letters are not found, which is why hexToBytes uppercases first. Any other character gives
     * -1.
     */
    public static byte hexCharToByte(char hexChar) {
        return (byte) "0123456789ABCDEF".indexOf(hexChar);
    }

    /**
     * Picks one device to connect and posts message 5 for it after 20 ms. While currentCommand is
     * 1 the target is pendingAddr; otherwise it is a listed device matching one of the saved
     * addresses "ble0" to "ble{count-1}". Connected devices are skipped and a device already
     * connecting is left alone, so repeated calls do not start duplicate attempts.
     */
    public static void connectNextDevice() {
        if (devices.size() <= 0) {
            return;
        }
        int thisIndex = -1;
        if (currentCommand == 1) {
            if (!pendingAddr.equals("")) {
                if (devices.size() > 0) {
                    for (int i = 0; i < devices.size(); i++) {
                        if (devices.get(i).get("addr").equals(pendingAddr) && !(boolean) devices.get(i).get("connect")) {
                            thisIndex = i;
                            break;
                        }
                    }
                }
            }
        } else {
            int count = preferences.getInt("count", 0);
            if (count > 0) {
                // The break leaves only the inner loop, so when several saved devices qualify, the
                // one in the highest saved slot is chosen.
                for (int z = 0; z < count; z++) {
                    String addr = preferences.getString("ble" + z, "");
                    for (int j = 0; j < devices.size(); j++) {
                        if (devices.get(j).get("addr").equals(addr) && !(boolean) devices.get(j).get("connect")) {
                            thisIndex = j;
                            break;
                        }
                    }
                }
            }
        }

        if (thisIndex < 0) {
            return;
        }
        if (!((Boolean) devices.get(thisIndex).get("connecting"))) {
            if (!((Boolean) devices.get(thisIndex).get("connect"))) {
                // connecting is set now, before message 5 runs, so another call within the 20 ms
                // finds the device busy.
                devices.get(thisIndex).put("connecting", true);
                Message msg2 = new Message();
                msg2.what = 5;
                Bundle data = new Bundle();
                data.putCharSequence("addr", (String) devices.get(thisIndex).get("addr"));
                msg2.setData(data);
                commandHandler.sendMessageDelayed(msg2, 20);
            }
        }
    }

    public static void runPeriodicCheck() {
        refreshDeviceExistence();
    }

    /**
     * Chooses, among devices other than lastIndex whose type is enabled and that are not logged
     * in, the one with the fewest reconnect attempts, and posts message 5 for it after 200 ms. If
     * any device is already connecting it returns at once; if none qualifies, message 2 retries
     * connectNextDevice after 2000 ms. Example: counts 3, 1, 1 pick the first device with 1, since
     * only a strictly smaller count replaces the choice.
     */
    public static void connectBestCandidate(int lastIndex) {
        if (devices.size() <= 0) {
            return;
        }
        int thisIndex = -1;
        int reconnect = 1000;
        if (devices.size() > 0) {
            for (int i = 0; i < devices.size(); i++) {
                if (i == lastIndex) {
                    continue;
                }
                if ((boolean) devices.get(i).get("connecting")) {
                    return;
                }

                int iType = (int) devices.get(i).get("type");
                switch (iType) {
                    case 1:
                        if (!enableType1) {
                            continue;
                        }
                        if (!(boolean) devices.get(i).get("login")) {
                            if ((int) (devices.get(i).get("reconnect")) < reconnect) {
                                thisIndex = i;
                                reconnect = (int) devices.get(i).get("reconnect");
                            }
                        }
                        break;
                    case 2:
                        if (!enableType2) {
                            continue;
                        }
                        if (!(boolean) devices.get(i).get("login")) {
                            if ((int) (devices.get(i).get("reconnect")) < reconnect) {
                                thisIndex = i;
                                reconnect = (int) devices.get(i).get("reconnect");
                            }
                        }
                        break;
                    case 3:
                        if (!enableType3) {
                            continue;
                        }
                        if (!(boolean) devices.get(i).get("login")) {
                            if ((int) (devices.get(i).get("reconnect")) < reconnect) {
                                thisIndex = i;
                                reconnect = (int) devices.get(i).get("reconnect");
                            }
                        }
                        break;
                    case 4:
                        if (!enableType4) {
                            continue;
                        }
                        if (!(boolean) devices.get(i).get("login")) {
                            if ((int) (devices.get(i).get("reconnect")) < reconnect) {
                                thisIndex = i;
                                reconnect = (int) devices.get(i).get("reconnect");
                            }
                        }
                        break;
                }
            }
        }

        if (thisIndex >= 0) {
            devices.get(thisIndex).put("connecting", true);
            Message msg2 = new Message();
            msg2.what = 5;
            Bundle data = new Bundle();
            data.putCharSequence("addr", (String) devices.get(thisIndex).get("addr"));
            msg2.setData(data);
            commandHandler.sendMessageDelayed(msg2, 200);
        } else {
            // Removing first keeps at most one pending retry.
            commandHandler.removeMessages(2);
            commandHandler.sendEmptyMessageDelayed(2, 2000);
        }
    }

    /**
     * Delegates to xorWithKey; being an XOR, the same call also decodes.
     */
    public static void encryptPacket(byte[] buffer, ArrayList<Byte> key) {
        xorWithKey(buffer, key);
    }

    /**
     * Posts message 5 for the listed, unconnected device at addr unless it is already connecting.
     * For a device already connected but not yet subscribed nothing is posted, and
     * onDescriptorWrite sends the queued frame once the subscription completes.
     */
    public static void checkAndConnect(String addr) {
        if (devices.size() <= 0) {
            return;
        }
        int devicesIndex = -1;
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).get("addr").equals(addr) && !(boolean) devices.get(i).get("connect")) {
                devicesIndex = i;
                break;
            }
        }
        if (devicesIndex < 0) {
            return;
        }
        if (!((Boolean) devices.get(devicesIndex).get("connecting"))) {
            if (!((Boolean) devices.get(devicesIndex).get("connect"))) {
                devices.get(devicesIndex).put("connecting", true);
                Message msg2 = new Message();
                msg2.what = 5;
                Bundle data = new Bundle();
                data.putCharSequence("addr", (String) devices.get(devicesIndex).get("addr"));
                msg2.setData(data);
                commandHandler.sendMessageDelayed(msg2, 20);
            }
        }
    }

    public static boolean isReceiving() {
        return receiving;
    }

    /**
     * Stops scanning, closes every GATT link, empties the list and schedules message 9 after 500
     * ms, which rescans only while the adapter is on. Pending timeout messages stay queued;
     * timeoutHandler returns when it cannot find their address.
     */
    public static void clearDevices() {
        if (devices.size() <= 0) {
            return;
        }
        adapter.stopLeScan(leScanCallback);
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).get("gatt") == null) {
                continue;
            }
            BluetoothGatt gatt = (BluetoothGatt) devices.get(i).get("gatt");
            try {
                gatt.close();
            } catch (Exception ex) {
            }
        }
        devices.clear();
        commandHandler.sendEmptyMessageDelayed(9, 500);
    }

    public static byte[] getTempBuffer() {
        return tempBuffer;
    }

    /**
     * Post-increment used as the write position in tempBuffer.
     */
    public static int nextTempIndex() {
        return tempLength++;
    }

    /**
     * Builds the 14-byte 0x52 frame with key id and card number. A logged-in device gets it at
     * once; otherwise it waits in deleteCardBuffer behind a login with code 22. The reply reaches
     * callbackHandler as message 39.
     */
    public static void deleteCard(final String addr, int keyID, int cardNum) {
        if (devices.size() <= 0) {
            return;
        }
        int _id = -1;
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).get("addr").equals(addr)) {
                _id = i;
                break;
            }
        }
        if (_id >= 0) {

            try {
                byte[] idBytes = intToBytes(keyID);
                byte[] cardBytes = intToBytes(cardNum);

                byte[] buffer = new byte[14];
                buffer[0] = 0x17;
                buffer[1] = 0x02;
                buffer[2] = (byte) 0x52;
                buffer[3] = 4;
                buffer[4] = idBytes[0];
                buffer[5] = idBytes[1];
                buffer[6] = idBytes[2];
                buffer[7] = idBytes[3];
                buffer[8] = cardBytes[0];
                buffer[9] = cardBytes[1];
                buffer[10] = cardBytes[2];
                buffer[11] = cardBytes[3];
                buffer[12] = 0;
                for (int ix = 1; ix < 12; ix++) {
                    buffer[12] ^= buffer[ix];
                }
                buffer[13] = 0x7e;
                encryptPacket(buffer, (ArrayList<Byte>) devices.get(_id).get("keyarray"));
                if ((boolean) devices.get(_id).get("login")) {
                    BluetoothGatt mGatt = (BluetoothGatt) devices.get(_id).get("gatt");
                    BluetoothGattCharacteristic writeChar = ((BluetoothGattCharacteristic) devices.get(_id).get("write_characteristic"));
                    writeChar.setValue(buffer);
                    mGatt.writeCharacteristic(writeChar);
                } else {
                    deleteCardBuffer = buffer;
                    byte[] passwordBytes = hexToBytes(preferences.getString("password_" + keyID, "88888888"));
                    commandBuffer[0] = 0x17;
                    commandBuffer[1] = 0x02;
                    commandBuffer[2] = (byte) 0xD0;
                    commandBuffer[3] = 4;
                    commandBuffer[4] = idBytes[0];
                    commandBuffer[5] = idBytes[1];
                    commandBuffer[6] = idBytes[2];
                    commandBuffer[7] = idBytes[3];
                    for (int ix = 0; ix < passwordBytes.length; ix++) {
                        commandBuffer[ix + 8] = passwordBytes[ix];
                    }
                    commandBuffer[12] = 0;
                    for (int ix = 1; ix < 12; ix++) {
                        commandBuffer[12] ^= commandBuffer[ix];
                    }
                    commandBuffer[13] = 0x7e;

                    encryptPacket(commandBuffer, (ArrayList<Byte>) devices.get(_id).get("keyarray"));

                    currentCommand = 22;
                    if ((boolean) devices.get(_id).get("notify")) {
                        BluetoothGatt mGatt = (BluetoothGatt) devices.get(_id).get("gatt");
                        BluetoothGattCharacteristic writeChar = ((BluetoothGattCharacteristic) devices.get(_id).get("write_characteristic"));
                        writeChar.setValue(commandBuffer);
                        mGatt.writeCharacteristic(writeChar);
                    } else {
                        checkAndConnect(addr);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static byte[] getReceiveBuffer() {
        return receiveBuffer;
    }

    /**
     * Requests a disconnect for the listed device at addr; the entry itself is removed later in
     * onConnectionStateChange. Empty and unlisted addresses are ignored, and an entry without a
     * gatt makes the call throw inside the try, where it is caught.
     */
    public static void disconnectDevice(String addr) {
        if (addr.equals("")) {
            return;
        }
        if (devices.size() <= 0) {
            return;
        }
        int devicesIndex = -1;
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).get("addr").equals(addr)) {
                devicesIndex = i;
                break;
            }
        }
        if (devicesIndex >= 0) {
            BluetoothGatt gatt = (BluetoothGatt) devices.get(devicesIndex).get("gatt");
            try {
                gatt.disconnect();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Post-increment used as the append position in receiveBuffer.
     */
    public static int nextReceivedIndex() {
        return receivedLength++;
    }

    public static byte[] getCommandBuffer() {
        return commandBuffer;
    }

    /**
     * Builds the 10-byte 0x58 frame with an empty payload. Checksum for keyID 1: 0x02 ^ 0x58 ^
     * 0x00 ^ 0x01 ^ 0 ^ 0 ^ 0 = 0x5B. A logged-in device gets it at once; otherwise it waits in
     * countBuffer behind a login with code 20. The reply's count, read from bytes 12 to 15,
     * reaches callbackHandler as message 37.
     */
    public static void getCardCount(final String addr, int keyID) {
        if (devices.size() <= 0) {
            return;
        }
        int _id = -1;
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).get("addr").equals(addr)) {
                _id = i;
                break;
            }
        }
        if (_id >= 0) {
            try {
                byte[] idBytes = intToBytes(keyID);
                byte[] buffer = new byte[10];
                buffer[0] = 0x17;
                buffer[1] = 0x02;
                buffer[2] = (byte) 0x58;
                buffer[3] = 0;
                buffer[4] = idBytes[0];
                buffer[5] = idBytes[1];
                buffer[6] = idBytes[2];
                buffer[7] = idBytes[3];
                buffer[8] = 0;
                for (int ix = 1; ix < 8; ix++) {
                    buffer[8] ^= buffer[ix];
                }
                buffer[9] = 0x7e;
                encryptPacket(buffer, (ArrayList<Byte>) devices.get(_id).get("keyarray"));
                if ((boolean) devices.get(_id).get("login")) {
                    BluetoothGatt mGatt = (BluetoothGatt) devices.get(_id).get("gatt");
                    BluetoothGattCharacteristic writeChar = ((BluetoothGattCharacteristic) devices.get(_id).get("write_characteristic"));
                    writeChar.setValue(buffer);
                    mGatt.writeCharacteristic(writeChar);
                } else {
                    countBuffer = buffer;
                    byte[] passwordBytes = hexToBytes(preferences.getString("password_" + keyID, "88888888"));
                    commandBuffer[0] = 0x17;
                    commandBuffer[1] = 0x02;
                    commandBuffer[2] = (byte) 0xD0;
                    commandBuffer[3] = 4;
                    commandBuffer[4] = idBytes[0];
                    commandBuffer[5] = idBytes[1];
                    commandBuffer[6] = idBytes[2];
                    commandBuffer[7] = idBytes[3];
                    for (int ix = 0; ix < passwordBytes.length; ix++) {
                        commandBuffer[ix + 8] = passwordBytes[ix];
                    }
                    commandBuffer[12] = 0;
                    for (int ix = 1; ix < 12; ix++) {
                        commandBuffer[12] ^= commandBuffer[ix];
                    }
                    commandBuffer[13] = 0x7e;
                    encryptPacket(commandBuffer, (ArrayList<Byte>) devices.get(_id).get("keyarray"));
                    currentCommand = 20;
                    if ((boolean) devices.get(_id).get("notify")) {
                        BluetoothGatt mGatt = (BluetoothGatt) devices.get(_id).get("gatt");
                        BluetoothGattCharacteristic writeChar = ((BluetoothGattCharacteristic) devices.get(_id).get("write_characteristic"));
                        writeChar.setValue(commandBuffer);
                        mGatt.writeCharacteristic(writeChar);
                    } else {
                        checkAndConnect(addr);
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static byte[] getBindBuffer() {
        return bindBuffer;
    }

    /**
     * Requests card entries from start to end with the 18-byte 0x5C frame. start is kept in
     * cardStartIndex so the reply branch can number the returned entries. A device not logged in
     * gets it through cardListBuffer and code 21; replies reach callbackHandler as message 38.
     */
    public static void getCardList(final String addr, int keyID, int start, int end) {
        if (devices.size() <= 0) {
            return;
        }
        int _id = -1;
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).get("addr").equals(addr)) {
                _id = i;
                break;
            }
        }
        if (_id >= 0) {
            cardStartIndex = start;
            try {
                byte[] idBytes = intToBytes(keyID);
                byte[] startIndex = intToBytes(start);
                byte[] endIndex = intToBytes(end);
                byte[] buffer = new byte[18];
                buffer[0] = 0x17;
                buffer[1] = 0x02;
                buffer[2] = (byte) 0x5C;
                buffer[3] = 8;
                buffer[4] = idBytes[0];
                buffer[5] = idBytes[1];
                buffer[6] = idBytes[2];
                buffer[7] = idBytes[3];
                buffer[8] = startIndex[0];
                buffer[9] = startIndex[1];
                buffer[10] = startIndex[2];
                buffer[11] = startIndex[3];
                buffer[12] = endIndex[0];
                buffer[13] = endIndex[1];
                buffer[14] = endIndex[2];
                buffer[15] = endIndex[3];
                buffer[16] = 0;
                for (int ix = 1; ix < 16; ix++) {
                    buffer[16] ^= buffer[ix];
                }
                buffer[17] = 0x7e;
                encryptPacket(buffer, (ArrayList<Byte>) devices.get(_id).get("keyarray"));
                if ((boolean) devices.get(_id).get("login")) {
                    BluetoothGatt mGatt = (BluetoothGatt) devices.get(_id).get("gatt");
                    BluetoothGattCharacteristic writeChar = ((BluetoothGattCharacteristic) devices.get(_id).get("write_characteristic"));
                    writeChar.setValue(buffer);
                    mGatt.writeCharacteristic(writeChar);
                } else {
                    cardListBuffer = buffer;
                    byte[] passwordBytes = hexToBytes(preferences.getString("password_" + keyID, "88888888"));
                    commandBuffer[0] = 0x17;
                    commandBuffer[1] = 0x02;
                    commandBuffer[2] = (byte) 0xD0;
                    commandBuffer[3] = 4;
                    commandBuffer[4] = idBytes[0];
                    commandBuffer[5] = idBytes[1];
                    commandBuffer[6] = idBytes[2];
                    commandBuffer[7] = idBytes[3];
                    for (int ix = 0; ix < passwordBytes.length; ix++) {
                        commandBuffer[ix + 8] = passwordBytes[ix];
                    }
                    commandBuffer[12] = 0;
                    for (int ix = 1; ix < 12; ix++) {
                        commandBuffer[12] ^= commandBuffer[ix];
                    }
                    commandBuffer[13] = 0x7e;
                    encryptPacket(commandBuffer, (ArrayList<Byte>) devices.get(_id).get("keyarray"));
                    currentCommand = 21;
                    if ((boolean) devices.get(_id).get("notify")) {
                        BluetoothGatt mGatt = (BluetoothGatt) devices.get(_id).get("gatt");
                        BluetoothGattCharacteristic writeChar = ((BluetoothGattCharacteristic) devices.get(_id).get("write_characteristic"));
                        writeChar.setValue(commandBuffer);
                        mGatt.writeCharacteristic(writeChar);
                    } else {
                        checkAndConnect(addr);
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static byte[] getCardMessageBuffer() {
        return cardMessageBuffer;
    }

    /**
     * Same layout as getCardList with command 0xB0 and count in bytes 12 to 15. A device not
     * logged in gets it through recordListBuffer and code 23; each reply frame becomes a
     * callbackHandler message 40.
     */
    public static void getRecordList(final String addr, int keyID, int start, int count) {
        if (devices.size() <= 0) {
            return;
        }
        int _id = -1;
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).get("addr").equals(addr)) {
                _id = i;
                break;
            }
        }
        if (_id >= 0) {
            try {
                byte[] idBytes = intToBytes(keyID);
                byte[] startIndex = intToBytes(start);
                byte[] endIndex = intToBytes(count);
                byte[] buffer = new byte[18];
                buffer[0] = 0x17;
                buffer[1] = 0x02;
                buffer[2] = (byte) 0xB0;
                buffer[3] = 8;
                buffer[4] = idBytes[0];
                buffer[5] = idBytes[1];
                buffer[6] = idBytes[2];
                buffer[7] = idBytes[3];
                buffer[8] = startIndex[0];
                buffer[9] = startIndex[1];
                buffer[10] = startIndex[2];
                buffer[11] = startIndex[3];
                buffer[12] = endIndex[0];
                buffer[13] = endIndex[1];
                buffer[14] = endIndex[2];
                buffer[15] = endIndex[3];
                buffer[16] = 0;
                for (int ix = 1; ix < 16; ix++) {
                    buffer[16] ^= buffer[ix];
                }
                buffer[17] = 0x7e;
                encryptPacket(buffer, (ArrayList<Byte>) devices.get(_id).get("keyarray"));
                if ((boolean) devices.get(_id).get("login")) {
                    BluetoothGatt mGatt = (BluetoothGatt) devices.get(_id).get("gatt");
                    BluetoothGattCharacteristic writeChar = ((BluetoothGattCharacteristic) devices.get(_id).get("write_characteristic"));
                    writeChar.setValue(buffer);
                    mGatt.writeCharacteristic(writeChar);
                } else {
                    recordListBuffer = buffer;
                    byte[] passwordBytes = hexToBytes(preferences.getString("password_" + keyID, "88888888"));
                    commandBuffer[0] = 0x17;
                    commandBuffer[1] = 0x02;
                    commandBuffer[2] = (byte) 0xD0;
                    commandBuffer[3] = 4;
                    commandBuffer[4] = idBytes[0];
                    commandBuffer[5] = idBytes[1];
                    commandBuffer[6] = idBytes[2];
                    commandBuffer[7] = idBytes[3];
                    for (int ix = 0; ix < passwordBytes.length; ix++) {
                        commandBuffer[ix + 8] = passwordBytes[ix];
                    }
                    commandBuffer[12] = 0;
                    for (int ix = 1; ix < 12; ix++) {
                        commandBuffer[12] ^= commandBuffer[ix];
                    }
                    commandBuffer[13] = 0x7e;
                    encryptPacket(commandBuffer, (ArrayList<Byte>) devices.get(_id).get("keyarray"));
                    currentCommand = 23;
                    if ((boolean) devices.get(_id).get("notify")) {
                        BluetoothGatt mGatt = (BluetoothGatt) devices.get(_id).get("gatt");
                        BluetoothGattCharacteristic writeChar = ((BluetoothGattCharacteristic) devices.get(_id).get("write_characteristic"));
                        writeChar.setValue(commandBuffer);
                        mGatt.writeCharacteristic(writeChar);
                    } else {
                        checkAndConnect(addr);
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static byte[] getOpenDoorBuffer() {
        return openDoorBuffer;
    }

    /**
     * Packs pairs of hex digits into bytes: "1A2B" gives 0x1A, 0x2B. Null or empty input returns
     * null, and an odd final digit is dropped, so "ABC" gives just 0xAB.
     */
    public static byte[] hexToBytes(String string) {
        if (string == null || string.equals("")) {
            return null;
        }
        string = string.toUpperCase();
        int byteLength = string.length() / 2;
        char chars[] = string.toCharArray();
        byte[] array = new byte[byteLength];
        for (int i = 0; i < byteLength; i++) {
            array[i] = ((byte) (hexCharToByte(chars[i * 2]) << 4 | hexCharToByte(chars[i * 2 + 1])));
        }
        return array;
    }

    public static Handler getTimeoutHandler() {
        return timeoutHandler;
    }

    /**
     * Little-endian: 0x01020304 gives 04, 03, 02, 01; -1 gives four 0xFF bytes.
     */
    public static byte[] intToBytes(int val) {
        byte bytes[] = new byte[4];
        bytes[0] = (byte) (val & 0xff);
        bytes[1] = (byte) ((val >> 8) & 0xff);
        bytes[2] = (byte) ((val >> 16) & 0xff);
        bytes[3] = (byte) ((val >>> 24));
        return bytes;
    }

    public static BluetoothAdapter.LeScanCallback getLeScanCallback() {
        return leScanCallback;
    }

    /**
     * Used by the scan callback for auto-connect. A logged-in device gets a 7-byte frame: a fixed
     * 3-byte header and the little-endian seconds since the reference date. Otherwise a 7-byte
     * frame of 0xBA and the first six bytes of the hex id is encoded and stored in bindBuffer,
     * with this device as pendingAddr and code 3, and connectNextDevice is asked to connect;
     * onDescriptorWrite writes it once notifications are on. Neither frame carries the checksum or
     * 0x7e trailer.
     */
    public static void sendTimeOrBind(int index, String id, boolean master, byte random) {
        if (devices.size() <= 0 || index < 0) {
            return;
        }
        try {
            Date date2 = dateFormat.parse("2000-01-01");
            Date date = new Date();
            // An int holds seconds for about 68 years after the reference date, since 2^31 seconds
            // is roughly 68 years.
            long deltaTime = (date.getTime() - date2.getTime()) / 1000;
            byte[] timeBytes = intToBytes((int) deltaTime);
            if ((Boolean) devices.get(index).get("login")) {
                byte[] check = new byte[7];
                check[0] = 0x28;
                check[1] = 0x5a;
                check[2] = (byte) 0xa5;
                check[3] = timeBytes[0];
                check[4] = timeBytes[1];
                check[5] = timeBytes[2];
                check[6] = timeBytes[3];
                BluetoothGatt gatt = (BluetoothGatt) devices.get(index).get("gatt");
                xorWithKey(check, (ArrayList<Byte>) devices.get(index).get("keyarray"));
                BluetoothGattCharacteristic writeChar = ((BluetoothGattCharacteristic) devices.get(index).get("write_characteristic"));
                writeChar.setValue(check);
                gatt.writeCharacteristic(writeChar);
            } else {
                // id must give at least six bytes, that is twelve hex digits.
                byte[] idBytes = hexToBytes(id);
                byte[] bind = new byte[7];
                bind[0] = (byte) 0xBA;
                for (int i = 0; i < 6; i++) {
                    bind[i + 1] = idBytes[i];
                }

                xorWithKey(bind, (ArrayList<Byte>) devices.get(index).get("keyarray"));
                bindBuffer = bind;
                pendingAddr = (String) devices.get(index).get("addr");
                // 3: once notifications are on, the descriptor write sends bindBuffer (5 sends the
                // open-door packet)
                currentCommand = 3;
                connectNextDevice();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static byte[] getMagicBytes() {
        return magicBytes;
    }

    /**
     * Builds the 15-byte 0x40 frame with key id, keyType and the 4-byte index. It checks notify
     * rather than login: with a subscription the frame is written at once; otherwise it waits in
     * openDoorBuffer with code 5 and pendingAddr set, and onDescriptorWrite writes it right after
     * subscribing, with no login frame. The reply reaches callbackHandler as message 30, result 0
     * on success.
     */
    public static void openDoor(final String addr, byte keyType, int keyID, int index) {
        if (devices.size() <= 0) {
            return;
        }
        int _id = -1;
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).get("addr").equals(addr)) {
                _id = i;
                break;
            }
        }
        if (_id >= 0) {
            try {
                byte[] idBytes = intToBytes(keyID);
                byte[] cardBytes = intToBytes(index);

                byte[] buffer = new byte[15];
                buffer[0] = 0x17;
                buffer[1] = 0x02;
                buffer[2] = (byte) 0x40;
                buffer[3] = 5;
                buffer[4] = idBytes[0];
                buffer[5] = idBytes[1];
                buffer[6] = idBytes[2];
                buffer[7] = idBytes[3];
                buffer[8] = keyType;
                buffer[9] = cardBytes[0];
                buffer[10] = cardBytes[1];
                buffer[11] = cardBytes[2];
                buffer[12] = cardBytes[3];
                buffer[13] = 0;
                // The checksum spans bytes 1 to 12, one more than the 14-byte frames, because this
                // payload has 5 bytes.
                for (int ix = 1; ix < 13; ix++) {
                    buffer[13] ^= buffer[ix];
                }
                buffer[14] = 0x7e;
                encryptPacket(buffer, (ArrayList<Byte>) devices.get(_id).get("keyarray"));
                // An active subscription is enough to send; no login frame precedes this command.
                if ((boolean) devices.get(_id).get("notify")) {
                    BluetoothGatt mGatt = (BluetoothGatt) devices.get(_id).get("gatt");
                    BluetoothGattCharacteristic writeChar = ((BluetoothGattCharacteristic) devices.get(_id).get("write_characteristic"));
                    writeChar.setValue(buffer);
                    mGatt.writeCharacteristic(writeChar);
                } else {
                    openDoorBuffer = buffer;
                    pendingAddr = (String) devices.get(_id).get("addr");
                    currentCommand = 5;
                    checkAndConnect(addr);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static UUID getDescriptorUuid() {
        return descriptorUuid;
    }

    /**
     * Handles one reassembled reply in receiveBuffer. It cancels the device's connect timeout,
     * needs at least 10 bytes starting with 0x17, and branches on the command byte at position 2;
     * the status is byte 8, where 1 means success and is reported as result 0 (else 1). Afterwards
     * it clears currentCommand and the buffer, then moves bytes queued in tempBuffer during
     * parsing into receiveBuffer and parses them recursively.
     */
    public static void parseReceivedPacket(String addr, String uuid) {
        int result = 1;
        boolean found = false;
        int index = -1;
        if (devices.size() > 0) {
            for (int i = 0; i < devices.size(); i++) {
                if (devices.get(i).get("addr").equals(addr)) {
                    found = true;
                    index = i;
                    break;
                }
            }
        }
        if (!found) {
            return;
        }
        int did = index;
        // The timeout is cancelled before the length checks, so any reply from the device stops
        // the connect timeout.
        timeoutHandler.removeMessages(did);
        if (receivedLength <= 0) {
            return;
        }
        if (uuid.contains("fff7")) {
            // receiving stays true until the end of the method, so chunks arriving meanwhile go to
            // tempBuffer.
            receiving = true;
            if (receivedLength >= 10 && receiveBuffer[0] == 0x17) {
                BluetoothGatt gatt = (BluetoothGatt) devices.get(did).get("gatt");
                BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) devices.get(did).get("write_characteristic");
                byte[] buffer = receiveBuffer;

                if (buffer[2] == (byte) 0xD0) {
                    // login reply
                    if (buffer[3] == 1 && buffer[8] == 1) {
                        devices.get(did).put("login", true);
                        // Code 1 is a plain login, so only the result is reported; other codes now
                        // send the frame held for them.
                        if (currentCommand == 1) {
                            if (callbackHandler != null) {
                                Message msg = new Message();
                                msg.what = 20;
                                Bundle data = new Bundle();
                                byte[] idBytes = new byte[4];
                                idBytes[0] = buffer[4];
                                idBytes[1] = buffer[5];
                                idBytes[2] = buffer[6];
                                idBytes[3] = buffer[7];
                                // The key id echoed in bytes 4 to 7 is decoded little-endian.
                                data.putInt("id", bytesToInt(idBytes));
                                data.putInt("result", 0);
                                msg.setData(data);
                                callbackHandler.sendMessage(msg);
                            }
                        } else {
                            // logged in, now send the packet of the pending command
                            switch (currentCommand) {
                                case 19:
                                    // Codes 19, 29 and 30 have frames longer than one write, so
                                    // commandHandler cases 21, 23 and 24 send them in chunks after
                                    // 100 ms.
                                    commandHandler.sendEmptyMessageDelayed(21, 100);
                                    break;
                                case 20:
                                    if (characteristic != null) {
                                        characteristic.setValue(countBuffer);
                                        gatt.writeCharacteristic(characteristic);
                                    }
                                    break;
                                case 21:
                                    if (characteristic != null) {
                                        characteristic.setValue(cardListBuffer);
                                        gatt.writeCharacteristic(characteristic);
                                    }
                                    break;
                                case 22:
                                    if (characteristic != null) {
                                        characteristic.setValue(deleteCardBuffer);
                                        gatt.writeCharacteristic(characteristic);
                                    }
                                    break;
                                case 23:
                                    if (characteristic != null) {
                                        characteristic.setValue(recordListBuffer);
                                        gatt.writeCharacteristic(characteristic);
                                    }
                                    break;
                                case 24:
                                    if (characteristic != null) {
                                        characteristic.setValue(timeBuffer);
                                        gatt.writeCharacteristic(characteristic);
                                    }
                                    break;
                                case 25:
                                    if (characteristic != null) {
                                        characteristic.setValue(readSettingBuffer);
                                        gatt.writeCharacteristic(characteristic);
                                    }
                                    break;
                                case 26:
                                    if (characteristic != null) {
                                        characteristic.setValue(settingBuffer);
                                        gatt.writeCharacteristic(characteristic);
                                    }
                                    break;
                                case 28:
                                    if (characteristic != null) {
                                        characteristic.setValue(devicePasswordBuffer);
                                        gatt.writeCharacteristic(characteristic);
                                    }
                                    break;
                                case 29:
                                    commandHandler.removeMessages(23);
                                    commandHandler.sendEmptyMessageDelayed(23, 100);
                                    break;
                                case 30:
                                    commandHandler.sendEmptyMessageDelayed(24, 100);
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        // Status 2 clears login, shows the login timeout Toast (36) and
                        // disconnects; currentCommand is kept.
                        if (buffer[3] == 1 && buffer[8] == 2) {
                            devices.get(did).put("login", false);
                            commandHandler.sendEmptyMessage(36);
                            receivedLength = 0;
                            gatt.disconnect();
                            receiving = false;
                            return;
                        }
                        // Any other login failure shows the password error Toast (33), disconnects
                        // and clears the queued command; a pending plain login also reports result
                        // 2.
                        commandHandler.sendEmptyMessage(33);
                        receivedLength = 0;
                        receiving = false;
                        gatt.disconnect();

                        if (currentCommand == 1 && callbackHandler != null) {
                            Message msg = new Message();
                            msg.what = 20;
                            Bundle data = new Bundle();
                            data.putInt("result", 2);
                            msg.setData(data);
                            callbackHandler.sendMessage(msg);
                        }
                        currentCommand = 0;
                        return;
                    }
                } else if (buffer[2] == (byte) 0xD4) {
                    // Configuration reply: status 1 shows the success Toast (34) and tells
                    // callbackHandler (45); anything else shows the failure Toast (35).
                    if (buffer[8] == 1) {
                        commandHandler.sendEmptyMessage(34);
                        if (callbackHandler != null) {
                            callbackHandler.sendEmptyMessage(45);
                        }
                    } else {
                        commandHandler.sendEmptyMessage(35);
                    }
                } else if (buffer[2] == 0x40) {
                    if (buffer[3] == 1 && buffer[8] == 1) {
                        result = 0;
                    }
                    if (callbackHandler != null) {
                        Message msg = new Message();
                        msg.what = 30;
                        Bundle data = new Bundle();
                        data.putInt("result", result);
                        msg.setData(data);
                        callbackHandler.sendMessage(msg);
                    }
                } else if (buffer[2] == (byte) 0xD6) {
                    if (buffer[3] == 1 && buffer[8] == 1) {
                        result = 0;
                    }
                    if (callbackHandler != null) {
                        Message msg = new Message();
                        msg.what = 46;
                        Bundle data = new Bundle();
                        data.putInt("result", result);
                        msg.setData(data);
                        callbackHandler.sendMessage(msg);
                    }
                } else if (buffer[2] == (byte) 0x8C) {
                    if (buffer[3] == 1 && buffer[8] == 1) {
                        result = 0;
                    }
                    if (callbackHandler != null) {
                        Message msg = new Message();
                        msg.what = 47;
                        Bundle data = new Bundle();
                        data.putInt("result", result);
                        msg.setData(data);
                        callbackHandler.sendMessage(msg);
                    }
                } else if (buffer[2] == (byte) 0x82) {
                    if (callbackHandler != null) {
                        Message msg = new Message();
                        msg.what = 44;
                        Bundle data = new Bundle();
                        // door and type keep their signed byte values; delay is read unsigned, so
                        // 0xC8 gives 200.
                        data.putInt("door", buffer[8]);
                        data.putInt("type", buffer[9]);
                        data.putInt("delay", buffer[10] & 0xff);
                        msg.setData(data);
                        callbackHandler.sendMessage(msg);
                    }
                } else if (buffer[2] == 0x50 || buffer[2] == 0x51) {
                    if (buffer[8] == 1) {
                        result = 0;
                    }
                    if (callbackHandler != null) {
                        Message msg = new Message();
                        msg.what = 36;
                        Bundle data = new Bundle();
                        data.putInt("result", result);
                        if (buffer[2] == 0x51) {
                            // 0x51 carries the card number little-endian in bytes 9 to 12: 0x39,
                            // 0x30, 0x00, 0x00 give 12345.
                            int cardLow = (buffer[9] & 0xff) | ((buffer[10] << 8) & 0xff00) | ((buffer[11] << 16) & 0xff0000);
                            data.putInt("card", ((buffer[12] << 24) & 0xff000000) | cardLow);
                        } else {
                            data.putInt("card", 0);
                        }
                        msg.setData(data);
                        callbackHandler.sendMessage(msg);
                    }
                } else if (buffer[2] == 0x52) {
                    if (buffer[3] == 1 && buffer[8] == 1) {
                        result = 0;
                    }
                    if (callbackHandler != null) {
                        Message msg = new Message();
                        msg.what = 39;
                        Bundle data = new Bundle();
                        data.putInt("result", result);
                        msg.setData(data);
                        callbackHandler.sendMessage(msg);
                    }
                } else if (buffer[2] == 0x58) {
                    if (callbackHandler != null) {
                        Message msg = new Message();
                        msg.what = 37;
                        Bundle data = new Bundle();
                        // The count is read little-endian from bytes 12 to 15.
                        data.putInt("count", bytesToIntAt(receiveBuffer, 12));
                        msg.setData(data);
                        callbackHandler.sendMessage(msg);
                    }
                } else if (buffer[2] == (byte) 0x80) {
                    if (callbackHandler != null) {
                        Message msg = new Message();
                        msg.what = 42;
                        Bundle data = new Bundle();
                        msg.setData(data);
                        callbackHandler.sendMessage(msg);
                    }
                } else if (buffer[2] == (byte) 0xC8) {
                    if (buffer[3] == 1 && buffer[8] == 1) {
                        result = 0;
                    }
                    if (callbackHandler != null) {
                        Message msg = new Message();
                        msg.what = 43;
                        Bundle data = new Bundle();
                        data.putInt("result", result);
                        msg.setData(data);
                        callbackHandler.sendMessage(msg);
                    }
                } else if (buffer[2] == 0x5C) {
                    // card list: 19 bytes per entry after a 10 byte frame
                    if (receivedLength > 10 && (receivedLength - 10) % 19 == 0 && callbackHandler != null) {
                        Message msg = new Message();
                        msg.what = 38;
                        Bundle data = new Bundle();
                        int count = (receivedLength - 10) / 19;
                        int index1 = 0;
                        // Entries whose number is 0 are skipped but still advance cardStartIndex.
                        // Example: start 5 with numbers 7, 0, 9 reports two entries, with index 5
                        // and 7, and count 2.
                        for (int i = 0; i < count; i++) {
                            int offset = i * 19;
                            if (bytesToIntAt(receiveBuffer, offset + 8) > 0) {
                                data.putInt("number" + index1, bytesToIntAt(receiveBuffer, offset + 8));
                                // Start and end print bytes 12 to 15 and 16 to 19 of the entry as
                                // hex digits, so BCD digits read as written.
                                data.putString("start" + index1, String.format("%02X%02X%02X%02X", receiveBuffer[offset + 12], receiveBuffer[offset + 13], receiveBuffer[offset + 14], receiveBuffer[offset + 15]));
                                data.putString("end" + index1, String.format("%02X%02X%02X%02X", receiveBuffer[offset + 16], receiveBuffer[offset + 17], receiveBuffer[offset + 18], receiveBuffer[offset + 19]));
                                data.putInt("index" + index1, cardStartIndex);
                                index1++;
                            }
                            cardStartIndex++;
                        }
                        data.putInt("count", index1);
                        msg.setData(data);
                        callbackHandler.sendMessage(msg);
                    }
                } else if (buffer[2] == (byte) 0xB0) {
                    // record list: 19 bytes per entry, more packets may follow in the buffer
                    if (receivedLength > 10) {
                        // packLen is the payload length from byte 3 and the frame spans packLen +
                        // 10 bytes. Example: packLen 38 gives 2 records; with receivedLength 60
                        // the last 12 bytes move to the front and are parsed as the next frame.
                        int packLen = buffer[3] & 0xff;
                        if (packLen % 19 == 0) {
                            if (callbackHandler != null) {
                                Message msg = new Message();
                                msg.what = 40;
                                Bundle data = new Bundle();
                                int count = packLen / 19;
                                for (int i = 0; i < count; i++) {
                                    int offset = i * 19;
                                    data.putInt("index" + i, bytesToIntAt(receiveBuffer, offset + 8));
                                    data.putInt("type" + i, receiveBuffer[offset + 12]);
                                    data.putInt("pass" + i, receiveBuffer[offset + 13]);
                                    data.putInt("door" + i, receiveBuffer[offset + 14]);
                                    data.putInt("inout" + i, receiveBuffer[offset + 15]);
                                    data.putInt("number" + i, bytesToIntAt(receiveBuffer, offset + 16));
                                    // Each of the seven time bytes prints as two hex digits into a
                                    // date-time pattern, which shows BCD digits unchanged.
                                    data.putString("time" + i, String.format("%02X%02X-%02X-%02X %02X:%02X:%02X", receiveBuffer[offset + 20], receiveBuffer[offset + 21], receiveBuffer[offset + 22], receiveBuffer[offset + 23], receiveBuffer[offset + 24], receiveBuffer[offset + 25], receiveBuffer[offset + 26]));
                                }
                                data.putInt("count", count);
                                msg.setData(data);
                                callbackHandler.sendMessage(msg);
                            }
                            int packetEnd = packLen + 10;
                            if (receivedLength - packetEnd > 0) {
                                // rest is receivedLength minus packetEnd, the bytes after this
                                // frame.
                                int rest = receivedLength - packLen - 10;
                                for (int i = 0; i < rest; i++) {
                                    receiveBuffer[i] = receiveBuffer[packetEnd + i];
                                }
                                receivedLength = rest;
                                // The recursive call handles the next frame; when it returns, this
                                // call still runs its own reset below.
                                parseReceivedPacket(addr, uuid);
                            }
                        }
                    }
                }
                // Reached after every frame of at least 10 bytes that did not return early,
                // recognised or not.
                currentCommand = 0;
            }
        }
        // Resetting here discards any bytes the branch above did not consume.
        receivedLength = 0;
        if (tempLength > 0) {
            for (int i = 0; i < tempLength; i++) {
                receiveBuffer[receivedLength++] = tempBuffer[i];
            }
            tempLength = 0;
            // Bytes that arrived during parsing form the next reply and are parsed at once,
            // without the 500 ms wait.
            parseReceivedPacket(addr, uuid);
        } else {
            // Only when nothing remains queued does reception switch back to receiveBuffer.
            receiving = false;
        }
    }

    /**
     * Entry point for commandHandler case 19.
     */
    public static void dispatchReceivedPacket(String addr, String uuid) {
        parseReceivedPacket(addr, uuid);
    }

    /**
     * Builds the 11-byte 0x82 read request for the setting type. A device not logged in gets it
     * through readSettingBuffer and code 25. The reply's door, type and delay bytes reach
     * callbackHandler as message 44.
     */
    public static void readDeviceSetting(final String addr, int keyID, byte type) {
        if (devices.size() <= 0) {
            return;
        }
        int _id = -1;
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).get("addr").equals(addr)) {
                _id = i;
                break;
            }
        }
        if (_id >= 0) {
            try {
                byte[] idBytes = intToBytes(keyID);
                byte[] buffer = new byte[11];
                buffer[0] = 0x17;
                buffer[1] = 0x02;
                buffer[2] = (byte) 0x82;
                buffer[3] = 1;
                buffer[4] = idBytes[0];
                buffer[5] = idBytes[1];
                buffer[6] = idBytes[2];
                buffer[7] = idBytes[3];
                buffer[8] = type;
                buffer[9] = 0;
                for (int ix = 1; ix < 9; ix++) {
                    buffer[9] ^= buffer[ix];
                }
                buffer[10] = 0x7e;
                encryptPacket(buffer, (ArrayList<Byte>) devices.get(_id).get("keyarray"));
                if ((boolean) devices.get(_id).get("login")) {
                    BluetoothGatt mGatt = (BluetoothGatt) devices.get(_id).get("gatt");
                    BluetoothGattCharacteristic writeChar = ((BluetoothGattCharacteristic) devices.get(_id).get("write_characteristic"));
                    writeChar.setValue(buffer);
                    mGatt.writeCharacteristic(writeChar);
                } else {
                    readSettingBuffer = buffer;
                    byte[] passwordBytes = hexToBytes(preferences.getString("password_" + keyID, "88888888"));
                    commandBuffer[0] = 0x17;
                    commandBuffer[1] = 0x02;
                    commandBuffer[2] = (byte) 0xD0;
                    commandBuffer[3] = 4;
                    commandBuffer[4] = idBytes[0];
                    commandBuffer[5] = idBytes[1];
                    commandBuffer[6] = idBytes[2];
                    commandBuffer[7] = idBytes[3];
                    for (int ix = 0; ix < passwordBytes.length; ix++) {
                        commandBuffer[ix + 8] = passwordBytes[ix];
                    }
                    commandBuffer[12] = 0;
                    for (int ix = 1; ix < 12; ix++) {
                        commandBuffer[12] ^= commandBuffer[ix];
                    }
                    commandBuffer[13] = 0x7e;
                    encryptPacket(commandBuffer, (ArrayList<Byte>) devices.get(_id).get("keyarray"));
                    currentCommand = 25;
                    if ((boolean) devices.get(_id).get("notify")) {
                        BluetoothGatt mGatt = (BluetoothGatt) devices.get(_id).get("gatt");
                        BluetoothGattCharacteristic writeChar = ((BluetoothGattCharacteristic) devices.get(_id).get("write_characteristic"));
                        writeChar.setValue(commandBuffer);
                        mGatt.writeCharacteristic(writeChar);
                    } else {
                        checkAndConnect(addr);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Used by commandHandler case 12 after a failed attempt; the failed index is passed so another
     * device is preferred.
     */
    public static void scheduleConnect(int index) {
        connectBestCandidate(index);
    }

    /**
     * Stops the LE scan and schedules message 9 after 500 ms, which starts it again if the adapter
     * is on; the device list is untouched.
     */
    public static void stopScanning() {
        if (adapter != null) {
            adapter.stopLeScan(leScanCallback);
            commandHandler.sendEmptyMessageDelayed(9, 500);
        }
    }

    public static String getCurrentAddr() {
        return currentAddr;
    }

    /**
     * Builds the 14-byte 0xC8 frame with key id and a fixed 4-byte pattern. A device not logged in
     * gets it through settingBuffer and code 26. The reply reaches callbackHandler as message 43.
     */
    public static void sendHandshake(final String addr, int keyID) {
        if (devices.size() <= 0) {
            return;
        }
        int _id = -1;
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).get("addr").equals(addr)) {
                _id = i;
                break;
            }
        }
        if (_id >= 0) {
            try {
                byte[] idBytes = intToBytes(keyID);
                int len = 14;
                byte[] buffer = new byte[len];
                buffer[0] = 0x17;
                buffer[1] = 0x02;
                buffer[2] = (byte) 0xC8;
                buffer[3] = 4;
                buffer[4] = idBytes[0];
                buffer[5] = idBytes[1];
                buffer[6] = idBytes[2];
                buffer[7] = idBytes[3];
                buffer[8] = 0X55;
                buffer[9] = (byte) 0xAA;
                buffer[10] = (byte) 0xAA;
                buffer[11] = 0X55;
                buffer[12] = 0;
                for (int ix = 1; ix < 12; ix++) {
                    buffer[12] ^= buffer[ix];
                }
                buffer[13] = 0x7e;
                encryptPacket(buffer, (ArrayList<Byte>) devices.get(_id).get("keyarray"));
                if ((boolean) devices.get(_id).get("login")) {
                    BluetoothGatt mGatt = (BluetoothGatt) devices.get(_id).get("gatt");
                    BluetoothGattCharacteristic writeChar = ((BluetoothGattCharacteristic) devices.get(_id).get("write_characteristic"));
                    writeChar.setValue(buffer);
                    mGatt.writeCharacteristic(writeChar);
                } else {
                    settingBuffer = buffer;
                    byte[] passwordBytes = hexToBytes(preferences.getString("password_" + keyID, "88888888"));
                    commandBuffer[0] = 0x17;
                    commandBuffer[1] = 0x02;
                    commandBuffer[2] = (byte) 0xD0;
                    commandBuffer[3] = 4;
                    commandBuffer[4] = idBytes[0];
                    commandBuffer[5] = idBytes[1];
                    commandBuffer[6] = idBytes[2];
                    commandBuffer[7] = idBytes[3];
                    for (int ix = 0; ix < passwordBytes.length; ix++) {
                        commandBuffer[ix + 8] = passwordBytes[ix];
                    }
                    commandBuffer[12] = 0;
                    for (int ix = 1; ix < 12; ix++) {
                        commandBuffer[12] ^= commandBuffer[ix];
                    }
                    commandBuffer[13] = 0x7e;
                    encryptPacket(commandBuffer, (ArrayList<Byte>) devices.get(_id).get("keyarray"));
                    currentCommand = 26;
                    if ((boolean) devices.get(_id).get("notify")) {
                        BluetoothGatt mGatt = (BluetoothGatt) devices.get(_id).get("gatt");
                        BluetoothGattCharacteristic writeChar = ((BluetoothGattCharacteristic) devices.get(_id).get("write_characteristic"));
                        writeChar.setValue(commandBuffer);
                        mGatt.writeCharacteristic(writeChar);
                    } else {
                        checkAndConnect(addr);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static int getCurrentKeyId() {
        return currentKeyId;
    }

    /**
     * Builds the 13-byte 0x80 frame with door, type and delay. A device not logged in gets it
     * through readSettingBuffer and code 25, the same slot readDeviceSetting uses, so either call
     * before login replaces the other's frame. The reply reaches callbackHandler as message 42.
     */
    public static void setDeviceSetting(String addr, int keyID, byte door, byte type, byte delay) {
        if (devices.size() <= 0) {
            return;
        }
        int _id = -1;
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).get("addr").equals(addr)) {
                _id = i;
                break;
            }
        }
        if (_id >= 0) {
            try {
                byte[] idBytes = intToBytes(keyID);
                byte[] buffer = new byte[13];
                buffer[0] = 0x17;
                buffer[1] = 0x02;
                buffer[2] = (byte) 0x80;
                buffer[3] = 3;
                buffer[4] = idBytes[0];
                buffer[5] = idBytes[1];
                buffer[6] = idBytes[2];
                buffer[7] = idBytes[3];
                buffer[8] = door;
                buffer[9] = type;
                buffer[10] = delay;
                buffer[11] = 0;
                for (int ix = 1; ix < 11; ix++) {
                    buffer[11] ^= buffer[ix];
                }
                buffer[12] = 0x7e;
                encryptPacket(buffer, (ArrayList<Byte>) devices.get(_id).get("keyarray"));
                if ((boolean) devices.get(_id).get("login")) {
                    BluetoothGatt mGatt = (BluetoothGatt) devices.get(_id).get("gatt");
                    BluetoothGattCharacteristic writeChar = ((BluetoothGattCharacteristic) devices.get(_id).get("write_characteristic"));
                    writeChar.setValue(buffer);
                    mGatt.writeCharacteristic(writeChar);
                } else {
                    readSettingBuffer = buffer;
                    byte[] passwordBytes = hexToBytes(preferences.getString("password_" + keyID, "88888888"));
                    commandBuffer[0] = 0x17;
                    commandBuffer[1] = 0x02;
                    commandBuffer[2] = (byte) 0xD0;
                    commandBuffer[3] = 4;
                    commandBuffer[4] = idBytes[0];
                    commandBuffer[5] = idBytes[1];
                    commandBuffer[6] = idBytes[2];
                    commandBuffer[7] = idBytes[3];
                    for (int ix = 0; ix < passwordBytes.length; ix++) {
                        commandBuffer[ix + 8] = passwordBytes[ix];
                    }
                    commandBuffer[12] = 0;
                    for (int ix = 1; ix < 12; ix++) {
                        commandBuffer[12] ^= commandBuffer[ix];
                    }
                    commandBuffer[13] = 0x7e;
                    encryptPacket(commandBuffer, (ArrayList<Byte>) devices.get(_id).get("keyarray"));
                    currentCommand = 25;
                    if ((boolean) devices.get(_id).get("notify")) {
                        BluetoothGatt mGatt = (BluetoothGatt) devices.get(_id).get("gatt");
                        BluetoothGattCharacteristic writeChar = ((BluetoothGattCharacteristic) devices.get(_id).get("write_characteristic"));
                        writeChar.setValue(commandBuffer);
                        mGatt.writeCharacteristic(writeChar);
                    } else {
                        checkAndConnect(addr);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static int getCurrentCardNum() {
        return currentCardNum;
    }

    /**
     * Screens register here; every use of the handler is null-checked.
     */
    public static void setCallbackHandler(Handler handler) {
        callbackHandler = handler;
    }

    public static int getPacketIndex() {
        return packetIndex;
    }

    /**
     * Builds the 26-byte 0x8C frame: key id, type, three zero bytes, then the first three bytes of
     * each of four hex passwords, so each needs at least six hex digits. Being over 20 bytes, it
     * is sent by commandHandler case 23 in two writes: right away when logged in, otherwise after
     * the login reply for code 29. The reply reaches callbackHandler as message 47.
     */
    public static void setSuperPassword(final String addr, int keyID, byte type, String p1, String p2, String p3, String p4) {
        if (devices.size() <= 0) {
            return;
        }
        int _id = -1;
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).get("addr").equals(addr)) {
                _id = i;
                break;
            }
        }
        if (_id >= 0) {
            packetIndex = 0;
            currentAddr = addr;
            try {
                byte[] idBytes = intToBytes(keyID);
                byte[] buffer = new byte[26];
                buffer[0] = 0x17;
                buffer[1] = 0x02;
                buffer[2] = (byte) 0x8C;
                buffer[3] = 16;
                buffer[4] = idBytes[0];
                buffer[5] = idBytes[1];
                buffer[6] = idBytes[2];
                buffer[7] = idBytes[3];
                buffer[8] = type;
                buffer[9] = 0;
                buffer[10] = 0;
                buffer[11] = 0;
                byte[] password1 = hexToBytes(p1);
                byte[] password2 = hexToBytes(p2);
                byte[] password3 = hexToBytes(p3);
                byte[] password4 = hexToBytes(p4);
                for (int ix = 0; ix < 3; ix++) {
                    buffer[12 + ix] = password1[ix];
                }
                for (int ix = 0; ix < 3; ix++) {
                    buffer[15 + ix] = password2[ix];
                }
                for (int ix = 0; ix < 3; ix++) {
                    buffer[18 + ix] = password3[ix];
                }
                for (int ix = 0; ix < 3; ix++) {
                    buffer[21 + ix] = password4[ix];
                }
                buffer[24] = 0;
                for (int ix = 1; ix < 24; ix++) {
                    buffer[24] ^= buffer[ix];
                }
                buffer[25] = 0x7e;
                // sent in two chunks once logged in
                superPasswordBuffer = buffer;
                // Stored before this check so case 23 can read it on either path.
                if ((boolean) devices.get(_id).get("login")) {
                    commandHandler.removeMessages(23);
                    commandHandler.sendEmptyMessageDelayed(23, 100);
                } else {
                    byte[] passwordBytes = hexToBytes(preferences.getString("password_" + keyID, "88888888"));
                    commandBuffer[0] = 0x17;
                    commandBuffer[1] = 0x02;
                    commandBuffer[2] = (byte) 0xD0;
                    commandBuffer[3] = 4;
                    commandBuffer[4] = idBytes[0];
                    commandBuffer[5] = idBytes[1];
                    commandBuffer[6] = idBytes[2];
                    commandBuffer[7] = idBytes[3];
                    for (int ix = 0; ix < passwordBytes.length; ix++) {
                        commandBuffer[ix + 8] = passwordBytes[ix];
                    }
                    commandBuffer[12] = 0;
                    for (int ix = 1; ix < 12; ix++) {
                        commandBuffer[12] ^= commandBuffer[ix];
                    }
                    commandBuffer[13] = 0x7e;
                    encryptPacket(commandBuffer, (ArrayList<Byte>) devices.get(_id).get("keyarray"));
                    currentCommand = 29;
                    if ((boolean) devices.get(_id).get("notify")) {
                        BluetoothGatt mGatt = (BluetoothGatt) devices.get(_id).get("gatt");
                        BluetoothGattCharacteristic writeChar = ((BluetoothGattCharacteristic) devices.get(_id).get("write_characteristic"));
                        writeChar.setValue(commandBuffer);
                        mGatt.writeCharacteristic(writeChar);
                    } else {
                        checkAndConnect(addr);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static int nextPacketIndex() {
        return packetIndex++;
    }

    /**
     * Stores the target, key id, SSID and password for commandHandler case 22, which builds the
     * 0xD4 frame from them. With notifications on it is sent now without a login; otherwise code
     * 27 connects first and onDescriptorWrite posts case 22.
     */
    public static void sendConfigCommand(final String addr, int keyID, String ssid, String password) {
        if (devices.size() <= 0) {
            return;
        }
        int _id = -1;
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).get("addr").equals(addr)) {
                _id = i;
                break;
            }
        }
        if (_id >= 0) {
            packetIndex = 0;
            currentAddr = addr;
            currentKeyId = keyID;
            wifiSsid = ssid;
            wifiPassword = password;
            try {
                if ((boolean) devices.get(_id).get("notify")) {
                    commandHandler.removeMessages(22);
                    commandHandler.sendEmptyMessage(22);
                } else {
                    currentCommand = 27;
                    checkAndConnect(addr);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static byte[] getSuperPasswordBuffer() {
        return superPasswordBuffer;
    }

    // XOR the packet with the 6 byte device key, in reverse key order when the last key byte is odd
    public static void xorWithKey(byte[] buffer, ArrayList<Byte> key) {
        if (buffer == null || key == null) {
            return;
        }
        if (key.size() != 6) {
            return;
        }
        // Example: with k5 even, byte 7 is XORed with k1 (7 % 6 = 1); with k5 odd, with k4 (5 -
        // 1). A key list not of size 6 leaves the buffer unchanged.
        boolean keyInOrder = (key.get(5) & 1) == 0;
        if (keyInOrder) {
            for (int i = 0; i < buffer.length; i++) {
                buffer[i] ^= key.get(i % 6);
            }
        } else {
            for (int i = 0; i < buffer.length; i++) {
                buffer[i] ^= key.get(5 - (i % 6));
            }
        }
    }

    public static int getMaxRetry() {
        return maxRetry;
    }

    /**
     * Builds the 17-byte 0x30 frame with the phone's local time as seven BCD bytes: two for the
     * year, then month, day, hour, minute and second. A device not logged in gets it through
     * timeBuffer and code 24.
     */
    public static void syncTime(final String addr, int keyID) {
        if (devices.size() <= 0) {
            return;
        }
        int _id = -1;
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).get("addr").equals(addr)) {
                _id = i;
                break;
            }
        }
        if (_id >= 0) {
            try {
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH) + 1;
                int date = calendar.get(Calendar.DATE);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                int second = calendar.get(Calendar.SECOND);
                // Example: 09:37:59 becomes "093759" in the string and 0x09, 0x37, 0x59 after
                // hexToBytes.
                String last = String.format("%04d%02d%02d%02d%02d%02d", year, month, date, hour, minute, second);
                // the digits are sent as BCD
                byte[] timeBcd = hexToBytes(last);
                byte[] idBytes = intToBytes(keyID);
                byte[] buffer = new byte[17];
                buffer[0] = 0x17;
                buffer[1] = 0x02;
                buffer[2] = (byte) 0x30;
                buffer[3] = 7;
                buffer[4] = idBytes[0];
                buffer[5] = idBytes[1];
                buffer[6] = idBytes[2];
                buffer[7] = idBytes[3];
                for (int ix = 0; ix < 7; ix++) {
                    buffer[8 + ix] = timeBcd[ix];
                }
                buffer[15] = 0;
                for (int ix = 1; ix < 15; ix++) {
                    buffer[15] ^= buffer[ix];
                }
                buffer[16] = 0x7e;
                encryptPacket(buffer, (ArrayList<Byte>) devices.get(_id).get("keyarray"));
                if ((boolean) devices.get(_id).get("login")) {
                    BluetoothGatt mGatt = (BluetoothGatt) devices.get(_id).get("gatt");
                    BluetoothGattCharacteristic writeChar = ((BluetoothGattCharacteristic) devices.get(_id).get("write_characteristic"));
                    writeChar.setValue(buffer);
                    mGatt.writeCharacteristic(writeChar);
                } else {
                    timeBuffer = buffer;
                    byte[] passwordBytes = hexToBytes(preferences.getString("password_" + keyID, "88888888"));
                    commandBuffer[0] = 0x17;
                    commandBuffer[1] = 0x02;
                    commandBuffer[2] = (byte) 0xD0;
                    commandBuffer[3] = 4;
                    commandBuffer[4] = idBytes[0];
                    commandBuffer[5] = idBytes[1];
                    commandBuffer[6] = idBytes[2];
                    commandBuffer[7] = idBytes[3];
                    for (int ix = 0; ix < passwordBytes.length; ix++) {
                        commandBuffer[ix + 8] = passwordBytes[ix];
                    }
                    commandBuffer[12] = 0;
                    for (int ix = 1; ix < 12; ix++) {
                        commandBuffer[12] ^= commandBuffer[ix];
                    }
                    commandBuffer[13] = 0x7e;
                    encryptPacket(commandBuffer, (ArrayList<Byte>) devices.get(_id).get("keyarray"));
                    currentCommand = 24;
                    if ((boolean) devices.get(_id).get("notify")) {
                        BluetoothGatt mGatt = (BluetoothGatt) devices.get(_id).get("gatt");
                        BluetoothGattCharacteristic writeChar = ((BluetoothGattCharacteristic) devices.get(_id).get("write_characteristic"));
                        writeChar.setValue(commandBuffer);
                        mGatt.writeCharacteristic(writeChar);
                    } else {
                        checkAndConnect(addr);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static String getWifiSsid() {
        return wifiSsid;
    }

    /**
     * Adds one to "reconnect" only for devices whose type is 1 to 4 and enabled; other devices
     * keep their count.
     */
    public static void increaseReconnect(int index) {
        switch ((int) devices.get(index).get("type")) {
            case 1:
                if (!enableType1) {
                    return;
                }
                break;
            case 2:
                if (!enableType2) {
                    return;
                }
                break;
            case 3:
                if (!enableType3) {
                    return;
                }
                break;
            case 4:
                if (!enableType4) {
                    return;
                }
                break;
            default:
                return;
        }

        devices.get(index).put("reconnect", (int) devices.get(index).get("reconnect") + 1);
    }

    public static String getWifiPassword() {
        return wifiPassword;
    }

    /**
     * Reached through commandHandler message 5, since it needs the service as a Context. It marks
     * the listed device connecting, opens a GATT client with autoConnect false, stores it under
     * "gatt", and arms a timeout whose what is the list index. Returns false for an unlisted
     * address or a null device, and also on an exception, after clearing connecting.
     */
    public boolean connectDevice(String address) {
        boolean found = false;
        int index = 0;
        if (devices.size() > 0) {
            for (int i = 0; i < devices.size(); i++) {
                if (devices.get(i).get("addr").equals(address)) {
                    found = true;
                    index = i;
                    break;
                }
            }
        }
        if (!found) {
            return false;
        }
        try {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            if (device == null) {
                return false;
            }
            devices.get(index).put("connecting", true);
            // From API 26 the GATT callbacks run on the main thread, like the screens and handlers
            // that share the device list and the receive buffers with them.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                devices.get(index).put("gatt", device.connectGatt(this, false, gattCallback));
            } else {
                devices.get(index).put("gatt", device.connectGatt(this, false, gattCallback,
                        BluetoothDevice.TRANSPORT_AUTO, BluetoothDevice.PHY_LE_1M_MASK, mainHandler));
            }
            // Removing first leaves exactly one timeout per index.
            timeoutHandler.removeMessages(index);
            Message msg = new Message();
            msg.what = index;
            Bundle b = new Bundle();
            b.putString("addr", address);
            msg.setData(b);
            timeoutHandler.sendMessageDelayed(msg, connectTimeout);
        } catch (Exception ex) {
            devices.get(index).put("connecting", false);
            return false;
        }
        return true;
    }

    /**
     * Used by onDestroy. Stops the scan, unregisters adapterReceiver and closes every GATT link
     * before clearing the list; any exception, including one from unregistering, ends the cleanup
     * silently.
     */
    public void cleanup() {
        try {
            if (adapter != null) {
                adapter.stopLeScan(leScanCallback);
                unregisterReceiver(adapterReceiver);
                if (devices.size() > 0) {
                    for (int i = 0; i < devices.size(); i++) {
                        if (devices.get(i).get("gatt") == null) {
                            continue;
                        }
                        BluetoothGatt gatt = (BluetoothGatt) devices.get(i).get("gatt");
                        try {
                            gatt.close();
                        } catch (Exception ex) {
                        }
                    }
                    devices.clear();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Binding is not offered; other components use the static members instead.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Sets up what the static methods rely on: timeout and command handlers bound to this thread's
     * Looper, the adapter receiver, the preferences and the adapter, then starts scanning if
     * Bluetooth is on. Handlers and preferences exist even when the method returns early for
     * missing BLE.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        settingThread = new HandlerThread("setting", Process.THREAD_PRIORITY_BACKGROUND);
        settingThread.start();
        settingThread.getLooper();
        // Two manufacturers get a 12000 ms connect timeout instead of 8000.
        if (Build.MANUFACTURER.contains("asus") || Build.MANUFACTURER.contains("huawei")) {
            vendorWorkaround = true;
            connectTimeout = 12000;
        }

        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(BluetoothDevice.ACTION_FOUND);
        mFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        mFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        mFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        mFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        // Highest priority, so this receiver runs among the first for ordered broadcasts.
        mFilter.setPriority(Integer.MAX_VALUE);
        registerReceiver(adapterReceiver, mFilter);
        // fires when a connection attempt took too long, msg.what is the device index
        timeoutHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.getData() == null) {
                    return;
                }
                String addr = msg.getData().getString("addr");
                // Timeouts act only while a command target is set in pendingAddr.
                if (pendingAddr.equals("")) {
                    return;
                }
                if (devices.size() <= 0) {
                    return;
                }
                boolean found = false;
                int index = -1;
                for (int i = 0; i < devices.size(); i++) {
                    if (devices.get(i).get("addr").equals(addr)) {
                        found = true;
                        index = i;
                        break;
                    }
                }
                if (!found) {
                    return;
                }
                // A mismatch means entries shifted since the message was sent, so the message
                // belongs to another position and is dropped.
                if (index != msg.what) {
                    return;
                }
                // A device that connected in time is left alone; otherwise its flags are reset,
                // the screens get message 5 and the client is closed.
                if (!(boolean) devices.get(index).get("connect")) {
                    BluetoothGatt gatt = (BluetoothGatt) devices.get(index).get("gatt");
                    devices.get(index).put("logincount", 0);
                    devices.get(index).put("connecting", false);
                    devices.get(index).put("connect", false);
                    devices.get(index).put("login", false);
                    devices.get(index).put("notify", false);
                    devices.get(index).put("notifycount", 0);
                    if (getDeviceHandler() != null) {
                        getDeviceHandler().sendEmptyMessage(5);
                    }

                    try {
                        gatt.close();
                    } catch (Exception ex) {
                    }
                    // The next connection is started only for the pending target and only while a
                    // command still waits.
                    if (pendingAddr.equals(addr)) {
                        if (currentCommand != 0) {
                            connectNextDevice();
                        }
                    }
                }
            }
        };
        commandHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String addr;
                int index = -1;
                // getData on a message sent without data returns an empty Bundle, so addr is then
                // null and index stays -1.
                if (msg.getData() != null) {
                    addr = msg.getData().getString("addr");
                    if (devices.size() > 0) {
                        for (int i = 0; i < devices.size(); i++) {
                            if (devices.get(i).get("addr").equals(addr)) {
                                index = i;
                                break;
                            }
                        }
                    }
                } else {
                    addr = "";
                }
                switch (msg.what) {
                    case 2:
                        connectNextDevice();
                        break;
                    case 5:
                        // The only route to connectDevice, which needs the service instance.
                        connectDevice((String) msg.getData().get("addr"));
                        break;
                    case 7:
                        // enable notifications on the login characteristic, retried once
                        try {
                            if (index >= 0 && devices.get(index).get("login_characteristic") != null && !(boolean) devices.get(index).get("notify")) {
                                BluetoothGatt gatt = (BluetoothGatt) devices.get(index).get("gatt");
                                BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) devices.get(index).get("login_characteristic");
                                // notifycount allows two tries; each reposts case 7 after 500 ms,
                                // and the case stops once notify is true. After two tries the link
                                // is dropped; a missing descriptor disconnects at once.
                                if ((int) devices.get(index).get("notifycount") < 2) {
                                    devices.get(index).put("notifycount", (int) devices.get(index).get("notifycount") + 1);
                                    gatt.setCharacteristicNotification(characteristic, true);
                                    BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(getDescriptorUuid());
                                    if (clientConfig != null) {
                                        clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                        gatt.writeDescriptor(clientConfig);
                                    } else {
                                        gatt.disconnect();
                                    }
                                    Message msg1 = new Message();
                                    msg1.what = 7;
                                    Bundle data = new Bundle();
                                    data.putString("addr", addr);
                                    msg1.setData(data);
                                    getCommandHandler().sendMessageDelayed(msg1, 500);
                                } else if (gatt != null) {
                                    gatt.disconnect();
                                }
                            }
                        } catch (Exception ex) {
                        }
                        break;
                    // Pin login: while notifications are on but login is false, writes 0xF1, the
                    // pin length and the pin bytes, repeating every 500 ms; after three tries the
                    // device is reset and disconnected. A 4-byte pin gives a 6-byte packet.
                    case 8:
                        try {
                            if (index >= 0 && devices.get(index).get("write_characteristic") != null
                                    && (boolean) devices.get(index).get("notify")
                                    && !(boolean) devices.get(index).get("login")) {
                                BluetoothGatt gatt = (BluetoothGatt) devices.get(index).get("gatt");
                                BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) devices.get(index).get("write_characteristic");
                                int loginCount = (int) devices.get(index).get("logincount");
                                if (loginCount >= 3) {
                                    devices.get(index).put("logincount", 0);
                                    devices.get(index).put("connecting", false);
                                    devices.get(index).put("connect", false);
                                    devices.get(index).put("login", false);
                                    devices.get(index).put("notify", false);
                                    devices.get(index).put("notifycount", 0);
                                    gatt.disconnect();
                                } else {
                                    devices.get(index).put("logincount", loginCount + 1);
                                    byte[] pin = defaultPin.getBytes();
                                    // Empty pins and pins over 16 bytes are not written, but the
                                    // try still counts.
                                    if (pin.length <= 16 && pin.length > 0) {
                                        byte[] packet = new byte[pin.length + 2];
                                        packet[0] = (byte) 0xF1;
                                        packet[1] = (byte) pin.length;
                                        for (int i = 0; i < pin.length; i++) {
                                            packet[i + 2] = pin[i];
                                        }
                                        characteristic.setValue(packet);
                                        gatt.writeCharacteristic(characteristic);
                                    }
                                    Message msg1 = new Message();
                                    msg1.what = 8;
                                    Bundle data = new Bundle();
                                    data.putString("addr", addr);
                                    msg1.setData(data);
                                    getCommandHandler().sendMessageDelayed(msg1, 500);
                                }
                            }
                        } catch (Exception ex) {
                        }
                        break;
                    // Restarts the LE scan only while the adapter is on; reached after power-on,
                    // clearDevices and stopScanning.
                    case 9:
                        try {
                            if (adapter.getState() == BluetoothAdapter.STATE_ON) {
                                adapter.startLeScan(getLeScanCallback());
                            }
                        } catch (Exception ex) {
                        }
                        break;
                    // Turns the adapter on; the receiver's STATE_ON branch then restarts scanning.
                    case 11:
                        adapter.enable();
                        break;
                    // Reset after a failed attempt, only for a device not connected; it counts a
                    // retry and lets connectBestCandidate choose the next device.
                    case 12:
                        if (index >= 0 && !(boolean) devices.get(index).get("connect")) {
                            BluetoothGatt gatt = (BluetoothGatt) devices.get(index).get("gatt");
                            devices.get(index).put("logincount", 0);
                            devices.get(index).put("connecting", false);
                            devices.get(index).put("connect", false);
                            devices.get(index).put("login", false);
                            devices.get(index).put("notify", false);
                            devices.get(index).put("notifycount", 0);
                            try {
                                gatt.close();
                            } catch (Exception ex) {
                            }
                            increaseReconnect(index);
                            scheduleConnect(index);
                        }
                        break;
                    // Writes magicBytes and repeats every 4000 ms while the device stays listed
                    // with a write characteristic.
                    case 13:
                        try {
                            if (index >= 0 && devices.get(index).get("write_characteristic") != null) {
                                BluetoothGatt gatt = (BluetoothGatt) devices.get(index).get("gatt");
                                BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) devices.get(index).get("write_characteristic");
                                characteristic.setValue(getMagicBytes());
                                gatt.writeCharacteristic(characteristic);
                                Message msg1 = new Message();
                                msg1.what = 13;
                                Bundle data = new Bundle();
                                data.putString("addr", addr);
                                msg1.setData(data);
                                getCommandHandler().sendMessageDelayed(msg1, 4000);
                            }
                        } catch (Exception ex) {
                        }
                        break;
                    // Cases 14 to 17 read one characteristic and repeat every 500 ms while its
                    // read flag is false and the device is listed.
                    case 14:
                        try {
                            if (index >= 0 && devices.get(index).get("uuid_characteristic") != null && !(boolean) devices.get(index).get("uuid_read")) {
                                ((BluetoothGatt) devices.get(index).get("gatt")).readCharacteristic((BluetoothGattCharacteristic) devices.get(index).get("uuid_characteristic"));
                                Message msg1 = new Message();
                                msg1.what = 14;
                                Bundle data = new Bundle();
                                data.putString("addr", addr);
                                msg1.setData(data);
                                getCommandHandler().sendMessageDelayed(msg1, 500);
                            }
                        } catch (Exception ex) {
                        }
                        break;
                    case 15:
                        try {
                            if (index >= 0 && devices.get(index).get("major_characteristic") != null && !(boolean) devices.get(index).get("major_read")) {
                                ((BluetoothGatt) devices.get(index).get("gatt")).readCharacteristic((BluetoothGattCharacteristic) devices.get(index).get("major_characteristic"));
                                Message msg1 = new Message();
                                msg1.what = 15;
                                Bundle data = new Bundle();
                                data.putString("addr", addr);
                                msg1.setData(data);
                                getCommandHandler().sendMessageDelayed(msg1, 500);
                            }
                        } catch (Exception ex) {
                        }
                        break;
                    case 16:
                        try {
                            if (index >= 0 && devices.get(index).get("minor_characteristic") != null && !(boolean) devices.get(index).get("minor_read")) {
                                ((BluetoothGatt) devices.get(index).get("gatt")).readCharacteristic((BluetoothGattCharacteristic) devices.get(index).get("minor_characteristic"));
                                Message msg1 = new Message();
                                msg1.what = 16;
                                Bundle data = new Bundle();
                                data.putString("addr", addr);
                                msg1.setData(data);
                                getCommandHandler().sendMessageDelayed(msg1, 500);
                            }
                        } catch (Exception ex) {
                        }
                        break;
                    case 17:
                        try {
                            if (index >= 0 && devices.get(index).get("interval_characteristic") != null && !(boolean) devices.get(index).get("interval_read")) {
                                ((BluetoothGatt) devices.get(index).get("gatt")).readCharacteristic((BluetoothGattCharacteristic) devices.get(index).get("interval_characteristic"));
                                Message msg1 = new Message();
                                msg1.what = 17;
                                Bundle data = new Bundle();
                                data.putString("addr", addr);
                                msg1.setData(data);
                                getCommandHandler().sendMessageDelayed(msg1, 500);
                            }
                        } catch (Exception ex) {
                        }
                        break;
                    // Debounced parse: onCharacteristicChanged restarts this message with every
                    // chunk.
                    case 19:
                        if (index >= 0) {
                            dispatchReceivedPacket(msg.getData().getString("addr"), msg.getData().getString("uuid"));
                        }
                        break;
                    // One RSSI read per message; onReadRemoteRssi posts the next, and the loop
                    // stops when the device is gone or not logged in.
                    case 20:
                        try {
                            if (index >= 0 && devices.get(index).get("gatt") != null && (boolean) devices.get(index).get("login")) {
                                ((BluetoothGatt) devices.get(index).get("gatt")).readRemoteRssi();
                            }
                        } catch (Exception ex) {
                        }
                        break;
                    case 21:
                    case 24: {
                        // add card (0x50) or add card with returned number (0x51), sent in two chunks
                        if (devices.size() <= 0) {
                            break;
                        }
                        int index1 = -1;
                        for (int i = 0; i < devices.size(); i++) {
                            if (devices.get(i).get("addr").equals(getCurrentAddr()) && (boolean) devices.get(i).get("login")) {
                                index1 = i;
                                break;
                            }
                        }
                        if (index1 >= 0) {
                            try {
                                byte[] idBytes = intToBytes(getCurrentKeyId());
                                byte[] cardBytes = intToBytes(getCurrentCardNum());
                                // 29 bytes: 10 framing bytes plus a 19-byte payload of card
                                // number, a start and end date, four 1 bytes and three 0xFF bytes.
                                byte[] fullData = new byte[29];
                                fullData[0] = 0x17;
                                fullData[1] = 0x02;
                                fullData[2] = (byte) (msg.what == 21 ? 0x50 : 0x51);
                                fullData[3] = 19;
                                fullData[4] = idBytes[0];
                                fullData[5] = idBytes[1];
                                fullData[6] = idBytes[2];
                                fullData[7] = idBytes[3];
                                fullData[8] = cardBytes[0];
                                fullData[9] = cardBytes[1];
                                fullData[10] = cardBytes[2];
                                fullData[11] = cardBytes[3];
                                // start and end date as BCD
                                fullData[12] = 0x20;
                                fullData[13] = 0x19;
                                fullData[14] = 0x01;
                                fullData[15] = 0x01;
                                fullData[16] = 0x20;
                                fullData[17] = 0x29;
                                fullData[18] = 0x12;
                                fullData[19] = 0x31;
                                fullData[20] = 1;
                                fullData[21] = 1;
                                fullData[22] = 1;
                                fullData[23] = 1;
                                fullData[24] = (byte) 0xFF;
                                fullData[25] = (byte) 0xFF;
                                fullData[26] = (byte) 0xFF;
                                fullData[27] = 0;
                                for (int ix = 1; ix < 27; ix++) {
                                    fullData[27] ^= fullData[ix];
                                }
                                fullData[28] = 0x7e;
                                // The first call sends bytes 0 to 19 and reposts itself after 300
                                // ms; the second sends bytes 20 to 28; later calls send nothing
                                // until packetIndex is reset. Each chunk is encoded on its own, so
                                // the key starts at position 0 in both.
                                if (getPacketIndex() == 0) {
                                    nextPacketIndex();
                                    byte[] middle = new byte[20];
                                    for (int ix = 0; ix < 20; ix++) {
                                        middle[ix] = fullData[ix];
                                    }
                                    encryptPacket(middle, (ArrayList<Byte>) devices.get(index1).get("keyarray"));
                                    BluetoothGatt gatt = (BluetoothGatt) devices.get(index1).get("gatt");
                                    BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) devices.get(index1).get("write_characteristic");
                                    characteristic.setValue(middle);
                                    gatt.writeCharacteristic(characteristic);
                                    getCommandHandler().sendEmptyMessageDelayed(msg.what, 300);
                                } else if (getPacketIndex() == 1) {
                                    nextPacketIndex();
                                    byte[] middle = new byte[9];
                                    for (int ix = 0; ix < 9; ix++) {
                                        middle[ix] = fullData[20 + ix];
                                    }
                                    encryptPacket(middle, (ArrayList<Byte>) devices.get(index1).get("keyarray"));
                                    BluetoothGatt gatt = (BluetoothGatt) devices.get(index1).get("gatt");
                                    BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) devices.get(index1).get("write_characteristic");
                                    characteristic.setValue(middle);
                                    gatt.writeCharacteristic(characteristic);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        break;
                    }
                    case 22: {
                        // config text packet, sent in 20 byte chunks
                        if (devices.size() <= 0) {
                            break;
                        }
                        int index1 = -1;
                        for (int i = 0; i < devices.size(); i++) {
                            if (devices.get(i).get("addr").equals(getCurrentAddr()) && (boolean) devices.get(i).get("notify")) {
                                index1 = i;
                                break;
                            }
                        }
                        if (index1 >= 0) {
                            try {
                                byte[] idBytes = intToBytes(getCurrentKeyId());
                                byte[] ssidBytes = getWifiSsid().getBytes("UTF-8");
                                byte[] passwordBytes = getWifiPassword().getBytes("UTF-8");
                                int ssidLength = ssidBytes.length;
                                int passwordLength = passwordBytes.length;
                                // Example: an 8-byte SSID and 10-byte password give total 30,
                                // length byte 20, checksum at 28 and 0x7e at 29; the first call
                                // sends bytes 0 to 19 and the second the remaining 10.
                                int total = ssidLength + 12 + passwordLength;
                                byte[] fullData = new byte[total];
                                fullData[0] = 0x17;
                                fullData[1] = 0x02;
                                fullData[2] = (byte) 0xD4;
                                fullData[3] = (byte) (ssidLength + 2 + passwordLength);
                                fullData[4] = idBytes[0];
                                fullData[5] = idBytes[1];
                                fullData[6] = idBytes[2];
                                fullData[7] = idBytes[3];
                                fullData[8] = (byte) ssidLength;
                                for (int ix = 0; ix < ssidLength; ix++) {
                                    fullData[ix + 9] = ssidBytes[ix];
                                }
                                fullData[ssidLength + 9] = (byte) passwordLength;
                                for (int ix = 0; ix < passwordLength; ix++) {
                                    fullData[ssidLength + 10 + ix] = passwordBytes[ix];
                                }
                                int checkIndex = ssidLength + 10 + passwordLength;
                                fullData[checkIndex] = 0;
                                for (int ix = 1; ix < checkIndex; ix++) {
                                    fullData[checkIndex] = (byte) (fullData[checkIndex] ^ fullData[ix]);
                                }
                                fullData[ssidLength + 11 + passwordLength] = 0x7e;
                                // whole 20 byte chunks first, then the rest; a frame of 20 bytes
                                // or less goes as one packet
                                if (total > 0) {
                                    if (getPacketIndex() < total / 20) {
                                        byte[] middle = new byte[20];
                                        for (int ix = 0; ix < 20; ix++) {
                                            middle[ix] = fullData[getPacketIndex() * 20 + ix];
                                        }
                                        encryptPacket(middle, (ArrayList<Byte>) devices.get(index1).get("keyarray"));
                                        BluetoothGatt gatt = (BluetoothGatt) devices.get(index1).get("gatt");
                                        BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) devices.get(index1).get("write_characteristic");
                                        characteristic.setValue(middle);
                                        gatt.writeCharacteristic(characteristic);
                                        nextPacketIndex();
                                        getCommandHandler().sendEmptyMessageDelayed(22, 300);
                                    } else {
                                        int rest = total % 20;
                                        if (rest > 0) {
                                            byte[] middle = new byte[rest];
                                            for (int ix = 0; ix < rest; ix++) {
                                                middle[ix] = fullData[total - rest + ix];
                                            }
                                            encryptPacket(middle, (ArrayList<Byte>) devices.get(index1).get("keyarray"));
                                            BluetoothGatt gatt = (BluetoothGatt) devices.get(index1).get("gatt");
                                            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) devices.get(index1).get("write_characteristic");
                                            characteristic.setValue(middle);
                                            gatt.writeCharacteristic(characteristic);
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        break;
                    }
                    case 23: {
                        // super password packet, sent in two chunks
                        if (devices.size() <= 0) {
                            break;
                        }
                        int index1 = -1;
                        for (int i = 0; i < devices.size(); i++) {
                            if (devices.get(i).get("addr").equals(getCurrentAddr()) && (boolean) devices.get(i).get("login")) {
                                index1 = i;
                                break;
                            }
                        }
                        if (index1 >= 0) {
                            try {
                                // The 26 bytes go as 20 and then 6, each encoded from key position
                                // 0.
                                if (getPacketIndex() == 0) {
                                    nextPacketIndex();
                                    byte[] middle = new byte[20];
                                    for (int ix = 0; ix < 20; ix++) {
                                        middle[ix] = getSuperPasswordBuffer()[ix];
                                    }
                                    encryptPacket(middle, (ArrayList<Byte>) devices.get(index1).get("keyarray"));
                                    BluetoothGatt gatt = (BluetoothGatt) devices.get(index1).get("gatt");
                                    BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) devices.get(index1).get("write_characteristic");
                                    characteristic.setValue(middle);
                                    gatt.writeCharacteristic(characteristic);
                                    getCommandHandler().sendEmptyMessageDelayed(23, 300);
                                } else if (getPacketIndex() == 1) {
                                    nextPacketIndex();
                                    byte[] middle = new byte[6];
                                    for (int ix = 0; ix < 6; ix++) {
                                        middle[ix] = getSuperPasswordBuffer()[20 + ix];
                                    }
                                    encryptPacket(middle, (ArrayList<Byte>) devices.get(index1).get("keyarray"));
                                    BluetoothGatt gatt = (BluetoothGatt) devices.get(index1).get("gatt");
                                    BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) devices.get(index1).get("write_characteristic");
                                    characteristic.setValue(middle);
                                    gatt.writeCharacteristic(characteristic);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        break;
                    }
                    // Toasts for outcomes reported by parseReceivedPacket: 33 password error, 34
                    // configuration done, 35 configuration failed, 36 login timeout.
                    case 33:
                        Toast.makeText(BluetoothRevThread.this, BluetoothRevThread.this.getResources().getString(R.string.password_error), Toast.LENGTH_LONG).show();
                        break;
                    case 34:
                        Toast.makeText(BluetoothRevThread.this, BluetoothRevThread.this.getResources().getString(R.string.config_success), Toast.LENGTH_LONG).show();
                        break;
                    case 35:
                        Toast.makeText(BluetoothRevThread.this, BluetoothRevThread.this.getResources().getString(R.string.config_fail), Toast.LENGTH_LONG).show();
                        break;
                    case 36:
                        Toast.makeText(BluetoothRevThread.this, BluetoothRevThread.this.getResources().getString(R.string.login_timeout), Toast.LENGTH_LONG).show();
                        break;
                    default:
                        break;
                }
                // The base Handler.handleMessage does nothing, so all work happens in the cases
                // above.
                super.handleMessage(msg);
            }
        };
        // Opened before the BLE checks, so saved passwords and slots are available even when the
        // method returns early.
        preferences = this.getSharedPreferences("cookie", MODE_PRIVATE);

        // Without LE support the adapter stays null and no scan starts.
        if (!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return;
        }

        // Initializes Bluetooth adapter.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bluetoothManager.getAdapter();
        if (adapter == null) {
            return;
        }
        int state = adapter.getState();
        // Scanning starts here only if Bluetooth is already on; otherwise the receiver starts it
        // through message 9 when the adapter turns on.
        if (state == BluetoothAdapter.STATE_ON) adapter.startLeScan(leScanCallback);
    }

    /**
     * Stops the helper thread, releases the scan, receiver and links through cleanup, then leaves
     * the foreground.
     */
    @Override
    public void onDestroy() {
        settingThread.quit();
        cleanup();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    @Deprecated
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(0, null);
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }
}
