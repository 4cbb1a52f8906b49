/*
 * Static helpers for an Android recipe app, most of which read or write one private
 * SharedPreferences file. That file holds one-time run flags, timestamps that decide when cached
 * data or daily-recipe alarms must be refreshed, per-group counters of new recipes, daily-recipe
 * switches with per-day received marks, and in-app purchase state kept as an expiry string. Other
 * helpers check connectivity, read an option from a Parse "Parameters" query, load images from an
 * internal-storage file cache or a URL (optionally cropped or masked to a circle), convert dates
 * to and from a week-day string, and schedule daily alarm broadcasts. Checks are paired with the
 * methods that reset them: mustUpdateDayRecipes with setDayRecipesUpdateDone, and
 * mustSetAlarmDayRecipes with setDayRecipeAlarm, which records its own timestamp. Image loading
 * always tries the cache file first, then downloads and saves.
 */
package it.dortelor.ricettepercucinare.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQuery.CachePolicy;

import it.dortelor.ricettepercucinare.objects.Group;
import it.dortelor.ricettepercucinare.push.RicetteAlarmBroadcastReceiver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import zenrivan.ricetteitaliane.R;

public class RicettePerCucinareUtils {
	
	/**
	 * Every preference helper below opens this same file with mode 0, which is the value of
	 * Context.MODE_PRIVATE, so all keys share one namespace.
	 */
	private final static String SHARED_PREFERENCES_NAME = "ricette_shared_preferences";
	/**
	 * The %s is filled with the R.string.language resource, so each language keeps its own
	 * database timestamp, for example "dbLastUpdateTimestamp_it".
	 */
	private static final String TIMESTAMP_PREFERENCE = "dbLastUpdateTimestamp_%s";
	private static final String INFO_CACHE_LAST_UPDATE_PREFERENCE = "infoCacheLastUpdate";
	private static final String TOP_RECIPES_PREFERENCE = "top_recipes";
	private static final String FIRST_LOGIN_SYNC = "first_login_sync";
	private static final String AUTHCALLBACK_EXECUTED = "authcallback_executed";
	private static final String FIRST_RUN_2_2 = "first_run_2_2";
	private static final String FIRST_RUN_2_4_BIS = "first_run_2_4_bis";
	/**
	 * The key is this prefix followed by Group.getKey(), giving one counter per group.
	 */
	private static final String NEW_RECIPES_NUMBER_PREFIX = "new_recipes_number_";
	private static final String DAY_RECIPES_UPDATE_TIMESTAMP = "day_recipes_update_timestamp";
	private static final String DAY_RECIPES_LAST_ALARM_TIMESTAMP = "day_recipes_last_alarm_timestamp";
	private static final String FIRST_DAY_RECIPE_ON_OFF = "first_day_recipe_on_off";
	private static final String SECOND_DAY_RECIPE_ON_OFF = "second_day_recipe_on_off";
	private static final String LAST_PUSH_RECEIVED_TIMESTAMP = "last_push_received_timestamp";
	private static final String DAY_RECIPE_PARSE_OPTION = "day_recipe_active";
	private static final String IN_APP_EXPIRED_TIME = "in_app_expired_time";
	private static final String IN_APP_PURCHASE_TOKEN = "in_app_purchase_token";
	
	/**
	 * mustUpdateDayRecipes compares this to the installed versionCode; only on a match, and while
	 * the FIRST_RUN_2_4_BIS flag is still unset, does it force one day-recipe refresh.
	 */
	private static final int APP_VERSION_TO_CHECK = 38;
	private static final int DAYS_IN_ALARM = 15;
	
	/**
	 * 86,400,000 ms; the product still fits in int before it is widened to long.
	 */
	private static final long ONE_DAY_TIME_MILLIS = 24*60*60*1000;
	/**
	 * 60 days, 5,184,000,000 ms; this does not fit in int but is computed in long because
	 * ONE_DAY_TIME_MILLIS is long.
	 */
	private static final long DAY_RECIPES_VALID_CACHE = ONE_DAY_TIME_MILLIS * 60;
	/**
	 * DAYS_IN_ALARM days, the number of daily alarms setDayRecipeAlarm schedules, so the alarms
	 * are re-armed about when the last one is due.
	 */
	private static final long DAY_RECIPES_ALARM_VALID_CACHE = ONE_DAY_TIME_MILLIS * DAYS_IN_ALARM;
	
	/**
	 * The %s is an eight-digit yyyyMMdd string, giving one received flag per calendar day.
	 */
	private static final String FIRST_DAY_RECIPE_RECEIVED_BY_DATE = "first_day_recipe_%s";
	private static final String SECOND_DAY_RECIPE_RECEIVED_BY_DATE = "second_day_recipe_%s";
	
	/**
	 * Results of getPurchaseType, all negative so they can't clash with a count or a valid index.
	 */
	public final static int IN_APP_TYPE_NOT_PRESENT = -1;
	public final static int IN_APP_TYPE_ILLIMITATED_PURCHASE = -2;
	public final static int IN_APP_TYPE_SUBSCRIPTION = -3;
	
