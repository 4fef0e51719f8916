/*
 * Draws from two fields that the capture side sets: the latest sample array and a recording flag.
 * onDraw joins the samples into one path across the view's width. It draws nothing while not
 * recording or when no array is set. The setters never invalidate, so the caller has to request
 * redraws.
 */
package com.selrilin.library.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.selrilin.library.R;

/**
 * Draws the latest capture buffer as a waveform across the view while recording.
 */
public class WaveFormView extends View {

    private final Paint mPaint = new Paint();
    private short[] mSamples;
    private boolean mRecording;

    public WaveFormView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(context.getResources().getColor(R.color.visualization_color));
        // Stroke draws the open path as a line instead of filling under it.
        mPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * The timer calls this before the capture thread has made its buffer, so samples may be null.
     */
    public void setSamples(short[] samples) {
        mSamples = samples;
    }

    public void setRecording(boolean recording) {
        mRecording = recording;
    }

    public void reset() {
        mSamples = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mRecording || mSamples == null) {
            return;
        }
        // Full scale reaches the top and bottom edges; 0 lies on the middle line.
        float middle = getHeight() / 2f;
        // The spacing puts the last sample on the right edge: 5 samples across 100 px give steps
        // of 25.
        float step = (float) getWidth() / (mSamples.length - 1);
        Path path = new Path();
        path.moveTo(0, middle - mSamples[0] * middle / 32768f);
        for (int i = 1; i < mSamples.length; i++) {
            path.lineTo(i * step, middle - mSamples[i] * middle / 32768f);
        }
        canvas.drawPath(path, mPaint);
    }
}
