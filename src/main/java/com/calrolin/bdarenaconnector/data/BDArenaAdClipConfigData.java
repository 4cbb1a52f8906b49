package com.calrolin.bdarenaconnector.data;

/**
 * Options of one ad clip request. The frequency cap slot names the counter that the clip's
 * displays are recorded against.
 */
public class BDArenaAdClipConfigData {

    private String frequencyCapSlotIdentifier;

    public String getFrequencyCapSlotIdentifier() {
        return frequencyCapSlotIdentifier;
    }

    public void setFrequencyCapSlotIdentifier(String frequencyCapSlotIdentifier) {
        this.frequencyCapSlotIdentifier = frequencyCapSlotIdentifier;
    }
}
