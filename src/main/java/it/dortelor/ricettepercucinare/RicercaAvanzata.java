/*
 * Collects up to four ingredients, sends them to the web service on a background thread and opens
 * RisultatiRicercaAvanzata with the ids of the recipes it finds. While the search runs, a progress
 * dialog is shown and dismissed through Handler messages, because the worker thread can't touch
 * views. Cancelling the dialog cancels the task. The alreadyLaunched flag blocks a second search
 * until the first finishes or is cancelled. On tablets a banner ad is loaded unless ads can be
 * blocked, and it is hidden after a purchase. Returning from the results screen finishes this
 * activity unless the results screen sets check_param to true.
 */
package it.dortelor.ricettepercucinare;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.webtrekk.android.tracking.Webtrekk;

import it.dortelor.ricettepercucinare.utils.RicettePerCucinareUtils;
import it.dortelor.ricettepercucinare.utils.WebservicesInterface;
import it.dortelor.ricettepercucinare.view.GoogleAdsWithCloseButton;

import java.util.ArrayList;
import java.util.List;

import zenrivan.ricetteitaliane.R;

public class RicercaAvanzata extends RicetteActivityWithTabAction {

	private EditText ingrediente1, ingrediente2, ingrediente3, ingrediente4;
	/**
	 * Set just before a search starts; cleared in both onPostExecute and onCancelled, so a new
	 * search can start after either ending.
	 */
	private boolean alreadyLaunched = false;
	private Tracker GATracker;
	/**
	 * Request code used to recognise the results screen's reply in onActivityResult.
	 */
	public static final int ACTION_VIEW_SEARCH_RESULT = 20;
	private AdvancedSearchTask searchTask;
	private static final int SHOW_PROGRESS_BAR = 1;
	private static final int DISMISS_PROGRESS_BAR = 2;
	private ProgressDialog progressDialog;
	private GoogleAdsWithCloseButton adView = null;
	
