/*
 * Exercises the drawing screen through simulated touches, button clicks, menus and dialog answers,
 * and checks the results in DrawGrid's static state. The last tests call DrawGrid directly.
 * Expected coordinates are the stored, snapped points, so they often differ by a few pixels from
 * the touched ones.
 */
package com.meldeto.wizplancore;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.view.MotionEvent;

import com.meldeto.wizplanpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The drawing screen's tools, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class DrawingTest extends PlanTest {

	@Test
	public void linesSnapToTheGridAndContinueFromTheLastEnd() {
		drag(103, 97, 226, 104);
		assertEquals(1, DrawGrid.getCountLine());
		// Both ends snap: (103, 97) becomes (100, 100) and (226, 104) becomes (220, 100).
		assertArrayEquals(new int[] {100, 100, 220, 100}, line(0));
		assertEquals("x = 210 y = 90", text(R.id.txtTitle));
		click(R.id.btnUp3);
		drag(40, 40, 220, 220);
		// After btnUp3 the new line starts at the previous line's end (220, 100), whatever the
		// drag's start; the drag's end (220, 220) is kept.
		assertArrayEquals(new int[] {220, 100, 220, 220}, line(1));
	}

	@Test
	public void freehandCircleAndRectangle() {
		click(R.id.btnUp1);
		assertEquals(string(R.string.strModeFreeHand), text(R.id.txtMode));
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_MOVE, 103, 100);
		touch(MotionEvent.ACTION_MOVE, 120, 100);
		touch(MotionEvent.ACTION_MOVE, 140, 110);
		touch(MotionEvent.ACTION_UP, 140, 110);
		assertEquals(2, DrawGrid.getCountLine());
		assertArrayEquals(new int[] {110, 110, 130, 110}, line(0));
		assertEquals(1, DrawGrid.getLineType(1));
		click(R.id.btnUp1);

		click(R.id.btnUp2);
		drag(160, 160, 220, 160);
		assertEquals(3, DrawGrid.getLineType(2));
		assertArrayEquals(new int[] {160, 160, 220, 160}, line(2));

		click(R.id.btnUp23);
		drag(100, 100, 220, 160);
		// The rectangle adds four lines to the three drawn before it.
		assertEquals(7, DrawGrid.getCountLine());
		assertEquals(4, DrawGrid.countNonDeletedLines(0));
	}

	@Test
	public void textIsInsertedChangedAndResized() {
		click(R.id.btnUp21);
		tap(100, 100);
		// An empty answer inserts no text.
		answer("", AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, DrawGrid.getCountText());
		tap(100, 100);
		answer("Kitchen", AlertDialog.BUTTON_POSITIVE);
		assertEquals("Kitchen", DrawGrid.getTextFromArray(0));
		assertEquals(string(R.string.strModeDraw), text(R.id.txtMode));
		click(R.id.btnUp21);
		drag(200, 200, 260, 260);
		answer("Stairs", AlertDialog.BUTTON_POSITIVE);
		assertArrayEquals(new int[] {210, 210, 270, 270}, java.util.Arrays.copyOf(DrawGrid.textArray[1], 4));

		click(R.id.btnUp0);
		tap(100, 100);
		assertEquals(1, DrawGrid.countSelectedText());
		// With a text selected, btnUp21 edits that text instead of inserting a new one.
		click(R.id.btnUp21);
		answer("Hall", AlertDialog.BUTTON_POSITIVE);
		assertEquals("Hall", DrawGrid.getTextFromArray(0));
		click(R.id.btnUp24);
		item(4);
		assertEquals(20, DrawGrid.getTextSize(0));
	}

	@Test
	public void selectByTapBoxAllAndNone() {
		drag(100, 100, 220, 100);
		drag(100, 160, 220, 160);
		click(R.id.btnUp0);
		assertEquals(string(R.string.strModeSelect), text(R.id.txtMode));
		tap(160, 150);
		assertEquals(1, DrawGrid.countSelectedLine());
		assertEquals(1, DrawGrid.getSelectedLine());
		click(R.id.btnUp5);
		assertEquals(0, DrawGrid.countSelectedLine());
		// A box drag replaces the selection with the lines it covers: only the line at y 100 lies
		// within y 50..120.
		drag(50, 50, 300, 120);
		assertEquals(0, DrawGrid.getSelectedLine());
		assertEquals(1, DrawGrid.countSelectedLine());
		click(R.id.btnUp4);
		assertEquals(2, DrawGrid.countSelectedLine());
	}

	private void drawAndSelect(float x1, float y1, float x2, float y2) {
		drag(x1, y1, x2, y2);
		click(R.id.btnUp0);
		// Taps 10 px above and to the left of the line's midpoint.
		tap((x1 + x2) / 2 - 10, (y1 + y2) / 2 - 10);
		assertEquals(1, DrawGrid.countSelectedLine());
	}

	@Test
	public void moveCopyDeleteTheSelection() {
		drawAndSelect(100, 100, 220, 100);
		click(R.id.btnUp8);
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_MOVE, 160, 130);
		touch(MotionEvent.ACTION_UP, 160, 130);
		// The move drag from (100, 100) to (160, 130) shifts both ends by (60, 30).
		assertArrayEquals(new int[] {160, 130, 280, 130}, line(0));
		click(R.id.btnUp22);
		// The copy lies 30 px right of and 30 px above the moved line.
		assertArrayEquals(new int[] {190, 100, 310, 100}, line(1));
		click(R.id.btnUp10);
		assertEquals(1, DrawGrid.countNonDeletedLines());
	}

	@Test
	public void flipRotateAndReverse() {
		drawAndSelect(100, 100, 220, 160);
		click(R.id.btnUp19);
		// btnUp19 swaps the x values of the ends, and btnUp20 then swaps their y values.
		assertArrayEquals(new int[] {220, 100, 100, 160}, line(0));
		click(R.id.btnUp20);
		assertArrayEquals(new int[] {220, 160, 100, 100}, line(0));
		click(R.id.btnUp25);
		// btnUp25 turns the second end about the first: its offset (-120, -60) becomes (-60, 120);
		// btnUp26 turns it back.
		assertArrayEquals(new int[] {220, 160, 160, 280}, line(0));
		click(R.id.btnUp26);
		assertArrayEquals(new int[] {220, 160, 100, 100}, line(0));
		click(R.id.btnUp0);
		click(R.id.btnUp2);
		drag(160, 160, 220, 160);
		DrawGrid.markAllLineAsUnselected();
		DrawGrid.markLineAsSelected(1);
		click(R.id.btnUp6);
		assertArrayEquals(new int[] {220, 160, 160, 160}, line(1));
	}

	@Test
	public void colourAndWidthOfTheSelectionAndOfNewLines() {
		drawAndSelect(100, 100, 220, 100);
		click(R.id.btnUp9);
		item(1);
		assertEquals(0xFFFF0000, DrawGrid.getSelectedLineColor(0));
		tap(150, 90);
		click(R.id.btnUp18);
		item(3);
		assertEquals(2, DrawGrid.getLineSize(0));

		menu(R.id.mnuPickColor);
		item(2);
		menu(R.id.mnuSelectPencil);
		item(5);
		assertEquals("Pencil Size 4px selected", toast());
		click(R.id.btnUp0);
		drag(100, 160, 220, 160);
		assertEquals(0xFF00FF00, DrawGrid.getSelectedLineColor(1));
		// New lines take the colour and the 4 px size chosen in the menus.
		assertEquals(4, DrawGrid.getLineSize(1));
	}

	@Test
	public void curveAndCopyAndCurve() {
		drawAndSelect(100, 100, 220, 100);
		// Saving empties the undo history; the curve is made with none.
		menu(R.id.mnuSave);
		item(2);
		answer("plan", AlertDialog.BUTTON_POSITIVE);
		// The curve waits for a third point; the tap at (150, 150) is stored as (160, 160).
		click(R.id.btnUp12);
		assertEquals(string(R.string.strArc3dPoint), toast());
		tap(150, 150);
		assertEquals(2, DrawGrid.getLineType(0));
		// Each pointArray row holds the line's index followed by its curve point.
		assertArrayEquals(new int[] {0, 160, 160}, DrawGrid.pointArray[0]);
		click(R.id.btnUp13);
		// btnUp13 adds a curved copy; the original keeps its own point.
		tap(150, 40);
		assertEquals(2, DrawGrid.getCountLine());
		assertEquals(2, DrawGrid.getLineType(1));
		assertArrayEquals(new int[] {1, 160, 50}, DrawGrid.pointArray[1]);
		assertArrayEquals(new int[] {0, 160, 160}, DrawGrid.pointArray[0]);
		// More than a hundred curves, each with its point.
		for (int i = 2; i <= 100; i++) {
			click(R.id.btnUp13);
			tap(150, 40);
		}
		assertEquals(101, DrawGrid.getCountLine());
		assertArrayEquals(new int[] {100, 160, 50}, DrawGrid.pointArray[100]);
	}

	@Test
	public void trimExtendsToOneLineAndCutsBetweenTwo() {
		drag(100, 100, 220, 100);
		drag(280, 40, 280, 160);
		click(R.id.btnUp0);
		tap(270, 60);
		click(R.id.btnUp14);
		tap(210, 90);
		// With one line selected, the trim extends the tapped line to it: the end at 220 moves to
		// the vertical line at 280.
		assertArrayEquals(new int[] {100, 100, 280, 100}, line(0));

		click(R.id.btnUp0);
		drag(160, 40, 160, 160);
		drag(220, 40, 220, 160);
		click(R.id.btnUp0);
		click(R.id.btnUp5);
		tap(150, 60);
		tap(210, 60);
		assertEquals(2, DrawGrid.countSelectedLine());
		click(R.id.btnUp14);
		tap(110, 90);
		assertArrayEquals(new int[] {100, 100, 160, 100}, line(0));
		assertArrayEquals(new int[] {220, 100, 280, 100}, line(4));
	}

	@Test
	public void trimMessages() {
		drag(100, 100, 220, 100);
		drag(100, 160, 220, 160);
		drag(280, 40, 280, 160);
		click(R.id.btnUp0);
		click(R.id.btnUp14);
		tap(150, 90);
		// Each case gives its own message: no line selected, all three selected, then only the
		// parallel line at y 160.
		assertEquals(string(R.string.strTrimNotSelected), toast());
		click(R.id.btnUp4);
		click(R.id.btnUp14);
		tap(150, 90);
		assertEquals(string(R.string.strTrimSelectedMoreThanTwo), toast());
		click(R.id.btnUp5);
		tap(150, 150);
		click(R.id.btnUp14);
		tap(150, 90);
		assertEquals(string(R.string.strTrimParallel), toast());
		assertArrayEquals(new int[] {100, 100, 220, 100}, line(0));
	}

	@Test
	public void arcCutsACircleByTheSelectedLine() {
		click(R.id.btnUp2);
		drag(160, 160, 220, 160);
		click(R.id.btnUp2);
		drag(40, 190, 280, 190);
		click(R.id.btnUp0);
		tap(30, 180);
		assertEquals(1, DrawGrid.getSelectedLine());
		click(R.id.btnUp11);
		tap(160, 230);
		// The cut circle becomes type 4; the undo brings back the whole circle, type 3.
		assertEquals(4, DrawGrid.getLineType(0));
		click(R.id.btnUp15);
		assertEquals(3, DrawGrid.getLineType(0));
	}

	@Test
	public void panAndZoom() {
		click(R.id.btnUp16);
		drag(100, 100, 160, 130);
		// The pan drag of (60, 30) moves the start by the same amount.
		assertEquals(60, DrawGrid.getStartX());
		assertEquals(30, DrawGrid.getStartY());
		click(R.id.btnUp16);
		click(R.id.btnUp17);
		drag(100, 200, 100, 100);
		// A 100 px drag upward in zoom mode gives level 2.
		assertEquals(2, DrawGrid.getZoomLevel());
		assertEquals("Zoom Level : 200%", text(R.id.txtTitle));
	}

	@Test
	public void gridSizeAndColourFromTheMenu() {
		menu(R.id.mnuGrid);
		item(1);
		assertEquals(10, DrawGrid.getGridPixel());
		assertEquals("Grid Size 10px selected", toast());
		menu(R.id.mnuGrid);
		item(4);
		// The grid colour takes two list choices, the second giving red.
		item(3);
		assertEquals(0xFFFF0000, DrawGrid.getGridColor());
	}

	@Test
	public void undoTakesBackEachKindOfStep() {
		drag(100, 100, 220, 100);
		click(R.id.btnUp15);
		// Undo of a new line removes it.
		assertEquals(0, DrawGrid.getCountLine());

		drag(100, 100, 220, 100);
		click(R.id.btnUp0);
		tap(150, 90);
		click(R.id.btnUp10);
		assertEquals(0, DrawGrid.countNonDeletedLines());
		click(R.id.btnUp15);
		assertEquals(1, DrawGrid.countNonDeletedLines());
		click(R.id.btnUp15);
		// A second undo also takes back the selection made before the delete.
		assertEquals(0, DrawGrid.countSelectedLine());

		tap(150, 90);
		click(R.id.btnUp12);
		tap(150, 150);
		click(R.id.btnUp15);
		// Undo of a curve brings back the straight type 0.
		assertEquals(0, DrawGrid.getLineType(0));

		click(R.id.btnUp13);
		tap(150, 150);
		click(R.id.btnUp15);
		assertEquals(1, DrawGrid.getCountLine());
		assertEquals(0, DrawGrid.getLineType(0));

		click(R.id.btnUp0);
		drag(280, 40, 280, 160);
		click(R.id.btnUp0);
		click(R.id.btnUp5);
		tap(270, 60);
		click(R.id.btnUp14);
		tap(210, 90);
		click(R.id.btnUp15);
		// Undo of a trim brings back the line's old end.
		assertArrayEquals(new int[] {100, 100, 220, 100}, line(0));

		click(R.id.btnUp0);
		click(R.id.btnUp21);
		tap(40, 250);
		answer("Door", AlertDialog.BUTTON_POSITIVE);
		click(R.id.btnUp15);
		assertEquals(0, DrawGrid.getCountText());

		// A delete of two lines is one step: two undos don't bring back an older delete.
		drag(100, 220, 220, 220);
		click(R.id.btnUp0);
		click(R.id.btnUp5);
		tap(150, 90);
		click(R.id.btnUp10);
		click(R.id.btnUp4);
		assertEquals(2, DrawGrid.countSelectedLine());
		click(R.id.btnUp10);
		click(R.id.btnUp15);
		click(R.id.btnUp15);
		assertEquals(2, DrawGrid.countNonDeletedLines());
	}

	@Test
	public void intersectionOfSlantedAndOfParallelLines() {
		DrawGrid.insertLine(0, 0, 100, 100, 0);
		DrawGrid.insertLine(0, 100, 100, 0, 0);
		DrawGrid.insertLine(0, 50, 100, 150, 0);
		// y = x and y = 100 - x meet at (50, 50) with flag 0, while the parallel y = x and y = x +
		// 50 give flag 1.
		assertArrayEquals(new int[] {50, 50, 0}, DrawGrid.calcIntersectionOfLines(0, 1));
		assertEquals(1, DrawGrid.calcIntersectionOfLines(0, 2)[2]);
	}

	@Test
	public void aTapPicksTheNearestLineOrText() {
		drag(100, 100, 220, 100);
		drag(100, 160, 220, 160);
		click(R.id.btnUp21);
		tap(160, 200);
		answer("Bath", AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, DrawGrid.selectLine(150, 140));
		assertEquals(0, DrawGrid.selectLine(150, 120));
		click(R.id.btnUp0);
		// A tap at (160, 195), next to the text, selects the text and no line.
		tap(160, 195);
		assertEquals(1, DrawGrid.countSelectedText());
		assertEquals(0, DrawGrid.countSelectedLine());
		tap(155, 145);
		assertEquals(1, DrawGrid.getSelectedLine());
	}
}
