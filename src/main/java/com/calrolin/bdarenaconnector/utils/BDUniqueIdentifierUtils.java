/*
 * Looks up the Google Play services advertising ID in a background AsyncTask and reports the
 * outcome through a UDIDGeneratorCallback. A lazily created singleton starts each lookup, and
 * every call runs its own task. The result arrives in onPostExecute on the main thread:
 * onUDIDReceived gets the ID, and onError is called when the lookup failed or limited ad tracking
 * is on.
 */
package com.calrolin.bdarenaconnector.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class BDUniqueIdentifierUtils {
	
	// --------------------------------
	// Inner classes
	// --------------------------------
	
	public interface UDIDGeneratorCallback {
		void onUDIDReceived(String udid);
		void onError();
	}
	
	private class GetAdvertisingID extends AsyncTask<Void, Void, String> {
		
		private UDIDGeneratorCallback callback;
		private Context context;
		
		public GetAdvertisingID(UDIDGeneratorCallback callback, Context context) {
			this.callback = callback;
			this.context = context;
		}

		@Override
		protected String doInBackground(Void... params) {
			AdvertisingIdClient.Info adInfo = null;
			
			try {
				// The lookup blocks, which is why it runs in doInBackground. Every exception is
				// swallowed, leaving adInfo null, which the next step turns into onError.
				adInfo = AdvertisingIdClient.getAdvertisingIdInfo(this.context);
			} catch (GooglePlayServicesNotAvailableException e) {
			} catch (GooglePlayServicesRepairableException e) {
			} catch (IOException e) {
			} catch (Exception exception) {
			}

			String advertId = null;
			
			try{
				// When the user has limited ad tracking, the ID is withheld and the caller
				// receives onError instead.
				if (adInfo != null && !adInfo.isLimitAdTrackingEnabled()) {
					advertId = adInfo.getId();
				} else {
					advertId = null;
				}
				
			}
			catch (NullPointerException exception){
				advertId = null;
			}

			return advertId;
		}

		@Override
		protected void onPostExecute(String advertId) {
			// With a null callback, the result is dropped silently.
			if (advertId != null) {
				if (this.callback != null)
					this.callback.onUDIDReceived(advertId);
			} else {
				if (this.callback != null)
					this.callback.onError();
			}
		}
	}

	// --------------------------------
	// Methods
	// --------------------------------
	
	private static BDUniqueIdentifierUtils instance = null;
	/**
	 * Creates the single instance on the first call and returns it afterwards.
	 */
	public static BDUniqueIdentifierUtils getInstance() {
		if (instance == null) {
			instance = new BDUniqueIdentifierUtils();
		}

		return instance;
	}
	
	private BDUniqueIdentifierUtils () {
		
	}
	
	/**
	 * Retrieves the advertising ID and notifies the caller through a
	 * UDIDGeneratorCallback.
	 * @param context
	 * @param callback
	 */
	public void getBDUniqueIdentifier(Context context, UDIDGeneratorCallback callback) {
		(new GetAdvertisingID(callback, context)).execute();
	}
}
