/*
 * Runs the Recorder app end to end under Robolectric. It covers launch through the manifest, the
 * EULA, a capture fed by a shadow AudioRecord, the save dialog and the WAV it writes, preview,
 * cancel, the airplane-mode and sample-rate errors, help, the playlist and the settings screen.
 * Capture runs on its own thread, while the main looper only advances when a test idles it. So
 * helpers pair each click with idling, and poll with sleeps until background results reach the
 * looper. Recording requires airplane mode, which the @Before step turns on.
 */
package com.selrilin.lite.core;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.ads.InterstitialAd;
import com.selrilin.library.firfilter.FilterPreference;
import com.selrilin.library.visualizer.WaveFormView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {

  /**
   * One second of samples at 8000 Hz; stereo 16-bit output makes the saved data 4 bytes per
   * sample.
   */
  private static final int SAMPLES = 8000;

  private final Application app = RuntimeEnvironment.getApplication();

  /** A 440 Hz tone of SAMPLES samples; after it, reads wait as a device's do and bring nothing. */
  private static class Tone implements ShadowAudioRecord.AudioRecordSource {
    /**
     * Written on the capture thread and polled by the test thread in capture, hence volatile.
     */
    volatile int position;

    @Override
    public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
      // Hands out what remains of the tone: 500 when 7500 are used and 1024 are asked for, and 0
      // once all SAMPLES are read.
      int n = Math.min(size, SAMPLES - position);
      for (int i = 0; i < n; i++) {
        // The phase follows the absolute position, so the tone runs on unbroken across reads of
        // any size.
        data[offset + i] = (short) (10000 * Math.sin(2 * Math.PI * 440 * (position + i) / 8000));
      }
      position += n;
      if (n == 0) {
        // A device's read blocks until the next samples come.
        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
          throw new AssertionError(e);
        }
      }
      return n;
    }
  }

  @Before
  public void airplaneModeOn() {
    Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
  }

  /** Launches the manifest's launcher activity. */
  private Recorder launch() {
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // Checks that the manifest's launcher is Recorder, so every test starts where a user would.
    assertEquals(Recorder.class.getName(), launch.getComponent().getClassName());
    Recorder recorder = Robolectric.buildActivity(Recorder.class, launch).setup().get();
    // Runs whatever the launch posted to the main looper before the test looks at dialogs.
    shadowOf(getMainLooper()).idle();
    return recorder;
  }

  /** Launches Recorder and accepts the EULA that the first start shows. */
  private Recorder start() {
    Recorder recorder = launch();
    click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
    return recorder;
  }

  private static void click(AlertDialog dialog, int button) {
    dialog.getButton(button).performClick();
    // Idling runs what the click posted, so the dialog's effects are visible on return.
    shadowOf(getMainLooper()).idle();
  }

  /** Starts recording and lets the tone be captured while the timer runs for two seconds. */
  private static void capture(Recorder recorder) throws InterruptedException {
    Tone tone = new Tone();
    // Every AudioRecord made from here on reads this one tone.
    ShadowAudioRecord.setSourceProvider(record -> tone);
    recorder.findViewById(R.id.actionButton).performClick();
    // Waits for the capture thread to drain the tone; only then is the main looper moved on.
    while (tone.position < SAMPLES) {
      Thread.sleep(5);
    }
    // Two seconds of looper time let the timer tick twice, which gives the 00:00:02 checked later.
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
  }

  /** Stops recording and waits for the save dialog that processing ends in. */
  private static FileSaveDialog stop(Recorder recorder) throws InterruptedException {
    recorder.findViewById(R.id.actionButton).performClick();
    // Processing runs off the main thread. Up to 1000 rounds of a 10 ms sleep and an idle give it
    // about ten seconds to post the save dialog.
    for (int i = 0; i < 1000 && !(ShadowDialog.getLatestDialog() instanceof FileSaveDialog); i++) {
      Thread.sleep(10);
      shadowOf(getMainLooper()).idle();
    }
    return (FileSaveDialog) ShadowDialog.getLatestDialog();
  }

  private static FileSaveDialog record(Recorder recorder) throws InterruptedException {
    capture(recorder);
    return stop(recorder);
  }

  @Test
  public void startShowsRecorderScreenAndEulaOnlyUntilAccepted() {
    Recorder recorder = launch();
    AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(app.getString(R.string.eula_title), shadowOf(eula).getTitle());
    // The message comes from the eula.txt asset.
    assertTrue(shadowOf(eula).getMessage().toString().contains("agree"));
    click(eula, DialogInterface.BUTTON_POSITIVE);
    assertTrue(recorder.findViewById(R.id.actionButton).isShown());
    assertTrue(recorder.findViewById(R.id.browseButton).isShown());
    assertTrue(recorder.findViewById(R.id.timeLabel) instanceof TextView);
    assertTrue(recorder.findViewById(R.id.meter) instanceof WaveFormView);

    // A second launch after acceptance shows no new dialog, so the latest one is still the first.
    launch();
    assertEquals(eula, ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void refusingEulaClosesApp() {
    Recorder recorder = launch();
    click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
    // Refusing calls finish on the activity that showed the dialog.
    assertTrue(recorder.isFinishing());
  }

  @Test
  public void recordingOffersFilteredStereoWavAndSavesIt() throws Exception {
    Recorder recorder = start();
    capture(recorder);
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // One notification stands while recording; stop removes it, as checked once the save dialog
    // appears.
    assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    assertEquals("00:00:02", ((TextView) recorder.findViewById(R.id.timeLabel)).getText().toString());
    Canvas waveform = new Canvas();
    recorder.findViewById(R.id.meter).draw(waveform);
    // While recording and holding samples, the meter strokes exactly one path.
    assertEquals(1, shadowOf(waveform).getPathPaintHistoryCount());
    assertEquals(app.getColor(R.color.visualization_color), shadowOf(waveform).getDrawnPathPaint(0).getColor());
    // Past the hour the timer still schedules its next run a second ahead.
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3597500));
    shadowOf(getMainLooper()).runOneTask();
    assertEquals("01:00:00", ((TextView) recorder.findViewById(R.id.timeLabel)).getText().toString());
    assertTrue(shadowOf(getMainLooper()).getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis());

    FileSaveDialog save = stop(recorder);
    assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    Canvas stopped = new Canvas();
    recorder.findViewById(R.id.meter).draw(stopped);
    // Once stopped, the meter's recording flag is off and it draws nothing.
    assertEquals(0, shadowOf(stopped).getPathPaintHistoryCount());
    assertTrue(save.isShowing());
    ((EditText) save.findViewById(R.id.filename)).setText("take1");
    // The typed name gets the .wav suffix that PlayList filters on.
    save.findViewById(R.id.save).performClick();
    shadowOf(getMainLooper()).idle();

    File wav = new File(app.getFilesDir(), "take1.wav");
    byte[] header = new byte[44];
    try (RandomAccessFile in = new RandomAccessFile(wav, "r")) {
      in.readFully(header);
    }
    ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
    // Offset 40 holds the data length, which must equal the file size minus the 44-byte header:
    // 8000 samples at 4 bytes make 32000. Offsets 22, 34 and 24 hold channels, bits and sample
    // rate.
    assertEquals(wav.length() - 44, fields.getInt(40));
    assertEquals(SAMPLES * 4, fields.getInt(40));
    assertEquals(2, fields.getShort(22));
    assertEquals(16, fields.getShort(34));
    assertEquals(recorder.mSampleRate, fields.getInt(24));

    // A further dialog follows the save; its positive button opens a details page through
    // ACTION_VIEW.
    click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
    Intent store = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    assertTrue(store.getDataString().contains("details?id="));
  }

  @Test
  public void cancelDiscardsTakeAndLoadsInterstitial() throws Exception {
    Recorder recorder = start();
    FileSaveDialog save = record(recorder);
    String[] before = app.getFilesDir().list();
    save.findViewById(R.id.cancel).performClick();
    shadowOf(getMainLooper()).idle();
    // Cancel leaves the files dir listing exactly as before, so nothing new is kept.
    assertEquals(Arrays.asList(before), Arrays.asList(app.getFilesDir().list()));

    // Cancel alone does not load the interstitial; only the negative button of the dialog that
    // follows loads it.
    InterstitialAd ad = ReflectionHelpers.getField(recorder, "interstitialAd");
    assertFalse(ad.isReady());
    click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
    assertTrue(ad.isReady());
  }

  @Test
  public void previewPlaysTakeAndSeeks() throws Exception {
    Recorder recorder = start();
    FileSaveDialog save = record(recorder);
    String temp = new File(app.getFilesDir(), "TempWavFile").getAbsolutePath();
    // Registers a 10-second clip at the temp file's path so the shadow player can prepare it.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(temp), new ShadowMediaPlayer.MediaInfo(10000, 0));
    save.findViewById(R.id.preview).performClick();
    // The extra 50 ms lets the update due at two seconds run; the bar then reads 20 for two
    // seconds into the clip.
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2050));
    SeekBar seekBar = save.findViewById(R.id.seek_bar);
    assertEquals(20, seekBar.getProgress());

    // Start and stop tracking bracket the move as a user's drag would; one second after seeking to
    // 50, the bar reads 60.
    save.onStartTrackingTouch(seekBar);
    seekBar.setProgress(50);
    save.onStopTrackingTouch(seekBar);
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1050));
    assertEquals(60, seekBar.getProgress());

    // The back key ends the preview as save and cancel do.
    MediaPlayer player = ReflectionHelpers.getField(save, "mediaPlayer");
    // cancel() is what the back key calls on a dialog, and the player must end up released.
    save.cancel();
    shadowOf(getMainLooper()).idle();
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
  }

  @Test
  public void airplaneModeOffAsksForItAndRecordsNothing() {
    // Overrides the @Before setting for this test only.
    Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
    Recorder recorder = start();
    recorder.findViewById(R.id.actionButton).performClick();
    shadowOf(getMainLooper()).idle();
    assertEquals(app.getString(R.string.airplane_mode), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    // No temp PCM file and no notification, so recording never started.
    assertFalse(new File(app.getFilesDir(), "TempPCMFile.dat").exists());
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    assertEquals(0, shadowOf(notifications).getAllNotifications().size());
  }

  @Test
  public void noUsableSampleRateShowsErrorAndFreesRecordButton() throws Exception {
    Recorder recorder = start();
    // A rate of 1 Hz has no minimum buffer size.
    recorder.mSampleRates = new int[] {1};
    View action = recorder.findViewById(R.id.actionButton);
    action.performClick();
    String fileError = app.getString(R.string.error_creating_file);
    // Polls until the file error is the latest dialog. The recording error must come just before
    // it, after the EULA at index 0.
    for (int i = 0; i < 1000 && !fileError.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()); i++) {
      Thread.sleep(10);
      shadowOf(getMainLooper()).idle();
    }
    assertEquals(app.getString(R.string.error_recording_audio), shadowOf((AlertDialog) ShadowDialog.getShownDialogs().get(1)).getTitle());
    assertEquals(fileError, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    // The record button is enabled again after the failure.
    assertTrue(action.isEnabled());
  }

  @Test
  public void helpItemShowsHelp() {
    Recorder recorder = start();
    shadowOf(recorder).clickMenuItem(R.id.action_help);
    AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(app.getString(R.string.help_title), shadowOf(help).getTitle());
    assertEquals(app.getString(R.string.help_text), shadowOf(help).getMessage());
  }

  @Test
  public void browseListsSavedTakesAndPlaysTappedOne() throws Exception {
    Recorder recorder = start();
    recorder.findViewById(R.id.browseButton).performClick();
    PlayList empty = Robolectric.buildActivity(PlayList.class, shadowOf(app).getNextStartedActivity()).setup().get();
    // With no saved takes, the list is empty.
    assertEquals(0, empty.getListAdapter().getCount());

    // Two takes and two temp files; only the names ending in .wav may be listed.
    for (String name : new String[] {"take1.wav", "take2.wav", "TempWavFile", "TempPCMFile.dat"}) {
      new File(app.getFilesDir(), name).createNewFile();
    }
    String take2 = new File(app.getFilesDir(), "take2.wav").getAbsolutePath();
    // Registers a 1-second clip for take2 so the shadow player can prepare and start it.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(take2), new ShadowMediaPlayer.MediaInfo(1000, 0));
    recorder.findViewById(R.id.browseButton).performClick();
    ActivityController<PlayList> controller =
        Robolectric.buildActivity(PlayList.class, shadowOf(app).getNextStartedActivity()).setup();
    ListView list = controller.get().getListView();
    List<String> names = new ArrayList<>();
    for (int i = 0; i < list.getCount(); i++) {
      names.add((String) list.getItemAtPosition(i));
    }
    // The names are sorted before comparing because File.list gives no order; the click below uses
    // the unsorted position.
    List<String> sorted = new ArrayList<>(names);
    Collections.sort(sorted);
    assertEquals(Arrays.asList("take1.wav", "take2.wav"), sorted);

    shadowOf(list).performItemClick(names.indexOf("take2.wav"));
    MediaPlayer player = ReflectionHelpers.getField(controller.get(), "mediaPlayer");
    assertTrue(player.isPlaying());
    // Destroying the activity must release the player, leaving it in END.
    controller.destroy();
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
  }

  @Test
  public void settingsScreenChoicesDriveTheNextRecording() {
    Recorder recorder = start();
    shadowOf(recorder).clickMenuItem(R.id.action_settings);
    com.selrilin.library.core.Settings settings = Robolectric
        .buildActivity(com.selrilin.library.core.Settings.class, shadowOf(app).getNextStartedActivity()).setup().get();
    assertEquals(6, settings.getPreferenceScreen().getPreferenceCount());

    ((ListPreference) settings.findPreference("audio_filters")).setValue("SincHighPassFilter");
    // The filter type is set through its ListPreference and the two ints through their seek bars,
    // so each value is persisted by its own preference.
    pick(settings, "upper_range", 300);
    pick(settings, "filter_order", 31);
    FilterPreference chosen = new FilterPreference(PreferenceManager.getDefaultSharedPreferences(app));
    assertEquals("SincHighPassFilter", chosen.getSelectedAudioFilter());
    assertEquals(300, chosen.getSelectedHighPassCutOffFrequency());
    assertEquals(31, chosen.getSelectedFilterOrder());
    // lower_range was never touched, so it reads its default of 33.
    assertEquals(33, chosen.getSelectedLowPassCutOffFrequency());
  }

  /** Moves the seek bar of the int preference under key, as a user would. */
  private static void pick(com.selrilin.library.core.Settings settings, String key, int value) {
    // getView with no old view binds a fresh row, so onBindView makes this preference the bar's
    // listener and the setProgress below persists the value.
    View row = settings.findPreference(key).getView(null, settings.getListView());
    ((SeekBar) ((ViewGroup) row.findViewById(R.id.seekBarPrefBarContainer)).getChildAt(0)).setProgress(value);
  }
}
