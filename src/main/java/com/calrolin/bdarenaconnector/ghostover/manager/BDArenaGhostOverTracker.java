/*
 * Sends ad tracking pings for a VAST object: impression, named event and click URLs are each
 * requested on a new thread, so the calling thread does not wait on the network. Each public
 * method picks a URL list from the VAST object, logs when that list is null or empty, and
 * otherwise starts one TrackingExecutor per URL. The pings run in parallel, in no set order, and
 * are never retried.
 */
package com.calrolin.bdarenaconnector.ghostover.manager;

import android.content.Context;

import com.calrolin.bdarenaconnector.ghostover.BDArenaGhostOver;
import com.calrolin.bdarenaconnector.ghostover.vast.data.BDArenaGhostOverVAST;
import com.calrolin.bdarenaconnector.ghostover.vast.data.BDArenaGhostOverVASTActionClick;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class BDArenaGhostOverTracker
{
    private static final String TAG = "ArenaGOTracker";
    
    private Context context;
    
    public BDArenaGhostOverTracker(Context context)
    {
        this.context = context;
    }
    
    public void trackImpressions(BDArenaGhostOverVAST vastObject)
    {
        ArrayList<String> eventTrackList = vastObject.getImpressions();
        if (eventTrackList == null || eventTrackList.size() == 0) BDArenaGhostOver.log(TAG, "No tracking for impression");
        else
        {
            for (String trackUrl : eventTrackList)
            {
                TrackingExecutor trackExec = new TrackingExecutor("impression", trackUrl);
                Thread trackThread = new Thread(trackExec);
                trackThread.start();
            }
        }
    }
    
    public void trackEvent(BDArenaGhostOverVAST vastObject, String event)
    {
        // The event name is used as the map key exactly as given; getTrackingEvents() has to
        // return a map, since get is called on it directly.
        ArrayList<String> eventTrackList = vastObject.getTrackingEvents().get(event);
        if (eventTrackList == null || eventTrackList.size() == 0) BDArenaGhostOver.log(TAG, "No tracking for event: "+event);
        else
        {
            for (String trackUrl : eventTrackList)
            {
                TrackingExecutor trackExec = new TrackingExecutor(event, trackUrl);
                Thread trackThread = new Thread(trackExec);
                trackThread.start();
            }
        }
    }
    
    public void trackClick(BDArenaGhostOverVAST vastObject, String actionID)
    {
        ArrayList<String> clickTrackings = null;
        
        // URLs of the action named by actionID take precedence; the VAST-wide click list is used
        // when there is no action map, no matching action, or the action's list is null. An empty
        // action list does not fall back.
        if (vastObject.getExtensionActionClicks() != null)
        {
            BDArenaGhostOverVASTActionClick actionClick = vastObject.getExtensionActionClicks().get(actionID);
            if (actionClick != null) clickTrackings = actionClick.getClickTrackings();
        }
    
        if (clickTrackings == null) clickTrackings = vastObject.getClickTrackings();
        
        if (clickTrackings == null || clickTrackings.size() == 0) BDArenaGhostOver.log(TAG, "No tracking for click event");
        else
        {
            for (String trackUrl : clickTrackings)
            {
                TrackingExecutor trackExec = new TrackingExecutor("click", trackUrl);
                Thread trackThread = new Thread(trackExec);
                trackThread.start();
            }
        }
    }
    
    /**
     * Requests one URL once and logs the response code; every exception, including a malformed
     * URL, is caught and logged, so the thread always ends normally.
     */
    private class TrackingExecutor implements Runnable
    {
        private String event;
        private String trackUrl;
    
        public TrackingExecutor(String event, String trackUrl)
        {
            // Upper-cased only for the log lines.
            this.event = event.toUpperCase();
            this.trackUrl = trackUrl;
        }
    
        @Override
        public void run()
        {
            BDArenaGhostOver.log(TAG, "Track event: "+this.event+" - "+this.trackUrl);
            try
            {
                URL tagURL = new URL(this.trackUrl);
                // No request method is set, so HttpURLConnection sends GET; only connecting is
                // limited, to 30 seconds.
                HttpURLConnection c = (HttpURLConnection) tagURL.openConnection();
                c.setConnectTimeout(30000);
                c.connect();
    
                int responseCode = c.getResponseCode();
                BDArenaGhostOver.log(TAG, "Track event "+this.event+" response: "+responseCode);
                // The body is not read, so the connection is released here
                c.disconnect();
            }
            catch (Exception e)
            {
                BDArenaGhostOver.log(TAG, "Track event "+this.event+" failed: "+e.getMessage());
            }
        }
    }
}
