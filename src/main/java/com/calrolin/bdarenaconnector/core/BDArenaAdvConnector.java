/*
 * Fetches ads from a socket server and shows them in Android views: four banner sizes and two
 * fullscreen sizes, each a WebView inside a LinearLayout, plus clip and ghost-over ads handed to
 * separate manager objects. Each request path checks a per-slot frequency cap and then goes
 * through performAdRequestWithParams, which opens a socket, sends one JSON line, reads one reply
 * line and returns the Base64-decoded ad data or null. Banner HTML is wrapped in a template and
 * loaded through a main-thread handler, and the WebViewClient then reports success or failure to
 * the listener and records the display in the frequency cap. A background RotationThread repeats
 * banner requests every ten seconds for formats with rotation enabled while rotation is active.
 * Setup runs on the main looper after construction, so views, handler and flags are null until it
 * has run.
 */
package com.calrolin.bdarenaconnector.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calrolin.bdarenaconnector.data.BDArenaAdClipConfigData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.calrolin.bdarenaconnector.ghostover.BDArenaGhostOver;
import com.calrolin.bdarenaconnector.utils.BDArenaFrequencyCapManager;
import com.calrolin.bdarenaconnector.utils.BDBase64;
import com.calrolin.bdarenaconnector.utils.BDConnectivity;
import com.calrolin.bdarenaconnector.utils.BDLogger;
import com.calrolin.bdarenaconnector.utils.BDParams;
import com.calrolin.bdarenaconnector.utils.BDUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-format views, busy markers and rotation flags are plain instance fields shared by the
 * caller's thread, the main thread and RotationThread; none of them is volatile, and only
 * performAdRequestWithParams is synchronized.
 */
public class BDArenaAdvConnector {

    /**
     * Values 0 to 2 equal the ARENA_ADV_TYPE constants that callListener compares errorListener
     * against; GhostOverListener (3) has no branch there, so ghost-over request errors are not
     * forwarded by callListener.
     */
    protected static final int BannerListener = 0;
    protected static final int FullscreenBannerListener = 1;
    protected static final int ClipListener = 2;
    protected static final int GhostOverListener = 3;

    protected static final String TAG = "BDArenaAdvConnector";
	
	/**
	 * Ad kinds stored in errorListener so callListener can pick the listener failure method; a
	 * clip request sets FULLSCREEN_CLIP.
	 */
	public class ARENA_ADV_TYPE {
		
		public static final int ARENA_ADV_TYPE_BANNER = 0;
		public static final int ARENA_ADV_TYPE_FULLSCREEN_IMAGE = 1;
		public static final int ARENA_ADV_TYPE_FULLSCREEN_CLIP = 2;
	}

    /**
     * Banner format codes given by callers and sent to the server as the banner_format string;
     * code 1 selects the 320x53 views, and the banner request and rotation-flag methods ignore
     * values outside 1 to 4.
     */
    public class BDArenaAdvBannerFormat {

        public static final int BDArenaAdvBannerFormat320x53 = 1;
        public static final int BDArenaAdvBannerFormat300x250 = 2;
        public static final int BDArenaAdvBannerFormat468x60 = 3;
        public static final int BDArenaAdvBannerFormat728x90 = 4;
    }

    /**
     * Fullscreen codes 5 and 6 do not overlap the banner codes 1 to 4, and both kinds travel in
     * the same bannerFormatString parameter.
     */
    public class BDArenaAdvFullscreenBannerFormat {

        public static final int BDArenaAdvFullscreenBannerSmartphone = 5;
        public static final int BDArenaAdvFullscreenBannerTablet = 6;

    }

    /**
     * Mutable flag used as a request-in-action marker: performAdRequestWithParams puts a new
     * instance set to true in the per-format field and later clears it through its own local
     * reference, and the busy checks read whichever instance the field holds at that moment.
     */
    protected class CustomBoolean {
        private boolean result;

        public CustomBoolean(boolean _res) {
            result = _res;

        }

        public void setResult(boolean _res) {

            result = _res;

        }

        public boolean getResult() {
            return result;
        }

    }
	 
    /**
     * Assigned by init on the main thread, not by the constructor; dpToPx, the frequency-cap
     * checks and the shared preferences calls all read it, so none of them may be used before init
     * has run.
     */
    protected Context context;
	protected BDArenaAdvConnectorListener listener;
    /**
     * Created in init on the main looper thread, so updateWebView can post WebView work to the
     * main thread even when it is called from RotationThread; Android requires WebView calls on
     * that thread.
     */
    protected Handler handler;

    protected LinearLayout bannerView320x53;
    protected LinearLayout bannerView300x250;
    protected LinearLayout bannerView468x60;
    protected LinearLayout bannerView728x90;

    protected LinearLayout fullscreenSmartphoneBannerView;
    protected LinearLayout fullscreenTabletBannerView;

    /**
     * Global rotation switch that RotationThread reads each cycle; a format is rotated only when
     * this is true and that format's own isRotationFor...Enabled flag is also true.
     */
    protected boolean isRotationActive;

    protected boolean isRotationForBanner320x53Enabled;
    protected boolean isRotationForBanner300x250Enabled;
    protected boolean isRotationForBanner468x60Enabled;
    protected boolean isRotationForBanner728x90Enabled;

    /**
     * Exit flag that RotationThread tests before each cycle; the thread keeps looping while it is
     * false.
     */
    protected boolean isCanceled;

    /**
     * Template with %d for the content width in CSS pixels and %s for the ad markup; for a 320x53
     * banner String.format yields a div 320px wide that centers the ad vertically and horizontally
     * on a transparent body.
     */
    protected String BannerHtmlBaseContentString = "<html><head></head><body style=\"margin:0; background-color:transparent\"><div style=\"width:%dpx; " +
            "height:auto; display:table-cell; vertical-align:middle; text-align:center;\">%s</div></body></html>";

    /**
     * Taken from the 320x53 web view's settings in init and sent as user_agent with each ad
     * request; an empty string when that view was not created.
     */
    protected String userAgent;

	protected RotationThread rotationThread;
	/**
	 * Server address and port read from BDArenaSettings in the constructor; connectToAdv opens a
	 * new socket to them for every request.
	 */
	protected String host;
	protected int port;
	/**
	 * Socket and streams live for one request only: connectToAdv creates them, sender and receiver
	 * use them, and closeConnection closes and nulls them.
	 */
	protected Socket socket;
	protected BufferedWriter out;
	protected BufferedReader in;
	/**
	 * Terminates both the JSON request written by sender and the reply read by receiver; receiver
	 * stops at the first carriage return it sees.
	 */
	protected final String lineSeparator = "\r";	

    /**
     * Kind of the request in progress, set by performAdRequestWithParams before any network work
     * and read by callListener to route failures.
     */
    protected int errorListener;

    protected BDArenaAdvWebView bannerWebView320x53;
    protected BDArenaAdvWebView bannerWebView300x250;
    protected BDArenaAdvWebView bannerWebView468x60;
    protected BDArenaAdvWebView bannerWebView728x90;

    protected BDArenaAdvWebView fullscreenSmartphoneWebView;
    protected BDArenaAdvWebView fullscreenTabletWebView;

    /**
     * Busy markers per banner format; requestBannerWithFormat and RotationThread skip a format
     * whose marker reads true.
     */
    protected CustomBoolean isBanner320x53RequestInAction;
    protected CustomBoolean isBanner300x250RequestInAction;
    protected CustomBoolean isBanner468x60RequestInAction;
    protected CustomBoolean isBanner728x90RequestInAction;

    /**
     * Both fullscreen markers gate every fullscreen request together, so a smartphone request in
     * progress also blocks a tablet request and the reverse.
     */
    protected CustomBoolean isFullscreenBannerSmartphoneRequestInAction;
    protected CustomBoolean isFullscreenBannerTabletRequestInAction;

    protected int bannerFormat;
    protected int fullscreenBannerFormat;

    /**
     * Activity the ghost-over ad is meant for; the lifecycle listener replaces it with each
     * resumed activity and nulls it on pause.
     */
    private Activity ghostOverActivity;
    private BDArenaAdvGhostOverManager ghostOverManager;
    /**
     * Clip managers created by requestAdClip; play, skip and resize look up the manager for a
     * container in this list.
     */
    private ArrayList<BDArenaAdvClipManager> clipManagerArray;

