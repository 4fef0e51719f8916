/*
 * Records mono 16-bit audio to a raw PCM file, then turns it into a filtered WAV file the user can
 * name and keep. A press of the action button starts a capture thread that streams samples to disk
 * while isRecording is set. A second press clears the flag and starts a processing thread that
 * joins the capture thread, reads every sample back, runs them through a noise filter chosen from
 * preferences and writes them after a WAV header whose length is patched in at the end. Recording
 * may begin only while airplane mode is on. The UI thread drives the timer, waveform, progress bar
 * and the dialogs picked by DialogCodes, where saving leads to a prompt to buy the full app and an
 * interstitial ad.
 */
package com.selrilin.lite.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;
import com.selrilin.library.core.AirplaneSettings;
import com.selrilin.library.core.Eula;
import com.selrilin.library.core.Settings;
import com.selrilin.library.core.WaveHeader;
import com.selrilin.library.firfilter.Filter;
import com.selrilin.library.firfilter.FilterFactory;
import com.selrilin.library.firfilter.FilterPreference;
import com.selrilin.library.firfilter.NoiseFilter;
import com.selrilin.library.visualizer.WaveFormView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Acts as the activity and as the listener for its own interstitial ad, so it shows the ad as soon
 * as one loads.
 */
public class Recorder extends Activity implements AdListener {

  private static final int CHANNEL_MONO = 1;
  /**
   * Byte count of the header at the start of the WAV file, and the amount appendHeader subtracts
   * from the file length to get the data length.
   */
  private static final int WAV_HEADER_LENGTH = 44;
  /**
   * Id of the ongoing recording notification, shared by setNotification and the cancel in the
   * action button handler.
   */
  private static final int NOTICE_RECORD = 0;
  /**
   * SAVE_FILE and DISCARD_FILE are the arg1 values saveDiscardHandler tells apart.
   */
  private static final int SAVE_FILE = 0;
  private static final int DISCARD_FILE = 1;
  /**
   * Both temp files live in mediaPath. The WAV one is what the save dialog points at and what
   * saveFile renames.
   */
  private static final String TEMP_WAV_FILE_NAME = "TempWavFile";
  private static final String TEMP_PCM_FILE_NAME = "TempPCMFile.dat";

  private ProgressDialog mProgressDialog;
  private AlertDialog dialog;
  private NotificationManager notificationManager;
  private ImageButton browseButton;
  private ImageButton actionButton;
  private TextView mTimeLabel;
  private InterstitialAd interstitialAd;
  WaveFormView mWaveformView;

  /**
   * App-private files directory, set at the end of onCreate and used for every temp and saved
   * file.
   */
  private File mediaPath;

  /**
   * Filled by the capture thread on each read and drawn by the timer task on the UI thread, so the
   * waveform shows the latest block.
   */
  private short[] mBuffer;
  /**
   * Sample count written by the capture thread. The processing thread reads it only after joining
   * that thread, and sizes its buffer from it.
   */
  private int mTotalLength;
  private String mFileName;
  private long mStartTime;

  /**
   * Read by the capture loop on another thread, so it must stay volatile for a cleared flag to end
   * that loop.
   */
  private volatile boolean isRecording;
  private final int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
  private final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
  /**
   * Set by the capture thread from AudioRecord.getMinBufferSize for the chosen rate. It is also
   * used as the short count of mBuffer.
   */
  private int mBufferSize = 0;

  /**
   * Written by the processing thread and read by mUpdateProgressBar on the UI thread.
   */
  private int mProgressBarStatus = 0;

  /**
   * Both handlers are created with the activity on the main thread, so runnables posted to them
   * run on the UI thread.
   */
  private Handler mHandler = new Handler();
  private Handler mProgressBarHandler = new Handler();

  private FilterPreference filterPreference;
  private Thread captureThread;

