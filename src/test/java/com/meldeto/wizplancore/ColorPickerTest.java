/*
 * Checks on the running plan screen that a colour picked in the dialog reaches new lines when it
 * is chosen from the menu. It also checks that, when chosen from btnUp9, the colour reaches the
 * selected line only after the dialog is confirmed.
 */
package com.meldeto.wizplancore;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;

import com.meldeto.lib.colorpicker.ColorPickerDialog;
import com.meldeto.wizplanpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The custom colour: the picker from the menu and from btnUp9. */
@RunWith(RobolectricTestRunner.class)
public class ColorPickerTest extends PlanTest {

	/** Touches the middle of the picker's square and gives the colour that the dialog shows. */
	private int pick() {
		ColorPickerDialog picker = (ColorPickerDialog) dialog();
		View view = picker.findViewById(R.id.color_picker_view);
		assertTrue(view.getWidth() > 0);
		// The down event at (40, 60) sets saturation and value from the square; the up event
		// repeats them.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40, 60, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 40, 60, 0));
		int shown = ((ColorDrawable) picker.findViewById(R.id.new_color_panel).getBackground()).getColor();
		// The panel is painted from the listener callback, so its colour must equal the dialog's
		// result.
		assertEquals(shown, picker.getColor());
		return shown;
	}

	@Test
	public void newLinesTakeThePickedColour() {
		menu(R.id.mnuPickColor);
		item(6);
		int picked = pick();
		// Must differ from white so that the later check can tell it from an unchanged line.
		assertNotEquals(Color.WHITE, picked);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		drag(100, 100, 220, 100);
		assertEquals(picked, DrawGrid.getSelectedLineColor(0));
	}

	@Test
	public void theSelectedLineTakesItAndCancelLeavesIt() {
		drag(100, 100, 220, 100);
		click(R.id.btnUp0);
		tap(150, 90);
		click(R.id.btnUp9);
		item(6);
		pick();
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		// Cancel leaves the line white, the colour it had before the picker opened.
		assertEquals(Color.WHITE, DrawGrid.getSelectedLineColor(0));
		click(R.id.btnUp9);
		item(6);
		int picked = pick();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(picked, DrawGrid.getSelectedLineColor(0));
		// Applying the colour also clears the selection.
		assertEquals(0, DrawGrid.countSelectedLine());
	}
}
