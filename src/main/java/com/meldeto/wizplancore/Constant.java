/*
 * Holds shared constants: a preferences file name, a freehand accuracy value, a grid size, and
 * nested groups of int codes. APP_MODE numbers interaction modes, LINE_TYPE and TEXT_TYPE number
 * kinds of shapes and text, UNDO numbers kinds of undoable actions, and LINE and TEXT name slots
 * counted from 0 upward. Each group starts again at 0, so a code only has meaning alongside the
 * group it was taken from.
 */
package com.meldeto.wizplancore;

public class Constant{

	public static final String LOGIN_PREF = "LoginPrefsFile";
	public static final int FREE_HAND_ACCURACY = 5;
	public static final int EKP_GRID_SIZE = 30;

    /**
     * Codes run from 0 to 14 with no gaps or repeats. A newly added mode needs a number not
     * already used here, or the two modes would be indistinguishable.
     */
    public class APP_MODE{
    	public static final int DRAW = 0;
    	public static final int PAN = 1;
    	public static final int SELECT = 2;
    	public static final int FREE_HAND = 3;
    	public static final int TRIM = 4;
    	public static final int ARC_3d_POINT = 5;
    	public static final int CIRCLE = 6;
    	public static final int TRIM_INTERSECTION = 7;
    	public static final int MOVE_SELECTION = 8;
    	public static final int TRIM_CIRCLE = 9;
    	public static final int ZOOM = 10;
    	public static final int DIM_LEICA = 11;
    	public static final int INSERT_TEXT = 12;
        public static final int RECTANGLE = 13;
    	public static final int SELECT_TEXT = 14;
    }

    public class LINE_TYPE{
    	public static final int LINE = 0;
    	public static final int FREEHAND = 1;
    	public static final int CURVE = 2;
    	public static final int CIRCLE = 3;
    	public static final int ARC = 4;
    }
    
    public class TEXT_TYPE{
    	public static final int TEXT = 0;
    }
    
    /**
     * These numbers overlap other groups: DRAW is 0 both here and in APP_MODE, and SELECT is 2 in
     * both. A stored int therefore does not say which group it came from.
     */
    public class UNDO{
    	public static final int DRAW = 0;
    	public static final int DELETE = 1;
    	public static final int SELECT = 2;
    	public static final int TRIM = 3;
    	public static final int ARC = 4;
    	public static final int CURVE = 5;
    	public static final int INSERTTEXT = 6;
    	public static final int DUPLICATE_LINE = 7;
    	public static final int MULTIPLE_CURVE = 8;
    	public static final int SELECT_TEXT = 9;
    	
    }

    /**
     * Slots 0 to 8 follow one another without gaps. Slots 0 to 6 have the same names and numbers
     * as in TEXT, and only slots 7 and 8 differ between the two groups.
     */
    public class LINE{
    	public static final int X1 = 0;
    	public static final int Y1 = 1;
		public static final int X2 = 2;
		public static final int Y2 = 3;
		public static final int SELECTED = 4;
		public static final int TYPE = 5;
		public static final int COLOR = 6;
        public static final int LINESIZE = 7;
		public static final int DIMENSION = 8;
    }
    
    public class TEXT{
    	public static final int X1 = 0;
    	public static final int Y1 = 1;
		public static final int X2 = 2;
		public static final int Y2 = 3;
		public static final int SELECTED = 4;
		public static final int TYPE = 5;
		public static final int COLOR = 6;
		public static final int SIZE = 7;
		public static final int DEGREE = 8;
    }
}
