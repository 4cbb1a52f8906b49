package com.calrolin.bdarenaconnector.ghostover.player;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.calrolin.bdarenaconnector.ghostover.BDArenaGhostOver;
import com.calrolin.bdarenaconnector.ghostover.data.BDArenaGhostOverCallToAction;
import com.calrolin.bdarenaconnector.ghostover.data.BDArenaGhostOverClipData;
import com.calrolin.bdarenaconnector.ghostover.manager.BDArenaGhostOverParser;
import com.calrolin.bdarenaconnector.utils.BDUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BDArenaGhostOverPlayer
 *
 * This class implements a player for ads encoded with the .ghostover
 * data format, drawn as a transparent overlay on top of the current activity.
 * 
 * A clip can be provided for portrait and/or landscape orientation through
 * the GOMap data passed to `setupPlayer`. The clip matching the current
 * surface orientation is drawn.
 * 
 * Call `setupPlayer`, wait for the callback `playerSetupDidSucceed`
 * and then invoke `play()`. Use `stop()` to stop playback.
 * 
 * Every ad, upon playback, notifies the following through the
 * `BDArenaGhostOverPlayerListener` interface:
 *  - Video start
 *  - Video at 25% completion (only once)
 *  - Video at 50% completion (only once)
 *  - Video at 75% completion (only once)
 *  - Video at 100% completion (only once)
 *  - Break before the ad finishes playing
 *  - Current playback time
 *  - Mute state changes
 *  - Tapping on a call to action
 */
@SuppressLint("NewApi")
public class BDArenaGhostOverPlayer extends SurfaceView {

	// Constants
    private static final String TAG = "ArenaGOPlayer";
	
	// Local variables
	private Activity activity;
	/**
	 * Set by surfaceChanged. Until it is non-null, onDraw only clears the canvas and never
	 * advances a frame.
	 */
	private Rect surfaceRect;
	/**
	 * Spans the full surface width. Its height is scaled to keep the clip's aspect ratio, and it
	 * is centred vertically, so it can extend above and below the surface.
	 */
	private Rect bitmapDrawRect;
	private Rect muteButtonRect;
	private BDArenaGhostOverPlayerListener listener;
	private RenderThread renderThread;
	private BDArenaGhostOverClipData portraitClipData;
	private BDArenaGhostOverClipData landscapeClipData;
	/**
	 * Points at portraitClipData or landscapeClipData, depending on the surface orientation. It is
	 * null when the current orientation has no clip.
	 */
	private BDArenaGhostOverClipData currentClipData;
	/**
	 * Both audio players run together. Only the one matching the orientation gets non-zero volume.
	 */
	private MediaPlayer portraitAudioPlayer;
	private MediaPlayer landscapeAudioPlayer;
	/**
	 * Aliases portraitButtons or landscapeButtons; it is never a separate list.
	 */
	private ArrayList<CallToActionButton> currentButtons;
	private ArrayList<CallToActionButton> portraitButtons;
	private ArrayList<CallToActionButton> landscapeButtons;
	private Handler mainHandler;
	private Timer orientationTimeoutPauseTimer;
	private Timer breakTimeoutPauseTimer;
	private ActivityLifecycleListener activityListener;
	private Bitmap muteBitmap;
	private Bitmap unmuteBitmap;
	private int totalFrameCount = 0;
	/**
	 * Starts at -1 so the first increment in onDraw yields frame 0. It is shared by both
	 * orientations, so a rotation keeps the same position.
	 */
	private int currentFrameIndex = -1;
	/**
	 * Volatile so a change made on one thread is seen by the thread that draws frames.
	 */
	private volatile boolean isPaused;
	private boolean isMuted;
	private boolean allowShowMuteButton;
	private boolean pauseOnUnsupportedRotation;
	private int pauseOnUnsupportedRotationSecTimeout;
	private boolean appInteractionEnabled;
	/**
	 * Each milestone flag makes its callback fire at most once per setupPlayer call.
	 */
	private boolean startReached;
	private boolean firstQuartileReached;
	private boolean midPointReached;
	private boolean thirdQuartileReached;
	private boolean completionReached;
	/**
	 * Set by the setup worker when parsing succeeds. Until then an activity resume does not create
	 * the surface.
	 */
	private boolean playerParsed;
	/**
	 * Set on the first surfaceCreated only. It gates play(), and later surface creations resume
	 * instead of reporting setup again.
	 */
	private boolean playerIsReady;
	/**
	 * Keeps addView and removeView paired, so the view is added to a window at most once at a
	 * time.
	 */
	private boolean alreadyAddedOnWindow;


