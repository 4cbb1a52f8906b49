/*
 * Lets the user type a keyword, searches the local recipe database on a background thread and
 * shows the matches in a ViewPager, two recipes per page. A text watcher turns the search button
 * into a clear button once text is typed, and turns it back when the field is blank. The
 * keyboard's search or done key starts a new DbSearc task. When a result comes back for the
 * SHOW_RECIPE_FROM_RICERCA request code, the activity finishes.
 */
package it.dortelor.ricettepercucinare;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.webtrekk.android.tracking.Webtrekk;

import it.dortelor.ricettepercucinare.db.GenericDAO;
import it.dortelor.ricettepercucinare.fragment.FragmentRicerca;
import it.dortelor.ricettepercucinare.objects.Ricetta;
import it.dortelor.ricettepercucinare.utils.RicettePerCucinarePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import zenrivan.ricetteitaliane.R;

public class Ricerca extends RicetteActivityWithTabAction {

	private Tracker GATracker;
	private EditText ricercaText;
	/**
	 * Request code that makes onActivityResult finish this activity when the result returns.
	 */
	public static final int SHOW_RECIPE_FROM_RICERCA = 5;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ricerca);
		ricercaText = (EditText)findViewById(R.id.edittext_ricerca);
		ricercaText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Runs on every focus change, gaining or losing focus, and forces the soft
				// keyboard open after a 350 ms delay.
				ricercaText.postDelayed(new Runnable() {
					@Override
					public void run() {
						InputMethodManager imm = (InputMethodManager)getSystemService(
								Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(ricercaText, 
								InputMethodManager.SHOW_FORCED);
					}
				},350);
			}
		});
		ricercaText.addTextChangedListener(new TextWatcher() {
			
			private Button btnRicerca;
			// Makes sure the clear listener is installed only once for each run of non-blank text;
			// afterTextChanged resets it when the text becomes blank.
			private boolean iconChanged = false;
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if(!iconChanged)
				{
					// The button is looked up lazily, so btnRicerca stays null until the first
					// text change.
					btnRicerca = (Button)findViewById(R.id.btn_esegui_ricerca);
					btnRicerca.setBackgroundResource(R.drawable.btn_annulla_cerca);
					btnRicerca.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Clearing the text fires afterTextChanged with empty text, which also
							// resets iconChanged.
							ricercaText.setText("");
							v.setBackgroundResource(R.drawable.btn_cerca);
							btnRicerca.setOnClickListener(null);
							InputMethodManager imm = (InputMethodManager)getSystemService(
									Context.INPUT_METHOD_SERVICE);
							imm.showSoftInput(ricercaText, 
									InputMethodManager.SHOW_FORCED);
						}
					});
					iconChanged = true;
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Whitespace-only text counts as empty, so typing "  " restores the plain search
				// icon.
				if(s.toString().trim().length() == 0)
				{
					if(btnRicerca != null)
					{
						btnRicerca.setOnClickListener(null);
						btnRicerca.setBackgroundResource(R.drawable.btn_cerca);
					}
					iconChanged = false;
				}
			}
		});
		ricercaText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Blank text returns false, so the keyboard's default handling of the action still
				// runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH 
						|| actionId == EditorInfo.IME_ACTION_DONE) {
					String parolaCercata = v.getText().toString().trim();
					if (parolaCercata.length() > 0)
					{
						InputMethodManager imm = (InputMethodManager) getSystemService(
								Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(ricercaText.getWindowToken(), 0);
						// A new task is built for each search because an AsyncTask instance can
						// run only once.
						new DbSearc(parolaCercata).execute();
						handled = true;
					}
				}
				return handled;
			}
		});
		// Taking focus here triggers the focus listener, which opens the keyboard when the screen
		// starts.
		ricercaText.requestFocus();
		GATracker = ((RicettePerCucinareApplication)getApplication()).getTracker();
		if(GATracker != null)
		{
			GATracker.setScreenName("Ricerca");
			GATracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}
	
	@Override
	public void BtnStartSearch(View v) {
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		Webtrekk.activityStart(this);
		((RicettePerCucinareApplication)getApplication()).webtrekkTrackPage("ricerca");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Webtrekk.activityStop(this);
	}

	@Override
	protected void onAppPurchased() {
		
	}

	/**
	 * Runs the database query off the UI thread and delivers the matches on the UI thread in
	 * onPostExecute.
	 */
	private class DbSearc extends AsyncTask<Void, Void, Void>
	{
		private String filter = null;
		
		public DbSearc(String filter)
		{
			super();
			this.filter = filter;
		}
		
		private List<Ricetta> ricetteTrovate = new ArrayList<Ricetta>();
		
		@Override
		protected Void doInBackground(Void... params) {
			GenericDAO dao = new GenericDAO(Ricerca.this);
			ricetteTrovate = dao.searchRecipes(filter);
			// The DAO is opened and closed within a single query.
			dao.close();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// With no matches only a toast is shown, and the pager keeps the results of any
			// earlier search.
			if(ricetteTrovate.size() > 0)
				setResultAdapter(ricetteTrovate);
			else
				Toast.makeText(Ricerca.this, getString(R.string.no_result), Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	 * Shows a count header using the singular string for exactly one match and the plural string
	 * otherwise, then splits the matches into pages; for example, 5 recipes give pages [1,2],
	 * [3,4] and [5].
	 */
	private void setResultAdapter(List<Ricetta> ricetteTrovate)
	{
		TextView risultati = (TextView) findViewById(R.id.textview_risultati_ricerca);
		risultati.setText(String.format(getString((ricetteTrovate.size() == 1) ? 
												R.string.risultati_ricerca_singolare :
												R.string.risultati_ricerca_plurale), ricetteTrovate.size()));
		risultati.setVisibility(View.VISIBLE);
		
		// Two recipes per page
		List<Fragment> fragments = new ArrayList<Fragment>();
		List<Ricetta> ricettePerFragment = new ArrayList<Ricetta>();
		for(int i = 0; i < ricetteTrovate.size(); i++)
		{
			ricettePerFragment.add(ricetteTrovate.get(i));
			
			if(ricettePerFragment.size() == 2)
			{
				FragmentRicerca fragment = (FragmentRicerca) FragmentRicerca.instantiate(this, 
								FragmentRicerca.class.getName());
				fragment.setRecipes(ricettePerFragment);
				fragments.add(fragment);
				// A fresh list is started rather than clearing the one just passed to setRecipes.
				ricettePerFragment = new ArrayList<Ricetta>();
			}
		}
		// Handles an odd total, whose last recipe gets a page of its own.
		if(ricettePerFragment.size() > 0)
		{
			FragmentRicerca fragment = (FragmentRicerca) FragmentRicerca.instantiate(this, 
									FragmentRicerca.class.getName());
			fragment.setRecipes(ricettePerFragment);
			fragments.add(fragment);
		}
		
		ViewPager pager = (ViewPager) findViewById(R.id.pager_ricerca);
		RicettePerCucinarePagerAdapter adapter = new RicettePerCucinarePagerAdapter(getSupportFragmentManager(), fragments);
		// Each search replaces the pager's adapter with a new one.
		pager.setAdapter(adapter);
	}
	
	/**
	 * Finishes on SHOW_RECIPE_FROM_RICERCA and ignores the result code and data.
	 */
	public void activityResult(int request, int result, Intent data)
	{
		switch(request)
		{
		case SHOW_RECIPE_FROM_RICERCA:
			finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode)
		{
		case SHOW_RECIPE_FROM_RICERCA:
			finish();
			break;
		default:
			// Other request codes go to the superclass unchanged.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
