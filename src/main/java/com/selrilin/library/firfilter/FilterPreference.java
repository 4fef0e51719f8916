/*
 * Reads the filter settings and audio source from SharedPreferences once, in the constructor, and
 * serves them through getters. Later edits to the preferences are not seen by an existing
 * instance.
 */
package com.selrilin.library.firfilter;

import android.content.SharedPreferences;

public class FilterPreference {

	private SharedPreferences mSharedPreference;

    private String mAudioFilters;
    private FilterWindow mWindow;
    private int mLowPassCutOffFrequency;
    private int mHighPassCutOffFrequency;
    private int mFilterOrder;
	private int mAudioSource;
	
	public int getAudioSource() {
		return mAudioSource;
	}
	
	public void setAudioSource(int source)
	{
		mAudioSource = source;
	}

    public String getSelectedAudioFilter() {
        return mAudioFilters;
    }

    public FilterWindow getSelectedFilterWindow() {
        return mWindow;
    }

    public int getSelectedLowPassCutOffFrequency() {
        return mLowPassCutOffFrequency;
    }

    public int getSelectedHighPassCutOffFrequency() {
        return mHighPassCutOffFrequency;
    }

    public int getSelectedFilterOrder()
    {
        return mFilterOrder;
    }


    public FilterPreference(SharedPreferences sharedPrefs)
    {
        mSharedPreference = sharedPrefs;
        // Missing keys fall back to low-pass, window code 0, cut-offs 33 and 0, order 16 and
        // source 1.
        mAudioFilters=mSharedPreference.getString("audio_filters", "SincLowPassFilter");
        // The window index is stored as a string. A non-numeric value makes parseInt throw, and an
        // index outside 0 to 6 leaves the window null.
        mWindow=FilterWindow.fromInteger(Integer.parseInt(mSharedPreference.getString("filter_window","0")));
        mLowPassCutOffFrequency=mSharedPreference.getInt("lower_range",33);
        mHighPassCutOffFrequency=mSharedPreference.getInt("upper_range",0);
        mFilterOrder=mSharedPreference.getInt("filter_order", 16);
		mAudioSource =Integer.parseInt(mSharedPreference.getString("audio_source", "1"));
	}
}
