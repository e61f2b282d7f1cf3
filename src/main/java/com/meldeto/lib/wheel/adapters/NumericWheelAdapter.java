package com.meldeto.lib.wheel.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/** Skeleton until the digit wheel issue is resolved. */
public class NumericWheelAdapter implements WheelViewAdapter {
	public NumericWheelAdapter(Context context, int minValue, int maxValue){ throw new UnsupportedOperationException(); }
	public int getItemsCount(){ throw new UnsupportedOperationException(); }
	public View getEmptyItem(View convertView, ViewGroup parent){ throw new UnsupportedOperationException(); }
	public View getItem(int index, View convertView, ViewGroup parent){ throw new UnsupportedOperationException(); }
	public void registerDataSetObserver(DataSetObserver observer){ throw new UnsupportedOperationException(); }
	public void unregisterDataSetObserver(DataSetObserver observer){ throw new UnsupportedOperationException(); }
}
