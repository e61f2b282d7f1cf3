package com.meldeto.wizplancore;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * All state is static, so only one file can be open at a time across the whole app.
 */
public class SaveASCII {
	private static final String TAG = "WizPlanCore.SaveSVG";
	private static final boolean D = false;
	
	private static String filename = null;
	private static String fileType = null;
		
	private static File txtFile;
	private static BufferedWriter out;
	private static boolean fileOpened = false; 
	
	public static void openFile()
	{
		/* Root of the external storage */
        File sdCard = Environment.getExternalStorageDirectory();
                if (!fileOpened){
        		// Without a prior setFilename call, string concatenation yields the name
        		// "null.null".
        		txtFile = new File(sdCard, filename +"."+ fileType);
		
		// open a new file.
		
		/* Check if external storage is writable */
        if (sdCard.canWrite()) {
			// If storage is not writable, fileOpened stays false and later writeToFile calls are
			// silently dropped.
			try{
				FileWriter logWriter = new FileWriter(txtFile);
				out = new BufferedWriter(logWriter);
				fileOpened = true;	
			} catch (IOException e) {
				Log.e(TAG, "Could not open file " + e.getMessage());
			}
        }
		}
	}
	
	public static void writeToFile(String strPrintLine)
	{
		if(fileOpened){
			try {
				// Each line ends in CRLF and is buffered until closeFile.
				out.write(strPrintLine +"\r\n");
			} catch (IOException e) {
				Log.e(TAG, "Could not write to file " + e.getMessage());
			}
		}
	}
	
	public static void closeFile()
	{
		if(fileOpened){	
			try {
				out.close();
				fileOpened = false;
			} catch (IOException e) {
				Log.e(TAG, "Could not close file " + e.getMessage());
			}
		}
	}
	
	/**
	 * Uses filename alone, without fileType. Reads the whole file, if there is one, then truncates
	 * and rewrites it with the lines read, each ending in CRLF, and the new line after them.
	 */
	public static void write2Log(String strPrintLine)
	{
		String line = null;
		StringBuilder TextLines = new StringBuilder();
		/* Root of the external storage */
        File sdCard = Environment.getExternalStorageDirectory();
		txtFile = new File(sdCard, filename);
		
		/* Check if external storage is writable */
        if (sdCard.canWrite()) {
			try{
				if (txtFile.exists()) {
					try (BufferedReader input = new BufferedReader(new FileReader(txtFile))) {
						while ((line = input.readLine()) != null) {
							TextLines.append(line +"\r\n");
						}
					}
				}
				
				FileWriter logWriter = new FileWriter(txtFile);
				try (BufferedWriter out = new BufferedWriter(logWriter)) {
					out.write(TextLines.toString() + strPrintLine);
				}
				
			} catch (IOException e) {
				Log.e(TAG, "Could not read/write file " + e.getMessage());
			}
		}
	}
	
	public static String getFilename() {
		return filename;
	}

	public static void setFilename(String filename, String fileType) {
		SaveASCII.filename = filename;
		SaveASCII.fileType = fileType;
	}
	
	/**
	 * Needs at least one dot, or this throws. "plan.v2.txt" gives name "plan" and type "v2".
	 */
	public static void setFilename(String filename) {
		SaveASCII.filename = filename.split("\\.")[0];
		SaveASCII.fileType = filename.split("\\.")[1];
	}
}
