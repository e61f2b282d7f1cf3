/*
 * Builds centred TextViews of text size 24, labelled minValue + index, for the wheel, and reuses a
 * TextView passed in as convertView. The range is fixed at construction. The data-set observers
 * are only held in the DataSetObservable.
 */
package com.meldeto.lib.wheel.adapters;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One text item for each whole number from minValue to maxValue.
 */
public class NumericWheelAdapter implements WheelViewAdapter {

	private final Context context;
	private final int minValue;
	private final int maxValue;
	private final DataSetObservable observers = new DataSetObservable();

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		this.context = context;
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	public int getItemsCount() {
		// Counts both ends: 0 to 9 gives 10 items.
		return maxValue - minValue + 1;
	}

	public View getEmptyItem(View convertView, ViewGroup parent) {
		TextView view = textView(convertView);
		view.setText("");
		return view;
	}

	public View getItem(int index, View convertView, ViewGroup parent) {
		// An index outside the range gives null instead of a view.
		if (index < 0 || index >= getItemsCount()) return null;
		TextView view = textView(convertView);
		view.setText(String.valueOf(minValue + index));
		return view;
	}

	private TextView textView(View convertView) {
		// Any other convertView, including null, is replaced by a new TextView.
		if (convertView instanceof TextView) return (TextView) convertView;
		TextView view = new TextView(context);
		view.setGravity(Gravity.CENTER);
		view.setTextSize(24);
		return view;
	}

	public void registerDataSetObserver(DataSetObserver observer) {
		observers.registerObserver(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		observers.unregisterObserver(observer);
	}
}