	/**
	 * Compared with epoch seconds in isInfoCacheExpired, so the info cache lasts one hour.
	 */
	private final static int infoCacheExpired = 3600; // secondi
	
	/**
	 * Authorization here is only the connectivity check.
	 */
	public static boolean authorized(Context ctx) {	
		return isDeviceOnline(ctx);
	}
	
	public static boolean isDeviceOnline(Context ctx) {
 	    ConnectivityManager cm =
 	        (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
 	    // getActiveNetworkInfo gives null when there is no active network, which counts as
 	    // offline; a network that is still connecting counts as online.
 	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
 	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
 	        return true;
 	    }
 	    return false;
 	}
	
	public static boolean isWhatsappInstalled(Context ctx) {
		boolean isWhatsappInstalled = false;
		try {
	        // Succeeds only when the package is installed; otherwise NameNotFoundException is
	        // thrown, and that expected case only prints a stack trace.
	        ctx.getPackageManager().getApplicationInfo("com.whatsapp", 0 );
	        isWhatsappInstalled = true;
	    } catch( PackageManager.NameNotFoundException e ) {
	    	e.printStackTrace();
	    }
		return isWhatsappInstalled;
	}

	/**
	 * The resource language picks both the preference key and the fallback; "it", "de" and "fr"
	 * have their own defaults and any other language uses the English one. The stored value is
	 * returned unchanged, in whatever unit saveDbUpdateTimestamp was given.
	 */
	public static long getLastDbUpdateTimestamp(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		String language = ctx.getString(R.string.language);
		long defaultTimestamp = 0;
		switch (language) {
			case "it":
				defaultTimestamp = defaultTimestampIt;
				break;
			case "de":
				defaultTimestamp = defaultTimestampDe;
				break;
			case "fr":
				defaultTimestamp = defaultTimestampFr;
				break;
			default:
				defaultTimestamp = defaultTimestampEn;
				break;
		}
		long timestamp = pref.getLong(String.format(TIMESTAMP_PREFERENCE, language), defaultTimestamp);
		return timestamp;
	}

	public static void saveDbUpdateTimestamp(Context ctx, long timestamp) {
		SharedPreferences pref = ctx.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		Editor editor = pref.edit();
		// Written only under the key of the current language, so other languages keep their own
		// values.
		editor.putLong(String.format(TIMESTAMP_PREFERENCE, ctx.getString(R.string.language)), timestamp);
		editor.commit();
	}
	
	/**
	 * Times are epoch seconds. With nothing stored the timestamp is 0, so the first call returns
	 * true. Example: stored 1000 and now 4700 gives 3700 > 3600, so expired; at 4600 the
	 * difference is exactly 3600 and the cache is still fresh.
	 */
	public static boolean isInfoCacheExpired(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		long timestamp = pref.getLong(INFO_CACHE_LAST_UPDATE_PREFERENCE, 0);
		return (System.currentTimeMillis() / 1000) - timestamp > infoCacheExpired;		
	}
	
	public static void cacheInfoUpdateTimestamp(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		Editor editor = pref.edit();
		// Seconds, not milliseconds, to match the division in isInfoCacheExpired.
		editor.putLong(INFO_CACHE_LAST_UPDATE_PREFERENCE, System.currentTimeMillis() / 1000);
		editor.commit();
	}
	
	public static String getTopRecipes(Context context) {
		SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		// Null until saveTopRecipes has stored a JSON string.
		String topRecipesJson = pref.getString(TOP_RECIPES_PREFERENCE, null);
		return topRecipesJson;
	}
	
	public static void saveTopRecipes(Context context, String topRecipesJson) {
		SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		Editor editor = pref.edit();
		editor.putString(TOP_RECIPES_PREFERENCE, topRecipesJson);
		editor.commit();
	}
	
	public static boolean isFirstLoginSync(Context context) {
		SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		// Defaults to true, so it reads as "first sync" until setFirstLoginSyncDone writes false.
		boolean isFirstLoginSync = pref.getBoolean(FIRST_LOGIN_SYNC, true);
		return isFirstLoginSync;
	}
	
	public static void setFirstLoginSyncDone(Context context) {
		SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		Editor editor = pref.edit();
		editor.putBoolean(FIRST_LOGIN_SYNC, false);
		editor.commit();
	}
	
	public static boolean isAuthcallbackExecuted(Context context) {
		SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		// Defaults to false until setAuthcallbackExecuted writes true.
		boolean authcallback = pref.getBoolean(AUTHCALLBACK_EXECUTED, false);
		return authcallback;
	}
	
	public static void setAuthcallbackExecuted(Context context) {
		SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		Editor editor = pref.edit();
		editor.putBoolean(AUTHCALLBACK_EXECUTED, true);
		editor.commit();
	}
	
	public static boolean isFirstRun2_2Version(Context context) {
		SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		// Defaults to true until the matching setFirstRun2_2VersionDone call.
		boolean firstRun = pref.getBoolean(FIRST_RUN_2_2, true);
		return firstRun;
	}
	
