/*
 * Stand-in for the old Google ads SDK, which no registry here serves. It holds only the members
 * that Recorder calls: loading always succeeds at once, and showing presents and dismisses an
 * empty screen.
 */
package com.google.ads;

import android.app.Activity;

public class InterstitialAd implements Ad {

  private AdListener listener;
  private boolean ready;

  public InterstitialAd(Activity activity, String adUnitId) {
  }

  public void setAdListener(AdListener listener) {
    this.listener = listener;
  }

  /**
   * Reports success at once, whereas the real SDK fetches the ad asynchronously.
   */
  public void loadAd(AdRequest request) {
    ready = true;
    listener.onReceiveAd(this);
  }

  public boolean isReady() {
    return ready;
  }

  public void show() {
    listener.onPresentScreen(this);
    listener.onDismissScreen(this);
  }
}
