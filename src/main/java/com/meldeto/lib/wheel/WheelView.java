package com.meldeto.lib.wheel;

import android.content.Context;
import android.view.View;
import android.view.animation.Interpolator;

import com.meldeto.lib.wheel.adapters.WheelViewAdapter;

/** Skeleton until the digit wheel issue is resolved. */
public class WheelView extends View {
	public WheelView(Context context){ super(context); throw new UnsupportedOperationException(); }
	public void setViewAdapter(WheelViewAdapter adapter){ throw new UnsupportedOperationException(); }
	public void setCurrentItem(int index){ throw new UnsupportedOperationException(); }
	public int getCurrentItem(){ throw new UnsupportedOperationException(); }
	public void addChangingListener(OnWheelChangedListener listener){ throw new UnsupportedOperationException(); }
	public void addScrollingListener(OnWheelScrollListener listener){ throw new UnsupportedOperationException(); }
	public void setCyclic(boolean cyclic){ throw new UnsupportedOperationException(); }
	public void setInterpolator(Interpolator interpolator){ throw new UnsupportedOperationException(); }
	public void scroll(int itemsToScroll, int time){ throw new UnsupportedOperationException(); }
}
