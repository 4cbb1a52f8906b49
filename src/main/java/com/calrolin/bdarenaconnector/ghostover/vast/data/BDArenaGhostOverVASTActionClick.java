package com.calrolin.bdarenaconnector.ghostover.vast.data;

import java.util.ArrayList;

/**
 * One ActionClick of a ghostoverAction extension: where a tap on that action leads, and the
 * URLs that count the tap.
 */
public class BDArenaGhostOverVASTActionClick {

    private String clickThrough;
    private ArrayList<String> clickTrackings = new ArrayList<String>();

    public String getClickThrough() {
        return clickThrough;
    }

    public void setClickThrough(String clickThrough) {
        this.clickThrough = clickThrough;
    }

    public ArrayList<String> getClickTrackings() {
        return clickTrackings;
    }

    public void addClickTracking(String clickTracking) {
        clickTrackings.add(clickTracking);
    }
}
