/*
 * Shows a dialog that asks for a file name, can play the audio at the path given at construction,
 * and reports the user's choice to the caller's Handler. Save sends a Message whose arg1 is
 * SAVE_FILE and whose obj is the typed name, and cancel sends arg1 DISCARD_FILE. Preview creates a
 * MediaPlayer and starts a task on mHandler that moves the seek bar every 100 ms, and dragging the
 * bar pauses that task and seeks. Save, cancel and onStop each remove the task before releasing
 * the player.
 */
package com.selrilin.lite.core;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;

import com.selrilin.library.core.Utilities;

import java.io.IOException;

public class FileSaveDialog extends Dialog implements MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener {
    /**
     * The receiver tells save from cancel by arg1 alone: 0 for save, 1 for discard.
     */
    private static final int SAVE_FILE = 0;
	private static final int DISCARD_FILE = 1;
    private EditText mFilename;
    private Handler mResponse;
    private String mOriginalName;
    private MediaPlayer mediaPlayer;
	private SeekBar songProgressBar;
	/**
	 * The no-argument Handler binds to the constructing thread's Looper, so the progress task runs
	 * on that thread.
	 */
	private Handler mHandler = new Handler();
	private Utilities utils;

    public FileSaveDialog(Context context, Resources res, String OriginalName, Handler response) {
        super(context);

        setContentView(R.layout.file_save);
        mOriginalName = OriginalName;

        setTitle(res.getString(R.string.file_save_title));

        mFilename = ((EditText) findViewById(R.id.filename));
        songProgressBar = (SeekBar) findViewById(R.id.seek_bar);

        Button b1 = (Button) findViewById(R.id.save);
        b1.setOnClickListener(saveListener);

        Button b2 = (Button) findViewById(R.id.cancel);
        b2.setOnClickListener(cancelListener);
        
        Button b3 = (Button) findViewById(R.id.preview);
        b3.setOnClickListener(previewListener);

        mResponse = response;
    }

    private View.OnClickListener saveListener = new View.OnClickListener() {
        public void onClick(View v) {
        	// The task is removed before release so a pending run cannot query a released player,
        	// and nulling the field makes the later onStop skip a second release.
        	mHandler.removeCallbacks(mUpdateTimeTask);
        	if (mediaPlayer != null) {
        		if ( mediaPlayer.isPlaying() ) {
        			mediaPlayer.stop();
        		}
        		mediaPlayer.release();
        		mediaPlayer = null;
        	}
            // obj carries the name exactly as typed, which may be empty.
            Message response = Message.obtain(mResponse);
            response.obj = mFilename.getText().toString();
            response.arg1 = SAVE_FILE;
            response.sendToTarget();
            dismiss();
        }
    };

    private View.OnClickListener cancelListener = new View.OnClickListener() {
        public void onClick(View v) {
        	mHandler.removeCallbacks(mUpdateTimeTask);
	      	if (mediaPlayer != null) {
	      		if ( mediaPlayer.isPlaying() ) {
	      			mediaPlayer.stop();
	      		}
	      		mediaPlayer.release();
	      		mediaPlayer = null;
	      	}
            // No obj is set, so the receiver sees obj as null on discard.
            Message response = Message.obtain(mResponse);
            response.arg1 = DISCARD_FILE;
            response.sendToTarget();
            dismiss();
        }
    };
    
    private View.OnClickListener previewListener = new View.OnClickListener() {
        public void onClick(View v) {
        	preview();
        }
    };
    
    public void preview () {
	      try {
	        	// Stop any earlier preview before starting a new one
	        	if (mediaPlayer != null) {
	        		// Removing the task first keeps it off the old player, which the next lines
	        		// replace with a new one.
	        		mHandler.removeCallbacks(mUpdateTimeTask);
	        		mediaPlayer.release();
	        	}

	        	mediaPlayer = new MediaPlayer();
	        	mediaPlayer.reset();
	        	mediaPlayer.setDataSource(mOriginalName);
	        	mediaPlayer.prepare();
	            mediaPlayer.setOnCompletionListener(this);
	        	mediaPlayer.start();

	        	songProgressBar.setOnSeekBarChangeListener(this);
	        	// utils is created only here, which is why the progress task and the seek handler
	        	// both depend on mediaPlayer being non-null before they use it.
	        	utils = new Utilities();
	        	updateProgressBar();
	        	
	        } catch (IllegalArgumentException e) {
	            e.printStackTrace();
	        } catch (IllegalStateException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	        	e.printStackTrace();
	        }
    }
    
    public void updateProgressBar() {
        mHandler.postDelayed(mUpdateTimeTask, 100);        
    }
    
    private Runnable mUpdateTimeTask = new Runnable() {
    	   public void run() {    		   
    		   	// The task reposts itself only while a player exists, so nulling the field ends
    		   	// the loop even if a run is already queued.
    		   	if (mediaPlayer != null) {
	    		   	long totalDuration = mediaPlayer.getDuration();
	    			long currentDuration = mediaPlayer.getCurrentPosition();
	
	    			// Updating progress bar
	    			int progress = utils.getProgressPercentage(currentDuration, totalDuration);
	    			songProgressBar.setProgress(progress);
	
	    			// Run again after 100 milliseconds
	    	        mHandler.postDelayed(this, 100);
    		   	}
    	   }
    };

	/**
	 * Dismissing the dialog any other way, by the back key or a touch outside, ends the preview too.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		mHandler.removeCallbacks(mUpdateTimeTask);
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Playback ending changes nothing, so the progress task keeps polling until the dialog is
	 * dismissed and the player released.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
	}

	/**
	 * Seeking happens only when the touch is released, not on each progress step.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
	}

	/**
	 * Polling is paused during a drag so setProgress does not pull the thumb away from the user's
	 * finger.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// remove message Handler from updating progress bar
		mHandler.removeCallbacks(mUpdateTimeTask);	
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Removing again before updateProgressBar posts a new run keeps two polling loops from
		// running at once.
		mHandler.removeCallbacks(mUpdateTimeTask);
		if(mediaPlayer != null){
			int totalDuration = mediaPlayer.getDuration();
			// The bar position is turned into a time in the same units as getDuration, which
			// MediaPlayer gives in milliseconds.
			int currentPosition = utils.progressToTimer(seekBar.getProgress(), totalDuration);
			
			mediaPlayer.seekTo(currentPosition);
			
			// update timer progress again
			updateProgressBar();
		}
	}
}
