package com.selrilin.library.firfilter;

public class Normalize {
	/**
	 * 
	 * finds out max amplitude
	 * 
	 * @param shorts
	 *            short values
	 * @return max max value
	 */
	private static int findMaxAmplitude(short[] shorts) {

		// The largest magnitude, so negative peaks set the scale as positive ones do.
		int max = 0;
		for (int i = 0; i < shorts.length; i++) {
			short b = shorts[i];
			max = Math.max(max, Math.abs(b));
		}
		return max;
	}

	short[] process(short[] input) {
		short[] shorts = new short[input.length];
		int max = findMaxAmplitude(input);
		for (int i = 0; i < input.length; i++) {
			shorts[i] = normalization(input[i], max);
		}
		return shorts;
	}

	// Scales the value so that the maximum amplitude maps to 8000,
	// reducing larger values more than smaller ones
	private short normalization(short b, int max) {

		short B = 8000;
		// Maps max to 8000; e.g. with max 16000, 16000 becomes 8000 and 8000 becomes 6000. A max
		// below 8000 enlarges values.
		double max_reduce = 1.0 - (double) B / (double) max;
		int Bdb = Math.abs(b);
		double subtractDb = (Bdb * max_reduce) / max;
		double doubleOut = b * (1.0 - subtractDb);
		short shortOut = (short) Math.round(doubleOut);

		return shortOut;
	}

}