    /**
	 * Constructor for the ghost over player. Registers activity lifecycle hooks.
	 */
	public BDArenaGhostOverPlayer(Activity ctx, BDArenaGhostOverPlayerListener listener) {
		// The activity is replaced by whichever activity resumes next, so window operations always
		// target the current activity.
		super(ctx);
		this.activity = ctx;
		this.listener = listener;
		this.playerParsed = false;
		this.playerIsReady = false;
		this.isPaused = true;
		this.alreadyAddedOnWindow = false;
		
		// Button handling and mute button
		this.portraitButtons = new ArrayList<CallToActionButton>();
		this.landscapeButtons = new ArrayList<CallToActionButton>();
		
		// Init mute button
		int muteResID = getResources().getIdentifier("ghostover_mute_button", "drawable", ctx.getPackageName());
		this.muteBitmap = BitmapFactory.decodeResource(getResources(), muteResID);
		int unmuteResID = getResources().getIdentifier("ghostover_unmute_button", "drawable", ctx.getPackageName());
    	this.unmuteBitmap = BitmapFactory.decodeResource(getResources(), unmuteResID);
    	
    	// Setup main handler
    	this.mainHandler = new Handler(Looper.getMainLooper());
    	
    	// Activity lifecycle hooks
    	this.activityListener = new ActivityLifecycleListener();
    	// The callbacks are registered on the Application, which keeps this player referenced
    	// until stop() unregisters them.
    	this.activity.getApplication().registerActivityLifecycleCallbacks(activityListener);
	}
	

	/**
	 * The setupPlayer method will parse the attached ghostover files to fetch metadata and data about the clip.
	 * Parsing runs on a background thread; the listener is notified of success or failure.
	 * 
	 * @param gomapData the GOMap data structure loaded from JSON
	 */
	public void setupPlayer(JSONObject gomapData) {
		// Reset initial state
		this.isMuted = gomapData.optBoolean("is_initially_muted", false);
		this.allowShowMuteButton = gomapData.optBoolean("show_mute_button", true);
		this.pauseOnUnsupportedRotation = gomapData.optBoolean("pause_on_unsupported_rotation", false);
		// A timeout of 0 makes the unsupported-orientation timer fire immediately after the pause.
		this.pauseOnUnsupportedRotationSecTimeout = gomapData.optInt("pause_on_unsupported_rotation_timeout_in_secs", 0);
		this.appInteractionEnabled = gomapData.optBoolean("app_interaction_enabled", true);
		// The milestones are reset so a new setup reports start and quartiles again.
		this.startReached = false;
		this.firstQuartileReached = false;
		this.midPointReached = false;
		this.thirdQuartileReached = false;
		this.completionReached = false;
		// And the clip starts again from its first frame.
		this.currentFrameIndex = -1;
		
		// Start background setup thread - yields when ready
		final Thread setupWorkerThread = new Thread(new SetupWorker(gomapData));
		setupWorkerThread.start();
	}

    
    /**
	 * Play the media clip provided by the ghostover data source
	 * previously provided via `setupPlayer`.
	 * 
	 * @return TRUE if playback started, FALSE if the player is not ready or already playing
	 */
	public boolean play() {
		// Returns false until surfaceCreated has set playerIsReady, even if parsing already
		// succeeded, and while a render thread runs, so that a second play starts no second one.
		boolean result = false;
		if (playerIsReady && renderThread == null) {
		    // Mark as resume
		    isPaused = false;

			// Create and start our render thread
	        int fps = (portraitClipData != null) ? portraitClipData.getFps() : landscapeClipData.getFps();
		    renderThread = new RenderThread(this, fps);
	        renderThread.setRunning(true);
	        renderThread.start();

	        // Play any audio
	        if (portraitAudioPlayer != null) {
	        	portraitAudioPlayer.start();	
	        }
	        if (landscapeAudioPlayer != null) {
	        	landscapeAudioPlayer.start();	
	        }
	        
	        // Update the window flags so the overlay receives touches
	        mainHandler.post(new Runnable() {				
				@Override
				public void run() {
					if (activity != null) {
						// Runs on the main thread because the activity's window must be updated
						// there. Failures, such as the view not being attached, are ignored.
						try {
					        WindowManager.LayoutParams lParams = (WindowManager.LayoutParams)getLayoutParams();
			            	lParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			            	
			            	WindowManager windowManager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
			            	windowManager.updateViewLayout(BDArenaGhostOverPlayer.this, lParams);
		        		}
		        		catch (Exception e) {}
					}
				}
			});	
	        
	        // Success, set a return value
	        result = true;
		}
		return result;
	}
    
    
    /**
	 * Stop the player if it is running, and release resources.
	 */
	public void stop() {
		// Remove activity lifecycle hooks
		if (activityListener != null && activity != null) {
			activity.getApplication().unregisterActivityLifecycleCallbacks(activityListener);
			activityListener = null;
		}

		// Releasing audio and removing the view happen once setup has parsed the clips, whether or
		// not play() created a render thread. Before that, stop() only unregisters the hooks.
		if (renderThread != null || playerParsed) {
			if (renderThread != null) renderThread.setRunning(false);
            renderThread = null;
            // Released players cannot be restarted; a new setupPlayer is needed.
            // IllegalStateException from an already released player is ignored.
            try {
	            if (portraitAudioPlayer != null) {
	            	portraitAudioPlayer.release();
	            }
	            if (landscapeAudioPlayer != null) {
	            	landscapeAudioPlayer.release();
	            }
            }
            catch (IllegalStateException ise) {}
            
            // The flag is cleared at once so a repeated stop or an activity pause does not try a
            // second removal. The removal itself is posted to the main thread.
            if (alreadyAddedOnWindow) {
	            alreadyAddedOnWindow = false;
	            
	            // Remove drawing surface from window
	            mainHandler.post(new Runnable() {				
					@Override
					public void run() {
						if (activity != null) {
							try {
					        	WindowManager windowManager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
				            	windowManager.removeView(BDArenaGhostOverPlayer.this);
			        		}
			        		catch (Exception e) {}
						}
					}
				});	
            }
		}
	}
	
	
	/**
	 * Softly pause playback 
	 */
	private void pause() {
		// Has no effect before play(). Setting isPaused stops onDraw from advancing frames while
		// the audio is paused, keeping both aligned.
		if (renderThread != null) {
			if (portraitAudioPlayer != null && portraitAudioPlayer.isPlaying()) {
	        	portraitAudioPlayer.pause();	
	        }
	        if (landscapeAudioPlayer != null && landscapeAudioPlayer.isPlaying()) {
	        	landscapeAudioPlayer.pause();	
	        }
	        
			// Mark as paused
			isPaused = true;
		}
	}
	
	
	/**
	 * Soft resume if playing
	 */
	private void resume() {
		// Has no effect before play(). isPaused is cleared last, after the audio restarts and the
		// flag update is posted.
		if (renderThread != null) {
			if (portraitAudioPlayer != null && !portraitAudioPlayer.isPlaying()) {
	        	portraitAudioPlayer.start();	
	        }
	        if (landscapeAudioPlayer != null && !landscapeAudioPlayer.isPlaying()) {
	        	landscapeAudioPlayer.start();	
	        }
	        
	        // Update the window flags so the overlay receives touches
	        mainHandler.post(new Runnable() {				
				@Override
				public void run() {
					if (activity != null) {
						try {
					        WindowManager.LayoutParams lParams = (WindowManager.LayoutParams)getLayoutParams();
			            	lParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			            	
			            	WindowManager windowManager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
			            	windowManager.updateViewLayout(BDArenaGhostOverPlayer.this, lParams);
		        		}
		        		catch (Exception e) {}
					}
				}
			});	
	        
		    // Mark as resume
		    isPaused = false;
		}
	}
	
	
	/**
	 * Start unsupported orientation pause timer
	 */
	private void startPauseTimerOnUnsupportedOrientation() {
		// Start timer
		BDArenaGhostOver.log(TAG, "Pause on unsupported orientation, timeout: " + pauseOnUnsupportedRotationSecTimeout);
		// Any pending timer is cancelled so only one timeout is ever scheduled.
		stopPauseTimerOnUnsupportedOrientation();
		this.orientationTimeoutPauseTimer = new Timer();
		// Seconds to milliseconds, for example 3 becomes 3000.
		this.orientationTimeoutPauseTimer.schedule(new PauseTimeoutTask(), pauseOnUnsupportedRotationSecTimeout * 1000);
	}
	

