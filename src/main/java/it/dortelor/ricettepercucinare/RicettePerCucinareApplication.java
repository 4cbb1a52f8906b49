/*
 * Sets up the process-wide services once: onCreate initialises Parse with its Facebook and Twitter
 * helpers, stores the GCM sender id on the Parse installation, and configures Webtrekk, Pinterest
 * and the BDArena connector. Activities reach this class through getApplication() for isOnTablet,
 * the Webtrekk tracking helpers and a lazily created Google Analytics tracker, while getContext
 * returns the instance kept by the constructor.
 */
package it.dortelor.ricettepercucinare;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;

import com.calrolin.bdarenaconnector.BDArenaConnector;
import com.calrolin.bdarenaconnector.core.BDArenaSettings;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.parse.Parse;
import com.parse.ParseFacebookUtils;
import com.parse.ParseInstallation;
import com.parse.ParseTwitterUtils;
import com.pinterest.pinit.PinItButton;
import com.webtrekk.android.tracking.Webtrekk;

import java.util.HashMap;
import java.util.Map;

import zenrivan.ricetteitaliane.R;

public class RicettePerCucinareApplication extends MultiDexApplication {

	/**
	 * Set in the constructor, so getContext returns a value only once the system has created the
	 * application object.
	 */
	private static RicettePerCucinareApplication instance;

	public static int INTERSTITIAL_CLOSED_COUNTER = 0;

	/**
	 * Prefix added to every page and action name sent to Webtrekk, so "top_del_giorno" is tracked
	 * as app.ricette.android.top_del_giorno.
	 */
	private String webtrekkAppPackage = "app.ricette.android.";

	public RicettePerCucinareApplication() {
		instance = this;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId(getString(R.string.parseAppId))
				.clientKey(getString(R.string.parseClientKey))
				.server(getString(R.string.parseSashidoServerUrl)).build());
		// Failures in the Facebook and Twitter setup are swallowed so the rest of onCreate still
		// runs.
		try {
			ParseFacebookUtils.initialize(this);
		} catch (Exception ex) {
		}
		try {
			ParseTwitterUtils.initialize(
					getString(R.string.twitter_consumer_key),
					getString(R.string.twitter_consumer_secret));
		} catch (Exception ex) {
		}

		ParseInstallation currentInstallation = ParseInstallation
				.getCurrentInstallation();
		// The sender id is stored with its "id:" prefix removed.
		currentInstallation.put("GCMSenderId", getString(R.string.gcmSenderId)
				.replace("id:", ""));
		currentInstallation.saveInBackground();

		// ****** WEBTREKK CODE *********
		// Set the application context.
		Webtrekk.setContext(this);
		// Set the Webtrekk server URL.
		Webtrekk.setServerUrl("http://tracking.example");
		// Set the Webtrekk track ID.
		Webtrekk.setTrackId("YOUR_WEBTREKK_TRACK_ID");
		// Set the sampling rate.
		Webtrekk.setSamplingRate(0);
		// Set the time delay in which Webtrekk sends the data.
		Webtrekk.setSendDelay(5000);

		// Enable pinterest
		PinItButton.setPartnerId(getString(R.string.pinterest_id));

		// Configurazione Data ArenaDaemon
		BDArenaConnector.initializeWithAppKey(this,
				getString(R.string.arena_daemon_appKey), false);
		BDArenaSettings.setShowNotificationPanel(false);

		// Richiediamo comunque l'autenticazione ad ArenaDaemon
		BDArenaConnector.getInstance().requestAuth();
	}

	public void webtrekkTrackPage(String page) {
		Map<String, String> params = new HashMap<String, String>();
		// The content-group values are fixed; only cg6 depends on whether the device counts as a
		// tablet.
		params.put("cg1", "AGGREGATO MOBILE");
		params.put("cg2", "PORTALE.EXAMPLE MOBILE");
		params.put("cg3", "CANALI PORTALE MOBILE");
		params.put("cg4", "AREA DONNE");
		params.put("cg5", "CUCINA");
		if (isOnTablet()) {
			params.put("cg6", "Ricette Per Cucinare Android Tablet");
		} else {
			params.put("cg6", "Ricette Per Cucinare Android Smartphone");
		}

		params.put("cp2", "PORTALE ADV DONNE");

		// Start the track.
		Webtrekk.trackPage(webtrekkAppPackage + page, params);
	}

	public void webtrekkTrackAction(String page, String actionType) {
		// Start the track.
		Webtrekk.trackAction(webtrekkAppPackage + page, actionType);
	}

	@SuppressLint("NewApi")
	public boolean isOnTablet() {
		// Tablet se la larghezza minima dello schermo è di almeno 600dp
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			return getResources().getConfiguration().smallestScreenWidthDp >= 600;
		} else {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			int smallestWidthPixels = Math.min(metrics.widthPixels,
					metrics.heightPixels);
			int smallestWidthDp = Math.round(smallestWidthPixels
					/ metrics.density);
			return smallestWidthDp >= 600;
		}
	}

	private Tracker gAnalyticsTracker = null;

	/**
	 * Synchronized so concurrent first calls create one tracker; every later call returns that
	 * same instance.
	 */
	synchronized Tracker getTracker() {
		if (gAnalyticsTracker == null) {
			gAnalyticsTracker = GoogleAnalytics.getInstance(this).newTracker(
					R.xml.google_analytics_tracker);
		}
		return gAnalyticsTracker;
	}

	public static Context getContext() {
		return instance;
	}
}