  /**
   * FileSaveDialog is handed this handler: arg1 picks save or discard and obj carries the name
   * typed by the user. Both choices end with the buy-app prompt, but only a save renames the temp
   * WAV.
   */
  Handler saveDiscardHandler = new Handler() {
    public void handleMessage(Message response) {
      int selectedOption = response.arg1;
      String fileName = (String) response.obj;
      if (selectedOption == SAVE_FILE) {
        mFileName = fileName;
        saveFile();
        buyApp();
      } else if (selectedOption == DISCARD_FILE) {
        buyApp();
      }
    }
  };

  /**
   * Each value must equal its declaration position, because onCreateDialog turns an id back into a
   * code with values()[id].
   */
  private enum DialogCodes {

    ERROR_RECORDING_AUDIO(0),
    ERROR_CREATING_FILE(1),
    IO_EXCEPTION(2),
    OUT_OF_MEMORY(3),
    FILE_SAVE(4),
    AIRPLANE_MODE(5),
    LITE_VERSION(6);
    private final int value;

    DialogCodes(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }
  }

  /**
   * 
   * @param savedInstanceState
   *          Android specific method used to initiate activity creation.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Views are looked up after the layout is set, since findViewById needs it.
    setContentView(R.layout.recorder);

    interstitialAd = new InterstitialAd(this, "YOUR_AD_UNIT_ID");
    interstitialAd.setAdListener(this);

    // Sample rates to try come from a string array resource, in the order the capture thread tries
    // them.
    mSampleRates = string2Integer(getResources().getStringArray(R.array.samplerate));

    browseButton = (ImageButton) findViewById(R.id.browseButton);
    actionButton = (ImageButton) findViewById(R.id.actionButton);

    mTimeLabel = (TextView) findViewById(R.id.timeLabel);
    mWaveformView = (WaveFormView) findViewById(R.id.meter);

    // This generic OK dialog is built here but not shown by any method in the class.
    dialog = new AlertDialog.Builder(this).create();
    dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });

    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    browseButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        Intent i = new Intent(getApplicationContext(), PlayList.class);
        startActivity(i);
      }
    });

    actionButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // While recording, a press stops capture and resets the timer, waveform, ongoing
        // notification (as posted in setNotification) and browse button. Otherwise it starts
        // a new recording.
        if (isRecording) {
          endRecording();
          mHandler.removeCallbacks(mUpdateTimeTask);
          mTimeLabel.setText("");
          mWaveformView.reset();
          mWaveformView.invalidate();
          notificationManager.cancel(NOTICE_RECORD);
          browseButton.setEnabled(true);
        } else {
          beginRecording();
        }
      }
    });

    // The EULA is shown on each creation until it has been accepted.
    if (!Eula.isEulaAccepted(this)) {
      Eula.show(this);
    }
    
    Toast.makeText(this, getResources().getString(R.string.toast_message_advise), Toast.LENGTH_SHORT).show();

    // With false, defaults from the settings XML are written only if they were never applied, so
    // existing user choices stay.
    PreferenceManager.setDefaultValues(this, R.xml.settings, false);
    mediaPath = getFilesDir();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Runs on the UI thread after the user chooses save. Nothing happens unless airplane mode is
   * still on; in that case it first turns airplane mode off or opens its setting, then renames the
   * temp WAV to the chosen name.
   */
  private void saveFile() {
    if (AirplaneSettings.isAirplaneModeOn(getApplicationContext())) {
      toggleOffAirplaneSettings();

      File tempFile = new File(mediaPath, TEMP_WAV_FILE_NAME);

      // A ".wav" suffix is added when missing, so "memo" becomes "memo.wav" while "memo.wav" is
      // kept as is.
      if (!mFileName.endsWith(".wav")) {
        mFileName = mFileName + ".wav";
      }

      File saveFile = new File(mediaPath, mFileName);

      tempFile.renameTo(saveFile);
      Toast.makeText(this, getResources().getString(R.string.saved_to_the_sd_card), Toast.LENGTH_LONG)
          .show();
    }
  }

