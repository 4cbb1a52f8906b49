package com.calrolin.bdarenaconnector.core;

import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calrolin.bdarenaconnector.exception.BDArenaError;

/**
 * Interface used to handle ad request callbacks that are triggered during the ad request process.
 * <p/>
 * A listener should be set beforehand in the {@link BDArenaAdvConnector} object which is responsible for making the ad 
 * request.
 * 
 *
 */
public interface BDArenaAdvConnectorListener {
    
    /**
     * This method is called by the SDK to notify your app that the banner will start the ad request.
     * 
     * @param bannerView   - the {@link LinearLayout} object of the ad banner view.
     */
    public void arenaAdvConnectorWillStartRequestForBannerViewWithParams(LinearLayout bannerView);
    /**
     * Fullscreen counterpart of the banner start callback; it receives the fullscreen banner's
     * view.
     */
    public void arenaAdvConnectorWillStartRequestForFullscreenBannerView(LinearLayout bannerView);
    
    /**
     * This method is called by the SDK whenever an ad banner is to be displayed successfully.
     * 
     * @param bannerView   - a valid {@link LinearLayout} object containing an ad banner view with loaded ad content.
     */
    public void arenaAdvConnectorDidReceiveAdForBannerView(LinearLayout bannerView);
    /**
     * Fullscreen counterpart of the banner success callback.
     */
    public void arenaAdvConnectorDidReceiveAdForFullscreenBannerView(LinearLayout bannerView);
    
    /**
     * This method is called by {@link BDArenaAdvConnector} to notify your app that a banner ad request has failed.
     * 
     * @param bannerView   - the {@link LinearLayout} object of the ad banner view.
     * @param error        - a valid {@link BDArenaError} object.
     */
    public void arenaAdvConnectorDidFailToReceiveAdForBannerViewWithError(LinearLayout bannerView, BDArenaError error);
    /**
     * Fullscreen counterpart of the banner failure callback.
     */
    public void arenaAdvConnectorDidFailToReceiveAdForFullscreenBannerViewWithError(LinearLayout bannerView, BDArenaError error);
    
    /**
     * This method is called by the SDK whenever a clip is to be displayed successfully.
     * 
     * @param clipView      - a valid {@link RelativeLayout} object containing an ad clip view with loaded ad content.
     */
    public void arenaAdvConnectorClipReadyToPlay(RelativeLayout clipView);
    
    /**
     * This method is called by the SDK to notify your app that the clip can be skipped.
     * 
     */
    public void arenaAdvConnectorClipReadyToSkip(RelativeLayout clipView);
    
    /**
     * This method is called by the SDK several times during the ad clip playback to notify you that the elapsed time has updated.
     * 
     * @param playbackTime - an actual ad playback time elapsed since the beginning of an ad clip playback.
     * @param duration     - an ad duration time that represents the length of an ad clip that is currently played.
     */
    public void arenaAdvConnectorClipDidUpdateAdPlaybackTimeAndDuration(RelativeLayout clipView, double playbackTime, double duration);
    
    /**
     * This method is called by the SDK to notify your app that a clip has finished playback.
     * 
     * @param playbackTime - an actual ad playback time elapsed since the beginning of an ad clip playback. 
     *                       This parameter denotes the time position at which the ad playback was stopped.
     */
    public void arenaAdvConnectorClipDidFinishPlayback(RelativeLayout clipView, int playbackTime);
    
    /**
     * This method is called by {@link BDArenaAdvConnector} to notify your app that a clip ad request has failed.
     * 
     * @param error        - a valid {@link BDArenaError} object.
     */
    public void arenaAdvConnectorClipDidFailToReceiveAd(RelativeLayout clipView, BDArenaError error);
    
    /**
     * Ghost over callbacks are forwarded by BDArenaAdvGhostOverManager and carry no view. This one
     * fires once the current tag's ghost over has loaded.
     */
    public void arenaAdvConnectorGhostOverReadyToPlay();
    /**
     * By the time this fires, the display has already been recorded against the frequency cap
     * slot.
     */
    public void arenaAdvConnectorGhostOverDidStartPlaybackAd(long duration);
    public void arenaAdvConnectorGhostOverDidUpdateAdPlaybackTime(long currentTime, long duration);
    /**
     * After this call, and after the break, orientation timeout and landing screen calls, the
     * manager asks the connector to clear it.
     */
    public void arenaAdvConnectorGhostOverDidReachCompletion(long currentTime);
    public void arenaAdvConnectorGhostOverDidBreak(long currentTime);
    /**
     * currentTime holds the ghost over's unsupported orientation time.
     */
    public void arenaAdvConnectorGhostOverPauseOnUnsupportedOrientationTimedOut(long currentTime);
    /**
     * Fires once every tag has failed or no tag was available. The error is the last tag's own
     * error, or domain "ArenaErrorDomain" code 801 "No ad available" when the list is null or
     * exhausted.
     */
    public void arenaAdvConnectorGhostOverDidFailToReceiveAd(BDArenaError error);
    public void arenaAdvConnectorGhostOverDidChangeMuteState(boolean isMuted);
    public void arenaAdvConnectorGhostOverWillPresentLandingScreen();
    
    /**
     * This method is called to notify your app that a landing screen triggered by an ad banner is to be displayed.
     * @param bannerView - the {@link WebView} object of the banner.
     */
    public void arenaAdvConnectorWillPresentLandingScreen(WebView bannerView);
    
}
