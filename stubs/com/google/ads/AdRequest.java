/*
 * Stand-in for the old Google ads SDK, which no registry here serves. It holds only the members
 * that Recorder calls and shows no real ads.
 */
package com.google.ads;

public class AdRequest {

  public enum Gender {
    FEMALE
  }

  public enum ErrorCode {
  }

  /**
   * Ignores the gender, which the real SDK would send with the request.
   */
  public void setGender(Gender gender) {
  }
}
