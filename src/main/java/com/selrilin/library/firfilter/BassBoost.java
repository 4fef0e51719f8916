/*
 * Raises frequencies below f0 by dB_boost decibels with a second-order low-shelf filter whose
 * coefficients the constructor fixes. apply and process share the two past inputs and outputs, so
 * calls on one instance continue one stream.
 */
package com.selrilin.library.firfilter;

public class BassBoost {
	double omega, sn, cs, a, shape, beta, b0, b1, b2, a0, a1, a2, xn1, xn2, yn1, yn2;

	public BassBoost(int f0, int dB_boost, int srate) {
		xn1 = xn2 = yn1 = yn2 = 0.0;
		omega = 2 * Math.PI * f0 / srate;
		sn = Math.sin(omega);
		cs = Math.cos(omega);
		// a is 10^(dB/40), so 12 dB gives about 2.0.
		a = Math.exp((Math.log(10.0) * dB_boost / 40));
		shape = 1.0;
		beta = Math.sqrt(((a * a + 1) / shape) - Math.pow(a - 1, 2));
		b0 = a * ((a + 1) - (a - 1) * cs + beta * sn);
		b1 = a * 2 * ((a - 1) - (a + 1) * cs);
		b2 = a * ((a + 1) - (a - 1) * cs - beta * sn);
		a0 = (a + 1) + (a - 1) * cs + beta * sn;
		a1 = -2 * ((a - 1) + (a + 1) * cs);
		a2 = (a + 1) + (a - 1) * cs - beta * sn;
	}

	public void process(double[] buffer, int bufferSize) {
		double m;
		for (int i = 0; i < bufferSize; i++) {
			m = (b0 * buffer[i] + b1 * xn1 + b2 * xn2 - a1 * yn1 - a2 * yn2) / a0;
			xn2 = xn1;
			xn1 = buffer[i];
			yn2 = yn1;
			yn1 = m; 
			// yn1 keeps the unclipped value for feedback; only the stored sample is held to -1..1.
			if(m  < -1) m = -1;
			else if(m > 1) m = 1;
			buffer[i] = m;
		}
	}
	public double apply(double input)
	{
		double m = (b0 * input + b1 * xn1 + b2 * xn2 - a1 * yn1 - a2 * yn2) / a0;
		
		xn2 = xn1;
		xn1 = input;
		yn2 = yn1;
		yn1 = m;
		return m;
	}
}
