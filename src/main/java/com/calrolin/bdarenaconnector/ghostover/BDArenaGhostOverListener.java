package com.calrolin.bdarenaconnector.ghostover;

import android.app.Activity;

import com.calrolin.bdarenaconnector.exception.BDArenaError;

/**
 * arenaGhostOverGetCurrentActivityForGhostOver is asked for the activity after a successful parse,
 * just before the player is created. Returning null cancels the request with
 * arenaGhostOverDidFailToReceiveAd. arenaGhostOverDidFailToReceiveAd can also be called
 * synchronously from requestAd. After a failure, completion, break, landing screen or orientation
 * timeout, the ad is released and requestAd can be called again. The completion callback always
 * receives 0 as its time.
 */
public interface BDArenaGhostOverListener
{
    /**
     * Returns the interested activity
     * 
     * @param ghostOver
     * @return
     */
    Activity arenaGhostOverGetCurrentActivityForGhostOver(final BDArenaGhostOver ghostOver);
    
    /**
     * Called to notify the user that the ad is ready to play
     * 
     * @param ghostOver
     */
    void arenaGhostOverReadyToPlay(final BDArenaGhostOver ghostOver);
    
    /**
     * Called to notify the user that there is no ad available (or an error occurred)
     * 
     * @param ghostOver
     * @param error
     */
    void arenaGhostOverDidFailToReceiveAd(final BDArenaGhostOver ghostOver, final BDArenaError error);
    
    /**
     * Called to notify the user that the ad is starting to play
     * 
     * @param ghostOver
     * @param totalPlaybackTimeInMs
     */
    void arenaGhostOverDidStartPlayback(final BDArenaGhostOver ghostOver, final long totalPlaybackTimeInMs);

    /**
     * Called to notify the user of the elapsed and total time of the playback
     * 
     * @param ghostOver
     * @param currentPlaybackTimeInMs
     * @param totalPlaybackTimeInMs
     */
    void arenaGhostOverDidUpdatePlaybackTime(final BDArenaGhostOver ghostOver, final long currentPlaybackTimeInMs, final long totalPlaybackTimeInMs);

    /**
     * Called to notify the user that the ad completed the playback
     * 
     * @param ghostOver
     * @param currentPlaybackTimeInMs
     */
    void arenaGhostOverDidReachCompletion(final BDArenaGhostOver ghostOver, final long currentPlaybackTimeInMs);
    
    /**
     * Called to notify the user that the ad has been stopped
     * 
     * @param ghostOver
     * @param currentPlaybackTimeInMs
     */
    void arenaGhostOverDidBreak(final BDArenaGhostOver ghostOver, final long currentPlaybackTimeInMs);
    
    /**
     * Called to notify the user that the ad mute state has changed
     * 
     * @param ghostOver
     * @param muted
     */
    void arenaGhostOverDidChangeMuteState(final BDArenaGhostOver ghostOver, final boolean muted);
    
    /**
     * Called to notify the user that the landing screen is going to be launched
     * 
     * @param ghostOver
     */
    void arenaGhostOverWillPresentLandingScreen(final BDArenaGhostOver ghostOver);
    
    /**
     * Called to notify the user that the ghostOver was playing and now it's paused due to unsupported orientation timeout
     * 
     * @param ghostOver
     * @param currentPlaybackTimeInMs
     */
    void arenaGhostOverPauseOnUnsupportedOrientationTimedOut(final BDArenaGhostOver ghostOver, final long currentPlaybackTimeInMs);
}
