package com.meldeto.wizplancore;

import android.content.Context;

/** Skeleton until the upload issue is resolved. */
public class httpUpload {
	public static String login(String user, String password){ throw new UnsupportedOperationException(); }
	public static void setUserID(String userID){ throw new UnsupportedOperationException(); }
	public static int uploadFile(String fileName, Context context){ throw new UnsupportedOperationException(); }
	public static int uploadFile(String fileName){ throw new UnsupportedOperationException(); }
}
