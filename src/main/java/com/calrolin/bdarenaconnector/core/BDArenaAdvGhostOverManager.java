/*
 * Requests a ghost-over ad by trying a list of tags in order, one at a time. Each attempt builds a
 * new BDArenaGhostOver and requests the "vast_url" value of the current tag map; a failure moves
 * on to the next map until the list runs out. An inner listener passes each ghost-over event on to
 * the connector's listener. It also calls clearGhostOverManager on the connector after a final
 * failure, completion, break, orientation timeout or landing screen. Call setTagList before
 * startJob, because without a list the job fails at once with error 801.
 */
package com.calrolin.bdarenaconnector.core;

import android.app.Activity;
import android.content.Context;

import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.calrolin.bdarenaconnector.ghostover.BDArenaGhostOver;
import com.calrolin.bdarenaconnector.ghostover.BDArenaGhostOverListener;
import com.calrolin.bdarenaconnector.utils.BDArenaFrequencyCapManager;

import java.util.ArrayList;
import java.util.TreeMap;

public class BDArenaAdvGhostOverManager {
    
    /**
     * Only the "vast_url" entry of each map is read here.
     */
    private ArrayList<TreeMap<String, String>> tagsList;
    /**
     * Starts at -1 so that the first increment in requestAdForNextIndex requests index 0.
     */
    private int currentTagIndex;
    /**
     * Replaced on every new request, so it always refers to the ad of the current index.
     */
    private BDArenaGhostOver ghostover;
    private Context context;
    private BDArenaAdvConnector advConnector;
    /**
     * Slot key that the frequency cap manager marks as consumed when playback starts.
     */
    private String frequencyCapSlotIdentifier;
                        
    public BDArenaAdvGhostOverManager(Context context, BDArenaAdvConnector connector, String frequencyCapSlotIdentifier) {
        this.context = context;
        this.advConnector = connector;
        this.frequencyCapSlotIdentifier = frequencyCapSlotIdentifier;
    }

    protected void setTagList(ArrayList<TreeMap<String, String>> tagsList){
        this.tagsList = tagsList;
    }
    
    protected void startJob(){
        // Resetting the index makes a repeated startJob begin again from the first tag.
        this.currentTagIndex = -1;
        this.requestAdForNextIndex();
    }
    
    protected boolean playAd(){
        // Returns false when no request has created an ad object yet.
        return ghostover != null ? ghostover.play() : false;
    }
    
    private void requestAdForNextIndex(){
        // Increments before checking. With three tags, indexes 0, 1 and 2 are requested and index
        // 3 falls to the error branch.
        this.currentTagIndex++;
        if(this.tagsList != null && this.currentTagIndex < this.tagsList.size()){
            String tagURL = this.tagsList.get(this.currentTagIndex).get("vast_url");
            
            if(ghostover != null){
                ghostover = null;
            }
            
            ghostover = new BDArenaGhostOver(context);
            // Each ad gets its own inner listener, which sends its events on to the connector.
            ghostover.setListener(new GhostOverListener());
            ghostover.requestAd(advConnector.getGhostOverActivity(), tagURL);
        }else{
            // Reached when no list is set or every tag has been tried. It reports code 801 with
            // "No ad available" and releases the manager.
            BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
            error.addParam("description", "No ad available");
            this.advConnector.listener.arenaAdvConnectorGhostOverDidFailToReceiveAd(error);
            this.advConnector.clearGhostOverManager();
        }
    }
    
    private class GhostOverListener implements BDArenaGhostOverListener{
        @Override
        public void arenaGhostOverDidFailToReceiveAd(BDArenaGhostOver ghostover,BDArenaError error){
            // Retries while tags remain. With three tags, a failure at index 0 or 1 requests the
            // next tag. At index 2 (size-1), the ghost-over's own error is forwarded instead of
            // error 801.
            if(BDArenaAdvGhostOverManager.this.currentTagIndex < BDArenaAdvGhostOverManager.this.tagsList.size()-1){
                BDArenaAdvGhostOverManager.this.requestAdForNextIndex();
            }else{
                BDArenaAdvGhostOverManager.this.advConnector.listener.arenaAdvConnectorGhostOverDidFailToReceiveAd(error);
                BDArenaAdvGhostOverManager.this.advConnector.clearGhostOverManager();
            }
        }

