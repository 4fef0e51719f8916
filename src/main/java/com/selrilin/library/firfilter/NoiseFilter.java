package com.selrilin.library.firfilter;

public class NoiseFilter {

	/*
	 * FilterEffect class that contains the FIR filter implementation
	 */
	FilterEffect filterEffect;
	/*
	 * low pass filter
	 */
	FilterType filterType;
	/*
	 * Waveform object that deals with
	 * actual audio data
	 */
	Waveform wformInfo;
	/*
	 * sample rate
	 */
	int sampleRate;
	/*
	 * channels means audio is mono or stereo
	 */
	int channels;
	/*
	 * this boolean checks
	 * that audio is stereo or not
	 */
	boolean stereo;

	/**
	 * 
	 * @param filter -Filter object
	 * @param sampleRate -SampleRate of the
	 * audio file
	 * @param channels -Channels,means audio file 
	 * is mono or stereo.
	 * @param bassBoost -whether bass boost is applied
	 */
	public NoiseFilter(Filter filter, int sampleRate,
			int channels,boolean bassBoost) {
		this.sampleRate = sampleRate;
		this.channels = channels;
		// Only two channels count as stereo; any other value is handled as mono.
		this.stereo = (channels == 2);
		filterEffect = new FilterEffect(filter, stereo, bassBoost);

	}

	/*
	 * this method 
	 *  use to apply filter to the audio waveform
	 *
	 *  @param input -audio rawdata
	 */
	public byte[] applyFilter(final short[] input) {
		// Input is normalized into a new array before filtering; the caller's array is not
		// changed.
		Normalize n=new Normalize();
		// FilterEffect keeps its ring positions and gain between calls; it returns only this
		// input's output.
		return filterEffect.apply(getWaveformObject(n.process(input)));
	}

	/*
	 * this method is used to get WaveForm object that maintains
	 * the actual audio raw data
	 * @param input -audio rawdata
	 */
	Waveform getWaveformObject(final short[] input) {
		return new Wave(input, sampleRate, channels);
	}

}
