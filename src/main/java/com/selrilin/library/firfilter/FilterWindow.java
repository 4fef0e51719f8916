package com.selrilin.library.firfilter;

public enum FilterWindow {
    
    /**
     * Each number is the value stored under the "filter_window" preference.
     */
    Rectangular(0),
    Hamming(1),
    Hann(2),
    Blackman(3),
    Bartlett(4),
    Welch(5),
    Kaiser(6);

    private final int type;

    private FilterWindow(int window){
        this.type=window;
    }

    int getType()
    {
        return this.type;
    }

    /**
     * Returns null for any number outside 0–6, so callers must handle a missing window.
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

}
