package com.meldeto.wizplancore;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Logs in to the plan server and uploads saved plans for the logged-in user. The server's
 * address is the system property wizplan.server, by default the address that the app names.
 */
public class httpUpload {
	private static final String TAG = "WizPlanCore.httpUpload";

	private static String userID = null;

	private static String server() {
		return System.getProperty("wizplan.server", "http://www.planmaker.example");
	}

	private static HttpURLConnection post(String path, String contentType) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(server() + path).openConnection();
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", contentType);
		return con;
	}

	/**
	 * "confirmed:<user id>" when the server confirms the login, else its answer or the error.
	 */
	public static String login(String user, String password) {
		try {
			HttpURLConnection con = post("/mLogin.php", "application/x-www-form-urlencoded");
			OutputStream out = con.getOutputStream();
			out.write(("username=" + URLEncoder.encode(user, "UTF-8")
					+ "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes("UTF-8"));
			out.close();
			BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
			String response = in.readLine();
			in.close();
			return response == null ? "" : response;
		} catch (IOException e) {
			Log.e(TAG, "Could not log in " + e.getMessage());
			return "error:" + e.getMessage();
		}
	}

	public static void setUserID(String id) {
		userID = id;
	}

	/** Uploads a file of the app's internal storage; returns the HTTP status, or -1. */
	public static int uploadFile(String fileName, Context context) {
		try {
			return upload(fileName, context.openFileInput(fileName));
		} catch (IOException e) {
			Log.e(TAG, "Could not read file " + e.getMessage());
			return -1;
		}
	}

	/** Uploads a file of the external storage; returns the HTTP status, or -1. */
	public static int uploadFile(String fileName) {
		try {
			return upload(fileName, new FileInputStream(new File(Environment.getExternalStorageDirectory(), fileName)));
		} catch (IOException e) {
			Log.e(TAG, "Could not read file " + e.getMessage());
			return -1;
		}
	}

	private static int upload(String fileName, InputStream in) throws IOException {
		try {
			HttpURLConnection con = post("/mUpload.php?userid=" + URLEncoder.encode(String.valueOf(userID), "UTF-8")
					+ "&filename=" + URLEncoder.encode(fileName, "UTF-8"), "application/octet-stream");
			OutputStream out = con.getOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
			out.close();
			return con.getResponseCode();
		} finally {
			in.close();
		}
	}
}
