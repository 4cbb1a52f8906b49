/*
 * Callbacks for a client of the ghostover player: setup success or failure, ad playback start and
 * progress, mute changes, call-to-action taps, a timeout while paused on an unsupported
 * orientation, and playback milestones that carry the play time reached.
 */
package com.calrolin.bdarenaconnector.ghostover.player;

/*
 * Ghostover player event listener for clients.
 */
public interface BDArenaGhostOverPlayerListener {
    void playerSetupDidSucceed();
    void playerSetupDidFail();

    void playerDidStartPlaybackAd(long durationInMs);
    void playerDidUpdateAdPlaybackTime(long progress, long duration);
    void playerDidChangeMuteState(boolean muted);
    void playerDidTapCallToAction(String actionID);
    void playerPauseOnUnsupportedOrientationTimedOut(long timeout);

    void playerDidReachFirstQuartile(long playTime);
    void playerDidReachMidPoint(long playTime);
    void playerDidReachThirdQuartile(long playTime);
    void playerDidReachCompletion(long playTime);
    void playerDidBreak(long playTime);
}
