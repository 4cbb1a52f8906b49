/*
 * Builds time-stamped request signatures. Each method reads values from BDParams, mixes the
 * current Unix time in seconds with a number derived from the ids, and MD5-hashes Base64-encoded
 * key text. The result has the form "timestamp:md5", with the same timestamp used inside the
 * hashed text. hashForUDID instead joins two UDIDs with a fixed string and has no timestamp.
 */
package com.calrolin.bdarenaconnector.utils;

import android.annotation.SuppressLint;

public class BDHashing {
	
	public static String hashForReportAchievement(BDParams params) {
		
		// The casts throw ClassCastException if a parameter holds another type, and unboxing a
		// missing (null) value throws NullPointerException at the arithmetic below.
		final Integer auid = (Integer)params.get("auid");
		final Integer achievementId = (Integer)params.get("achievementId");
		final Float percentComplete = (Float)params.get("percentComplete");
		final long timestamp = System.currentTimeMillis() / 1000;
		final String accessToken = (String)params.get("accessToken");
		final String appKey = (String)params.get("appKey");
		

		final String tmpKey = appKey + accessToken;
		final String tmpKeyHash = BDUtils.md5(BDBase64.encodeBytes(tmpKey.getBytes()));
		
		// The long cast keeps the product from overflowing int. For example, auid 7, achievementId
		// 3 and percentComplete 42.9 (truncated to 42) give 100 + (21 - 42) = 79, so keyValue is
		// timestamp - 79.
		long minusValue = 100 + ((long) auid * achievementId  - (percentComplete.intValue())); 

		long keyValue = timestamp - minusValue;
		
		final String keyString = timestamp + "\r" + keyValue + "\r" + tmpKeyHash;
		final String keyStringHash = timestamp + ":" + BDUtils.md5(BDBase64.encodeBytes(keyString.getBytes()));
		
		return keyStringHash;
	}

	/**
	 * Takes its ids as numeric strings, and the key text joins accessToken before appKey. The
	 * score signature adds to the timestamp: auid "7", leaderboardId "3" and score "50" give
	 * keyValue = timestamp + 21 + 50 + 100 = timestamp + 171.
	 */
	public static String hashForPostScore(BDParams params) {
		
		final String auid = (String)params.get("auid");
		final String leaderboardId = (String)params.get("leaderboardId");
		final String score = (String)params.get("score");
		final long timestamp = System.currentTimeMillis() / 1000;
		final String accessTokenString = (String)params.get("accessToken");
		final String appKey = (String)params.get("appKey");
		
		final String tmpKey = accessTokenString + appKey;
		final String tmpKeyHash = BDUtils.md5(BDBase64.encodeBytes(tmpKey.getBytes()));
		
		String keyString =timestamp + "\r"; 
		
		// parseInt throws NumberFormatException for values that are not integers.
		int auidInteger = Integer.parseInt(auid);
		int leaderboardIdInteger = Integer.parseInt(leaderboardId);
		int scoreInteger = Integer.parseInt(score);
		long keyValue = timestamp + ((long) auidInteger*leaderboardIdInteger + scoreInteger + 100);
		
		keyString += keyValue + "\r";
		
		keyString += tmpKeyHash;
	
		String keyStringHash = timestamp + ":" + BDUtils.md5(BDBase64.encodeBytes(keyString.getBytes()));
		
		return keyStringHash;
	}
	
	public static String hashForResetPassword(BDParams params) {
		
		final String emailString = (String)params.get("email");
		final String auidString = (String)params.get("auid");
		final String accessToken = (String)params.get("accessToken");
		final String udidString = (String)params.get("udid");
		final long timestamp = System.currentTimeMillis() / 1000;
		// Takes the UTF-16 code of the first character, for example 'A' gives 65. An empty udid
		// throws StringIndexOutOfBoundsException.
		final int firstCharOfUdidInDecimal = udidString.charAt(0);
		
		String keyString = emailString + accessToken;
		
		// Strips line breaks from the Base64 text before hashing; the other two signatures hash
		// the encoded text unchanged.
		keyString = BDBase64.encodeBytes(keyString.getBytes()).replace("\r", "").replace("\n", "") ;
		
		keyString = timestamp + "\r" + (timestamp - (100 + ((long) Integer.valueOf(auidString) * firstCharOfUdidInDecimal))) + "\r" + BDUtils.md5(keyString);
		
		keyString = BDBase64.encodeBytes(keyString.getBytes()).replace("\r", "").replace("\n", "") ;
		
		final String keyStringHash = timestamp + ":" + BDUtils.md5(keyString);
		
		return keyStringHash;
	}
	
	/**
	 * Upper-cases the whole joined string, so letter case in either UDID does not change the MD5,
	 * and the same pair always gives the same hash.
	 */
	@SuppressLint("DefaultLocale")
	public static String hashForUDID(String oldUDID, String newUDID) {
		final String firstPart = "UDID_HASH_KEY_PLACEHOLDER";
	    String concat = oldUDID + "#" + firstPart + "#" + newUDID;
	    return BDUtils.md5(concat.toUpperCase());
	}
}
