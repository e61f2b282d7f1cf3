/*
 * Drives DimensionActivity's digit wheels with synthetic touches. It checks that a selected line's
 * dimension, and the flags of the dimension layers, come back through the activity result. It also
 * checks the wrap-around rule of WheelView directly.
 */
package com.meldeto.wizplancore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.meldeto.lib.wheel.WheelView;
import com.meldeto.lib.wheel.adapters.NumericWheelAdapter;
import com.meldeto.wizplanpro.DimensionActivity;
import com.meldeto.wizplanpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The dimension of a selected line on the digit wheels. */
@RunWith(RobolectricTestRunner.class)
public class DimensionTest extends PlanTest {

	/**
	 * One drag made of a down event, a single move and an up event; WheelView turns only by whole
	 * item heights of the move, and the up event finishes the scroll.
	 */
	private static void turn(View wheel, float fromY, float toY) {
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, fromY, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, toY, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, toY, 0));
	}

	@Test
	public void wheelsSetTheSelectedLinesDimensionAndLayers() {
		drag(100, 100, 220, 100);
		DrawGrid.changeLineDimension(0, 1234);
		click(R.id.btnUp0);
		tap(150, 90);
		click(R.id.btnUp7);
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(DimensionActivity.class.getName(), started.getComponent().getClassName());

		DimensionActivity wheels = Robolectric.buildActivity(DimensionActivity.class, started).setup().get();
		WheelView hundreds = (WheelView) wheels.findViewById(R.id.dim_4);
		// Dimension 1234 shows as 1, 2 and 3 on dim_3, dim_4 and dim_5.
		assertEquals(1, ((WheelView) wheels.findViewById(R.id.dim_3)).getCurrentItem());
		assertEquals(2, hundreds.getCurrentItem());
		assertEquals(3, ((WheelView) wheels.findViewById(R.id.dim_5)).getCurrentItem());
		int itemHeight = hundreds.getHeight() / 3;
		// The drag moves up 3h - (h - 1) = 2h + 1 pixels, where h is the item height, which
		// truncates to 2 items and turns the hundreds wheel from 2 to 4.
		turn(hundreds, 3 * itemHeight, itemHeight - 1);
		wheels.findViewById(R.id.chkViewDimLayerMeasured).performClick();
		wheels.findViewById(R.id.btnDimOk).performClick();

		ShadowActivity shadow = shadowOf(wheels);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		shadowOf(a).receiveResult(started, shadow.getResultCode(), shadow.getResultIntent());
		assertEquals(1430, DrawGrid.getLineDimension(0));
		assertTrue(DrawGrid.getVisibleMeasuredDimension());
		assertFalse(DrawGrid.getVisibleUnmeasuredDimension());
	}

	@Test
	public void aCyclicWheelWrapsRoundAndAPlainOneStops() {
		DimensionActivity wheels = Robolectric.buildActivity(DimensionActivity.class).setup().get();
		WheelView cyclic = (WheelView) wheels.findViewById(R.id.dim_1);
		int itemHeight = cyclic.getHeight() / 3;
		// Dragging down from h to 2h + 1 gives (int)(-(h + 1) / h) = -1, so the cyclic wheel turns
		// back one item and wraps from 0 to 9.
		turn(cyclic, itemHeight, 2 * itemHeight + 1);
		assertEquals(9, cyclic.getCurrentItem());

		WheelView plain = new WheelView(wheels, null);
		plain.setViewAdapter(new NumericWheelAdapter(wheels, 0, 9));
		plain.setCurrentItem(9);
		// Index 10 is past the end of 0..9, so the plain wheel ignores it and stays on 9.
		plain.setCurrentItem(10);
		assertEquals(9, plain.getCurrentItem());
		plain.setCyclic(true);
		// Once the wheel is cyclic, the same index wraps to 0.
		plain.setCurrentItem(10);
		assertEquals(0, plain.getCurrentItem());
	}
}
