/*
 * Runs the drawing screen of a plan editor. A DrawGrid view fills a frame, one touch listener
 * reads each gesture according to the current appMode, and a bar of image buttons switches modes
 * or acts on the current selection. Drawing data, zoom, pan origin, selection and undo history sit
 * in DrawGrid's static state, which every listener here reads and writes directly. After a mode or
 * selection change, updateButtonBar hides all contextual buttons and shows again the ones that fit
 * the mode and the selected items. Menus and dialogs save, load and upload files, and a Bluetooth
 * link feeds measured lengths into the selected line through mHandler and parseReceivedMessage.
 */
package com.meldeto.wizplanpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meldeto.bt.DeviceListActivity;
import com.meldeto.lib.colorpicker.ColorPickerDialog;
import com.meldeto.lib.leicabt.BluetoothService;
import com.meldeto.lib.leicabt.LeicaCalc;
import com.meldeto.libs.aboutdialog.AboutDialog;
import com.meldeto.wizplancore.Constant;
import com.meldeto.wizplancore.Constant.APP_MODE;
import com.meldeto.wizplancore.Constant.LINE_TYPE;
import com.meldeto.wizplancore.Constant.UNDO;
import com.meldeto.wizplancore.DrawGrid;
import com.meldeto.wizplancore.HelpDialog;
import com.meldeto.wizplancore.SaveASCII;
import com.meldeto.wizplancore.core;
import com.meldeto.wizplancore.httpUpload;

import java.io.File;
import java.io.FilenameFilter;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;

public class WizPlanPro extends Activity {
	
	// Debugging
	private static final String TAG = "WizPlanPro";
	private static final boolean D = false;
	
	public String filename = null;
	
	/**
	 * Start point of the current gesture. It is in canvas units for the drawing, selecting and
	 * text modes. In PAN mode it holds the offset between the finger and the origin, and in ZOOM
	 * mode startY is the raw screen Y of the last zoom step.
	 */
	int startX = 0;
	int startY = 0;
	
	/**
	 * Zoom anchor taken on ACTION_DOWN in ZOOM mode. It shifts DrawGrid's start offset on every
	 * doubling or halving of the zoom.
	 */
	int snapedStartX = 0;
	int snapedStartY = 0;
	
	/**
	 * True while a rubber-band preview from the last ACTION_MOVE is in DrawGrid. The next MOVE or
	 * the UP deletes it (one line, or four for a rectangle) before drawing again, so previews
	 * never pile up.
	 */
	boolean touchCheck = false;
	/**
	 * When on and the drawing has non-deleted lines, a new line, circle or rectangle starts from
	 * DrawGrid.getRelativeX/Y instead of the touched point.
	 */
	boolean blnContinuousMode = false;
	
	public int X;
	
	TextView txtTitle;
	TextView txtMode;

	Button btnUp0;
	Button btnUp1;
	Button btnUp2;
	Button btnUp3;
	Button btnUp4;
	Button btnUp5;
	Button btnUp6;
	Button btnUp7;
	Button btnUp8;
	Button btnUp9;
	Button btnUp10;
	Button btnUp11;
	Button btnUp12;
	Button btnUp13;
	Button btnUp14;
	Button btnUp15;
	Button btnUp16;
	Button btnUp17;
	Button btnUp18;
	Button btnUp19;
	Button btnUp20;
	Button btnUp21;
	Button btnUp22;
	Button btnUp23;
	Button btnUp24;
	Button btnUp25;
	Button btnUp26;
	
	CheckBox chkCon;
	
	DrawGrid mCustomDrawableView;
	
	/**
	 * Current interaction mode. cnvTouch branches on it, and updateButtonBar picks the visible
	 * buttons from it.
	 */
	int appMode = APP_MODE.DRAW;
	/**
	 * appModePrevPan and appModePrevZoom record whether the pan and zoom toggles are on. Both can
	 * be on together, and appMode then holds whichever was pressed last.
	 */
	boolean appModePrevPan = false;
	boolean appModePrevZoom = false;
	/**
	 * Mode to restore once both pan and zoom are off. It is written only when pan or zoom is
	 * entered while the other is off, so the mode from before either toggle survives. Example:
	 * DRAW, press zoom (prev = DRAW), press pan (prev stays DRAW), press pan again (back to ZOOM),
	 * press zoom (back to DRAW).
	 */
	int appModePrev = APP_MODE.DRAW;
	/**
	 * intersectP and selectedLine carry the line hit on ACTION_DOWN in TRIM mode, and the point
	 * computed on it, to the ACTION_UP that trims it.
	 */
	int[] intersectP = new int[2];
	int selectedLine = 0;
	
	/**
	 * Request codes for startActivityForResult. onActivityResult tells the three callers apart by
	 * them, so they must stay distinct.
	 */
	private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    private static final int REQUEST_DIMENSION_VALUE = 3;
    
    // Name of the connected device
    private String mConnectedDeviceName = null;
    /**
     * Address of the chosen remote device, empty until DeviceListActivity returns one. The first
     * setupBT therefore fails checkBluetoothAddress and opens the device list, while later calls
     * connect straight to the stored address.
     */
    private String address = "";
    // Local Bluetooth adapter
    private BluetoothAdapter mBluetoothAdapter = null;
    // Member object for the services
    private BluetoothService mBTService = null;
    // Buffer for outgoing messages
    private StringBuffer mOutStringBuffer;
  	
	/**
	 * Collects text chunks from the Bluetooth handler until a full message has arrived; see
	 * createReceivedMessage.
	 */
	private String messageReceived = "";
    
	/**
	 * Chooses how btnUp7 asks for a dimension: the DimensionActivity wheel when true, a plain
	 * numeric text dialog when false.
	 */
	boolean inputWithWheel = true;

	// The upload password is kept for this run of the app only, never written to the preferences.
	private static String loginPassword = null;
    

