/*
 * Builds a Filter from the saved preferences by matching the chosen filter name against the simple
 * class names of the four sinc filter types. The matched type is set up with the sample rate,
 * order and window. Low-pass and high-pass take one cut-off, while band-stop and band-pass take
 * both cut-offs. genFilter then produces the result.
 */
package com.selrilin.library.firfilter;

public class FilterFactory {

    public static Filter getFilter(FilterPreference selectedFilterType, int sampleRate) {

        FilterType filterType = null;

        // The comparison is an exact string match, so SincHighPassFilter never takes the low-pass
        // branch even though it subclasses SincLowPassFilter.
        if (selectedFilterType.getSelectedAudioFilter().equals(SincLowPassFilter.class.getSimpleName()))
        {
            filterType = new SincLowPassFilter();
            filterType.setup(sampleRate,selectedFilterType.getSelectedLowPassCutOffFrequency(),
                    selectedFilterType.getSelectedFilterOrder(),selectedFilterType.getSelectedFilterWindow());
        }
        else if (selectedFilterType.getSelectedAudioFilter().equals(SincHighPassFilter.class.getSimpleName()))
        {
            filterType = new SincHighPassFilter();
            filterType.setup(sampleRate,selectedFilterType.getSelectedHighPassCutOffFrequency(),
                    selectedFilterType.getSelectedFilterOrder(),selectedFilterType.getSelectedFilterWindow());
        }
        else if (selectedFilterType.getSelectedAudioFilter().equals(SincBandStopFilter.class.getSimpleName()))
        {
            filterType = new SincBandStopFilter();
            filterType.setup(sampleRate,selectedFilterType.getSelectedLowPassCutOffFrequency(),
                    selectedFilterType.getSelectedHighPassCutOffFrequency(),
                    selectedFilterType.getSelectedFilterOrder(),selectedFilterType.getSelectedFilterWindow());
        }
        else if (selectedFilterType.getSelectedAudioFilter().equals(SincBandPassFilter.class.getSimpleName()))
        {
            filterType = new SincBandPassFilter();
            filterType.setup(sampleRate,selectedFilterType.getSelectedLowPassCutOffFrequency(),
                    selectedFilterType.getSelectedHighPassCutOffFrequency(),
                    selectedFilterType.getSelectedFilterOrder(),selectedFilterType.getSelectedFilterWindow());
        }

        // The name must be one of the four. Otherwise filterType is still null here and this call
        // throws NullPointerException.
        return filterType.genFilter();
    }

}
