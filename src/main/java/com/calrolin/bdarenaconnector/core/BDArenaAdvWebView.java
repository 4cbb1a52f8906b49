/*
 * A WebView for ad content with scrollbars hidden, network images and loads unblocked, and
 * JavaScript enabled. Page console messages are written to logcat under the tag "ArenaWebView". It
 * also holds a frequency cap slot identifier that callers set and read.
 */
package com.calrolin.bdarenaconnector.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class BDArenaAdvWebView extends WebView {
    
    /**
     * Stays null until the setter is called.
     */
    private String frequencyCapSlotIdentifier = null;
    
    @SuppressWarnings("deprecation")
    public BDArenaAdvWebView(Context context){
        super(context);
        this.init(context);
    }
    
    @SuppressLint("SetJavaScriptEnabled")
    private void init(Context context){
        
        this.setHorizontalScrollBarEnabled(false);
        this.setVerticalScrollBarEnabled(false);
        
        // Errors from the settings are swallowed so that construction still completes; any
        // settings applied before the throw stay in effect.
        try {
            this.getSettings().setBlockNetworkImage(false);
            this.getSettings().setBlockNetworkLoads(false);
            this.getSettings().setJavaScriptEnabled(true);
        }
        catch (Throwable t) {
        }
        
        //chrome client -> console
        this.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d("ArenaWebView", cm.message() + " -- From line "
                         + cm.lineNumber() + " of "
                         + cm.sourceId() );
                // Returning true marks the message as handled, so the WebView does not log it
                // again itself.
                return true;
            }
       });
    }

    public String getFrequencyCapSlotIdentifier() {
        return frequencyCapSlotIdentifier;
    }

    public void setFrequencyCapSlotIdentifier(String frequencyCapSlotIdentifier) {
        this.frequencyCapSlotIdentifier = frequencyCapSlotIdentifier;
    }
}
