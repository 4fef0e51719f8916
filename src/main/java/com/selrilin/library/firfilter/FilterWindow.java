/*
 * Window shapes for weighting FIR taps, each tied to the integer code that fromInteger maps back
 * to a constant. at gives the weight for a position r from -1 to 1, with the centre tap at 0.
 * Kaiser uses a fixed beta of 5 and the I0 series below.
 */
package com.selrilin.library.firfilter;

public enum FilterWindow {
    
    Rectangular(0),
    Hamming(1),
    Hann(2),
    Blackman(3),
    Bartlett(4),
    Welch(5),
    Kaiser(6);

    private static final double KAISER_BETA = 5;

    private final int type;

    private FilterWindow(int window){
        this.type=window;
    }

    int getType()
    {
        return this.type;
    }

    /**
     * Codes outside 0 to 6 return null.
     */
    public static FilterWindow fromInteger(int x) {
        FilterWindow filterWindow = null;
        switch(x) {
            case 0:
                filterWindow =  FilterWindow.Rectangular;
                break;
            case 1:
            	filterWindow =  FilterWindow.Hamming;
                break;
            case 2:
            	filterWindow =  Hann;
                break;
            case 3:
            	filterWindow =  FilterWindow.Blackman;
                break;
            case 4:
            	filterWindow =  FilterWindow.Bartlett;
                break;
            case 5:
            	filterWindow =  FilterWindow.Welch;
                break;
            case 6:
            	filterWindow =  FilterWindow.Kaiser;
                break;
        }
        return filterWindow;
    }

    /**
     * The weight at r, which runs from -1 at the first tap through 0 at the centre to 1 at the last.
     */
    double at(double r) {
        switch (this) {
            case Hamming:
                // Hamming ends at 0.08 where r is ±1, while Hann, Blackman, Bartlett and Welch all
                // reach 0 there.
                return 0.54 + 0.46 * Math.cos(Math.PI * r);
            case Hann:
                return 0.5 + 0.5 * Math.cos(Math.PI * r);
            case Blackman:
                return 0.42 + 0.5 * Math.cos(Math.PI * r) + 0.08 * Math.cos(2 * Math.PI * r);
            case Bartlett:
                return 1 - Math.abs(r);
            case Welch:
                return 1 - r * r;
            case Kaiser:
                // Dividing by I0(beta) makes the centre weight 1. At r = ±1 the weight falls to
                // 1/I0(5).
                return bessel0(KAISER_BETA * Math.sqrt(1 - r * r)) / bessel0(KAISER_BETA);
            default:
                return 1;
        }
    }

    /**
     * The modified Bessel function I0, summed from its power series.
     */
    private static double bessel0(double x) {
        double sum = 1, term = 1;
        for (int k = 1; k < 30; k++) {
            // Each step multiplies by (x/2k)^2, so term k is (x/2)^(2k)/(k!)^2. 29 terms are
            // summed after the leading 1.
            term *= (x / (2 * k)) * (x / (2 * k));
            sum += term;
        }
        return sum;
    }

}
