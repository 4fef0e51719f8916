/*
 * Stand-in for the old Google ads SDK, which no registry here serves. It holds only the members
 * that Recorder calls and shows no real ads.
 */
package com.google.ads;

public interface Ad {
}
