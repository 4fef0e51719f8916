package com.selrilin.library.firfilter;

abstract class FilterType {
	FilterWindow window;
	int n;
	int sampleRate;
	/**
	 * Both setups do nothing by default; the five-argument form takes two cutoffs, the
	 * four-argument form one.
	 */
	void setup(int sRate, int lcf, int hcf, int nrZeros, FilterWindow wind) {}
	void setup(int sRate, int lcf, int nrZeros, FilterWindow wind) {}
	abstract Filter genFilter();
	abstract void getResponse(double w, Complex c);
	int getPoleCount() {
	    return 0;
	}
	int getZeroCount() {
	    return 0;
	}
	void getPole(int p, Complex c) {
	    c.set(0.);
	}
	void getZero(int p, Complex c) {
	    c.set(0.);
	}
	void getInfo(String ia[]) {}
	boolean needsWindow() { return false; }
	void setCutoff(double cfreq) {}

	/**
	 * The ideal impulse response x samples from the centre tap, before the window.
	 */
	abstract double ideal(double x);

	/**
	 * n taps of the ideal response, each weighted by the window at its place between -1 and 1.
	 */
	double[] taps() {
		double[] a = new double[n];
		for (int i = 0; i != n; i++)
			a[i] = ideal(i - (n - 1) / 2.) * window.at((2. * i + 1) / n - 1);
		return a;
	}

	/**
	 * The ideal low-pass below w radians per sample; w = PI passes everything.
	 */
	static double sinc(double w, double x) {
		return x == 0 ? w / Math.PI : Math.sin(w * x) / (Math.PI * x);
	}

	/**
	 * The response of taps a at w radians per sample.
	 */
	static void response(double[] a, double w, Complex c) {
		c.set(0.);
		for (int i = 0; i != a.length; i++)
			c.add(a[i] * Math.cos(w * i), -a[i] * Math.sin(w * i));
	}
}
