/*
 * Checks WizPlanPro's first screen: the canvas frame holds a DrawGrid, the mode label reads draw,
 * and the button bar shows Select with btnUp10 gone. It then draws the whole window into a bitmap
 * under native graphics, writes it to target/screen.png and compares two pixels to show that the
 * grid is painted.
 */
package com.meldeto.wizplancore;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.FrameLayout;

import com.meldeto.wizplanpro.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start: WizPlanPro's screen, also written to target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends PlanTest {

	@Test
	public void startShowsGridButtonBarAndModeLabel() throws Exception {
		FrameLayout canvas = (FrameLayout) a.findViewById(R.id.frmCanvas);
		assertTrue(canvas.getChildAt(0) instanceof DrawGrid);
		assertEquals(string(R.string.strModeDraw), text(R.id.txtMode));
		assertEquals("Select", text(R.id.btnUp0));
		assertEquals(View.VISIBLE, a.findViewById(R.id.btnUp1).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.btnUp10).getVisibility());

		View screen = a.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// Creates target when it does not exist, so the output stream can be opened.
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		int[] at = new int[2];
		canvas.getLocationInWindow(at);
		// Points are taken relative to the canvas's place in the window; the 30 matches the grid
		// size set in PlanTest, so gridX is expected on a grid line and gridX + 15 halfway between
		// two, where the colour must differ.
		int gridX = at[0] + 10 + 30;
		assertNotEquals(bitmap.getPixel(gridX + 15, at[1] + 50), bitmap.getPixel(gridX, at[1] + 50));
	}
}
