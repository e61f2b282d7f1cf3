package com.meldeto.wizplancore;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;

public class core {
	private static final String TAG = "WizPlanCore";
	
	/**
	 * Shared buffer that every trim call overwrites before passing it on.
	 */
	static int[] intersectP = new int[2];
	
	
	
	/*	****************************************************************************************************
		*********************************************** TRIM FUNKTIONEN ************************************
		****************************************************************************************************
	*/	
	
	/**
	 * Verlängert/Verkürzt eine Linie bis sie die übergebene alternative Linie schneidet.
	 * @param edgeLine	ist die Nummer der Alternativen Linie
	 * @param trimLine	ist die Nummer der zu verlängernden Linie
	 * @param context	Application context
	 */
	public static void trimLineByLine (Context context, int edgeLine, int trimLine, int x, int y){
		//berechne Schnittpunkt mit alternativer linie
		int[] intersectL = DrawGrid.calcIntersectionOfLines(edgeLine, trimLine);
		
		// Only a third element of 0 counts as an intersection. Any other value shows the
		// parallel-lines message and leaves the line unchanged.
		if (intersectL[2]==0) {
			intersectP [0] = intersectL[0];
			intersectP [1] = intersectL[1];
			DrawGrid.trimLine(trimLine, intersectP, x, y);
		}
		else{
			Toast.makeText(context,   
			            R.string.strTrimParallel, 
			            Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Teilt eine Linie an den Schnittpunkten mit zwei alternativen Linien.
	 * @param edgeLine1	ist die Nummer der Alternativen Linie 1
	 * @param edgeLine2 ist die Nummer der Alternativen Linie 2 
	 * @param trimLine	ist die Nummer der zu teilenden Linie
	 */
	public static void trimLineByTwoLines (Context context, int edgeLine1, int edgeLine2, int trimLine){
		int[] intersectL1;
		int[] intersectL2;
		
		//berechne Schnittpunkt mit den alternativen linien
		intersectL1 = DrawGrid.calcIntersectionOfLines(edgeLine1, trimLine);
		intersectL2 = DrawGrid.calcIntersectionOfLines(edgeLine2, trimLine);
		
		if (intersectL1[2]==0 && intersectL2[2]==0) {
			
			boolean nearest;
			// Both distances are measured from the start point (X1, Y1) of the line being split.
			double isecdist1 = DrawGrid.calculatePointToPointDistance(DrawGrid.getlineX1(trimLine), DrawGrid.getlineY1(trimLine), intersectL1[0], intersectL1[1]);
			double isecdist2 = DrawGrid.calculatePointToPointDistance(DrawGrid.getlineX1(trimLine), DrawGrid.getlineY1(trimLine), intersectL2[0], intersectL2[1]);
			
			// nearest is true when the first intersection lies farther from that start than the
			// second.
			if (isecdist1 > isecdist2) {
				nearest = true;
			}
			else{
				nearest = false;
			}
						
			// The copy must exist before the edits, because the second edit targets index
			// getCountLine()-1, the line appended last.
			DrawGrid.duplicateLine(trimLine);
			
			intersectP [0] = intersectL1[0];
			intersectP [1] = intersectL1[1];
			// The original and the copy get opposite flags, so each piece ends at a different
			// intersection.
			DrawGrid.changeLinePoint(trimLine, intersectP, nearest);
			
			intersectP [0] = intersectL2[0];
			intersectP [1] = intersectL2[1];
			DrawGrid.changeLinePoint(DrawGrid.getCountLine()-1, intersectP, !nearest);
		}
		else{
			Toast.makeText(context,   
			            R.string.strTrimParallel, 
			            Toast.LENGTH_SHORT).show();
		}

	}

	/*	****************************************************************************************************
		*********************************************** SAVE AND LOAD **************************************
		**************************************************************************************************** 
	*/	
	public static void saveSettings(String cName, Context context){
		//Datei im internen Speicher sichern
		DrawGrid.setInternalName(cName);
		// Undo history is cleared before writing, so it is lost even when saving fails.
		DrawGrid.clearUndoHistory();
		try (FileOutputStream fos = context.openFileOutput(DrawGrid.getInternalName(), Context.MODE_PRIVATE)) {
			DrawGrid.writeInternalDAT (fos);
			fos.close();
			Toast.makeText(context.getApplicationContext(),
			   	"File " + cName + " saved!", 
			   	Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			Toast.makeText(context.getApplicationContext(),
			   	"Unable to save " + cName + "!", 
			   	Toast.LENGTH_SHORT).show();
		}
	}
		
	public static void autoSaveSettings(Context context){
		//Sicherungskopie im internen Speicher ablegen, ohne den aktuellen Namen zu ändern
		String backName = DrawGrid.getInternalName();
		// "plan" becomes "plan.autosave". With no name set, the default file string is used
		// instead.
		String cName = ((DrawGrid.getInternalName()==null)?context.getString(R.string.strSaveDefaultFile):DrawGrid.getInternalName()) + ".autosave";
		// openFileOutput takes its name from getInternalName. The name is switched only for this
		// write and restored afterwards, also after a caught IOException.
		DrawGrid.setInternalName(cName);
		try (FileOutputStream fos = context.openFileOutput(DrawGrid.getInternalName(), Context.MODE_PRIVATE)) {
			DrawGrid.writeInternalDAT (fos);
			fos.close();
		} catch (IOException e) {
			// Autosave failures are only logged and never shown to the user.
			Log.e(TAG, "Could not open file " + e.getMessage());
		}
		DrawGrid.setInternalName(backName);
	}

}