  public int[] mSampleRates;
  /**
   * Rate used for capture and for the WAV header. It stays 8000 until the capture thread picks a
   * working rate.
   */
  public int mSampleRate = 8000;

  /**
   * Parses each string in order. A string that fails to parse is skipped without advancing i, so
   * later values move down and the tail stays zero: {"8000","x","16000"} gives {8000, 16000, 0}.
   */
  private int[] string2Integer(String[] array) {
    int[] intarray = new int[array.length];
    int i = 0;

    for (String str : array) {
      try {
        intarray[i] = Integer.parseInt(str);
        i++;
      } catch (NumberFormatException nfe) {
        nfe.printStackTrace();
      }
    }

    return intarray;
  }

  /**
   * The action button stays disabled until the processing thread re-enables it at its end or on
   * a failure.
   * Clearing isRecording is what ends the capture loop in Capture.
   */
  private void endRecording() {
    // Clearing isRecording lets the capture thread finish, and doProcessing then waits for it by
    // joining.
    actionButton.setEnabled(false);
    isRecording = false;

    actionButton.setImageResource(R.drawable.btn_record);
    mWaveformView.setRecording(isRecording);

    doProcessing();
  }

  /**
   * A new FilterPreference is read from shared preferences at each start; the capture thread uses
   * it for the audio source and the processing thread for the filter.
   */
  private void beginRecording() {
	Toast.makeText(this, getResources().getString(R.string.toast_message_quiet), Toast.LENGTH_SHORT).show();
	
    filterPreference = new FilterPreference(PreferenceManager.getDefaultSharedPreferences(this));
    
    // Without airplane mode the dialog asks for it and nothing is recorded now. With it, leftover
    // temp data is removed before capture begins.
    if (!AirplaneSettings.isAirplaneModeOn(getApplicationContext())) {
      if (!isFinishing()) {
        showDialog(DialogCodes.AIRPLANE_MODE.getValue());
      }
    } else {
      cleanUp();
      startRecording();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Clearing the flag ends any capture loop still running on its thread.
    isRecording = false;
    if (AirplaneSettings.isAirplaneModeOn(getApplicationContext())) {
      if (AirplaneSettings.isAirplaneModeOn(getApplicationContext())) {
        toggleOffAirplaneSettings();
      }
    }

    // Removes every notification posted by this app, including the no-clear recording one.
    notificationManager.cancelAll();
  }

  private void toggleOffAirplaneSettings() {
    // On API 17 and later the code opens the system airplane mode screen for the user; below that
    // it switches the mode off itself.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      AirplaneSettings.openAirplaneModeSetting(getApplicationContext());
    } else {
      AirplaneSettings.toggleOff(getApplicationContext());
    }
  }

  /**
   * Called from beginRecording and from the airplane mode dialog. The timer first fires 100 ms
   * after start and then reschedules itself each second.
   */
  public void startRecording() {
    isRecording = true;
    browseButton.setEnabled(false);
    mStartTime = SystemClock.uptimeMillis();
    // Removing any pending timer run first keeps two copies of mUpdateTimeTask from running at
    // once.
    mHandler.removeCallbacks(mUpdateTimeTask);
    mHandler.postDelayed(mUpdateTimeTask, 100);

    actionButton.setImageResource(R.drawable.btn_stop);
    mWaveformView.setRecording(isRecording);

    captureThread = new Thread(new Capture());
    captureThread.start();

    setNotification();
  }

  /**
   * Runs on its own thread until isRecording is cleared, then stops and releases the AudioRecord.
   * mTotalLength ends as the number of samples written.
   */
  private class Capture implements Runnable {

