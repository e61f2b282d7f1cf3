package com.meldeto.lib.leicabt;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

/** Skeleton until the laser meter issue is resolved. */
public class BluetoothService {
	public BluetoothService(Context context, Handler handler){ throw new UnsupportedOperationException(); }
	public int getState(){ throw new UnsupportedOperationException(); }
	public void start(){ throw new UnsupportedOperationException(); }
	public void stop(){ throw new UnsupportedOperationException(); }
	public void connect(BluetoothDevice device){ throw new UnsupportedOperationException(); }
	public void write(byte[] out){ throw new UnsupportedOperationException(); }
}
