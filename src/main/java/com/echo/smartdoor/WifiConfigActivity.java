/*
 * Lets the user send the phone's current Wi-Fi network name and a typed password to a door device
 * in one of two ways: over Bluetooth through BluetoothRevThread, or as a smart-config broadcast
 * run in a background ConfigTask. A broadcast receiver keeps ssid, bssid and ssidText in step with
 * the connected network; ssidText holds the name as its text and the raw SSID bytes as its tag. On
 * Android 9 and later the receiver also listens for location changes, and it is registered only
 * once location permission is held. The device id and Bluetooth address come from the starting
 * intent, and finishHandler closes the screen on message 45.
 */
package com.echo.smartdoor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import net.alvotec.NetUtils;
import net.alvotec.SsidCodec;
import net.alvotec.WifiInfoCodec;
import net.smartconfig.SmartConfigListener;
import net.smartconfig.SmartConfigResult;
import net.smartconfig.SmartConfigRunner;
import net.smartconfig.SmartConfigTask;

import java.lang.ref.WeakReference;
import java.util.List;

public class WifiConfigActivity extends Activity {
	public TextView ssidText;
	public EditText passwordEdit;
	public String deviceId = "";
	/**
	 * Stays empty until applyWifiInfo sees a connected network, and both click handlers refuse to
	 * configure while it is empty.
	 */
	public String ssid = "";
	/**
	 * Access point MAC as a string, turned into bytes by NetUtils.macToBytes for smart config.
	 */
	public String bssid;
	public String password = "";
	public WifiManager wifiManager;
	public ConfigTask configTask;
	/**
	 * destroyed stops a late permission grant from registering the receiver. receiverRegistered
	 * guards unregisterReceiver, which throws for a receiver that was never registered.
	 */
	public boolean destroyed = false, receiverRegistered = false;
	public String bleAddress;
	/**
	 * Handed to BluetoothRevThread in onResume; message 45 closes this screen and every other code
	 * is ignored.
	 */
	public Handler finishHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 45: {
				finish();
				break;
			}
			default:
				break;
			}
		}
	};
	public BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null) {
				return;
			}
			Context context2 = context.getApplicationContext();
			WifiManager wifiManager = (WifiManager) context2.getSystemService(Context.WIFI_SERVICE);
			if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				// Prefers the WifiInfo carried in the broadcast, and falls back to asking
				// WifiManager for the current connection.
				WifiInfo wifiInfo = intent.hasExtra(WifiManager.EXTRA_WIFI_INFO) ? (WifiInfo) intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO)
						: wifiManager.getConnectionInfo();
				applyWifiInfo(wifiInfo);
			}
			// A location on/off change can make the network name readable or unreadable, so the
			// current connection is read again.
			if (action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
				WifiInfo wi = wifiManager.getConnectionInfo();
				applyWifiInfo(wi);
			}
		}
	};

	public void OnBackClicked(View v) {
		finish();
	}

	/**
	 * Bluetooth path: checks in order that a network is known, that bleAddress is among
	 * BluetoothRevThread's found devices, and that deviceId is set and positive. Then it sends the
	 * id, ssid and password with sendConfigCommand.
	 */
	public void OnBleConfigWifiClicked(View v) {
		password = passwordEdit.getText().toString();
		if (ssid.equals("")) {
			// On Android 9 and later an empty ssid may only mean location is off;
			// checkLocationEnabled then opens settings itself, so the connect-Wi-Fi toast shows
			// only when location is on.
			if (isPieOrLater()) {
				if (!checkLocationEnabled()) {
					return;
				} else {
					Toast.makeText(WifiConfigActivity.this,
							getResources().getString(R.string.connect_wifi),
							Toast.LENGTH_LONG).show();
					return;
				}
			}
			Toast.makeText(WifiConfigActivity.this,
					getResources().getString(R.string.connect_wifi),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (!bleAddress.equals("")) {
			boolean isFound = false;
			if (BluetoothRevThread.devices.size()>0) {
				for (int i = 0; i < BluetoothRevThread.devices.size(); i++) {
					// Devices are matched on their "addr" entry; any one match is enough.
					if (BluetoothRevThread.devices.get(i).get("addr").equals(bleAddress)) {
						isFound = true;
					}
				}
			}
			if (!isFound) {
				Toast.makeText(
						WifiConfigActivity.this,
						getResources().getString(R.string.no_ble_device),
						Toast.LENGTH_LONG).show();
				return;
			}
			if (deviceId.equals("")) {
				Toast.makeText(WifiConfigActivity.this,
						getResources().getString(R.string.enter_device_id),
						Toast.LENGTH_LONG).show();
			} else {
				int id;
				// deviceId must be a decimal integer string here, and only ids above zero are
				// sent; anything else asks for a correct id.
				try {
					id = Integer.parseInt(deviceId);
				} catch (Exception e) {
					id = 0;
				}
				// For example "12" sends id 12, while "0", "-3" or "12a" all end here with id 0 or
				// below.
				if (id > 0) {
					Toast.makeText(
							WifiConfigActivity.this,
							getResources().getString(R.string.configing),
							Toast.LENGTH_LONG).show();
					BluetoothRevThread.sendConfigCommand(bleAddress, id, ssid,
							password);
				} else {
					Toast.makeText(
							WifiConfigActivity.this,
							getResources().getString(
									R.string.enter_correct_device_id),
							Toast.LENGTH_LONG).show();
				}
			}
		} else {

			Toast.makeText(WifiConfigActivity.this,
					getResources().getString(R.string.select_ble),
					Toast.LENGTH_LONG).show();
		}

	}

	@SuppressWarnings({ "unchecked", "unused" })
	public void OnConfigWifiClicked(View v) {
		password = passwordEdit.getText().toString();
		if (ssid.equals("")) {
			if (isPieOrLater()) {
				if (!checkLocationEnabled()) {
					return;
				} else {
					Toast.makeText(WifiConfigActivity.this,
							getResources().getString(R.string.connect_wifi),
							Toast.LENGTH_LONG).show();
					return;
				}
			}
			Toast.makeText(WifiConfigActivity.this,
					getResources().getString(R.string.connect_wifi),
					Toast.LENGTH_LONG).show();
			return;
		}
		byte[] ssidByte;
		// Prefers the raw SSID bytes that applyWifiInfo stored as the tag, and encodes the
		// displayed text only when no tag has been set.
		if (ssidText.getTag() == null) {
			ssidByte = SsidCodec.encode(ssid);
		} else {
			ssidByte = (byte[]) ssidText.getTag();
		}
		byte[] passwordByte = SsidCodec.encode(password);
		byte[] bssidByte = NetUtils.macToBytes(bssid);
		// Parsed in doInBackground as a result count of 1.
		byte[] timesByte = "1".getBytes();
		// A first byte of 1 makes doInBackground call setBroadcast(true).
		byte[] isBroadcastByte = { 1 };
		// The previous run is cancelled first, so its dialogs close and its runner stops before
		// the field is replaced.
		if (configTask != null) {
			configTask.cancelTask();
		}
		configTask = new ConfigTask(WifiConfigActivity.this);
		configTask.execute(ssidByte, bssidByte, passwordByte, timesByte,
				isBroadcastByte);
		Toast.makeText(WifiConfigActivity.this,
				getResources().getString(R.string.configing), Toast.LENGTH_LONG)
				.show();
	}

	/**
	 * Returns true when the GPS or network provider is on. Otherwise it shows a toast, opens the
	 * system location settings with request code 166 and returns false.
	 */
	public final boolean checkLocationEnabled() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Location counts as enabled when either the GPS or the network provider is on
		boolean result = false;
		if (locationManager != null) {
			boolean isEnabled1 = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean isEnabled2 = locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			if (isEnabled1 || isEnabled2) {
				result = true;
			} else {
				result = false;
			}
		} else {
			result = false;
		}
		if (!result) {
			Toast.makeText(
					WifiConfigActivity.this,
					getResources().getString(R.string.open_location_permission),
					Toast.LENGTH_LONG).show();
			Intent intent = new Intent();
			intent.setAction(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivityForResult(intent, 166);
		}
		return result;
	}

	public final boolean isPieOrLater() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P;
	}

	/**
	 * Runs a SmartConfigTask off the main thread, with a progress dialog before it and a result
	 * dialog after. lock guards the runner field between the background thread that creates it and
	 * the cancel handlers on the main thread. The activity is held through a WeakReference.
	 */
	public class ConfigTask extends AsyncTask<byte[], Void, List<SmartConfigResult>> {
		public WeakReference<WifiConfigActivity> activityRef;
		public final Object lock = new Object();
		public ProgressDialog progressDialog;
		public AlertDialog alertDialog;
		public SmartConfigRunner task;

		public ConfigTask(WifiConfigActivity activity) {
			activityRef = new WeakReference<WifiConfigActivity>(activity);
		}

		/**
		 * cancel(true) stops the AsyncTask; stopping the runner as well ends a broadcast that is
		 * already under way.
		 */
		public void cancelTask() {
			cancel(true);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (alertDialog != null) {
				alertDialog.dismiss();
			}
			if (task != null) {
				task.stop();
			}
		}

		@Override
		public void onPreExecute() {
			Activity activity = activityRef.get();
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(getResources().getString(R.string.wifi_configing));
			progressDialog.setCanceledOnTouchOutside(false);
			// Pressing back or the cancel button stops the runner under lock. If the runner does
			// not exist yet, there is nothing to stop.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					synchronized (lock) {
						if (task != null) {
							task.stop();
						}
					}
				}
			});
			progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
					activity.getText(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							synchronized (lock) {
								if (task != null) {
									task.stop();
								}
							}
						}
					});

			progressDialog.show();
		}

		@Override
		public List<SmartConfigResult> doInBackground(byte[]... params) {
			WifiConfigActivity activity = activityRef.get();
			int taskResultCount;
			// The runner is built and set up inside the lock, so a cancel handler sees either null
			// or a fully set-up runner.
			synchronized (lock) {
				byte[] apSsid = params[0];
				byte[] apBssid = params[1];
				byte[] apPassword = params[2];
				byte[] taskResultCountBytes = params[3];
				byte[] isSsidHiddenBytes = params[4];
				String taskResultCountStr = new String(taskResultCountBytes);
				if (taskResultCountBytes.length == 0) {
					taskResultCount = -1;
				} else {
					taskResultCount = Integer.parseInt(taskResultCountStr);
				}
				Context context = activity.getApplicationContext();
				boolean isSsidHidden = (isSsidHiddenBytes[0] == 1);
				task = new SmartConfigTask(apSsid, apBssid, apPassword, context);
				task.setBroadcast(isSsidHidden);
				task.setResultListener(activity.callback);
			}
			// Runs outside the lock, so a cancel handler can take the lock and stop the runner
			// while execute blocks here.
			return task.execute(taskResultCount);
		}

		@Override
		public void onPostExecute(List<SmartConfigResult> result) {
			WifiConfigActivity activity = activityRef.get();
			progressDialog.dismiss();
			alertDialog = new AlertDialog.Builder(activity)
					.setPositiveButton(android.R.string.ok, null).create();
			alertDialog.setCanceledOnTouchOutside(false);
			if (result == null) {
				alertDialog.setMessage(getResources().getString(
						R.string.config_fail));
				alertDialog.show();
				return;
			}
			SmartConfigResult firstResult = result.get(0);
			if (!firstResult.isCancelled()) {
				if (firstResult.isSucceed()) {
					alertDialog.setMessage(getResources().getString(
							R.string.config_success));
					// The screen closes once the success dialog is dismissed.
					alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							activity.finish();
						}
					});
				} else {
					alertDialog.setMessage(getResources().getString(
							R.string.config_fail));
				}
				alertDialog.show();
			}
			// Clearing the field means a later click or onDestroy finds no finished task to
			// cancel.
			activity.configTask = null;
		}
	}

	/**
	 * Results are taken only from the list that execute returns; this listener's onResult does
	 * nothing.
	 */
	public SmartConfigListener callback = new SmartConfigListener() {
		@Override
		public void onResult(SmartConfigResult result) {
		}
	};

	/**
	 * Treats null, network id -1 and "<unknown ssid>" as no network and keeps the earlier values.
	 * Otherwise it stores the name, its raw bytes from WifiInfoCodec as the tag, and the BSSID.
	 */
	public final void applyWifiInfo(WifiInfo wifiInfo) {
		boolean isSSIDAvailable = (wifiInfo == null
				|| wifiInfo.getNetworkId() == -1 || "<unknown ssid>"
				.equals(wifiInfo.getSSID())) ? false : true;
		boolean isTryConfig = !isSSIDAvailable;
		if (!isTryConfig) {
			String ssid = wifiInfo.getSSID();
			// A name Android reports in double quotes loses them, for example "\"Home\"" becomes
			// Home; an unquoted name is kept as it is.
			if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
				ssid = ssid.substring(1, ssid.length() - 1);
			}
			this.ssid = ssid;
			ssidText.setText(ssid);
			byte[] ssidBytes = WifiInfoCodec.toBytes(wifiInfo);
			ssidText.setTag(ssidBytes);
			bssid = wifiInfo.getBSSID();
		}
	}

	/**
	 * Network-state changes are always watched. Location provider changes are added only on
	 * Android 9 and later, where reading the SSID depends on location.
	 */
	public final void registerWifiReceiver() {
		IntentFilter intentFilter = new IntentFilter(
				WifiManager.NETWORK_STATE_CHANGED_ACTION);
		if (isPieOrLater()) {
			intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
		}
		registerReceiver(wifiReceiver, intentFilter);
		receiverRegistered = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_config);
		ssidText = (TextView) findViewById(R.id.nameText);
		passwordEdit = (EditText) findViewById(R.id.passwordEdit);
		deviceId = getIntent().getStringExtra("id");
		bleAddress = getIntent().getStringExtra("ble");
		wifiManager = (WifiManager) getApplicationContext().getSystemService(
				Context.WIFI_SERVICE);
		// On Android 9 and later, registration waits for location permission. Request code 133 is
		// matched in onRequestPermissionsResult.
		if (isPieOrLater()) {
			if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[] {
						Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.ACCESS_COARSE_LOCATION,
						Manifest.permission.ACCESS_WIFI_STATE }, 133);
			} else {
				registerWifiReceiver();
			}
		} else {
			registerWifiReceiver();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		destroyed = true;
		if (receiverRegistered) {
			unregisterReceiver(wifiReceiver);
		}
		// A run still going stops with the screen, and its dialogs go with it.
		if (configTask != null) {
			configTask.cancelTask();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 133) {
			// Only the first permission's result is checked, and nothing is registered once the
			// screen is destroyed.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED
					&& !destroyed) {
				registerWifiReceiver();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Takes over BluetoothRevThread's callback so its message 45 reaches this screen, and
		// stops its scan.
		BluetoothRevThread.setCallbackHandler(finishHandler);
		BluetoothRevThread.stopScanning();
	}
}
