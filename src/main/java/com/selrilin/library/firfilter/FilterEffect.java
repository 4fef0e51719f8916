package com.selrilin.library.firfilter;

import java.io.ByteArrayOutputStream;

/**
 * 
 * This class is used to filter
 * raw data of the audio file.
 * 
 */

class FilterEffect {

	/*
	 * Filter object
	 */
	Filter filter;
	/*
	 * ByteArrayOutputStream to write the filtered data into
	 */
	ByteArrayOutputStream out;
	/**
	 * Created in apply only when bassBoost is set.
	 */
	BassBoost lBoost;

	/*
	 * bass boost filters for each channel
	 */
	BassBoost rBoost;
	/*
	 * write position in the left channel buffer
	 */
	private int left;
	/*
	 * write position in the right channel buffer
	 */
	private int right;

	private double[] leftBuffer;

	private double[] rightBuffer;


	/*
	 * boolean flags
	 */
	boolean stereo, maxGain, useConvolve, writeBuffer, unstable,bassBoost;

	/*
	 * ints (various)
	 */
	int sampleRate, outbp, inbp, fbufsize, fbufmask, gainCounter, convBufPtr;

	double outputGain;
	int total;

	/*
	 * filter state to track for each channel
	 */
	double stateL[], stateR[];
	/*
	 * used for convolve filter effect
	 */
	double[] impulseBuf,convolveBuf;
	/*
	 * buffers of type <double>
	 * used during filtering
	 */
	double fbufLi[], fbufRi[], fbufLo[], fbufRo[];

	/*
	 * the fft class for convolution
	 */
	FFT convFFT;
	/*
	 * Byte array for writing into
	 */
	byte[] ob;

    /*
     * constructor
     */
	FilterEffect(Filter filt, boolean isStereo, boolean isBassBoostEnabled) {
		outputGain = 1;
		gainCounter = 0;
		maxGain = true;
		useConvolve = false;
		bassBoost=true;
		filter = filt;
		stereo = isStereo;
		bassBoost=isBassBoostEnabled;
		writeBuffer = false;
		unstable = false;
		// Must stay a power of two: every ring index wraps with & fbufmask, here 32767.
		fbufsize = 32768;
		fbufmask = fbufsize - 1;
		fbufLi = new double[fbufsize];
		fbufRi = new double[fbufsize];
		fbufLo = new double[fbufsize];
		fbufRo = new double[fbufsize];
		outbp = inbp = 0;
		ob = new byte[16384];
		total = 0;
		// Filter-dependent state is set only for a non-null filter; stateL and stateR stay null
		// otherwise.
		if (filter != null) {
			// Filter dependent stuff
			outputGain = 1;
			gainCounter = 0;
			maxGain = true;
			useConvolve = filter.useConvolve();
			stateL = filter.createState();
			stateR = filter.createState();
		}
		out = new ByteArrayOutputStream();
	}

	/*
	 * this function is used to get waveform object
	 * and convert it into byte array
	 * wf ,waveform object
	 */
	public byte[] apply(Waveform wf) {
		sampleRate = wf.getSampleRate();
		int ilen = wf.getData();
		if (bassBoost) {
			// Rebuilt on every call, so the boost history starts from zero for each waveform.
			lBoost = new BassBoost(33, 12, sampleRate);
			rBoost = new BassBoost(33, 12, sampleRate);
		}
		// wf.size() counts the samples of all channels, which is enough for one channel's frames.
		leftBuffer = new double[wf.size()];
		rightBuffer = new double[wf.size()];
		left = 0;
		right = 0;
		// Only this waveform's output is counted and returned; a part-filled FFT block of an
		// earlier one is dropped.
		total = 0;
		out.reset();
		convBufPtr = 0;
		// calling doRun()
		while (ilen != 0) {
			doRun(wf.buffer, ilen);
			ilen = wf.getData();
		}
		// Output is encoded only after all chunks, so every sample uses the final outputGain.
		writeOutputBuffer();
		return out.toByteArray();

	}

