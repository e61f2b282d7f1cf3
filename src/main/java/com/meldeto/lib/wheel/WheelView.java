/*
 * Draws three rows, with currentItem in the middle, and gets each row's view from the adapter,
 * reusing it on later draws. A drag or scroll() moves the current item through setCurrentItem,
 * which ignores an index outside the range on a plain wheel, wraps it on a cyclic one, and
 * notifies changing listeners only on a real change. Scroll listeners hear one start and one
 * finish around each drag or animation.
 */
package com.meldeto.lib.wheel;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;

import com.meldeto.lib.wheel.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel of items: it shows the adapter's items around the current one and turns by a vertical
 * drag or by scroll(). A cyclic wheel wraps round from its last item to its first.
 */
public class WheelView extends View {

	/**
	 * The current item sits in the middle, so VISIBLE_ITEMS / 2 rows show above it.
	 */
	private static final int VISIBLE_ITEMS = 3;

	private WheelViewAdapter viewAdapter;
	private int currentItem = 0;
	private boolean isCyclic = false;
	private Interpolator interpolator;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
	/**
	 * Row views cached by row and passed back to the adapter as convertView; cleared when the
	 * adapter changes, so a new adapter builds its own views.
	 */
	private final List<View> itemViews = new ArrayList<View>();
	private final Paint centerPaint = new Paint();
	private float lastTouchY;
	/**
	 * Guards the scroll listeners, so a start and its finish are each reported once.
	 */
	private boolean isScrolling = false;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		centerPaint.setColor(0x40FFFFFF);
	}

	public void setViewAdapter(WheelViewAdapter adapter) {
		viewAdapter = adapter;
		itemViews.clear();
		invalidate();
	}

	public void setCurrentItem(int index) {
		if (viewAdapter == null || viewAdapter.getItemsCount() == 0) return;
		int count = viewAdapter.getItemsCount();
		if (index < 0 || index >= count) {
			if (!isCyclic) return;
			// Also wraps negative indices: with 10 items, -1 becomes ((-1 % 10) + 10) % 10 = 9,
			// and 10 becomes 0.
			index = ((index % count) + count) % count;
		}
		// Setting the item that is already current notifies no listener.
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener listener : changingListeners)
				listener.onChanged(this, old, currentItem);
			invalidate();
		}
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	public void setCyclic(boolean cyclic) {
		isCyclic = cyclic;
		invalidate();
	}

	public void setInterpolator(Interpolator interpolator) {
		this.interpolator = interpolator;
	}

	/**
	 * Turns the wheel by itemsToScroll items over time milliseconds.
	 */
	public void scroll(int itemsToScroll, int time) {
		// Each update adds the animated offset to the item that was current at the start, so it
		// sets an absolute position instead of adding up offsets.
		final int start = currentItem;
		startScrolling();
		ValueAnimator animator = ValueAnimator.ofInt(0, itemsToScroll);
		animator.setDuration(time);
		if (interpolator != null) animator.setInterpolator(interpolator);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				setCurrentItem(start + (Integer) animation.getAnimatedValue());
				// Scrolling is reported finished on the update that reaches the final fraction.
				if (animation.getAnimatedFraction() >= 1f) finishScrolling();
			}
		});
		animator.start();
	}

	private void startScrolling() {
		if (!isScrolling) {
			isScrolling = true;
			for (OnWheelScrollListener listener : scrollingListeners)
				listener.onScrollingStarted(this);
		}
	}

	private void finishScrolling() {
		if (isScrolling) {
			isScrolling = false;
			for (OnWheelScrollListener listener : scrollingListeners)
				listener.onScrollingFinished(this);
		}
	}

	private int getItemHeight() {
		// At least 1, so the division in onTouchEvent never divides by zero before layout.
		return Math.max(1, getHeight() / VISIBLE_ITEMS);
	}

	/** Dragging up by one item's height turns to the next item. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastTouchY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// The cast truncates toward zero, so less than one item of drag turns nothing; with
			// 100 px items, a 250 px drag up gives 2 items.
			int items = (int) ((lastTouchY - event.getY()) / getItemHeight());
			if (items != 0) {
				startScrolling();
				// Only the consumed distance is taken off the anchor, so the leftover 50 px counts
				// toward the next item.
				lastTouchY -= items * getItemHeight();
				setCurrentItem(currentItem + items);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			finishScrolling();
			break;
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (viewAdapter == null) return;
		int itemHeight = getItemHeight();
		int count = viewAdapter.getItemsCount();
		canvas.drawRect(0, itemHeight, getWidth(), 2 * itemHeight, centerPaint);
		for (int i = 0; i < VISIBLE_ITEMS; i++) {
			// Rows show currentItem - 1, currentItem and currentItem + 1; on a plain wheel, an
			// index outside the range leaves its row empty.
			int index = currentItem - VISIBLE_ITEMS / 2 + i;
			if (isCyclic) index = ((index % count) + count) % count;
			if (index < 0 || index >= count) continue;
			View convertView = itemViews.size() > i ? itemViews.get(i) : null;
			View item = viewAdapter.getItem(index, convertView, null);
			if (convertView == null) itemViews.add(item);
			// Each row is sized to the full width and one item's height, then drawn after shifting
			// the canvas down by i rows.
			item.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
			item.layout(0, 0, getWidth(), itemHeight);
			canvas.save();
			canvas.translate(0, i * itemHeight);
			item.draw(canvas);
			canvas.restore();
		}
	}
}
