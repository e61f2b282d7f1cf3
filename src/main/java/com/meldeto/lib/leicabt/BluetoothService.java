package com.meldeto.lib.leicabt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The serial link to a Bluetooth laser distance meter: connects to the device on a thread, then
 * reads on another and hands what arrives to the handler.
 *
 * States: 10 none, 11 listening (ready to connect), 12 connecting, 13 connected. Messages to the
 * handler: what=1 on each change of state (arg1 the state); what=2 with the text read (obj) and
 * its length (arg1); what=4 with the device's name under "device_name" once connected; what=5
 * with a message under "toast" when the link fails or is lost.
 */
public class BluetoothService {
	private static final String TAG = "BluetoothService";

	/** The serial port profile. */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final Handler mHandler;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private int mState = 10;

	public BluetoothService(Context context, Handler handler) {
		mHandler = handler;
	}

	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(1, state, -1).sendToTarget();
	}

	public synchronized int getState() {
		return mState;
	}

	private synchronized void cancelThreads() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	/** Drops any link and waits for a connect(). */
	public synchronized void start() {
		cancelThreads();
		setState(11);
	}

	public synchronized void connect(BluetoothDevice device) {
		cancelThreads();
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
		setState(12);
	}

	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		mConnectThread = null;
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();
		Message msg = mHandler.obtainMessage(4);
		Bundle bundle = new Bundle();
		bundle.putString("device_name", device.getName());
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		setState(13);
	}

	public synchronized void stop() {
		cancelThreads();
		setState(10);
	}

	/** Writes to the connected device; does nothing when not connected. */
	public void write(byte[] out) {
		ConnectedThread r;
		synchronized (this) {
			if (mState != 13) return;
			r = mConnectedThread;
		}
		r.write(out);
	}

	private void failed(String text) {
		Message msg = mHandler.obtainMessage(5);
		Bundle bundle = new Bundle();
		bundle.putString("toast", text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		start();
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice mmDevice;
		private BluetoothSocket mmSocket;

		ConnectThread(BluetoothDevice device) {
			mmDevice = device;
		}

		public void run() {
			try {
				mmSocket = mmDevice.createRfcommSocketToServiceRecord(SPP_UUID);
				BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
				mmSocket.connect();
			} catch (IOException e) {
				Log.e(TAG, "Could not connect " + e.getMessage());
				cancel();
				failed("Unable to connect device");
				return;
			}
			connected(mmSocket, mmDevice);
		}

		void cancel() {
			try {
				if (mmSocket != null) mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "Could not close the socket " + e.getMessage());
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private volatile boolean canceled = false;

		ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
		}

		public void run() {
			byte[] buffer = new byte[1024];
			try {
				InputStream in = mmSocket.getInputStream();
				for (int bytes; (bytes = in.read(buffer)) >= 0; ) {
					mHandler.obtainMessage(2, bytes, -1, new String(buffer, 0, bytes)).sendToTarget();
				}
			} catch (IOException e) {
				Log.e(TAG, "Link read ended " + e.getMessage());
			}
			if (!canceled) failed("Device connection was lost");
		}

		void write(byte[] out) {
			try {
				OutputStream os = mmSocket.getOutputStream();
				os.write(out);
				os.flush();
			} catch (IOException e) {
				Log.e(TAG, "Could not write " + e.getMessage());
			}
		}

		void cancel() {
			canceled = true;
			try {
				mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "Could not close the socket " + e.getMessage());
			}
		}
	}
}
