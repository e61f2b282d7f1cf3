package com.meldeto.lib.wheel;

/**
 * Reports the clicked item's index along with the wheel it belongs to.
 */
public interface OnWheelClickedListener {
	/**
     * Callback method to be invoked when the wheel is clicked
     * @param wheel the wheel view
     * @param itemIndex the index of clicked item
     */
	void onItemClicked(WheelView wheel, int itemIndex);
}
