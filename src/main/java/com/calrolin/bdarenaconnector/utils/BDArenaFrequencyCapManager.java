package com.calrolin.bdarenaconnector.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class BDArenaFrequencyCapManager {
	
	// --------------------------------
    // Constants
    // --------------------------------
	
	private final static String SHARED_PREFERENCES_NAME = "arenadaemon_fq_preferences";
	
	private final static String TODAY_DATE = "arenadaemon_fc_played_last_saved_today_date";
	
	private final static String LOCAL_SESSION_INDEX = "arenadaemon_frequecy_cap_local_session_index";
	
	private final static String DISPLAY_CONSUMED_LOCAL = "arenadaemon_frequecy_cap_display_consumed_local_";
	
	private final static String CHECKSUM = "arenadaemon_frequecy_cap_checksum";
	
	private final static String SETTINGS = "arenadaemon_frequecy_cap_settings";
	
	private final static String LAST_PLAYED_TIME = "arenadaemon_fc_last_played_time_";
	
	private final static int FREQUENCY_CAP_DEFAULT_VALUE = Integer.MAX_VALUE;
	
	private final static int SKIP_AFTER_IN_SECS_DEFAULT_VALUE = 6;
	
	private final static int TIME_INTERVAL_BETWEEN_ADS_DEFAULT_VALUE = 3600;
	
	// --------------------------------
    // Methods
    // --------------------------------
	
	private static SharedPreferences getFrequencyCapPreferences(Context context) {
		if (context == null) {
			return null;
		} else {
			return context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        }
	}
	
	private static void resetStoredData(Context context) {
		SharedPreferences.Editor prefEditor = getFrequencyCapPreferences(context).edit();
		
		prefEditor.remove(LOCAL_SESSION_INDEX);
		
		prefEditor.remove(TODAY_DATE);
		
		Map<String,?> allPref = getFrequencyCapPreferences(context).getAll();
		Set<String> keySet = allPref.keySet();
		for (String key: keySet) {
			if (key.contains(DISPLAY_CONSUMED_LOCAL) ||  key.contains(LAST_PLAYED_TIME))
				prefEditor.remove(key);
		}
		
		prefEditor.commit();
	}
	
	/**
	 * Controls the last saved date and erases frequency cap counters if needed.
	 * @param context
	 * @return false if no date had been saved yet.
	 */
	private static boolean checkDate(Context context, String key) {
		boolean result = true;		
		
		// build the current date string
		Calendar todayCalendar = new GregorianCalendar();
		String currentDateString = 
				new StringBuilder()
					.append(todayCalendar.get(Calendar.DATE))
					.append("/")
					.append(todayCalendar.get(Calendar.MONTH))
					.append("/")
					.append(todayCalendar.get(Calendar.YEAR))
					.toString();
		
		SharedPreferences pref = getFrequencyCapPreferences(context);
		SharedPreferences.Editor prefEditor = pref.edit();
		
		if (pref.contains(TODAY_DATE)) {
			String lastSavedTodayDate = pref.getString(TODAY_DATE, currentDateString);
			
			if (!lastSavedTodayDate.equalsIgnoreCase(currentDateString)) {
				// this means 1) a new day has started or 2) device time has been changed
				resetStoredData(context);
				
				// save it back
				prefEditor.putString(TODAY_DATE, currentDateString);
				prefEditor.commit();
			}
		} else {
			// first time
			resetStoredData(context);
			
			prefEditor.putString(TODAY_DATE, currentDateString);
			prefEditor.commit();
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Increments the local daily session index and saves its value.
	 * @param context
	 */
	public static void updateCurrentDailySessionIndex(Context context) {
		SharedPreferences pref = getFrequencyCapPreferences(context);
		SharedPreferences.Editor prefEditor = pref.edit();
		
		int currentSessionIndex = 0;
		if (checkDate(context, LOCAL_SESSION_INDEX))
			currentSessionIndex = pref.getInt(LOCAL_SESSION_INDEX, 0);
		
		// update
		currentSessionIndex++;
		
		// save
		prefEditor.putInt(LOCAL_SESSION_INDEX, currentSessionIndex);
		prefEditor.commit();
	}
	
	/**
	 * @param context
	 * @return the current daily session index
	 */
	public static int getCurrentDailySessionIndex(Context context) {
		checkDate(context, LOCAL_SESSION_INDEX);
		SharedPreferences pref = getFrequencyCapPreferences(context);
		return pref.getInt(LOCAL_SESSION_INDEX, 0);
	}
	
	public static void updateFrequencyCapSettings(Context context, JSONObject fcSettingsJson, String checksum) {
		String fcSettingsStringValue = "";
		if (fcSettingsJson != null)
			fcSettingsStringValue = fcSettingsJson.toString();
		
		SharedPreferences pref = getFrequencyCapPreferences(context);
		SharedPreferences.Editor prefEditor = pref.edit();
		
		// update settings
		prefEditor.putString(CHECKSUM, checksum);
		prefEditor.putString(SETTINGS, fcSettingsStringValue);
		prefEditor.commit();
	}
	
	public static int getNumberOfDisplaysStillAvailableForItem(Context context, String itemID) {
		int finalNumberOfDisplaysStillAvailableForItem;
		
		itemID = itemID.toLowerCase();
		String key = DISPLAY_CONSUMED_LOCAL + itemID;
		
		checkDate(context, key);
		SharedPreferences pref = getFrequencyCapPreferences(context);
		int currentConsumed = pref.getInt(key, 0);
		
		int dailyPlayableCount = FREQUENCY_CAP_DEFAULT_VALUE;
		
		// check in the settings
		String fcSettingsString = pref.getString(SETTINGS, null);
		if (fcSettingsString != null) {
			try {
				JSONObject fcSettings = new JSONObject(fcSettingsString);
				dailyPlayableCount = fcSettings.getJSONObject(itemID).getInt("daily_playable_video_count");
			} catch (JSONException e) {
				
			}
		}
		
		if (dailyPlayableCount < 0)
			finalNumberOfDisplaysStillAvailableForItem = Integer.MAX_VALUE;
		else {
			if (dailyPlayableCount - currentConsumed <= 0)
				finalNumberOfDisplaysStillAvailableForItem = 0;
			else
				finalNumberOfDisplaysStillAvailableForItem = dailyPlayableCount - currentConsumed;
		}
		
		return finalNumberOfDisplaysStillAvailableForItem;
	}
	
	/**
	 * Increases local consumed display for the given item.
	 * @param context
	 * @param itemID
	 */
	public static void setDisplayConsumedForItem(Context context, String itemID) {
		itemID = itemID.toLowerCase();
		
		SharedPreferences pref = getFrequencyCapPreferences(context);
		SharedPreferences.Editor prefEditor = pref.edit();
		
		String key = DISPLAY_CONSUMED_LOCAL + itemID;
		String timestampKey = LAST_PLAYED_TIME + itemID;
		
		checkDate(context, key);
		
		// save last played time
		long nowTimestamp = System.currentTimeMillis();
		prefEditor.putLong(timestampKey, nowTimestamp);
		
		int localNumberOfDisplayConsumed = pref.getInt(key, 0);
		localNumberOfDisplayConsumed++;
		
		prefEditor.putInt(key, localNumberOfDisplayConsumed);
		prefEditor.commit();
	}
	
	/**
	 * @param context
	 * @param itemID
	 * @return true if we can display an ad for the given item.<br>
	 * Rules/frequency caps are as follows:<br>
	 * 1) If "daily_playable_video_count" is specified for the given item: the SDK can display an ad only if the number of played ads for that item today is less than that limit.<br>
	 * 2) A rule can include a specific time interval to apply to (UTC time).<br>
	 * 3) The daily session index parameter and the comparator specified in the rule must be satisfied unless the rule's daily session index is negative.
	 */
	@SuppressLint("SimpleDateFormat")
	public static boolean canDisplayAdForItem(Context context, String itemID) {
		itemID = itemID.toLowerCase();
		
		SharedPreferences pref = getFrequencyCapPreferences(context);
		if (pref == null) {
			return false;
		} else {
			// check frequency cap
			int numOfDisplaysAvailable = getNumberOfDisplaysStillAvailableForItem(context, itemID);
			if (numOfDisplaysAvailable > 0) {
				// check time interval
				String timestampKey = LAST_PLAYED_TIME + itemID;
				long lastPlayedTimestamp = pref.getLong(timestampKey, 0);
				long timeIntervalBetweenAds = getTimeIntervalBetweenAdsForItem(context,itemID);
				if (System.currentTimeMillis() - lastPlayedTimestamp >= (timeIntervalBetweenAds * 1000)) {
					// check session index
					int currentSessionIndex = getCurrentDailySessionIndex(context);
					
					JSONArray rules = getRulesForItem(context, itemID);
					if (rules != null && rules.length() > 0) {
						boolean canPlayAd = false;
						for (int i = 0; i < rules.length(); i++) {
							try {
								JSONObject rule = rules.getJSONObject(i);

								// flag to be used to apply custom rules later
								boolean isAtLeastOneRuleSatisfied = false;
								
								// now compare current daily session index with the one specified in the rule
								int dailySessionIndex = rule.getInt("daily_session_index");
								if (dailySessionIndex < 0) {
									isAtLeastOneRuleSatisfied = true;
								} else {
									// get the comparator
									int currentDailySessionIndexComparator = rule.getInt("daily_session_index_comparator");
									switch (currentDailySessionIndexComparator) {
									case 0:
										// this means currentSessionIndex should be smaller than the value specified in the rule
										if (currentSessionIndex < dailySessionIndex)
											isAtLeastOneRuleSatisfied = true;
										break;

									case 1:
										// this means currentSessionIndex should be smaller than or equals to the value specified in the rule
										if (currentSessionIndex <= dailySessionIndex)
											isAtLeastOneRuleSatisfied = true;
										break;

									case 2:
										// this means currentSessionIndex should be equals to the value specified in the rule
										if (currentSessionIndex == dailySessionIndex)
											isAtLeastOneRuleSatisfied = true;
										break;

									case 3:
										// this means currentSessionIndex should be more than the value specified in the rule
										if (currentSessionIndex > dailySessionIndex)
											isAtLeastOneRuleSatisfied = true;
										break;

									case 4:
										// this means currentSessionIndex should be more than or equals to the value specified in the rule
										if (currentSessionIndex >= dailySessionIndex)
											isAtLeastOneRuleSatisfied = true;
										break;

									default:
										isAtLeastOneRuleSatisfied = true;
										break;
									}
								}
								
								// apply custom rules
								if (isAtLeastOneRuleSatisfied) {
									// check only when "start_time_utc" && "end_time_utc" are existing in the settings
									if (rule.has("start_time_utc") && rule.has("end_time_utc")) {
										// by default the concerned rule will be not satisfied
										isAtLeastOneRuleSatisfied = false;

										// apply rule concerning the time based on UTC hours
										SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
										dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
										Date startDate = dateFormat.parse(rule.getString("start_time_utc"));
										Date endDate = dateFormat.parse(rule.getString("end_time_utc"));
										Date currentDate = dateFormat.parse(dateFormat.format(new Date()));
										if (currentDate.compareTo(startDate) >= 0 && currentDate.compareTo(endDate) <= 0)
											isAtLeastOneRuleSatisfied = true;
									}
								}
								
								// if we found one rule to apply, then use it
								if (isAtLeastOneRuleSatisfied)
									return true;
								
							} catch (JSONException | ParseException e) {
								// a malformed rule doesn't block the ad
								canPlayAd = true;
							}
						}
						return canPlayAd;
					} else {
						// this means there are no rules
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	public static int getSkipAfterSecsValueForItem(Context context, String itemID) {
		int finalSkipAfterSecsValue;
		
		itemID = itemID.toLowerCase();
		
		finalSkipAfterSecsValue = SKIP_AFTER_IN_SECS_DEFAULT_VALUE;
		
		SharedPreferences pref = getFrequencyCapPreferences(context);
		
		// check in the settings
		String fcSettingsString = pref.getString(SETTINGS, null);
		if (fcSettingsString != null) {
			try {
				JSONObject fcSettings = new JSONObject(fcSettingsString);
				finalSkipAfterSecsValue = fcSettings.getJSONObject(itemID).getInt("skip_button_delay_in_secs");
			} catch (JSONException e) {
				
			}
		}
		
		return finalSkipAfterSecsValue;
	}
	
	/**
	 * Time interval between two ad plays in secs.
	 * @param context
	 * @param itemID
	 * @return the value of time interval between ads
	 */
	public static long getTimeIntervalBetweenAdsForItem(Context context, String itemID) {
		long finalTimeIntervalValue;
		
		itemID = itemID.toLowerCase();
		
		finalTimeIntervalValue = TIME_INTERVAL_BETWEEN_ADS_DEFAULT_VALUE;
		
		SharedPreferences pref = getFrequencyCapPreferences(context);
		
		// check in the settings
		String fcSettingsString = pref.getString(SETTINGS, null);
		if (fcSettingsString != null) {
			try {
				JSONObject fcSettings = new JSONObject(fcSettingsString);
				finalTimeIntervalValue = fcSettings.getJSONObject(itemID).getLong("time_interval_between_ads_in_secs");
			} catch (JSONException e) {
				
			}
		}
		
		return finalTimeIntervalValue;
	}
	
	/**
	 * @param context
	 * @param itemID
	 * @return JSONArray containing all available rules for the given item.
	 */
	public static JSONArray getRulesForItem(Context context, String itemID) {
		itemID = itemID.toLowerCase();
		
		SharedPreferences pref = getFrequencyCapPreferences(context);
		JSONArray rules = null;
		
		// check in the settings
		String fcSettingsString = pref.getString(SETTINGS, null);
		if (fcSettingsString != null) {
			try {
				JSONObject fcSettings = new JSONObject(fcSettingsString);
				rules = fcSettings.getJSONObject(itemID).getJSONArray("rules");
			} catch (JSONException e) {
				
			}
		}
		
		return rules;
	}
}
