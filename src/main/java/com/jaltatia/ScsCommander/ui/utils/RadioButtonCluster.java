/*
 * Tracks a set of ImageViews keyed by tag and keeps at most one showing the "on" radio drawable.
 * Selecting a tag switches the previous choice's image off and the new one on, and the active tag
 * is found by looking the current button back up in the map.
 */
package com.jaltatia.ScsCommander.ui.utils;

import android.widget.ImageView;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.logging.ScsLog;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Class for handling radio buttons for a switch
 *
 */
public class RadioButtonCluster {
	
	private static ScsLog Log = new ScsLog(RadioButtonCluster.class);
	
	/**
	 * Keeps insertion order; adding a tag that is already present replaces its button, so the
	 * count does not grow.
	 */
	private LinkedHashMap<Object, ImageView> mRadioButtonsMap = new LinkedHashMap<Object, ImageView>();
	private ImageView mCurrentlyActiveButton = null;
	
	public RadioButtonCluster(){}
	
	public void addRadioButton(ImageView button, Object tag) {		
		mRadioButtonsMap.put(tag, button);
	}
	
	public int getRadioButtonCount() {
		return mRadioButtonsMap.size();
	}
	
	public void setActiveRadioButtonByTag(Object tag) {
		ImageView activeButton = mRadioButtonsMap.get(tag);
		// An unknown tag is logged and leaves the current selection as it was.
		if (activeButton != null) {
			if (mCurrentlyActiveButton != null) {
				mCurrentlyActiveButton.setImageResource(R.drawable.btn_radio_off_holo_dark);
			}
			activeButton.setImageResource(R.drawable.btn_radio_on_holo_dark);
			mCurrentlyActiveButton = activeButton;
		} else {
			Log.e("ScsCommander", "setActiveRadioButton: no radio button for tag " + tag);
		}
	}
	
	public Object getActiveRadioButtonTag() {
		if (mCurrentlyActiveButton != null) {
			// Reverse lookup by identity; if one ImageView was added under two tags, the
			// first-added tag is returned. Returns null before any selection.
			for (Map.Entry<Object, ImageView> entry : mRadioButtonsMap.entrySet()) {
				if (entry.getValue() == mCurrentlyActiveButton) {
					return entry.getKey();
				}
			}
		}
		return null;		
	}
}
