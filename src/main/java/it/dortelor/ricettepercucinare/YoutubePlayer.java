/*
 * Shows one YouTube video, whose id comes from the "video_id" intent extra, in a WebView. The
 * WebView loads an HTML page with an embedded player iframe, or a plain text page when the device
 * is offline. The page is built in a pre-draw listener, once the WebView has a measured size,
 * because the iframe width and height come from that size in dp. Lifecycle callbacks pause and
 * resume the player through JavaScript functions defined in the page. The inner WebChromeClient
 * moves the player's full-screen view into a separate layout, and the back button leaves full
 * screen before it closes the activity.
 */
package it.dortelor.ricettepercucinare;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.webtrekk.android.tracking.Webtrekk;

import it.dortelor.ricettepercucinare.utils.RicettePerCucinareUtils;

import zenrivan.ricetteitaliane.R;

public class YoutubePlayer extends RicetteActivityWithTabAction
{
	private RicettePerCucinareApplication application;
	private String video_id;
	private WebView youtubePlayer  = null;
	private LinearLayout cLayout = null;
	private RicetteYoutubeWebChromeClient cWebChromeClient = null;	
	/**
	 * Template with three %s slots, filled in order with the iframe width, the iframe height and
	 * the video id; enablejsapi=1 in the URL lets the page's chiudiVideo and playVideo functions
	 * control the player through postMessage.
	 */
	private String embedCode = "<!DOCTYPE html>" +
								"<html>" +
								"<head>" +
								"<style type=\"text/css\">" +
								"body " +
								"{" +
								"background-color: #000000;" +
								"color: #000000;" +
								"}" +
								"</style>" +
								"<script type=\"text/javascript\">" +
								"function chiudiVideo() {" +
								"var iframe = document.getElementById(\"videoIframe\").contentWindow;" +
								"iframe.postMessage('{\"event\":\"command\",\"func\":\"pauseVideo\",\"args\":\"\"}', '*');" +
								"}" +
								"function playVideo() {" +
								"var iframe = document.getElementById(\"videoIframe\").contentWindow;" +
								"iframe.postMessage('{\"event\":\"command\",\"func\":\"playVideo\",\"args\":\"\"}', '*');" +										
								"}" +
								"</script>" +
								"</head>" +
								"<body style=\"margin: auto\">" +
								"<iframe id=\"videoIframe\" " +
								"style=\"margin: 0 auto\" " +
								"frameborder=\"0\" " +
								"width=\"%s\" " + 
								"height=\"%s\" " + 
								"src=\"http://www.youtube.com/embed/%s?html5=0&enablejsapi=1\" " +
								"allowfullscreen>" +
								"</iframe>" +
								"</body>" +
								"</html>";

