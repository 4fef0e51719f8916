/*
 * Low-pass filter setup with the inherited invert flag set to true.
 */
package com.selrilin.library.firfilter;

class SincHighPassFilter extends SincLowPassFilter {
    SincHighPassFilter() {
	invert=true;
    }
}