	/**
	 * The Handler is created while the activity is constructed on the main thread, so
	 * handleMessage runs there even when messages are sent from doInBackground.
	 */
	private Handler ricercaAvanzataHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
				case SHOW_PROGRESS_BAR:
					// Each SHOW message builds a new dialog, and progressDialog holds the most
					// recent one.
					progressDialog = new ProgressDialog(RicercaAvanzata.this);
					progressDialog.setMessage(getString(R.string.caricamento));
					progressDialog.setIndeterminate(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling makes the task run onCancelled instead of onPostExecute,
							// which resets alreadyLaunched and skips opening the results screen.
							searchTask.cancel(true);
							ricercaAvanzataHandler.sendEmptyMessage(DISMISS_PROGRESS_BAR);
							Toast.makeText(RicercaAvanzata.this, getString(R.string.ricerca_interrotta), Toast.LENGTH_SHORT).show();
						}
					});
					progressDialog.show();
					break;
				case DISMISS_PROGRESS_BAR:
					// Null when no SHOW message has been handled yet, for example when DISMISS is
					// sent from onActivityResult.
					if(progressDialog != null)
					{
						progressDialog.dismiss();
					}
					break;
				default:
					super.handleMessage(msg);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_ricerca_avanzata);
		RicettePerCucinareApplication app = (RicettePerCucinareApplication) getApplication();
		// Ads exist only on tablets; the close listener is set even when loading the ad is
		// skipped.
		if(app.isOnTablet())
		{
			adView = (GoogleAdsWithCloseButton) findViewById(R.id.admobview_header_tablet);
			
			if(!RicettePerCucinareUtils.canBlockAdViews(this))
			{
				AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
			}
			
			adView.setOnCloseListener(new GoogleAdsWithCloseButton.onCloseListener() {
				@Override
				public void onClose() {
					BtnCloseBanner(getCurrentFocus(), false);
				}
			});
		}
		
		ingrediente1 = (EditText) findViewById(R.id.edittext_ricerca_avanzata_ingrediente_1);
		ingrediente1.setTypeface(getFont());
		ingrediente2 = (EditText) findViewById(R.id.edittext_ricerca_avanzata_ingrediente_2);
		ingrediente2.setTypeface(getFont());
		ingrediente3 = (EditText) findViewById(R.id.edittext_ricerca_avanzata_ingrediente_3);
		ingrediente3.setTypeface(getFont());
		ingrediente4 = (EditText) findViewById(R.id.edittext_ricerca_avanzata_ingrediente_4);
		ingrediente4.setTypeface(getFont());
		// Only a hardware Enter key event moves focus to the next field; soft keyboard actions
		// with a null event are left unhandled.
		ingrediente1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if(event != null)
				{
					if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
					{
						ingrediente2.requestFocus();
						handled = true;
					}
				}
				return handled;
			}
		});
		ingrediente2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if(event != null)
				{
					if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
					{
						ingrediente3.requestFocus();
						handled = true;
					}
				}
				return handled;
			}
		});
		ingrediente3.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if(event != null)
				{
					if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
					{
						ingrediente4.requestFocus();
						handled = true;
					}
				}
				return handled;
			}
		});
		ingrediente4.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// The last field starts the search on the search or done action or on Enter,
				// unlike the first three fields, which only move focus.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || 
						actionId == EditorInfo.IME_ACTION_DONE ||
						(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
				    BtnSendAdvancedSearch(getCurrentFocus());
				    handled = true;
				}
				return handled;
			}
		});
		
		GATracker = ((RicettePerCucinareApplication)getApplication()).getTracker();
		if(GATracker != null)
		{
			GATracker.setScreenName("Ricerca avanzata");
			GATracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}
	
	/**
	 * Trims each field and keeps only the non-blank ones, in field order; for example "uova", "",
	 * " farina ", "" gives ["uova", "farina"]. If all four fields are blank, a toast is shown
	 * instead, and calls made while a search is running do nothing.
	 */
	public void BtnSendAdvancedSearch(View v)
	{
		if(!alreadyLaunched)
		{
			String ingredientText1 = ingrediente1.getText().toString().trim();
			String ingredientText2 = ingrediente2.getText().toString().trim();
			String ingredientText3 = ingrediente3.getText().toString().trim();
			String ingredientText4 = ingrediente4.getText().toString().trim();
			if(ingredientText1.length() == 0 && ingredientText2.length() == 0 &&
					ingredientText3.length() == 0 && ingredientText4.length() == 0)
			{
				Toast.makeText(this, getString(R.string.errore_no_ingredienti), Toast.LENGTH_SHORT).show();
			}
			else
			{
				List<String> ings = new ArrayList<String>();
				if(ingredientText1.length() > 0)
					ings.add(ingredientText1);
				if(ingredientText2.length() > 0)
					ings.add(ingredientText2);
				if(ingredientText3.length() > 0)
					ings.add(ingredientText3);
				if(ingredientText4.length() > 0)
					ings.add(ingredientText4);
				searchTask = new AdvancedSearchTask(ings);
				// The flag is set before execute, so taps made before the task finishes are
				// ignored.
				alreadyLaunched = true;
				HideKeyboard(getCurrentFocus());
				searchTask.execute();
			}
		}
	}
	
	private class AdvancedSearchTask extends AsyncTask<Void, Void, Void>
	{
		private List<String> ingredients = null;
		private List<String> ids = null;
		
		public AdvancedSearchTask(List<String> ingredients)
		{
			super();
			this.ingredients = ingredients;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Posts to the handler because this method runs on a worker thread.
			ricercaAvanzataHandler.sendEmptyMessage(SHOW_PROGRESS_BAR);
			// ids may come back null; onPostExecute treats null like an empty list.
			ids = WebservicesInterface.advancedSearch(RicercaAvanzata.this, ingredients);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			ricercaAvanzataHandler.sendEmptyMessage(DISMISS_PROGRESS_BAR);
			// Reset before the results screen opens, so a new search is possible after returning.
			alreadyLaunched = false;
			if(ids != null && ids.size() > 0)
			{
				Intent risultatiIntent = new Intent(RicercaAvanzata.this, RisultatiRicercaAvanzata.class);
				// putStringArrayListExtra needs an ArrayList, so this cast requires advancedSearch
				// to return one.
				risultatiIntent.putStringArrayListExtra("id_ricette_trovate", (ArrayList<String>)ids);
				startActivityForResult(risultatiIntent, ACTION_VIEW_SEARCH_RESULT);
			} else
			{
				Toast.makeText(RicercaAvanzata.this, getString(R.string.no_result), Toast.LENGTH_SHORT).show();
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			alreadyLaunched = false;
		}
	}
	
	public void HideKeyboard(View v)
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Always uses ingrediente1's window token, whatever view is passed; all the fields share
		// one window.
		imm.hideSoftInputFromWindow(ingrediente1.getWindowToken(), 0);
	}
	
	private Typeface getFont()
	{
		// Loads the font from assets on every call, so onCreate loads it four times.
		return Typeface.createFromAsset(getAssets(), "fonts/jubilat/Jubilat-Regular.otf");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Webtrekk.activityStart(this);
		((RicettePerCucinareApplication)getApplication()).webtrekkTrackPage("ricerca_avanzata");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Webtrekk.activityStop(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Checks Google Play services on every resume and shows the library's error dialog with
		// request code 0.
		int playServiceAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if(playServiceAvailable != ConnectionResult.SUCCESS)
		{
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(playServiceAvailable, this, 0);
			// An error that the user cannot resolve gives no dialog
			if (dialog != null) dialog.show();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode)
		{
		case ACTION_VIEW_SEARCH_RESULT:
			// A missing check_param extra defaults to false, so the activity finishes; a null
			// intent also finishes it.
			if(data != null)
			{
				boolean checkParam = data.getBooleanExtra("check_param", false);
				if(!checkParam)
				{
					ricercaAvanzataHandler.sendEmptyMessage(DISMISS_PROGRESS_BAR);
					finish();
				}
			} else
			{
				ricercaAvanzataHandler.sendEmptyMessage(DISMISS_PROGRESS_BAR);
				finish();
			}
			break;
		default:
			// Other request codes go to the superclass.
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	protected void onAppPurchased() {
		if(adView != null)
		{
			// INVISIBLE hides the banner but keeps its space in the layout.
			adView.setVisibility(View.INVISIBLE);
		}
	}
}
