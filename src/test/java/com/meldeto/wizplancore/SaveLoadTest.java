/*
 * Tests saving and loading plans through the File menu, and also directly through DrawGrid and
 * core. The helpers walk the menu lists by index: item 0 clears the plan, 2 is Save As, 3 lists
 * the files, and for a chosen file option 0 loads it and 1 deletes it. The tests also cover the
 * overwrite question, the autosave written when the activity stops, a round trip of lines, points
 * and text, and the log file appends.
 */
package com.meldeto.wizplancore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.meldeto.wizplanpro.R;
import com.meldeto.wizplanpro.WizPlanPro;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The File dialog, and the round trip of the save file. */
@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest extends PlanTest {

	private void saveAs(String name) {
		menu(R.id.mnuSave);
		item(2);
		answer(name, AlertDialog.BUTTON_POSITIVE);
	}

	private void selectFile(String name, int option) {
		menu(R.id.mnuSave);
		item(3);
		// Relies on the file dialog listing files in fileList order, so the position there is the
		// item index.
		int index = Arrays.asList(a.fileList()).indexOf(name);
		assertTrue(name, index >= 0);
		item(index);
		item(option);
	}

	@Test
	public void saveAsNewAndLoadBringTheSamePlanBack() {
		drag(100, 100, 220, 100);
		drag(100, 160, 220, 220);
		saveAs("plan");
		assertEquals("File plan saved!", toast());
		menu(R.id.mnuSave);
		// Clearing first proves that the two lines seen afterwards come from the file.
		item(0);
		assertEquals(0, DrawGrid.getCountLine());
		selectFile("plan", 0);
		assertEquals(2, DrawGrid.getCountLine());
		assertArrayEquals(new int[] {100, 160, 220, 220}, line(1));
		assertEquals("plan", DrawGrid.getInternalName());
	}

	@Test
	public void overwriteIsAskedAndNoAsksForAnotherName() {
		drag(100, 100, 220, 100);
		saveAs("plan");
		drag(100, 160, 220, 160);
		saveAs("plan");
		AlertDialog question = dialog();
		assertEquals("plan " + string(R.string.strConfirmOverwrite), shadowOf(question).getMessage().toString());
		// No brings back the Save As prompt, where the same name is typed again and the repeated
		// question is answered Yes.
		question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(string(R.string.strSaveAsTitle), shadowOf(dialog()).getTitle().toString());
		answer("plan", AlertDialog.BUTTON_POSITIVE);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		menu(R.id.mnuSave);
		item(0);
		selectFile("plan", 0);
		// Two lines show that the second save, not the one-line first, is on disk.
		assertEquals(2, DrawGrid.getCountLine());
	}

	@Test
	public void deleteRemovesTheFile() {
		drag(100, 100, 220, 100);
		saveAs("plan");
		selectFile("plan", 1);
		assertEquals(string(R.string.strInternalDeletOK), toast());
		assertFalse(Arrays.asList(a.fileList()).contains("plan"));
	}

	@Test
	public void theAutosaveWhenStoppedLoadsBack() {
		drag(100, 100, 220, 100);
		// Stopping writes the autosave; clearing the statics and building a new activity leaves
		// the file as the only source of the line.
		controller.pause().stop();
		DrawGrid.deleteAllData();
		a = Robolectric.buildActivity(WizPlanPro.class).setup().get();
		selectFile(string(R.string.strSaveDefaultFile) + ".autosave", 0);
		assertArrayEquals(new int[] {100, 100, 220, 100}, line(0));
	}

	@Test
	public void everyKindOfRecordRoundTrips() {
		// These 100 lines plus the two single insertLine calls below give the 102 rows checked
		// after reload, and the two insertLinePoint calls fill the two point rows, one with a
		// negative y.
		for (int i = 0; i < 100; i++) DrawGrid.insertLine(i, 2 * i, 3 * i, 4 * i, 0);
		DrawGrid.insertLine(10, 10, 90, 10, 0);
		DrawGrid.undoHistoryPush(0);
		DrawGrid.insertLinePoint(50, 60, 100, 2, true);
		DrawGrid.insertLine(50, 50, 80, 50, 3);
		DrawGrid.insertLinePoint(30, -120, 101, 4, true);
		DrawGrid.changeLineDimension(1, 1234);
		DrawGrid.insertText("two\nlines", 5, 6, 7, 8);
		// Copies are taken before saving because deleteAllData and the reload write into these
		// same static arrays.
		int[][] lines = copy(DrawGrid.lineArray, 102);
		int[][] points = copy(DrawGrid.pointArray, 2);
		int[] text = DrawGrid.textArray[0].clone();
		core.saveSettings("kinds", a.getApplicationContext());
		DrawGrid.deleteAllData();
		DrawGrid.openInternalSettings("kinds", a.getApplicationContext());
		assertEquals(102, DrawGrid.getCountLine());
		assertArrayEquals(lines, copy(DrawGrid.lineArray, 102));
		assertArrayEquals(points, copy(DrawGrid.pointArray, 2));
		assertEquals(1, DrawGrid.getCountText());
		assertEquals("two\nlines", DrawGrid.getTextFromArray(0));
		assertArrayEquals(text, DrawGrid.textArray[0]);
	}

	@Test
	public void theLogIsCreatedThenKeepsEachLine() throws Exception {
		SaveASCII.setFilename("plan.log");
		// Three writes to one file: the expected content joins them with CRLF and has none after
		// the last, and the test reads a file named plan, not plan.log.
		SaveASCII.write2Log("one");
		SaveASCII.write2Log("two");
		SaveASCII.write2Log("three");
		assertEquals("one\r\ntwo\r\nthree", new String(java.nio.file.Files.readAllBytes(
				new java.io.File(android.os.Environment.getExternalStorageDirectory(), "plan").toPath())));
	}

	/**
	 * Clones the first count rows so later changes to the static arrays leave the copies
	 * untouched.
	 */
	private static int[][] copy(int[][] rows, int count) {
		int[][] out = new int[count][];
		for (int i = 0; i < count; i++) out[i] = rows[i].clone();
		return out;
	}
}
