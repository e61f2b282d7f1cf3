/*
 * Tests uploading a saved plan. Before each test an UploadServer starts on loopback with one
 * account, its address goes into the wizplan.server system property, and a one-line plan is saved
 * as plan; after each test the server stops and the property is cleared. upload picks the saved
 * file and its upload option from the File menu, and login fills and confirms the login dialog.
 * The tests cover blank and wrong logins, a successful upload, a second upload made without asking
 * again, and the offline toast.
 */
package com.meldeto.wizplancore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.meldeto.wizplanpro.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import planserver.UploadServer;

/** Upload a saved plan to the server stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest extends PlanTest {

	private UploadServer server;

	@Before
	public void startServerAndSavePlan() throws Exception {
		// Port 0 lets the system pick a free port; address then reports the one actually in use.
		server = new UploadServer(0, Collections.singletonMap("alice", "secret"));
		System.setProperty("wizplan.server", server.address());
		drag(100, 100, 220, 100);
		menu(R.id.mnuSave);
		item(2);
		answer("plan", AlertDialog.BUTTON_POSITIVE);
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("wizplan.server");
	}

	private void upload() {
		menu(R.id.mnuSave);
		item(3);
		item(Arrays.asList(a.fileList()).indexOf("plan"));
		// For a chosen file, option 2 uploads it, after 0 load and 1 delete.
		item(2);
	}

	private void login(String user, String password) {
		AlertDialog d = dialog();
		assertEquals(string(R.string.strLoginHeader), shadowOf(d).getTitle().toString());
		((EditText) d.findViewById(R.id.etLoginUsername)).setText(user);
		((EditText) d.findViewById(R.id.etLoginPassword)).setText(password);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void loginThenUploadThenUploadWithoutAsking() throws Exception {
		upload();
		login("", "");
		assertEquals(string(R.string.strLoginUPBlank), toast());
		login("alice", "wrong");
		assertEquals(string(R.string.strLoginUPFailed), toast());
		login("alice", "secret");
		assertEquals(string(R.string.strUploadOk), toast());
		// No value kept in the login preferences may equal the password.
		assertFalse(a.getSharedPreferences("LoginPrefsFile", 0).getAll().containsValue("secret"));
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		try (InputStream in = a.openFileInput("plan")) {
			in.transferTo(saved);
		}
		// The server stores uploads by user id and file name; the only account gets id 1, and the
		// bytes must match the saved file exactly.
		assertArrayEquals(saved.toByteArray(), server.uploaded("1", "plan"));

		AlertDialog loginDialog = dialog();
		drag(100, 160, 220, 160);
		menu(R.id.mnuSave);
		// Item 1 saves the changed plan under its name, so the next upload must be larger than the
		// first.
		item(1);
		upload();
		// The latest dialog is not showing and is not the earlier login dialog, so the second
		// upload went through without a new login prompt.
		assertSame(false, dialog().isShowing());
		assertNotSame(loginDialog, dialog());
		assertEquals(string(R.string.strUploadOk), toast());
		assertTrue(server.uploaded("1", "plan").length > saved.size());
	}

	@Test
	public void offlineSaysSo() {
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the app is expected to report no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		upload();
		assertEquals(string(R.string.strNoInternetConnection), toast());
	}
}
