package com.selrilin.library.firfilter;

/**
 * 
 * Base class for audio sample sources that fill
 * a short buffer with chunks of sample data.
 * 
 */
abstract class Waveform {

	int sampleRate;
	short[] buffer;
	int channels;

	public int getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(int rate) {
		this.sampleRate = rate;
	}

  	abstract int size();

   	abstract void reset();

	Waveform(int srate, int nch) {
		sampleRate = srate;
		channels = nch;
	}

   	int getChannels() { return channels; }

    	void setChannels(int c) { channels = c; }

	void getBuffer() {
		// About a twelfth of a second per channel, sized by Utils.getPower2; e.g. 44100 Hz gives
		// 3675 before rounding. Multiplying by channels keeps chunks frame-aligned.
		buffer = new short[Utils.getPower2(sampleRate / 12) * channels];
	}

 	abstract int getData();
  
}
