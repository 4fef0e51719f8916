package com.selrilin.library.core;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Utility class with all supporting functions for working in the core package.
 */
public class Utilities {

    /**Due to the combined output being the accumulation of audio on the android device, the data output 
     * is therefore at high risk of clipping. Techniques such as normalization is not suitable as the 
     * the maximum amplitude of the final output keeps changing the recording process, which affects the voice recording quality.
     * To avoid the clipping of amplitude, a global OUTPUT_GAIN variable is created with the intentions to 
     * dynamically scale the amplitude of the output along the process from being produced when accumulating audio data.
     */
    private static double OUTPUT_GAIN  = 1.0;
    
    /**
     * Obtain the directory path with a specific directory name.
     * Unless otherwise specified, the file path retrieved via the method will always begin with 
     * the base path of the default external storage. This is because the intended function of this 
     * static method is to enable reading and writing of files to the local external storage of the device.
     * The name of specific directory is specified through argument mediaPath, which corresponds to an external storage
     * sub-directory such as Music, Alarms, Videos etc.
     * @param mediaPath The desired external storage sub directory path.
     * @return The directory path of the argument mediaPath.
     */
    public static String getDirectoryPath(String mediaPath) {
        File file = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath(), mediaPath);
        // The path is returned whether or not mkdirs succeeds.
        file.mkdirs();
        return file.getAbsolutePath();
    }
    
    /**
     * Function to convert millliseconds time to hours, minutes and seconds
     * @param milliseconds
     * @return String    [Hours:]Minutes:Seconds
     */
    public String milliSecondsToTimer(long milliseconds){
        String finalTimerString = "";
        String secondsString = "";
  
        // Convert total duration into time
           int hours = (int)( milliseconds / (1000*60*60));
           // For example, 3725000 ms gives 1 h, 2 min and 5 s, shown as "1:02:05"; minutes are
           // zero-padded only after hours.
           int minutes = (int)(milliseconds % (1000*60*60)) / (1000*60);
           int seconds = (int) ((milliseconds % (1000*60*60)) % (1000*60) / 1000);
           // Add hours if there
           if (hours > 0) {
               finalTimerString = hours + ":" + (minutes < 10 ? "0" : "");
           }
  
           // Prepending 0 to seconds if it is one digit
           if (seconds < 10) {
               secondsString = "0" + seconds;
           } else {
               secondsString = "" + seconds;
           }

           finalTimerString = finalTimerString + minutes + ":" + secondsString;

           // return timer string
           return finalTimerString;
       }

    /**
     * Function to get Progress percentage
     * @param currentDuration
     * @param totalDuration
     * @return Integer Progress percentage 
     */
   public int getProgressPercentage(long currentDuration, long totalDuration){
      Double percentage = (double) 0;

      // Both durations are truncated to whole seconds before dividing.
      long currentSeconds = (int) (currentDuration / 1000);
      long totalSeconds = (int) (totalDuration / 1000);

      // calculating percentage
      percentage =(((double)currentSeconds)/totalSeconds)*100;

          // return percentage
       return percentage.intValue();
   }

   /**
    * Function to change progress to timer
    * @param progress 
    * @param totalDuration
    * returns Integer Current duration in milliseconds
    */
     public int progressToTimer(int progress, int totalDuration) {
         int currentDuration = 0;
         totalDuration = totalDuration / 1000;
         // For example, progress 50 with 125500 ms uses 125 s, which gives 62, so 62000 ms is
         // returned.
         currentDuration = (int) ((((double)progress) / 100) * totalDuration);

           // return current duration in milliseconds
           return currentDuration * 1000;
    }


    /**
     * Transforms a short to a byte array, in little endian format unless
     * big endian is requested
     *
     * @param s
     * @param bigEndian
     *     Set true to convert to big endian byte array
     * @return byte array in the requested byte order
     */
    public static byte[] toByteArray(short s, boolean bigEndian) {
        byte[] buffer = new byte[2];

        if (bigEndian) {
            // The shift works on the sign-extended int, but the byte cast keeps only bits 8..15.
            buffer[0] = (byte) (s >>> 8);
            buffer[1] = (byte) (s & 0x00FF);
        }
        else {
            buffer[0] = (byte) (s & 0x00FF);
            buffer[1] = (byte) (s >>> 8 & 0x00FF);
        }

        return buffer;
    }
    
    /**
     * Converts integer to a byte array, starting from the least significant byte
     * 
     *
     * @param in
     * @return byte[] array
     */
    public static byte[] intToBytes(int in) {
    	byte[] bytes = new byte[Integer.SIZE / 8];
    	for (int i = 0; i < bytes.length; i++) {
    		// Shift current integer to right by a factor amount 8* multiplied by i
    		// Bitwise of all ones to mask all bits to the left of the first 8 bits of
    		// the shifted integer
    		bytes[i] = (byte) ((in >>> i * Byte.SIZE) & 0xFF);
    	}
    	return bytes;
    }
    
    /**
     * Transforms a short[] to an enclosing double[]
     * Each short value is guaranteed to be represented by a precise
     * double value.
     * @param in
     * @return double[]
     */
    public static double[] shortToDouble(short[] in) {
        double[] out = new double[in.length];
        
        for (int i = 0; i < in.length; i++) {
            // Every 16-bit value fits exactly in a double.
            out[i] = in[i];
        }
        
        return out;
    }
    public static double[] bytesToDouble(byte[] buffer)
    {
        double[] micBufferData = new double[buffer.length / 2];
        for (int index = 0, floatIndex = 0; index < buffer.length - 2 + 1; index += 2, floatIndex++) {
            double sample = 0;
            for (int b = 0; b < 2; b++) {
                int v = buffer[index + b];
                // Only the low byte is masked to unsigned; the high byte stays signed, so the sign
                // carries into the sample.
                if (b < 2 - 1) {
                    v &= 0xFF;
                }
                sample += v << (b * 8);
            }
            double sample32 = 1 * (sample / 32768.0);
            // For example, bytes {0x00, 0x40} give 16384, then 0.5, then 50; the output range is
            // -100 to just under 100.
            micBufferData[floatIndex] = sample32*100;
        }
        return micBufferData;
    }
    
    public static short[] bytesToShorts(byte[] bytes){
    	// An odd trailing byte is ignored.
    	final short[] shorts = new short[bytes.length/2];
    	// to turn bytes to shorts as either big endian or little endian. 	
    	ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
    	return shorts;
    } 
    
    public int maxAmplitude(short[] buffer,int sampleRate,int channelNumber){
		int maxAmplitudePerFrame = 0;
        // This is the number of samples in 20 ms across all channels; for example, 44100 Hz stereo
        // gives 1764, so each window holds 3528 shorts.
        int compressionSize = sampleRate * channelNumber / 50;			//20ms
        short[] destination = new short[compressionSize * 2];
        for(int index = 0; index < buffer.length; index += destination.length){
            if(index + destination.length > buffer.length){
                // The last window is pulled back to end at buffer.length so it stays full length;
                // the next step then ends the loop. A buffer shorter than one window is read from
                // its start, padded with zeros.
                index = Math.max(0, buffer.length - destination.length);
            }
            short[] part = Arrays.copyOfRange(buffer, index, index + destination.length);		//get the current frame
            int maximum = 0;
            // Starting at index 1, this reads every channelNumber*4-th sample.
            for(int x = 1; x < part.length; x += channelNumber * 4){		//sample every 4th frame of each channel
                int val = Math.abs(part[x]);
				if(val > maximum){
					maximum = val;
				}
            }
            if (maximum > maxAmplitudePerFrame) { 
				maxAmplitudePerFrame = maximum;
			}
        }
        return maxAmplitudePerFrame;
	}
   
    /** 
     * Transform short array to corresponding byte array. 
     * The byte array is written using the little-endian convention.
     * @param buffer short array to convert to byte array.
     * @return byte array 
     */
	public static byte[] shortToBytes(short[] buffer)
    {
        // Why 2? because each short value requires 2 bytes to store.
        byte [] fileBuffer = new byte [buffer.length*2];
        
        for (int i=0; i < buffer.length; i++)
        {
            // Little endian order.
            fileBuffer[i*2]     = (byte) (buffer[i] & 0xFF);  // writes LSB
            fileBuffer[i*2 + 1] = (byte) (buffer[i] >> 8);    // writes MSB
        }
        
        return fileBuffer;        
    }
    
	/**
     * Converts the combined data from the addition of audio into byte[] type with sufficient scaling.
     * Due to the high risk of clipping as a result of where the audio for the recording process is
     * produced from the addition of 2 audio, a static global variable OUTPUT_GAIN is created to keep
     * track of this.
     *
     * @param buffer
     * @return byte[] array, where each sample is represented by 2 bytes.
     */
    public static byte[] doOutput(short[] buffer) {
        // Why 2? because 16 bit PCM array data is converted
        // into corresponding 8-bit byte array representation, hence the implicit conversion
        // actually doubles the original size. 
        int outputBuffSize = buffer.length * 2;
        byte [] ob = new byte[outputBuffSize];
        // Converts with the current gain, then checks the peak and retries with a new gain until
        // the peak lies in 24000..32767. OUTPUT_GAIN is static, so each call starts from the gain
        // the previous call settled on.
        while(true) {
            // this part turns it into a byte[] as well as testing for maxsize.
            // both of them within the same for-loop so will be O(n) linear time.
        	
            int max = 0;
            // TODO: Evaluate if the OUTPUT_GAIN is appropriate to be used
            Log.d("U", "Output Gain" + OUTPUT_GAIN);
            for (int i = 0; i < buffer.length; i++) {
                // Tracks the absolute peak; -32768 at gain 1.0 gives a peak of 32768, which counts
                // as clipping.
                int qi = (int) (buffer[i] * OUTPUT_GAIN);
                if (qi > max)
                    max = qi;
                // abs
                if (qi < -max)
                    max = -qi;
                ob[2*i] = (byte) (qi & 0xff); // Le-byte
                // The shift keeps the sign, but the cast keeps only bits 8..15.
                ob[2*i+1] = (byte) (qi >> 8);
            }
            if (max > Short.MAX_VALUE) {
                // Scales the peak to about 30000. For example, a peak of 40000 at gain 1.0 gives a
                // gain of 0.75.
                OUTPUT_GAIN *= 30000.0 / max;
                // Stops retrying once the gain collapses or overflows; ob then holds the values
                // from the last pass.
                if ((OUTPUT_GAIN < 1E-8) || Double.isInfinite(OUTPUT_GAIN)) {
                    break;
                }
                continue; // Now retry with a lower output gain
            }
            if (max < 24000){
                // +/- 2/3 full scale is too quiet
                if (max == 0) {
                    // A silent buffer resets the gain to 1.0 once, and a second silent pass then
                    // exits.
                    if (OUTPUT_GAIN != 1.0) {
                        OUTPUT_GAIN = 1.0;
                        continue;
                    }
                }  else {        	
                    // Boosts quiet output. For example, a peak of 12000 at gain 1.0 gives a gain
                    // of 2.5.
                    OUTPUT_GAIN *= 30000.0 / max;
                    continue;
                }
            }
            break; // Good to go
            
        }
        return ob;
    }
    
}
