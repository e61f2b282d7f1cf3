/*
 * Base for the UI tests: before each test it wipes DrawGrid's static data, undo history and
 * display settings, then builds a fresh WizPlanPro. The helpers turn user actions such as clicks,
 * menu items, canvas touches, dialog list items and typed text into calls, each followed by idling
 * the main looper so posted work has run before the test asserts.
 */
package com.meldeto.wizplancore;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.meldeto.wizplanpro.WizPlanPro;

import java.util.Arrays;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Drives WizPlanPro as a user does, from a clean static model. */
public abstract class PlanTest {

	protected ActivityController<WizPlanPro> controller;
	protected WizPlanPro a;

	@Before
	public void cleanModelAndStart() {
		// DrawGrid keeps its model in static fields, which outlive any activity, so without this
		// reset a test would see the previous test's plan.
		DrawGrid.deleteAllData();
		DrawGrid.clearUndoHistory();
		// Zeroing every row lets array comparisons start from zeros whatever deleteAllData leaves
		// behind.
		for (int[] row : DrawGrid.lineArray) Arrays.fill(row, 0);
		for (int[] row : DrawGrid.textArray) Arrays.fill(row, 0);
		for (int[] row : DrawGrid.pointArray) Arrays.fill(row, 0);
		DrawGrid.setGridPixel(30);
		DrawGrid.setGridColor(0xff4c4c4c);
		DrawGrid.setlineColor(Color.WHITE);
		DrawGrid.setlineSize(0);
		DrawGrid.setInternalName(null);
		DrawGrid.setVisibleMeasuredDimension(false);
		DrawGrid.setVisibleUnmeasuredDimension(false);
		controller = Robolectric.buildActivity(WizPlanPro.class).setup();
		a = controller.get();
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void click(int id) {
		a.findViewById(id).performClick();
		idle();
	}

	protected void menu(int id) {
		shadowOf(a).clickMenuItem(id);
		idle();
	}

	/**
	 * Sends a single-pointer event with zero times directly to the canvas frame, in that frame's
	 * coordinates.
	 */
	protected void touch(int action, float x, float y) {
		a.findViewById(com.meldeto.wizplanpro.R.id.frmCanvas)
				.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		idle();
	}

	/**
	 * A single move straight to the end point; the save tests read such a line back as x1, y1, x2,
	 * y2, e.g. drag(100, 160, 220, 220) gives {100, 160, 220, 220}.
	 */
	protected void drag(float x1, float y1, float x2, float y2) {
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		touch(MotionEvent.ACTION_MOVE, x2, y2);
		touch(MotionEvent.ACTION_UP, x2, y2);
	}

	protected void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	protected AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * index is the row in the latest dialog's list.
	 */
	protected void item(int index) {
		shadowOf(dialog()).clickOnItem(index);
		idle();
	}

	/** Types into the latest dialog's text field, then presses its button. */
	protected void answer(String text, int button) {
		AlertDialog d = dialog();
		// Passing null keeps the field's text, for dialogs where only the button matters;
		// otherwise the dialog's view must be an EditText.
		if (text != null) ((EditText) shadowOf(d).getView()).setText(text);
		d.getButton(button).performClick();
		idle();
	}

	protected String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected String string(int id) {
		return a.getString(id);
	}

	/**
	 * Returns a copy, so later model changes do not alter what a test compares.
	 */
	protected int[] line(int i) {
		return Arrays.copyOf(DrawGrid.lineArray[i], 4);
	}
}
