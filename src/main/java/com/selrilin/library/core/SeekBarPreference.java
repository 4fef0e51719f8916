/*
 * Keeps one int in mValue and moves it three ways. onSetInitialValue loads or defaults it,
 * onBindView pushes it into the row's bar and label, and each bar move writes it back. mValueView
 * is the label of the row bound last, and onProgressChanged updates that label.
 */
package com.selrilin.library.core;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selrilin.library.R;

/**
 * Stores an int, as FilterPreference reads the cutoffs and the order with getInt. The value is
 * picked with a seek bar from 0 to android:max and shown beside it.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final int mMax;
    private int mValue;
    private TextView mValueView;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads android:max from the XML, or uses 100 when the attribute is absent.
        mMax = attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
        setLayoutResource(R.layout.seek_bar_preference);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // A stored value wins when one exists. Otherwise the XML default is used and saved at
        // once, so the key holds a value before the bar is ever moved.
        mValue = restorePersistedValue ? getPersistedInt(mValue) : (Integer) defaultValue;
        persistInt(mValue);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        mValueView = (TextView) view.findViewById(R.id.seekBarPrefValue);
        mValueView.setText(String.valueOf(mValue));

        // A recycled row still carries another preference's listener, so it is cleared before the
        // bar is set up.
        SeekBar bar = (SeekBar) ((ViewGroup) view.findViewById(R.id.seekBarPrefBarContainer)).getChildAt(0);
        bar.setOnSeekBarChangeListener(null);
        // Max goes in before progress because progress is clamped to the current max: a recycled
        // bar left at max 100 would cut a value of 255 down to 100.
        bar.setMax(mMax);
        bar.setProgress(mValue);
        bar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        mValue = progress;
        persistInt(progress);
        mValueView.setText(String.valueOf(progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
