/*
 * setup turns both cutoffs into radians per sample. genFilter and getResponse both build from
 * taps, so the running filter and its computed response agree.
 */
package com.selrilin.library.firfilter;

/**
 * Windowed-sinc band-stop between a lower and an upper cutoff; with invert set it is the matching
 * band-pass.
 */
class SincBandStopFilter extends FilterType {
	boolean invert;
	double lowerCutoff, upperCutoff;

	@Override
	void setup(int sRate, int lcf, int hcf, int nrZeros, FilterWindow wind) {
		sampleRate = sRate;
		// For example, 800 Hz at 8000 Hz gives 0.2π.
		lowerCutoff = 2 * Math.PI * lcf / sRate;
		upperCutoff = 2 * Math.PI * hcf / sRate;
		n = nrZeros;
		window = wind;
	}

	@Override
	double ideal(double x) {
		double bandPass = sinc(upperCutoff, x) - sinc(lowerCutoff, x);
		return invert ? bandPass : sinc(Math.PI, x) - bandPass;
	}

	@Override
	Filter genFilter() {
		return new DirectFilter(taps());
	}

	@Override
	void getResponse(double w, Complex c) {
		response(taps(), w, c);
	}
}