        @Override
        public void arenaGhostOverReadyToPlay(BDArenaGhostOver ghostover) {
            BDArenaAdvGhostOverManager.this.advConnector.listener.arenaAdvConnectorGhostOverReadyToPlay();
        }

        @Override
        public void arenaGhostOverDidStartPlayback(BDArenaGhostOver ghostover, long duration) {
            // The cap is consumed when playback starts, not when the ad becomes ready, so an ad
            // that never plays uses no display.
            BDArenaFrequencyCapManager.setDisplayConsumedForItem(context, BDArenaAdvGhostOverManager.this.frequencyCapSlotIdentifier);
            BDArenaAdvGhostOverManager.this.advConnector.listener.arenaAdvConnectorGhostOverDidStartPlaybackAd(duration);
        }

        @Override
        public void arenaGhostOverDidUpdatePlaybackTime(BDArenaGhostOver ghostOver, long playbackTime, long duration) {
            BDArenaAdvGhostOverManager.this.advConnector.listener.arenaAdvConnectorGhostOverDidUpdateAdPlaybackTime(playbackTime, duration);
        }

        @Override
        public void arenaGhostOverDidReachCompletion(BDArenaGhostOver ghostOver, long currentTime) {
            BDArenaAdvGhostOverManager.this.advConnector.listener.arenaAdvConnectorGhostOverDidReachCompletion(currentTime);
            // Completion ends the job, and the manager is released after the listener is notified.
            BDArenaAdvGhostOverManager.this.advConnector.clearGhostOverManager();
        }

        @Override
        public void arenaGhostOverDidBreak(BDArenaGhostOver ghostOver, long currentTime) {
            BDArenaAdvGhostOverManager.this.advConnector.listener.arenaAdvConnectorGhostOverDidBreak(currentTime);
            BDArenaAdvGhostOverManager.this.advConnector.clearGhostOverManager();
        }
    
        @Override
        public void arenaGhostOverPauseOnUnsupportedOrientationTimedOut(BDArenaGhostOver ghostOver, long unsupportedOrientationTime) {
            BDArenaAdvGhostOverManager.this.advConnector.listener.arenaAdvConnectorGhostOverPauseOnUnsupportedOrientationTimedOut(unsupportedOrientationTime);
            BDArenaAdvGhostOverManager.this.advConnector.clearGhostOverManager();
        }
        
        @Override
        public void arenaGhostOverDidChangeMuteState(BDArenaGhostOver ghostOver, boolean isMuted) {
            // Mute changes, like readiness and time updates, are forwarded without ending the job.
            BDArenaAdvGhostOverManager.this.advConnector.listener.arenaAdvConnectorGhostOverDidChangeMuteState(isMuted);
        }
             
        @Override
        public void arenaGhostOverWillPresentLandingScreen(BDArenaGhostOver ghostOver) {
            BDArenaAdvGhostOverManager.this.advConnector.listener.arenaAdvConnectorGhostOverWillPresentLandingScreen();
            // Opening the landing screen also ends the job.
            BDArenaAdvGhostOverManager.this.advConnector.clearGhostOverManager();
        }

        @Override
        public Activity arenaGhostOverGetCurrentActivityForGhostOver(BDArenaGhostOver ghostOver) {
            // Asks the connector on each call, so the ghost-over gets whatever activity is current
            // at that moment.
            return BDArenaAdvGhostOverManager.this.advConnector.getGhostOverActivity();
        }
        
    }

}
