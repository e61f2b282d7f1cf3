/*
 * Keeps a colour as hue, saturation, value and alpha, and rebuilds its touch areas from the view's
 * current size on every call: a saturation-value square, a hue bar BAR pixels wide on the right
 * after a GAP, and, when shown, an alpha bar below. A down event picks the area it hits, and that
 * event and every later one of the gesture are mapped into that area. setColor and touches both go
 * through changed(), which passes the new colour to the listener and redraws.
 */
package com.meldeto.lib.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Picks a colour by touch: saturation and value in the square, the hue on the bar to its right,
 * and, when the slider is visible, the alpha on the bar below.
 */
public class ColorPickerView extends View {

	public interface OnColorChangedListener {
		void onColorChanged(int color);
	}

	private static final float BAR = 30f;
	private static final float GAP = 10f;

	private float hue = 0f;
	private float sat = 0f;
	private float val = 1f;
	private int alpha = 0xff;
	private boolean showAlpha = false;
	private OnColorChangedListener listener;
	/**
	 * Area hit by the last down event; moves in the same gesture keep editing it even outside its
	 * bounds, and null means the gesture began outside every area.
	 */
	private RectF touched;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint marker = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		marker.setStyle(Paint.Style.STROKE);
		marker.setStrokeWidth(3f);
		marker.setColor(Color.WHITE);
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.listener = listener;
	}

	public void setColor(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hue = hsv[0];
		sat = hsv[1];
		val = hsv[2];
		alpha = Color.alpha(color);
		changed();
	}

	public int getColor() {
		return Color.HSVToColor(alpha, new float[] {hue, sat, val});
	}

	public void setAlphaSliderVisible(boolean visible) {
		showAlpha = visible;
		invalidate();
	}

	private RectF satValRect() {
		// On a 300 by 200 view with the alpha slider shown, the square spans 0..260 across and
		// 0..160 down; with the slider hidden it takes the full 200 height.
		return new RectF(0, 0, getWidth() - BAR - GAP, getHeight() - (showAlpha ? BAR + GAP : 0));
	}

	private RectF hueRect() {
		return new RectF(getWidth() - BAR, 0, getWidth(), satValRect().bottom);
	}

	private RectF alphaRect() {
		return new RectF(0, getHeight() - BAR, satValRect().right, getHeight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		RectF sv = satValRect();
		RectF hb = hueRect();
		int pureHue = Color.HSVToColor(new float[] {hue, 1f, 1f});
		// The square is a horizontal white-to-hue gradient multiplied by a vertical white-to-black
		// one, so the top right shows the pure hue and the bottom edge is black.
		Shader white = new LinearGradient(sv.left, 0, sv.right, 0, Color.WHITE, pureHue, Shader.TileMode.CLAMP);
		Shader black = new LinearGradient(0, sv.top, 0, sv.bottom, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
		paint.setShader(new ComposeShader(black, white, PorterDuff.Mode.MULTIPLY));
		canvas.drawRect(sv, paint);
		int[] hues = new int[7];
		// Seven stops at 0, 60, ..., 360 degrees; the last equals the first, so the bar runs from
		// red back to red, top to bottom.
		for (int i = 0; i < hues.length; i++) hues[i] = Color.HSVToColor(new float[] {i * 60f, 1f, 1f});
		paint.setShader(new LinearGradient(0, hb.top, 0, hb.bottom, hues, null, Shader.TileMode.CLAMP));
		canvas.drawRect(hb, paint);
		// Uses the same mapping as onTouchEvent: saturation grows to the right, value falls toward
		// the bottom.
		canvas.drawCircle(sv.left + sat * sv.width(), sv.top + (1f - val) * sv.height(), 6f, marker);
		float hueY = hb.top + hue / 360f * hb.height();
		canvas.drawLine(hb.left, hueY, hb.right, hueY, marker);
		if (showAlpha) {
			RectF ab = alphaRect();
			int color = getColor();
			// Runs from the current colour fully transparent to the same colour fully opaque.
			paint.setShader(new LinearGradient(ab.left, 0, ab.right, 0, color & 0x00ffffff, color | 0xff000000, Shader.TileMode.CLAMP));
			canvas.drawRect(ab, paint);
			float alphaX = ab.left + alpha / 255f * ab.width();
			canvas.drawLine(alphaX, ab.top, alphaX, ab.bottom, marker);
		}
		paint.setShader(null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touched = null;
			for (RectF area : showAlpha ? new RectF[] {satValRect(), hueRect(), alphaRect()} : new RectF[] {satValRect(), hueRect()})
				if (area.contains(x, y)) touched = area;
		}
		if (touched == null) return false;
		// Fractions are clamped to 0..1, so dragging past an edge pins the value; x 40 in a
		// 260-wide square gives saturation of about 0.15.
		float fx = Math.max(0f, Math.min(1f, (x - touched.left) / touched.width()));
		float fy = Math.max(0f, Math.min(1f, (y - touched.top) / touched.height()));
		// The area is told apart by comparing it with freshly built rectangles; one that is
		// neither the square nor the hue bar is taken as the alpha bar.
		if (touched.equals(satValRect())) {
			sat = fx;
			val = 1f - fy;
		} else if (touched.equals(hueRect())) {
			// The top of the bar is hue 0 and the bottom 360, as in the gradient drawn above.
			hue = fy * 360f;
		} else {
			alpha = Math.round(fx * 255f);
		}
		changed();
		return true;
	}

	private void changed() {
		if (listener != null) listener.onColorChanged(getColor());
		invalidate();
	}
}
