package com.meldeto.lib.colorpicker;

import android.app.AlertDialog;
import android.content.Context;

/** Skeleton until the colour picker issue is resolved. */
public class ColorPickerDialog extends AlertDialog {
	public ColorPickerDialog(Context context, int initialColor){ super(context); throw new UnsupportedOperationException(); }
	public void setAlphaSliderVisible(boolean visible){ throw new UnsupportedOperationException(); }
	public int getColor(){ throw new UnsupportedOperationException(); }
}