	public static void setFirstRun2_2VersionDone(Context context) {
		SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		Editor editor = pref.edit();
		editor.putBoolean(FIRST_RUN_2_2, false);
		editor.commit();
	}
	
	public static boolean isFirstRun2_4_BisVersion(Context context) {
		SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		// Defaults to true until setFirstRun2_4_BisVersionDone; mustUpdateDayRecipes both reads
		// and clears it.
		boolean firstRun = pref.getBoolean(FIRST_RUN_2_4_BIS, true);
		return firstRun;
	}
	
	public static void setFirstRun2_4_BisVersionDone(Context context) {
		SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		Editor editor = pref.edit();
		editor.putBoolean(FIRST_RUN_2_4_BIS, false);
		editor.commit();
	}
	
	/**
	 * True only when the intent has extras with a "com.parse.Data" key; a null intent or null
	 * extras gives false.
	 */
	public static boolean isCallByPush(Intent i) {
		boolean positiveResponse = false;
		
		if (i != null) {
			Bundle extras = i.getExtras();

			if (extras != null && extras.containsKey("com.parse.Data")) {
				positiveResponse = true;
			}
		}
		
		return positiveResponse;
	}
	
	public static int getNewRecipesNumberByGroup(Context ctx, Group g) {
		SharedPreferences pref = ctx.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		// 0 for a group that was never incremented or was just reset.
		return pref.getInt(NEW_RECIPES_NUMBER_PREFIX + g.getKey(), 0);
	}
	
	public static void incrementNewRecipesByGroup(Context ctx, Group g) {
		SharedPreferences pref = ctx.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		Editor editor = pref.edit();		
		// Reads the current count through getNewRecipesNumberByGroup and writes it plus one; the
		// read and the write are separate steps.
		editor.putInt(NEW_RECIPES_NUMBER_PREFIX + g.getKey(), getNewRecipesNumberByGroup(ctx, g) + 1);
		editor.commit();
	}
	
	public static void resetNewRecipesByGroup(Context ctx, Group g) {
		SharedPreferences pref = ctx.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		Editor editor = pref.edit();
		// Removing the key, rather than writing 0, makes the getter fall back to its default of 0.
		editor.remove(NEW_RECIPES_NUMBER_PREFIX + g.getKey());
		editor.commit();
	}

	/**
	 * Fallback timestamps used by getLastDbUpdateTimestamp and mustUpdateDayRecipes when nothing
	 * is stored yet.
	 */
	private static long defaultTimestampIt = 1502186795;	
	private static long defaultTimestampEn = 1502186716;
	private static long defaultTimestampDe = 1502186417;
	private static long defaultTimestampFr = 1502186036;
	
	/**
	 * Decides whether daily recipes must be fetched again: true once for the checked app version,
	 * otherwise true when more than 60 days have passed since the last recorded update.
	 */
	public static boolean mustUpdateDayRecipes(Context ctx){
		
		//check for app update
		try {
			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			// Clearing the flag before returning makes this branch fire on a single call only;
			// later calls fall through to the time check.
			if(pInfo.versionCode == APP_VERSION_TO_CHECK && isFirstRun2_4_BisVersion(ctx))
			{
				setFirstRun2_4_BisVersionDone(ctx);
				return true;
			}
		} catch (NameNotFoundException e) {
			// If the app's own package can't be found, only the trace is printed and the
			// time-based check still runs.
			e.printStackTrace();
		}
		
		SharedPreferences pref = ctx.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		long lastTimestamp = pref.getLong(DAY_RECIPES_UPDATE_TIMESTAMP, 0);
		String language = ctx.getString(R.string.language);
		long defaultTimestamp = 0;
		// Only "it" has its own fallback here; every other language, including "de" and "fr", uses
		// the English default.
		switch (language) {
			case "it":
				defaultTimestamp = defaultTimestampIt;
				break;
			default:
				defaultTimestamp = defaultTimestampEn;
				break;
		}
		
		if(lastTimestamp == 0)
		{
			// The fallback is multiplied by 1000 so it compares with the millisecond clock below.
			lastTimestamp = defaultTimestamp * 1000;
		}
		
		// Example: a last update exactly 61 days ago gives 61 × 86,400,000 ms, which is more than
		// the 60-day limit, so the result is true.
		return Calendar.getInstance().getTimeInMillis() - lastTimestamp > DAY_RECIPES_VALID_CACHE;
	}

	public static void setDayRecipesUpdateDone(Context ctx){
		SharedPreferences pref = ctx.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		Editor editor = pref.edit();
		// Stores milliseconds from Calendar, the unit that mustUpdateDayRecipes compares against.
		editor.putLong(DAY_RECIPES_UPDATE_TIMESTAMP, Calendar.getInstance().getTimeInMillis());
		editor.commit();		
	}

