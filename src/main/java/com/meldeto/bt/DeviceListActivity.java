package com.meldeto.bt;

import android.app.Activity;

/** Skeleton until the laser meter issue is resolved. */
public class DeviceListActivity extends Activity {
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";
}
