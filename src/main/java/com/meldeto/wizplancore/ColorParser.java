package com.meldeto.wizplancore;

import java.util.Random;

/**
 * Holds the plan's internal name and the key stream of the internal save file: every character
 * of a saved plan is XORed with the next character of one stream that starts from a time
 * rounded to the hour. Each key character is ASCII, so an encoded ASCII character stays one byte.
 */
public class ColorParser {

	private static String colorName = null;
	private static Random color = new Random();

	public static void setColorName(String cName){
		colorName = cName;
	}

	public static String getColorName(){
		return colorName;
	}

	/**
	 * Starts the stream from the current time, rounded to the hour as openInternalSettings rounds
	 * a file's last modification.
	 */
	public static void initColor(){
		int rand = (int)(System.currentTimeMillis()/1000);
		if ((rand%3600)/60>30)rand+=3600;
		rand-=rand%3600;
		initColor(rand);
	}

	public static void initColor(int seconds){
		color = new Random(seconds);
	}

	/**
	 * The next length characters of the stream.
	 */
	public static String getColorHex(int length){
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < length; i++)
			hex.append((char) color.nextInt(128));
		return hex.toString();
	}

	public static String wColor(String line){
		StringBuilder result = new StringBuilder();
		String sColor = getColorHex(line.length());
		for (int k = 0; k < line.length(); k++)
			result.append((char)(line.charAt(k) ^ sColor.charAt(k)));
		return result.toString();
	}
}