	/*
	 * this method is used to process the input
	 * of the short array
	 * input audio data buffer ,data length
	 */
	void doRun(short[] ib, int ilen) {
		int i, j;
		int nchan;

		// figure out how much to process
		nchan = (stereo) ? 2 : 1;
		// copy all the data to the buffer
		j = inbp;
		for (i = 0; i < ilen; i += nchan) {
			fbufLi[j] = ib[i];
			j = (j + 1) & fbufmask;
		}
		// Right channel element
		j = inbp;
		if (stereo) {
			for (i = 0; i < ilen; i += 2) {
				fbufRi[j] = ib[i + 1];
				j = (j + 1) & fbufmask;
			}
		} else {
			// Mono copies left into right so both channels run through the filter.
			for (i = 0; i < ilen; i++) {
				fbufRi[j] = fbufLi[j];
				j = (j + 1) & fbufmask;
			}
		}
		int iframes = ilen / nchan;
		// Condition
		if (useConvolve)
			doConvolveFilter(iframes, maxGain);
		else {
			doFilter(iframes);
			int oframes = iframes * 4; // 4 bytes per output frame (two 16-bit channels)
			doOutput(oframes, maxGain);
		}
		// maxGain stays on for the first second of input: at 44100 Hz, until 44100 frames have
		// been processed.
		gainCounter += iframes;
		if (maxGain && gainCounter >= sampleRate) {
			maxGain = false;
			gainCounter = 0;
		}
	}

	/*
	 * this method runs the filter over
	 * the given number of elements
	 */
	void doFilter(int count) {

		// Both channels read count samples from inbp and write outputs at the same ring positions.
		filter.run(fbufLi, fbufLo, inbp, fbufmask, count, stateL);
		filter.run(fbufRi, fbufRo, inbp, fbufmask, count, stateR);
		inbp = (inbp + count) & fbufmask;
		/*
		 * check if filter is stable or not.
		 * If the last output value is NaN or infinite,
		 * it is unstable 
		 */
		double q = fbufLo[(inbp - 1) & fbufmask];
		// Only the last left output sample is checked.
		if (Double.isNaN(q) || Double.isInfinite(q))
			unstable = true;
	}

	/*
	 * this method is used for
	 * convolve Filter
	 * this uses fft
	 */
	void doConvolveFilter(int count, boolean maxGain) {

		int cbptrmax, cblen;
		int i, j, k;
		double mult;
		double[] filtA;

		double a, b;
		int fi2 = inbp;

		// create buffer (if needed)
		filtA = ((DirectFilter) filter).aList;
		// The buffer holds complex pairs, left as the real part and right as the imaginary part,
		// so one FFT filters both channels.
		cblen = Utils.getPower2(filtA.length * 2 + 512);
		if (convolveBuf == null || convolveBuf.length != cblen)
			convolveBuf = new double[cblen];
		// The kernel spectrum is computed once per instance, so the kernel must not change
		// afterwards.
		if (impulseBuf == null) {
			impulseBuf = new double[cblen];
			// load up buffer list
			for (i = 0; i != filtA.length; i++)
				impulseBuf[i * 2] = filtA[i];
			convFFT = new FFT(convolveBuf.length / 2);
			convFFT.transform(impulseBuf, false);
		}
		i = 0;
		k = convBufPtr;
		// Leaves room for the filter tail so the circular convolution does not wrap; e.g. cblen
		// 1024 with 16 taps gives 994, i.e. 497 frames per block.
		cbptrmax = convolveBuf.length + 2 - filtA.length * 2;
		while (i != count) {
			int li = fi2 & fbufmask;
			convolveBuf[k] = fbufLi[li];
			convolveBuf[k + 1] = fbufRi[li];
			k += 2;
			if (k == cbptrmax) {
				convFFT.transform(convolveBuf, false);
				// multiply by FFT of filter kernel
				j = 0;
				// Complex product of the two spectra; 2/cblen scales the inverse transform.
				mult = 2. / cblen;
				while (j != cblen) {
					a = convolveBuf[j] * impulseBuf[j] - convolveBuf[j + 1]
							* impulseBuf[j + 1];
					b = convolveBuf[j] * impulseBuf[j + 1] + convolveBuf[j + 1]
							* impulseBuf[j];
					convolveBuf[j] = a * mult;
					convolveBuf[j + 1] = b * mult;
					j += 2;
				}

				// inverse FFT
				convFFT.transform(convolveBuf, true);
				int fj2 = outbp;

				// Now add over-lapped convolution result to output buffer
				int overlap = cblen - cbptrmax;
				for (j = 0; j != overlap; j += 2) {
					int lj = fj2 & fbufmask;
					fbufLo[lj] += convolveBuf[j];
					fbufRo[lj] += convolveBuf[j + 1];
					fj2++;
				}
				// And non-overlapped output sample...
				while (j != cblen) {
					int lj = (fj2) & fbufmask;
					fbufLo[lj] = convolveBuf[j];
					fbufRo[lj] = convolveBuf[j + 1];
					j += 2;
					fj2++;
				}
				// Reset buffer pointer for next set of results
				k = 0;
				// get results
				doOutput(cbptrmax * 2, maxGain);

				// clear out convolveBuf[]
				for (j = 0; j != cblen; j++)
					convolveBuf[j] = 0;
			}
			i++;
			fi2++;
		}
		// k and fi2 persist, so a partly filled block continues on the next doRun call.
		inbp = (fi2) & fbufmask;
		convBufPtr = k;
	}

