/*
 * Shows an information web page, loaded from a string-resource URL, in a WebView. The cache mode
 * is chosen from connectivity and from the time of the last successful load. A custom
 * WebViewClient records that time when a page finishes without an error. On an error it replaces
 * the page with a centred message sized from the WebView's own dimensions. On tablets a header ad
 * with a close button is set up, and onAppPurchased hides it; Analytics gets one screen view in
 * onCreate, Webtrekk tracking follows onStart and onStop, and Play Services availability is
 * checked on every resume.
 */
package it.dortelor.ricettepercucinare;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.webtrekk.android.tracking.Webtrekk;

import it.dortelor.ricettepercucinare.utils.RicettePerCucinareUtils;
import it.dortelor.ricettepercucinare.view.GoogleAdsWithCloseButton;

import zenrivan.ricetteitaliane.R;

public class Info extends RicetteActivityWithTabAction {

  /**
   * Stays null on phones, since only the tablet branch of onCreate assigns it; onAppPurchased
   * checks for that.
   */
  private GoogleAdsWithCloseButton adView = null;

	private  String URL_INFO; 

	/**
	 * Filled by String.format in onReceivedError with three values in order: top margin in px,
	 * width, and font size in px.
	 */
	private String offlineHtml = "<!DOCTYPE html><head></head><body><div style=\"margin: %spx auto 0 auto; width: %s; text-align: center; background-color: #ffffff; font-size: %spx; font-weight: bold\">Info non disponibili</div></body></html>";
	
	private Tracker GATracker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

	    super.onCreate(savedInstanceState);
	
        
		setContentView(R.layout.activity_info);
		URL_INFO = getString(R.string.info_url);
				
		final RicettePerCucinareApplication app = (RicettePerCucinareApplication)getApplication();
		
		if (app.isOnTablet()) {
			adView = (GoogleAdsWithCloseButton) findViewById(R.id.admobview_header_tablet);
					
			// The ad is only requested when canBlockAdViews is false, but the close listener is
			// attached either way.
			if(!RicettePerCucinareUtils.canBlockAdViews(this)) adView.loadAd(new AdRequest.Builder().build());
			
			adView.setOnCloseListener(new GoogleAdsWithCloseButton.onCloseListener() {
				
				@Override
				public void onClose() {
					BtnCloseBanner(getCurrentFocus(), false);
				}
			});	
			
		}
		

		WebView webviewInfo = (WebView) findViewById(R.id.webview_activity_info);
		
		WebSettings webSettings = webviewInfo.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        
		
		// No connection, or a page loaded less than an hour ago: LOAD_CACHE_ELSE_NETWORK shows the
		// cached page; otherwise the page is loaded again under the normal cache rules.
		boolean isOffLine = !RicettePerCucinareUtils.isDeviceOnline(this) || !RicettePerCucinareUtils.isInfoCacheExpired(this);
		
		if (!isOffLine) webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		else webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        
        
	    webviewInfo.setWebChromeClient(new WebChromeClient());
	    
	    webviewInfo.setWebViewClient(new WebViewClient() {
	    	
	    	// Belongs to this one client and is never reset, so after the first error no later
	    	// finished load updates the timestamp. It is set before the error page loads, so that
	    	// page's own onPageFinished is skipped too.
	    	private boolean loadFailed = false;
	    	
	    	@Override
	    	public void onPageFinished(WebView view, String url) {
	    		
	    		super.onPageFinished(view, url);
	    		
	    		// Every finished page load refreshes the timestamp that isInfoCacheExpired checks
	    		// on the next visit, unless the info failed and the error page took its place.
	    		if (!loadFailed) RicettePerCucinareUtils.cacheInfoUpdateTimestamp(Info.this);
	    	}
	    	
	    	@Override
	    	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	    		super.onReceivedError(view, errorCode, description, failingUrl);
	    		loadFailed = true;
	    		
	    		int webviewWidthPX = 0, webviewHeightPX = 0;
	    		int webviewWidth = 0, webviewHeight = 0;
	    		String errorHtml = offlineHtml;
	    		
	    		try {
	    			webviewWidthPX = view.getWidth();
	    			webviewHeightPX = view.getHeight();
	    			webviewWidth = RicettePerCucinareUtils.convertPixelsToDp(Info.this, webviewWidthPX);
	    			// The 5 dp are taken off before halving for the top margin: a WebView that
	    			// converts to 500 dp high gives 495 and a margin of 247, integer division
	    			// dropping the half.
	    			webviewHeight = RicettePerCucinareUtils.convertPixelsToDp(Info.this, webviewHeightPX) - 5;
	    			
	    			String webviewErrorHeight = String.valueOf(webviewHeight/2);
	    			String webviewFontSize = app.isOnTablet() ? "26" : "16";
		    		errorHtml = String.format(offlineHtml, webviewErrorHeight, String.valueOf(webviewWidth), webviewFontSize);
	    		}
				catch (NullPointerException npe) {}
	    			
	    		
	    		// As plain data, not a URL: the '#' of the colour would start a fragment
	    		view.loadDataWithBaseURL(null, errorHtml, "text/html", "UTF-8", null);
	    		
	    		Log.d("info", description);
	    	}
	    });
	    
	    webviewInfo.loadUrl(URL_INFO);
		
	    GATracker = app.getTracker();
	    
	    // The tracker may be absent, in which case no screen view is sent.
	    if (GATracker != null) {
			GATracker.setScreenName("Info");
			GATracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	
	}
	
	  @Override
	  protected void onStart() {
	    super.onStart();
	    // Paired with activityStop in onStop; the page is tracked only after the start call.
	    Webtrekk.activityStart(this);
	    
	    ((RicettePerCucinareApplication)getApplication()).webtrekkTrackPage("info");
	  }

	  @Override
	  protected void onStop() {
	    super.onStop();
	    Webtrekk.activityStop(this);
	  }
	  
	  @Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume, so the dialog can appear again each time the activity returns
		// to the front.
		int respCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		
		if (respCode != ConnectionResult.SUCCESS) {
			Dialog adial = GooglePlayServicesUtil.getErrorDialog(respCode, this, 0);
			// An error that the user cannot resolve gives no dialog
			if (adial != null) adial.show();
		}
	}

	@Override
	protected void onAppPurchased() {
		// INVISIBLE hides the banner but keeps its space in the layout, unlike GONE.
		if (adView != null) adView.setVisibility(View.INVISIBLE);
	}
	
}