	public static void resetDayRecipesUpdateTime(Context ctx){
		SharedPreferences pref = ctx.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		Editor editor = pref.edit();
		// Writing 0 makes mustUpdateDayRecipes use the language fallback instead of a stored time,
		// so the answer depends on how old that fallback is.
		editor.putLong(DAY_RECIPES_UPDATE_TIMESTAMP, 0);
		editor.commit();		
	}
	
	
	/**
	 * With nothing stored the timestamp is 0, so the first call returns true; afterwards it
	 * becomes true again once 15 days have passed since setDayRecipeAlarm last ran.
	 */
	public static boolean mustSetAlarmDayRecipes(Context context) {
		SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);		
		long lastTimestamp = pref.getLong(DAY_RECIPES_LAST_ALARM_TIMESTAMP, 0);

		return Calendar.getInstance().getTimeInMillis() - lastTimestamp > DAY_RECIPES_ALARM_VALID_CACHE;
	}

	public static void setDayRecipesAlarmManagerDone(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		Editor editor = pref.edit();
		// Called at the end of setDayRecipeAlarm, so scheduling and recording happen together.
		editor.putLong(DAY_RECIPES_LAST_ALARM_TIMESTAMP, Calendar.getInstance().getTimeInMillis());
		editor.commit();		
	}

	/**
	 * The first daily recipe is off by default. The result is true only when the switch is on and
	 * today's yyyyMMdd key (device clock and default time zone) has not been marked by
	 * setFirstDayRecipeReceived.
	 */
	public static boolean canShowFirstDayRecipe(Context context) {
		SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		boolean canShow = pref.getBoolean(FIRST_DAY_RECIPE_ON_OFF, false);
		if(canShow) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			String todayString = sdf.format(Calendar.getInstance().getTime());
			boolean dayRecipeReceived = pref.getBoolean(String.format(FIRST_DAY_RECIPE_RECEIVED_BY_DATE, todayString), false);
			canShow = !dayRecipeReceived;
		}
		return canShow;
	}
	
	public static boolean canShowSecondDayRecipe(Context context) {
		SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		// Unlike the first recipe, the second defaults to on.
		boolean canShow = pref.getBoolean(SECOND_DAY_RECIPE_ON_OFF, true);
		if(canShow) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			String todayString = sdf.format(Calendar.getInstance().getTime());
			boolean dayRecipeReceived = pref.getBoolean(String.format(SECOND_DAY_RECIPE_RECEIVED_BY_DATE, todayString), false);
			canShow = !dayRecipeReceived;
		}
		return canShow;
	}
	
	public static boolean isFirstDayRecipeOn(Context context) {
		SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		// Same key and default as in canShowFirstDayRecipe, so the two methods agree on the switch
		// state.
		return pref.getBoolean(FIRST_DAY_RECIPE_ON_OFF, false);
	}
	
	public static boolean isSecondDayRecipeOn(Context context) {
		SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		// Defaults to true, matching canShowSecondDayRecipe.
		return pref.getBoolean(SECOND_DAY_RECIPE_ON_OFF, true);
	}

	public static void setPushReceivedTimestamp(Context context) {
		SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		Editor editor = pref.edit();
		// Stored in milliseconds from the device clock.
		editor.putLong(LAST_PUSH_RECEIVED_TIMESTAMP, Calendar.getInstance().getTimeInMillis());
		editor.commit();		
	}

	/**
	 * Marks the day of the given date, not necessarily today; canShowFirstDayRecipe only looks at
	 * today's key.
	 */
	public static void setFirstDayRecipeReceived(Context context, Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String dateString = sdf.format(date);
		SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		Editor editor = pref.edit();
		editor.putBoolean(String.format(FIRST_DAY_RECIPE_RECEIVED_BY_DATE, dateString), true);
		editor.commit();		
	}

	/**
	 * Same per-day marking as the first recipe, under the second recipe's key pattern.
	 */
	public static void setSecondDayRecipeReceived(Context context, Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String dateString = sdf.format(date);
		SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		Editor editor = pref.edit();
		editor.putBoolean(String.format(SECOND_DAY_RECIPE_RECEIVED_BY_DATE, dateString), true);
		editor.commit();		
	}

	public static void setFirstDayRecipeOnOff(Context context, boolean on) {
		SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		Editor editor = pref.edit();
		editor.putBoolean(FIRST_DAY_RECIPE_ON_OFF, on);
		editor.commit();		
	}

	public static void setSecondDayRecipeOnOff(Context context, boolean on) {
		SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		Editor editor = pref.edit();
		editor.putBoolean(SECOND_DAY_RECIPE_ON_OFF, on);
		editor.commit();		
	}

	/**
	 * Reads the first "Parameters" row whose name is "day_recipe_active", trying the network and
	 * then the Parse cache. ParseQuery.find() blocks, so this runs synchronously. No row gives
	 * false; a ParseException gives true.
	 */
	public static boolean allowedDayRecipePushFromConfig()
	{
		boolean allowed = false;
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Parameters");
		query.setCachePolicy(CachePolicy.NETWORK_ELSE_CACHE);
		query.setLimit(1);
		query.whereEqualTo("name", DAY_RECIPE_PARSE_OPTION);
		try {
			List<ParseObject> res = query.find();
			if(res != null && res.size() > 0)
			{
				String value = res.get(0).getString("value");
				try {
					// A numeric value means on only when it is 1; any other integer, such as 0 or
					// 2, becomes "false". A non-numeric value, or null, makes parseInt throw and
					// is passed on unchanged.
					int intValue = Integer.parseInt(value);
					if(intValue == 1) value = "true";
					else value = "false";
			        
				} catch(NumberFormatException nfe) {
				    // its not int
				}
				// Boolean.parseBoolean returns true only for "true" in any case; null and any
				// other text give false.
				allowed = Boolean.parseBoolean(value);
			}
		} catch (ParseException e) {
			e.printStackTrace();
			allowed = true;
		}
		
		return allowed;
	}
	
	/**
	 * A null date is stored as "never", which getPurchaseType and canBlockAdViews read as an
	 * unlimited purchase; otherwise only the yyyy-MM-dd day is kept.
	 */
	public static void setInAppTimeExpired(Context ctx, Date date) {
		SharedPreferences pref = ctx.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		Editor editor = pref.edit();
		
		String data;
		if(date == null) data = "never";
		else
		{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			data = sdf.format(date);
		}
		editor.putString(IN_APP_EXPIRED_TIME, data);
		editor.commit();
	}
	
	public static void setInAppUnlimitedTimeExpired(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		Editor editor = pref.edit();
		
		// Same stored value as setInAppTimeExpired with a null date.
		String data = "never";
		editor.putString(IN_APP_EXPIRED_TIME, data);
		editor.commit();
	}
	
	public static void removeInAppUnlimitedPurchase(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		Editor editor = pref.edit();
		
		// Removing both keys makes getPurchaseType return IN_APP_TYPE_NOT_PRESENT and
		// canBlockAdViews return false.
		editor.remove(IN_APP_PURCHASE_TOKEN);
		editor.remove(IN_APP_EXPIRED_TIME);
		editor.commit();
	}
		
	/**
	 * True for an unlimited purchase, or for a subscription whose expiry day has not passed; false
	 * when no purchase is stored.
	 */
	public static boolean canBlockAdViews(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		String data = pref.getString(IN_APP_EXPIRED_TIME, null);
		boolean blockAdViews = false;
		if(data != null)
		{
			if(data.equals("never")) return true;
			return !isInAppSubscriptionExpired(ctx);
		}
		return blockAdViews;
	}
	
	public static int getPurchaseType(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		String data = pref.getString(IN_APP_EXPIRED_TIME, null);
		if(data == null) return IN_APP_TYPE_NOT_PRESENT;
		else
		{
			// The trim here is not repeated in canBlockAdViews; the values this class writes
			// contain no spaces, so the two methods agree on them.
			if(data.trim().equals("never")) return IN_APP_TYPE_ILLIMITATED_PURCHASE;
			else return IN_APP_TYPE_SUBSCRIPTION;
		}
	}
	
	/**
	 * A missing or unparsable expiry counts as expired. Otherwise only year, month and day are
	 * compared, so a subscription stored with day D is still valid all through D and expired from
	 * D+1. The time fields set to zero never change the year, month or day read afterwards.
	 */
	public static boolean isInAppSubscriptionExpired(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		boolean isExpired = false;
		String data = pref.getString(IN_APP_EXPIRED_TIME, null);
		if(data == null) return true;
		else
		{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Calendar current = Calendar.getInstance();
			Calendar in_app_expired = Calendar.getInstance();
			try {
				in_app_expired.setTime(sdf.parse(data));
				in_app_expired.set(Calendar.HOUR, 0);
				in_app_expired.set(Calendar.MINUTE, 0);
				in_app_expired.set(Calendar.SECOND, 0);
				
				current.set(Calendar.AM_PM, Calendar.AM);
				current.set(Calendar.HOUR, 0);
				current.set(Calendar.MINUTE, 0);
				current.set(Calendar.SECOND, 0);
				
				int year_e = in_app_expired.get(Calendar.YEAR);
				int month_e = in_app_expired.get(Calendar.MONTH);
				int day_e = in_app_expired.get(Calendar.DAY_OF_MONTH);
				
				int year_c = current.get(Calendar.YEAR);
				int month_c= current.get(Calendar.MONTH);
				int day_c = current.get(Calendar.DAY_OF_MONTH);
				
				// expired only once the expiry day is over
				isExpired = year_c > year_e
						|| (year_c == year_e && (month_c > month_e
						|| (month_c == month_e && day_c > day_e)));
					
				
			} catch (java.text.ParseException e) {
				e.printStackTrace();
				return true;
			}
		}		
		return isExpired;
	}
		
	public static void saveInAppPurchaseToken(Context context, String purchaseToken) {
		SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		Editor editor = pref.edit();
		editor.putString(IN_APP_PURCHASE_TOKEN, purchaseToken);
		editor.commit();
	}
	
	public static String getInAppPurchaseToken(Context context) {
		SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		return pref.getString(IN_APP_PURCHASE_TOKEN, null);
	}
	
	/**
	 * Loads the image, subsampled for the requested size, and if its size differs, cuts a centred
	 * region with the same aspect ratio as width×height. The region is not rescaled to the
	 * requested size. Example: a 400×300 image asked for 200×200 gives scale max(0.5, 0.667) =
	 * 0.667, a 300×300 region at x = 50, y = 0.
	 */
	public static Bitmap getCroppedImageFromCacheOrUrl(Context context, String url, int width, int height) {
		Bitmap image = getImageFromCacheOrUrl(context, url, width, height, false);
		if (image != null) {
			int imageWidth = image.getWidth();
			int imageHeight = image.getHeight();
			float requiredWidth = width;
			float requiredHeight = height;
			Point thumbnailPoint = new Point(0, 0);
			if (!(imageWidth == width && imageHeight == height)) {
				// Taking the larger factor keeps width/scale ≤ imageWidth and height/scale ≤
				// imageHeight, so the region fits inside the image apart from float truncation.
				float scaleFactor = getScale(imageWidth, imageHeight,
							width, height);
				requiredWidth = (width / scaleFactor);
				requiredHeight = (height / scaleFactor);
				thumbnailPoint.x = Math.abs((imageWidth - Double.valueOf(requiredWidth).intValue()) / 2);
				thumbnailPoint.y = Math.abs((imageHeight - Double.valueOf(requiredHeight).intValue()) / 2);
				image = Bitmap.createBitmap(image, thumbnailPoint.x, thumbnailPoint.y, Double.valueOf(requiredWidth).intValue(), Double.valueOf(requiredHeight).intValue());
			}
		}
		return image;
	}
	
	/**
	 * Same crop as the four-argument overload, which behaves like this one with circled false; a
	 * circled image gets its mask before the crop.
	 */
	public static Bitmap getCroppedImageFromCacheOrUrl(Context context, String url, int width, int height, boolean circled) {
		Bitmap image = getImageFromCacheOrUrl(context, url, width, height, circled);
		if (image != null) {
			int imageWidth = image.getWidth();
			int imageHeight = image.getHeight();
			float requiredWidth = width;
			float requiredHeight = height;
			Point thumbnailPoint = new Point(0, 0);
			if (!(imageWidth == width && imageHeight == height)) {
				float scaleFactor = getScale(imageWidth, imageHeight,
							width, height);
				requiredWidth = (width / scaleFactor);
				requiredHeight = (height / scaleFactor);
				thumbnailPoint.x = Math.abs((imageWidth - Double.valueOf(requiredWidth).intValue()) / 2);
				thumbnailPoint.y = Math.abs((imageHeight - Double.valueOf(requiredHeight).intValue()) / 2);
				image = Bitmap.createBitmap(image, thumbnailPoint.x, thumbnailPoint.y, Double.valueOf(requiredWidth).intValue(), Double.valueOf(requiredHeight).intValue());
			}
		}
		return image;
	}
	
	public static Bitmap getNormalImage(Context context, String url, boolean circled) {
		// Sizes of -1 make getOptions skip subsampling, so the full-size image is decoded.
		return getImageFromCacheOrUrl(context, url, -1, -1, circled);
	}
	
	private static Bitmap getImageFromCacheOrUrl(Context context, String url, int width, int height, boolean circled) {
		// A circled image is cached apart from the plain one of the same URL
		String filename = url.replaceAll("[\\/:?]", "_") + (circled ? "_circled" : "");
		Bitmap image = getImageFromCache(context, filename, width, height);
		if (image == null) {
			// A fresh download is not subsampled; only later loads from the cache file use width
			// and height.
			image = downloadImage(context, url, circled);
			if (image != null) {
				saveImageInCache(context, filename, image);
			} else {
				image = null;
			}
		}
		return image;
	}
	
	private static Bitmap getImageFromCache(Context context, String filename, int requiredWidth, int requiredHeight) {
		String filePath = context.getFilesDir().getAbsolutePath() + "/" + filename;
		BitmapFactory.Options options = getOptions(filePath, requiredWidth, requiredHeight);
		// decodeFile returns null when the file is missing or can't be decoded, and the caller
		// then downloads the image.
		return BitmapFactory.decodeFile(filePath, options);
	}
	
	private static BitmapFactory.Options getOptions(String filePath, int requiredWidth, int requiredHeight) {
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    // This first pass fills only outWidth and outHeight without allocating pixels; the flag is
	    // cleared below so the real decode returns a bitmap.
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(filePath, options);

	    if (requiredWidth > 0 && requiredHeight > 0) {
	        options.inSampleSize = calculateInSampleSize(options, requiredWidth, requiredHeight);
	    } else {
	        options.inSampleSize = 1;
	    }

	    options.inJustDecodeBounds = false;
	    return options;
	}
	
	/**
	 * Doubles the sample size while both halved dimensions stay above the request, so the decoded
	 * image is never smaller than requested. Example: 2000×1500 for 200×200 gives half 1000×750;
	 * at 4 the height check 187 > 200 fails, so the image decodes at 500×375.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    final int height = options.outHeight;
	    final int width  = options.outWidth;
	    int inSampleSize = 1;

	    if (height > reqHeight || width  > reqWidth) {
	        final int halfHeight = height / 2;
	        final int halfWidth  = width  / 2;

	        while ((halfHeight / inSampleSize) > reqHeight && (halfWidth  / inSampleSize) > reqWidth) {
	            inSampleSize *= 2;
	        }
	    }

	    return inSampleSize;
	}
	
	private static float getScale (int width, int height, int newWidth, int newHeight) {
		float widthFactor = (float) newWidth / (float) width;
		float heightFactor = (float) newHeight / (float) height;
		float scaleFactor = widthFactor > heightFactor ? widthFactor : heightFactor;
		return scaleFactor;
	}	
	
	private static void saveImageInCache(Context context, String filename, Bitmap img) {		
		FileOutputStream fos = null;

		try {           
		    fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
		    // The PNG format is lossless, so the quality value 100 has no effect.
		    img.compress(CompressFormat.PNG, 100, fos);
		    fos.close();
		} catch (FileNotFoundException e) {
		    e.printStackTrace();
		} catch (IOException e) {
		    e.printStackTrace();
		} finally {
			try {
				// Runs after the close in the try block; closing a FileOutputStream twice has no
				// effect, and fos is still null when openFileOutput threw, hence the
				// NullPointerException catch. A failed save is only logged, so the next load
				// downloads again.
				fos.close();
			} catch (IOException e) {				
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}			
		}		
		
	}
	
	/**
	 * Decodes the URL stream at its native size in ARGB_8888. Any exception, such as a bad URL or
	 * a failed read, is logged and turns into a null result.
	 */
	private static Bitmap downloadImage(Context context, String imgUrl, boolean circled) {
		Bitmap result = null;
		try {
			URL url = new URL(imgUrl);
			InputStream in = url.openStream();
			BufferedInputStream buf = new BufferedInputStream(in);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inScaled = false;
			opts.inDither = false;
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap bMap = BitmapFactory.decodeStream(buf, null, opts);
			if (in != null) {
				in.close();
			}
			if (buf != null) {
				buf.close();
			}
			
			if(circled && bMap != null)
			{
				Bitmap output = Bitmap.createBitmap(bMap.getWidth(), bMap.getHeight(), Config.ARGB_8888);
		        Canvas canvas = new Canvas(output);

		        final Paint paint = new Paint();
		        final Rect rect = new Rect(0, 0, bMap.getWidth(), bMap.getHeight());

		        paint.setAntiAlias(true);
		        canvas.drawARGB(0, 0, 0, 0);
		        // The radius is half the width, centred on the image; for a 200×100 image the
		        // circle has radius 100 and is cut at the top and bottom.
		        canvas.drawCircle(bMap.getWidth() / 2, bMap.getHeight() / 2, bMap.getWidth() / 2, paint);
		        // SRC_IN keeps the bitmap's pixels only where the circle was drawn, leaving the
		        // rest transparent.
		        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		        canvas.drawBitmap(bMap, rect, rect, paint);
				bMap = output;
			}
			
			result = bMap;
		} catch (Exception e) {
			Log.e("Error reading file", e.toString());
		}
		return result;
	}
	
	public static String upperFirstLetter( String text ) {
        // Null and empty strings are returned as they are; the first character is upper-cased with
        // the default locale.
        return text != null && text.length() > 0 ? String.valueOf(text.charAt(0)).toUpperCase() + text.subSequence(1, text.length()): text;
    }
	
	public static int convertPixelsToDp(Context context, int pixels) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Pixels are divided by the density over 160; 300 px at 480 dpi gives 300 / 3 = 100 dp,
        // and the fraction is truncated.
        float dp = pixels / (metrics.densityDpi / 160f);
        return Double.valueOf(dp).intValue();
    }
	
	public static Date getDateByPeriodo(String periodo) {
		Date date = null;
		if (periodo != null) {
			String[] periodoSplit = periodo.split("-");
			// Only a string with exactly one dash is converted; anything else returns null. A
			// non-numeric part throws NumberFormatException. The week rules and day numbers are
			// those of getPeriodoByDate: Monday = 1 … Sunday = 7 become Calendar's MONDAY … SUNDAY.
			if (periodoSplit.length == 2) {
				// Year and time of day come from the current clock. Example: "05-3" sets week 5
				// and 3 % 7 + 1 = 4, which is Calendar.WEDNESDAY; a day of 7 gives 1, which is
				// Calendar.SUNDAY.
				Calendar calendar = Calendar.getInstance();
				calendar.setFirstDayOfWeek(Calendar.MONDAY);
				calendar.setMinimalDaysInFirstWeek(4);
				calendar.set(Calendar.WEEK_OF_YEAR, Integer.valueOf(periodoSplit[0]));
				calendar.set(Calendar.DAY_OF_WEEK, Integer.valueOf(periodoSplit[1]) % 7 + 1);
				date = new Date(calendar.getTimeInMillis());
			}
		}
		return date;
	}
	
	/**
	 * Weeks start on Monday and the first week must have at least 4 days; the week is zero-padded
	 * and the day runs from 1 to 7. A Wednesday in week 5 gives "05-3"; the year is not included.
	 */
	public static String getPeriodoByDate(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.setFirstDayOfWeek(Calendar.MONDAY);
		calendar.setMinimalDaysInFirstWeek(4);
		return String.format("%02d-%d", calendar.get(Calendar.WEEK_OF_YEAR), giorni_settimana.get(calendar.get(Calendar.DAY_OF_WEEK)));
	}
	
	/**
	 * Maps Calendar's DAY_OF_WEEK constants to Monday = 1 … Sunday = 7 for getPeriodoByDate.
	 */
	private static final GiorniSettimanaHashMap giorni_settimana = new GiorniSettimanaHashMap();
	private static class GiorniSettimanaHashMap extends HashMap<Integer, Integer> {
		public GiorniSettimanaHashMap() {
			put(Calendar.MONDAY, 1);
			put(Calendar.TUESDAY, 2);
			put(Calendar.WEDNESDAY, 3);
			put(Calendar.THURSDAY, 4);
			put(Calendar.FRIDAY, 5);
			put(Calendar.SATURDAY, 6);
			put(Calendar.SUNDAY, 7);
		}
	}
	
	/**
	 * Recipe 1 fires at 11:00 and recipe 2 at 17:50; any other value also fires at 17:50 with its
	 * extra rewritten to 2, while the request codes still use the value passed in.
	 */
	public static void setDayRecipeAlarm(Context context, int numberOfRecipe) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intentAlarm = new Intent(context, RicetteAlarmBroadcastReceiver.class);
		intentAlarm.putExtra("numberOfRecipe", numberOfRecipe);
		
		Calendar calendar = Calendar.getInstance();
		
		switch(numberOfRecipe)
		{
		case 1:
			calendar.set(Calendar.HOUR_OF_DAY, 11);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			break;
		case 2:
			calendar.set(Calendar.HOUR_OF_DAY, 17);
			calendar.set(Calendar.MINUTE, 50);
			calendar.set(Calendar.SECOND, 0);
			break;
		default:
			calendar.set(Calendar.HOUR_OF_DAY, 17);
			calendar.set(Calendar.MINUTE, 50);
			calendar.set(Calendar.SECOND, 0);
			intentAlarm.putExtra("numberOfRecipe", 2);
			break;
		}
		
		// Schedules DAYS_IN_ALARM (15) one-shot alarms at the same clock time on consecutive days.
		// The request code changes with i and with numberOfRecipe, so each day of each series gets
		// its own PendingIntent; setting an alarm with an equal PendingIntent replaces the earlier one.
		for(int i = 0; i < DAYS_IN_ALARM; i++)
		{
			// one alarm per day, starting today, or tomorrow once today's time has passed
			if (i > 0 || calendar.before(Calendar.getInstance())) calendar.add(Calendar.DAY_OF_YEAR, 1);
			// Request codes run from numberOfRecipe × 15 to numberOfRecipe × 15 + 14, so series 1
			// uses 15 to 29 and series 2 uses 30 to 44, and the two never overlap.
			alarmManager.set(
					AlarmManager.RTC_WAKEUP, 
					calendar.getTimeInMillis(), 
					PendingIntent.getBroadcast(context, numberOfRecipe*DAYS_IN_ALARM + i, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT)
					);
		}
		
		// Recording the time here makes mustSetAlarmDayRecipes return false for the next 15 days.
		RicettePerCucinareUtils.setDayRecipesAlarmManagerDone(context);
	}

	/**
	 * Writes the image as PNG to the Pictures folder of external storage, named by the current
	 * epoch seconds, and returns its file Uri. It returns null when the image can't be loaded or
	 * written.
	 */
	public static Uri getImageForSharing(Context context, String url) {
		Uri uri = null;
		Bitmap imgToShare = getNormalImage(context, url, false);
		if(imgToShare != null){
			File photoToShare = new File(new File(Environment.getExternalStorageDirectory(), "Pictures"), String.valueOf(Calendar.getInstance().getTimeInMillis() / 1000));
			FileOutputStream photoStream = null;
			try {
				photoStream = new FileOutputStream(photoToShare);
	            imgToShare.compress(CompressFormat.PNG, 100, photoStream);
	            // The Uri is set only after the write and flush succeed, so a failed write returns
	            // null.
	            photoStream.flush();
	            uri = Uri.fromFile(photoToShare);
	        } catch (FileNotFoundException e)
		    {
		    	e.printStackTrace();
		    } catch (IOException e) {
				e.printStackTrace();
			} finally {
				if(photoStream != null){
					try {
						photoStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return uri;
	}

	
}
