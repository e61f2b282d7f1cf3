/*
 * Tests the Bluetooth laser-meter path of WizPlanPro under Robolectric. The test pairs a shadow
 * device, answers the enable request and the device list by hand, then plays the meter: it writes
 * messages into the shadow socket's input feed and reads the app's replies from its output sink.
 * send and answer poll through await, which idles the main looper between sleeps so the reading
 * thread and posted UI work both move on. Two smaller tests check the no-adapter toast and
 * LeicaCalc's unit conversion against fixed values.
 */
package com.meldeto.wizplancore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.ListView;

import com.meldeto.bt.DeviceListActivity;
import com.meldeto.lib.leicabt.LeicaCalc;
import com.meldeto.wizplanpro.R;
import com.meldeto.wizplanpro.WizPlanPro;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

/** The laser meter over Bluetooth; the test plays the meter through the shadow socket. */
@RunWith(RobolectricTestRunner.class)
public class LaserMeterTest extends PlanTest {

	private static final String ADDRESS = "00:11:22:33:44:55";

	/**
	 * Polls up to 500 times with a 10 ms sleep, about 5 seconds in all, idling the main looper
	 * each round so work posted from the reader runs; the final assert fails the test if the
	 * condition never held.
	 */
	private void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Waits until at least length reply bytes are readable, then expects one read to return
	 * exactly that many.
	 */
	private String answer(InputStream sink, int length) throws Exception {
		await(() -> available(sink) >= length);
		byte[] bytes = new byte[length];
		assertEquals(length, sink.read(bytes));
		return new String(bytes);
	}

	/**
	 * Assigned in the test after the connection is made; send reads it, so send can only be used
	 * after that point.
	 */
	private BluetoothSocket socket;

	/** The meter sends a piece; it is back once the app has read and handled it. */
	private void send(String piece) throws Exception {
		OutputStream meterSends = shadowOf(socket).getInputStreamFeeder();
		meterSends.write(piece.getBytes());
		meterSends.flush();
		InputStream appReads = socket.getInputStream();
		// An empty input shows the app's reader has taken the bytes; the extra sleep and idle give
		// it time to handle them and post the result.
		await(() -> available(appReads) == 0);
		Thread.sleep(20);
		idle();
	}

	/**
	 * Returns -1 instead of throwing, so it can sit inside BooleanSupplier lambdas, which cannot
	 * throw checked exceptions.
	 */
	private static int available(InputStream in) {
		try {
			return in.available();
		} catch (Exception e) {
			return -1;
		}
	}

	@Test
	public void connectMeasureAndSetTheSelectedLinesDimension() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice meter = adapter.getRemoteDevice(ADDRESS);
		shadowOf(meter).setName("Meter");
		shadowOf(adapter).setBondedDevices(Collections.singleton(meter));
		drag(100, 100, 220, 100);
		drag(100, 160, 220, 160);

		menu(R.id.mnuDistoConnect);
		// The adapter starts disabled, so the connect item first asks to enable Bluetooth; the
		// result is handed back by hand because no system dialog runs.
		ShadowActivity.IntentForResult enable = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
		shadowOf(adapter).setEnabled(true);
		shadowOf(a).receiveResult(enable.intent, Activity.RESULT_OK, null);

		Intent list = shadowOf(a).getNextStartedActivity();
		// The device list is built from the very intent the app started, so it gets the same
		// extras.
		DeviceListActivity devices = Robolectric.buildActivity(DeviceListActivity.class, list).setup().get();
		ListView paired = (ListView) devices.findViewById(R.id.paired_devices);
		assertEquals("Meter\n" + ADDRESS, paired.getItemAtPosition(0));
		paired.performItemClick(null, 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(devices).getResultCode());
		// Returning the chosen device's result starts the connection; the toast is awaited because
		// connecting does not finish synchronously.
		shadowOf(a).receiveResult(list, Activity.RESULT_OK, shadowOf(devices).getResultIntent());
		await(() -> ("Connected to Meter").equals(ShadowToast.getTextOfLatestToast()));

		tap(150, 150);
		assertEquals(1, DrawGrid.countSelectedLine());
		assertEquals(1, DrawGrid.getSelectedLine());

		socket = meter.createRfcommSocketToServiceRecord(UUID.randomUUID());
		InputStream meterReads = shadowOf(socket).getOutputStreamSink();
		// One message split over two writes: the dimension changes and cfm comes back only after
		// the line ending arrives, so the app must join the pieces before acting.
		send("31..00+000");
		send("01234 \r\n");
		assertEquals(1234, DrawGrid.getLineDimension(1));
		assertEquals("cfm\r\n", answer(meterReads, 5));

		// A complete message of this shape gets no confirmation, shown by the empty sink.
		send("31..00+1234\r\n");
		assertEquals(0, available(meterReads));
		send("32..00+00000999 \r\n");
		assertEquals(string(R.string.strBluetoothErrorCoding), toast());
		assertEquals("cfm\r\n", answer(meterReads, 5));
		assertEquals(1234, DrawGrid.getLineDimension(1));

		// btnUp0 leaves selection and puts the mode label back to draw.
		click(R.id.btnUp0);
		assertEquals(string(R.string.strModeDraw), text(R.id.txtMode));
	}

	@Test
	public void noAdapterSaysSo() {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		a = Robolectric.buildActivity(WizPlanPro.class).setup().get();
		assertEquals(string(R.string.strBluetoothNotAvailable), toast());
		ShadowToast.reset();
		menu(R.id.mnuDistoConnect);
		assertEquals(string(R.string.strBluetoothNotAvailable), toast());
	}

	@Test
	public void meterUnitsToMillimetres() {
		assertEquals(1234, LeicaCalc.convertToMM(1234, "00"));
		assertEquals(3048, LeicaCalc.convertToMM(1000, "01"));
		assertEquals(311, LeicaCalc.convertToMM(1208, "03"));
		assertEquals(1715, LeicaCalc.convertToMM(50716, "09"));
		assertEquals(0, LeicaCalc.convertToMM(1234, "07"));
	}
}
