/*
 * Keeps only the point count. Each transform reorders data by bit-reversed index, then doubles the
 * butterfly span from 2 up to size, overwriting the input.
 */
package com.selrilin.library.firfilter;

/**
 * In-place radix-2 FFT of n complex points, stored re/im interleaved in 2n doubles. n must be a
 * power of two.
 */
class FFT {
	int size;

	FFT(int n) {
		size = n;
	}

	/**
	 * The inverse is not scaled by 1/n: callers scale the result themselves.
	 */
	void transform(double[] data, boolean inverse) {
		// Bit-reversed reordering, then butterflies of growing length.
		for (int i = 1, j = 0; i < size; i++) {
			int bit = size >> 1;
			for (; (j & bit) != 0; bit >>= 1)
				j ^= bit;
			// Adds one to j counted from the top bit, so j is i with its bits reversed: with size
			// 8, i = 3 (011) gives j = 6 (110).
			j ^= bit;
			// Swapping only when i < j exchanges each pair once.
			if (i < j) {
				swap(data, 2 * i, 2 * j);
				swap(data, 2 * i + 1, 2 * j + 1);
			}
		}
		for (int len = 2; len <= size; len <<= 1) {
			// The sign picks forward or inverse twiddles.
			double angle = (inverse ? 2 : -2) * Math.PI / len;
			for (int i = 0; i < size; i += len) {
				for (int k = 0; k < len / 2; k++) {
					double wr = Math.cos(angle * k), wi = Math.sin(angle * k);
					int a = 2 * (i + k), b = 2 * (i + k + len / 2);
					double tr = data[b] * wr - data[b + 1] * wi;
					double ti = data[b] * wi + data[b + 1] * wr;
					data[b] = data[a] - tr;
					data[b + 1] = data[a + 1] - ti;
					data[a] += tr;
					data[a + 1] += ti;
				}
			}
		}
	}

	private static void swap(double[] data, int i, int j) {
		double t = data[i];
		data[i] = data[j];
		data[j] = t;
	}
}
