/*
 * Writes text lines to an app-private file through static state shared by all callers, so only one
 * file is open at a time. Callers set a name first, then call openFile, writeToFile as needed, and
 * closeFile. Each step logs its IOException instead of throwing it.
 */
package com.meldeto.wizplancore;

import android.content.Context;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class InternalSaveASCII {
	
	private static FileOutputStream txtFile;
	private static String filename = null;
	private static String fileType = null;
	/**
	 * While false, writeToFile and closeFile do nothing, so lines written before openFile are
	 * lost.
	 */
	private static boolean fileOpened = false;
	
	private static final String TAG = "WizPlanCore.SaveSVG";
	private static final boolean D = false;

	public static void openFile(Context context){
		if(!fileOpened){
			try {
				// MODE_PRIVATE replaces any existing file with this name instead of appending to
				// it.
				txtFile = context.openFileOutput(filename + "." + fileType, Context.MODE_PRIVATE);
				fileOpened = true;
			} catch (FileNotFoundException e) {
				Log.e(TAG, "Could not open file " + e.getMessage());
			}
		}
	}
	
	public static void writeToFile(String textLine){
		if(fileOpened){
			try {
				// Each line ends with CR LF and is encoded with the platform default charset.
				txtFile.write((textLine + "\r\n").getBytes());
			} catch (IOException e) {
				Log.e(TAG, "Could not write to file " + e.getMessage());
			}
		}
	}
	
	public static void closeFile(){
		if(fileOpened){
			try {
				txtFile.close();
				fileOpened = false;
			} catch (IOException e) {
				Log.e(TAG, "Could not close file " + e.getMessage());
			}
		}
	}
	
	public static String getFilename(){
		return filename;
	}
	
	public static void setFilename(String filenameIn, String fileTypeIn){
		filename = filenameIn;
		fileType = fileTypeIn;
	}
	
	public static void setFilename(String fullFilename){
		// Splits on a literal dot, so "plan.txt" gives "plan" and "txt". For "a.b.c" only "a" and
		// "b" are kept, and a name with no dot throws ArrayIndexOutOfBoundsException.
		filename = fullFilename.split("\\.")[0];
		fileType = fullFilename.split("\\.")[1];
		
	}
}