    @Override
    public void run() {
      // Urgent audio priority helps the read loop keep up with the device so samples are not
      // dropped.
      Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

      AudioRecord record = null;

      // Rates are tried in resource order, and the first one for which getMinBufferSize does not
      // return ERROR_BAD_VALUE is used. An exception while setting up moves on to the next rate.
      for (int s : mSampleRates) {
        try {
          mBufferSize = AudioRecord.getMinBufferSize(s, channelConfig, audioEncoding);

          if (mBufferSize != AudioRecord.ERROR_BAD_VALUE) {
            mSampleRate = s;
            // A stored audio source of 0 selects the voice recognition input; any other value
            // selects the plain microphone.
            if (filterPreference.getAudioSource() == 0) {
              record = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, mSampleRate, channelConfig,
                  audioEncoding, mBufferSize * CHANNEL_MONO);
            } else {
              record = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate, channelConfig, audioEncoding,
                  mBufferSize * CHANNEL_MONO);
            }
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
              // performClick runs the action button handler; since isRecording is still set, it
              // takes the same stop path as a user press.
              runOnUiThread(new Runnable() {
                public void run() {
                  if (!isFinishing()) {
                    showDialog(DialogCodes.ERROR_RECORDING_AUDIO.getValue());
                    actionButton.performClick();
                  }
                }
              });
              return;
            }
            break;
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      // No rate gave a buffer size, so there is nothing to record from.
      if (record == null) {
        runOnUiThread(new Runnable() {
          public void run() {
            if (!isFinishing()) {
              showDialog(DialogCodes.ERROR_RECORDING_AUDIO.getValue());
              actionButton.performClick();
            }
          }
        });
        return;
      }

      // The PCM file is written fresh for each recording; any earlier one is deleted first.
      mBuffer = new short[mBufferSize];
      mTotalLength = 0;
      int read;
      File tempFile = new File(mediaPath, TEMP_PCM_FILE_NAME);

      if (tempFile.exists()) {
        tempFile.delete();
      }

      record.startRecording();

      try {
        DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(
            new FileOutputStream(tempFile)));

        while (isRecording) {
          // read returns the number of shorts copied, or a negative error code, in which case the
          // inner loop writes nothing and the outer loop tries again.
          read = record.read(mBuffer, 0, mBuffer.length);
          for (int i = 0; i < read; i++) {
            // writeShort stores each sample as two big-endian bytes, which the processing thread
            // reads back with readShort.
            dos.writeShort(mBuffer[i]);
            mTotalLength++;
          }
        }

        dos.close();
      } catch (IOException e) {
        runOnUiThread(new Runnable() {
          public void run() {
            if (!isFinishing()) {
              showDialog(DialogCodes.ERROR_CREATING_FILE.getValue());
              actionButton.performClick();
            }
          }
        });
        // On a write failure the AudioRecord is released before returning, since the stop and
        // release at the end are skipped.
        record.release();
        return;
      } catch (OutOfMemoryError oom) {
        runOnUiThread(new Runnable() {
          public void run() {
            if (!isFinishing()) {
              showDialog(DialogCodes.OUT_OF_MEMORY.getValue());
              System.gc();
              actionButton.performClick();
            }
          }
        });
      }