	/**
	 * Offline template with three %s slots, filled in order with the top margin in px, the div
	 * width and the font size in px.
	 */
	private String offlineHtml = "<!DOCTYPE html>" +
								 "<head>" +
								 "</head>" +
								 "<body>" +
								 "<div style=\"margin: %spx auto 0 auto; width: %s; text-align: center; background-color: #ffffff; font-size: %spx; font-weight: bold\">" +
								 "Il video non &egrave; disponibile" +
								 "</div>" +
								 "</body>" +
								 "</html>";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_player);

        video_id = getIntent().getStringExtra("video_id");
        if(video_id == null)
        	finish();

        youtubePlayer = (WebView) findViewById(R.id.webview_youtube_player);
        cLayout = (LinearLayout)findViewById(R.id.layout_youtube_fullscreen_video);
        
        WebSettings settings = youtubePlayer.getSettings();
        // JavaScript is needed both by the embedded player and by the javascript: calls that
        // onPause, onRestart and onDestroy send to the page.
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        
        cWebChromeClient = new RicetteYoutubeWebChromeClient();
        
        youtubePlayer.setWebChromeClient(cWebChromeClient);
        
        //carico l'html su pre draw, quando le dimensioni della webView sono note
        youtubePlayer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() 
        {
            public boolean onPreDraw() 
            {
                // Both sizes are 0 until layout has run; in that case the listener stays
                // registered and the check repeats on the next frame.
                int width = youtubePlayer.getWidth();
            	int height = youtubePlayer.getHeight();
                if(width > 0 && height > 0)
                {
                	int widthDpi = RicettePerCucinareUtils.convertPixelsToDp(YoutubePlayer.this, width);
                	// If the conversion gives 360 and 540, the iframe is 360 wide and 535 high.
                	int heightDpi = RicettePerCucinareUtils.convertPixelsToDp(YoutubePlayer.this, height) - 5;
                	
                	if(RicettePerCucinareUtils.isDeviceOnline(YoutubePlayer.this))
                	{
                		// Formatting replaces the template field itself, so it must happen only
                		// once; removing the listener below ensures that.
                		embedCode = String.format(embedCode, String.valueOf(widthDpi), String.valueOf(heightDpi), video_id);
	                	Log.d("codice embed", embedCode);
	                	
	                	// As plain data, not a URL: the '#' of the colours would start a fragment
	                	youtubePlayer.loadDataWithBaseURL(null, embedCode, "text/html", "UTF-8", null);
                	}
                	
                	else
                	{
                		// With a height of 535 the integer division gives a top margin of 267.
                		String divHeight = String.valueOf(heightDpi / 2); // margine superiore pari a metà dell'altezza
                		// application is assigned in onStart, which runs before the first frame is
                		// drawn, so it is already set when this listener fires.
                		String fontSize = application.isOnTablet() ? "26" : "16";
                		
                		offlineHtml = String.format(offlineHtml, divHeight, String.valueOf(widthDpi), fontSize);
	                	Log.d("codice offline", offlineHtml);
	                	
	                	youtubePlayer.loadDataWithBaseURL(null, offlineHtml, "text/html", "UTF-8", null);
                	}
                	
                	// rimuovo il listener
                	youtubePlayer.getViewTreeObserver().removeOnPreDrawListener(this);
                }
                return true; // return true means; carry on drawing the current frame
            }
        });
    }

	@Override
	public void onBackPressed()
	{
		// While a full-screen view is shown, back only hides it; the activity closes on a back
		// press outside full screen.
		if(cWebChromeClient.isOnFullScreenMode())
			cWebChromeClient.onHideCustomView();
		else
			super.onBackPressed();
	}

    @Override
    protected void onAppPurchased()
    {}
    
	/**
	 * Metodo per il pulsante che chiude il video player
	 */
	public void BtnChiudiPlayer(View v)
	{
		// The public signature with a single View parameter is the form an android:onClick handler
		// takes.
		finish();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// The pre-draw listener registered in onCreate reads this field for the offline font size.
		application = ((RicettePerCucinareApplication)getApplication());
		// Paired with Webtrekk.activityStop in onStop.
		Webtrekk.activityStart(this);
		application.webtrekkTrackPage("video");
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Pauses the player through the page script; onRestart, which runs only after onStop,
		// sends playVideo, so a video paused by leaving the screen plays again on return.
		if(youtubePlayer != null)
			youtubePlayer.loadUrl("javascript:chiudiVideo()");			
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if(youtubePlayer != null)
			youtubePlayer.loadUrl("javascript:playVideo()");			
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		Webtrekk.activityStop(this);
	}

	@Override
	protected void onDestroy() 
	{
		// Sent before super.onDestroy, while the WebView still holds the page.
		if(youtubePlayer!= null)
			youtubePlayer.loadUrl("javascript:chiudiVideo()");
		super.onDestroy();
	}
	
	/**
	 * Keeps the single full-screen view handed over by the WebView, the callback that returns it,
	 * and the flag that onBackPressed reads.
	 */
	private class RicetteYoutubeWebChromeClient extends WebChromeClient
	{
		private boolean isOnFullscreen = false;
		private View viewFullScreen = null;
		private CustomViewCallback callback = null;

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback)
		{
			super.onShowCustomView(view, callback);

			// Only a FrameLayout is accepted; any other view leaves the state unchanged and
			// nothing is shown.
			if(view != null && view instanceof FrameLayout && cLayout != null)
			{
				this.callback = callback;
				this.viewFullScreen = view;
				isOnFullscreen = true;
				//aggiungiamo la view nel layout
				cLayout.addView(view, new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.FILL_PARENT, 
						FrameLayout.LayoutParams.FILL_PARENT, 
						Gravity.CENTER));

				//rendiamo visibile il layout custom
				cLayout.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onHideCustomView()
		{
			super.onHideCustomView();

			// The flag guard turns a second call, for example one from onBackPressed after the
			// view is already hidden, into a no-op.
			if(isOnFullscreen && this.viewFullScreen != null && cLayout != null)
			{
				isOnFullscreen = false;
				cLayout.removeView(this.viewFullScreen);
				//rendiamo nuovamente invisibile il layout custom
				cLayout.setVisibility(View.GONE);
				// onCustomViewHidden tells the WebView that the full-screen view is gone, so it
				// can return to inline playback.
				if(callback != null)
					callback.onCustomViewHidden();
			}
		}
		
		public boolean isOnFullScreenMode() { return isOnFullscreen; }

	}
}
