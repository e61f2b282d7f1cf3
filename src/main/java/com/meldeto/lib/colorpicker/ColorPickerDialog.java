/*
 * Wraps a ColorPickerView in an alert dialog. The old-colour panel is painted once with the
 * initial colour, and the new-colour panel follows each change that the view reports through
 * onColorChanged. getColor reads the view, so the result is the colour last set by a touch.
 */
package com.meldeto.lib.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * A dialog that picks a colour: the initial colour on the left panel, the picked one on the right.
 */
public class ColorPickerDialog extends AlertDialog implements ColorPickerView.OnColorChangedListener {

	private final ColorPickerView mColorPicker;
	private final View mNewColor;

	public ColorPickerDialog(Context context, int initialColor) {
		super(context);
		View layout = LayoutInflater.from(context).inflate(R.layout.dialog_color_picker, null);
		setView(layout);
		setTitle(R.string.strPickColor);
		mColorPicker = layout.findViewById(R.id.color_picker_view);
		mNewColor = layout.findViewById(R.id.new_color_panel);
		layout.findViewById(R.id.old_color_panel).setBackgroundColor(initialColor);
		mColorPicker.setOnColorChangedListener(this);
		// Called after the listener is registered, so the view's change callback also paints the
		// new-colour panel with the initial colour.
		mColorPicker.setColor(initialColor);
	}

	public void onColorChanged(int color) {
		mNewColor.setBackgroundColor(color);
	}

	public void setAlphaSliderVisible(boolean visible) {
		mColorPicker.setAlphaSliderVisible(visible);
	}

	public int getColor() {
		return mColorPicker.getColor();
	}
}
