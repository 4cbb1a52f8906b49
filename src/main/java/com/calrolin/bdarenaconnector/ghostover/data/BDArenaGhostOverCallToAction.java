package com.calrolin.bdarenaconnector.ghostover.data;

import android.graphics.Rect;

/**
 * A tappable area of a ghost over clip: its action id, its rectangle in frame pixels and the
 * time span (in seconds) in which it is active.
 */
public class BDArenaGhostOverCallToAction {

    private String actionId;
    private double startTime;
    private double endTime;
    private Rect position;

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public double getStartTime() {
        return startTime;
    }

    public void setStartTime(double startTime) {
        this.startTime = startTime;
    }

    public double getEndTime() {
        return endTime;
    }

    public void setEndTime(double endTime) {
        this.endTime = endTime;
    }

    public Rect getPosition() {
        return position;
    }

    public void setPosition(Rect position) {
        this.position = position;
    }
}
