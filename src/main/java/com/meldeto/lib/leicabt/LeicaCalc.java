package com.meldeto.lib.leicabt;

public class LeicaCalc 
{
	/**
	 * Converts measures from Leica to milimeters 
	 * @param value Base measure (meters, feets, inches, etc.)
	 * @param unit Leica unit type
	 * @return Measure in millimeters
	 */
	public static int convertToMM(int value, String unit)
	{
		// Unrecognized unit codes return 0; a null unit throws NullPointerException.
		int Result = 0;

		if (unit.compareTo("00") == 0) // mm
			Result = value;
		else if (unit.compareTo("01") == 0) // ft
			Result = (int)(value * 3.048);
		else if (unit.compareTo("02") == 0) // inches
			Result = (int)(value * 2.54);
		else if (unit.compareTo("03") == 0) // in 1/32
			Result = (int)Math.round(((value / 100) * 25.4) + ((value % 100) * 25.4 / 32.0)); // inches + 32nds of an inch
		else if (unit.compareTo("04") == 0) // mm
			Result = value;
		else if (unit.compareTo("05") == 0) // cm
			Result = (value * 10);
		else if (unit.compareTo("06") == 0) // m
			Result = (int)Math.round(value / 10.0);
		else if (unit.compareTo("09") == 0) // ft-in 1/32
		{
				// Value packs feet, inches and 32nds as decimal digits FF-II-TT; e.g. 50716 is 5
				// ft 7 in 16/32, giving round(1524 + 177.8 + 12.7) = 1715.
				int Inches = ((value / 100) % 100);
				int Feet = (value / 10000);
				Result = (int)Math.round(((value % 100) * 25.4 / 32.0) + (Inches * 25.4) + (Feet * 304.8)); // 32nds + inches + ft
		}
		
		return Result;
	}
	
}