	/**
	 * Stop unsupported orientation timer
	 */
	private void stopPauseTimerOnUnsupportedOrientation() {
		if (orientationTimeoutPauseTimer != null) {
			orientationTimeoutPauseTimer.cancel();
			orientationTimeoutPauseTimer = null;
		}
	}
	
	
	/**
	 * Start break timer on activity pause
	 */
	private void startBreakTimerOnActivityPause() {
		// Start timer
		int pauseTime = 5;
		// A fixed 5 second grace period, scheduled as 5000 ms. If no activity resumes within it,
		// playback breaks.
		BDArenaGhostOver.log(TAG, "Pause on activity pause, timeout: " + pauseTime);
		stopBreakTimerOnActivityPause();
		this.breakTimeoutPauseTimer = new Timer();
		this.breakTimeoutPauseTimer.schedule(new BreakTimeoutTask(), pauseTime * 1000);
	}
	

	/**
	 * Stop break timer
	 */
	private void stopBreakTimerOnActivityPause() {
		if (breakTimeoutPauseTimer != null) {
			breakTimeoutPauseTimer.cancel();
			breakTimeoutPauseTimer = null;
		}
	}
	
	
	/**
     * Initialize drawing surface
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void initializeSurface() {
    	BDArenaGhostOver.log(TAG, "Initializing surface");
    	// A finishing activity's window is not used. Playback is reported as broken at the current
    	// time and stopped.
    	if (activity.isFinishing()) {
        	long currentPlaybackTime = 0;
        	// Without clip data the reported break time is 0.
        	if (currentClipData != null) {
        		currentPlaybackTime = this.convertFrameIndexToTime(currentClipData, currentFrameIndex);
			}
			if (listener != null) {
        		listener.playerDidBreak(currentPlaybackTime);
        	}
        	BDArenaGhostOver.log(TAG, "Stopping because activity finishing");
        	stop();
        }
        else {
        	WindowManager windowManager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
        	
            // A full-screen, transparent window layered over the activity.
            final WindowManager.LayoutParams windowLayoutParams = new WindowManager.LayoutParams();
            windowLayoutParams.format = PixelFormat.TRANSPARENT;
            windowLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            windowLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            // Not touchable until playback starts
            windowLayoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            windowLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            	// The host's system UI visibility is copied so adding the overlay keeps the same
            	// system bar state.
            	windowLayoutParams.systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
            }
            try {
	        	// Possibly this can be false as this flow is being triggered twice (during ad init and when activity resumes)
            	if (!alreadyAddedOnWindow) {
            		BDArenaGhostOver.log(TAG, "Surface added to window");
	            	windowManager.addView(this, windowLayoutParams);
	            	alreadyAddedOnWindow = true;
            	}
        	}
        	catch (Exception ignored) {
        		BDArenaGhostOver.log(TAG, "Surface not added to window because: " + ignored.getLocalizedMessage());
        	}
            
        	// Assign a special surface holder to the surface
            this.setZOrderOnTop(true);
            SurfaceHolder holder = getHolder();
            holder.setFormat(PixelFormat.TRANSPARENT);
        	
        	// Add surface callback if needed (i.e. not already registered)
        	if (this.surfaceCallback == null) {
        		// Registered once only. The surface can be initialised on every activity resume,
        		// and a second registration would duplicate callbacks.
        		this.surfaceCallback = new SurfaceCallback();
        		holder.addCallback(this.surfaceCallback);	
        	}
        }
	}
    
    
    /**
     * Draw next frame
     * 
     * Updates the frame and the video status.
     */
    @Override
    protected void onDraw(Canvas canvas) {
    	if (canvas != null) {
	    	// Clear canvas always
    		BDArenaGhostOver.log(TAG, "Surface cleared");
        	// Cleared on every call, so no stale frame stays visible when a frame file is missing
        	// or playback is paused. Each unpaused call advances exactly one frame, so playback
        	// speed follows the draw rate.
        	canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
	    	
	    	// Play only after background draw and when not paused
	    	if (surfaceRect != null && (portraitClipData != null || landscapeClipData != null) && !isPaused) {
		    	// Increment current frame
		    	currentFrameIndex++;
		    	
		    	// Report current playback time
		    	long currentPlaybackTime = this.convertFrameIndexToTime(currentClipData, currentFrameIndex);  
		    	
		    	// Send start of ad if not already signaled
		    	if (!startReached) {
		    		startReached = true;
		    		if (listener != null) {
		        		listener.playerDidStartPlaybackAd((long)currentClipData.getDuration());
		        	}
		    	}
		    	
		    	// Report first quartile reached
		    	if (!firstQuartileReached && currentPlaybackTime >= currentClipData.getDuration() / 4) {
		    		// The thresholds are checked independently within one call. If one frame step
		    		// crosses several of them, all fire in order on that call.
		    		firstQuartileReached = true;
		    		if (listener != null) {
		        		listener.playerDidReachFirstQuartile(currentPlaybackTime);
		        	}
		    	}
		    	
		    	// Report mid point reached
		    	if (!midPointReached && currentPlaybackTime >= currentClipData.getDuration() / 2) {
		    		midPointReached = true;
		    		if (listener != null) {
		        		listener.playerDidReachMidPoint(currentPlaybackTime);
		        	}
		    	}
		    	
		    	// Report third quartile reached
		    	if (!thirdQuartileReached && currentPlaybackTime >= currentClipData.getDuration() * 3 / 4) {
		    		thirdQuartileReached = true;
		    		if (listener != null) {
		        		listener.playerDidReachThirdQuartile(currentPlaybackTime);
		        	}
		    	}
		    	
		    	// Mark as complete and close
		    	if (!completionReached && currentPlaybackTime >= currentClipData.getDuration()) {
		    		// On the completion call stop() runs and no frame is drawn.
		    		completionReached = true;
		    		if (listener != null) {
		        		listener.playerDidReachCompletion(currentPlaybackTime);
		        	}
		    		
		    		// Stop playback
		    		stop();
		    	}
		    	else {
		    		if (listener != null) {
		        		listener.playerDidUpdateAdPlaybackTime(currentPlaybackTime, (long)currentClipData.getDuration());
		        	}
		    		
			    	// Draw the frame scaled to match the size in pixels of the display
			    	if (currentClipData != null) {
				    	// Each frame is decoded from its own file, named "<media file
				    	// name>_frame_<index>.png".
				    	String bmpFile = BDArenaGhostOver.getMediaDirectoryPath(getContext()) + "/" + currentClipData.getMediaFileName() + 
				    		"_frame_" + currentFrameIndex + ".png";
				        // A missing or undecodable file gives null. That frame is skipped but the
				        // time still advances.
				        Bitmap bmp = BitmapFactory.decodeFile(bmpFile);
				        if (bmp != null) {
				        	// The whole bitmap is scaled into bitmapDrawRect.
				        	canvas.drawBitmap(bmp, null, bitmapDrawRect, null);
				        	
				        	// Draw mute button if necessary
				        	if (allowShowMuteButton) {
					        	// The mute button is drawn only on calls where a frame was
					        	// decoded.
					        	if (!isMuted) {
				        			// Show the mute button when unmuted
				        			canvas.drawBitmap(muteBitmap, null, muteButtonRect, null);
					        	}
					        	else {
					        		// Show unmute button
					        		canvas.drawBitmap(unmuteBitmap, null, muteButtonRect, null);
					        	}
				        	}
				        }
			    	}
		    	}
	    	}
    	}
    }
    
    
    /**
     * Receive a touch event, route it to the correct view for interaction.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	// Buttons are checked only on ACTION_UP. Other actions are either forwarded to the
    	// activity or consumed.
    	boolean shouldConsume = true;

        // Any button pressed?
        if(ev.getAction() == MotionEvent.ACTION_UP) {
        	// The mute button is checked before the call-to-action buttons, so a tap on both
        	// counts as mute.
        	if (allowShowMuteButton && muteButtonRect != null && muteButtonRect.contains((int)ev.getX(), (int)ev.getY())) {
        		// Mute button pressed
				BDArenaGhostOver.log(TAG, "Mute pressed");
        		isMuted = !isMuted;
        		try {
	        		// Muting silences both tracks. Unmuting restores only the track of the current
	        		// orientation, and the other stays silent.
	        		if (isMuted) {
		        		if (portraitAudioPlayer != null) {
		        			portraitAudioPlayer.setVolume(0.0f, 0.0f);
		        		}
		        		if (landscapeAudioPlayer != null) {
		        			landscapeAudioPlayer.setVolume(0.0f, 0.0f);
		        		}
		        	}
		        	else {
		        		// Reference comparison; null equals null when neither orientation clip is
		        		// shown.
		        		if (currentClipData == portraitClipData) {
		        			if (portraitAudioPlayer != null) {
			        			portraitAudioPlayer.setVolume(1.0f, 1.0f);
			        		}
		        		}
		        		else if (landscapeAudioPlayer != null) {
		        			landscapeAudioPlayer.setVolume(1.0f, 1.0f);
		        		}
		        	}
        		}
	        	catch (IllegalStateException ise) {}
        		if (listener != null) {
	        		listener.playerDidChangeMuteState(isMuted);
	        	}
        		return shouldConsume;
        	}
        	else if (currentButtons != null) {
        		// Check if any button is pressed and route the call to the listener
            	for (CallToActionButton btn : currentButtons) {
            		// A button is active only within its frame range, inclusive at both ends. Hits
            		// are tested in surface pixels against drawRect.
            		if (currentFrameIndex >= btn.getStartFrame() && currentFrameIndex <= btn.getEndFrame() && 
            			btn.getDrawRect().contains((int)ev.getX(), (int)ev.getY())) {
            			BDArenaGhostOver.log(TAG, "Action pressed: " + btn.getActionID());
            			if (listener != null) {
                    		listener.playerDidTapCallToAction(btn.getActionID());
            			}
            			return shouldConsume;
            		}
            	}
        	}
        }
        
    	// No button pressed: forward the event to the activity when allowed
        if (appInteractionEnabled) {
        	// When app interaction is disabled, every non-button event is consumed by the overlay
        	// and never reaches the activity.
        	BDArenaGhostOver.log(TAG, "Touch event to Activity");
        	activity.dispatchTouchEvent(ev);
        	shouldConsume = false;
        }
        
        return shouldConsume;
    }
    
    
    /**
     * Utility method to convert time to the nearest possible frame index
     */
    private int convertTimeToFrameIndex(final BDArenaGhostOverClipData clipData, final double timeInSec) {
    	// The result is truncated toward zero. Example: duration 15 with 450 frames at time 2.5
    	// gives (2.5*450)/15 = 75.
    	final float totalTime = clipData.getDuration();
    	final int totalFrames = clipData.getNumberOfFrames();
    	return (int)((timeInSec * totalFrames) / totalTime);
    }
    
    
    /**
     * Utility method to convert frame index to time
     */
    private long convertFrameIndexToTime(final BDArenaGhostOverClipData clipData, final int frameIndex) {
    	// Returns time in the same unit as getDuration(), truncated.
    	final float totalTime = clipData.getDuration();
    	final int totalFrames = clipData.getNumberOfFrames();
    	// Example: frame 225 of 450 with duration 15 gives 7 (7.5 truncated). Frame -1, before the
    	// first draw, gives -0.033, which truncates to 0.
    	return (long)((frameIndex * totalTime) / totalFrames);
    }
	
	
	/**
	 * Handle surface callbacks
	 */
	private SurfaceCallback surfaceCallback = null;
	/**
	 * A new surface is created each time the view is added to a window, so surfaceCreated runs on
	 * setup and again after every activity resume.
	 */
	private class SurfaceCallback implements SurfaceHolder.Callback {

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			BDArenaGhostOver.log(TAG, "surface destroyed");
		}