    // Lifecycle listener
    private ActivityLifecycleListener activityListener;

	/**
	 * Host and port are read at once, but init is deferred to the main looper; a caller already on
	 * the main thread sees the object uninitialized until its current message finishes.
	 */
	protected BDArenaAdvConnector(Context context, BDArenaAdvConnectorListener listener) {

        port = BDArenaSettings.getArenaAdvPort();
        host = BDArenaSettings.getArenaAdvHost();
		this.listener = listener;

        // Posting instead of calling init directly makes the layouts and web views get created on
        // the main thread, which Android views require, whatever thread builds the connector.
        Handler mainHandler = new Handler(context.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                init(context);
            }
        });

	}

    /**
     * Converts density-independent pixels to physical pixels with the display density; at density
     * 2.0, 320 dp gives 640 px, and the int cast drops any fraction.
     */
    protected int dpToPx(int dps) {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, context.getResources().getDisplayMetrics());
    }

	/**
	 * Builds the six container layouts and their web views, resets every flag, captures the user
	 * agent and starts the rotation thread; it runs once, on the main thread, from the
	 * constructor's post.
	 */
	private void init(Context context) {

        this.context = context;

		// The no-argument Handler binds to the current thread's looper, which is the main looper
		// here because init was posted there.
		handler = new Handler();

        bannerView320x53 = new LinearLayout(context);
        bannerView320x53.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        bannerView300x250 = new LinearLayout(context);
        bannerView300x250.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        bannerView468x60 = new LinearLayout(context);
        bannerView468x60.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        bannerView728x90 = new LinearLayout(context);
        bannerView728x90.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        fullscreenSmartphoneBannerView = new LinearLayout(context);
        fullscreenSmartphoneBannerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        fullscreenTabletBannerView = new LinearLayout(context);
        fullscreenTabletBannerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));


        // Each web view gets its own CustomWebClient, a fixed dp size and a frequency-cap slot
        // name; canDisplayAdForItem and setDisplayConsumedForItem key their counts on that slot
        // name.
        try {
            bannerWebView320x53 = new BDArenaAdvWebView(context);
            bannerWebView320x53.setWebViewClient(new CustomWebClient());
            bannerWebView320x53.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(320), dpToPx(53)));
            bannerWebView320x53.setFrequencyCapSlotIdentifier("DEFAULT_BANNER_320x53");
            bannerView320x53.addView(bannerWebView320x53);

            bannerWebView300x250 = new BDArenaAdvWebView(context);
            bannerWebView300x250.setWebViewClient(new CustomWebClient());
            bannerWebView300x250.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(300), dpToPx(250)));
            bannerWebView300x250.setFrequencyCapSlotIdentifier("DEFAULT_BANNER_300x250");
            bannerView300x250.addView(bannerWebView300x250);

            bannerWebView468x60 = new BDArenaAdvWebView(context);
            bannerWebView468x60.setWebViewClient(new CustomWebClient());
            bannerWebView468x60.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(468), dpToPx(60)));
            bannerWebView468x60.setFrequencyCapSlotIdentifier("DEFAULT_BANNER_468x60");
            bannerView468x60.addView(bannerWebView468x60);

            bannerWebView728x90 = new BDArenaAdvWebView(context);
            bannerWebView728x90.setWebViewClient(new CustomWebClient());
            bannerWebView728x90.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(728), dpToPx(90)));
            bannerWebView728x90.setFrequencyCapSlotIdentifier("DEFAULT_BANNER_728x90");
            bannerView728x90.addView(bannerWebView728x90);

            fullscreenSmartphoneWebView = new BDArenaAdvWebView(context);
            fullscreenSmartphoneWebView.setWebViewClient(new CustomWebClient());
            fullscreenSmartphoneWebView.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(320), dpToPx(480)));
            fullscreenSmartphoneWebView.setFrequencyCapSlotIdentifier("DEFAULT_BANNER_FULLSCREEN_SMARTPHONE");
            fullscreenSmartphoneBannerView.addView(fullscreenSmartphoneWebView);

            fullscreenTabletWebView = new BDArenaAdvWebView(context);
            fullscreenTabletWebView.setWebViewClient(new CustomWebClient());
            fullscreenTabletWebView.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(1024), dpToPx(768)));
            fullscreenTabletWebView.setFrequencyCapSlotIdentifier("DEFAULT_BANNER_FULLSCREEN_TABLET");
            fullscreenTabletBannerView.addView(fullscreenTabletWebView);
        }
        catch (Exception ex) {
            // If creation throws, the web views after the failing one stay null and the exception
            // is only logged.
            BDLogger.d(TAG, "Banner web views not created: " + ex, BDArenaSettings.isEnabledArenaAdvConsoleLog());
        }


        isRotationActive = false;

        isBanner320x53RequestInAction = new CustomBoolean(false);
        isBanner300x250RequestInAction = new CustomBoolean(false);
        isBanner468x60RequestInAction = new CustomBoolean(false);
        isBanner728x90RequestInAction = new CustomBoolean(false);

        isRotationForBanner320x53Enabled = false;
        isRotationForBanner300x250Enabled = false;
        isRotationForBanner468x60Enabled = false;
        isRotationForBanner728x90Enabled = false;

        isFullscreenBannerSmartphoneRequestInAction = new CustomBoolean(false);
        isFullscreenBannerTabletRequestInAction = new CustomBoolean(false);

		// Read from the first web view only; when it was not created the user agent falls back to
		// an empty string.
		userAgent = (bannerWebView320x53 != null) ? bannerWebView320x53.getSettings().getUserAgentString() : null;
        if (userAgent == null) {
            userAgent = "";
        }

        // The thread starts at once but idles, polling every second, until a player is
        // authenticated and startBannerRotation has been called.
        rotationThread = new RotationThread();
        rotationThread.start();

        // The clip manager list starts empty and exists only after init, so the clip methods
        // depend on init having run.
        clipManagerArray = new ArrayList<BDArenaAdvClipManager>();

	}

	// BDArenaAdvConnector banner -----------------------------------------------------------------------

    // Rotation action

    public void startBannerRotation() {

        // Only flips the global switch; RotationThread notices it at its next check, up to one
        // second later while idle.
        if (isRotationActive == false) {
            isRotationActive = true;
        }

    }

    public void stopBannerRotation() {

        // The flag is tested only before each cycle, so the remaining requests of a cycle already
        // under way still run and update their views.
        if (isRotationActive == true) {
            isRotationActive = false;
        }

    }

    public boolean isAdvBannerRotationActive() {
        return isRotationActive;
    }

    // "Normal" actions

    public void requestBannerWithFormat(int bannerFormat) {

        // Single banner request: resolves the container, web view and width for the format,
        // refuses it when rotation owns the format, ignores it while a request for that format is
        // busy, checks the frequency cap, then fetches the ad and loads it. The fetch does
        // blocking socket I/O, which Android does not allow on the main thread.
        BDArenaError error;
        boolean isReqInAction;

        LinearLayout targetView = null;
        BDArenaAdvWebView targetWebView = null;
        boolean isRotationEnabledForRequestedBannerView = false;
        int bannerWidth = 0;

        switch(bannerFormat) {

            case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat320x53: {
                targetView = bannerView320x53;
                targetWebView = bannerWebView320x53;
                isRotationEnabledForRequestedBannerView = isRotationForBanner320x53Enabled;
                bannerWidth = 320;
            } break;

            case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat300x250: {
                targetView = bannerView300x250;
                targetWebView = bannerWebView300x250;
                isRotationEnabledForRequestedBannerView = isRotationForBanner300x250Enabled;
                bannerWidth = 300;
            } break;

            case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat468x60: {
                targetView = bannerView468x60;
                targetWebView = bannerWebView468x60;
                isRotationEnabledForRequestedBannerView = isRotationForBanner468x60Enabled;
                bannerWidth = 468;
            } break;

            case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat728x90: {
                targetView = bannerView728x90;
                targetWebView = bannerWebView728x90;
                isRotationEnabledForRequestedBannerView = isRotationForBanner728x90Enabled;
                bannerWidth = 728;
            } break;

            // Unknown format codes return here without any listener callback.
            default: {

                return;
            }

        }

        // Error 800 when rotation is both active and enabled for this format, since RotationThread
        // issues the requests for it; a format with rotation disabled can still be requested while
        // rotation runs.
        if ((isRotationActive == true) && (isRotationEnabledForRequestedBannerView == true)) {

            BDLogger.d(TAG, "BDArenaAdvConnector has banner rotation option activated. To perform single ad calls, first stop ad rotation.", BDArenaSettings.isEnabledArenaAdvConsoleLog());

            error = new BDArenaError("ArenaErrorDomain", 800);
            error.addParam("description", "Banner rotation option is active");

            listener.arenaAdvConnectorDidFailToReceiveAdForBannerViewWithError(targetView, error);

            return;
        }

        // Check if a banner request is already in action
        switch(bannerFormat) {

            // The null checks cover calls made before init has created the markers.
            case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat320x53: {
                if ((isBanner320x53RequestInAction != null) && (isBanner320x53RequestInAction.getResult() == true)) {

                    isReqInAction = true;

                }
                else {

                    isReqInAction = false;
                }
            } break;

            case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat300x250: {
                if ((isBanner300x250RequestInAction != null) && (isBanner300x250RequestInAction.getResult() == true)) {

                    isReqInAction = true;

                }
                else {

                    isReqInAction = false;
                }
            } break;

            case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat468x60: {
                if ((isBanner468x60RequestInAction != null) && (isBanner468x60RequestInAction.getResult() == true)) {

                    isReqInAction = true;

                }
                else {

                    isReqInAction = false;
                }
            } break;

            case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat728x90: {
                if ((isBanner728x90RequestInAction != null) && (isBanner728x90RequestInAction.getResult() == true)) {

                    isReqInAction = true;

                }
                else {

                    isReqInAction = false;
                }
            } break;

            default: {

                return;
            }


        }

        // A busy format returns silently, so a duplicate request produces no callback at all.
        if (isReqInAction == true) {

            return;
        }


        // The frequency cap is checked before any network work; when the web view is null the
        // check is skipped.
        if ((targetWebView != null) && (!BDArenaFrequencyCapManager.canDisplayAdForItem(context, targetWebView.getFrequencyCapSlotIdentifier()))) {

            error = new BDArenaError("ArenaErrorDomain", 804);
            error.addParam("description", "Blocked by frequency capping rules");

            listener.arenaAdvConnectorDidFailToReceiveAdForBannerViewWithError(targetView, error);

            return;
        }

        // Null means no ad to show; any error callback for it was already made inside the request.
        String adResultString = performAdRequestForBanner(bannerFormat);

        if (adResultString != null) {

            // Example: format 1 gives bannerWidth 320, so the template's div is 320px wide around
            // the returned markup before it is loaded into the 320x53 web view.
            String finalHtml = String.format(BannerHtmlBaseContentString, bannerWidth, adResultString);

            updateWebView(targetWebView, finalHtml, bannerWidth);
        }

	}

    /**
     * Tells the listener a request is starting, then builds the adType and bannerFormatString pair
     * that performAdRequestWithParams reads; format 2 sends bannerFormatString "2".
     */
    protected String performAdRequestForBanner(int bannerFormat) {

        LinearLayout targetView = null;

        switch(bannerFormat) {

            case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat320x53: {
                targetView = bannerView320x53;
            } break;

            case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat300x250: {
                targetView = bannerView300x250;
            } break;

            case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat468x60: {
                targetView = bannerView468x60;
            } break;

            case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat728x90: {
                targetView = bannerView728x90;
            } break;

            default: {

            }
        }

        listener.arenaAdvConnectorWillStartRequestForBannerViewWithParams(targetView);

        BDParams param = new BDParams();
        param.put("adType", "banner");
        param.put("bannerFormatString", String.valueOf(bannerFormat));

        return performAdRequestWithParams(param);

    }


    // BDArenaAdvConnector fullscreen requests --------------------------------------------------------------------

    public void requestFullscreenBannerAdWithFormat(int fullscreenBannerFormat) {

        // Same flow as the banner request but without a rotation check: both fullscreen busy
        // markers must be clear, the frequency cap must allow the slot, and the result is wrapped
        // with the web view's width converted back to dp.
        BDArenaError error;

        LinearLayout targetView = null;
        BDArenaAdvWebView targetWebView = null;

        // Check if a fullscreen banner request is already in action
        if ((isFullscreenBannerSmartphoneRequestInAction != null) && (isFullscreenBannerSmartphoneRequestInAction.getResult() == true)) {

            return;
        }

        if ((isFullscreenBannerTabletRequestInAction != null) && (isFullscreenBannerTabletRequestInAction.getResult() == true)) {

            return;
        }


        switch(fullscreenBannerFormat) {

            case BDArenaAdvFullscreenBannerFormat.BDArenaAdvFullscreenBannerSmartphone: {
                targetView = fullscreenSmartphoneBannerView;
                targetWebView = fullscreenSmartphoneWebView;
            } break;

            case BDArenaAdvFullscreenBannerFormat.BDArenaAdvFullscreenBannerTablet: {
                targetView = fullscreenTabletBannerView;
                targetWebView = fullscreenTabletWebView;
            } break;

            // An unknown code leaves both targets null; the listener is still told a request
            // starts, but performAdRequestWithParams returns null before connecting, so nothing is
            // loaded.
            default: {

            }


        }

        if ((targetWebView != null) && (!BDArenaFrequencyCapManager.canDisplayAdForItem(context, targetWebView.getFrequencyCapSlotIdentifier()))) {

            error = new BDArenaError("ArenaErrorDomain", 804);
            error.addParam("description", "Blocked by frequency capping rules");

            listener.arenaAdvConnectorDidFailToReceiveAdForFullscreenBannerViewWithError(targetView, error);

            return;
        }

        String adResultString = performAdRequestForFullscreenBanner(fullscreenBannerFormat);

        if (adResultString != null) {

            // Layout width is in pixels, so dividing by density gives dp: the 320x480 smartphone
            // view at density 2.0 is 640 px wide and puts 320 into the template. updateWebView
            // does not read its third argument.
            String finalHtml = String.format(BannerHtmlBaseContentString, (int) (targetWebView.getLayoutParams().width / context.getResources().getDisplayMetrics().density), adResultString);

            updateWebView(targetWebView, finalHtml, 0);
        }

    }

    /**
     * Mirrors performAdRequestForBanner with adType fullscreen_image; format 6 sends
     * bannerFormatString "6".
     */
    protected String performAdRequestForFullscreenBanner(int fullscreenBannerFormat) {

        LinearLayout targetView = null;

        switch(fullscreenBannerFormat) {

            case BDArenaAdvFullscreenBannerFormat.BDArenaAdvFullscreenBannerSmartphone: {
                targetView = fullscreenSmartphoneBannerView;
            } break;

            case BDArenaAdvFullscreenBannerFormat.BDArenaAdvFullscreenBannerTablet: {
                targetView = fullscreenTabletBannerView;
            } break;

            default: {

            }
        }

        listener.arenaAdvConnectorWillStartRequestForFullscreenBannerView(targetView);

        BDParams param = new BDParams();
        param.put("adType", "fullscreen_image");
        param.put("bannerFormatString", String.valueOf(fullscreenBannerFormat));

        return performAdRequestWithParams(param);

    }

    // BDArenaAdvConnector performAdRequestWithParams to perform an ad request -------------------------------
    // Synchronized: the requests of every thread share one socket, its streams and errorListener.

    protected synchronized String performAdRequestWithParams(BDParams params) {

        // Runs one whole request: it reads adType and bannerFormatString, marks the matching
        // format busy and stores the kind in errorListener, builds the get_ad JSON, connects and
        // reads the reply, clears the busy marker, then interprets the reply's response field. In
        // sandbox mode it caches each received ad in shared preferences and falls back to the
        // cached ad when the server gives nothing.
        String advType;
        String bannerFormatString;
        String result;

        BDArenaAdvWebView targetWebView = null;
        View targetView = null;

        CustomBoolean sentinel = null;

        try {

            advType = (String) params.get("adType");
            bannerFormatString = (String) params.get("bannerFormatString");

            // Clip requests carry their container view in params; it only serves the target check
            // below, since clips have no web view here.
            if (advType.equals("clip")) {

                errorListener = ARENA_ADV_TYPE.ARENA_ADV_TYPE_FULLSCREEN_CLIP;
                targetView = (View)(params.get("clipContainerView"));

            }
            else if (advType.equals("ghostover")) {

                // Ghost-over has its own code so the target check below lets it through without
                // any view.
                errorListener = GhostOverListener;

            }
            else
                if (advType.equals("banner")) {

                    errorListener = ARENA_ADV_TYPE.ARENA_ADV_TYPE_BANNER;

                    switch(Integer.valueOf(bannerFormatString)) {

                        case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat320x53: {
                            // A new marker goes into the field and the local sentinel keeps it, so
                            // the reset after the connection clears this request's marker.
                            isBanner320x53RequestInAction = new CustomBoolean(true);
                            sentinel = isBanner320x53RequestInAction;
                            targetWebView = bannerWebView320x53;
                            targetView = bannerView320x53;
                        } break;

                        case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat300x250: {
                            isBanner300x250RequestInAction = new CustomBoolean(true);
                            sentinel = isBanner300x250RequestInAction;
                            targetWebView = bannerWebView300x250;
                            targetView = bannerView300x250;
                        } break;

                        case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat468x60: {
                            isBanner468x60RequestInAction = new CustomBoolean(true);
                            sentinel = isBanner468x60RequestInAction;
                            targetWebView = bannerWebView468x60;
                            targetView = bannerView468x60;
                        } break;

                        case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat728x90: {
                            isBanner728x90RequestInAction = new CustomBoolean(true);
                            sentinel = isBanner728x90RequestInAction;
                            targetWebView = bannerWebView728x90;
                            targetView = bannerView728x90;
                        } break;

                        default: {

                        } break;

                    }

                }
                else
                    if (advType.equals("fullscreen_image")) {

                        errorListener = ARENA_ADV_TYPE.ARENA_ADV_TYPE_FULLSCREEN_IMAGE;

                        switch(Integer.valueOf(bannerFormatString)) {

                            case BDArenaAdvFullscreenBannerFormat.BDArenaAdvFullscreenBannerSmartphone: {
                                isFullscreenBannerSmartphoneRequestInAction = new CustomBoolean(true);
                                sentinel = isFullscreenBannerSmartphoneRequestInAction;
                                targetWebView = fullscreenSmartphoneWebView;
                                targetView = fullscreenSmartphoneBannerView;
                            } break;

                            case BDArenaAdvFullscreenBannerFormat.BDArenaAdvFullscreenBannerTablet: {
                                isFullscreenBannerTabletRequestInAction = new CustomBoolean(true);
                                sentinel = isFullscreenBannerTabletRequestInAction;
                                targetWebView = fullscreenTabletWebView;
                                targetView = fullscreenTabletBannerView;
                            } break;

                            default: {

                            } break;
                        }

                    }

            // A non-ghost-over request that names no known view, such as a banner with format 9,
            // returns null here without contacting the server and without an error callback.
            if ((errorListener != GhostOverListener) && ((targetView == null) && (targetWebView == null))) {

                return null;
            }

            // Sandbox mode changes the environment value sent to the server and turns on the
            // preferences cache further down.
            String environment = "live";
            if (BDArenaSettings.isRunInSandbox()) {
                environment = "sandbox";
            }

            // Request shape is {"method":"get_ad","params":{...}}, with the inner object built in
            // innerParam.
            BDParams param = new BDParams();

            param.put("method", "get_ad");

            BDParams innerParam = new BDParams();

            // The token and the Base64-encoded device fields are added only for an authenticated
            // player; otherwise the request is still sent without them and only a log line notes
            // it.
            if (BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated()) {

                innerParam.put("access_token", BDArenaConnectorCore.getInstance().getAccessToken());

                innerParam.put("device_system_name", BDBase64.encodeBytes(BDArenaConnectorCore.getInstance().getLocalPlayerData().getDeviceSystemName().getBytes()));

                innerParam.put("device_system_version", BDBase64.encodeBytes(BDArenaConnectorCore.getInstance().getLocalPlayerData().getDeviceSystemVersion().getBytes()));
                innerParam.put("device_model", BDBase64.encodeBytes(BDArenaConnectorCore.getInstance().getLocalPlayerData().getDeviceModel().getBytes()));

            }
            else {

                BDLogger.d(TAG, "In order to request an ad, the local player needs to be authenticated first.", BDArenaSettings.isEnabledArenaAdvConsoleLog());
            }

            innerParam.put("user_agent", userAgent);
            innerParam.put("app_key", BDArenaConnectorCore.getInstance().getAppKey());
            innerParam.put("ad_type", advType);
            innerParam.put("environment", environment);
            innerParam.put("banner_format", bannerFormatString);
            innerParam.put("app_version", BDUtils.getAppVersion(context));
            innerParam.put("app_identifier", BDUtils.getAppPackageName(context));
            innerParam.put("sdk_version", "4.3.4");
            innerParam.put("udid", BDUtils.getUniqueDeviceIdentifier());
            innerParam.put("advertising_id", BDUtils.getAdvertisingIdentifier());

            innerParam.put("network_reachability_status", BDConnectivity.getNetworkStatus(context));
            innerParam.put("telephony_radio_access_technology", BDConnectivity.getRadioAccessTechnology(context));

            param.put("params", innerParam);

            // connectToAdv returns 1 once the request is written and -1 on any failure; only a
            // positive result leads to reading a reply, and the connection is closed right after
            // that one read.
            int res = connectToAdv(param);

            String requestResult = null;

            if (res > 0) {

                requestResult = receiver();

                closeConnection();
            }

            // Clearing the marker here, before the reply is parsed, lets a new request for the
            // same format start even when this one later fails to parse.
            if (sentinel != null) {
                sentinel.setResult(false);
            }
            sentinel = null;

            // Key scheme: banners append the format, so a 320x53 banner uses
            // arenadaemon_sandbox_banner_1 while a clip uses arenadaemon_sandbox_clip; the same
            // key is built for storing and for reading.
            if ((requestResult == null) && environment.equalsIgnoreCase("sandbox")) {

                String key;

                if (advType.equalsIgnoreCase("banner")) {

                    key = "arenadaemon_sandbox_" + advType + "_" + bannerFormatString;
                }
                else {

                    key = "arenadaemon_sandbox_" + advType;
                }

                SharedPreferences pref = context.getSharedPreferences("arenadaemon", 0);
                result = pref.getString(key, null);

                // A cached sandbox ad is returned without parsing when no reply came back.
                if (result != null) {

                    return result;
                }

            }

            // A null or malformed reply ends in one of the catch clauses below, which report error
            // 801.
            JSONObject obj = new JSONObject(requestResult);

            String response = obj.getString("response");

            // no_ad_available goes to the else branch, adv_not_enabled reports 802, ad_received
            // returns the decoded data, and any other value returns null without a callback.
            if ((response != null) && (!response.equals("no_ad_available"))) {

                if (response.equals("adv_not_enabled")) {

                    BDLogger.d(TAG, "BDArenaConnector : ADV feature is currently not enabled for your application. If you like to activate the ADV feature, please contact us at support@arenadaemon.com", BDArenaSettings.isEnabledArenaAdvConsoleLog());

                    BDArenaError error = new BDArenaError("ArenaErrorDomain", 802);
                    error.addParam("description", "Adv not enabled");

                    callListener(error);

                    return null;
                }
                else
                    if (response.equals("ad_received")) {

                        // data is Base64 in the reply; the decoded bytes become a string in the
                        // platform default charset.
                        result = new String(BDBase64.decode(obj.getString("data")));

                        if (result != null) {

                            // Each ad received in sandbox mode overwrites the cached one for its
                            // key, so the fallback serves the latest ad of that kind.
                            if (environment.equalsIgnoreCase("sandbox")) {

                                String key;

                                if (advType.equalsIgnoreCase("banner")) {

                                    key = "arenadaemon_sandbox_" + advType + "_" + bannerFormatString;
                                }
                                else {

                                    key = "arenadaemon_sandbox_" + advType;
                                }

                                SharedPreferences pref = context.getSharedPreferences("arenadaemon", 0);
                                SharedPreferences.Editor prefEditor = pref.edit();
                                prefEditor.putString(key, result);
                                prefEditor.apply();
                            }

                            return result;
                        }

                        return null;
                    }
                    else {

                        return null;
                    }
            }
            else {

                // With no ad available, sandbox mode tries the cache first and reports 801 only
                // when nothing was stored.
                if (environment.equalsIgnoreCase("sandbox")) {

                    String key;

                    if (advType.equalsIgnoreCase("banner")) {

                        key = "arenadaemon_sandbox_" + advType + "_" + bannerFormatString;
                    }
                    else {

                        key = "arenadaemon_sandbox_" + advType;
                    }

                    SharedPreferences pref = context.getSharedPreferences("arenadaemon", 0);
                    result = pref.getString(key, null);

                    if (result != null) {

                        return result;
                    }

                }

                BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
                error.addParam("description", "No ad available");

                callListener(error);

                return null;
            }


        }
        catch (NullPointerException ex) {

            // All three catch clauses report 801 through callListener, so a network, parse or null
            // failure looks the same to the listener as a missing ad.
            BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
            error.addParam("description", "No ad available");

            callListener(error);

            return null;
        }
        catch (JSONException ex) {

            BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
            error.addParam("description", "No ad available");

            callListener(error);

            return null;
        }
        catch (IOException ex) {

            BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
            error.addParam("description", "No ad available");

            callListener(error);

            return null;
        }


    }

    // BDArenaAdvConnector receiver --------------------------------------------------------------------------------

    protected String receiver() {

        // Reads the reply in chunks of up to 512 chars until a chunk contains a carriage return,
        // and returns everything before it; text after the separator in that chunk is dropped. End
        // of stream, a null reader or an I/O error, including the 30 second read timeout, returns
        // null.
        String result = null;

        char[] buffer = new char[512];
        int readedByte;

        String inString = "";
        String bufferString;

        while (true) {

            try {

                readedByte = in.read(buffer, 0, buffer.length);

                if (readedByte != -1) {

                    bufferString = new String(buffer, 0, readedByte);
                    // Example: a reply arriving as abc and then as de followed by a carriage
                    // return and xx appends abc whole, then adds de, and returns abcde.
                    int separatorIndex = bufferString.indexOf(lineSeparator);

                    if (separatorIndex == -1) {

                        inString += bufferString;
                    }
                    else {

                        inString += bufferString.substring(0, separatorIndex);

                        BDLogger.d(TAG, "response received -> " + inString, BDArenaSettings.isEnabledArenaAdvConsoleLog());

                        return inString;
                    }

                }
                else {

                    return result;
                }

            }
            catch (NullPointerException ex) {

                return result;
            }
            catch (IOException ex) {

                return result;
            }



        }

    }

    protected int sender(String string) {

        // Writes the string plus the separator and flushes; returns 0 on success, -1 when no
        // connection is open or the write fails, and -2 for a null string. connectToAdv treats
        // only -1 as failure.
        int result = -1;

        if (string == null) {

            result = -2;
        }
        else if ((socket != null) && (out != null)) {

            // The request carries the access token, so its content is not logged
            BDLogger.d(TAG, "request sent", BDArenaSettings.isEnabledArenaAdvConsoleLog());

            try {

                out.write(string);
                out.write(lineSeparator);
                out.flush();

                result = 0;
            }
            catch (IOException ex) {

                result = -1;
            }

        }

        return result;

    }

    /**
     * Failures sent from here carry a null view because errorListener records only the ad kind,
     * not the view; ghost-over requests (code 3) match no branch and get no callback.
     */
    protected void callListener(BDArenaError error) {

        if (errorListener == ARENA_ADV_TYPE.ARENA_ADV_TYPE_BANNER) {

            listener.arenaAdvConnectorDidFailToReceiveAdForBannerViewWithError(null, error);
        }
        else
            if (errorListener == ARENA_ADV_TYPE.ARENA_ADV_TYPE_FULLSCREEN_IMAGE) {

                listener.arenaAdvConnectorDidFailToReceiveAdForFullscreenBannerViewWithError(null, error);
            }
            else
                if (errorListener == ARENA_ADV_TYPE.ARENA_ADV_TYPE_FULLSCREEN_CLIP) {

                    listener.arenaAdvConnectorClipDidFailToReceiveAd(null, error);
                }

    }

    // BDArenaAdvConnector connectToAdv -----------------------------------------------------------------------------

    protected int connectToAdv(BDParams params) {

        // Opens a socket with a 30 second read timeout, waits for the greeting, and sends the
        // request only if the first read equals the exact greeting text including its newline; a
        // greeting split across reads or followed by more data does not match. serverIndex starts
        // equal to port and is not changed, so the body runs once, and a non-matching greeting
        // falls out of the loop, closes, logs and returns -1.
        int serverIndex = port;

        do {

            try {

                socket = new Socket(host, serverIndex);
                socket.setSoTimeout(30000); // Set socket timeout to 30 seconds

                out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                in = new BufferedReader(new InputStreamReader(socket.getInputStream()));


                int result = -1;
                char[] data = new char[1024];

                result = in.read(data, 0, data.length);

                if (result != -1) {

                    String responseMessage = new String(data, 0, result);
                    if (responseMessage.equals("welcome to arena adv\n") == true) {

                        BDLogger.d(TAG, "response received -> " + responseMessage, BDArenaSettings.isEnabledArenaAdvConsoleLog());

                        // getJSONObject may throw JSONException, which the catch below turns into
                        // a closed connection and -1.
                        JSONObject json = params.getJSONObject();
                        if (sender(json.toString()) == -1) {

                            closeConnection();

                            return -1;
                        }
                        else {

                            // The socket stays open on success so performAdRequestWithParams can
                            // read the reply through receiver before closing it.
                            return 1;
                        }
                    }

                }
                else {

                    closeConnection();

                    return -1;
                }

            }
            catch (UnknownHostException ex) {

                closeConnection();

                return -1;
            }
            catch (SocketTimeoutException se) {

                closeConnection();

                return -1;
            }
            catch (IOException ex) {

                closeConnection();

                return -1;
            }
            catch (JSONException ex) {

                closeConnection();

                return -1;
            }

        } while (port != serverIndex);

        closeConnection();

        BDLogger.d(TAG, "server overloaded", BDArenaSettings.isEnabledArenaAdvConsoleLog());

        return -1;

    }

    // BDArenaAdvConnector close streams

    protected void closeConnection() {

        // Closes writer, reader and socket in that order and nulls each; it works when any of them
        // is already null, as happens on the failure paths of connectToAdv.
        try {

            if (out != null) {
                out.close();
                out = null;
            }

            if (in != null) {
                in.close();
                in = null;
            }

            if (socket != null) {
                socket.close();
                socket = null;
            }

        }
        catch (IOException e) {
            // When a close throws, the socket is closed as a last step and all three fields are
            // nulled so the next connectToAdv starts from nothing.
            e.printStackTrace();
            // Closing the socket closes the streams that were left
            try {
                socket.close();
            }
            catch (Exception ex) {
            }
            out = null;
            in = null;
            socket = null;
        }

    }

	// BDArenaAdvConnector -------------------------------------------------------------------------------------------------

    public LinearLayout getBannerViewForFormat320x53() {

        // These container layouts are created by init and are null before it runs.
        return bannerView320x53;
    }

    public LinearLayout getBannerViewForFormat300x250() {

        return bannerView300x250;
    }

    public LinearLayout getBannerViewForFormat468x60() {

        return bannerView468x60;
    }

    public LinearLayout getBannerViewForFormat728x90() {

        return bannerView728x90;
    }

    public LinearLayout getFullscreenSmartphoneBannerView() {

        return fullscreenSmartphoneBannerView;
    }

    public LinearLayout getFullscreenTabletBannerView() {

        return fullscreenTabletBannerView;
    }

    // "Rotation" actions

    public boolean isRotationActiveForBannerFormat(int bannerFormat) {

        // Returns only the per-format flag, not combined with the global switch, so it can be true
        // while rotation is stopped; unknown formats give false.
        boolean isRotationEnabledForRequestedBannerView = false;

        switch(bannerFormat) {

            case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat320x53: {
                isRotationEnabledForRequestedBannerView = isRotationForBanner320x53Enabled;
            } break;

            case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat300x250: {
                isRotationEnabledForRequestedBannerView = isRotationForBanner300x250Enabled;
            } break;

            case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat468x60: {
                isRotationEnabledForRequestedBannerView = isRotationForBanner468x60Enabled;
            } break;

            case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat728x90: {
                isRotationEnabledForRequestedBannerView = isRotationForBanner728x90Enabled;
            } break;

            default: {

            }

        }

        return isRotationEnabledForRequestedBannerView;

    }

    /**
     * The flag takes effect on the next RotationThread cycle and also makes
     * requestBannerWithFormat refuse that format while global rotation is active; unknown codes
     * are ignored.
     */
    public void enableRotationForBannerFormat(int bannerFormat) {

        switch(bannerFormat) {

            case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat320x53: {
                isRotationForBanner320x53Enabled = true;
            } break;

            case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat300x250: {
                isRotationForBanner300x250Enabled = true;
            } break;

            case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat468x60: {
                isRotationForBanner468x60Enabled = true;
            } break;

            case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat728x90: {
                isRotationForBanner728x90Enabled = true;
            } break;

            default: {

            }

        }

    }

    /**
     * Clearing the flag lets single requests for the format through again even while global
     * rotation stays on.
     */
    public void disableRotationForBannerFormat(int bannerFormat) {

        switch(bannerFormat) {

            case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat320x53: {
                isRotationForBanner320x53Enabled = false;
            } break;

            case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat300x250: {
                isRotationForBanner300x250Enabled = false;
            } break;

            case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat468x60: {
                isRotationForBanner468x60Enabled = false;
            } break;

            case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat728x90: {
                isRotationForBanner728x90Enabled = false;
            } break;

            default: {

            }

        }

    }

	// BDArenaAdvConnector rotation click listener class --------------------------------------------

    private class CustomWebClient extends WebViewClient {

		/**
		 * One instance per web view; each callback identifies its view by reference against the
		 * six web view fields to choose the container and the listener method.
		 */
		public CustomWebClient() {

		}

		/**
		 * Returns true for every URL so the ad web view never navigates by itself; a click in one
		 * of the six ad views is reported to the listener and opened through
		 * BDArenaConnectorCore.showAdvActivity instead.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String loadingUrl) {

			if ((view == bannerWebView320x53) || (view == bannerWebView300x250) || (view == bannerWebView468x60) || (view == bannerWebView728x90) || (view == fullscreenSmartphoneWebView) || (view == fullscreenTabletWebView)) {

                listener.arenaAdvConnectorWillPresentLandingScreen(view);

                // Present landing screen based on the provided url
                BDArenaConnectorCore.getInstance().showAdvActivity(loadingUrl);
			}

			return true;
		}

		/**
		 * This four-argument onReceivedError maps the web view to its container and reports 801
		 * through the banner or fullscreen failure method.
		 */
		@Override
	    public void onReceivedError(WebView view, int errorCode, String message, String loadingUrl) {

			if ((view == bannerWebView320x53) || (view == bannerWebView300x250) || (view == bannerWebView468x60) || (view == bannerWebView728x90)) {

                LinearLayout targetView = null;

                if (view == bannerWebView320x53) {
                    targetView = bannerView320x53;
                }
                else if (view == bannerWebView300x250) {
                    targetView = bannerView300x250;
                }
                else if (view == bannerWebView468x60) {
                    targetView = bannerView468x60;
                }
                else if (view == bannerWebView728x90) {
                    targetView = bannerView728x90;
                }

                BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
                error.addParam("description", "No ad available");

                listener.arenaAdvConnectorDidFailToReceiveAdForBannerViewWithError(targetView, error);
            }
            else if ((view == fullscreenSmartphoneWebView) || (view == fullscreenTabletWebView)) {

                LinearLayout targetView = null;

                if (view == fullscreenSmartphoneWebView) {
                    targetView = fullscreenSmartphoneBannerView;
                }
                else if (view == fullscreenTabletWebView) {
                    targetView = fullscreenTabletBannerView;
                }

                BDArenaError error = new BDArenaError("ArenaErrorDomain", 801);
                error.addParam("description", "No ad available");

                listener.arenaAdvConnectorDidFailToReceiveAdForFullscreenBannerViewWithError(targetView, error);
            }

		}

        /**
         * A display is counted against the view's frequency-cap slot as soon as a page finishes,
         * then success is reported for the container; the cap is consumed in this callback, not
         * when the ad is requested.
         */
        @Override
        public void onPageFinished(WebView view, String url) {

            // Update frequency cap for ad view

            if (view instanceof BDArenaAdvWebView) {
                BDArenaAdvWebView arenaWebView = (BDArenaAdvWebView) view;

                BDArenaFrequencyCapManager.setDisplayConsumedForItem(context, arenaWebView.getFrequencyCapSlotIdentifier());
            }

            if ((view == bannerWebView320x53) || (view == bannerWebView300x250) || (view == bannerWebView468x60) || (view == bannerWebView728x90)) {

                LinearLayout targetView = null;

                if (view == bannerWebView320x53) {
                    targetView = bannerView320x53;
                }
                else if (view == bannerWebView300x250) {
                    targetView = bannerView300x250;
                }
                else if (view == bannerWebView468x60) {
                    targetView = bannerView468x60;
                }
                else if (view == bannerWebView728x90) {
                    targetView = bannerView728x90;
                }

                listener.arenaAdvConnectorDidReceiveAdForBannerView(targetView);

            }
            else if ((view == fullscreenSmartphoneWebView) || (view == fullscreenTabletWebView)) {

                if (view == fullscreenSmartphoneWebView) {

                    listener.arenaAdvConnectorDidReceiveAdForFullscreenBannerView(fullscreenSmartphoneBannerView);
                }
                else if (view == fullscreenTabletWebView) {

                    listener.arenaAdvConnectorDidReceiveAdForFullscreenBannerView(fullscreenTabletBannerView);
                }

            }

        }


	}

	// BDArenaAdvConnector rotation thread class --------------------------------------------------------------------------
	
	protected class RotationThread extends Thread {
		
			/**
			 * Runs for the connector's lifetime on its own thread: it idles in one-second steps
			 * until the player is authenticated and rotation is on, then walks the four banner
			 * formats in order, requesting each one with rotation enabled and no request in
			 * progress, and sleeps ten seconds between cycles. It shares the synchronized
			 * performAdRequestWithParams with caller threads, so a rotation request waits while
			 * another request holds the lock.
			 */
			public RotationThread() {

			}
		
		@Override
		public void run() {

            BDArenaAdvWebView targetWebView;
            LinearLayout targetView;
            boolean isBannerRequestInAction;
            boolean isRotationEnabled;
            int bannerFormat;
            int bannerWidth = 0;
            int i;

            int[] formatArray = new int[4];

            formatArray[0] = BDArenaAdvBannerFormat.BDArenaAdvBannerFormat320x53;
            formatArray[1] = BDArenaAdvBannerFormat.BDArenaAdvBannerFormat300x250;
            formatArray[2] = BDArenaAdvBannerFormat.BDArenaAdvBannerFormat468x60;
            formatArray[3] = BDArenaAdvBannerFormat.BDArenaAdvBannerFormat728x90;

			while (isCanceled == false) {

                // A missing core instance, an unauthenticated player or stopped rotation each send
                // the thread back to a one-second sleep without any request.
                if ((BDArenaConnectorCore.getInstance() == null) || (BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated() == false) || (isRotationActive == false)) {
                    try {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e) {}

                    continue;
                }

                for (i = 0; i < formatArray.length; i++) {

                    isBannerRequestInAction = false;
                    isRotationEnabled = false;
                    bannerFormat = formatArray[i];

                    switch(bannerFormat) {

                        case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat320x53: {
                            targetWebView = bannerWebView320x53;
                            targetView = bannerView320x53;
                            bannerWidth = 320;
                            if (isBanner320x53RequestInAction != null) {
                                isBannerRequestInAction = isBanner320x53RequestInAction.getResult();
                            }
                            isRotationEnabled = isRotationForBanner320x53Enabled;
                        } break;

                        case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat300x250: {
                            targetWebView = bannerWebView300x250;
                            targetView = bannerView300x250;
                            bannerWidth = 300;
                            if (isBanner300x250RequestInAction != null) {
                                isBannerRequestInAction = isBanner300x250RequestInAction.getResult();
                            }
                            isRotationEnabled = isRotationForBanner300x250Enabled;
                        } break;

                        case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat468x60: {
                            targetWebView = bannerWebView468x60;
                            targetView = bannerView468x60;
                            if (isBanner468x60RequestInAction != null) {
                                isBannerRequestInAction = isBanner468x60RequestInAction.getResult();
                            }
                            isRotationEnabled = isRotationForBanner468x60Enabled;
                            bannerWidth = 468;
                        } break;

                        case BDArenaAdvBannerFormat.BDArenaAdvBannerFormat728x90: {
                            targetWebView = bannerWebView728x90;
                            targetView = bannerView728x90;
                            if (isBanner728x90RequestInAction != null) {
                                isBannerRequestInAction = isBanner728x90RequestInAction.getResult();
                            }
                            isRotationEnabled = isRotationForBanner728x90Enabled;
                            bannerWidth = 728;
                        } break;

                        default: {
                            targetWebView = null;
                            targetView = null;
                        }
                    }

                    // If no request is in action and the rotation option is active for the requested banner view... perform the requested call

                    if ((isBannerRequestInAction == false) && (isRotationEnabled == true)) {

                        BDArenaError error;

                        // A capped format reports 804 on every cycle, that is every ten seconds,
                        // until the cap allows it again.
                        if ((targetWebView != null) && (!BDArenaFrequencyCapManager.canDisplayAdForItem(context, targetWebView.getFrequencyCapSlotIdentifier()))) {

                            error = new BDArenaError("ArenaErrorDomain", 804);
                            error.addParam("description", "Blocked by frequency capping rules");

                            listener.arenaAdvConnectorDidFailToReceiveAdForBannerViewWithError(targetView, error);
                        }
                        else {

                            // Same path as a single request: a null result is skipped and the
                            // format is tried again next cycle.
                            String adResultString = performAdRequestForBanner(bannerFormat);

                            if (adResultString != null) {

                                String finalHtml = String.format(BannerHtmlBaseContentString, bannerWidth, adResultString);

                                updateWebView(targetWebView, finalHtml, bannerWidth);
                            }
                        }

                    }

                }


				// This sleep sets the rotation interval; with all four formats enabled, each gets
				// one request per cycle.
				try {
					Thread.sleep(10000);
				}
				catch (InterruptedException e) {}
			
			}
						
		}
		
	}

    /**
     * Loads the HTML on the handler's thread, which is the main thread, because WebView calls must
     * run there; bannerWidth is accepted but not read.
     */
    protected void updateWebView(final BDArenaAdvWebView targetWebView, final String finalHtml, int bannerWidth) {

        handler.post(new Runnable() {

            @Override
            public void run() {

                targetWebView.loadDataWithBaseURL(null, finalHtml, "text/html", "utf-8", null);

            }

        });

    }

    /**
     * Only turns global rotation off; the rotation thread keeps polling and no socket is touched
     * here.
     */
    protected void disconnect() {

		isRotationActive = false;

	}
		
	// BDArenaAdvConnector clip -------------------------------------------------------------------------------

    protected void requestAdClip(Context adContext, RelativeLayout clipContainer, BDArenaAdClipConfigData clipConfigData) {

        // Fills in a default config with slot DEFAULT when none is given, checks the frequency cap
        // for that slot, fetches the clip ad, and turns the decoded JSON array into tag maps for a
        // new BDArenaAdvClipManager, which is stored and started. Failures go to the clip failure
        // callback with the container.
        int i;

        BDArenaError error;
        String decodedResultString;
        JSONArray adResultJSONArray;
        JSONObject currentTagJSONObject;
        TreeMap<String, String> currentTag;
        BDArenaAdvClipManager clipManager;
        ArrayList<TreeMap<String, String>> tagsList;

        // A passed config with a null slot is itself modified, so the caller's instance ends up
        // with slot DEFAULT.
        BDArenaAdClipConfigData configData = clipConfigData;
        if (configData == null) {
            configData= new BDArenaAdClipConfigData();
        }
        if (configData.getFrequencyCapSlotIdentifier() == null) {
            configData.setFrequencyCapSlotIdentifier("DEFAULT");
        }

        if (!BDArenaFrequencyCapManager.canDisplayAdForItem(context, configData.getFrequencyCapSlotIdentifier())) {
            error = new BDArenaError("ArenaErrorDomain", 804);
            error.addParam("description", "Blocked by frequency capping rules");

           listener.arenaAdvConnectorClipDidFailToReceiveAd(clipContainer, error);

            return;
        }

        BDParams params = new BDParams();
        params.put("adType", "clip");
        params.put("clipContainerView", clipContainer);

        // The container only lets performAdRequestWithParams pass its target check; on a null
        // result nothing more happens here, and request errors were reported inside it through the
        // clip failure method.
        String adResultString = performAdRequestWithParams(params);

        if (adResultString != null) {
            // Parse the result string
            try {

                // The returned string was already Base64-decoded once and is decoded again here,
                // so the server's data field carries a Base64 JSON array inside Base64.
                decodedResultString = new String(BDBase64.decode(adResultString));
                adResultJSONArray = new JSONArray(decodedResultString);

                if (adResultJSONArray.length() == 0) {

                    error = new BDArenaError("ArenaErrorDomain", 801);
                    error.addParam("description", "No ad available");

                    listener.arenaAdvConnectorClipDidFailToReceiveAd(clipContainer, error);

                    return;
                }

                tagsList = new ArrayList<TreeMap<String, String>>();

                for (i = 0; i < adResultJSONArray.length(); i++) {

                    currentTagJSONObject = adResultJSONArray.getJSONObject(i);

                    // Entries need both vast_url and video_player; others are skipped, so an array
                    // with no usable entry still creates a manager, with an empty tag list.
                    if ((currentTagJSONObject.has("vast_url") == false) || (currentTagJSONObject.has("video_player") == false)) {

                        continue;
                    }

                    currentTag = new TreeMap<String, String>();
                    currentTag.put("vast_url", currentTagJSONObject.getString("vast_url"));
                    currentTag.put("video_player", currentTagJSONObject.getString("video_player"));

                    tagsList.add(currentTag);
                }

                // adContext may differ from the connector's own context; the manager also receives
                // this connector, the container and the config with its slot.
                clipManager = new BDArenaAdvClipManager(adContext, this, tagsList, clipContainer, configData);

                clipManagerArray.add(clipManager);

                clipManager.startJob();

            }
            catch (IOException ex) {

                error = new BDArenaError("ArenaErrorDomain", 500);
                error.addParam("description", "Internal Server Error");

                listener.arenaAdvConnectorClipDidFailToReceiveAd(clipContainer, error);

                return;
            }
            catch (JSONException ex) {

                error = new BDArenaError("ArenaErrorDomain", 500);
                error.addParam("description", "Internal Server Error");

                listener.arenaAdvConnectorClipDidFailToReceiveAd(clipContainer, error);

                return;
            }


        }

    }

    protected void playClipInView(RelativeLayout clipContainer) {

        boolean controllerFound = false;
        BDArenaError error;

        // Iterates over a copy so a manager can remove itself from clipManagerArray during the
        // call without breaking the loop; the first manager that accepts the container ends the
        // search, and 803 is reported when none does.
        ArrayList<BDArenaAdvClipManager> tempCopy = new ArrayList<BDArenaAdvClipManager>(clipManagerArray);

        for (BDArenaAdvClipManager manager : tempCopy) {

            if (manager.playClipInView(clipContainer)) {

                controllerFound = true;
                break;
            }

        }

        if (!controllerFound) {
            BDLogger.d(TAG, "In order to play an ad clip within a RelativeLayout, you need to call 'advRequestAdClip' first.", BDArenaSettings.isEnabledArenaAdvConsoleLog());

            error = new BDArenaError("ArenaErrorDomain", 803);
            error.addParam("description", "Cannot play ad clip because the ad request missing");

            listener.arenaAdvConnectorClipDidFailToReceiveAd(clipContainer, error);
        }

    }

    protected void skipClipInView(RelativeLayout clipContainer) {

        boolean controllerFound = false;
        BDArenaError error;

        // Same lookup as playClipInView; when no manager knows the container, 803 is reported with
        // the play message.
        ArrayList<BDArenaAdvClipManager> tempCopy = new ArrayList<BDArenaAdvClipManager>(clipManagerArray);

        for (BDArenaAdvClipManager manager : tempCopy) {

            if (manager.skipClipInView(clipContainer)) {

                controllerFound = true;
                break;
            }

        }

        if (!controllerFound) {

            BDLogger.d(TAG, "In order to play an ad clip within a RelativeLayout, you need to call 'advRequestAdClip' first.", BDArenaSettings.isEnabledArenaAdvConsoleLog());

            error = new BDArenaError("ArenaErrorDomain", 803);
            error.addParam("description", "Cannot play ad clip because the ad request missing");

            listener.arenaAdvConnectorClipDidFailToReceiveAd(clipContainer, error);
        }

    }

    protected void resizeClipInView(RelativeLayout clipContainer, int toWidth, int toHeight) {

        // Every manager is asked, with no stop at the first match and no error when none handles
        // the container.
        ArrayList<BDArenaAdvClipManager> tempCopy = new ArrayList<BDArenaAdvClipManager>(clipManagerArray);

        for (BDArenaAdvClipManager manager : tempCopy) {

            manager.resizeClipInView(clipContainer, toWidth, toHeight);
        }

    }

    protected void removeManagerFromArray(BDArenaAdvClipManager manager) {

        // Once removed, play, skip and resize no longer reach the manager.
        clipManagerArray.remove(manager);
    }

    // BDArenaAdvConnector ghost over -------------------------------------------------------------------------------------------------------------------------------------------

    @SuppressLint("NewApi")
    protected void requestGhostOverAd(Activity activity) {

        // Refuses the request below API 14 (801), while a manager already exists (805), or when
        // slot DEFAULT_GHOSTOVER is capped (804); otherwise it records the activity, registers
        // lifecycle callbacks to follow the foreground activity, fetches and parses the tag list,
        // and starts a BDArenaAdvGhostOverManager. Each failure after registration unregisters the
        // callbacks before reporting.
        BDArenaError error;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            error = new BDArenaError("ArenaErrorDomain", 801);
            error.addParam("description", "No ad available");

            listener.arenaAdvConnectorGhostOverDidFailToReceiveAd(error);

            return;
        }

        // A non-null manager means an earlier ad is pending or showing; clearGhostOverManager must
        // run before another request is accepted.
        if (ghostOverManager != null) {

            error = new BDArenaError("ArenaErrorDomain", 805);
            error.addParam("description", "Ad is ready to play or is already on screen");

            listener.arenaAdvConnectorGhostOverDidFailToReceiveAd(error);

            return;
        }

        BDArenaAdClipConfigData configData = new BDArenaAdClipConfigData();
        configData.setFrequencyCapSlotIdentifier("DEFAULT_GHOSTOVER");

        if (!BDArenaFrequencyCapManager.canDisplayAdForItem(context, configData.getFrequencyCapSlotIdentifier())) {
            error = new BDArenaError("ArenaErrorDomain", 804);
            error.addParam("description", "Blocked by frequency capping rules");

            listener.arenaAdvConnectorGhostOverDidFailToReceiveAd(error);

            return;
        }

        ghostOverActivity = activity;

        // Register the lifecycle listener passing the start Activity
        activityListener = new ActivityLifecycleListener(ghostOverActivity);
        // Registration comes before the network request so activity changes during the request are
        // already tracked.
        activityListener.startActivity.getApplication().registerActivityLifecycleCallbacks(activityListener);

        BDParams params = new BDParams();
        params.put("adType", "ghostover");

        String adResultString = performAdRequestWithParams(params);

        // Ghost-over errors inside performAdRequestWithParams produce no callback there, so this
        // method reports 801 itself for any null result.
        if (adResultString == null) {
            if (activityListener != null) {
                activityListener.startActivity.getApplication().unregisterActivityLifecycleCallbacks(activityListener);
                activityListener = null;
            }

            error = new BDArenaError("ArenaErrorDomain", 801);
            error.addParam("description", "No ad available");

            listener.arenaAdvConnectorGhostOverDidFailToReceiveAd(error);

            return;
        }

        String decodedResultString;
        JSONArray adResultJSONArray;

        // Parse the result string
        try {

            // Decoded a second time like the clip payload; here only vast_url is required in each
            // entry.
            decodedResultString = new String(BDBase64.decode(adResultString));
            adResultJSONArray = new JSONArray(decodedResultString);

            if (adResultJSONArray.length() == 0) {
                if (activityListener != null) {
                    activityListener.startActivity.getApplication().unregisterActivityLifecycleCallbacks(activityListener);
                    activityListener = null;
                }

                error = new BDArenaError("ArenaErrorDomain", 801);
                error.addParam("description", "No ad available");

                listener.arenaAdvConnectorGhostOverDidFailToReceiveAd(error);

                return;
            }

            int i;

            JSONObject currentTagJSONObject;
            TreeMap<String, String> currentTag;
            ArrayList<TreeMap<String, String>> tagsList = new ArrayList<TreeMap<String, String>>();

            for (i = 0; i < adResultJSONArray.length(); i++) {

                currentTagJSONObject = adResultJSONArray.getJSONObject(i);

                if (currentTagJSONObject.has("vast_url") == false) {

                    continue;
                }

                currentTag = new TreeMap<String, String>();
                currentTag.put("vast_url", currentTagJSONObject.getString("vast_url"));

                tagsList.add(currentTag);
            }

            // The manager gets the connector's context rather than the activity, plus the slot
            // name for its frequency cap.
            ghostOverManager = new BDArenaAdvGhostOverManager(context, this, configData.getFrequencyCapSlotIdentifier());

            ghostOverManager.setTagList(tagsList);

            ghostOverManager.startJob();

        }
        catch (IOException ex) {
            if (activityListener != null) {
                activityListener.startActivity.getApplication().unregisterActivityLifecycleCallbacks(activityListener);
                activityListener = null;
            }

            error = new BDArenaError("ArenaErrorDomain", 500);
            error.addParam("description", "Internal Server Error");

            listener.arenaAdvConnectorGhostOverDidFailToReceiveAd(error);

            return;
        }
        catch (JSONException ex) {
            if (activityListener != null) {
                activityListener.startActivity.getApplication().unregisterActivityLifecycleCallbacks(activityListener);
                activityListener = null;
            }

            error = new BDArenaError("ArenaErrorDomain", 500);
            error.addParam("description", "Internal Server Error");

            listener.arenaAdvConnectorGhostOverDidFailToReceiveAd(error);

            return;
        }

    }

    /**
     * Returns the manager's playAd result; without a manager it unregisters the lifecycle
     * callbacks, reports 801 with a details entry and returns false.
     */
    @SuppressLint("NewApi")
    protected boolean playGhostOverAd() {

        boolean result = false;

        BDArenaError error;

        if (ghostOverManager != null) {

            result = ghostOverManager.playAd();
        }
        else {

            if (activityListener != null) {
                activityListener.startActivity.getApplication().unregisterActivityLifecycleCallbacks(activityListener);
                activityListener = null;
            }

            error = new BDArenaError("ArenaErrorDomain", 801);
            error.addParam("description", "No ad available");
            error.addParam("details", "Before calling play, you need to perform an ad request");

            listener.arenaAdvConnectorGhostOverDidFailToReceiveAd(error);

        }

        return result;

    }

    @SuppressLint("NewApi")
    protected void clearGhostOverManager() {

        // Unregisters the callbacks and drops the manager, which lets requestGhostOverAd accept
        // new requests again.
        if (activityListener != null) {
            activityListener.startActivity.getApplication().unregisterActivityLifecycleCallbacks(activityListener);
            activityListener = null;
        }

        ghostOverManager = null;

    }

    /**
     * Null between an activity pause and the next resume while the lifecycle callbacks are
     * registered.
     */
    protected Activity getGhostOverActivity() {

        return ghostOverActivity;

    }

    // Activity lifecycle listener ------------------------------------------------------------------------------------------------------
    @SuppressLint("NewApi")
    private class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

        /**
         * Kept so the same Application can be used later to unregister these callbacks.
         */
        public Activity startActivity;

        public ActivityLifecycleListener(Activity startActivity) {
            this.startActivity = startActivity;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Clearing on pause means no activity is offered for the ghost-over ad while the app
            // is between screens or in the background.
            BDArenaGhostOver.log(TAG, "Activity paused: " + activity.getLocalClassName());

            ghostOverActivity = null;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            BDArenaGhostOver.log(TAG, "Activity resumed: " + activity.getLocalClassName());

            // Every resumed activity in the application becomes the target, not only the one the
            // request started from.
            ghostOverActivity = activity;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

    }

}
