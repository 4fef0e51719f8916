/*
 * Lays out the expected 44 bytes with a little-endian ByteBuffer and compares them to what write
 * returns for a PCM header.
 */
package com.selrilin.library.core;

import static org.junit.Assert.assertArrayEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class WaveHeaderTest {

  @Test
  public void writesLittleEndianRiffHeaderWithDerivedRates() {
    ByteBuffer expected = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
    // "WAVEfmt " puts the form type and the next chunk id in one eight-byte run.
    expected.put("RIFF".getBytes()).putInt(36 + 1000).put("WAVEfmt ".getBytes()).putInt(16)
        .putShort((short) 1).putShort((short) 2).putInt(8000).putInt(32000)
        .putShort((short) 4).putShort((short) 16).put("data".getBytes()).putInt(1000);
    assertArrayEquals(expected.array(), new WaveHeader((short) 1, (short) 2, 8000, (short) 16, 1000).write());
  }
}