      record.stop();
      record.release();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // When the activity is finishing, airplane mode is turned off or its setting opened. Otherwise
    // an active capture loop is stopped by clearing the flag, without the stop path of the button.
    if (isFinishing()) {
      if (AirplaneSettings.isAirplaneModeOn(getApplicationContext())) {
        toggleOffAirplaneSettings();
      }
    } else {
      if (isRecording) {
        isRecording = false;
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Removes leftover temp data whenever the activity comes back to the foreground.
    cleanUp();
  }

  /**
   * Deletes the temp PCM file if present. Both File objects here name TEMP_PCM_FILE_NAME.
   */
  private void cleanUp() {
    File tempFile = new File(mediaPath, TEMP_PCM_FILE_NAME);
    File wavFile = new File(mediaPath, TEMP_PCM_FILE_NAME);

    if (tempFile.exists()) {
      tempFile.delete();
    }

    if (wavFile.exists()) {
      wavFile.delete();
    }

  }

  /**
   * The notification is ongoing and cannot be cleared by the user; tapping it brings back this
   * activity through a PendingIntent.
   */
  private void setNotification() {
    CharSequence text = getText(R.string.notification_title);
    int icon = R.drawable.icon;

    CharSequence contentTitle = getText(R.string.notification_title);
    CharSequence contentText = getText(R.string.notifification_content);

    Intent notificationIntent = new Intent(this, Recorder.class);
    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
    Notification notification = new Notification(icon, text, System.currentTimeMillis());
    notification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
    // These flags are OR-ed into the existing ones so any flags the constructor set are kept.
    notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT
        | Notification.FLAG_NO_CLEAR;

    notificationManager.notify(NOTICE_RECORD, notification);
  }

  /**
   * Called from endRecording on the UI thread. It shows a progress dialog and runs the conversion
   * from PCM to WAV on a new thread, so the UI stays responsive while samples are read, filtered
   * and written.
   */
  private void doProcessing() {
    mProgressDialog = new ProgressDialog(this);
    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    mProgressDialog.setTitle(R.string.progress_dialog_processing);
    mProgressDialog.setCancelable(true);
    mProgressDialog.setProgress(0);
    mProgressDialog.setMax(100);

    Window window = mProgressDialog.getWindow();
    // FLAG_NOT_TOUCH_MODAL lets touches outside the progress dialog reach the activity, and
    // removing the dim keeps the screen behind it visible.
    window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
    window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

    runOnUiThread(new Runnable() {
      public void run() {
        mProgressDialog.show();
      }
    });

    mProgressBarHandler.post(mUpdateProgressBar);

    Thread t = new Thread() {

      @Override
      public void run() {
        // Capture finishes its last read and closes the PCM file only after isRecording clears.
        try {
          captureThread.join();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        // Any earlier temp WAV is deleted so the new file starts empty.
        File wavFile = new File(mediaPath, TEMP_WAV_FILE_NAME);
        File pcmFile = new File(mediaPath, TEMP_PCM_FILE_NAME);

        if (wavFile.exists()) {
          wavFile.delete();
        }

        FileOutputStream wavOut;
        try {
          wavFile.createNewFile();
          wavOut = new FileOutputStream(wavFile);

          // The header is first written with a data length of 0 so the samples land after it;
          // appendHeader overwrites it once the real length is known.
          wavOut.write(createHeader(0, true));
        } catch (Exception e) {
          runOnUiThread(new Runnable() {
            public void run() {
              if (!isFinishing()) {
                showDialog(DialogCodes.ERROR_CREATING_FILE.getValue());
                actionButton.performClick();
              }
            }
          });
          return;
        }

        // Every recorded sample is held in memory at once, mTotalLength shorts, so a long
        // recording can hit the OutOfMemoryError branch.
        short[] noiseBuffer = new short[mTotalLength];
        DataInputStream dis;
        try {
          dis = new DataInputStream(new BufferedInputStream(new FileInputStream(pcmFile)));

          int k = 0;
          while (k < noiseBuffer.length) {
            noiseBuffer[k] = dis.readShort();

            // A mark posts only when its fraction of mTotalLength is a whole number. With 8000
            // samples, k = 800 posts 10%. With 8005, the 10% mark is 800.5 and is passed over.
            if (k == mTotalLength * 0.1) {
              mProgressBarStatus = 10;
              mProgressBarHandler.post(mUpdateProgressBar);
            } else if (k == mTotalLength * 0.2) {
              mProgressBarStatus = 20;
              mProgressBarHandler.post(mUpdateProgressBar);
            } else if (k == mTotalLength * 0.3) {
              mProgressBarStatus = 30;
              mProgressBarHandler.post(mUpdateProgressBar);
            } else if (k == mTotalLength * 0.4) {
              mProgressBarStatus = 40;
              mProgressBarHandler.post(mUpdateProgressBar);
            } else if (k == mTotalLength * 0.5) {
              mProgressBarStatus = 50;
              mProgressBarHandler.post(mUpdateProgressBar);
            } else if (k == mTotalLength * 0.6) {
              mProgressBarStatus = 60;
              mProgressBarHandler.post(mUpdateProgressBar);
            } else if (k == mTotalLength * 0.7) {
              mProgressBarStatus = 70;
              mProgressBarHandler.post(mUpdateProgressBar);
            } else if (k == mTotalLength * 0.8) {
              mProgressBarStatus = 80;
              mProgressBarHandler.post(mUpdateProgressBar);
            }

            k++;
          }
          
          // The filter is built for the rate the capture thread actually used, since mSampleRate
          // was set there before the join.
          Filter f = FilterFactory.getFilter(filterPreference, mSampleRate);
          NoiseFilter nf = new NoiseFilter(f, mSampleRate, CHANNEL_MONO, true);

          // An empty recording skips the filter and leaves a file holding only the header.
          if (noiseBuffer.length > 0) {
            mProgressBarStatus = 90;
            mProgressBarHandler.post(mUpdateProgressBar);
            wavOut.write(nf.applyFilter(noiseBuffer));
          }

          mProgressBarStatus = 100;
          mProgressBarHandler.post(mUpdateProgressBar);

          dis.close();
          wavOut.close();
        } catch (IOException e) {
          runOnUiThread(new Runnable() {
            public void run() {
              // This branch re-enables the action button itself because it returns before the
              // final re-enable at the end of the thread.
              actionButton.setEnabled(true);
              if (!isFinishing()) {
                showDialog(DialogCodes.ERROR_CREATING_FILE.getValue());
              }
            }
          });
          return;
        } catch (OutOfMemoryError e) {
          runOnUiThread(new Runnable() {
            public void run() {
              mProgressDialog.dismiss();
              actionButton.setEnabled(true);
              if (!isFinishing()) {
                showDialog(DialogCodes.OUT_OF_MEMORY.getValue());
                System.gc();
              }
            }
          });
          return;
        }

        if (wavFile != null) {
          // With samples written, the header is rewritten with the real data length before the
          // file is announced to the media scanner.
          appendHeader(wavFile, true);

          mProgressDialog.dismiss();
          mProgressBarHandler.removeCallbacks(mUpdateProgressBar);
          Intent scanWav = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
          scanWav.setData(Uri.fromFile(wavFile));
          sendBroadcast(scanWav);

          // The raw PCM data is no longer needed once the WAV file is complete.
          if (pcmFile.exists()) {
            pcmFile.delete();
          }

          runOnUiThread(new Runnable() {
            public void run() {
              if (!isFinishing()) {
                // The save dialog lets the user name or discard the temp WAV; its answer comes
                // back through saveDiscardHandler.
                showDialog(DialogCodes.FILE_SAVE.getValue());
              }
            }
          });
        }

        runOnUiThread(new Runnable() {
          public void run() {
            actionButton.setEnabled(true);
          }
        });
      }
    };
    t.start();
  }

  /**
   * Overwrites the first bytes of the file with a header whose data length is the file length
   * minus WAV_HEADER_LENGTH; a 16044-byte file gives 16000. Exceptions are caught and not reported
   * to the caller.
   */
  public void appendHeader(File file, boolean stereo) {
    int audioLength = (int) file.length();
    int dataLength = audioLength - WAV_HEADER_LENGTH;
    RandomAccessFile rf;
    byte[] header = createHeader(dataLength, stereo);
    try {
      rf = new RandomAccessFile(file, "rw");
      rf.seek(0); // write header
      rf.write(header);
      rf.close();
    } catch (FileNotFoundException e) {
    } catch (IOException e) {
    }
  }

  /**
   * Builds PCM (format 1), 16-bit header bytes at the current mSampleRate. The flag picks 2
   * channels when true and CHANNEL_MONO otherwise.
   */
  public byte[] createHeader(int dataLength, boolean stereo) {
    WaveHeader header;
    if (stereo) {
      header = new WaveHeader((short) 1, (short) 2, mSampleRate,
          (short) 16, dataLength);
    } else {
      header = new WaveHeader((short) 1, (short) CHANNEL_MONO, mSampleRate,
          (short) 16, dataLength);
    }
    return header.write();
  }

  /**
   * Splits an int into four bytes, lowest byte first: 0x12345678 gives {0x78, 0x56, 0x34, 0x12}.
   */
  public static byte[] intToBytes(int in) {
    byte[] out = new byte[4];
    for (int x = 0; x < 4; ++x) {
      out[x] = (byte) (in >>> (x * 8) & 0xFF);
    }
    return out;
  }

  private Runnable mUpdateProgressBar = new Runnable() {

    @Override
    public void run() {
      mProgressDialog.setProgress(mProgressBarStatus);
    }
  };

  /**
   * Runs on the UI thread while isRecording is set. Each run updates the hh:mm:ss label and
   * waveform, then schedules the next run at the next whole second after mStartTime.
   */
  private Runnable mUpdateTimeTask = new Runnable() {
    public void run() {
      final long start = mStartTime;
      long millis = SystemClock.uptimeMillis() - start;
      // seconds and minutes together give the whole elapsed seconds again: minutes is not wrapped
      // at 60, so minutes*60 + seconds is the total.
      int seconds = (int) ((millis / 1000) % 60);
      int minutes = (int) ((millis / 1000) / 60);

      if (isRecording) {
        mTimeLabel.setText(String.format("%02d:%02d:%02d", millis / (1000 * 60 * 60), (millis % (1000 * 60 * 60)) / (1000 * 60),
            (((millis % (1000 * 60 * 60)) % (1000 * 60)) / 1000)));

        mWaveformView.setSamples(mBuffer);
        mWaveformView.invalidate();
        // With start = 10000 and now = 12500, millis is 2500, so the label reads 00:00:02 and the
        // next run is at 10000 + 2000 + 1000 = 13000.
        mHandler.postAtTime(this, start + minutes * 60 * 1000 + seconds * 1000 + 1000);
      }
    }
  };

  /**
   * The Activity dialog mechanism calls this once per id and reuses the result, so each dialog,
   * FileSaveDialog included, is built only the first time it is shown.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    AlertDialog.Builder builder;
    Dialog alertDialog = null;

    ScrollView scrollView = new ScrollView(this);
    TextView textView = new TextView(this);

    // Ids outside the DialogCodes range yield no dialog.
    if (id < 0 || id >= DialogCodes.values().length) {
      return null;
    }

    switch (DialogCodes.values()[id]) {
      case ERROR_RECORDING_AUDIO:
        builder = new AlertDialog.Builder(this);
        textView.setText(R.string.error_recording_audio_msg);
        scrollView.addView(textView);
        scrollView.setPadding(25, 50, 25, 50);

        builder.setView(scrollView).setCancelable(false).setTitle(R.string.error_recording_audio)
            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
              }
            });
        alertDialog = builder.create();
        break;
      case ERROR_CREATING_FILE:
        builder = new AlertDialog.Builder(this);
        textView.setText(R.string.error_creating_file_msg);
        scrollView.addView(textView);
        scrollView.setPadding(25, 50, 25, 50);

        builder.setView(scrollView).setCancelable(false).setTitle(R.string.error_creating_file)
            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                // The processing thread does not dismiss its progress dialog on this error, so the
                // OK button does it and stops further progress updates.
                mProgressDialog.dismiss();
                mProgressBarHandler.removeCallbacks(mUpdateProgressBar);
                dialog.dismiss();
              }
            });
        alertDialog = builder.create();
        break;
      case IO_EXCEPTION:
        builder = new AlertDialog.Builder(this);
        textView.setText(R.string.io_exception_msg);
        scrollView.addView(textView);
        scrollView.setPadding(25, 50, 25, 50);

        builder.setView(scrollView).setCancelable(false).setTitle(R.string.io_exception)
            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
              }
            });
        alertDialog = builder.create();
        break;
      case OUT_OF_MEMORY:
        builder = new AlertDialog.Builder(this);
        textView.setText(R.string.out_of_memory_msg);
        scrollView.addView(textView);
        scrollView.setPadding(25, 50, 25, 50);

        builder.setView(scrollView).setCancelable(false).setTitle(R.string.out_of_memory)
            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
              }
            });
        alertDialog = builder.create();
        break;
      case FILE_SAVE:
        File saveFile = new File(mediaPath, TEMP_WAV_FILE_NAME);
        alertDialog = new FileSaveDialog(this, getResources(), saveFile.getAbsolutePath(),
            saveDiscardHandler);
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Backing out of the save dialog deletes the leftover temp data.
            cleanUp();
          }
        });
        break;
      case AIRPLANE_MODE:
        builder = new AlertDialog.Builder(this);
        textView.setText(R.string.airplane_mode_msg);
        scrollView.addView(textView);
        scrollView.setPadding(25, 50, 25, 50);

        builder.setView(scrollView).setTitle(R.string.airplane_mode)
            .setCancelable(false)
            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialogInterface, int id) {
                dialogInterface.dismiss();
                // Before API 17 the mode is switched on and recording starts at once. From API 17
                // only the setting screen opens, and the user must press record again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                  AirplaneSettings.openAirplaneModeSetting(getApplicationContext());
                } else {
                  AirplaneSettings.toggleOn(getApplicationContext());
                  startRecording();
                }
              }
            }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialogInterface, int id) {
                dialogInterface.cancel();
              }
            });
        alertDialog = builder.create();
        break;
      case LITE_VERSION:
        builder = new AlertDialog.Builder(this);
        textView.setText(R.string.buy_app);
        scrollView.addView(textView);
        scrollView.setPadding(25, 50, 25, 50);

        builder.setView(scrollView).setTitle(R.string.app_name).setCancelable(false)
            .setPositiveButton(R.string.buy_button, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=com.selrilin.core"));
                startActivity(intent);
              }
            }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Declining the purchase requests an interstitial ad, and onReceiveAd shows it
                // once it has loaded.
                showInterstitialAd();
                dialog.dismiss();
              }
            });
        alertDialog = builder.create();
      default:
        break;
    }
    return alertDialog;
  }

  private void showInterstitialAd() {
    AdRequest req = new AdRequest();
    req.setGender(AdRequest.Gender.FEMALE);
    interstitialAd.loadAd(req); 
  }

  /**
   * Skipped when the activity is finishing, since showing a dialog then would fail.
   */
  private void buyApp() {
    if (!isFinishing()) {
      showDialog(DialogCodes.LITE_VERSION.getValue());
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The options menu is built only when not recording; returning false keeps it from showing.
    if (!isRecording) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.menu_options, menu);
      return true;
    }
    return false;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    menu.findItem(R.id.action_settings).setVisible(true);
    menu.findItem(R.id.action_help).setVisible(true);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_settings:
        startActivity(new Intent(this, Settings.class));
        break;
      case R.id.action_help:
        onHelp(this);
        break;
      default:
        return false;
    }

    return true;
  }

  /**
   * Static so any activity can show the same help dialog.
   */
  static public void onHelp(Activity a) {
    new AlertDialog.Builder(a)
        .setTitle(R.string.help_title)
        .setMessage(R.string.help_text)
        .setPositiveButton(R.string.button_ok, null)
        .setCancelable(false)
        .show();
  }
  

  @Override
  public void onReceiveAd(Ad ad) {
    // Only the interstitial this activity requested is shown, and only if it reports ready.
    if (ad == interstitialAd) {
      if (interstitialAd.isReady())
        interstitialAd.show();
    }      
  }

  @Override
  public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode arg1) {
    
  }

  @Override
  public void onPresentScreen(Ad ad) {
    
  }

  @Override
  public void onDismissScreen(Ad ad) {
    
  }
  
  @Override
  public void onLeaveApplication(Ad ad) {
    
  }
}