	/**
	 * Switches between the drawing modes and selection. From DRAW, CIRCLE, RECTANGLE or FREE_HAND
	 * it enters SELECT. From DIM_LEICA it first stops the Bluetooth service if the service reports
	 * state 13, then returns to DRAW. From any other mode it returns to DRAW and resets the circle
	 * and rectangle icons.
	 */
	private View.OnClickListener btnUp0Listener = new View.OnClickListener() {
		public void onClick (View v){
			
			if(appMode == APP_MODE.DRAW || appMode == APP_MODE.CIRCLE || appMode == APP_MODE.RECTANGLE || appMode == APP_MODE.FREE_HAND) {
				
				appMode =APP_MODE.SELECT;
				txtMode.setText(R.string.strModeSelect);
				
			} else if(appMode == APP_MODE.DIM_LEICA) {
				
				// Clearing mBTService after stopping it makes the next Bluetooth menu action build
				// a fresh service through setupBT, because initializeBluetooth checks for null.
				if(mBTService != null)
					if (mBTService.getState() == 13) {
						mBTService.stop();
	        			mBTService = null;
					}
				
				btnUp0.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_selectmode));
				appMode =APP_MODE.DRAW;
				txtMode.setText(R.string.strModeDraw);

				btnUp2.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_circle));
				btnUp23.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_rectangle));
				
			} else {

				btnUp0.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_selectmode));
				appMode =APP_MODE.DRAW;
				txtMode.setText(R.string.strModeDraw);

				btnUp2.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_circle));
				btnUp23.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_rectangle));

			}
			
			updateButtonBar();
			
		}
	};

	/**
	 * Switches between straight-line DRAW and FREE_HAND; from any other mode it lands in DRAW. The
	 * icon shows the mode a further press would pick, not the current one.
	 */
	private View.OnClickListener btnUp1Listener = new View.OnClickListener() {
		public void onClick (View v){

			if(appMode==APP_MODE.DRAW) {

				btnUp1.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_straightline));
				appMode =APP_MODE.FREE_HAND;
				txtMode.setText(R.string.strModeFreeHand);
			
			} else {

				btnUp1.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_freehand));
				appMode =APP_MODE.DRAW;
				txtMode.setText(R.string.strModeDraw);

			}
			
			updateButtonBar();
			
		}
	};

	/**
	 * Toggles CIRCLE. Entering it clears both the pan and zoom flags and their icons, so those
	 * toggles start fresh. It also resets the rectangle icon, because only one shape mode is
	 * active at a time.
	 */
	private View.OnClickListener btnUp2Listener = new View.OnClickListener() {
		public void onClick (View v){
			
			if(appMode==APP_MODE.CIRCLE) {

				btnUp2.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_circle));
				appMode =APP_MODE.DRAW;
			
			} else {

				appModePrevPan = false;
				btnUp16.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_pan));
				appModePrevZoom = false;
				btnUp17.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_zoom));
				
				btnUp2.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_circle_a));
				btnUp23.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_rectangle));
				
				appMode =APP_MODE.CIRCLE;

			}
			
			updateButtonBar();
			
		}
	};
	
	/**
	 * Mirror of the circle toggle for RECTANGLE: it clears the pan and zoom flags and shows the
	 * circle button as inactive.
	 */
	private View.OnClickListener btnUp23Listener = new View.OnClickListener() {
		public void onClick (View v){
			
			if(appMode==APP_MODE.RECTANGLE) {

				btnUp23.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_rectangle));
				appMode =APP_MODE.DRAW;
			
			} else {

				appModePrevPan = false;
				btnUp16.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_pan));
				appModePrevZoom = false;
				btnUp17.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_zoom));
				
				btnUp23.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_rectangle_a));
				btnUp2.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_circle));
				
				appMode =APP_MODE.RECTANGLE;

			}
			
			updateButtonBar();
			
		}
	};

	private View.OnClickListener btnUp24Listener = new View.OnClickListener() {
		public void onClick (View v){
			
			changeTextSizeAlert();
			
		}
	};
	
	/**
	 * Rotates the current selection with DrawGrid.rotateSelection. This button passes false and
	 * btnUp26 passes true.
	 */
	private View.OnClickListener btnUp25Listener = new View.OnClickListener() {
		public void onClick (View v){
			
			DrawGrid.rotateSelection(false);
			
		}
	};
	
	private View.OnClickListener btnUp26Listener = new View.OnClickListener() {
		public void onClick (View v){
			
			DrawGrid.rotateSelection(true);
			
		}
	};
	
	/**
	 * Flips continuous mode and swaps the icon to show its state. appMode is untouched, so the
	 * change takes effect on the next ACTION_DOWN of a line, circle or rectangle.
	 */
	private View.OnClickListener btnUp3Listener = new View.OnClickListener() {
		public void onClick (View v){
			
			if(blnContinuousMode) {
			
				blnContinuousMode = false;
				btnUp3.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_continuous));
				
			} else {
				
				blnContinuousMode = true;
				btnUp3.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_continuous_a));
				
			}
			
		}
	};
	
	/**
	 * Selects every line and switches to SELECT so the selection buttons appear.
	 */
	private View.OnClickListener btnUp4Listener = new View.OnClickListener() {
		public void onClick (View v){
			
			DrawGrid.markAllLineAsSelected();
			appMode =APP_MODE.SELECT;
			updateButtonBar();
			
		}
	};

	/**
	 * Clears the line selection but stays in SELECT mode, so the bar shrinks to what is still
	 * selected.
	 */
	private View.OnClickListener btnUp5Listener = new View.OnClickListener() {
		public void onClick (View v){
			
			DrawGrid.markAllLineAsUnselected();
			appMode =APP_MODE.SELECT;
			updateButtonBar();
			
		}
	};

	/**
	 * Shown only when a single circle is selected, and hands that circle to
	 * DrawGrid.invertVectorLine.
	 */
	private View.OnClickListener btnUp6Listener = new View.OnClickListener() {
		public void onClick (View v){
			
			DrawGrid.invertVectorLine(DrawGrid.getSelectedLine());
			
		}
	};

	/**
	 * Sets a dimension for the selected line, either through DimensionActivity, whose result
	 * arrives in onActivityResult, or through a text dialog.
	 */
	private View.OnClickListener btnUp7Listener = new View.OnClickListener() {
		public void onClick (View v){
			
			if(inputWithWheel)
				wheelInputDimention();
			else
				inputDimention();

		}
	};

	/**
	 * updateButtonBar runs first, while appMode is still SELECT, so the selection buttons stay
	 * visible. The active icon is set afterwards because buttonBarAllGone resets btnUp8's icon.
	 * The next touch then drags the selection.
	 */
	private View.OnClickListener btnUp8Listener = new View.OnClickListener() {
		public void onClick (View v){
			
			updateButtonBar();
			appMode =APP_MODE.MOVE_SELECTION;
			btnUp8.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_moveselected_a));
			
		}
	};

	/**
	 * Opens the color list for the selection. With no lines selected it passes the first selected
	 * text's index, otherwise the first selected line's, to match how the dialog looks up the
	 * current color.
	 */
	private View.OnClickListener btnUp9Listener = new View.OnClickListener() {
		public void onClick (View v){
			
			changeColorDialogList(DrawGrid.countSelectedLine()==0 ? DrawGrid.getSelectedText() : DrawGrid.getSelectedLine());
			
		}
	};

	/**
	 * Deletes everything selected, then refreshes the bar in SELECT mode. If nothing is left
	 * selected, only select-all remains among the selection buttons.
	 */
	private View.OnClickListener btnUp10Listener = new View.OnClickListener() {
		public void onClick (View v){
			
			DrawGrid.deleteSelected();
			appMode =APP_MODE.SELECT;
			updateButtonBar();
			
		}
	};

	/**
	 * Arms TRIM_CIRCLE; the next released tap trims the one selected circle. It uses the same
	 * update-then-icon order as btnUp8.
	 */
	private View.OnClickListener btnUp11Listener = new View.OnClickListener() {
		public void onClick (View v){
			
			updateButtonBar();
			appMode =APP_MODE.TRIM_CIRCLE;
			btnUp11.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_arc_a));
			
		}
	};

	/**
	 * Arms ARC_3d_POINT and shows a hint. Every touch event that follows adds a curve point to the
	 * selected line until the finger is lifted.
	 */
	private View.OnClickListener btnUp12Listener = new View.OnClickListener() {
		public void onClick (View v){
			
			updateButtonBar();
			Toast.makeText(getApplicationContext(), R.string.strArc3dPoint, Toast.LENGTH_SHORT).show();
			appMode =APP_MODE.ARC_3d_POINT;
			btnUp12.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_curve_a));
			
		}
	};

	/**
	 * Duplicates the selected line and records a DUPLICATE_LINE undo entry. Then, like btnUp12, it
	 * arms ARC_3d_POINT for whatever line getSelectedLine returns afterwards.
	 */
	private View.OnClickListener btnUp13Listener = new View.OnClickListener() {
		public void onClick (View v){
			
			updateButtonBar();
			DrawGrid.duplicateLine(DrawGrid.getSelectedLine());
			DrawGrid.undoHistoryPush(UNDO.DUPLICATE_LINE);
			Toast.makeText(getApplicationContext(), R.string.strArc3dPoint, Toast.LENGTH_SHORT).show();
			appMode =APP_MODE.ARC_3d_POINT;
			btnUp13.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_multicurve_a));
			
		}
	};

	/**
	 * Arms TRIM_INTERSECTION. On release, the tapped line is trimmed against one or two selected
	 * lines (see cnvTouch).
	 */
	private View.OnClickListener btnUp14Listener = new View.OnClickListener() {
		public void onClick (View v){
			
			updateButtonBar();
			appMode =APP_MODE.TRIM_INTERSECTION;
			btnUp14.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_trimextend_a));
			
		}
	};
	
	/**
	 * Undoes one DrawGrid history step. The bar is refreshed because the selection may have
	 * changed.
	 */
	private View.OnClickListener btnUp15Listener = new View.OnClickListener() {
		public void onClick (View v){
			
			DrawGrid.undo();
			updateButtonBar();
			
		}
	};
	
	/**
	 * Pan toggle. Turning it off returns to ZOOM if the zoom toggle is still on, otherwise to
	 * appModePrev. Turning it on saves the current mode only when zoom is off; when zoom is on,
	 * appMode is ZOOM and appModePrev already holds the mode to return to.
	 */
	private View.OnClickListener btnUp16Listener = new View.OnClickListener() {
		public void onClick (View v){
			
			if(appModePrevPan) {
				
				appMode = appModePrevZoom ? APP_MODE.ZOOM : appModePrev;
				appModePrevPan = false;
				btnUp16.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_pan));
			
			} else {

				appModePrev = appModePrevZoom ? appModePrev : appMode;
				appModePrevPan = true;
				appMode =APP_MODE.PAN;
				btnUp16.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_pan_a));
				
			}
			
			updateButtonBar();
			
		}
	};

	/**
	 * Zoom toggle, the same as the pan toggle above with the roles of the two flags swapped.
	 */
	private View.OnClickListener btnUp17Listener = new View.OnClickListener() {
		public void onClick (View v){
			
			if(appModePrevZoom) {
				
				appMode = appModePrevPan ? APP_MODE.PAN : appModePrev;
				appModePrevZoom = false;
				btnUp17.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_zoom));
			
			} else {

				appModePrev = appModePrevPan ? appModePrev : appMode;
				appModePrevZoom = true;
				appMode =APP_MODE.ZOOM;
				btnUp17.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_zoom_a));
				
			}
			
			updateButtonBar();
			
		}
	};

	/**
	 * Opens the width chooser that restyles the selected lines. The options-menu pencil sets the
	 * width for new lines instead.
	 */
	private View.OnClickListener btnUp18Listener = new View.OnClickListener() {
		public void onClick (View v){
			
			changeLineWidthAlert();
			
		}
	};

	/**
	 * Flips the selection through flipSelectedLineAxis; true here, false for btnUp20. Both leave
	 * the app in SELECT mode.
	 */
	private View.OnClickListener btnUp19Listener = new View.OnClickListener() {
		public void onClick (View v){
			
			DrawGrid.flipSelectedLineAxis(true);
			appMode =APP_MODE.SELECT;
			updateButtonBar();
			
		}
	};

	private View.OnClickListener btnUp20Listener = new View.OnClickListener() {
		public void onClick (View v){
			
			DrawGrid.flipSelectedLineAxis(false);
			appMode =APP_MODE.SELECT;
			updateButtonBar();
			
		}
	};

	/**
	 * Text button with three roles. It leaves INSERT_TEXT back to DRAW, opens the edit dialog for
	 * the selected text in SELECT mode, or arms INSERT_TEXT from any other mode.
	 */
	private View.OnClickListener btnUp21Listener = new View.OnClickListener() {
		public void onClick (View v){

			if(appMode==APP_MODE.INSERT_TEXT) {

				appMode =APP_MODE.DRAW;
				btnUp21.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_text));

			} else if (appMode==APP_MODE.SELECT) {
				
				modifyTextDialog(DrawGrid.getSelectedText());
				
			} else {

				appMode =APP_MODE.INSERT_TEXT;
				btnUp21.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_text_a));
				
			}
			
			updateButtonBar();
			
		}
	};

	/**
	 * Copies the selected items with copySelectedItems, offset by 30 in x and -30 in y.
	 */
	private View.OnClickListener btnUp22Listener = new View.OnClickListener() {
		public void onClick (View v){
			
			DrawGrid.copySelectedItems(30,-30);
			updateButtonBar();
			
		}
	};
	
	/**
	 * The one touch handler for the canvas frame. The branch taken depends on appMode, and each
	 * branch converts screen coordinates to canvas units itself. Every path ends by refreshing the
	 * button bar and returns true, so Android keeps delivering the MOVE and UP events of the
	 * gesture.
	 */
	private View.OnTouchListener cnvTouch = new View.OnTouchListener() {			
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			if(appMode==APP_MODE.DRAW) {
				
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					// Outside continuous mode, or when no lines exist yet, the start is the
					// snapped touch point. Otherwise the start comes from getRelativeX/Y, wherever
					// the finger lands.
					if (!(blnContinuousMode && DrawGrid.countNonDeletedLines() != 0)) {
						
						startX = getXwithSnap(event);
						startY = getYwithSnap(event);

					} else {
											
						startX = DrawGrid.getRelativeX();
						startY = DrawGrid.getRelativeY();

					}

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					
					// Removes the preview left by the last MOVE, so the final line replaces it
					// instead of adding a second copy. deleteLastLineNoUndo keeps the preview out
					// of the undo history.
					if(touchCheck) {
						DrawGrid.deleteLastLineNoUndo();	
					}
					
					int stopX = getXwithSnap(event);
					int stopY = getYwithSnap(event);
					
					// A tap that snaps back to the start point draws nothing and pushes no undo
					// entry. A change in either coordinate is enough to draw.
					if((startX!=stopX)|(startY!=stopY)) {
						DrawGrid.insertLine(startX, startY, stopX, stopY, LINE_TYPE.LINE);
						DrawGrid.undoHistoryPush(UNDO.DRAW);
					}
					
					touchCheck = false;
					
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

					txtTitle.setText("x = "+DrawGrid.snapPoint((int)event.getX())+" y = "+DrawGrid.snapPoint((int)event.getY()));
					
					if(touchCheck) {
						DrawGrid.deleteLastLineNoUndo();	
					}
					
					int stopX = getXwithSnap(event);
					int stopY = getYwithSnap(event);
					
					// Preview line, not recorded for undo. touchCheck marks it for removal on the
					// next event.
					DrawGrid.insertLine(startX, startY, stopX, stopY, LINE_TYPE.LINE);

					touchCheck = true;
					
				}
				
			} else if(appMode==APP_MODE.CIRCLE) {
				
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					if (!(blnContinuousMode && DrawGrid.countNonDeletedLines() != 0)) {
						
						startX = getXwithSnap(event);
						startY = getYwithSnap(event);

					} else {
											
						startX = DrawGrid.getRelativeX();
						startY = DrawGrid.getRelativeY();

					}

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					
					if(touchCheck) {
						DrawGrid.deleteLastLineNoUndo();	
					}
					
					int stopX = getXwithSnap(event);
					int stopY = getYwithSnap(event);
					
					// The circle follows the same rule as a line: it is kept only if the snapped
					// end differs from the start in x or y. The start goes in as the first point
					// and the release point as the second.
					if((startX!=stopX)|(startY!=stopY)) {
						DrawGrid.insertLine(startX, startY, stopX, stopY, LINE_TYPE.CIRCLE);
						DrawGrid.undoHistoryPush(UNDO.DRAW);
					}
					
					touchCheck = false;
					
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

					// Shows the start point in canvas units next to the snapped screen point of
					// the finger.
					txtTitle.setText(
							"cx = "+startX+
							" cy = "+startY+
							" x = "+DrawGrid.snapPoint((int)event.getX())+
							" y = "+DrawGrid.snapPoint((int)event.getY()));
					
					if(touchCheck) {
						DrawGrid.deleteLastLineNoUndo();	
					}
					
					int stopX = getXwithSnap(event);
					int stopY = getYwithSnap(event);
					
					DrawGrid.insertLine(startX, startY, stopX, stopY, LINE_TYPE.CIRCLE);

					touchCheck = true;
					
				}
				
			} else if(appMode==APP_MODE.RECTANGLE) {
				
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					if (!(blnContinuousMode && DrawGrid.countNonDeletedLines() != 0)) {
						
						startX = getXwithSnap(event);
						startY = getYwithSnap(event);

					} else {
											
						startX = DrawGrid.getRelativeX();
						startY = DrawGrid.getRelativeY();

					}

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					
					// A rectangle preview is four lines, so four deletions remove it completely.
					// This count must match the number of insertLine calls in the MOVE branch.
					if(touchCheck) {
						DrawGrid.deleteLastLineNoUndo();	
						DrawGrid.deleteLastLineNoUndo();	
						DrawGrid.deleteLastLineNoUndo();	
						DrawGrid.deleteLastLineNoUndo();	
					}
					
					int stopX = getXwithSnap(event);
					int stopY = getYwithSnap(event);
					
					// Unlike lines and circles, a rectangle needs both coordinates to differ, so a
					// flat drag makes no shape. Example: start (10,10) and end (50,10) give
					// nothing; end (50,40) gives four sides.
					if((startX!=stopX)&(startY!=stopY)) {
						DrawGrid.insertLine(startX, startY, startX, stopY, LINE_TYPE.LINE);
						DrawGrid.insertLine(startX, startY, stopX, startY, LINE_TYPE.LINE);
						DrawGrid.insertLine(startX, stopY, stopX, stopY, LINE_TYPE.LINE);
						DrawGrid.insertLine(stopX, startY, stopX, stopY, LINE_TYPE.LINE);
						// Four DRAW entries are pushed, one for each side inserted above.
						DrawGrid.undoHistoryPush(UNDO.DRAW);
						DrawGrid.undoHistoryPush(UNDO.DRAW);
						DrawGrid.undoHistoryPush(UNDO.DRAW);
						DrawGrid.undoHistoryPush(UNDO.DRAW);
					}
					
					touchCheck = false;
					
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

					txtTitle.setText("x = "+DrawGrid.snapPoint((int)event.getX())+" y = "+DrawGrid.snapPoint((int)event.getY()));
					
					if(touchCheck) {
						DrawGrid.deleteLastLineNoUndo();	
						DrawGrid.deleteLastLineNoUndo();	
						DrawGrid.deleteLastLineNoUndo();	
						DrawGrid.deleteLastLineNoUndo();	
					}
					
					int stopX = getXwithSnap(event);
					int stopY = getYwithSnap(event);
					
					DrawGrid.insertLine(startX, startY, startX, stopY, LINE_TYPE.LINE);
					DrawGrid.insertLine(startX, stopY, stopX, stopY, LINE_TYPE.LINE);
					DrawGrid.insertLine(stopX, startY, stopX, stopY, LINE_TYPE.LINE);
					DrawGrid.insertLine(startX, startY, stopX, startY, LINE_TYPE.LINE);

					touchCheck = true;
					
				}
				
			} else if(appMode==APP_MODE.FREE_HAND) {
				
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					
					// Freehand ignores the grid: the points are converted without snapping.
					startX = getXwithoutSnap(event);
					startY = getYwithoutSnap(event);

				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					
					txtTitle.setText("x = "+(int)event.getX()+" y = "+(int)event.getY());
					
					int nowX = getXwithoutSnap(event);
					int nowY = getYwithoutSnap(event);

					// A segment is added only once the finger has moved more than
					// FREE_HAND_ACCURACY canvas units in x or y from the last stored point. That
					// end then becomes the next start, so a stroke is a chain of short lines, each
					// with its own undo entry.
					if((Math.abs(startX-nowX)>Constant.FREE_HAND_ACCURACY)|(Math.abs(startY-nowY)>Constant.FREE_HAND_ACCURACY)) {
						
						DrawGrid.insertLine(startX, startY, nowX, nowY, LINE_TYPE.FREEHAND);
						DrawGrid.undoHistoryPush(UNDO.DRAW);
						startX = nowX;
						startY = nowY;
											
					}
					
				}
				
			} else if(appMode==APP_MODE.TRIM) {
				
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					
					// Screen-to-canvas conversion without snapping: subtract the pan origin,
					// divide by zoom, add canvasSpace. Example: x 300, origin 100, zoom 2 and
					// canvasSpace 10 give (300-100)/2+10 = 110.
					startX = ((int)event.getX()-DrawGrid.getStartX())/DrawGrid.getZoomLevel()+DrawGrid.getCanvasSpace();
					startY = ((int)event.getY()-DrawGrid.getStartY())/DrawGrid.getZoomLevel()+DrawGrid.getCanvasSpace();
			
					// Picks the line nearest the touch and the point DrawGrid computes on it, then
					// passes that point to setCircleXY.
					selectedLine = DrawGrid.selectLine(startX, startY);
					intersectP = DrawGrid.calcIntersectionPoint(selectedLine, startX, startY);
					DrawGrid.setCircleXY(intersectP[0],intersectP[1]);
					
					txtTitle.setText(
							"x = "+(int)event.getX()+
							"s(x) = "+intersectP[0]+
							" y = "+(int)event.getY()+
							" s(y) = "+intersectP[1]);

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					
					txtTitle.setText(
							"x = "+(int)event.getX()+
							"s(x) = "+intersectP[0]+
							" y = "+(int)event.getY()+
							" s(y) = "+intersectP[1]+
							" line = "+selectedLine);
					
					// Trims the line picked on ACTION_DOWN at the stored point, with the release
					// position divided by zoom as the second pair of arguments. One TRIM undo
					// entry is recorded.
					DrawGrid.trimLine(selectedLine, intersectP, 
							(int)event.getX()/DrawGrid.getZoomLevel(), (int)event.getY()/DrawGrid.getZoomLevel());
					DrawGrid.undoHistoryPush(UNDO.TRIM);
					
				}
				
			} else if (appMode==APP_MODE.PAN) {
				
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					
					// Stores the offset between the grid-snapped finger and the pan origin.
					// Snapping uses a step of zoom times EKP_GRID_SIZE, so the origin moves in
					// whole screen grid cells.
					startX = DrawGrid.snapPoint((int)event.getX(),DrawGrid.getZoomLevel()*Constant.EKP_GRID_SIZE)+DrawGrid.getCanvasSpace()-DrawGrid.getStartX();
					startY = DrawGrid.snapPoint((int)event.getY(),DrawGrid.getZoomLevel()*Constant.EKP_GRID_SIZE)+DrawGrid.getCanvasSpace()-DrawGrid.getStartY();
					
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

					// Keeps that offset constant: the new origin is the snapped finger minus the
					// stored offset. Example: origin 100, snapped touch 200 and canvasSpace 10
					// give an offset of 110; moving to a snapped 260 sets the origin to 260+10-110
					// = 160, the same 60 the finger moved.
					DrawGrid.setStartX(DrawGrid.snapPoint((int)event.getX(),DrawGrid.getZoomLevel()*Constant.EKP_GRID_SIZE)+DrawGrid.getCanvasSpace()-startX); 
					DrawGrid.setStartY(DrawGrid.snapPoint((int)event.getY(),DrawGrid.getZoomLevel()*Constant.EKP_GRID_SIZE)+DrawGrid.getCanvasSpace()-startY);
					
				}
								
			} else if (appMode==APP_MODE.ZOOM) {
				
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					
					// In ZOOM mode startY is a raw screen Y, used only to measure how far the
					// finger has dragged vertically.
					startY = (int)event.getY();

					// The anchor is (touch + 3*canvasSpace)/4, snapped to a zoom*EKP_GRID_SIZE
					// step and then doubled. Example: x 400 with canvasSpace 10 gives 430/4,
					// truncated to 107, before snapping.
					snapedStartX = DrawGrid.snapPoint((int)((event.getX()+DrawGrid.getCanvasSpace()*3)/4) ,DrawGrid.getZoomLevel()*Constant.EKP_GRID_SIZE)*2;
					snapedStartY = DrawGrid.snapPoint((int)((event.getY()+DrawGrid.getCanvasSpace()*3)/4) ,DrawGrid.getZoomLevel()*Constant.EKP_GRID_SIZE)*2;
					
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					
					int stopY = (int)event.getY();
					
					// A zoom step fires only after a vertical drag of more than twice the grid
					// pixel size. startY is reset after each step, so a long drag can zoom several
					// times. Because gridPixel changes with the zoom, the distance needed changes
					// too.
					if(Math.abs(stopY-startY)>(DrawGrid.getGridPixel()*2)) {
						
						// Dragging up doubles the zoom while it is below 16. Zoom level, grid
						// pixel size and origin all double, and the origin is shifted back by
						// twice the anchor. Example: zoom 4 becomes 8, and the title shows 800%.
						if(startY>stopY) {

							if(DrawGrid.getZoomLevel()<16) {
								
								DrawGrid.setZoomLevel(DrawGrid.getZoomLevel()*2);
								DrawGrid.setGridPixel(DrawGrid.getGridPixel()*2);
								DrawGrid.setStartX(DrawGrid.getStartX()*2-snapedStartX*2);
								DrawGrid.setStartY(DrawGrid.getStartY()*2-snapedStartY*2);
								
								
							}
							
							startY = (int)event.getY();

						} else {
							
							// Dragging down halves the zoom while it is above 1. This reverses the
							// up step: the origin is halved and the anchor added back.
							if(DrawGrid.getZoomLevel()>1) {
								
								DrawGrid.setZoomLevel(DrawGrid.getZoomLevel()/2);
								DrawGrid.setGridPixel(DrawGrid.getGridPixel()/2);
								DrawGrid.setStartX(DrawGrid.getStartX()/2+snapedStartX);
								DrawGrid.setStartY(DrawGrid.getStartY()/2+snapedStartY);
								
							}

							startY = (int)event.getY();

						}

						txtTitle.setText("Zoom Level : "+DrawGrid.getZoomLevel()*100+"%");
						
					}
				}

			} else if (appMode == APP_MODE.MOVE_SELECTION) {
				
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
				
					// Stores the snapped finger position relative to the origin as the move
					// reference. moveSelection receives each later position in the same form.
					DrawGrid.setMoveX(DrawGrid.snapPoint((int)event.getX())+DrawGrid.getCanvasSpace()-DrawGrid.getStartX());
					DrawGrid.setMoveY(DrawGrid.snapPoint((int)event.getY())+DrawGrid.getCanvasSpace()-DrawGrid.getStartY());
								
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

					DrawGrid.moveSelection(DrawGrid.snapPoint((int)event.getX())+DrawGrid.getCanvasSpace()-DrawGrid.getStartX(), DrawGrid.snapPoint((int)event.getY())+DrawGrid.getCanvasSpace()-DrawGrid.getStartY());
					
				} else if (event.getAction() == MotionEvent.ACTION_UP) {

					// A move is one drag. Release returns to SELECT so the bar shows the selection
					// buttons again.
					appMode=APP_MODE.SELECT;
					
				}
				
			} else if (appMode == APP_MODE.SELECT) {
				
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					startX = ((int)event.getX()-DrawGrid.getStartX())/DrawGrid.getZoomLevel()+DrawGrid.getCanvasSpace(); 
					startY = ((int)event.getY()-DrawGrid.getStartY())/DrawGrid.getZoomLevel()+DrawGrid.getCanvasSpace();
							
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					
					int stopX = ((int)event.getX()-DrawGrid.getStartX())/DrawGrid.getZoomLevel()+DrawGrid.getCanvasSpace(); 
					int stopY = ((int)event.getY()-DrawGrid.getStartY())/DrawGrid.getZoomLevel()+DrawGrid.getCanvasSpace();
					
					// A release within 2*canvasSpace of the press in both axes counts as a tap and
					// selects one item; a larger drag selects everything inside the rectangle.
					// Example: canvasSpace 10 makes any drag under 20 canvas units in both
					// directions a tap.
					if(Math.abs(startX-stopX)<DrawGrid.getCanvasSpace()*2&Math.abs(startY-stopY)<DrawGrid.getCanvasSpace()*2) {
						
						int minLine = DrawGrid.selectLine(startX,startY);
						int minText = DrawGrid.selectText(startX,startY);
						
						// Of the nearest line and the nearest text, the one closer to the tap is
						// selected. On equal distance the text wins, because the comparison is
						// strict.
						if(DrawGrid.calculateLineToPointDistance(minLine,startX,startY)
								< DrawGrid.calculateRelativeLineToPointDistance(DrawGrid.textArray,minText,startX,startY)) {
							DrawGrid.markLineAsSelected(DrawGrid.selectLine(startX,startY));
						} else {
							DrawGrid.markTextAsSelected(DrawGrid.selectText(startX,startY));
						}
						
					} else {
					
						DrawGrid.markLineInArea(startX,startY,stopX,stopY);
						DrawGrid.markTextInArea(startX,startY,stopX,stopY);
						
					}
					
					// A SELECT undo entry is pushed after every tap or area selection, so
					// selection changes go into the same undo history as drawing.
					DrawGrid.undoHistoryPush(UNDO.SELECT);
					updateButtonBar();

				}
				
			} else if(appMode==APP_MODE.SELECT_TEXT) {

				if (event.getAction() == MotionEvent.ACTION_UP) {
					
					// SELECT_TEXT passes raw screen coordinates to selectText and opens the edit
					// dialog for the text it returns.
					modifyTextDialog(DrawGrid.selectText((int)event.getX(),(int)event.getY()));
				
				}

			} else if (appMode==APP_MODE.INSERT_TEXT) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					
					startX = ((int)event.getX()-DrawGrid.getStartX())/DrawGrid.getZoomLevel()+DrawGrid.getCanvasSpace(); 
					startY = ((int)event.getY()-DrawGrid.getStartY())/DrawGrid.getZoomLevel()+DrawGrid.getCanvasSpace();
							
				} else if (event.getAction() == MotionEvent.ACTION_UP) {

					int stopX = ((int)event.getX()-DrawGrid.getStartX())/DrawGrid.getZoomLevel()+DrawGrid.getCanvasSpace(); 
					int stopY = ((int)event.getY()-DrawGrid.getStartY())/DrawGrid.getZoomLevel()+DrawGrid.getCanvasSpace();
					
					// Both corners go to insertTextDialog, which places the text at the press
					// point or between press and release, depending on the size of the drag.
					insertTextDialog(startX, startY,stopX,stopY);
					updateButtonBar();

				}
				
			} else if(appMode==APP_MODE.DIM_LEICA) {
				
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// In this mode a release selects exactly the nearest line and clears any other
					// selection. The dimension button, shown only for one selected line, then
					// applies to it, and incoming measurements have a single target.
					startX = ((int)event.getX()-DrawGrid.getStartX())/DrawGrid.getZoomLevel()+DrawGrid.getCanvasSpace(); 
					startY = ((int)event.getY()-DrawGrid.getStartY())/DrawGrid.getZoomLevel()+DrawGrid.getCanvasSpace();
					DrawGrid.markAllLineAsUnselected();
					DrawGrid.markLineAsSelected(DrawGrid.selectLine(startX,startY));
					updateButtonBar();

				}
				
			} else if (appMode==APP_MODE.ARC_3d_POINT) {

				// Runs for every action, including DOWN and each MOVE, so insertLinePoint is
				// called again and again while the finger is down; release ends the mode.
				startX = ((int)event.getX()-DrawGrid.getStartX())/DrawGrid.getZoomLevel()+DrawGrid.getCanvasSpace(); 
				startY = ((int)event.getY()-DrawGrid.getStartY())/DrawGrid.getZoomLevel()+DrawGrid.getCanvasSpace();

				DrawGrid.insertLinePoint(startX,startY,DrawGrid.getSelectedLine(),LINE_TYPE.CURVE,true);
				
				if (event.getAction()==MotionEvent.ACTION_UP) {

					appMode=APP_MODE.SELECT;
					updateButtonBar();
					
				}

			} else if (appMode==APP_MODE.TRIM_INTERSECTION) {

				if (event.getAction() == MotionEvent.ACTION_UP) {
					
					startX = ((int)event.getX()-DrawGrid.getStartX())/DrawGrid.getZoomLevel()+DrawGrid.getCanvasSpace(); 
					startY = ((int)event.getY()-DrawGrid.getStartY())/DrawGrid.getZoomLevel()+DrawGrid.getCanvasSpace();
					
					// Depends on how many lines are selected. None gives a hint. One is trimmed by
					// the tapped line, with a TRIM undo entry. Two are passed with the tapped line
					// to trimLineByTwoLines. More than two give another hint. Every case ends in
					// SELECT.
					switch(DrawGrid.countSelectedLine()) {
					case 0:
						Toast.makeText(getApplicationContext(), R.string.strTrimNotSelected, Toast.LENGTH_SHORT).show();
						break;
					case 1:
						core.trimLineByLine(getApplicationContext(), DrawGrid.getSelectedLine(),
								DrawGrid.selectLine(startX, startY),startX, startY);
						DrawGrid.undoHistoryPush(UNDO.TRIM);
						break;
					case 2:
						core.trimLineByTwoLines(getApplicationContext(), DrawGrid.getSelectedLine(),DrawGrid.getSelectedLine(2),DrawGrid.selectLine(startX, startY));
						break;
					default:
						Toast.makeText(getApplicationContext(), R.string.strTrimSelectedMoreThanTwo, Toast.LENGTH_SHORT).show();
					}
					
					appMode=APP_MODE.SELECT;
					
				}

			} else if (appMode==APP_MODE.TRIM_CIRCLE) {

				if (event.getAction() == MotionEvent.ACTION_UP) {
					
					startX = (int)event.getX(); 
					startY = (int)event.getY();

					// Exactly one selected line is trimmed by trimCircle at the release point.
					// Zero or several selected lines give the same hint and change nothing.
					switch(DrawGrid.countSelectedLine()) {
					case 0:
						Toast.makeText(getApplicationContext(), R.string.strSelectOnlyOneLine, Toast.LENGTH_SHORT).show();
						break;
					case 1:
						DrawGrid.trimCircle(DrawGrid.getSelectedLine(), startX, startY);
						break;
					default:
						Toast.makeText(getApplicationContext(), R.string.strSelectOnlyOneLine, Toast.LENGTH_SHORT).show();						
					}
					
					appMode=APP_MODE.SELECT;
					
				}

			}
			
			updateButtonBar();
			
			return true;
			
		}
	};
	
	/**
	 * Chooses the default color for new lines. items and values are parallel arrays, with Custom
	 * as an extra last item. A current color found in values preselects its item, otherwise Custom
	 * is preselected, and picking Custom opens the color picker instead of setting a value.
	 */
	private void changeColorDialogList() {
		int[] values;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    CharSequence[] items = "White:Red:Green:Blue:Magenta:Orange:Custom".split(":");

		values = new int[] { 
			0xFFFFFFFF, 
			0xFFFF0000, 
			0xFF00FF00, 
			0xFF0000FF, 
			0xFFFF00FF, 
			0xFFFF7F00 };

		builder.setTitle(R.string.strSelectLineColor);
		
		builder.setSingleChoiceItems(items, 
				(getItemIndexFromArray(values, DrawGrid.getlineColor())<0 ? items.length-1 : getItemIndexFromArray(values, DrawGrid.getlineColor())),
				new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	// Custom sits at index items.length-1, which equals values.length, so every other
		    	// index is valid in values.
		    	if(item==items.length-1)
		    		changeColorDialog();
		    	else
		    		DrawGrid.setlineColor(values[item]);
		        dialog.dismiss();
		    }
		});
		
		AlertDialog alert = builder.create();
		alert.show();

	}
	
	/**
	 * Uses the same palette, but applies the choice to every selected item through
	 * changeSelectedItemsColor. The preselected entry comes from the text color when no lines are
	 * selected and from the line color otherwise, so selectedLine must be a text index or a line
	 * index to match.
	 */
	private void changeColorDialogList(final int selectedLine) {
		int[] values;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    CharSequence[] items = "White:Red:Green:Blue:Magenta:Orange:Custom".split(":");

		values = new int[] { 
			0xFFFFFFFF, 
			0xFFFF0000, 
			0xFF00FF00, 
			0xFF0000FF, 
			0xFFFF00FF, 
			0xFFFF7F00 };

		builder.setTitle(R.string.strSelectLineColor);
		
		builder.setSingleChoiceItems(items, 
				(getItemIndexFromArray(values, DrawGrid.countSelectedLine()==0 ? DrawGrid.getSelectedTextColor(selectedLine) : DrawGrid.getSelectedLineColor(selectedLine))<0 
						? items.length-1 : 
						getItemIndexFromArray(values, DrawGrid.countSelectedLine()==0 ? DrawGrid.getSelectedTextColor(selectedLine) : DrawGrid.getSelectedLineColor(selectedLine))),
				new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	if(item==items.length-1)
		    		changeColorDialog(selectedLine);
		    	else {
			    	DrawGrid.changeSelectedItemsColor(values[item]);		    		
					appMode=APP_MODE.SELECT;
					updateButtonBar();
		    	}
		        dialog.dismiss();
		    }
		});
		
		AlertDialog alert = builder.create();
		alert.show();

	}
	
	/**
	 * Free color picker with an alpha slider for the default line color; Cancel leaves it
	 * unchanged.
	 */
	private void changeColorDialog() {
		final ColorPickerDialog d = new ColorPickerDialog(
				this,
				DrawGrid.getlineColor());
		d.setAlphaSliderVisible(true);
		d.setButton(getString(R.string.strOk), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
	    		DrawGrid.setlineColor(d.getColor());
			}
		});
		d.setButton2(getString(R.string.strCancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {}
		});
		d.show();
	}
	
	/**
	 * Free color picker for the selection, starting from the given line's color. OK recolors all
	 * selected items and returns to SELECT.
	 */
	private void changeColorDialog(final int selectedLine) {
		final ColorPickerDialog d = new ColorPickerDialog(
				this,
				DrawGrid.getSelectedLineColor(selectedLine));
		d.setAlphaSliderVisible(true);
		d.setButton(getString(R.string.strOk), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
	    		DrawGrid.changeSelectedItemsColor(d.getColor());		    		
				appMode=APP_MODE.SELECT;
				updateButtonBar();
			}
		});
		d.setButton2(getString(R.string.strCancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {}
		});
		d.show();
	}
	
	/**
	 * Asks for a name for the internal save and cleans it first. Dots become dashes, and line
	 * breaks and the characters | \ ? * < " : > + [ ] / are removed. Example: plan.v2/a? becomes
	 * plan-v2a.
	 */
	private void insertInternalFileName(){
		final EditText input = new EditText(this);
		new AlertDialog.Builder(this) 
		    .setTitle(R.string.strSaveAsTitle) 
		    .setMessage(R.string.strSaveAsMessage) 
		    .setView(input) 
		    .setPositiveButton(getString(R.string.strOk), new DialogInterface.OnClickListener() { 
		        public void onClick(DialogInterface dialog, int whichButton) { 
		        	String internalName = input.getText().toString()
		        			.replace(".","-")
		        			.replace("\n", "")
		        			.replace("\r", "")
		        			.replace("|", "")
		        			.replace("\\", "")
		        			.replace("?", "")
		        			.replace("*", "")
		        			.replace("<", "")
		        			.replace("\"", "")
		        			.replace(":", "")
		        			.replace(">", "")
		        			.replace("+", "")
		        			.replace("[", "")
		        			.replace("]", "")
		        			.replace("/", "");
		        	
		        	// If a file of that name already exists in app-private storage, the overwrite
		        	// prompt opens. Otherwise core.saveSettings writes at once.
		        	if (getApplicationContext().getFileStreamPath(internalName).exists()) {
		        	    internalFileOverwrite(internalName);
		        	} else {
		        		core.saveSettings(internalName, getApplicationContext());
		        	}
		        }
		    })
		    .setNegativeButton(getString(R.string.strCancel), new DialogInterface.OnClickListener() { 
		        public void onClick(DialogInterface dialog, int whichButton) {

		        }
		    }).show();
	}
	
	/**
	 * Confirmation that cannot be dismissed by back: Yes saves over the file, and No reopens the
	 * name prompt so another name can be entered.
	 */
	private void internalFileOverwrite(final String internalName) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(internalName+" "+getString(R.string.strConfirmOverwrite))
		       .setCancelable(false)
		       .setPositiveButton(R.string.strYes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
			        		core.saveSettings(internalName, getApplicationContext());
						}
					})
		       .setNegativeButton(R.string.strNo,
		        	new DialogInterface.OnClickListener() {
		        		public void onClick(DialogInterface dialog, int id) {
		             	   insertInternalFileName();
		        			dialog.cancel();
		        		}
		        	});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Name prompt for external DAT or SVG export. Dots become dashes, and fileType is passed on to
	 * SaveASCII.setFilename by the chosen writer.
	 */
	private void insertFileName(final String fileType){
		final EditText input = new EditText(this);
		new AlertDialog.Builder(this)
		.setTitle(R.string.strSaveAsTitle)
		.setMessage(R.string.strSaveAsMessage)
		.setView(input)
		.setPositiveButton(getString(R.string.strOk), new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int whichButton) { 
        		if(fileType=="svg")
        			saveSVG(input.getText().toString().replace(".","-"), fileType);
        		else if(fileType=="dat")
        			saveDAT(input.getText().toString().replace(".","-"), fileType);
		     }
		})
		.setNegativeButton(getString(R.string.strCancel), new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int whichButton) {}
		}).show();
	}
	
	/**
	 * Rounds the selected line's current dimension to the nearest 10 before handing it to
	 * DimensionActivity. Example: 1234 becomes 1230, and 1235 becomes 1240 because Math.round
	 * rounds halves up. The result comes back through onActivityResult under
	 * REQUEST_DIMENSION_VALUE.
	 */
	private void wheelInputDimention() {
		final Intent wheelIntent = new Intent(this, DimensionActivity.class);
		wheelIntent.putExtra("DimValue",
				(int)Math.round(
						DrawGrid.getLineDimension(DrawGrid.getSelectedLine())/10.0)*10);
		wheelIntent.putExtra("viewDimLayerMeasured", DrawGrid.getVisibleMeasuredDimension());
		wheelIntent.putExtra("viewDimLayerUnmeasured", DrawGrid.getVisibleUnmeasuredDimension());
		startActivityForResult(wheelIntent, REQUEST_DIMENSION_VALUE);
	}
	
	/**
	 * Text-dialog alternative to the wheel. The entered text is parsed as an integer and set as
	 * the selected line's dimension.
	 */
	private void inputDimention() {
		final EditText input = new EditText(this);
		new AlertDialog.Builder(this)
		.setTitle(R.string.strInputDimensionTitle)
		.setMessage(R.string.strInputDimensionMessage)
		.setView(input)
		.setPositiveButton(getString(R.string.strOk), new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int whichButton) { 
				DrawGrid.changeLineDimension(
						DrawGrid.getSelectedLine(), 
						Integer.parseInt(input.getText().toString()));
			}
		})
		.setNegativeButton(getString(R.string.strCancel), new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int whichButton) {}
		}).show();
	}
	
	/**
	 * Without an internal name, the user is asked for one, with an overwrite check; with a name,
	 * the drawing is saved under it directly. Save As clears the name first to force the prompt.
	 */
	private void saveToFileInternal(){
    	if(DrawGrid.getInternalName()==null) {
    		insertInternalFileName();
    	} else {
    		core.saveSettings(DrawGrid.getInternalName(), getApplicationContext());
    	}
	}
	
	/**
	 * Saves as DAT or SVG under the name SaveASCII remembers, asking for one when none is set.
	 */
	private void saveToFile(final String fileType) {
    	if(fileType=="dat") {
        	if(SaveASCII.getFilename()==null) {
        		insertFileName("dat");
        	} else {
        		saveDAT(SaveASCII.getFilename(), fileType);		    		
        	}
    	} else if(fileType=="svg") {
        	if(SaveASCII.getFilename()==null) {
        		insertFileName("svg");
        	} else {
            	saveSVG(SaveASCII.getFilename(), fileType);
        	}
    	}
	}
		
	/**
	 * Writes the SVG in a fixed order: set the name, open the file, XML and DOCTYPE header, svg
	 * element with size and viewBox, description, DrawGrid's elements, closing tag, close.
	 * DrawGrid.writeSVG must run between the open and the close.
	 */
	private void saveSVG(String filename, String fileType) {
		
		int dimension[] = DrawGrid.calcSVGDimension();
		
		SaveASCII.setFilename(filename, fileType);
		SaveASCII.openFile();
		SaveASCII.writeToFile("<?xml version=\"1.0\" standalone=\"no\"?>");
		SaveASCII.writeToFile("<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.1//EN\" ");
		SaveASCII.writeToFile("  \"http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd\">");
		// The size comes from the bounds calcSVGDimension returns, with indices 0 and 2 horizontal
		// and 1 and 3 vertical. Example: bounds -50 and 430 give a width of floor(480/100)*2 = 8cm
		// and a viewBox width of |-50|+|430| = 480.
		SaveASCII.writeToFile("  <svg width=\""+(int)(Math.floor((dimension[2]-dimension[0])/100))*2+
		"cm\" height=\""+(int)(Math.floor((dimension[3]-dimension[1])/100))*2+
		"cm\" viewBox=\""+dimension[0]+" "+dimension[1]+
		" "+(Math.abs(dimension[0])+Math.abs(dimension[2]))+
		" "+(Math.abs(dimension[1])+Math.abs(dimension[3]))+
		"\"");
		SaveASCII.writeToFile("     xmlns=\"http://www.w3.org/2000/svg\" version=\"1.1\">");
		SaveASCII.writeToFile("  <desc>Draw! for android - planmaker.example</desc>");
		DrawGrid.writeSVG();
		SaveASCII.writeToFile("</svg>");
		SaveASCII.closeFile();

		Toast.makeText(getApplicationContext(), "File "+filename+"."+fileType+" saved!",
				Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * DAT save. The undo history is cleared before writing, so after a save there is nothing to
	 * undo.
	 */
	private void saveDAT(String filename, String fileType) {
		
		SaveASCII.setFilename(filename, fileType);
		SaveASCII.openFile();
		DrawGrid.clearUndoHistory();
		DrawGrid.writeDAT();
		SaveASCII.closeFile();

		Toast.makeText(getApplicationContext(), "File "+filename+"."+fileType+" saved!",
				Toast.LENGTH_SHORT).show();
		
	}

	/**
	 * Resets the bar: hides every contextual button and restores the inactive icons of the buttons
	 * that show an active state, leaving undo visible. btnUp0, btnUp16 and btnUp17 are not touched
	 * here, so they keep their visibility in every mode.
	 */
	private void buttonBarAllGone() {

		btnUp1.setVisibility(View.GONE);
		btnUp2.setVisibility(View.GONE);
		btnUp23.setVisibility(View.GONE);
		btnUp3.setVisibility(View.GONE);
		btnUp4.setVisibility(View.GONE);
		btnUp5.setVisibility(View.GONE);
		btnUp6.setVisibility(View.GONE);
		btnUp7.setVisibility(View.GONE);
		btnUp8.setVisibility(View.GONE);
		btnUp8.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_moveselected));
		btnUp9.setVisibility(View.GONE);
		btnUp10.setVisibility(View.GONE);
		btnUp11.setVisibility(View.GONE);
		btnUp11.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_arc));
		btnUp12.setVisibility(View.GONE);
		btnUp12.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_curve));
		btnUp13.setVisibility(View.GONE);
		btnUp13.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_multicurve));
		btnUp14.setVisibility(View.GONE);
		btnUp14.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_trimextend));
		btnUp15.setVisibility(View.VISIBLE);
		btnUp18.setVisibility(View.GONE);
		btnUp19.setVisibility(View.GONE);
		btnUp20.setVisibility(View.GONE);
		btnUp21.setVisibility(View.GONE);
		btnUp22.setVisibility(View.GONE);
		btnUp23.setVisibility(View.GONE);
		btnUp24.setVisibility(View.GONE);
		btnUp25.setVisibility(View.GONE);
		btnUp26.setVisibility(View.GONE);
		
	}
	
	/**
	 * Rebuilds the bar from scratch on every call, so it can run after any change. Only the
	 * buttons that match appMode and the current selection are shown again. Modes without a
	 * branch, such as PAN, ZOOM or MOVE_SELECTION, leave only btnUp0, btnUp16, btnUp17 and undo.
	 */
	private void updateButtonBar() {

		buttonBarAllGone();
		
		if (appMode == APP_MODE.DRAW) {
			
			btnUp0.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_selectmode));
			btnUp1.setVisibility(View.VISIBLE);
			btnUp1.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_freehand));
			btnUp2.setVisibility(View.VISIBLE);
			btnUp2.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_circle));
			btnUp23.setVisibility(View.VISIBLE);
			btnUp23.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_rectangle));
			btnUp3.setVisibility(View.VISIBLE);
			btnUp21.setVisibility(View.VISIBLE);
					
		} else if (appMode == APP_MODE.CIRCLE || appMode == APP_MODE.RECTANGLE) {
			
			btnUp0.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_selectmode));
			btnUp1.setVisibility(View.VISIBLE);
			btnUp1.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_straightline));
			btnUp2.setVisibility(View.VISIBLE);
			btnUp23.setVisibility(View.VISIBLE);
			btnUp3.setVisibility(View.VISIBLE);
			btnUp21.setVisibility(View.VISIBLE);

		} else if (appMode==APP_MODE.DIM_LEICA) {

			// While measuring, the undo button is hidden, and the dimension button is the only
			// extra button, shown only with exactly one selected line.
			btnUp0.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_drawmode));
			
			if(DrawGrid.countSelectedLine()==1) {
				btnUp7.setVisibility(View.VISIBLE);						
			}
			
			btnUp15.setVisibility(View.GONE);
			
		} else if (appMode==APP_MODE.FREE_HAND) {

			btnUp0.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_selectmode));
			btnUp1.setVisibility(View.VISIBLE);
			btnUp1.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_straightline));
			btnUp21.setVisibility(View.VISIBLE);
			
		} else if (appMode==APP_MODE.SELECT) {

			btnUp0.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_drawmode));
			btnUp4.setVisibility(View.VISIBLE);

			// The text-edit button appears only for a single selected text with no lines, since
			// modifyTextDialog edits one text.
			if(DrawGrid.countSelectedText()==1&&DrawGrid.countSelectedLine()==0) {
				btnUp21.setVisibility(View.VISIBLE);
			}
			
			if(DrawGrid.countSelectedLine()>0||DrawGrid.countSelectedText()>0) {
				
				btnUp5.setVisibility(View.VISIBLE);
	
				// The tools for exactly one line depend on its type. Circles get btnUp6. Straight
				// lines get the two curve tools, plus trim/extend when another straight line
				// exists. Curves get the curve tools. Every single line gets the dimension button.
				if(DrawGrid.countSelectedLine()==1&&DrawGrid.countSelectedText()==0) {
					if(DrawGrid.getLineType(DrawGrid.getSelectedLine())==LINE_TYPE.CIRCLE) {
							btnUp6.setVisibility(View.VISIBLE);
					} else if(DrawGrid.getLineType(DrawGrid.getSelectedLine())==LINE_TYPE.LINE) {
						btnUp12.setVisibility(View.VISIBLE);						
						btnUp13.setVisibility(View.VISIBLE);
						if(DrawGrid.countNonDeletedLines(LINE_TYPE.LINE)>1){						
							btnUp14.setVisibility(View.VISIBLE);
						}
					} else if(DrawGrid.getLineType(DrawGrid.getSelectedLine())==LINE_TYPE.CURVE) {
						btnUp12.setVisibility(View.VISIBLE);						
						btnUp13.setVisibility(View.VISIBLE);						
					}
		
					btnUp7.setVisibility(View.VISIBLE);
					
				} else if(DrawGrid.countSelectedLine()==2) {

					if(DrawGrid.getLineType(DrawGrid.getSelectedLine())==LINE_TYPE.LINE &&
						DrawGrid.getLineType(DrawGrid.getSelectedLine(2))==LINE_TYPE.LINE &&
						DrawGrid.countNonDeletedLines(LINE_TYPE.LINE)>2 && DrawGrid.countSelectedText()==0)						
					btnUp14.setVisibility(View.VISIBLE);
					
				}
				
				btnUp8.setVisibility(View.VISIBLE);
				btnUp9.setVisibility(View.VISIBLE);

				// Line width is offered only when no text is selected.
				if(DrawGrid.countSelectedText()==0) {
					btnUp18.setVisibility(View.VISIBLE);
				}
				
				btnUp19.setVisibility(View.VISIBLE);
				btnUp20.setVisibility(View.VISIBLE);
				btnUp10.setVisibility(View.VISIBLE);
				btnUp22.setVisibility(View.VISIBLE);

				// The rotation buttons are hidden when the whole selection is a single circle.
				if(!(DrawGrid.countSelectedLine()==1&&
					DrawGrid.countSelectedText()==0&&
					DrawGrid.getLineType(DrawGrid.getSelectedLine())==LINE_TYPE.CIRCLE)) {
					btnUp25.setVisibility(View.VISIBLE);
					btnUp26.setVisibility(View.VISIBLE);
				}
				
			}

			// The text-size button appears only when texts, and no lines, are selected; the empty
			// branch covers every other case.
			if(!(DrawGrid.countSelectedLine()==0&DrawGrid.countSelectedText()>0)) {

			} else {
				btnUp24.setVisibility(View.VISIBLE);			
			}
			
		} else if(appMode==APP_MODE.SELECT_TEXT) {
			
			btnUp21.setVisibility(View.VISIBLE);
			if(DrawGrid.countSelectedText()>0) {

				btnUp5.setVisibility(View.VISIBLE);
				btnUp8.setVisibility(View.VISIBLE);

			}
			
		}
		
	}
	
	/**
	 * Applies the width to each selected line in turn. The loop ends only when countSelectedLine
	 * reaches zero, so it relies on changeLineSize taking the line out of the selection.
	 */
	private void changeLineWidth(int width) {
		
		while(DrawGrid.countSelectedLine()>0) {
			DrawGrid.changeLineSize(DrawGrid.getSelectedLine(), width);
		
			appMode=APP_MODE.SELECT;
			updateButtonBar();
		}
		
	}
	
	/**
	 * Same pattern for text size. It relies on changeTextSize deselecting each text so the loop
	 * ends, then refreshes the bar once.
	 */
	private void changeTextSize(int size) {
		
		while(DrawGrid.countSelectedText()>0) {
			DrawGrid.changeTextSize(DrawGrid.getSelectedText(), size);
		}
		
		appMode=APP_MODE.SELECT;
		updateButtonBar();
		
	}
	
	/**
	 * Width chooser for the selected lines. Labels and values are parallel arrays: the three named
	 * styles carry -2, -1 and 0, and each pixel label carries its pixel count. The width of the
	 * first selected line is preselected; if it is not in the list, the index is -1 and no item is
	 * checked.
	 */
	private void changeLineWidthAlert() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

	    int[] values; 
	    
		CharSequence[] items = "Dashed Line:Axial Line:Hair Line:2px:3px:4px:5px:8px:10px:18px:20px".split(":");

		values = new int[] { 
				-2,
				-1,
				0,
				2,
				3,
				4,
				5,
				8,
				10,
				18,
				20 
		};

		builder.setTitle(R.string.strSelectPencil);
		
		builder.setSingleChoiceItems(items, 
				getItemIndexFromArray(values,
						DrawGrid.getLineSize(DrawGrid.getSelectedLine())),
				new DialogInterface.OnClickListener() {
			
		    public void onClick(DialogInterface dialog, int item) {
				
				changeLineWidth(values[item]);
				
		        dialog.dismiss();
		    }
		});
		
		AlertDialog alert = builder.create();
		alert.show();
		
    }

	/**
	 * Text-size chooser with the same parallel-array pattern. It preselects the size of the first
	 * selected text and applies the choice to all selected texts.
	 */
	private void changeTextSizeAlert() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

	    int[] values; 
	    
		CharSequence[] items = "10px:12px:14px:16px:20px:30px".split(":");

		values = new int[] { 
				10,
				12,
				14,
				16,
				20,
				30 
		};

		builder.setTitle(R.string.strSelectPencil);
		
		builder.setSingleChoiceItems(items, 
				getItemIndexFromArray(values,
						DrawGrid.getTextSize(DrawGrid.getSelectedText())),
				new DialogInterface.OnClickListener() {
			
		    public void onClick(DialogInterface dialog, int item) {
				
				changeTextSize(values[item]);
				
		        dialog.dismiss();
		    }
		});
		
		AlertDialog alert = builder.create();
		alert.show();
		
    }

	/**
	 * Screen-to-canvas conversion for drawing: snap the screen X to the grid, remove the pan
	 * origin, divide by zoom with integer division, and add canvasSpace. Example: snapped x 120,
	 * origin 20, zoom 2 and canvasSpace 10 give (120-20)/2+10 = 60.
	 */
	private static int getXwithSnap(MotionEvent event) {
		return ((DrawGrid.snapPoint((int) event
				.getX()) - DrawGrid.getStartX()) / DrawGrid
				.getZoomLevel()) + DrawGrid.getCanvasSpace();
	}

	/**
	 * Y counterpart of getXwithSnap, using the vertical origin.
	 */
	private static int getYwithSnap(MotionEvent event) {
		return ((DrawGrid.snapPoint((int) event
				.getY()) - DrawGrid.getStartY()) / DrawGrid
				.getZoomLevel()) + DrawGrid.getCanvasSpace();
	}

	/**
	 * Same conversion without grid snapping, used for freehand strokes.
	 */
	private static int getXwithoutSnap(MotionEvent event) {
		return ((int) event
				.getX() - DrawGrid.getStartX()) / DrawGrid
				.getZoomLevel() + DrawGrid.getCanvasSpace();
	}

	private static int getYwithoutSnap(MotionEvent event) {
		return ((int) event
				.getY() - DrawGrid.getStartY()) / DrawGrid
				.getZoomLevel() + DrawGrid.getCanvasSpace();
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		// The canvas view is added to the frame and the listener is set on the frame, so touches
		// on the drawing reach cnvTouch.
		mCustomDrawableView = new DrawGrid(this);
		
		FrameLayout myCanvas = findViewById(R.id.frmCanvas);
		myCanvas.addView(mCustomDrawableView);
		myCanvas.setOnTouchListener(cnvTouch);
		
		txtTitle = findViewById(R.id.txtTitle);
		txtTitle.setText("");
		
		txtMode = findViewById(R.id.txtMode);
		txtMode.setText(R.string.strModeDraw);

		btnUp0 = findViewById(R.id.btnUp0);
		btnUp0.setOnClickListener(btnUp0Listener);
		btnUp1 = findViewById(R.id.btnUp1);
		btnUp1.setOnClickListener(btnUp1Listener);
		btnUp2 = findViewById(R.id.btnUp2);
		btnUp2.setOnClickListener(btnUp2Listener);
		btnUp3 = findViewById(R.id.btnUp3);
		btnUp3.setOnClickListener(btnUp3Listener);
		btnUp4 = findViewById(R.id.btnUp4);
		btnUp4.setOnClickListener(btnUp4Listener);
		btnUp5 = findViewById(R.id.btnUp5);
		btnUp5.setOnClickListener(btnUp5Listener);
		btnUp6 = findViewById(R.id.btnUp6);
		btnUp6.setOnClickListener(btnUp6Listener);
		btnUp7 = findViewById(R.id.btnUp7);
		btnUp7.setOnClickListener(btnUp7Listener);
		btnUp8 = findViewById(R.id.btnUp8);
		btnUp8.setOnClickListener(btnUp8Listener);
		btnUp9 = findViewById(R.id.btnUp9);
		btnUp9.setOnClickListener(btnUp9Listener);
		btnUp10 = findViewById(R.id.btnUp10);
		btnUp10.setOnClickListener(btnUp10Listener);
		btnUp11 = findViewById(R.id.btnUp11);
		btnUp11.setOnClickListener(btnUp11Listener);
		btnUp12 = findViewById(R.id.btnUp12);
		btnUp12.setOnClickListener(btnUp12Listener);
		btnUp13 = findViewById(R.id.btnUp13);
		btnUp13.setOnClickListener(btnUp13Listener);
		btnUp14 = findViewById(R.id.btnUp14);
		btnUp14.setOnClickListener(btnUp14Listener);
		btnUp15 = findViewById(R.id.btnUp15);
		btnUp15.setOnClickListener(btnUp15Listener);
		btnUp16 = findViewById(R.id.btnUp16);
		btnUp16.setOnClickListener(btnUp16Listener);
		btnUp17 = findViewById(R.id.btnUp17);
		btnUp17.setOnClickListener(btnUp17Listener);
		btnUp18 = findViewById(R.id.btnUp18);
		btnUp18.setOnClickListener(btnUp18Listener);
		btnUp19 = findViewById(R.id.btnUp19);
		btnUp19.setOnClickListener(btnUp19Listener);
		btnUp20 = findViewById(R.id.btnUp20);
		btnUp20.setOnClickListener(btnUp20Listener);
		btnUp21 = findViewById(R.id.btnUp21);
		btnUp21.setOnClickListener(btnUp21Listener);
		btnUp22 = findViewById(R.id.btnUp22);
		btnUp22.setOnClickListener(btnUp22Listener);
		btnUp23 = findViewById(R.id.btnUp23);
		btnUp23.setOnClickListener(btnUp23Listener);
		btnUp24 = findViewById(R.id.btnUp24);
		btnUp24.setOnClickListener(btnUp24Listener);
		btnUp25 = findViewById(R.id.btnUp25);
		btnUp25.setOnClickListener(btnUp25Listener);
		btnUp26 = findViewById(R.id.btnUp26);
		btnUp26.setOnClickListener(btnUp26Listener);
		
		// Needs every button assigned above. It shows the DRAW bar at start, since appMode begins
		// as DRAW.
		updateButtonBar();

		// Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            // Missing Bluetooth only produces a notice here; the editor stays usable, and
            // initializeBluetooth checks again.
            Toast.makeText(this, R.string.strBluetoothNotAvailable, Toast.LENGTH_LONG).show();
        }
        
	}
	
    @Override
    public synchronized void onResume() {
        // If a service exists and reports state 10, it is started again when the activity returns.
        // A null service, before any Bluetooth setup, is left alone.
        super.onResume();
        if (mBTService != null) {
            // Start the service only if it hasn't been started yet
            if (mBTService.getState() == 10) {
              // Start the Bluetooth services
            	mBTService.start();
            }
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mm = getMenuInflater();
		mm.inflate(R.menu.app_menu, menu);
		return true;
	}
	
	@Override
	public void onBackPressed() {
		// Back asks for confirmation instead of closing at once.
		CloseDialog();
	}
	
	@Override
	protected void onDestroy() {
		// Stops any Bluetooth service before the activity is destroyed.
		if (mBTService != null) mBTService.stop();
		super.onDestroy();
	}

	@Override
	protected void onStop() {		

		// Auto-saves every time the activity stops, before calling super.
		core.autoSaveSettings(getApplicationContext());
		
		super.onStop();
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int[] values; 
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		switch (item.getItemId()) {
		// Pencil menu: sets the width for new lines through setlineSize, unlike btnUp18, which
		// restyles selected lines. The current default width is preselected.
		case R.id.mnuSelectPencil:
			
		    CharSequence[] items = "Dashed Line:Axial Line:Hair Line:2px:3px:4px:5px:8px:10px:18px:20px".split(":");
		    
			values = new int[] { 
					-2,
					-1,
					0,
					2,
					3,
					4,
					5,
					8,
					10,
					18,
					20 
			};

			builder.setTitle(R.string.strSelectPencil);
			
			// Copied into a final local because values is assigned in more than one case, and the
			// anonymous listener can only read a final or effectively final variable.
			final int[] values2 = values;
			
			builder.setSingleChoiceItems(items, 
					getItemIndexFromArray(values2, DrawGrid.getlineSize()),
					new DialogInterface.OnClickListener() {
				
			    public void onClick(DialogInterface dialog, int item) {
			        Toast.makeText(getApplicationContext(), "Pencil Size " + items[item] + " selected", Toast.LENGTH_SHORT).show();
			        DrawGrid.setlineSize(values2[item]);
			        dialog.dismiss();
			    }
			});
			
			AlertDialog alert = builder.create();
			alert.show();
			return true;

		// Grid sizes are stored adjusted for zoom: the chosen value is multiplied by the zoom
		// level, and the current one is divided by it for preselection. Example: at zoom 4,
		// picking 10px sets gridPixel to 40, and 40/4 = 10 preselects item 1 next time.
		case R.id.mnuGrid:

		    CharSequence[] items2 = "5px:10px:15px:30px:Grid Color".split(":");
			values = new int[] { 5,10,15,30 };

			builder.setTitle(R.string.strSelectGridProperties);
			
			final int[] values1 = values;
			
			builder.setSingleChoiceItems(items2, 
					getItemIndexFromArray(values1, DrawGrid.getGridPixel()/DrawGrid.getZoomLevel()),
					new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			    	
			    	switch(item) {
			    	case 0:
			    	case 1:
			    	case 2:
			    	case 3:
			    	    Toast.makeText(getApplicationContext(), "Grid Size " + items2[item] + " selected", Toast.LENGTH_SHORT).show();
			    		DrawGrid.setGridPixel(values1[item]*DrawGrid.getZoomLevel());
			    		dialog.dismiss();
			    		break;
			    	// The fifth item is not a size: it closes this dialog and opens the grid color
			    	// chooser.
			    	case 4:
			    		dialog.dismiss();
			    		changeGridColorAlert();
			    		break;
			    	}
			    }
			});
			
			AlertDialog alert2 = builder.create();
			alert2.show();

			return true;

		case R.id.mnuPickColor:

			changeColorDialogList();

			return true;
			
		case R.id.mnuSave:
			
			// Auto-saves before showing the file menu. The menu title names the current internal
			// file, or the default name when there is none.
			core.autoSaveSettings(getApplicationContext());

		    CharSequence[] items3 = "New:Save:Save As...:Select File:".split(":");
						
			builder.setTitle(
					getString(R.string.strFileMenuFile)+" "+
					(DrawGrid.getInternalName()==null ? getString(R.string.strSaveDefaultFile) : DrawGrid.getInternalName())+
					")");
			
			builder.setItems(items3, new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface	dialog, int item) {
					switch(item) {
					case 0:
						DrawGrid.deleteAllData();
						break;
					case 1:
						saveToFileInternal();
						break;
					// Save As clears the internal name so that saveToFileInternal asks for a new
					// one.
					case 2:
				    	DrawGrid.setInternalName(null);
				    	saveToFileInternal();
						break;
					case 3:
						selectInternalFile();
						break;
					case 4:
						saveToFile("dat");
						break;
					case 5:
						SaveASCII.setFilename(null, null);
						saveToFile("dat");
						break;
					case 6:
						selectFile();
						break;
					}
				}
			});
			
			AlertDialog alert3 = builder.create();
			alert3.show();

			return true;

		case R.id.mnuDistoConnect:

			// Starts or resumes the Bluetooth measuring flow; see initializeBluetooth.
			initializeBluetooth(mBluetoothAdapter);
			
			return true;
			
		case R.id.mnuInformation:
			
			AboutDialogShow();
			return true;
			
		case R.id.mnuHelp:
			
			HelpDialogShow();
			return true;
			
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private int getItemIndexFromArray(CharSequence[] objArray, CharSequence value) {
		int ret = -1;
		for (int i=0; i<objArray.length; i++) {
			if (objArray[i].toString() == value.toString()) ret = i;
		}
		return ret;
	}
	
	/**
	 * Linear search that returns the last matching index, or -1 when the value is absent; the
	 * chooser dialogs pass -1 on, so no item is checked. Example: {5,10,15,30} with 15 gives 2.
	 */
	public int getItemIndexFromArray(int[] objArray, int value) {
		int ret = -1;
		for (int i=0; i<objArray.length; i++) {
			if (objArray[i] == value) ret = i;
		}
		return ret;
	}
	
	/**
	 * Grid color chooser with parallel labels and values. A current color not in the list
	 * preselects nothing.
	 */
	private void changeGridColorAlert() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		int[] values; 

	    CharSequence[] items = "Light Gray:Gray:Dark Gray:Red:Green:Blue:Black".split(":");

		values = new int[] { 
			0xFF707070, 
			0xFF4C4C4C, 
			0xFF303030, 
			0xFFFF0000, 
			0xFF00FF00, 
			0xFF0000FF, 
			0 };

		builder.setTitle(R.string.strSelectGridColor);
		
		builder.setSingleChoiceItems(items, 
				getItemIndexFromArray(values, DrawGrid.getGridColor()),
				new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		        Toast.makeText(getApplicationContext(), "Grid Color " + items[item] + " selected", Toast.LENGTH_SHORT).show();
		        DrawGrid.setGridColor(values[item]);
		        dialog.dismiss();
		    }
		});
		
		AlertDialog alert = builder.create();
		alert.show();
		
    }

	/**
	 * Lists the files in the app's private storage. The chosen name goes to the load, delete and
	 * upload menu.
	 */
	private void selectInternalFile() {
		String[] files = getApplicationContext().fileList();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.strSelectFile);
		builder.setItems(files, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				selectedInternalFileOptions(files[item]);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Lists the files ending in .dat in the external storage root and offers load or delete for
	 * the chosen one.
	 */
	private void selectFile() {

		FilenameFilter filefilter  = new FilenameFilter() {
		
		public boolean accept(File dir, String name) {
			return name.endsWith(".dat");
		}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		File path = Environment.getExternalStorageDirectory();
		String[] files = path.list(filefilter);
		
		builder.setTitle(R.string.strSelectFile);
		
		builder.setItems(files, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				selectedFileOptions(files[item]);
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
		
	}
	
	/**
	 * Menu for one internal file. The title shows its last-modified time, formatted with kk for
	 * hours 1 to 24. Load shows whatever message openInternalSettings returns.
	 */
	private void selectedInternalFileOptions(final String filename){

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final CharSequence[] items5 = "Load:Delete:Upload".split(":");

		String lastmod = (new SimpleDateFormat("MMM dd, yyyy kk:mm:ss")).format(getApplicationContext().getFileStreamPath(filename).lastModified());
		
		builder.setTitle(filename+" (Last Modified: "+lastmod+")");
		
		builder.setItems(items5, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int item) {
				switch(item) {
				case 0:
					Toast.makeText(getApplicationContext(), DrawGrid.openInternalSettings(filename, getApplicationContext()),
							Toast.LENGTH_SHORT).show();
					break;
				case 1:
					// deleteFile reports success as a boolean, which picks the notice.
					if(getApplicationContext().deleteFile(filename)) {
						Toast.makeText(getApplicationContext(), R.string.strInternalDeletOK,
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(), R.string.strInternalDeletError,
								Toast.LENGTH_SHORT).show();
					}
					break;
				// Upload may first open the login dialog; see uploadFile.
				case 2:
					uploadFile(filename);
				}
			}
		});

		AlertDialog alert = builder.create();
		alert.show();

	}
	
	/**
	 * Menu for one external DAT file, found in the external storage root where selectFile listed
	 * it. Load and delete show the message DrawGrid returns.
	 */
	private void selectedFileOptions(final String filename){

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final CharSequence[] items5 = "Load:Delete".split(":");

		File txtFile = new File(Environment.getExternalStorageDirectory(), filename);
		String lastmod = (new SimpleDateFormat("MMM dd, yyyy kk:mm:ss")).format(txtFile.lastModified());
		
		builder.setTitle(filename+" (Last Modified: "+lastmod+")");
		
		builder.setItems(items5, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int item) {
				switch(item) {
				case 0:
					Toast.makeText(getApplicationContext(), DrawGrid.openDatFile(filename),
							Toast.LENGTH_SHORT).show();
					break;
				case 1:
					Toast.makeText(getApplicationContext(), DrawGrid.deleteDatFile(filename),
							Toast.LENGTH_SHORT).show();
					break;
				case 2:
					Toast.makeText(getApplicationContext(), 
							"Code: "+httpUpload.uploadFile(filename),
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		AlertDialog alert = builder.create();
		alert.show();

	}
	
	/**
	 * The version text is "v " plus versionName, or empty if the package lookup fails. The dialog
	 * is shown before its texts and logo are filled in.
	 */
	public void AboutDialogShow() {
		
        PackageInfo packageInfo = null;
		String strVersion = "";
		
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            strVersion = "v "+ packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        AboutDialog myDialog = new AboutDialog(this, "", null);
        myDialog.show();
        myDialog.setVersion(strVersion);
        myDialog.setAboutText(getString(R.string.strAppDescription));
        myDialog.setAppLogoImageView(getResources().getDrawable(R.drawable.wizplan));
        myDialog.setCopyrightText(getString(R.string.strAppCopyrights));
        myDialog.setCopyright2Text(getString(R.string.strAppCopyrights2));
		
	}

	public void HelpDialogShow() {

		HelpDialog myDialog = new HelpDialog(this, "", null);
        myDialog.show();
		
	}

	/**
	 * Exit confirmation: only Yes finishes the activity, and setCancelable(false) stops the back
	 * key from dismissing the dialog.
	 */
	private void CloseDialog() {
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setMessage(R.string.strConfirmExit)
		           .setCancelable(false)
		           .setPositiveButton(R.string.strYes,
		        		new DialogInterface.OnClickListener() {
                    		public void onClick(DialogInterface dialog, int id) {
                    			finish();
               		   }
                	})
		           .setNegativeButton(R.string.strNo,
		            	new DialogInterface.OnClickListener() {
		            		public void onClick(DialogInterface dialog, int id) {
                 				dialog.cancel();
            		   }
            	});
		    
		    AlertDialog alert = builder.create();
		    alert.show();
	}
	
	/**
	 * Shows a notice inflated from buy_paid_version that back cannot dismiss. Its text is HTML,
	 * and LinkMovementMethod makes its links tappable.
	 */
	private void FreeVersionSaveDialog() {

		LayoutInflater layoutInflater = LayoutInflater.from(this);  
		final View textEntryView = layoutInflater.inflate(R.layout.buy_paid_version, null);			
        		
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.strFreeVersionTitle)
		.setView(textEntryView)
           	.setCancelable(false)
           	.setNegativeButton(R.string.strCancel,
                new DialogInterface.OnClickListener() {
           	public void onClick(DialogInterface dialog, int id) {
           				}
           			});

   
        AlertDialog alert = builder.create();
	
        TextView tvCreateAccount = textEntryView.findViewById(R.id.tvBuyText);  
        tvCreateAccount.setMovementMethod(LinkMovementMethod.getInstance());  
        tvCreateAccount.setText(Html.fromHtml(getString(R.string.strFreeVersionPrompt)));  
        
        alert.show();
	}

	/**
	 * Asks for the text of a new item. If press and release differ by less than 2*canvasSpace in
	 * either axis, the text is anchored at the press point alone; otherwise it spans both points.
	 * Example: with canvasSpace 10, a press at (100,100) and release at (150,105) anchors the text
	 * at the press point. OK with empty input changes nothing and keeps INSERT_TEXT armed; OK with
	 * text, or Cancel, returns to DRAW.
	 */
	private void insertTextDialog(final int startX, final int startY, final int stopX, final int stopY) {

		final EditText input = new EditText(this);
		
		new AlertDialog.Builder(this) 
	    .setTitle(R.string.strInsertTextTitle) 
	    .setMessage(R.string.strInsertTextMsg) 
	    .setView(input) 
	    .setPositiveButton(getString(R.string.strOk), new DialogInterface.OnClickListener() { 
	        public void onClick(DialogInterface dialog, int whichButton) { 
	        	if(input.getText().toString().length()>0) {
	        		if(Math.abs(startX-stopX)<DrawGrid.getCanvasSpace()*2|Math.abs(startY-stopY)<DrawGrid.getCanvasSpace()*2) {
	        			DrawGrid.insertText(input.getText().toString(), startX, startY,startX,startY);
	        		} else {
	        			DrawGrid.insertText(input.getText().toString(), startX, startY,stopX,stopY);
	        		}
		        	btnUp21.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_text));
					appMode =APP_MODE.DRAW;
					updateButtonBar();
	        	}
	        }
	    })
	    .setNegativeButton(getApplicationContext().getString(R.string.strCancel), new DialogInterface.OnClickListener() { 
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	btnUp21.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_text));
				appMode =APP_MODE.DRAW;
				updateButtonBar();
	        } 
	    }).show();
	}

	/**
	 * Edits an existing text, prefilled with its current content. Empty input is ignored, so a
	 * text cannot be blanked here.
	 */
	private void modifyTextDialog(final int editText) {

		final EditText input = new EditText(this);

		input.setText(DrawGrid.getTextFromArray(editText));
		
		new AlertDialog.Builder(this) 
	    .setTitle(R.string.strInsertTextTitle) 
	    .setMessage(R.string.strInsertTextMsg) 
	    .setView(input) 
	    .setPositiveButton(getString(R.string.strOk), new DialogInterface.OnClickListener() { 
	        public void onClick(DialogInterface dialog, int whichButton) { 
	        	if(input.getText().toString().length()>0) {
	        		DrawGrid.modifyText(editText, input.getText().toString());
					updateButtonBar();
	        	}
	        }
	    })
	    .setNegativeButton(getApplicationContext().getString(R.string.strCancel), new DialogInterface.OnClickListener() { 
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	
	        } 
	    }).show();

	}
		
	/**
	 * Upload flow. The username comes from preferences and the password from the static
	 * loginPassword, so after a restart the password is asked for again. Missing credentials, or a
	 * login reply whose first ':'-separated part is not confirmed, open readUserPass. Otherwise
	 * the second part becomes the user ID, and the upload's result code is compared with HTTP_OK.
	 */
	public void uploadFile(final String fname){
		
		if(!isOnline()) {
			
			Toast.makeText(getApplicationContext(), R.string.strNoInternetConnection,
					Toast.LENGTH_SHORT).show();				

		} else {
			
			SharedPreferences settings = getSharedPreferences(Constant.LOGIN_PREF, MODE_PRIVATE);
			String username = settings.getString("username", null);
			String password = loginPassword;
			
			if(username==null||password==null) {
				
				readUserPass(fname);
				
				
			} else {
				
				String response = httpUpload.login(username, password);
				
				if (response.split(":")[0].equals("confirmed")) {

					httpUpload.setUserID(response.split(":")[1]);
				
					if(httpUpload.uploadFile(fname, getApplicationContext())==HttpURLConnection.HTTP_OK) {

						Toast.makeText(getApplicationContext(), R.string.strUploadOk,
								Toast.LENGTH_SHORT).show();				
						
					} else {
					
						Toast.makeText(getApplicationContext(), R.string.strUploadError,
								Toast.LENGTH_SHORT).show();				
						
					}
					
				} else {
					
					readUserPass(fname);
					
				}
				
			}

				
		}
		
	}
	
	/**
	 * Login dialog. Blank fields or a failed login reopen it with a hint, and Cancel ends the
	 * flow. On success the username is stored, any stored password key is removed and the password
	 * is kept only in memory; then uploadFile runs again and now finds both credentials.
	 */
	public void readUserPass(final String fname) {

		LayoutInflater layoutInflater = LayoutInflater.from(this);  
		final View textEntryView = layoutInflater.inflate(R.layout.userpass_dialog, null);			

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(R.string.strLoginHeader)
		.setView(textEntryView)
		.setCancelable(false)
		.setPositiveButton(R.string.strOk,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					
			        EditText etUsername = textEntryView.findViewById(R.id.etLoginUsername);
			        String uname = etUsername.getText().toString();
			        EditText etPassword = textEntryView.findViewById(R.id.etLoginPassword);
			        String passwd = etPassword.getText().toString();

			        if(uname.length()==0||passwd.length()==0) {

						Toast.makeText(getApplicationContext(), R.string.strLoginUPBlank,
								Toast.LENGTH_SHORT).show();				

						readUserPass(fname);
						
					} else {
					
						String response = httpUpload.login(uname, passwd);
						
						if (response.split(":")[0].equals("confirmed")) {

							httpUpload.setUserID(response.split(":")[1]);
						
							SharedPreferences settings = getSharedPreferences(Constant.LOGIN_PREF, MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
							editor.putString("username", uname);
							editor.remove("password");
							editor.commit();
							loginPassword = passwd;
							
							uploadFile(fname);
							
						} else {

							Toast.makeText(getApplicationContext(), R.string.strLoginUPFailed,
									Toast.LENGTH_SHORT).show();				
							readUserPass(fname);
							
						}

					}
				}
		})
		.setNegativeButton(R.string.strCancel,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
		});

        AlertDialog alert = builder.create();
        // LinkMovementMethod makes the HTML anchor in this text view tappable.
        TextView tvCreateAccount = textEntryView.findViewById(R.id.tvLoginCreateAccount);
        tvCreateAccount.setMovementMethod(LinkMovementMethod.getInstance());  
        tvCreateAccount.setText(Html.fromHtml("<a href=\"http://www.planmaker.example/mCreateAccount.php\">Create new account</a>"));
        alert.show();
	
	}

	/**
	 * True only when an active network exists and is connected or connecting.
	 */
	public boolean isOnline() {
		
	    ConnectivityManager cm =
		    (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
		    return true;
		}
		
	    return false;
	    
	}
	
	/**
	 * Asks whether the dimension layer should be visible and passes the answer to
	 * setVisibleDimensionLayer.
	 */
	@SuppressWarnings("unused")
	private void visibleDimendionLayer() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
	    builder.setMessage(R.string.strVisibleDimLsyer)
	           .setCancelable(false)
	           .setPositiveButton(R.string.strYes,
	        		new DialogInterface.OnClickListener() {
                		public void onClick(DialogInterface dialog, int id) {
                			DrawGrid.setVisibleDimensionLayer(true);                			
           		   }
            	})
	           .setNegativeButton(R.string.strNo,
	            	new DialogInterface.OnClickListener() {
	            		public void onClick(DialogInterface dialog, int id) {
	            			DrawGrid.setVisibleDimensionLayer(false);                			
           		   }
            	});
			
		AlertDialog alert = builder.create();
		alert.show();
		
	}

	/**
	 * Entry point for Bluetooth measuring. A disabled adapter triggers the system enable request,
	 * whose result comes back as REQUEST_ENABLE_BT and calls setupBT. With the adapter on, a
	 * service is created if needed; a service in state 10 is then started, and any other state
	 * switches to DIM_LEICA with measured dimensions visible.
	 */
	public void initializeBluetooth(BluetoothAdapter myBluetoothAdapter) {
		// If the adapter is null, then Bluetooth is not supported
		if (myBluetoothAdapter == null) {
			Toast.makeText(this, R.string.strBluetoothNotAvailable, Toast.LENGTH_LONG).show();
			return;
		} else {
			if (!myBluetoothAdapter.isEnabled()) {
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		        startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			} else {
				if(mBTService == null) setupBT();				
				if (mBTService != null) {
		            if (mBTService.getState() == 10) {
		            	mBTService.start();
		            } else {
		            	appMode =APP_MODE.DIM_LEICA;
		            	DrawGrid.setVisibleMeasuredDimension(true);
		            	updateButtonBar();
		            }
				}				
			}
		}
	}
	
    /**
     * Creates the service with mHandler, so its messages arrive on this activity's handler.
     * Without a valid stored address, the device list opens and the connection happens in
     * onActivityResult. With one, it connects at once and enters the measuring mode.
     */
    private void setupBT() {
        // Initialize the BluetoothService to perform bluetooth connections
        mBTService = new BluetoothService(this, mHandler);

        // Initialize the buffer for outgoing messages
        mOutStringBuffer = new StringBuffer("");

		if (!BluetoothAdapter.checkBluetoothAddress(address)) {
		// Launch the DeviceListActivity to see devices and do scan
		Intent serverIntent = new Intent(this, DeviceListActivity.class);
		startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
		} else {
			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
			// Attempt to connect to the device
			mBTService.connect(device);
        	appMode =APP_MODE.DIM_LEICA;
        	DrawGrid.setVisibleMeasuredDimension(true);
			updateButtonBar();

		}
		
    }

    // The Handler that gets information back from the BluetoothService
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Dispatches service messages by msg.what. Code 2 carries a received text chunk in
            // obj, used only when arg1 is positive. Code 4 carries the device name under
            // "device_name", and code 5 carries a notice under "toast".
            switch (msg.what) {
            case 1:
                // state changes are ignored
                break;
            case 2:
                String getText = (String)msg.obj;
                if (msg.arg1 > 0) {
                	createReceivedMessage(getText);
                }
                break;
            case 4:
                // save the connected device's name
                mConnectedDeviceName = msg.getData().getString("device_name");
                Toast.makeText(getApplicationContext(), "Connected to "
                               + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
                break;
            case 5:
                Toast.makeText(getApplicationContext(), msg.getData().getString("toast"), Toast.LENGTH_SHORT).show();
                break;
            }
        }
    };
    
    /**
     * Chunks can split a message at any point, so they are appended until the buffer ends in CR
     * LF. The whole message is then parsed and the buffer emptied. Example: "31" followed by a
     * chunk ending in CR LF is parsed once, after the second chunk.
     */
    private void createReceivedMessage(String getText) {
    	messageReceived = messageReceived + getText;

    	// a complete message ends with CR LF
    	if(messageReceived.endsWith("\r\n")) {
    		
    		parseReceivedMessage(messageReceived);    		
    		messageReceived = "";
    	}
    	
    }

    /**
     * Accepts only messages of exactly 18 characters, CR LF included, and ignores the rest. The
     * fields sit at fixed positions: unit at 4-5, sign at 6, eight value digits at 7-14. Returns 0
     * on every path.
     */
    private int parseReceivedMessage(String message) {
    	
    	if(message.length()!=18) return 0;
    	
    	// The ID is the text before a dot found at index 0 to 3, otherwise the first four
    	// characters. Example: a message starting 31.. has ID 31; one starting 3100 has no dot in
    	// range, so its ID is 3100.
    	int messageID = Integer.parseInt(message.substring(0, message.indexOf(".")<=3&&message.indexOf(".")!=-1 ? message.indexOf(".") : 4));
    	String messageUnit = message.substring(4, 6);
    	int messageValue = Integer.parseInt(message.substring(7,15));
    	
    	// A '-' at index 6 makes the value negative.
    	if(message.substring(6,7).compareTo("-")==0) messageValue = -messageValue;

    	// Messages starting with 3 or 5 are acknowledged with cfm and CR LF before anything else.
    	// Of those, only ID 31 with exactly one selected line sets that line's dimension,
    	// converted by convertToMM from the value and unit. Other IDs, or another selection count,
    	// show a coding error.
    	if(message.substring(0,1).compareTo("3")==0|message.substring(0,1).compareTo("5")==0) {
    		
    		sendMessage("cfm\r\n");
 				
 				if(messageID==31&&DrawGrid.countSelectedLine()==1) {
 					
 					DrawGrid.changeLineDimension(
 							DrawGrid.getSelectedLine(), 
							LeicaCalc.convertToMM(messageValue, messageUnit));

 	            	updateButtonBar();
 					
 				} else {
 					
 					Toast.makeText(getApplicationContext(), R.string.strBluetoothErrorCoding, Toast.LENGTH_SHORT).show();
 					
 				}
		
    	}
    	
    	return 0;
    	
    }

    /**
     * Writes only when the service reports state 13; otherwise a notice is shown and the message
     * is dropped. An empty string sends nothing.
     */
    private void sendMessage(String message) {
        // Check that we're actually connected before trying anything
        if (mBTService.getState() != 13) {
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Check that there's actually something to send
        if (message.length() > 0) {
                // Get the message bytes and tell the BluetoothService to write
                byte[] send = message.getBytes();
                mBTService.write(send);
                // Reset out string buffer to zero
                mOutStringBuffer.setLength(0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQUEST_CONNECT_DEVICE stores the picked address for later setupBT calls and connects.
        // REQUEST_DIMENSION_VALUE applies the returned dimension (0 if absent) and both visibility
        // flags (true if absent). A result other than RESULT_OK changes nothing, except that a
        // refused enable request shows a notice.
        switch (requestCode) {
        case REQUEST_CONNECT_DEVICE:
            // When DeviceListActivity returns with a device to connect
            if (resultCode == Activity.RESULT_OK) {
                // Get the device MAC address
                address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                // Get the BLuetoothDevice object
                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                // Attempt to connect to the device
                mBTService.connect(device);
            	// Entering DIM_LEICA here does the same as setupBT's direct-connect path.
            	appMode =APP_MODE.DIM_LEICA;
            	DrawGrid.setVisibleMeasuredDimension(true);
            	updateButtonBar();
            }
            break;
        case REQUEST_ENABLE_BT:
            // When the request to enable Bluetooth returns
            if (resultCode == Activity.RESULT_OK) {
                // Bluetooth is now enabled, so set up the service
                setupBT();
            } else {
                // User did not enable Bluetooth or an error occurred
                Toast.makeText(this, R.string.strBluetoothConnectionCanceled, Toast.LENGTH_SHORT).show();
            }
            break;
        case REQUEST_DIMENSION_VALUE:
            if (resultCode == Activity.RESULT_OK) {
                DrawGrid.changeLineDimension(
						DrawGrid.getSelectedLine(), 
						data.getIntExtra("DimensionReturn",0));
            	DrawGrid.setVisibleMeasuredDimension(
            			data.getBooleanExtra("viewDimLayerMeasuredReturn", true));
            	DrawGrid.setVisibleUnmeasuredDimension(
            			data.getBooleanExtra("viewDimLayerUnmeasuredReturn", true));
            	updateButtonBar();
            }
        }
    }	
}
