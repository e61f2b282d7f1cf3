/*
 * Shows the bonded Bluetooth devices as two-line rows of name and address and, when a row with a
 * valid address is tapped, returns that address to the caller and closes. The result is preset to
 * cancelled, so leaving by Back, or tapping the placeholder row, reports no device.
 */
package com.meldeto.bt;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.meldeto.wizplanpro.R;

/**
 * Lists the paired Bluetooth devices; a tap returns RESULT_OK with the device's address under
 * EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends Activity {

	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		// Set before any row exists, so every exit other than a valid tap ends with
		// RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);

		ArrayAdapter<String> pairedDevices = new ArrayAdapter<String>(this, R.layout.device_name);
		ListView pairedListView = findViewById(R.id.paired_devices);
		pairedListView.setAdapter(pairedDevices);
		pairedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				String info = (String) parent.getItemAtPosition(position);
				// The address is the last line of the row.
				String address = info.substring(info.lastIndexOf('\n') + 1);
				// Rows without a valid address are ignored and leave the activity open.
				if (!BluetoothAdapter.checkBluetoothAddress(address)) return;
				Intent intent = new Intent();
				intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// getDefaultAdapter is null on a device without Bluetooth; the list then stays empty and
		// gets the placeholder.
		if (adapter != null) {
			for (BluetoothDevice device : adapter.getBondedDevices())
				pairedDevices.add(device.getName() + "\n" + device.getAddress());
		}
		if (pairedDevices.getCount() == 0) pairedDevices.add(getString(R.string.none_paired));
	}
}
