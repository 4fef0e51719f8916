/*
 * Stand-in for the old Google ads SDK, which no registry here serves. It holds only the members
 * that Recorder calls and shows no real ads.
 */
package com.google.ads;

public interface AdListener {
  void onReceiveAd(Ad ad);

  void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);

  void onPresentScreen(Ad ad);

  void onDismissScreen(Ad ad);

  void onLeaveApplication(Ad ad);
}
