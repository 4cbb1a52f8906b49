/*
 * Runs one ghost-over video ad at a time, from request to landing page. requestAd starts a VAST
 * parser, and on success the media file closest to the screen's aspect ratio is chosen.
 * startPrefetch then allocates a player and asks the media manager for the files, and the player
 * reports setup, playback, quartiles, taps and stops through PlayerListener. A non-null vastParser
 * means a request is running or its ad is loaded, and a non-null ghostPlayer means a player
 * exists, so requestAd rejects new requests while either is set. Each path that ends a request
 * stops the player and clears both fields, and events are tracked against the parsed VAST kept in
 * vastObject.
 */
package com.calrolin.bdarenaconnector.ghostover;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.calrolin.bdarenaconnector.ghostover.manager.BDArenaGhostOverMediaManager;
import com.calrolin.bdarenaconnector.ghostover.manager.BDArenaGhostOverTracker;
import com.calrolin.bdarenaconnector.ghostover.player.BDArenaGhostOverPlayer;
import com.calrolin.bdarenaconnector.ghostover.player.BDArenaGhostOverPlayerListener;
import com.calrolin.bdarenaconnector.ghostover.vast.BDArenaGhostOverVASTParser;
import com.calrolin.bdarenaconnector.ghostover.vast.data.BDArenaGhostOverVAST;
import com.calrolin.bdarenaconnector.ghostover.vast.data.BDArenaGhostOverVASTActionClick;
import com.calrolin.bdarenaconnector.ghostover.vast.data.BDArenaGhostOverVASTMediaFile;
import com.calrolin.bdarenaconnector.utils.BDUtils;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class BDArenaGhostOver
{
    /**
     * Folder name passed to Context.getDir by getMediaDirectoryPath, so the media lives in the
     * app's private storage.
     */
    public final static String MEDIA_DIRECTORY_NAME = "GhostOverMedia";
    /**
     * Fifteen days in seconds: 15 × 24 × 60 × 60 = 1,296,000.
     */
    public final static long MEDIA_DIRECTORY_PURGE_FILE_TTL_IN_SECS = (15 * 24 * 60 * 60);

    private static final String TAG = "ArenaGO";
    private static final boolean DEBUG = false;

    /**
     * Writes through Log.i only when DEBUG is true; with DEBUG false every message passed here is
     * dropped.
     */
    public static void log(final String tag, final String msg)
    {
        if (DEBUG)
            Log.i(tag, msg);
    }

    /**
     * Used for display size, for the media manager and tracker, and to start the landing-page
     * intent.
     */
    private Context                       context;
    /**
     * Set by requestAd and possibly replaced in allocatePlayer; the player is built on whatever
     * value it holds then.
     */
    private Activity                      activity;
    /**
     * Non-null from requestAd until the request ends, which makes requestAd reject overlapping
     * calls.
     */
    private BDArenaGhostOverVASTParser    vastParser;
    private BDArenaGhostOverMediaManager  mediaManager;
    private BDArenaGhostOverPlayer        ghostPlayer;
    private BDArenaGhostOverTracker       tracker;
    /**
     * Set only once a media file has been chosen; every trackEvent, trackImpressions and
     * trackClick call reads it.
     */
    private BDArenaGhostOverVAST          vastObject;
    private BDArenaGhostOverListener      listener;

    public BDArenaGhostOver(final Context context)
    {
        this.context = context;
        this.mediaManager = new BDArenaGhostOverMediaManager(context);
        // Starting with no parser lets the first requestAd pass the ongoing-request check.
        this.vastParser = null;
        this.tracker = new BDArenaGhostOverTracker(context);
        // Runs on each construction, before any request, so old media is cleared up front.
        this.mediaManager.purgeMediaDirectory();
    }

    public void setListener(final BDArenaGhostOverListener listener)
    {
        this.listener = listener;
    }

    /**
     * The checks run in order: existing player, running parser, then Android version. Each
     * rejection is reported through the listener synchronously and leaves the fields untouched.
     * Success is reported later, through the parser and player callbacks.
     */
    public void requestAd(final Activity activity, final String url)
    {
        // Check whether an ad is already on screen

        if (this.ghostPlayer != null)
        {
            final BDArenaError error = new BDArenaError("ArenaErrorDomain", 805);
            error.addParam("description", "Ad is ready to play or is already on screen");
            if (this.listener != null)
            {
                this.listener.arenaGhostOverDidFailToReceiveAd(this, error);
            }
            return;
        }
        
        // Return if we have a previous ad request ongoing
        
        if (this.vastParser != null)
        {
            final BDArenaError error = new BDArenaError("ArenaErrorDomain", 806);
            error.addParam("description", "A previous ad request is currently ongoing");
            if (this.listener != null)
            {
                this.listener.arenaGhostOverDidFailToReceiveAd(this, error);
            }
            return;
        }

        // Check Android version
        
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            // Devices below API 14 always get "No ad available" without any parsing or download.
            final BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
            error.addParam("description", "No ad available");
            if (this.listener != null)
            {
                this.listener.arenaGhostOverDidFailToReceiveAd(this, error);
            }
            return;
        }

        // OK, let's go
        
        this.activity = activity;
        // The parser reports back through VASTParserListener, which continues to media selection
        // and prefetch.
        this.vastParser = new BDArenaGhostOverVASTParser(this.context, url, new VASTParserListener());
        this.vastParser.performTraverse();
    }

    /**
     * Returns false when no player exists, either before setup or after the ad ended. Otherwise it
     * returns the player's own result.
     */
    public boolean play()
    {
        if (this.ghostPlayer != null)
        {
            return this.ghostPlayer.play();
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns false after full cleanup and a failure callback, so callers just stop. On true,
     * ghostPlayer is set and the setup outcome comes later through PlayerListener.
     */
    private boolean allocatePlayer()
    {
        // Get the activity from the listener delegate 
        
        if (this.listener != null)
        {
            // The listener's answer replaces the activity from requestAd even when it is null.
            // Without a listener, the activity given to requestAd is kept.
            this.activity = this.listener.arenaGhostOverGetCurrentActivityForGhostOver(this);
        } 
        
        // If it's null, it can't be anything then "cancel" ad request
        
        if (this.activity == null)
        {
            log(TAG, "Activity not active anymore!");
            deallocatePlayer();
            this.vastParser = null;
            final BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
            error.addParam("description", "No ad available");
            if (this.listener != null)
            {
                this.listener.arenaGhostOverDidFailToReceiveAd(this, error);
            }
            return false;
        }
        else
        {
            // The player is created here but set up only when the media manager reports success in
            // startPrefetch.
            this.ghostPlayer = new BDArenaGhostOverPlayer(this.activity, new PlayerListener());
            return true;
        }
    }
    
    /**
     * Does nothing when there is no player. Otherwise it stops the player before dropping the
     * reference, so playback does not outlive the field.
     */
    private void deallocatePlayer()
    {
        if (this.ghostPlayer != null)
        {
            this.ghostPlayer.stop();
            this.ghostPlayer = null;
        }
    }

    /**
     * Expects a player-free state; it allocates the player first so the media callbacks have one
     * to set up.
     */
    private void startPrefetch(final String url)
    {
        // Create player
        
        if (! allocatePlayer())
            return;
        
        // Check and prefetch the media elements

        try
        {
            // A string without a protocol, such as "media/ad.json", throws here and takes the
            // catch branch below.
            final URL gomapUrl = new URL(url);
            // Exactly one of the three callbacks below finishes the prefetch: setup on success, or
            // cleanup plus an 801 failure otherwise.
            this.mediaManager.checkMediaFilesAvailability(gomapUrl, new BDArenaGhostOverMediaManager.BDArenaGhostOverMediaManagerListener() {
                
                @Override
                public void mediaSuccess(final JSONObject gomapJSONObject)
                {
                    log(TAG, "Media ready!");
                    // org.json's optJSONObject yields null when the key is absent or not an
                    // object, and the player receives that as is. Its result arrives as
                    // playerSetupDidSucceed or playerSetupDidFail.
                    ghostPlayer.setupPlayer(gomapJSONObject.optJSONObject("ghostover"));
                }

                @Override
                public void mediaNotAvailable()
                {
                    log(TAG, "Media not available!");
                    deallocatePlayer();
                    vastParser = null;
                    final BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
                    error.addParam("description", "No ad available");
                    // The extra "details" entry is the only thing that tells this failure apart
                    // from mediaFailure for the listener.
                    error.addParam("details", "Prefetching in progress");
                    if (listener != null)
                    {
                        listener.arenaGhostOverDidFailToReceiveAd(BDArenaGhostOver.this, error);
                    }
                }

                @Override
                public void mediaFailure()
                {
                    log(TAG, "Media failure!");
                    deallocatePlayer();
                    vastParser = null;
                    final BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
                    error.addParam("description", "No ad available");
                    if (listener != null)
                    {
                        listener.arenaGhostOverDidFailToReceiveAd(BDArenaGhostOver.this, error);
                    }
                }
            });
        }
        catch (MalformedURLException e)
        {
            // The player allocated at the start of startPrefetch must be released here as well, or
            // requestAd would keep rejecting with the already-on-screen error.
            deallocatePlayer();
            this.vastParser = null;
            final BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
            error.addParam("description", "No ad available");
            if (this.listener != null)
            {
                this.listener.arenaGhostOverDidFailToReceiveAd(this, error);
            }
        }
    }

    /**
     * Receives the parse result and either hands a chosen media URL to startPrefetch or ends the
     * request with an 801 failure.
     */
    private class VASTParserListener implements BDArenaGhostOverVASTParser.BDArenaGhostOverVASTParserListener
    {
        public VASTParserListener()
        {
        }
        
        @Override
        public void parserSuccess(BDArenaGhostOverVAST vast)
        {
            if (vast.getMediaFiles().size() != 0)
            {
                // Choose the media file whose aspect ratio is closest to the screen's
                
                final int displayWidth = BDUtils.getDisplayWidth(BDArenaGhostOver.this.context);
                final int displayHeight = BDUtils.getDisplayHeight(BDArenaGhostOver.this.context);
                // The ratio is scaled by 100 and rounded: 1920×1080 gives 1.7778 × 100, which
                // rounds to 178.
                final float screenAspectRatio = Math.round((float)displayWidth / displayHeight * 100.0f);
                
                // -1 marks "no candidate yet", so the first media file is always taken.
                float winningDifference = -1.0f;
                BDArenaGhostOverVASTMediaFile winningMedia = null;
                
                for (int q = 0; q < vast.getMediaFiles().size(); q ++)
                {
                    final BDArenaGhostOverVASTMediaFile media = vast.getMediaFiles().get(q);
                    
                    // Replacement needs a strictly smaller difference, so on a tie the earlier
                    // file in the list wins. With ratios 133 and 178 against a screen of 178, the
                    // differences are 45 then 0, and the second file wins.
                    if ((winningDifference == -1.0f) || (winningDifference > Math.abs(media.getAspectRatio() - screenAspectRatio)))
                    {
                        winningMedia = media;
                        winningDifference = Math.abs(media.getAspectRatio() - screenAspectRatio);
                        
                        // An exact match cannot be beaten, so the scan stops early.
                        if (winningDifference == 0.0f)
                        {
                            break;
                        }
                    }
                }
                
                if (winningMedia != null)
                {
                    // Stored before prefetch so every tracking call made during playback finds it.
                    BDArenaGhostOver.this.vastObject = vast;
                    startPrefetch(winningMedia.getUrl());
                    return;
                }
            }
            
            // Reached when the VAST has no media files.
            deallocatePlayer();
            BDArenaGhostOver.this.vastParser = null;
            final BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
            error.addParam("description", "No ad available");
            if (BDArenaGhostOver.this.listener != null)
            {
                BDArenaGhostOver.this.listener.arenaGhostOverDidFailToReceiveAd(BDArenaGhostOver.this, error);
            }
        }

        @Override
        public void parserError()
        {
            deallocatePlayer();
            BDArenaGhostOver.this.vastParser = null;
            final BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
            error.addParam("description", "No ad available");
            if (BDArenaGhostOver.this.listener != null)
            {
                BDArenaGhostOver.this.listener.arenaGhostOverDidFailToReceiveAd(BDArenaGhostOver.this, error);
            }
        }
    }

    /**
     * Turns player callbacks into tracking events and listener calls. Each callback that ends
     * playback clears ghostPlayer and vastParser before notifying the listener.
     */
    private class PlayerListener implements BDArenaGhostOverPlayerListener
    {
        public PlayerListener()
        {
        }
        
        @Override
        public void playerSetupDidSucceed()
        {
            // ghostPlayer and vastParser stay set here, so requestAd keeps rejecting until
            // playback ends.
            if (BDArenaGhostOver.this.listener != null)
            {
                BDArenaGhostOver.this.listener.arenaGhostOverReadyToPlay(BDArenaGhostOver.this);
            }
        }

        @Override
        public void playerSetupDidFail()
        {
            deallocatePlayer();
            BDArenaGhostOver.this.vastParser = null;
            final BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
            error.addParam("description", "No ad available");
            if (BDArenaGhostOver.this.listener != null)
            {
                BDArenaGhostOver.this.listener.arenaGhostOverDidFailToReceiveAd(BDArenaGhostOver.this, error);
            }
        }

        @Override
        public void playerDidStartPlaybackAd(final long durationInMs)
        {
            log(TAG, "Playback started with duration: " + durationInMs);
            
            // Impressions are sent together with the "start" event, each time the player reports
            // playback start.
            BDArenaGhostOver.this.tracker.trackImpressions(BDArenaGhostOver.this.vastObject);
            BDArenaGhostOver.this.tracker.trackEvent(BDArenaGhostOver.this.vastObject, "start");
            if (BDArenaGhostOver.this.listener != null)
            {
                BDArenaGhostOver.this.listener.arenaGhostOverDidStartPlayback(BDArenaGhostOver.this, durationInMs);
            }
        }

        @Override
        public void playerDidUpdateAdPlaybackTime(final long currentPlaybackTimeInMs, final long totalPlaybackTimeInMs)
        {
            if (BDArenaGhostOver.this.listener != null)
            {
                BDArenaGhostOver.this.listener.arenaGhostOverDidUpdatePlaybackTime(BDArenaGhostOver.this, currentPlaybackTimeInMs, totalPlaybackTimeInMs);
            }
        }

        @Override
        public void playerDidReachFirstQuartile(long currentPlaybackTimeInMs)
        {
            // Quartile and midpoint callbacks only fire tracking events; the listener is not told.
            BDArenaGhostOver.this.tracker.trackEvent(BDArenaGhostOver.this.vastObject, "firstQuartile");
        }

        @Override
        public void playerDidReachMidPoint(long currentPlaybackTimeInMs)
        {
            BDArenaGhostOver.this.tracker.trackEvent(BDArenaGhostOver.this.vastObject, "midpoint");
        }

        @Override
        public void playerDidReachThirdQuartile(long currentPlaybackTimeInMs)
        {
            BDArenaGhostOver.this.tracker.trackEvent(BDArenaGhostOver.this.vastObject, "thirdQuartile");
        }

        @Override
        public void playerDidReachCompletion(final long totalPlaybackTimeInMs)
        {
            BDArenaGhostOver.this.tracker.trackEvent(BDArenaGhostOver.this.vastObject, "complete");
            // State is cleared before the listener hears of completion, so calling requestAd from
            // that callback passes the ongoing-request checks.
            deallocatePlayer();
            BDArenaGhostOver.this.vastParser = null;
            if (BDArenaGhostOver.this.listener != null)
            {
                BDArenaGhostOver.this.listener.arenaGhostOverDidReachCompletion(BDArenaGhostOver.this, totalPlaybackTimeInMs);
            }
        }

        @Override
        public void playerDidBreak(long currentPlaybackTimeInMs)
        {
            // Ignore repeated calls once the player has been released
            
            if (BDArenaGhostOver.this.ghostPlayer != null)
            {
                log(TAG, "Player did break at time: " + currentPlaybackTimeInMs);
                
                deallocatePlayer();
                BDArenaGhostOver.this.vastParser = null;
                if (BDArenaGhostOver.this.listener != null)
                {
                    BDArenaGhostOver.this.listener.arenaGhostOverDidBreak(BDArenaGhostOver.this, currentPlaybackTimeInMs);
                }
            }
        }

        @Override
        public void playerDidChangeMuteState(boolean muted)
        {
            if (muted)
            {
                BDArenaGhostOver.this.tracker.trackEvent(BDArenaGhostOver.this.vastObject, "mute");
            }
            else
            {
                BDArenaGhostOver.this.tracker.trackEvent(BDArenaGhostOver.this.vastObject, "unmute");
            }
            if (BDArenaGhostOver.this.listener != null)
            {
                BDArenaGhostOver.this.listener.arenaGhostOverDidChangeMuteState(BDArenaGhostOver.this, muted);
            }
        }

        @Override
        public void playerDidTapCallToAction(final String actionID)
        {
            // Find the clickThrough 
            
            String theClickThrough = null;
            // A click entry keyed by the tapped actionID takes precedence. Null or empty
            // clickThrough values count as absent.
            if (BDArenaGhostOver.this.vastObject.getExtensionActionClicks() != null)
            {
                BDArenaGhostOverVASTActionClick actionClick = BDArenaGhostOver.this.vastObject.getExtensionActionClicks().get(actionID);
                if ((actionClick != null) && (actionClick.getClickThrough() != null) && (! actionClick.getClickThrough().isEmpty()))
                {
                    theClickThrough = actionClick.getClickThrough();
                }
            }
            // Falls back to the VAST-level clickThrough when no action-specific one was usable.
            if ((theClickThrough == null) && (BDArenaGhostOver.this.vastObject.getClickThrough() != null) && (! BDArenaGhostOver.this.vastObject.getClickThrough().isEmpty()))
            {
                theClickThrough = BDArenaGhostOver.this.vastObject.getClickThrough();
            }
            
            // With no usable target, the tap is ignored: no click is tracked and playback goes on.
            if (theClickThrough != null)
            {
                BDArenaGhostOver.this.tracker.trackClick(BDArenaGhostOver.this.vastObject, actionID);
                deallocatePlayer();
                BDArenaGhostOver.this.vastParser = null;
                if (BDArenaGhostOver.this.listener != null)
                {
                    // The listener hears of the landing screen after the player is released but
                    // before the browser intent starts.
                    BDArenaGhostOver.this.listener.arenaGhostOverWillPresentLandingScreen(BDArenaGhostOver.this);
                }
                final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(theClickThrough));
                // Android needs FLAG_ACTIVITY_NEW_TASK when startActivity is called from a context
                // that is not an Activity.
                if (! (BDArenaGhostOver.this.context instanceof Activity))
                {
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                BDArenaGhostOver.this.context.startActivity(browserIntent);
            }
        }

        @Override
        public void playerPauseOnUnsupportedOrientationTimedOut(final long currentPlaybackTimeInMs)
        {
            log(TAG, "Timeout on unsupported orientation");
            // Treated as an end of the ad: state is cleared, so a new request can follow.
            deallocatePlayer();
            BDArenaGhostOver.this.vastParser = null;
            if (BDArenaGhostOver.this.listener != null)
            {
                BDArenaGhostOver.this.listener.arenaGhostOverPauseOnUnsupportedOrientationTimedOut(BDArenaGhostOver.this, currentPlaybackTimeInMs);
            }
        }
    }

    public static String getMediaDirectoryPath(final Context context)
    {
        // Context.getDir creates the folder when it is missing, so the returned path exists after
        // the call.
        return context.getDir(BDArenaGhostOver.MEDIA_DIRECTORY_NAME, Context.MODE_PRIVATE).getAbsolutePath();
    }
}
