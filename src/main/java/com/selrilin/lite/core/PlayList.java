/*
 * Reads the .wav names once in onCreate and keeps that array, so a tapped position maps back to
 * its file. At most one MediaPlayer is held: each tap releases the last one before starting its
 * own, and onDestroy releases whatever remains.
 */
package com.selrilin.lite.core;

import android.app.ListActivity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * Lists the recordings saved in the files dir and plays the one that is tapped.
 */
public class PlayList extends ListActivity {

  private String[] recordings;
  private MediaPlayer mediaPlayer;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.playlist);

    // Recorder saves takes with a ".wav" suffix; its temp files have none.
    recordings = getFilesDir().list(new FilenameFilter() {
      public boolean accept(File dir, String name) {
        return name.endsWith(".wav");
      }
    });
    setListAdapter(new ArrayAdapter<String>(this, R.layout.playlist_item, R.id.songTitle, recordings));
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    // Releasing first keeps two takes from playing over each other.
    stopPlaying();
    mediaPlayer = new MediaPlayer();
    try {
      mediaPlayer.setDataSource(new File(getFilesDir(), recordings[position]).getAbsolutePath());
      mediaPlayer.prepare();
      mediaPlayer.start();
    } catch (IOException e) {
      // A player that failed to prepare stays in the field until the next tap or onDestroy
      // releases it.
      e.printStackTrace();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    stopPlaying();
  }

  private void stopPlaying() {
    if (mediaPlayer != null) {
      if (mediaPlayer.isPlaying()) {
        mediaPlayer.stop();
      }
      mediaPlayer.release();
      // Clearing the field makes repeat calls do nothing.
      mediaPlayer = null;
    }
  }
}
