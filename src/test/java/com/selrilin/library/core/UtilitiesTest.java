/*
 * Checks two Utilities helpers on edge inputs: an empty byte array and a buffer shorter than one
 * window.
 */
package com.selrilin.library.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilitiesTest {

  @Test
  public void bytesToDoubleGivesOneValuePerSample() {
    // Four bytes give two values, one per 16-bit sample.
    assertArrayEquals(new double[] {50, -100}, Utilities.bytesToDouble(new byte[] {0x00, 0x40, 0x00, (byte) 0x80}), 0);
    assertEquals(0, Utilities.bytesToDouble(new byte[0]).length);
  }

  @Test
  public void maxAmplitudeReadsBufferShorterThanOneWindow() {
    // One 20 ms window at 44100 Hz stereo holds 3528 shorts.
    assertEquals(1200, new Utilities().maxAmplitude(new short[] {0, -1200, 0, 0}, 44100, 2));
  }
}
