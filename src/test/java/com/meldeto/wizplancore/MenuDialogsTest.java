/*
 * Tests the About and Help dialogs opened from the menu and the question shown on Back, reading
 * each dialog from ShadowDialog after the action.
 */
package com.meldeto.wizplancore;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.TextView;

import com.meldeto.wizplanpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** About, Help and the question on Back. */
@RunWith(RobolectricTestRunner.class)
public class MenuDialogsTest extends PlanTest {

	@Test
	public void aboutShowsTheVersionAndCloses() {
		menu(R.id.mnuInformation);
		Dialog about = ShadowDialog.getLatestDialog();
		assertEquals("v 1.0", ((TextView) about.findViewById(R.id.tvAppVersion)).getText().toString());
		assertEquals(string(R.string.strAppDescription),
				((TextView) about.findViewById(R.id.tvAppDescription)).getText().toString());
		about.findViewById(R.id.btnAboutOk).performClick();
		assertFalse(about.isShowing());
	}

	@Test
	public void helpHasThreePagesThenCloses() {
		menu(R.id.mnuHelp);
		Dialog help = ShadowDialog.getLatestDialog();
		// One button turns the pages: after two presses the dialog is still open and the button
		// reads Close, and the third press dismisses it.
		help.findViewById(R.id.btnAboutOk).performClick();
		help.findViewById(R.id.btnAboutOk).performClick();
		assertTrue(help.isShowing());
		assertEquals("Close", ((TextView) help.findViewById(R.id.btnAboutOk)).getText().toString());
		help.findViewById(R.id.btnAboutOk).performClick();
		assertFalse(help.isShowing());
	}

	@Test
	public void backAsksBeforeLeaving() {
		a.onBackPressed();
		AlertDialog question = dialog();
		assertTrue(question.isShowing());
		assertEquals(string(R.string.strConfirmExit),
				org.robolectric.Shadows.shadowOf(question).getMessage().toString());
		// No dismisses the question and leaves the activity running.
		question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(question.isShowing());
		assertFalse(a.isFinishing());

		// Yes leaves through the lifecycle, so onStop still autosaves the plan.
		drag(100, 100, 220, 100);
		a.onBackPressed();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(a.isFinishing());
		// Finishing alone does not run the lifecycle under Robolectric, so the controller is
		// advanced by hand; the drawn line gives the autosave content, saved as the default file
		// name plus .autosave.
		controller.pause().stop().destroy();
		assertTrue(java.util.Arrays.asList(a.fileList()).contains(string(R.string.strSaveDefaultFile) + ".autosave"));
	}
}
