/*
 * Band-stop filter setup with the inherited invert flag set to true.
 */
package com.selrilin.library.firfilter;

class SincBandPassFilter extends SincBandStopFilter {
    SincBandPassFilter() {
	invert=true;
    }
}
