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
}
