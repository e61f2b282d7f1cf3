/*
 * Keeps a whole drawing in static arrays and paints it on a grid; because the state is static,
 * every instance and every static caller shares one model. Each line row holds endpoints, type,
 * colour, width, a dimension value and a SELECTED field. A positive SELECTED is a selection group
 * number, zero means unselected and a negative value is a soft-delete group number. Curves and
 * arcs also need one pointArray row, keyed by line index, holding a control point or start and
 * sweep angles. Edits push codes onto undoHistory and undo() pops one and reverses it, while
 * parseDat rebuilds the arrays from colon-separated records written by the save methods.
 */
package com.meldeto.wizplancore;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import com.meldeto.wizplancore.Constant.LINE;
import com.meldeto.wizplancore.Constant.LINE_TYPE;
import com.meldeto.wizplancore.Constant.TEXT;
import com.meldeto.wizplancore.Constant.TEXT_TYPE;
import com.meldeto.wizplancore.Constant.UNDO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class DrawGrid extends View {
	private static final String TAG = "WizPlanCore.DrawGrid";
	private static final boolean D = false;
	/**
	 * Capacity of lineArray. insertLine silently ignores new lines once countLine reaches it.
	 */
	final static int maxLine = 10000;
	/**
	 * Number of int columns in a line record. Save, load and swap loops walk exactly this many
	 * columns, so every LINE index must be below it.
	 */
	final static int recordLenght = 9;
	final static int maxText = 100;
	final static int textRecordLenght = 9;
	/**
	 * Each point row is [owning line index, x, y]. The first column must be renumbered whenever
	 * line rows are removed.
	 */
	final static int maxPoint = maxLine;
	/**
	 * Bound of the undo stack. Pushing onto a full stack shifts out the oldest entry.
	 */
	final static int maxUndo = 100;
	/**
	 * Grid spacing in canvas pixels, used both for drawing and for snapping points.
	 */
	static int gridPixel = Constant.EKP_GRID_SIZE;
	/**
	 * Margin around the grid. Stored coordinates include it, so the view transform subtracts it
	 * before zooming and adds it back afterwards.
	 */
	static int canvasSpace = 10;
	/**
	 * Set on every draw to the usable width rounded down to whole grid cells.
	 */
	public int width = 0;
	int height = 0;
	static int countLine = 0;
	static int countPoint = 0;
	static int countText = 0;
	static int countUndo = 0;
	/**
	 * Next negative number used for a soft delete. It starts at -1 and calcNextUndoDelete sets it
	 * to one below the most negative SELECTED value.
	 */
	static int countUndoDelete = -1;
	/**
	 * Next positive selection group for lines. calcNextUndoSelect sets it to one above the highest
	 * SELECTED value.
	 */
	static int countUndoSelect = 1;
	static int countUndoSelectText = 1;
	/**
	 * Holds a single trim for undo as [line, 0 for start or 1 for end, old x, old y]. Only one
	 * trim can be undone, which is why undoHistoryPush keeps at most one TRIM entry.
	 */
	static int[] undoTrimPoint = new int[4];
	/**
	 * Pan offset, added after zoom in every drawn coordinate.
	 */
	static int startX = 0;
	static int startY = 0;
	/**
	 * Last drag position. moveSelection moves items by the difference from it and then stores the
	 * new position.
	 */
	static int moveX = 0;
	static int moveY = 0;
	/**
	 * Integer zoom factor, applied to coordinates relative to canvasSpace and to text size.
	 */
	static int zoomLevel = 1;
	static int gridColor = 0xff4c4c4c;
	static int lineColor = Color.WHITE;
	/**
	 * Width given to new lines. In onDraw, -2 draws a dashed line and -1 a dash-dot line, each
	 * with stroke width equal to the negated value.
	 */
	static int lineSize = 0;
	static int textSize = 14;
	static int[][] lineArray = new int[maxLine][recordLenght];
	static int[][] pointArray = new int[maxPoint][3];
	public static int[][] textArray = new int[maxText][textRecordLenght];
	/**
	 * Text strings, parallel to textArray by index.
	 */
	static String[] textStringArray = new String[maxText];
	static int[] undoHistory = new int[maxUndo];
	static int cx=0;
	static int cy=0;
	static boolean visibleDimensionLayer = false;
	/**
	 * Show the dimension values of lines that have a nonzero DIMENSION.
	 */
	static boolean visibleMeasuredDimension = false;
	/**
	 * Show a placeholder label on lines whose DIMENSION is still zero.
	 */
	static boolean visibleUnmeasuredDimension = false;
	static boolean visibleTextLayer = true;
	public DrawGrid(Context context) {
		super(context);
	}
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// One text paint is reused for dimension labels and text items. Its size is changed per
		// item and reset at the end of the text loop.
		Paint paintText = new Paint();
		paintText.setColor(Color.WHITE);
		paintText.setTextSize(textSize*zoomLevel);
		
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.TRANSPARENT);
		canvas.drawPaint(paint);
		// Integer division rounds the area down to whole cells. For example, a view width of 495
		// with canvasSpace 10 and gridPixel 20 gives 475, then 475/20*20 = 460.
		width = getWidth() - canvasSpace * 2;
		width = width / gridPixel * gridPixel;
		height = getHeight() - canvasSpace * 2;
		height = height / gridPixel * gridPixel;
		paint.setColor(gridColor);
		// The loop uses <=, so it draws width/gridPixel + 1 lines and closes both edges of the
		// grid.
		for (int i = 0; i<=width/gridPixel; i++){
			canvas.drawLine(canvasSpace+gridPixel * i, canvasSpace, canvasSpace+gridPixel * i, height+canvasSpace, paint);
		}
		for (int i = 0; i<=height/gridPixel; i++){
			canvas.drawLine(canvasSpace, canvasSpace+gridPixel * i, width+canvasSpace, canvasSpace+gridPixel * i, paint);
		}

		paintText.setColor(Color.RED);
		for (int i =0; i<countLine; i++){
			// Any positive group number, not just 1, draws the line in yellow.
			if (lineArray[i][LINE.SELECTED]>0){
				paint.setColor(Color.YELLOW);
			}else {
				paint.setColor(lineArray[i][LINE.COLOR]);
			}
			// A negative width picks a dash pattern, and the width is negated so the stroke stays
			// positive.
			if (lineArray[i][LINE.LINESIZE]==-2){
				paint.setPathEffect(new DashPathEffect(new float[]{10f,5f},0));
				paint.setStrokeWidth(-lineArray[i][LINE.LINESIZE]);
			}else
			if (lineArray[i][LINE.LINESIZE]==-1){
				paint.setPathEffect(new DashPathEffect(new float[]{10f,5f,1f,5f},0));
				paint.setStrokeWidth(-lineArray[i][LINE.LINESIZE]);
			}else {
				paint.setPathEffect(null);
				paint.setStrokeWidth(lineArray[i][LINE.LINESIZE]);
			}
			// Rows with a negative SELECTED are soft-deleted and are skipped until they are
			// restored or purged.
			if (lineArray[i][LINE.SELECTED]>=0){
				if (lineArray[i][LINE.TYPE]==LINE_TYPE.LINE | lineArray[i][LINE.TYPE]==LINE_TYPE.FREEHAND){
					// Screen position is startX + zoomLevel*(x - canvasSpace) + canvasSpace. For
					// example, x = 30 with canvasSpace 10, zoom 2 and startX 5 gives 5 + 40 + 10 =
					// 55.
					canvas.drawLine(startX+zoomLevel * (lineArray[i][LINE.X1]-canvasSpace)+canvasSpace, startY+zoomLevel * (lineArray[i][LINE.Y1]-canvasSpace)+canvasSpace, 
							startX+zoomLevel * (lineArray[i][LINE.X2]-canvasSpace)+canvasSpace, startY+zoomLevel * (lineArray[i][LINE.Y2]-canvasSpace)+canvasSpace, paint);
					// DIMENSION is stored in thousandths and shown divided by 1000.0, so 2500 is
					// shown as 2.5. The label sits at the segment midpoint, shifted by half the
					// line width plus 2 pixels.
					if (visibleMeasuredDimension & lineArray[i][LINE.DIMENSION]!=0){
						if (lineArray[i][LINE.TYPE]==LINE_TYPE.LINE){
							paintText.setColor(Color.BLUE);
							canvas.drawText(String.valueOf(lineArray[i][LINE.DIMENSION]/1000.0)+"", (
									(startX+zoomLevel * (lineArray[i][LINE.X1]-canvasSpace)+canvasSpace + 
									startX+zoomLevel * (lineArray[i][LINE.X2]-canvasSpace)+canvasSpace)/2)
									+lineArray[i][LINE.LINESIZE]/2+2 ,(
									(startY+zoomLevel * (lineArray[i][LINE.Y1]-canvasSpace)+canvasSpace + 
									startY+zoomLevel * (lineArray[i][LINE.Y2]-canvasSpace)+canvasSpace)/2)
									-(lineArray[i][LINE.LINESIZE]/2+2), paintText);
						}
					}else 
					if (visibleUnmeasuredDimension & lineArray[i][LINE.DIMENSION]==0 & lineArray[i][LINE.TYPE]==LINE_TYPE.LINE){
						paintText.setColor(Color.RED);
						canvas.drawText(String.valueOf(lineArray[i][LINE.DIMENSION]/1000.0)+"", (
								(startX+zoomLevel * (lineArray[i][LINE.X1]-canvasSpace)+canvasSpace + 
								startX+zoomLevel * (lineArray[i][LINE.X2]-canvasSpace)+canvasSpace)/2)
								,(
										(startY+zoomLevel * (lineArray[i][LINE.Y1]-canvasSpace)+canvasSpace + 
										startY+zoomLevel * (lineArray[i][LINE.Y2]-canvasSpace)+canvasSpace)/2), paintText);
					}
				}else
				if (lineArray[i][LINE.TYPE]==LINE_TYPE.CURVE){
					// Both cubic control points are the single stored point, so the curve bends
					// toward it. A CURVE line must have a point row, because
					// getFirstPointOfSelectedLine returns -1 when it has none.
					Path path = new Path();
					Point s = new Point(startX+zoomLevel * (lineArray[i][LINE.X1]-canvasSpace)+canvasSpace, startY+zoomLevel * (lineArray[i][LINE.Y1]-canvasSpace)+canvasSpace);
					Point cp1 = new Point(startX+zoomLevel * (pointArray[getFirstPointOfSelectedLine(i)][1]-canvasSpace)+canvasSpace, 
							startY+zoomLevel * (pointArray[getFirstPointOfSelectedLine(i)][2]-canvasSpace)+canvasSpace);
					Point e = new Point(startX+zoomLevel * (lineArray[i][LINE.X2]-canvasSpace)+canvasSpace, startY+zoomLevel * (lineArray[i][LINE.Y2]-canvasSpace)+canvasSpace);
					path.moveTo(s.x,s.y);
					path.cubicTo(cp1.x, cp1.y, cp1.x, cp1.y, e.x, e.y); //smooth curve draw
					canvas.drawPath(path, paint);
				}else
				if (lineArray[i][LINE.TYPE]==LINE_TYPE.CIRCLE ){
					// The centre is the start point and the radius is the distance to the end
					// point. The pan offset cancels out in a distance, so the radius is computed
					// without startX and startY.
					canvas.drawCircle(startX+zoomLevel * (lineArray[i][LINE.X1]-canvasSpace)+canvasSpace, startY+zoomLevel * (lineArray[i][LINE.Y1]-canvasSpace)+canvasSpace,
							(float) calculatePointToPointDistance(
									zoomLevel * (lineArray[i][LINE.X1]-canvasSpace)+canvasSpace, zoomLevel * (lineArray[i][LINE.Y1]-canvasSpace)+canvasSpace, 
									zoomLevel * (lineArray[i][LINE.X2]-canvasSpace)+canvasSpace, zoomLevel * (lineArray[i][LINE.Y2]-canvasSpace)+canvasSpace),
									paint);
					if (visibleMeasuredDimension & lineArray[i][LINE.DIMENSION]!=0){
						paintText.setColor(Color.BLUE);
						canvas.drawText(String.valueOf(lineArray[i][LINE.DIMENSION]/1000.0)+"", (
								(startX+zoomLevel * (lineArray[i][LINE.X1]-canvasSpace)+canvasSpace + 
								startX+zoomLevel * (lineArray[i][LINE.X2]-canvasSpace)+canvasSpace)/2)
								,(
										(startY+zoomLevel * (lineArray[i][LINE.Y1]-canvasSpace)+canvasSpace + 
										startY+zoomLevel * (lineArray[i][LINE.Y2]-canvasSpace)+canvasSpace)/2), paintText);
						// A dashed line from centre to rim is drawn alongside the value. The path
						// effect is removed afterwards because the same paint draws the texts.
						paintText.setPathEffect(new DashPathEffect(new float[]{10f,5f},0));
						canvas.drawLine(
								startX+zoomLevel * (lineArray[i][LINE.X1]-canvasSpace)+canvasSpace, 
								startY+zoomLevel * (lineArray[i][LINE.Y1]-canvasSpace)+canvasSpace, 
								startX+zoomLevel * (lineArray[i][LINE.X2]-canvasSpace)+canvasSpace, 
								startY+zoomLevel * (lineArray[i][LINE.Y2]-canvasSpace)+canvasSpace, paintText);
						paintText.setPathEffect(null);
					}else 
					if (visibleUnmeasuredDimension & lineArray[i][LINE.DIMENSION]==0){
						paintText.setColor(Color.RED);
						canvas.drawText(String.valueOf(lineArray[i][LINE.DIMENSION]/1000.0)+"", (
								(startX+zoomLevel * (lineArray[i][LINE.X1]-canvasSpace)+canvasSpace + 
								startX+zoomLevel * (lineArray[i][LINE.X2]-canvasSpace)+canvasSpace)/2)
								,(
										(startY+zoomLevel * (lineArray[i][LINE.Y1]-canvasSpace)+canvasSpace + 
										startY+zoomLevel * (lineArray[i][LINE.Y2]-canvasSpace)+canvasSpace)/2), paintText);
						paintText.setPathEffect(new DashPathEffect(new float[]{10f,5f},0));
						canvas.drawLine(
								startX+zoomLevel * (lineArray[i][LINE.X1]-canvasSpace)+canvasSpace, 
								startY+zoomLevel * (lineArray[i][LINE.Y1]-canvasSpace)+canvasSpace, 
								startX+zoomLevel * (lineArray[i][LINE.X2]-canvasSpace)+canvasSpace, 
								startY+zoomLevel * (lineArray[i][LINE.Y2]-canvasSpace)+canvasSpace, paintText);
						paintText.setPathEffect(null);
					}
				}else 
				if (lineArray[i][LINE.TYPE]==LINE_TYPE.ARC ){
					// The radius comes from the endpoints, and the bounding square is centred on
					// the start point.
					float r = (float) calculatePointToPointDistance(
						zoomLevel * (lineArray[i][LINE.X1]-canvasSpace)+canvasSpace, zoomLevel * (lineArray[i][LINE.Y1]-canvasSpace)+canvasSpace, 
						zoomLevel * (lineArray[i][LINE.X2]-canvasSpace)+canvasSpace, zoomLevel * (lineArray[i][LINE.Y2]-canvasSpace)+canvasSpace);
	            RectF rect = new RectF();
	            rect.set(startX+zoomLevel * (lineArray[i][LINE.X1]-canvasSpace)+canvasSpace -r, startY+zoomLevel * (lineArray[i][LINE.Y1]-canvasSpace)+canvasSpace -r, 
	                     startX+zoomLevel * (lineArray[i][LINE.X1]-canvasSpace)+canvasSpace +r, startY+zoomLevel * (lineArray[i][LINE.Y1]-canvasSpace)+canvasSpace +r);
	            // For arcs the point row holds a start angle and a sweep in degrees, not
	            // coordinates.
	            canvas.drawArc(rect,
					pointArray[getFirstPointOfSelectedLine(i)][1], //degree start
					pointArray[getFirstPointOfSelectedLine(i)][2], //degree length
					false, //turn as line instead wedge
					paint);
				}else{
					// Any other type falls back to a plain straight line between the endpoints.
					canvas.drawLine(startX+zoomLevel * (lineArray[i][LINE.X1]-canvasSpace)+canvasSpace, startY+zoomLevel * (lineArray[i][LINE.Y1]-canvasSpace)+canvasSpace, 
							startX+zoomLevel * (lineArray[i][LINE.X2]-canvasSpace)+canvasSpace, startY+zoomLevel * (lineArray[i][LINE.Y2]-canvasSpace)+canvasSpace, paint);
				}
			}
		}
		if (visibleTextLayer){
			for (int i =0; i<countText; i++){
				if (textArray[i][TEXT.SELECTED]>0){
					paintText.setColor(Color.YELLOW);
				}else {
					paintText.setColor(textArray[i][TEXT.COLOR]);
				}
				paintText.setTextSize(textArray[i][TEXT.SIZE]*zoomLevel);
				if (textArray[i][TEXT.SELECTED]>=0){
					// When the anchor and the label point coincide, no leader line is drawn, only
					// the text and the anchor dot, and the text is raised 5 more pixels.
					if (textArray[i][TEXT.X1]==textArray[i][TEXT.X2] & textArray[i][TEXT.Y1]==textArray[i][TEXT.Y2]){
						String[] tLines = textStringArray[i].split("\n");
						int startTextPoint;
						// If the label lies above its anchor, the text block grows upward so its
						// last line ends near the point. For example, 3 lines at size 14 give -5 -
						// 2*16 = -37. Otherwise the first baseline is one text height plus 5 below
						// the point.
						if (textArray[i][TEXT.Y2]<textArray[i][TEXT.Y1]){
							startTextPoint = -5 - (int) ((tLines.length-1)*(paintText.getTextSize()+2));
						}else{
							startTextPoint = (int) paintText.getTextSize()+5;
						}
						for (int j=0; j<tLines.length; j++){
							canvas.drawText(tLines[j], startX+zoomLevel * (textArray[i][TEXT.X2]-canvasSpace)+canvasSpace, startY+zoomLevel * (textArray[i][TEXT.Y2]-canvasSpace)+canvasSpace+
									startTextPoint+(int) (j*(paintText.getTextSize()+2))-5, paintText);
						}
						// A 3-pixel dot marks the anchor point X1,Y1.
						canvas.drawCircle(startX+zoomLevel * (textArray[i][TEXT.X1]-canvasSpace)+canvasSpace, startY+zoomLevel * (textArray[i][TEXT.Y1]-canvasSpace)+canvasSpace, 3, paintText);
					}else{
						String[] tLines = textStringArray[i].split("\n");
						int startTextPoint;
						if (textArray[i][TEXT.Y2]<textArray[i][TEXT.Y1]){
							startTextPoint = -5 - (int) ((tLines.length-1)*(paintText.getTextSize()+2));
						}else{
							startTextPoint = (int) paintText.getTextSize()+5;
						}
						for (int j=0; j<tLines.length; j++){
							canvas.drawText(tLines[j], startX+zoomLevel * (textArray[i][TEXT.X2]-canvasSpace)+canvasSpace, startY+zoomLevel * (textArray[i][TEXT.Y2]-canvasSpace)+canvasSpace+
									startTextPoint+(int) (j*(paintText.getTextSize()+2)), paintText);
						}
						canvas.drawLine(
								startX+zoomLevel * (textArray[i][TEXT.X1]-canvasSpace)+canvasSpace, 
								startY+zoomLevel * (textArray[i][TEXT.Y1]-canvasSpace)+canvasSpace, 
								startX+zoomLevel * (textArray[i][TEXT.X2]-canvasSpace)+canvasSpace, 
								startY+zoomLevel * (textArray[i][TEXT.Y2]-canvasSpace)+canvasSpace, paintText);
						canvas.drawCircle(startX+zoomLevel * (textArray[i][TEXT.X1]-canvasSpace)+canvasSpace, startY+zoomLevel * (textArray[i][TEXT.Y1]-canvasSpace)+canvasSpace, 3, paintText);
					}
				}
			}
			paintText.setTextSize(textSize*zoomLevel);
		}
		// Asking for another draw at the end of every draw keeps the view repainting continuously,
		// so changes made through the static methods appear without an explicit invalidate.
		invalidate();
		
	}
	/**
	 * Draws the shaft and then two 20-pixel head strokes, each 30 degrees either side of the
	 * reversed shaft direction at the target end.
	 */
	private void canvas_arrow(Canvas canvas, int fromx, int fromy, int tox, int toy, Paint paint){
        int arrowlen = 20 ;
        double phi = Math.PI/6 ; //30°
        double x, y, rho = phi ;
        double angle = Math.atan2(toy-fromy,tox-fromx);
 
        canvas.drawLine(fromx,  fromy, tox, toy, paint) ;
        x = tox - arrowlen * Math.cos(angle - rho) ;
        y = toy - arrowlen * Math.sin(angle - rho) ;
        canvas.drawLine((float)x, (float)y, tox, toy, paint) ;
 
        x = tox - arrowlen * Math.cos(angle + rho) ;
        y = toy - arrowlen * Math.sin(angle + rho) ;
        canvas.drawLine((float)x, (float)y, tox, toy, paint) ;

    }
	public static void undoHistoryPush(int x){
		// Only one trim can be undone, so any earlier TRIM entry is removed before the new one is
		// pushed.
		if (x==UNDO.TRIM){
			for (int i=0; i<countUndo; i++){
				if (undoHistory[i]==UNDO.TRIM){deleteArrayLine(undoHistory, countUndo, i);countUndo--;break;}
			}
		}
		// When the stack is full the oldest entry is shifted out and the new code is written into
		// the last slot, so countUndo stays at maxUndo.
		if (countUndo==maxUndo){
			deleteArrayLine(undoHistory, countUndo, 0);
			undoHistory[countUndo-1]=x;
		}else{
			undoHistory[countUndo++]=x;
		}
		
	}
	//0-add line, 1-delete line, 2-select/unselect line, 3-trimLine, 4-trimCircle, 5-lineCurve, 6-insert text
	public static int undoHistoryPop(){
		// Returns -1 on an empty stack.
		if (countUndo==0) return -1;
		return undoHistory[--countUndo];
	}
	public static int getCountUndo(){
		return countUndo;
	}
	public static void setGridPixel(int x){
		gridPixel = x;
	}
	public static int getGridPixel(){
		return gridPixel;
	}
	public static void setGridColor(int x){
		gridColor = x;
	}
	public static int getGridColor(){
		return gridColor;
	}
	/**
	 * A new line starts unselected with a zero dimension and takes the current colour and width.
	 * No undo entry is pushed here.
	 */
	public static void insertLine(int startX, int startY, int endX, int endY, int type){
		if (countLine<maxLine){
			lineArray[countLine][LINE.X1]=startX;
			lineArray[countLine][LINE.Y1]=startY;
			lineArray[countLine][LINE.X2]=endX;
			lineArray[countLine][LINE.Y2]=endY;
			lineArray[countLine][LINE.SELECTED]=0;
			lineArray[countLine][LINE.TYPE]=type;
			lineArray[countLine][LINE.COLOR]=lineColor;
			lineArray[countLine][LINE.LINESIZE]=lineSize;
			lineArray[countLine][LINE.DIMENSION]=0;
			countLine++;
		}
	}
	/**
	 * The copy is first inserted as LINE and its type is set last, so insertLinePoint can give it
	 * its own point row. Because the new index has no row yet, that call appends one and records
	 * an ARC or CURVE undo entry.
	 */
	public static void duplicateLine(int line){
		insertLine(lineArray[line][LINE.X1],lineArray[line][LINE.Y1],lineArray[line][LINE.X2],lineArray[line][LINE.Y2],LINE_TYPE.LINE);
		// The copy takes over the source's selection group, and the source is unselected at the
		// end.
		lineArray[countLine-1][LINE.SELECTED]=lineArray[line][LINE.SELECTED];
		if (lineArray[line][LINE.TYPE]==LINE_TYPE.CURVE || lineArray[line][LINE.TYPE]==LINE_TYPE.ARC){
			insertLinePoint(pointArray[getFirstPointOfSelectedLine(line)][1],pointArray[getFirstPointOfSelectedLine(line)][2], countLine-1, lineArray[line][LINE.TYPE],true);
		}
		lineArray[countLine-1][LINE.TYPE]=lineArray[line][LINE.TYPE];
		lineArray[countLine-1][LINE.COLOR]=lineArray[line][LINE.COLOR];
		lineArray[countLine-1][LINE.LINESIZE]=lineArray[line][LINE.LINESIZE];
		lineArray[countLine-1][LINE.DIMENSION]=lineArray[line][LINE.DIMENSION];
		lineArray[line][LINE.SELECTED]=0;
	}
	public static void duplicateText(int text){
		// insertText pushes an INSERTTEXT undo entry for the copy. The source is unselected
		// afterwards, as in duplicateLine.
		insertText(textStringArray[text], textArray[text][TEXT.X1], textArray[text][TEXT.Y1], textArray[text][TEXT.X2], textArray[text][TEXT.Y2]);
		textArray[countText-1][TEXT.SELECTED]=textArray[text][TEXT.SELECTED];
		textArray[countText-1][TEXT.TYPE]=textArray[text][TEXT.TYPE];
		textArray[countText-1][TEXT.COLOR]=textArray[text][TEXT.COLOR];
		textArray[countText-1][TEXT.SIZE]=textArray[text][TEXT.SIZE];
		textArray[countText-1][TEXT.DEGREE]=textArray[text][TEXT.DEGREE];
		textArray[text][TEXT.SELECTED]=0;
	}
	public static void deleteLastLine(){
		// Soft-deletes the newest line that is not already deleted, using the current delete
		// number. It then moves that number down and records a DELETE.
		if (countLine > 0){
			for (int i=countLine-1; i>=0; i--){
				if (lineArray[i][LINE.SELECTED]>=0){
					deleteLine(i,countUndoDelete);
					break;
				}
			}
			calcNextUndoDelete();
			undoHistoryPush(UNDO.DELETE);
		}
	}
	/**
	 * Drops the newest row by shrinking the count only. Point rows are not touched.
	 */
	public static void deleteLastLineNoUndo(){
		if (countLine > 0){
				countLine--;
		}
	}
	public static void deleteLastTextNoUndo(){
		if (countText > 0){countText--;}
	}
	/**
	 * Rounds to the nearest grid multiple, measured from canvasSpace, and does not add the margin
	 * back. For example, gridPixel 20, canvasSpace 10 and point 37 give (27+10)/20 = 1.85, which
	 * truncates to 1 and returns 20.
	 */
	public static int snapPoint(int point){
		return (int) Math.abs((point-canvasSpace+0.5*gridPixel)/gridPixel)*gridPixel;
	}
	/**
	 * Same rounding with a grid size supplied by the caller.
	 */
	public static int snapPoint(int point, int myGridPixel){
		return (int) Math.abs((point-canvasSpace+0.5*myGridPixel)/myGridPixel)*myGridPixel;
	}
	
	public static int getCanvasSpace(){return canvasSpace;}
	/**
	 * Returns the end x of the newest line that is not deleted, or 0 if there is none.
	 */
	public static int getRelativeX(){
		int x=0;
		for (int i=countLine-1; i>=0; i--){
			if (lineArray[i][LINE.SELECTED]>=0){x=lineArray[i][LINE.X2];break;}
		}
		return x;
	}
	public static int getRelativeY(){
		int y=0;
		for (int i=countLine-1; i>=0; i--){
			if (lineArray[i][LINE.SELECTED]>=0){y=lineArray[i][LINE.Y2];break;}
		}
		return y;
	}
	
	/**
	 * Counts selected and unselected rows and skips soft-deleted ones.
	 */
	public static int countNonDeletedLines(){
		int x=0;
		for (int i=0; i<countLine; i++){
			if (lineArray[i][LINE.SELECTED]>=0){x++;}
		}
		return x;
	}
	public static int countNonDeletedLines(int lineType){
		int x=0;
		for (int i=0; i<countLine; i++){
			if (lineArray[i][LINE.SELECTED]>=0 & lineArray[i][LINE.TYPE]==lineType){x++;}
		}
		return x;
	}
	public static int getCountLine(){
		return countLine;
	}
	public static int getCountText(){
		return countText;
	}
	public static int getStartX(){
		return startX;
	}
	public static void setStartX(int x){
		startX=x;
	}
	public static int getStartY(){
		return startY;
	}
	public static void setStartY(int x){
		startY=x;
	}
	public static int getMoveX(){
		return moveX;
	}
	public static void setMoveX(int x){
		moveX=x;
	}
	public static int getZoomLevel(){
		return zoomLevel;
	}
	public static void setZoomLevel(int x){
		zoomLevel=x;
	}
	public static int getMoveY(){
		return moveY;
	}
	public static void setMoveY(int x){
		moveY=x;
	}
	public static int getlineColor(){
		return lineColor;
	}
	public static void setlineColor(int x){
		lineColor=x;
	}
	public static int getlineSize(){
		return lineSize;
	}
	public static void setlineSize(int x){
		lineSize=x;
	}
	public static void setCircleXY(int x, int y){
		cx=x;
		cy=y;
	}
	public static int getlineX1(int line){
		return lineArray[line][LINE.X1];
	}
	public static int getlineY1(int line){
		return lineArray[line][LINE.Y1];
	}
	public static void markLineAsSelected(int line){
		// Each single select takes a fresh group number. On unselect, if no other line still
		// carries that group, the first SELECT entry found from the bottom of the undo stack is
		// removed. Soft-deleted lines are left as they are.
		if (lineArray[line][LINE.SELECTED]==0){
			lineArray[line][LINE.SELECTED]=countUndoSelect++;
		}else if (lineArray[line][LINE.SELECTED]>0){
			int UndoSelectNo = lineArray[line][LINE.SELECTED];
			lineArray[line][LINE.SELECTED]=0;
			if (countSelectedLine(UndoSelectNo)==0){
				for (int i=0; i<countUndo; i++){
					if (undoHistory[i]==UNDO.SELECT){deleteArrayLine(undoHistory, countUndo, i);countUndo--;break;}
				}
			}
		}
	}
	public static void markTextAsSelected(int text){
		// Texts do not use group numbers; selected texts always carry 1.
		if (textArray[text][TEXT.SELECTED]==0){
			textArray[text][TEXT.SELECTED]=1;
		}else if (textArray[text][TEXT.SELECTED]>0){
			textArray[text][TEXT.SELECTED]=0;
		}
	}
	public static void markAllLineAsSelected(){
		for (int line=0; line<countLine; line++){
			// All lines selected here share one group number and one SELECT entry, so a single
			// undoSelect clears them together.
			if (lineArray[line][LINE.SELECTED]==0){
				lineArray[line][LINE.SELECTED]=countUndoSelect;
			}
		}
		for (int text=0; text<countText; text++){
			if (textArray[text][TEXT.SELECTED]==0){
				textArray[text][TEXT.SELECTED]=countUndoSelectText;
			}
		}
		countUndoSelect++;
		undoHistoryPush(UNDO.SELECT);
	}
	public static void markAllLineAsUnselected(){
		// Removes every SELECT entry. The post-decrements pass the old count and index, then step
		// back so the entry shifted into slot i is checked too.
		for (int i=0; i<countUndo;i++){
			if (undoHistory[i]==UNDO.SELECT){
				deleteArrayLine(undoHistory, countUndo--, i--);	
			}
		}
		for (int line=0; line<countLine; line++){
			if (lineArray[line][LINE.SELECTED]>0){
				lineArray[line][LINE.SELECTED]=0;
			}
		}
		for (int text=0; text<countText; text++){
			if (textArray[text][TEXT.SELECTED]>0){
				textArray[text][TEXT.SELECTED]=0;
			}
		}
		countUndoSelect=1;
		countUndoSelectText=1;
	}
	public static void setVisibleDimensionLayer(boolean visible){
		visibleDimensionLayer = visible;
	}
	public static Boolean getVisibleDimensionLayer(){
		return visibleDimensionLayer;
	}
	public static void setVisibleMeasuredDimension(boolean visible){
		visibleMeasuredDimension=visible;
	}
	public static Boolean getVisibleMeasuredDimension(){
		return visibleMeasuredDimension;
	}
	public static void setVisibleUnmeasuredDimension(boolean visible){
		visibleUnmeasuredDimension=visible;
	}
	public static Boolean getVisibleUnmeasuredDimension(){
		return visibleUnmeasuredDimension;
	}
	public static void changeSelectedItemsColor(int color){
		// Each change call clears the item's selection, so these loops end once no selected item
		// remains, recolouring one item per pass.
		while ((countSelectedLine()>0)){
			changeLineColor(getSelectedLine(), color);
		}
		while ((countSelectedText()>0)){
			changeTextColor(getSelectedText(), color);
		}
	}
	/**
	 * Recolours the line and unselects it.
	 */
	public static void changeLineColor(int line, int color){
		lineArray[line][LINE.COLOR]=color;
		lineArray[line][LINE.SELECTED]=0;
	}
	public static void changeTextColor(int text, int color){
		textArray[text][TEXT.COLOR]=color;
		textArray[text][TEXT.SELECTED]=0;
	}
	/**
	 * Passing -1 or -2 switches the line to a dash pattern in onDraw.
	 */
	public static void changeLineSize(int line, int lineSize){
		lineArray[line][LINE.LINESIZE]=lineSize;
		lineArray[line][LINE.SELECTED]=0;
	}
	public static void changeTextSize(int text, int textSize){
		textArray[text][TEXT.SIZE]=textSize;
		textArray[text][TEXT.SELECTED]=0;
	}
	public static int getLineSize(int line){
		return lineArray[line][LINE.LINESIZE];
	}
	public static int getTextSize(int text){
		return textArray[text][TEXT.SIZE];
	}
	/**
	 * The value is stored in thousandths of the displayed unit, because onDraw divides it by
	 * 1000.0.
	 */
	public static void changeLineDimension(int line, int dimension){
		lineArray[line][LINE.DIMENSION]=dimension;
		lineArray[line][LINE.SELECTED]=0;
	}
	public static int getLineDimension(int line){
		return lineArray[line][LINE.DIMENSION];
	}
	public static int getSelectedLineColor(int line){
		return lineArray[line][LINE.COLOR];
	}
	public static int getSelectedTextColor(int text){
		return textArray[text][TEXT.COLOR];
	}
	/**
	 * Distance from a tap to the item's shape, depending on type. For a circle or arc it is the
	 * gap between the radius and the point's distance from the centre. For example, centre (0,0),
	 * rim (30,40) and point (0,20) give |50 - 20| = 30. For a curve it is the nearer of the two
	 * infinite lines through start-control and control-end.
	 */
	public static double calculateLineToPointDistance(int line, int x, int y){
		double x1=lineArray[line][LINE.X1];
		double y1=lineArray[line][LINE.Y1];
		double x2=lineArray[line][LINE.X2];
		double y2=lineArray[line][LINE.Y2];
		double x3=x;
		double y3=y;
		double x0=0;
		double y0=0;
		double dist=0;
		if (lineArray[line][LINE.TYPE] == LINE_TYPE.LINE){
			dist = calculateRelativeLineToPointDistance(lineArray, line, x, y);
		}else
		if (lineArray[line][LINE.TYPE] == LINE_TYPE.FREEHAND){
			dist = calculateRelativeLineToPointDistance(lineArray, line, x, y);
		}else{
			if (lineArray[line][LINE.TYPE] == LINE_TYPE.CIRCLE){
				dist=Math.abs(calculatePointToPointDistance(x1,y1,x2,y2)-calculatePointToPointDistance(x1,y1,x3,y3));
			}else
			if (lineArray[line][LINE.TYPE] == LINE_TYPE.CURVE){
				x0=pointArray[getFirstPointOfSelectedLine(line)][1];
				y0=pointArray[getFirstPointOfSelectedLine(line)][2];
				dist = Math.abs((x0-x1)*(y1-y3)-(x1-x3)*(y0-y1))/Math.sqrt(Math.pow((x0-x1),2)+Math.pow((y0-y1),2));
				double dist1 = Math.abs((x2-x0)*(y0-y3)-(x0-x3)*(y2-y0))/Math.sqrt(Math.pow((x2-x0),2)+Math.pow((y2-y0),2));
				
				dist = dist<dist1?dist:dist1;
			}else
			if (lineArray[line][LINE.TYPE] == LINE_TYPE.ARC){
				// The arc's angle range is not considered, so the whole circle counts.
				dist=Math.abs(calculatePointToPointDistance(x1,y1,x2,y2)-calculatePointToPointDistance(x1,y1,x3,y3));
			}
		}
		return dist;
	}
	/**
	 * Reads the X1..Y2 columns of any record and returns the distance to the segment. r is the
	 * projection of the point onto the segment, scaled so 0 is the start and 1 the end.
	 */
	public static double calculateRelativeLineToPointDistance(int[][] myArray, int line, int x, int y){
		double ax=myArray[line][LINE.X1];
		double ay=myArray[line][LINE.Y1];
		double bx=myArray[line][LINE.X2];
		double by=myArray[line][LINE.Y2];
		double cx=x;
		double cy=y;
		double r_numerator = (cy-ay)*(by-ay) + (cx-ax)*(bx-ax);
		double r_denomenator = (bx-ax)*(bx-ax) + (by-ay)*(by-ay);
		double r = r_numerator / r_denomenator;
		double s = ((ay-cy)*(bx-ax)-(ax-cx)*(by-ay) ) / r_denomenator;

		// Inside the segment the perpendicular distance is |s| times the length. For example,
		// segment (0,0)-(10,0) and point (5,3) give r = 0.5 and s = -0.3, so the distance is 3.
		if ( (r>=0) && (r<=1)){
			return Math.abs(s)*Math.sqrt(r_denomenator);
		}else{
			double dist1 = (cx-ax)*(cx-ax) + (cy-ay)*(cy-ay);      
			double dist2 = (cx-bx)*(cx-bx) + (cy-by)*(cy-by);
			return (dist1 < dist2) ? Math.sqrt(dist1) : Math.sqrt(dist2);
		}
	}
	/**
	 * Unlike calculateLineToPointDistance, lines use the infinite-line distance. A point lying
	 * strictly between the endpoints in neither x nor y returns the 500000 sentinel, except for
	 * circles.
	 */
	public static double calculateLineToPointDistance2(int line, int x, int y){
		double x1=lineArray[line][LINE.X1];
		double y1=lineArray[line][LINE.Y1];
		double x2=lineArray[line][LINE.X2];
		double y2=lineArray[line][LINE.Y2];
		double x3=x;
		double y3=y;
		double x0=0;
		double y0=0;
		double dist=0;
		if (lineArray[line][LINE.TYPE] == LINE_TYPE.LINE){
			dist = Math.abs((x2-x1)*(y1-y3)-(x1-x3)*(y2-y1))/Math.sqrt(Math.pow((x2-x1),2)+Math.pow((y2-y1),2));
		}else
			if (lineArray[line][LINE.TYPE] == LINE_TYPE.FREEHAND){
				dist = Math.abs((x2-x1)*(y1-y3)-(x1-x3)*(y2-y1))/Math.sqrt(Math.pow((x2-x1),2)+Math.pow((y2-y1),2));
			}else{
				if (lineArray[line][LINE.TYPE] == LINE_TYPE.CIRCLE){
					dist=Math.abs(calculatePointToPointDistance(x1,y1,x2,y2)-calculatePointToPointDistance(x1,y1,x3,y3));
				}else
					if (lineArray[line][LINE.TYPE] == LINE_TYPE.CURVE){
						x0=pointArray[getFirstPointOfSelectedLine(line)][1];
						y0=pointArray[getFirstPointOfSelectedLine(line)][2];
						dist = Math.abs((x0-x1)*(y1-y3)-(x1-x3)*(y0-y1))/Math.sqrt(Math.pow((x0-x1),2)+Math.pow((y0-y1),2));
						double dist1 = Math.abs((x2-x0)*(y0-y3)-(x0-x3)*(y2-y0))/Math.sqrt(Math.pow((x2-x0),2)+Math.pow((y2-y0),2));
						
						dist = dist<dist1?dist:dist1;
					}
				
			}
		return (lineArray[line][LINE.TYPE] == LINE_TYPE.CIRCLE | checkRelativePointToLine(line, x, y)) ? dist : 500000;
	}
	/**
	 * Plain Euclidean distance.
	 */
	public static double calculatePointToPointDistance(double x1, double y1, double x, double y){
		return Math.sqrt(Math.pow(x1-x,2)+Math.pow(y1-y,2));
	}
	private static boolean checkRelativePointToLine(int line, int x, int y){
		int x1=lineArray[line][LINE.X1];
		int y1=lineArray[line][LINE.Y1];
		int x2=lineArray[line][LINE.X2];
		int y2=lineArray[line][LINE.Y2];
		int x3=x;
		int y3=y;
		// True when the point lies strictly between the endpoints along x or along y.
		return (x1 > x2 ? x1 > x3 & x3 > x2 : x1 < x3 & x3 < x2) | 
				(y1 > y2 ? y1 > y3 & y3 > y2 : y1 < y3 & y3 < y2);
	}
	/**
	 * True for horizontal or vertical lines.
	 */
	public static boolean checkOrthoLine(int line){
		int x1=lineArray[line][LINE.X1];
		int y1=lineArray[line][LINE.Y1];
		int x2=lineArray[line][LINE.X2];
		int y2=lineArray[line][LINE.Y2];
		return (x1==x2 | y1==y2);
	}
	/**
	 * Returns the nearest line that is not deleted, of any type. With no lines, or none closer
	 * than 500000, it returns 0, so 0 cannot be told apart from a real hit on row 0.
	 */
	public static int selectLine(int x, int y){
		double min=500000;
		int minLine=0;
		for (int line=0; line<countLine; line++){
			if (lineArray[line][LINE.SELECTED]>=0){
				double curDist = calculateLineToPointDistance(line, x,y);
					if (curDist<min){
						min=curDist;
						minLine=line;
					}
			}
		}
		return minLine;
	}
	/**
	 * Same search over texts, using the segment from anchor to label point. It also returns 0 when
	 * nothing is found.
	 */
	public static int selectText(int x, int y){
		double min=500000;
		int minText=0;
		for (int text=0; text<countText; text++){
			if (textArray[text][TEXT.SELECTED]>=0){
				double curDist = calculateRelativeLineToPointDistance(textArray, text, x, y);
					if (curDist<min){
						min=curDist;
						minText=text;
					}
			}
		}
		return minText;
	}
	/**
	 * Unlike the untyped overload, this returns -1 when no line of the given type exists.
	 */
	public static int selectLine(int x, int y, int lineType){
		double min=500000;
		int minLine=-1;
		for (int line=0; line<countLine; line++){
			if (lineArray[line][LINE.TYPE]==lineType & lineArray[line][LINE.SELECTED]>=0){
				double curDist = calculateLineToPointDistance(line, x,y);
				if (curDist<min){
					min=curDist;
					minLine=line;
				}
			}
		}
		return minLine;
	}
	/**
	 * Swaps the two endpoints in place. Point rows are not touched.
	 */
	public static void invertVectorLine(int line){
		int temp=lineArray[line][LINE.X1];
		lineArray[line][LINE.X1]=lineArray[line][LINE.X2];
		lineArray[line][LINE.X2]=temp;
		temp=lineArray[line][LINE.Y1];
		lineArray[line][LINE.Y1]=lineArray[line][LINE.Y2];
		lineArray[line][LINE.Y2]=temp;
	}
	/**
	 * Foot of the perpendicular from (x3,y3) onto the infinite line. Vertical and horizontal lines
	 * are handled first so the slope never divides by zero.
	 */
	public static int[] calcIntersectionPoint(int line, double x3, double y3){
		int[]  retArr = new int[2];
		double x1=lineArray[line][LINE.X1];
		double y1=lineArray[line][LINE.Y1];
		double x2=lineArray[line][LINE.X2];
		double y2=lineArray[line][LINE.Y2];
		if (x2-x1==0) {
			retArr[0]=(int)x1;
			retArr[1]=(int)y3;
		}else
		if (y2-y1==0){
			retArr[0]=(int)x3;
			retArr[1]=(int)y1;
		}else{
			//Point x1 cancelation
			double buf = y3-y1+(y2-y1)/(x2-x1)*x1+x3*((x2-x1)/(y2-y1));
			retArr[0]=(int)(buf/((y2-y1)/(x2-x1)+(x2-x1)/(y2-y1)));
			//determine Y
			retArr[1]=(int)((y2-y1)/(x2-x1)*(retArr[0]-x1)+y1);
		}
		return retArr;
	}
	/**
	 * Returns {x, y, flag}. The flag is 1 with zero coordinates when the lines are parallel,
	 * otherwise 0.
	 */
	public static int[] calcIntersectionOfLines(int lineOne, int lineTwo){
		int[]  retArr = new int[3];
		double x1=lineArray[lineOne][LINE.X1];
		double y1=lineArray[lineOne][LINE.Y1];
		double x2=lineArray[lineOne][LINE.X2];
		double y2=lineArray[lineOne][LINE.Y2];
		double x3=lineArray[lineTwo][LINE.X1];
		double y3=lineArray[lineTwo][LINE.Y1];
		double x4=lineArray[lineTwo][LINE.X2];
		double y4=lineArray[lineTwo][LINE.Y2];
		retArr[2]=0;
		// parallel lines have no intersection
		if ((y2-y1)*(x4-x3)==(y4-y3)*(x2-x1)){
			retArr[0]=0;
			retArr[1]=0;
			retArr[2]=1;
		}else{
			
			// A vertical line fixes x directly. Otherwise both slope forms are equated. For
			// example, (0,0)-(10,10) against (0,10)-(10,0) gives x = (0 - 0 - 0 + 10)/(1 - (-1)) =
			// 5.
			if (x2-x1==0) {
				retArr[0]=(int)x2;
			}else
			if (x4-x3==0){
				retArr[0]=(int)x4;
			}else{
				//Point x1 cancelation
				retArr[0]=(int)(((y2-y1)/(x2-x1)*x1-(y4-y3)/(x4-x3)*x3-y1+y3)/((y2-y1)/(x2-x1)-(y4-y3)/(x4-x3)));
			}
			if (y2-y1==0) {
				retArr[1]=(int)y2;
			}else
			if (y4-y3==0){
				retArr[1]=(int)y4;
			}else{
				//determine Y
				if (x1==x2){
					retArr[1]=(int)((y4-y3)/(x4-x3)*(retArr[0]-x3)+y3);
				}else{
					retArr[1]=(int)((y2-y1)/(x2-x1)*(retArr[0]-x1)+y1);
				}
			}
		}
		return retArr;
	}
	public static void markLineInArea(int x1, int y1, int x2, int y2){
		boolean selectAnyLine=false;
		for (int line=0; line<countLine; line++){
			int x3 = lineArray[line][LINE.X1];
			int y3 = lineArray[line][LINE.Y1];
			int x4 = lineArray[line][LINE.X2];
			int y4 = lineArray[line][LINE.Y2];
			// Both endpoints must lie strictly inside the box. Curve control points and circle
			// rims are not checked, and points on an edge do not count.
			if (
				(x1 > x2 ? x1 > x3 & x3 > x2 & x1 > x4 & x4 > x2 : x1 < x3 & x3 < x2 & x1 < x4 & x4 < x2) & 
				(y1 > y2 ? y1 > y3 & y3 > y2 & y1 > y4 & y4 > y2 : y1 < y3 & y3 < y2 & y1 < y4 & y4 < y2)
				){
				// Lines selected in one box share a group. Already selected lines inside are
				// unselected, and deleted ones are left alone.
				if (lineArray[line][LINE.SELECTED]==0){
					lineArray[line][LINE.SELECTED]=countUndoSelect;
					selectAnyLine=true;
				}else if (lineArray[line][LINE.SELECTED]>0){
					lineArray[line][LINE.SELECTED]=0;
				}
			}
		}
		if (selectAnyLine){countUndoSelect++;
		}
	}
	public static void markTextInArea(int x1, int y1, int x2, int y2){
		boolean selectAnyLine=false;
		for (int text=0; text<countText; text++){
			int x3 = textArray[text][TEXT.X1];
			int y3 = textArray[text][TEXT.Y1];
			int x4 = textArray[text][TEXT.X2];
			int y4 = textArray[text][TEXT.Y2];
			// Same strict box test applied to both text points. Matching texts toggle between 1
			// and 0.
			if (
				(x1 > x2 ? x1 > x3 & x3 > x2 & x1 > x4 & x4 > x2 : x1 < x3 & x3 < x2 & x1 < x4 & x4 < x2) & 
				(y1 > y2 ? y1 > y3 & y3 > y2 & y1 > y4 & y4 > y2 : y1 < y3 & y3 < y2 & y1 < y4 & y4 < y2)
				){
				if (textArray[text][TEXT.SELECTED]==0){
					textArray[text][TEXT.SELECTED]=1;
				}else if (textArray[text][TEXT.SELECTED]>0){
					textArray[text][TEXT.SELECTED]=0;
				}
			}
		}
		if (selectAnyLine){
			countUndoSelectText++;
		}
	}
	public static void deleteSelected(){
		// One DELETE entry covers every selected line, since they all get the same negative
		// number.
		if (countSelectedLine()>0) undoHistoryPush(UNDO.DELETE);
		for (int i=0; i<countLine; i++){
			if (lineArray[i][LINE.SELECTED]>0){
				// The row is only relabelled, not removed. Stepping back makes the loop revisit
				// it, see the new negative value and move on.
				deleteLine(i--,countUndoDelete);
			}
		}
		for (int i=0; i<countText; i++){
			if (textArray[i][TEXT.SELECTED]>0){
				// Texts are soft-deleted with -1 directly, outside the numbered delete groups.
				textArray[i][TEXT.SELECTED]=-1;
			}
		}
		calcNextUndoDelete();
	}
	public static void copySelectedLine(){
		int tmpCountLine=countLine;
		// The loop stops at the count taken before copying, so new copies are not copied again.
		// Each copy is set to group 1 and its source is unselected.
		for (int i=0; i<tmpCountLine; i++){
			if (lineArray[i][LINE.SELECTED]>0){
					duplicateLine(i);
				lineArray[countLine-1][LINE.SELECTED]=1;
			}
		}
		calcNextUndoSelect();
	}
	/**
	 * Copies are shifted by the offset. A curve's control point moves with them, while an arc's
	 * row holds angles and is not shifted.
	 */
	public static void copySelectedLine(int offsetX, int offsetY){
		int tmpCountLine=countLine;
		for (int i=0; i<tmpCountLine; i++){
			if (lineArray[i][LINE.SELECTED]>0){
					duplicateLine(i);
				lineArray[countLine-1][LINE.X1]=lineArray[countLine-1][LINE.X1]+offsetX;
				lineArray[countLine-1][LINE.Y1]=lineArray[countLine-1][LINE.Y1]+offsetY;
				lineArray[countLine-1][LINE.X2]=lineArray[countLine-1][LINE.X2]+offsetX;
				lineArray[countLine-1][LINE.Y2]=lineArray[countLine-1][LINE.Y2]+offsetY;
				if (lineArray[countLine-1][LINE.TYPE] == LINE_TYPE.CURVE){
					pointArray[getFirstPointOfSelectedLine(countLine-1)][1]=pointArray[getFirstPointOfSelectedLine(countLine-1)][1]+offsetX;
					pointArray[getFirstPointOfSelectedLine(countLine-1)][2]=pointArray[getFirstPointOfSelectedLine(countLine-1)][2]+offsetY;
				}
				lineArray[countLine-1][LINE.SELECTED]=1;
			}
		}
		calcNextUndoSelect();
	}
	/**
	 * Unlike copySelectedLine, the copies keep their source's group number and the sources are
	 * unselected, so further moves act on the copies.
	 */
	public static void copySelectedItems(int offsetX, int offsetY){
		int tmpCount=countLine;
		for (int i=0; i<tmpCount; i++){
			if (lineArray[i][LINE.SELECTED]>0){
					duplicateLine(i);
				lineArray[countLine-1][LINE.X1]=lineArray[countLine-1][LINE.X1]+offsetX;
				lineArray[countLine-1][LINE.Y1]=lineArray[countLine-1][LINE.Y1]+offsetY;
				lineArray[countLine-1][LINE.X2]=lineArray[countLine-1][LINE.X2]+offsetX;
				lineArray[countLine-1][LINE.Y2]=lineArray[countLine-1][LINE.Y2]+offsetY;
				if (lineArray[countLine-1][LINE.TYPE] == LINE_TYPE.CURVE){
					pointArray[getFirstPointOfSelectedLine(countLine-1)][1]=pointArray[getFirstPointOfSelectedLine(countLine-1)][1]+offsetX;
					pointArray[getFirstPointOfSelectedLine(countLine-1)][2]=pointArray[getFirstPointOfSelectedLine(countLine-1)][2]+offsetY;
				}
			}
		}
		tmpCount=countText;
		for (int i=0; i<tmpCount; i++){
			if (textArray[i][TEXT.SELECTED]>0){
					duplicateText(i);
				textArray[countText-1][TEXT.X1]=textArray[countText-1][TEXT.X1]+offsetX;
				textArray[countText-1][TEXT.Y1]=textArray[countText-1][TEXT.Y1]+offsetY;
				textArray[countText-1][TEXT.X2]=textArray[countText-1][TEXT.X2]+offsetX;
				textArray[countText-1][TEXT.Y2]=textArray[countText-1][TEXT.Y2]+offsetY;
			}
		}		
		calcNextUndoSelect();
	}
	public static void setLineType(int line, int type){
		lineArray[line][LINE.TYPE]=type;
	}
	public static int getLineType(int line){
		return lineArray[line][LINE.TYPE];
	}
	public static int countSelectedLine(){
		int cntSelectedLines=0;
		for (int i=0; i<countLine; i++){
			if (lineArray[i][LINE.SELECTED]>0){cntSelectedLines++;}
		}
		return cntSelectedLines;
	}
	/**
	 * Counts lines carrying exactly this SELECTED value, so a negative argument counts one delete
	 * group.
	 */
	public static int countSelectedLine(int selectNo){
		int cntSelectedLines=0;
		for (int i=0; i<countLine; i++){
			if (lineArray[i][LINE.SELECTED]==selectNo){cntSelectedLines++;}
		}
		return cntSelectedLines;
	}
	public static int countSelectedText(){
		int cntSelectedTexts=0;
		for (int i=0; i<countText; i++){
			if (textArray[i][TEXT.SELECTED]>0){
				cntSelectedTexts++;
			}
		}
		return cntSelectedTexts;
	}
	public static int getSelectedText(){
		int selectedText=-1;
		for (int i=0; i<countText; i++){
			if (textArray[i][TEXT.SELECTED]>0){
				selectedText=i;
				break;
			}
		}
		return selectedText;
	}
	/**
	 * Returns the nth selected text, counting from 1. An nth of 1 or less gives the first, a
	 * larger nth than the number selected gives the last selected one, and -1 means none. For
	 * example, with selected texts 2, 5 and 7, nth 2 returns 5.
	 */
	public static int getSelectedText(int nth){
		int selectedText=-1;
		for (int i=0; i<countText; i++){
			if (textArray[i][TEXT.SELECTED]>0){
				selectedText=i;
				nth=nth-1;
				if (nth<=0){
					break;
				}
			}
		}
		return selectedText;
	}
	public static int getSelectedLine(){
		int selectedLines=-1;
		for (int i=0; i<countLine; i++){
			if (lineArray[i][LINE.SELECTED]>0){
				selectedLines=i;
				break;
			}
		}
		return selectedLines;
	}
	/**
	 * Same counting rule as getSelectedText(int) over lines. rotateSelection and the flip loops
	 * rely on it to walk the selection.
	 */
	public static int getSelectedLine(int nth){
		int selectedLines=-1;
		for (int i=0; i<countLine; i++){
			if (lineArray[i][LINE.SELECTED]>0){
				selectedLines=i;
				nth=nth-1;
				if (nth<=0){
					break;
				}
			}
		}
		return selectedLines;
	}
	/**
	 * A soft delete: the row stays in place with a negative label so undoDelete can restore it.
	 */
	private static void deleteLine(int x, int localCountUndoDelete){
		lineArray[x][LINE.SELECTED]=localCountUndoDelete;
	}
	public static void undoDelete(){
		for (int i=0; i<countLine; i++){
			// countUndoDelete + 1 is the most recent delete group, and the < -1 check means at
			// least one exists. For example, groups -1 and -2 make the counter -3, so lines at -2
			// are restored.
			if (countUndoDelete<-1 & lineArray[i][LINE.SELECTED]==countUndoDelete+1){
				lineArray[i][LINE.SELECTED]=0;
			}
		}
		calcNextUndoDelete();
	}
	public static void undoSelect(){
		for (int i=0; i<countLine; i++){
			// Unselects the newest selection group, countUndoSelect - 1. A value of 1 means no
			// group exists.
			if (countUndoSelect>1 & lineArray[i][LINE.SELECTED]==countUndoSelect-1){
				lineArray[i][LINE.SELECTED]=0;
			}
		}
		calcNextUndoSelect();
	}
	/**
	 * Lowest SELECTED value (0 if none is negative) minus one. With nothing deleted the result is
	 * -1.
	 */
	private static void calcNextUndoDelete(){
		countUndoDelete=0;
		for (int i=0; i<countLine; i++){
			if (lineArray[i][LINE.SELECTED]<countUndoDelete){
				countUndoDelete=lineArray[i][LINE.SELECTED];
			}
		}
		countUndoDelete--;
	}
	/**
	 * Highest SELECTED value plus one, so 1 when nothing is selected.
	 */
	private static void calcNextUndoSelect(){
		countUndoSelect=0;
		for (int i=0; i<countLine; i++){
			if (lineArray[i][LINE.SELECTED]>countUndoSelect){
				countUndoSelect=lineArray[i][LINE.SELECTED];
			}
		}
		countUndoSelect++;
	}
	private static void calcNextUndoSelectText(){
		countUndoSelectText=0;
		for (int i=0; i<countText; i++){
			if (textArray[i][TEXT.SELECTED]>countUndoSelectText){
				countUndoSelectText=textArray[i][TEXT.SELECTED];
			}
		}
		countUndoSelectText++;
	}
	/**
	 * Permanently removes soft-deleted lines. Point rows of deleted owners go first, while owner
	 * indices are still valid. Each later line removal then renumbers the remaining rows. Text
	 * rows marked -1 stay in place.
	 */
	public static void clearUndoDeleteHistory(){
		for (int i=0; i<countPoint; i++){
			if (lineArray[pointArray[i][0]][LINE.SELECTED]<0){
				deleteArrayLine(pointArray, countPoint--, 3, i--);
			}
		}
		for (int line=0; line<countLine; line++){
			if (lineArray[line][LINE.SELECTED]<0){
				validatePointArray(line);
				deleteArrayLine(lineArray, countLine, recordLenght, line--);
				countLine--;
			}
		}
		countUndoDelete=-1;
	}
	/**
	 * Shifts rows after deleteLine up by one. The last row keeps its old data and the caller must
	 * lower the count.
	 */
	private static void deleteArrayLine(int[][] array, int rows, int columns, int deleteLine){
		for (int i=deleteLine; i<rows-1; i++){
			for (int j=0; j<columns; j++){
				array[i][j]=array[i+1][j];
			}
		}
		
	}
	private static void deleteArrayLine(int[] array, int rows, int deleteLine){
		for (int i=deleteLine; i<rows-1; i++){
				array[i]=array[i+1];
		}
		
	}
	/**
	 * Swaps every column of two line records. Point rows keep their old owner indices.
	 */
	private static void swapRecords(int x, int y){
		for (int i=0; i<recordLenght; i++){
			int temp = lineArray[x][i];
			lineArray[x][i]=lineArray[y][i];
			lineArray[y][i]=temp;
		}
	}
	/**
	 * Returns [minX, minY, maxX, maxY] over all line endpoints, seeded from row 0's start point.
	 * Circles count only by centre and rim point, and soft-deleted rows are included.
	 */
	public static int[] calcSVGDimension(){
		int[] dimension = {lineArray[0][LINE.X1], lineArray[0][LINE.Y1], lineArray[0][LINE.X1], lineArray[0][LINE.Y1]};
		for (int i=0; i<countLine; i++){
			if ((dimension[0]>lineArray[i][LINE.X1])|(dimension[0]>lineArray[i][LINE.X2])){dimension[0]=lineArray[i][LINE.X1]<lineArray[i][LINE.X2]?lineArray[i][LINE.X1]:lineArray[i][LINE.X2];}
			if ((dimension[2]<lineArray[i][LINE.X1])|(dimension[2]<lineArray[i][LINE.X2])){dimension[2]=lineArray[i][LINE.X1]>lineArray[i][LINE.X2]?lineArray[i][LINE.X1]:lineArray[i][LINE.X2];}
			if ((dimension[1]>lineArray[i][LINE.Y1])|(dimension[1]>lineArray[i][LINE.Y2])){dimension[1]=lineArray[i][LINE.Y1]<lineArray[i][LINE.Y2]?lineArray[i][LINE.Y1]:lineArray[i][LINE.Y2];}
			if ((dimension[3]<lineArray[i][LINE.Y1])|(dimension[3]<lineArray[i][LINE.Y2])){dimension[3]=lineArray[i][LINE.Y1]>lineArray[i][LINE.Y2]?lineArray[i][LINE.Y1]:lineArray[i][LINE.Y2];}			
		}
		return dimension;
	}
	public static void writeSVG(){
		for (int i=0; i<countLine; i++){
			if (lineArray[i][LINE.TYPE] == LINE_TYPE.LINE | lineArray[i][LINE.TYPE] == LINE_TYPE.FREEHAND){
				int color;
				// White is written as black, and every other colour is kept.
				if (lineArray[i][LINE.COLOR]==Color.WHITE){
					color=Color.BLACK;
				}else{
					color=lineArray[i][LINE.COLOR];
				}
				SaveASCII.writeToFile("  <line x1=\""+lineArray[i][LINE.X1]+""+lineArray[i][LINE.Y1]+""+lineArray[i][LINE.X2]+""+lineArray[i][LINE.Y2]+"\"");
				// Opacity is alpha/255, so a fully opaque colour gives 1.0.
				SaveASCII.writeToFile("        stroke-opacity=\""+ Color.alpha(color)/255.0+"\" stroke=\"rgb("+
						Color.red(color)+", "+Color.green(color)+", "+Color.blue(color)+")"+
						"\" stroke-width=\""+lineArray[i][LINE.LINESIZE]+"");
			}else
			if (lineArray[i][LINE.TYPE] == LINE_TYPE.CIRCLE){
				int color;
				if (lineArray[i][LINE.COLOR]==Color.WHITE){
					color=Color.BLACK;
				}else{
					color=lineArray[i][LINE.COLOR];
				}
				SaveASCII.writeToFile("  <circle cx=\""+lineArray[i][LINE.X1]+""+lineArray[i][LINE.Y1]+""+calculatePointToPointDistance(lineArray[i][LINE.X1],lineArray[i][LINE.Y1],lineArray[i][LINE.X2],lineArray[i][LINE.Y2])+"\"");
				SaveASCII.writeToFile("         fill=\"none\" stroke-opacity=\""+ Color.alpha(color)/255.0+"\" stroke=\"rgb("+
						Color.red(color)+", "+Color.green(color)+", "+Color.blue(color)+")"+
						"\" stroke-width=\""+lineArray[i][LINE.LINESIZE]+"");
			}else
			if (lineArray[i][LINE.TYPE] == LINE_TYPE.CURVE){
				int color;
				if (lineArray[i][LINE.COLOR]==Color.WHITE){
					color=Color.BLACK;
				}else{
					color=lineArray[i][LINE.COLOR];
				}
				SaveASCII.writeToFile("  <path d=\"M"+lineArray[i][LINE.X1]+","+lineArray[i][LINE.Y1]+
						""+pointArray[getFirstPointOfSelectedLine(i)][1]+","+pointArray[getFirstPointOfSelectedLine(i)][2]+
						" "+pointArray[getFirstPointOfSelectedLine(i)][1]+","+pointArray[getFirstPointOfSelectedLine(i)][2]+
						" "+lineArray[i][LINE.X2]+","+lineArray[i][LINE.Y2]+"\"");
				SaveASCII.writeToFile("         fill=\"none\" stroke-opacity=\""+ Color.alpha(color)/255.0+"\" stroke=\"rgb("+
						Color.red(color)+", "+Color.green(color)+", "+Color.blue(color)+")"+
						"\" stroke-width=\""+lineArray[i][LINE.LINESIZE]+"");
			}
		}
	}
	/**
	 * Passes each record to SaveFileKey.encode without type tags: points, then lines, then texts.
	 * Newlines are dropped from text strings.
	 */
	public static void writeInternalDAT(){
		for (int j=0; j<countPoint; j++){
			String tempLine ="";
			for (int k=0; k<3; k++){
				tempLine+=pointArray[j][k]+":";
			}
			SaveFileKey.encode(tempLine);
		}
		for (int i=0; i<countLine; i++){
			String tempLine ="";
			for (int j=0; j<recordLenght; j++){
				tempLine+=lineArray[i][j]+":";
			}
			SaveFileKey.encode(tempLine);
		}

		for (int i=0; i<countText; i++){
			String tempLine ="";
			tempLine+=textStringArray[i].replace("\n", "")+":";
			for (int j=0; j<textRecordLenght; j++){
				tempLine+=textArray[i][j]+":";
			}
			SaveFileKey.encode(tempLine);
		}
	}
	public static void writeInternalDAT(FileOutputStream fos) throws IOException {
		// The key stream restarts here and is consumed record by record in write order. A reader
		// must rebuild the same stream and read the records back in the same order.
		SaveFileKey.initKey();
		for (int j=0; j<countPoint; j++){
			// Each record is tagged P, L or T for parseDat and ends with a newline, so after
			// decoding the reader can split records on newlines.
			String tempLine ="P:";
			for (int k=0; k<3; k++){
				tempLine+=pointArray[j][k]+":";
			}
			tempLine+="\n";
			try {
				StringBuilder result = new StringBuilder();
				// Each character is XORed with the character at the same position of a key of the
				// same length. Applying the same key again restores the text.
				String key = SaveFileKey.nextKey(tempLine.length());
					for (int k = 0; k < tempLine.length(); k++)
				        result.append((char)(tempLine.charAt(k) ^ key.charAt(k)));
			   fos.write(result.toString().getBytes());
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
		for (int i=0; i<countLine; i++){
			String tempLine ="L:";
			for (int j=0; j<recordLenght; j++){
				tempLine+=lineArray[i][j]+":";
			}
			tempLine+="\n";
			try {
				StringBuilder result = new StringBuilder();
				String key = SaveFileKey.nextKey(tempLine.length());
					for (int k = 0; k < tempLine.length(); k++)
				        result.append((char)(tempLine.charAt(k) ^ key.charAt(k)));
			   fos.write(result.toString().getBytes());
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
		for (int i=0; i<countText; i++){
			String tempLine ="T:";
			// Newlines inside a text become carriage returns so the record stays on one line.
			// parseDat turns them back.
			tempLine+=textStringArray[i].replace("\n", "\r")+":";
			for (int j=0; j<textRecordLenght; j++){
				tempLine+=textArray[i][j]+":";
			}
			tempLine+="\n";
			try {
				StringBuilder result = new StringBuilder();
				String key = SaveFileKey.nextKey(tempLine.length());
					for (int k = 0; k < tempLine.length(); k++)
				        result.append((char)(tempLine.charAt(k) ^ key.charAt(k)));
			   fos.write(result.toString().getBytes());
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}
	/**
	 * Plain-text variant through SaveASCII, with untagged colon-separated records.
	 */
	public static void writeDAT(){
		for (int j=0; j<countPoint; j++){
			String tempLine ="";
			for (int k=0; k<3; k++){
				tempLine+=pointArray[j][k]+":";
			}
			SaveASCII.writeToFile(tempLine);
		}
		for (int i=0; i<countLine; i++){
			String tempLine ="";
			for (int j=0; j<recordLenght; j++){
				tempLine+=lineArray[i][j]+":";
			}
			SaveASCII.writeToFile(tempLine);
		}
		for (int i=0; i<countText; i++){
			String tempLine ="";
			tempLine+=textStringArray[i].replace("\n", "")+":";
			for (int j=0; j<textRecordLenght; j++){
				tempLine+=textArray[i][j]+":";
			}
			SaveASCII.writeToFile(tempLine);
		}
	}
	
	/**
	 * Resets counts, view state and the selection and delete counters. The array contents stay but
	 * lie beyond the counts, and the undo stack count is not reset here.
	 */
	public static void deleteAllData(){
		countLine = 0;
		countPoint = 0;
		countText = 0;
		startX = 0;
		startY = 0;
		moveX = 0;
		moveY = 0;
		zoomLevel = 1;
		SaveASCII.setFilename(null, null);
		countUndoDelete=-1;
		countUndoSelect=1;
		countUndoSelectText=1;
	}
	
	public static void parseDat(String readLine){
		// The first field is the record tag. Any other tag, including an empty line, is ignored.
		String[] fields=readLine.split(":");
		if (fields[0].compareTo("P")==0){
			for (int j=0; j<3; j++){
				// A missing or non-numeric field becomes 0 instead of aborting the load, because
				// both the parse error and the index error are caught.
				try {pointArray[countPoint][j]=Integer.parseInt(fields[j+1]);}
				catch (Exception e){pointArray[countPoint][j]=0;}
			}
			countPoint++;
		}else if (fields[0].compareTo("L")==0){
			for (int j=0; j<recordLenght; j++){
				try {lineArray[countLine][j]=Integer.parseInt(fields[j+1]);}
				catch (Exception e){lineArray[countLine][j]=0;}
			}
			countLine++;
		}else if (fields[0].compareTo("T")==0){
			// The string is field 1, and the numeric columns start at field 2.
			try {textStringArray[countText]=fields[1].replace("\r", "\n");}
			catch (Exception e){textStringArray[countText]="";}
			for (int j=0; j<textRecordLenght; j++){
				try {textArray[countText][j]=Integer.parseInt(fields[j+2]);}
				catch (Exception e){textArray[countText][j]=0;}
			}
			countText++;
		}
	}
	/**
	 * The endpoint nearer the tap is moved to intersectP. For example, a tap near X1,Y1 replaces
	 * the start point.
	 */
	public static void trimLine(int selectedLine, int intersectP[], int x, int y){
		if (calculatePointToPointDistance(
				lineArray[selectedLine][LINE.X1], lineArray[selectedLine][LINE.Y1],
				x,	y) < 
			calculatePointToPointDistance(
					lineArray[selectedLine][LINE.X2], lineArray[selectedLine][LINE.Y2],
					x,	y))
		{
			changeLinePoint(selectedLine, intersectP, true);
		}else{
			changeLinePoint(selectedLine, intersectP, false);
		}
	}
	/**
	 * Turns the circle nearest the tap into an arc cut by the selected line, when the line's shape
	 * passes within the circle's radius of its centre. The returned string only names the branch
	 * taken.
	 */
	public static String trimCircle(int selectedLine, int x, int y){
		String tmp ="000";
		int circle = selectLine(x,y,LINE_TYPE.CIRCLE);
		tmp+=" "+selectedLine+" "+circle;
		if (circle != -1){
			if (calculateLineToPointDistance(selectedLine, lineArray[circle][LINE.X1],lineArray[circle][LINE.Y1]) < 
					calculatePointToPointDistance(lineArray[circle][LINE.X1],lineArray[circle][LINE.Y1],lineArray[circle][LINE.X2],lineArray[circle][LINE.Y2])){
				double x1 = lineArray[selectedLine][LINE.X1];
				double y1 = lineArray[selectedLine][LINE.Y1];
				double x2 = lineArray[selectedLine][LINE.X2];
				double y2 = lineArray[selectedLine][LINE.Y2];
				double cx1 = lineArray[circle][LINE.X1];
				double cy1 = lineArray[circle][LINE.Y1];
				double cx2 = lineArray[circle][LINE.X2];
				double cy2 = lineArray[circle][LINE.Y2];
				tmp="1";
				// l is the distance from centre to line and k the half chord. atan2(k,l) is half
				// the angle the chord covers. For example, r = 50 and l = 30 give k = 40, a half
				// angle of 53.13 and a sweep fi of -106.26 degrees.
				double r = calculatePointToPointDistance(cx1, cy1, cx2, cy2);
				double l = calculateLineToPointDistance(selectedLine, lineArray[circle][LINE.X1], lineArray[circle][LINE.Y1]);
				double k = pythagoreanSqLeg(r,l);
				// The start angle is measured from the line's direction, rotated by -90 and then
				// by the half angle.
				double th =-90+(Math.atan2(y2-y1, x2-x1))*180/Math.PI+(Math.atan2(k, l)*180/Math.PI);
				double fi =-(Math.atan2(k, l)*180/Math.PI)*2;
				// For vertical lines the start and sweep are replaced depending on which side of
				// the line the tap lies and on whether the centre is on, left of or right of the
				// line.
				if (x2-x1==0) {
					if (x < x1){
						if (cx1==x1){
							fi=-180;
							tmp="0000";
						}else if (cx1 < x1){	
							fi=-2*th;
							tmp="0001";
						}else{
							fi=2*th;
							th=180-th;
							tmp="0002";
						}						
					}	else	
					if (cx1==x1){
						fi=180;
						tmp="00023";
					}else if (cx1 < x1){	
						fi=360-2*th;
						tmp="0003";
					}else{
						fi=2*th;
						th=180-th;
						tmp="0004";
					}
				} else
				if (y2-y1==0){
					if (y < y1){
						if (cy1==y1){
							fi=180;
							tmp="0005";
						}else if (cy1 < y1){
							th=-th;
							fi=90+th;
							tmp="0006";
						}else{
							fi=2*(90-th);
							tmp="0007";
						}
					}else				
					if (cy1==y1){
						fi=-180;
						tmp="0008";
					}else if (cy1 < y1){
						th=-th;
						fi=-180-2*th;
						tmp="0009";
					}else{
						fi=-2*(90+th);
						tmp="0010";
					}
				}
				// Overwrite mode adds one angle row and pushes ARC the first time. If the circle
				// already has a row, the angles are replaced with no new undo entry. The type
				// becomes ARC in both cases.
				insertLinePoint((int) th, (int) fi, circle, LINE_TYPE.ARC,true);
			}
		}
		return "tmp="+tmp;
	}
	/**
	 * The other leg of a right triangle. It is NaN when the leg exceeds the hypotenuse, which the
	 * caller's radius test in trimCircle avoids.
	 */
	private static double pythagoreanSqLeg(double hypotenuse, double sqrLeg){
		return Math.sqrt(Math.pow(hypotenuse, 2)-Math.pow(sqrLeg, 2));
	}
	/**
	 * Saves the old endpoint in undoTrimPoint before overwriting it and unselects the line.
	 * Pushing TRIM is left to the caller.
	 */
	public static void changeLinePoint(int selectedLine, int intersectP[], boolean linePoint){
		if (linePoint){
			undoTrimPoint[0]=selectedLine;
			undoTrimPoint[1]=0;
			undoTrimPoint[2]=lineArray[selectedLine][LINE.X1];
			undoTrimPoint[3]=lineArray[selectedLine][LINE.Y1];
			lineArray[selectedLine][LINE.X1]=intersectP[0];
			lineArray[selectedLine][LINE.Y1]=intersectP[1];
		}else{
			undoTrimPoint[0]=selectedLine;
			undoTrimPoint[1]=1;
			undoTrimPoint[2]=lineArray[selectedLine][LINE.X2];
			undoTrimPoint[3]=lineArray[selectedLine][LINE.Y2];
			lineArray[selectedLine][LINE.X2]=intersectP[0];
			lineArray[selectedLine][LINE.Y2]=intersectP[1];
		}
		lineArray[selectedLine][LINE.SELECTED]=0;
	}
	/**
	 * Restores the endpoint saved by the last changeLinePoint. A second call restores the same
	 * point again.
	 */
	public static void undoLineTrim(){
		if (undoTrimPoint[1]==0){
			lineArray[undoTrimPoint[0]][LINE.X1]=undoTrimPoint[2];
			lineArray[undoTrimPoint[0]][LINE.Y1]=undoTrimPoint[3];
		}else if (undoTrimPoint[1]==1){
			lineArray[undoTrimPoint[0]][LINE.X2]=undoTrimPoint[2];
			lineArray[undoTrimPoint[0]][LINE.Y2]=undoTrimPoint[3];
		}
	}
	/**
	 * Removes the newest point row and makes its owner a straight line again. This relies on point
	 * rows being appended in the same order as their CURVE undo entries.
	 */
	public static void undoLineCurve(){
		if (countPoint>0){lineArray[pointArray[--countPoint][0]][LINE.TYPE]=LINE_TYPE.LINE;}
	}
	/**
	 * Same as undoLineCurve, but the owner goes back to a full circle.
	 */
	public static void undoCircleArc(){
		if (countPoint>0){lineArray[pointArray[--countPoint][0]][LINE.TYPE]=LINE_TYPE.CIRCLE;}
	}
	private static int countSelectedPoint(int selectedLine){
		int countPoints=0;
		for (int i=0; i<countPoint; i++){
			if (pointArray[i][0]==selectedLine){countPoints++;}
		}
		return countPoints;
	}
	/**
	 * Returns -1 when the line has no point row.
	 */
	private static int getFirstPointOfSelectedLine(int selectedLine){
		int firstPoints=-1;
		for (int i=0; i<countPoint; i++){
			if (pointArray[i][0]==selectedLine){
				firstPoints=i;
				break;
			}
		}
		return firstPoints;
	}
	public static void insertLinePoint(int x, int y, int selectedLine, int lineType, boolean overwrite){
		// The type is set even when no point is written.
		setLineType(selectedLine, lineType);
		// Overwrite mode keeps at most one row per line: it appends when there is none and updates
		// in place when there is one. Undo is recorded only when a row is appended.
		if (overwrite){
			int cntSelPoints=countSelectedPoint(selectedLine);
			if (cntSelPoints==0){
				pointArray[countPoint][0]=selectedLine;
				pointArray[countPoint][1]=x;
				pointArray[countPoint][2]=y;
				countPoint++;
				if (lineType==LINE_TYPE.ARC){
					undoHistoryPush(UNDO.ARC);
				}else
				if (lineType==LINE_TYPE.CURVE){
					// A curve drawn right after a DUPLICATE_LINE replaces that entry with
					// MULTIPLE_CURVE. One undo then reverts the curve, removes the copied line and
					// drops SELECT entries.
					if (countUndo>0 && undoHistory[countUndo-1]==UNDO.DUPLICATE_LINE){//check if redraw
						undoHistory[countUndo-1]=UNDO.MULTIPLE_CURVE;
					}else{
						undoHistoryPush(UNDO.CURVE);//draw
					}
				}
			}else
			if (cntSelPoints==1){
				int selPoint = getFirstPointOfSelectedLine(selectedLine);
				pointArray[selPoint][1]=x;
				pointArray[selPoint][2]=y;
			}
			
		}else{
			// Non-overwrite mode always appends a row and always records undo.
			pointArray[countPoint][0]=selectedLine;
			pointArray[countPoint][1]=x;
			pointArray[countPoint][2]=y;
			countPoint++;
			if (lineType==LINE_TYPE.ARC){
				undoHistoryPush(UNDO.ARC);
			}else
			if (lineType==LINE_TYPE.CURVE){
				undoHistoryPush(UNDO.CURVE);
			}
		}
	}
	/**
	 * Rotates the selection by 90 degrees about the start point of the first selected line, or of
	 * the first selected text if no line is selected. At least one item must be selected, since
	 * otherwise the pivot lookup uses index -1.
	 */
	public static void rotateSelection(boolean clockWise){
		int centralPointX;
		if (countSelectedLine()==0){
			centralPointX = textArray[getSelectedText()][TEXT.X1];
		}else{
			centralPointX = lineArray[getSelectedLine()][LINE.X1];
		}
		int centralPointY;
		if (countSelectedLine()==0){
			centralPointY = textArray[getSelectedText()][TEXT.Y1];
		}else{
			centralPointY = lineArray[getSelectedLine()][LINE.Y1];
		}
		// With screen y pointing down, the clockwise case maps the offset (dx,dy) to (-dy,dx). For
		// example, pivot (10,10) and point (20,10) become (10,20). Only CURVE control points turn
		// with their line, and arc angles are left as they are.
		if (clockWise){ 
			for (int i=1; i<=countSelectedLine(); i++){
				int selectedLine = getSelectedLine(i);
				int temp = (centralPointY - (centralPointX - lineArray[selectedLine][LINE.X1]));
				lineArray[selectedLine][LINE.X1] = centralPointY - lineArray[selectedLine][LINE.Y1] + centralPointX;
				lineArray[selectedLine][LINE.Y1] = temp;
				temp = (centralPointY - (centralPointX - lineArray[selectedLine][LINE.X2]));
				lineArray[selectedLine][LINE.X2] = centralPointY - lineArray[selectedLine][LINE.Y2] + centralPointX;
				lineArray[selectedLine][LINE.Y2] = temp;
				if (lineArray[selectedLine][LINE.TYPE] == LINE_TYPE.CURVE){
					int point=getFirstPointOfSelectedLine(selectedLine);
					temp = (centralPointY - (centralPointX - pointArray[point][1]));
					pointArray[point][1] = centralPointY - pointArray[point][2] + centralPointX;
					pointArray[point][2] = temp;
				}
			}
			for (int i=1; i<=countSelectedText(); i++){
				int selectedText = getSelectedText(i);
				int temp = (centralPointY - (centralPointX - textArray[selectedText][TEXT.X1]));
				textArray[selectedText][TEXT.X1] = centralPointY - textArray[selectedText][TEXT.Y1] + centralPointX;
				textArray[selectedText][TEXT.Y1] = temp;
				temp = (centralPointY - (centralPointX - textArray[selectedText][TEXT.X2]));
				textArray[selectedText][TEXT.X2] = centralPointY - textArray[selectedText][TEXT.Y2] + centralPointX;
				textArray[selectedText][TEXT.Y2] = temp;
			}
		}else{
			// The counter-clockwise case maps (dx,dy) to (dy,-dx), so (20,10) about (10,10)
			// becomes (10,0).
			for (int i=1; i<=countSelectedLine(); i++){
				int selectedLine = getSelectedLine(i);
				int temp = (centralPointY + (centralPointX - lineArray[selectedLine][LINE.X1]));
				lineArray[selectedLine][LINE.X1] = centralPointX - (centralPointY - lineArray[selectedLine][LINE.Y1]);
				lineArray[selectedLine][LINE.Y1] = temp;
				temp = (centralPointY + (centralPointX - lineArray[selectedLine][LINE.X2]));
				lineArray[selectedLine][LINE.X2] = centralPointX - (centralPointY - lineArray[selectedLine][LINE.Y2]);
				lineArray[selectedLine][LINE.Y2] = temp;
				if (lineArray[selectedLine][LINE.TYPE] == LINE_TYPE.CURVE){
					int point=getFirstPointOfSelectedLine(selectedLine);
					temp = (centralPointY + (centralPointX - pointArray[point][1]));
					pointArray[point][1] = centralPointX - (centralPointY - pointArray[point][2]);
					pointArray[point][2] = temp;
				}
			}
			for (int i=1; i<=countSelectedText(); i++){
				int selectedText = getSelectedText(i);
				int temp = (centralPointY + (centralPointX - textArray[selectedText][TEXT.X1]));
				textArray[selectedText][TEXT.X1] = centralPointX - (centralPointY - textArray[selectedText][TEXT.Y1]);
				textArray[selectedText][TEXT.Y1] = temp;
				temp = (centralPointY + (centralPointX - textArray[selectedText][TEXT.X2]));
				textArray[selectedText][TEXT.X2] = centralPointX - (centralPointY - textArray[selectedText][TEXT.Y2]);
				textArray[selectedText][TEXT.Y2] = temp;
			}
		}
	}
	/**
	 * Moves selected items by the change since the last call. setMoveX and setMoveY must hold the
	 * drag start before the first call. For example, moveX 100 and x 130 shift everything by 30.
	 */
	public static void moveSelection(int x, int y){
		for (int i = 0; i<countLine; i++){
			if (lineArray[i][LINE.SELECTED]>0){
				lineArray[i][LINE.X1]=lineArray[i][LINE.X1]+(x-moveX);
				lineArray[i][LINE.Y1]=lineArray[i][LINE.Y1]+(y-moveY);
				lineArray[i][LINE.X2]=lineArray[i][LINE.X2]+(x-moveX);
				lineArray[i][LINE.Y2]=lineArray[i][LINE.Y2]+(y-moveY);
			}
		}
		for (int i = 0; i<countText; i++){
			if (textArray[i][TEXT.SELECTED]>0){
				textArray[i][TEXT.X1]=textArray[i][TEXT.X1]+(x-moveX);
				textArray[i][TEXT.Y1]=textArray[i][TEXT.Y1]+(y-moveY);
				textArray[i][TEXT.X2]=textArray[i][TEXT.X2]+(x-moveX);
				textArray[i][TEXT.Y2]=textArray[i][TEXT.Y2]+(y-moveY);
			}
		}
		// Control points move only for selected curves, because arc rows hold angles.
		for (int i=0; i<countPoint; i++){
			if (lineArray[pointArray[i][0]][LINE.SELECTED]>0 & lineArray[pointArray[i][0]][LINE.TYPE] == LINE_TYPE.CURVE){
				pointArray[i][1]+=x-moveX;
				pointArray[i][2]+=y-moveY;
			}
		}
		moveX=x;
		moveY=y;
	}
	public static void saveDatFile(){
				
	}
	/**
	 * Like clearUndoDeleteHistory, it purges soft-deleted lines and renumbers point owners. It
	 * also resets the selection counters and empties the undo stack.
	 */
	public static void clearUndoHistory(){
		for (int i=0; i<countPoint; i++){
			if (lineArray[pointArray[i][0]][LINE.SELECTED]<0){
				deleteArrayLine(pointArray, countPoint--, 3, i--);
			}
		}
		for (int line=0; line<countLine; line++){
			if (lineArray[line][LINE.SELECTED]<0){
				validatePointArray(line);
				deleteArrayLine(lineArray, countLine--, recordLenght, line--);
			}
		}
		countUndoDelete=-1;
		countUndoSelect=1;
		countUndoSelectText=1;
		countUndo=0;
	}
	/**
	 * Removes every entry with this code. The post-decrements pass the old count, then re-check
	 * the slot that was shifted down.
	 */
	public static void clearUndoHistoryByType(int i){
		for (int j=0; j<countUndo; j++){
			if (undoHistory[j]==i){deleteArrayLine(undoHistory, countUndo--,j--);}
		}
	}
	/**
	 * After line row deleteLine is removed, later rows move up one, so owner indices at or above
	 * it drop by one. Rows owned by the removed line must already be gone.
	 */
	private static void validatePointArray(int deleteLine){
		for (int i=0; i<countPoint; i++){
			if ((pointArray[i][0]>=deleteLine)){
				pointArray[i][0]--;
			}
		}
	}
	/**
	 * Clears the model, then reads an app-private file and XOR-decodes it with a key stream seeded
	 * from the file's name and modification time.
	 */
	public static String openInternalSettings(String filename, Context cont){
		try {
			deleteAllData();
			String readString="";
			FileInputStream fileInputStream = cont.openFileInput(filename);
			int count=0;
			int size=fileInputStream.available();
			int maxSize=2048;
			int readSize;
			int i;
			// The modification time is rounded to the nearest hour. For example, 10:45 passes the
			// 30-minute test, becomes 11:45 and is then cut to 11:00, while 10:20 becomes 10:00.
			int seconds =(int)(cont.getFileStreamPath(filename).lastModified()/1000);
			if ((seconds%3600)/60>30)seconds+=3600;
			seconds-=seconds%3600;
			// A .autosave suffix is stripped, so the autosave and the named file share one key
			// name.
			if (filename.length() > 9 ? filename.substring(filename.length()-9, filename.length()).compareTo(".autosave")==0 : false){
				SaveFileKey.setInternalName(filename.substring(0, filename.length()-9));
			}else SaveFileKey.setInternalName(filename);
			SaveFileKey.initKey(seconds);
			do{
				// The file is decoded in chunks of at most 2048 bytes. The key stream is consumed
				// chunk by chunk, and available() is taken as the file size.
				if (maxSize>size){readSize=size;}else{readSize=maxSize;}
				byte[] readBytes = new byte[readSize];
				fileInputStream.read(readBytes);
				String readStringC=new String(readBytes);
				StringBuilder result =new StringBuilder();
				size-=readSize;
				String key = SaveFileKey.nextKey(readStringC.length());
					for (int k = 0; k < readStringC.length(); k++)
				        result.append((char)(readStringC.charAt(k) ^ key.charAt(k)));
				// The -1 limit keeps a trailing empty piece. The last piece may be an incomplete
				// record, so it is carried into the next chunk instead of being parsed.
				String[] readLine =(readString+result.toString()).split("\n", -1);
				for (i=0; i<(readLine.length-1);i++){
					parseDat(readLine[i]);
					count++;
				}
				readString=readLine[readLine.length-1];

			}while (size>0);
			fileInputStream.close();
			// The carried remainder is parsed after the loop. If the file ended with a newline it
			// is empty, which parseDat ignores, but it still adds one to the count.
			parseDat(readString);
			count++;
			return "Loaded "+count+" lines";
		} catch (IOException resf) {
			Log.e(TAG, "Could not read/write file " +resf.getMessage());
			return "Failed to open file.";
		}
	}
	/**
	 * Reads plain records from a file under the external storage root, one record per line. It
	 * also sets the SaveASCII filename to it.
	 */
	public static String openDatFile(String filename){
        try {
        	deleteAllData();
        	File	txtFile = new File(Environment.getExternalStorageDirectory(), filename);
            BufferedReader input = new BufferedReader(new FileReader(txtFile));
            int count=0;
            String line;
            SaveASCII.setFilename(filename);
            while ((line = input.readLine()) != null) {
        		parseDat(line);
            	count++;
            }
            input.close();
            return "Loaded "+count+" lines";
           } catch (IOException resf) {
        	   Log.e(TAG, "Could not read/write file " +resf.getMessage());
        	return "Failed to open file.";   
           }
	}
	/**
	 * File.delete reports failure by returning false. Thrown exceptions are logged and give the
	 * same message.
	 */
	public static String deleteDatFile(String filename){
		try {
        	File	txtFile = new File(Environment.getExternalStorageDirectory(), filename);
        	if (txtFile.delete()){
        		return "File "+filename+" deleted.";
        	}else{
        		return "Failed to delete file.";	     
        	}
           } catch (Exception resf) {
        	   Log.e(TAG, "Could not read/write file " +resf.getMessage());
        	   return "Failed to delete file.";   
           }
	}
	/**
	 * Pops one entry and reverses it, returning the popped code or -1 when the stack is empty. A
	 * code with no matching case is popped with no other effect.
	 */
	public static int undo(){
		int ret=-1;
		if (countUndo>0){
			ret = undoHistoryPop();
			switch(ret){
			case UNDO.DRAW:deleteLastLineNoUndo();break; //add line
			case UNDO.DELETE:undoDelete();break; //delete line
			case UNDO.SELECT:undoSelect();break; //select line
			case UNDO.TRIM:undoLineTrim();break; //trim/align line
			case UNDO.ARC:undoCircleArc();break; //insert circle ARC
			case UNDO.CURVE:undoLineCurve();break; //line curve
			case UNDO.INSERTTEXT:deleteLastTextNoUndo();break; //insertText
			case UNDO.DUPLICATE_LINE:deleteLastLineNoUndo();break; //insertTang 
			case UNDO.MULTIPLE_CURVE:undoLineCurve();clearUndoHistoryByType(UNDO.SELECT);deleteLastLineNoUndo();break; //redrawTang 
			}
		}
		return ret;
	}
	/**
	 * Reflects a coordinate about the mirror. For example, mirror 50 and point 30 give 70.
	 */
	public static int calculateMirrorPoint(int point, int mirror){
		return mirror * 2 - point;
	}
	/**
	 * Midpoint of the selection's extent along one axis, seeded from the first selected line or
	 * else the first selected text. With nothing selected the seeds swap to -1000 and 1000, so it
	 * returns 0.
	 */
	public static int calculateMedianPoint(boolean axisX){
		int min=1000;
		int max=-1000;
		if (countSelectedLine()>0){
			int line=getSelectedLine();
			min=lineArray[line][axisX?LINE.X1:LINE.Y1];
			max=lineArray[line][axisX?LINE.X2:LINE.Y2];
		}else
		if (countSelectedText()>0){
			int line=getSelectedText();
			if (min>textArray[line][axisX?TEXT.X1:TEXT.Y1]){min=textArray[line][axisX?TEXT.X1:TEXT.Y1];}
			if (max<textArray[line][axisX?TEXT.X2:TEXT.Y2]){max=textArray[line][axisX?TEXT.X2:TEXT.Y2];}
		}
		if (max<min){
			int temp=min;
			min=max;
			max=temp;
		}
		for (int i=1; i<=countSelectedLine(); i++){
			int line=getSelectedLine(i);
			if (max<lineArray[line][axisX?LINE.X1:LINE.Y1])max= lineArray[line][axisX?LINE.X1:LINE.Y1];
			if (max<lineArray[line][axisX?LINE.X2:LINE.Y2])max= lineArray[line][axisX?LINE.X2:LINE.Y2];
			if (min>lineArray[line][axisX?LINE.X1:LINE.Y1])min= lineArray[line][axisX?LINE.X1:LINE.Y1];
			if (min>lineArray[line][axisX?LINE.X2:LINE.Y2])min= lineArray[line][axisX?LINE.X2:LINE.Y2];
		}
		for (int i=1; i<=countSelectedText(); i++){
			int line=getSelectedText(i);
			if (max<textArray[line][axisX?TEXT.X1:TEXT.Y1])max= textArray[line][axisX?TEXT.X1:TEXT.Y1];
			if (max<textArray[line][axisX?TEXT.X2:TEXT.Y2])max= textArray[line][axisX?TEXT.X2:TEXT.Y2];
			if (min>textArray[line][axisX?TEXT.X1:TEXT.Y1])min= textArray[line][axisX?TEXT.X1:TEXT.Y1];
			if (min>textArray[line][axisX?TEXT.X2:TEXT.Y2])min= textArray[line][axisX?TEXT.X2:TEXT.Y2];
		}
		return (min+max)/2;
	}
	/**
	 * Mirrors the selection about its own midpoint on the chosen axis. Curve control points are
	 * mirrored too, and arc angles are not.
	 */
	public static void flipSelectedLineAxis(boolean axisX){
		int mirrorPoint = calculateMedianPoint(axisX);
		for (int i=1; i<=countSelectedLine(); i++){
			int line=getSelectedLine(i);
			lineArray[line][axisX?LINE.X1:LINE.Y1]=calculateMirrorPoint(lineArray[line][axisX?LINE.X1:LINE.Y1], mirrorPoint);
			lineArray[line][axisX?LINE.X2:LINE.Y2]=calculateMirrorPoint(lineArray[line][axisX?LINE.X2:LINE.Y2], mirrorPoint);
			if (lineArray[line][LINE.TYPE]==LINE_TYPE.CURVE) pointArray[getFirstPointOfSelectedLine(line)][axisX?1:2]= calculateMirrorPoint(pointArray[getFirstPointOfSelectedLine(line)][axisX?1:2], mirrorPoint);
		}
		for (int i=1; i<=countSelectedText(); i++){
			int line=getSelectedText(i);
			textArray[line][axisX?TEXT.X1:TEXT.Y1]=calculateMirrorPoint(textArray[line][axisX?TEXT.X1:TEXT.Y1], mirrorPoint);
			textArray[line][axisX?TEXT.X2:TEXT.Y2]=calculateMirrorPoint(textArray[line][axisX?TEXT.X2:TEXT.Y2], mirrorPoint);
		}
	}
	/**
	 * A new text is unselected, white and at the default size, and is recorded for undo. Once
	 * maxText is reached it is ignored.
	 */
	public static void insertText(String text, int startX, int startY, int endX, int endY){
		if (countText<maxText){
			textStringArray[countText]=text;
			textArray[countText][TEXT.X1]=startX;
			textArray[countText][TEXT.Y1]=startY;
			textArray[countText][TEXT.X2]=endX;
			textArray[countText][TEXT.Y2]=endY;
			textArray[countText][TEXT.SELECTED]=0;
			textArray[countText][TEXT.TYPE]=TEXT_TYPE.TEXT;
			textArray[countText][TEXT.COLOR]=Color.WHITE;
			textArray[countText][TEXT.SIZE]=textSize;
			countText++;
			undoHistoryPush(UNDO.INSERTTEXT);
		}
	}
	/**
	 * Indices at or beyond countText are ignored.
	 */
	public static void modifyText(int editText, String text){
		if (editText<countText){
			textStringArray[editText]=text;
		}
	}
	public static String getInternalName(){
		return SaveFileKey.getInternalName();
	}
	public static void setInternalName(String cName){
		SaveFileKey.setInternalName(cName);
	}
	/**
	 * Returns null for an index at or beyond countText.
	 */
	public static CharSequence getTextFromArray(int editText){
		return editText<countText?textStringArray[editText]:null;
	}
}
