package com.meldeto.wizplancore;

import java.util.Random;

/**
 * Holds the plan's internal name and the key stream of the internal save file: every character
 * of a saved plan is XORed with the next character of one stream that starts from a time
 * rounded to the hour. Each key character is ASCII, so an encoded ASCII character stays one byte.
 */
public class SaveFileKey {

	private static String internalName = null;
	private static Random stream = new Random();

	public static void setInternalName(String name){
		internalName = name;
	}

	public static String getInternalName(){
		return internalName;
	}

	/**
	 * Starts the stream from the current time, rounded to the hour as openInternalSettings rounds
	 * a file's last modification.
	 */
	public static void initKey(){
		int seconds = (int)(System.currentTimeMillis()/1000);
		if ((seconds%3600)/60>30)seconds+=3600;
		seconds-=seconds%3600;
		initKey(seconds);
	}

	public static void initKey(int seconds){
		stream = new Random(seconds);
	}

	/**
	 * The next length characters of the stream.
	 */
	public static String nextKey(int length){
		StringBuilder chars = new StringBuilder();
		for (int i = 0; i < length; i++)
			chars.append((char) stream.nextInt(128));
		return chars.toString();
	}

	public static String encode(String line){
		StringBuilder result = new StringBuilder();
		String key = nextKey(line.length());
		for (int k = 0; k < line.length(); k++)
			result.append((char)(line.charAt(k) ^ key.charAt(k)));
		return result.toString();
	}
}
