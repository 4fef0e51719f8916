package com.selrilin.library.firfilter;

/*
 * Waveform backed by an in-memory sample array,
 * handed out in buffer-sized chunks
 * 
 */
class Wave extends Waveform
{
    int ix;
    short[] input;

    Wave(short[] Sinput, int srate, int nch) {
    	super(srate, nch);
    	// Needs sampleRate and channels, which the super constructor has just set.
    	getBuffer();
    	input = Sinput;
    	ix = 0;
    }
    int size() { return input.length; }
    void reset() { ix = 0; }
    /**
     * Copies up to buffer.length samples and returns the count; 0 means the input is exhausted.
     */
    int getData()
    {
    	int i, start;
    	start = ix;
    	// Copy the next chunk of input data to the buffer to be processed
    	for (i = 0; i != buffer.length; i++)
    	{
    		if (ix >= input.length)
    			break;
    		buffer[i] = input[ix++];
    	}
    	int ibsize = ix - start;
    	return ibsize;
    }
};