		@SuppressLint("WrongCall")
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			BDArenaGhostOver.log(TAG, "Player surface created");
			// Only the first creation reports setup success. Later creations follow an activity
			// resume and continue playback.
			if (!playerIsReady) {
				// Mark player as ready
				playerIsReady = true;

				// Now prepare for drawing
		        Canvas c = null;
		        try {
		            // lockCanvas can return null; onDraw ignores a null canvas.
		            c = getHolder().lockCanvas();
		            synchronized (getHolder()) {
		                // isPaused is still true here, so this draw only clears the surface to
		                // transparent.
		                onDraw(c);
		            }
		        } catch (Exception e) {} finally {
		            if (c != null) {
		                try {
		                    getHolder().unlockCanvasAndPost(c);
		                }
		                catch (Exception e) {}
		            }
		        }
		        
		        // Send ready message to listener
		        if (listener != null) {
		        	// Reported only after the surface exists, which is why play() must wait for
		        	// this callback.
		        	listener.playerSetupDidSucceed();
		        }
			}
			else {
				// Surface recreated after a pause: resume playback
				resume();
			}
		}

		
		/**
		 * Called when the surface is resized (at creation or when orientation changes)
		 */
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			// Update the surface rectangle
			surfaceRect = new Rect(0,0,width,height);
			
			// Resume, pause or change current static orientation
			BDArenaGhostOver.log(TAG, "Surface created");
			// A square surface counts as landscape.
			if (height > width) {
				currentClipData = portraitClipData;
				currentButtons = portraitButtons;
				try {
					// While muted, the volumes are left alone so both tracks stay silent.
					if (!isMuted) {
						if (portraitAudioPlayer != null) {
				        	portraitAudioPlayer.setVolume(1.0f, 1.0f);	
				        }
				        if (landscapeAudioPlayer != null) {
				        	landscapeAudioPlayer.setVolume(0.0f, 0.0f);	
				        }
					}
				}
				catch (IllegalStateException ise) {}
				
				// The orientation has no clip. It pauses only when the option is set; otherwise
				// nothing is paused.
				if (portraitClipData == null) {
					if (pauseOnUnsupportedRotation) {
						// Pause and start timer
						pause();
						startPauseTimerOnUnsupportedOrientation();
					}
				}
				else {
					// Resume playback
					resume();
					
					// Stop any pause timer
					stopPauseTimerOnUnsupportedOrientation();
				}
			}
			else {
				currentClipData = landscapeClipData;
				currentButtons = landscapeButtons;
				try {
					if (!isMuted) {
				        if (portraitAudioPlayer != null) {
				        	portraitAudioPlayer.setVolume(0.0f, 0.0f);	
				        }
				        if (landscapeAudioPlayer != null) {
				        	landscapeAudioPlayer.setVolume(1.0f, 1.0f);	
				        }
					}
				}
				catch (IllegalStateException ise) {}
				
				if (landscapeClipData == null) {
					if (pauseOnUnsupportedRotation) {
						// Pause and start timer
						pause();
						startPauseTimerOnUnsupportedOrientation();
					}
				}
				else {
					// Resume playback
					resume();
					
					// Stop any pause timer
					stopPauseTimerOnUnsupportedOrientation();
				}
			}
			
			// Scale from the frame size of the clip to the canvas size
			int canvasW = surfaceRect.width();
			int canvasH = surfaceRect.height();

			// Update draw rectangle and button bounds only with clip data available
			if (currentClipData != null) {
				int actualFrameW = currentClipData.getFrameWidth();
				int actualFrameH = currentClipData.getFrameHeight();
				// Example: a 720x1280 frame on a 1080x2340 surface gives fitH 1920 and
				// deltaOriginY 210, centring the frame.
				int fitH = (int)Math.ceil(actualFrameH * canvasW/ actualFrameW);
	            int deltaOriginY = -(fitH - canvasH) / 2;
	            bitmapDrawRect = new Rect(0, deltaOriginY, canvasW, deltaOriginY + fitH);
	            
	            // Update button rectangles
	            for (CallToActionButton btn : currentButtons) {
	            	// Scaled and placed as the frame is drawn: X by surface width over frame width, Y
	            	// by fitH over frame height and moved by deltaOriginY. Example: left 100 in a
	            	// 720-wide frame on a 1080-wide surface becomes 150.
	            	int actualButtonL = (int)Math.ceil(btn.getButtonRect().left * canvasW / actualFrameW);
	            	int actualButtonT = deltaOriginY + (int)Math.ceil(btn.getButtonRect().top * fitH / actualFrameH);
	            	int actualButtonR = (int)Math.ceil(btn.getButtonRect().right * canvasW / actualFrameW);
	            	int actualButtonB = deltaOriginY + (int)Math.ceil(btn.getButtonRect().bottom * fitH / actualFrameH);
	            	btn.setDrawRect(new Rect(actualButtonL, actualButtonT, actualButtonR, actualButtonB));
	            }
			}
			
			// Update mute button bounds
			if (allowShowMuteButton) {
				// A 30dp square placed 10dp from the left and bottom edges.
				int muteDimension = (int)BDUtils.convertDpToPixel(30, getContext());
				int muteMargin = (int)BDUtils.convertDpToPixel(10, getContext());
				muteButtonRect = new Rect(muteMargin, surfaceRect.height() - muteDimension - muteMargin,
	            		muteMargin + muteDimension, surfaceRect.height() - muteMargin);
			}
		}
	}
	
	
	/**
     * Handle application pauses to check if the ghostover video should continue playing or not
     */
	private class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

		@Override
		public void onActivityCreated (Activity activity, Bundle savedInstanceState) {}
	
	
		@Override
		public void onActivityResumed(Activity activity) {
			// The player follows whichever activity resumes and adds itself to that activity's
			// window.
			BDArenaGhostOver.log(TAG, "Activity resumed: " + activity.getLocalClassName());
			// Associate new activity with player
			BDArenaGhostOverPlayer.this.activity = activity;
			
			// Stop break timeout timer
			BDArenaGhostOverPlayer.this.stopBreakTimerOnActivityPause();
			
			// Before parsing finishes there is nothing to show. The setup worker initialises the
			// surface itself once done.
			if (BDArenaGhostOverPlayer.this.playerParsed) {				
				// Setup the surface - player will continue when surface is ready
				BDArenaGhostOverPlayer.this.initializeSurface();
			}
		}
	
	
		@Override
		public void onActivityPaused(Activity activity) {
			BDArenaGhostOver.log(TAG, "Activity paused: " + activity.getLocalClassName());
			// Pause the player starting a time-out timer that will abort playback
			BDArenaGhostOverPlayer.this.pause();
			BDArenaGhostOverPlayer.this.startBreakTimerOnActivityPause();

	        // Removed directly, since lifecycle callbacks already run on the main thread.
	        if (alreadyAddedOnWindow) {
	            // Remove drawing surface from window
			    try {
		            WindowManager windowManager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
	            	windowManager.removeView(BDArenaGhostOverPlayer.this);
			    }
			    catch (Exception e) {}
			    // Cleared even when removeView failed, so a resume adds the view again.
			    alreadyAddedOnWindow = false;
	        }
		}
	
	
		@Override
		public void onActivityStopped(Activity activity) {}
	
	
		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
	
	
		@Override
		public void onActivityStarted(Activity activity) {}
	
	
		@Override
		public void onActivityDestroyed(Activity activity) {}
	}
	
	
	/**
	 * Break due to timer expire
	 */
	private class BreakTimeoutTask extends TimerTask {
		@Override
		public void run() {
			// The timer fires on its own thread. The work is posted so stop() and the listener run
			// on the main thread.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					breakTimeoutPauseTimer = null;
					// Does nothing if playback was already stopped or never started.
					if (renderThread != null) {
						// Without clip data for the current orientation the reported break time is 0.
						long currentPlaybackTime = (currentClipData != null) ? BDArenaGhostOverPlayer.this.convertFrameIndexToTime(currentClipData, currentFrameIndex) : 0;
						if (listener != null) {
			        		listener.playerDidBreak(currentPlaybackTime);
			        	}
			        	BDArenaGhostOverPlayer.this.stop();
					}
				}	
			});
		}
	}
	
	
	/**
	 * Unsupported orientation timeout
	 */
	private class PauseTimeoutTask extends TimerTask {
		@Override
		public void run() {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					orientationTimeoutPauseTimer = null;
					// Only notifies the listener; playback is left paused, not stopped.
					if (listener != null) {
						listener.playerPauseOnUnsupportedOrientationTimedOut(pauseOnUnsupportedRotationSecTimeout);
					}
				}
			});
		}
	}
	
	
	/**
	 * Setup player
	 */
	private class SetupWorker implements Runnable {

		private JSONObject gomapData;
		
		/**
		 * Constructor
		 */
		public SetupWorker(JSONObject gomapData) {
			this.gomapData = gomapData;
		}
		
		
		@Override
		public void run() {
			// Runs on a background thread. Either clip is optional, but a clip that is present and
			// fails to parse aborts the whole setup. On success it sets playerParsed before
			// posting surface initialisation.
			try {
				// Read GOMap data 
				JSONObject mediaFiles = gomapData.getJSONObject("media_files");
				
				// Initialize vars
				portraitClipData = null;
		        // Cleared so a failed second setup cannot leave an earlier clip in place.
		        landscapeClipData = null;
		        
		        // Is there any portrait video? If so, load it
				if (mediaFiles.has("portrait")) {
					// A missing "unique_media_file_name" throws JSONException and reports failure.
					String portraitFileName = mediaFiles.getJSONObject("portrait").getString("unique_media_file_name");
					// Frame files share the media file name without the ".ghostover" extension.
					String frameBaseFileName = portraitFileName.replace(".ghostover", "");
					String portraitPath = BDArenaGhostOver.getMediaDirectoryPath(getContext()) + "/" + portraitFileName;
					
			        // Create and run parser-worker
			        final BDArenaGhostOverParser parserManager = new BDArenaGhostOverParser(getContext(), portraitPath, frameBaseFileName);
			        // parse() returns null on failure.
			        portraitClipData = parserManager.parse();
			        
			        if (portraitClipData != null) {
						// Setup total frame count
						totalFrameCount = portraitClipData.getNumberOfFrames();
			        }
			        else {
			        	// Notify parsing error and return
			        	BDArenaGhostOver.log(TAG, "Parse error");
			        	invokeSetupFailure();
			        	return;
			        }
				}
		        
		        // Is there any landscape video? If so, load it
				if (mediaFiles.has("landscape")) {
					String landscapeFileName = mediaFiles.getJSONObject("landscape").getString("unique_media_file_name");
					String frameBaseFileName = landscapeFileName.replace(".ghostover", "");
					String landscapePath = BDArenaGhostOver.getMediaDirectoryPath(getContext()) + "/" + landscapeFileName;
					
        			 // Create and run parser-worker
                    final BDArenaGhostOverParser parserManager = new BDArenaGhostOverParser(getContext(), landscapePath, frameBaseFileName);
                    landscapeClipData = parserManager.parse();
                    
                    if (landscapeClipData != null) {
						// Setup total frame count
						if (landscapeClipData.getNumberOfFrames() > totalFrameCount) {
							// Keeps the larger frame count of the two clips.
							totalFrameCount = landscapeClipData.getNumberOfFrames();
						}
                    }
                    else {
			        	// Notify parsing error and return
                    	BDArenaGhostOver.log(TAG, "Parse error");
			        	invokeSetupFailure();
			        	return;
                    }
				}
				
				// Initialize portrait music player
				if (portraitClipData != null && portraitClipData.hasAudio()) {
					String portraitAudioPath = BDArenaGhostOver.getMediaDirectoryPath(getContext()) + "/" + portraitClipData.getMediaFileName() + "_audio.mp3";
					Uri portraitAudioUri = Uri.parse(portraitAudioPath);
					// MediaPlayer.create returns null on failure. That orientation then plays
					// silently, and no failure is reported.
					portraitAudioPlayer = MediaPlayer.create(getContext(), portraitAudioUri);
					if (portraitAudioPlayer != null) {
						portraitAudioPlayer.setVolume(0.0f, 0.0f);  // Must play these tracks simultaneously otherwise there will be desync, the orientation change handles the actual sound volume
					}
				}
				
				// Initialize landscape music player
				if (landscapeClipData != null && landscapeClipData.hasAudio()) {
					String landscapeAudioPath = BDArenaGhostOver.getMediaDirectoryPath(getContext()) + "/" + landscapeClipData.getMediaFileName() + "_audio.mp3";
					Uri landscapeAudioUri = Uri.parse(landscapeAudioPath);
					landscapeAudioPlayer = MediaPlayer.create(getContext(), landscapeAudioUri);
					if (landscapeAudioPlayer != null) {
						landscapeAudioPlayer.setVolume(0.0f, 0.0f);  // Must play these tracks simultaneously otherwise there will be desync, the orientation change handles the actual sound volume
					}
				}
				
				// Initialize portrait buttons
				if (portraitClipData != null && portraitClipData.getCallToActions().size() > 0) {
					for (BDArenaGhostOverCallToAction callToAction : portraitClipData.getCallToActions()) {
						// Start and end frames are computed once, using that clip's own duration
						// and frame count.
						CallToActionButton cta = new CallToActionButton();
						cta.setActionID(callToAction.getActionId());
						cta.setButtonRect(callToAction.getPosition());
						cta.setStartFrame(convertTimeToFrameIndex(portraitClipData, callToAction.getStartTime()));
						cta.setEndFrame(convertTimeToFrameIndex(portraitClipData, callToAction.getEndTime()));
						portraitButtons.add(cta);
					}
				}
				
				// Initialize landscape buttons
				if (landscapeClipData != null && landscapeClipData.getCallToActions().size() > 0) {
					for (BDArenaGhostOverCallToAction callToAction : landscapeClipData.getCallToActions()) {
						CallToActionButton cta = new CallToActionButton();
						cta.setActionID(callToAction.getActionId());
						cta.setButtonRect(callToAction.getPosition());
						cta.setStartFrame(convertTimeToFrameIndex(landscapeClipData, callToAction.getStartTime()));
						cta.setEndFrame(convertTimeToFrameIndex(landscapeClipData, callToAction.getEndTime()));
						landscapeButtons.add(cta);
					}
				}
				
				// Successful parse
				playerParsed = true;

				// Initialize the surface on main thread
				invokeInitSurface();
			}
			catch (JSONException e) {
				// Reached when "media_files" or a required key is missing or has the wrong type.
				BDArenaGhostOver.log(TAG, "Player setup fail");
				invokeSetupFailure();
			}
		}
		
		
		/**
		 * Initialize the surface on main thread once setup is completed
		 */
		private void invokeInitSurface() {
			// initializeSurface touches the window manager, so it must run on the main thread.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// Initialize the surface
					initializeSurface();
				}
			});
		}
		
		
		/**
		 * Notify the setup failed on main thread
		 */
		private void invokeSetupFailure() {
			// Posted so the listener is always notified on the main thread.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.playerSetupDidFail();
				}
			});
		}
	}
	
	
	/**
	 * Manage call to action buttons
	 */
	private class CallToActionButton {
		/**
		 * buttonRect is in clip frame pixels. drawRect is in surface pixels and is set by
		 * surfaceChanged.
		 */
		private Rect buttonRect;
		private Rect drawRect;
		/**
		 * Both frame bounds are inclusive.
		 */
		private int startFrame;
		private int endFrame;
		private String actionID;
		
		public Rect getButtonRect() {
			return buttonRect;
		}
		public void setButtonRect(Rect buttonRect) {
			this.buttonRect = buttonRect;
		}
		public Rect getDrawRect() {
			return drawRect;
		}
		public void setDrawRect(Rect drawRect) {
			this.drawRect = drawRect;
		}
		public int getStartFrame() {
			return startFrame;
		}
		public void setStartFrame(int startFrame) {
			this.startFrame = startFrame;
		}
		public int getEndFrame() {
			return endFrame;
		}
		public void setEndFrame(int endFrame) {
			this.endFrame = endFrame;
		}
		public String getActionID() {
			return actionID;
		}
		public void setActionID(String actionID) {
			this.actionID = actionID;
		}
	}
}
