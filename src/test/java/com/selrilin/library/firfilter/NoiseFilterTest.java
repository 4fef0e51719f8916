/*
 * Drives each filter type end to end. Settings are written to shared preferences and turned into a
 * Filter by FilterFactory. NoiseFilter.applyFilter runs that filter over a one-second tone mix,
 * and each tone is judged by the level it keeps in the left output channel. Beyond pass and stop
 * bands, the tests cover every window, clipping instead of 16-bit wraparound, a second take
 * through a reused NoiseFilter, and agreement between the direct and FFT routes.
 */
package com.selrilin.library.firfilter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Tones mixed at 8000 Hz, filtered as Recorder filters a take, and measured in the output. */
@RunWith(RobolectricTestRunner.class)
public class NoiseFilterTest {

  private static final int RATE = 8000;
  /** Frames left out of the measurement while the filter settles. */
  private static final int SETTLE = 500;

  /** The filter that the settings pick, as FilterFactory makes it for a recording. */
  private static Filter filter(String type, int lower, int upper, int order, FilterWindow window) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    // commit is synchronous, so the FilterPreference made next reads these values; the window goes
    // in as the string of its type code.
    prefs.edit().putString("audio_filters", type).putInt("lower_range", lower).putInt("upper_range", upper)
        .putInt("filter_order", order).putString("filter_window", String.valueOf(window.getType())).commit();
    return FilterFactory.getFilter(new FilterPreference(prefs), RATE);
  }

  /** One second of the tones at these frequencies, mixed. */
  private static short[] mix(double... frequencies) {
    short[] mix = new short[RATE];
    for (int i = 0; i < mix.length; i++) {
      double v = 0;
      for (double f : frequencies) {
        v += Math.sin(2 * Math.PI * f * i / RATE);
      }
      // Each tone gets 8000 divided by the tone count, so the mix stays within ±8000; with two
      // tones, each peaks at 4000.
      mix[i] = (short) (8000 * v / frequencies.length);
    }
    return mix;
  }

  /** The left channel of NoiseFilter's 16-bit stereo output. */
  private static double[] left(byte[] output) {
    // The output is little-endian 16-bit with two channels interleaved, so the even shorts are
    // left samples and there are half as many frames as shorts.
    ShortBuffer samples = ByteBuffer.wrap(output).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
    double[] left = new double[samples.limit() / 2];
    for (int i = 0; i < left.length; i++) {
      left[i] = samples.get(2 * i);
    }
    return left;
  }

  /** The amplitude of each tone in the filtered mix of all of them. */
  private static double[] levels(Filter filter, double... frequencies) {
    double[] out = left(new NoiseFilter(filter, RATE, 1, true).applyFilter(mix(frequencies)));
    double[] levels = new double[frequencies.length];
    for (int k = 0; k < frequencies.length; k++) {
      double re = 0, im = 0;
      // Correlates the settled output with a sine and a cosine at the tone's frequency, a one-bin
      // DFT. 2·|sum|/N turns that into an amplitude: an untouched tone of 4000 over the 7500
      // measured frames sums to 15000000 and reads 4000.
      for (int i = SETTLE; i < out.length; i++) {
        re += out[i] * Math.cos(2 * Math.PI * frequencies[k] * i / RATE);
        im += out[i] * Math.sin(2 * Math.PI * frequencies[k] * i / RATE);
      }
      levels[k] = 2 * Math.hypot(re, im) / (out.length - SETTLE);
    }
    return levels;
  }

  private static void assertKeeps(double kept, double cut) {
    // Requires at least ten times, that is 20 dB, between the kept tone and the cut one.
    assertTrue(kept + " against " + cut, kept > 10 * cut);
  }

  private static void assertNoWrap(double[] out) {
    for (int i = 1; i < out.length; i++) {
      // A 16-bit wrap moves a sample by about 65535. A full-scale 20 Hz tone moves at most about
      // 514 per sample (32767·2π·20/8000), so only a wrap can exceed 30000.
      assertTrue("jump at " + i, Math.abs(out[i] - out[i - 1]) < 30000);
    }
  }

  @Test
  public void lowPassKeepsLowToneAndHighPassKeepsHighTone() {
    // 300 Hz lies below the 1000 Hz cutoff and 3000 Hz above it.
    double[] low = levels(filter("SincLowPassFilter", 1000, 0, 63, FilterWindow.Hamming), 300, 3000);
    assertKeeps(low[0], low[1]);
    double[] high = levels(filter("SincHighPassFilter", 0, 1000, 63, FilterWindow.Hamming), 300, 3000);
    assertKeeps(high[1], high[0]);
  }

  @Test
  public void bandPassKeepsToneInsideAndBandStopTonesOutside() {
    // The band is 800 to 1600 Hz: 1200 Hz lies inside, 300 and 3000 Hz outside.
    double[] pass = levels(filter("SincBandPassFilter", 800, 1600, 63, FilterWindow.Hamming), 300, 1200, 3000);
    assertKeeps(pass[1], pass[0]);
    assertKeeps(pass[1], pass[2]);
    double[] stop = levels(filter("SincBandStopFilter", 800, 1600, 63, FilterWindow.Hamming), 300, 1200, 3000);
    assertKeeps(stop[0], stop[1]);
    assertKeeps(stop[2], stop[1]);
  }

  @Test
  public void everyWindowGivesFiniteLowPass() {
    for (FilterWindow window : FilterWindow.values()) {
      double[] low = levels(filter("SincLowPassFilter", 1000, 0, 63, window), 300, 3000);
      // The finite check rules out NaN or infinity from a window's coefficients. The floor of
      // 1000, against an input of 4000, rules out a window that silences the pass band.
      assertTrue(window.name(), Double.isFinite(low[0]) && low[0] > 1000);
      assertKeeps(low[0], low[1]);
    }
  }

  @Test
  public void bassBoostAndRaisedGainClipInsteadOfWrapping() {
    // The 20 Hz tone at 8000 lies inside this 33 Hz low-pass, so it reaches the later gain stages
    // nearly whole.
    Filter defaults = filter("SincLowPassFilter", 33, 0, 16, FilterWindow.Rectangular);
    double[] out = left(new NoiseFilter(defaults, RATE, 1, true).applyFilter(mix(20)));
    assertNoWrap(out);
    // Without bass boost: a loud first block, then quiet ones that raise the gain for all of them.
    short[] loudThenQuiet = mix(20);
    for (int i = 1024; i < loudThenQuiet.length; i++) {
      loudThenQuiet[i] /= 10;
    }
    assertNoWrap(left(new NoiseFilter(defaults, RATE, 1, false).applyFilter(loudThenQuiet)));
  }

  @Test
  public void secondTakeThroughTheSameFilterGivesOnlyItsOwnOutput() {
    short[] take = Arrays.copyOf(mix(300), 256);
    // 63 taps run direct, 255 through the FFT convolution.
    for (int order : new int[] {63, 255}) {
      NoiseFilter nf = new NoiseFilter(filter("SincLowPassFilter", 1000, 0, order, FilterWindow.Hamming), RATE, 1, true);
      // The first call passes a full second through the filter, so the filter's history is no
      // longer empty when the take arrives.
      nf.applyFilter(mix(300));
      int length = nf.applyFilter(take).length;
      // At 4 bytes per input sample, the 256-sample take gives exactly 1024 bytes on the direct
      // path and at most that on the FFT path. Any leftover of the first call's signal would show
      // as extra length.
      assertTrue(order + " taps: " + length, order < 64 ? length == take.length * 4 : length <= take.length * 4);
    }
  }

  @Test
  public void longFilterTakesFftPathAndShapesAsDirectPathDoes() {
    assertFalse(filter("SincLowPassFilter", 1000, 0, 63, FilterWindow.Hamming).useConvolve());
    Filter f = filter("SincLowPassFilter", 1000, 0, 255, FilterWindow.Hamming);
    assertTrue(f.useConvolve());
    double[] low = levels(f, 300, 3000);
    assertKeeps(low[0], low[1]);

    NoiseFilter direct = new NoiseFilter(f, RATE, 1, true);
    // Clearing the flag on this instance's effect sends the same 255 taps down the direct path.
    direct.filterEffect.useConvolve = false;
    double[] viaDirect = left(direct.applyFilter(mix(300, 3000)));
    double[] viaFft = left(new NoiseFilter(f, RATE, 1, true).applyFilter(mix(300, 3000)));
    double dot = 0, fftPower = 0, directPower = 0;
    for (int i = SETTLE; i < viaFft.length; i++) {
      dot += viaFft[i] * viaDirect[i];
      fftPower += viaFft[i] * viaFft[i];
      directPower += viaDirect[i] * viaDirect[i];
    }
    // Normalized correlation is 1 for outputs of the same shape at any scale, so this allows
    // rounding differences but not a shift or a different response.
    assertTrue(dot / Math.sqrt(fftPower * directPower) > 0.999);
  }
}