	/*
	 * this method is used to calculate output buffer
	 */
	void doOutput(int oframes, boolean maxGain) {

		// oframes is a byte count; each step of 4 handles one frame per channel.
		int i, j;
		int qi, max;
		total += oframes;
		double oldg;
		oldg = outputGain;
		/*
		 * The filtered double values are collected here and the
		 * output gain is adjusted so that they fit into the
		 * short range when they are converted back.
		 */

		do {
			max = 0;
			j = outbp;
			for (i = 0; i < oframes; i += 4) {
				// Samples are recorded only on the first pass; passes repeated after a gain change
				// only remeasure the peak.
				if (oldg == outputGain)
					leftBuffer[left++] = fbufLo[(j)];
				qi = (int) (fbufLo[(j)] * outputGain);
				if (qi > max)
					max = qi;
				if (qi < -max)
					max = -qi;
				j = (j + 1) & fbufmask;
			}
			j = outbp;
			for (i = 0; i < oframes; i += 4) {
				if (oldg == outputGain)
					rightBuffer[right++] = fbufRo[(j)];
				qi = (int) (fbufRo[(j)] * outputGain);
				if (qi > max)
					max = qi;
				if (qi < -max)
					max = -qi;
				j = (j + 1) & fbufmask;
			}
			/*
			 * check for condition 
			 * to put this value at its limit/end
			 * here checks for the 
			 * maximum range of the short value -
			 * it is clipped here because of the limitation of the short
			 */

			if (max > 32767) {
				// Scales so the peak lands at 30000; e.g. a peak of 40000 gives gain × 0.75.
				outputGain *= (30000.0 / max);
				if (outputGain < 1e-8 || Double.isInfinite(outputGain)){
					unstable = true;
					break;
				}
				continue;
			}
			// After the first second, the gain is only ever reduced.
			if (!maxGain || max >= 24000)
				break;
			if (max != 0) {
				// During the first second quiet input is boosted; a peak of 12000 gives gain ×
				// 2.5.
				outputGain *= (30000.0 / max);
				continue;
			}
			// An all-zero block returns the gain to 1.
			if (outputGain != 1) {
				outputGain = 1;
				continue;
			} else
				break;
		} while (true);
		// On instability outbp is left unchanged.
		if (unstable)
			return;
		// Move pointer to the end of output buffer
		outbp = j;
	}

	private void writeOutputBuffer() {
		int qi;
		int i;
		if (ob.length < total) {
			ob = new byte[total];
		}
		
		
		// Little-endian 16-bit and interleaved: left at bytes i and i+1, right at i+2 and i+3.
		for (i = 0,left = 0; i < total; i += 4, left++) {
			// Bass boost runs on the filtered samples before the output gain; the boosted sample can pass
			// the short range that outputGain fits, so it is clipped at its ends.
			double sample = bassBoost ? lBoost.apply(leftBuffer[left]) : leftBuffer[left];
			qi = (int) Math.max(-32768, Math.min(32767, sample * outputGain));
			ob[i + 1] = (byte) (qi >> 8);
			ob[i] = (byte) qi;
		}
		
		for (i = 2,right = 0; i < total; i += 4, right++) {
			double sample = bassBoost ? rBoost.apply(rightBuffer[right]) : rightBuffer[right];
			qi = (int) Math.max(-32768, Math.min(32767, sample * outputGain));
			ob[i + 1] = (byte) (qi >> 8);
			ob[i] = (byte) qi;
		}
	
		out.write(ob, 0, total);
		
	}

}
