/*
 * Shows the recipes that match an advanced search; their ids arrive in the id_ricette_trovate
 * intent extra. onCreate posts the id list to a Handler instead of loading it directly. The
 * handler fetches the recipes through GenericDAO, cuts them into pages of four (six on tablets)
 * and installs one FragmentRisultatiRicercaAvanzata per page. Leaving by button or back key
 * returns check_param true, while a recipe screen that returns nothing or check_param false closes
 * this screen as well.
 */
package it.dortelor.ricettepercucinare;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.webtrekk.android.tracking.Webtrekk;

import it.dortelor.ricettepercucinare.db.GenericDAO;
import it.dortelor.ricettepercucinare.fragment.FragmentRisultatiRicercaAvanzata;
import it.dortelor.ricettepercucinare.objects.Ricetta;
import it.dortelor.ricettepercucinare.utils.RicettePerCucinarePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import zenrivan.ricetteitaliane.R;

public class RisultatiRicercaAvanzata extends RicetteActivityWithTabAction {
	
	/**
	 * Message code for the only case the handler processes; other what values pass through the
	 * switch with no effect.
	 */
	private static final int EXTRACT_RECIPES_FROM_DB = 1;
	
	/**
	 * Request code handled in activityResult.
	 */
	public static final int SHOW_RECIPE = 2;
	
	private ViewPager pager;
	
	private Tracker GATracker;
	
	/**
	 * Created in a field initializer, so it binds to the looper of the thread that builds the
	 * activity. The posted message is therefore handled after onCreate returns, and the DAO query
	 * runs on that same thread.
	 */
	private Handler risultatiRicercaAvanzataHandler = new Handler () {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch(msg.what) {
			
				case EXTRACT_RECIPES_FROM_DB:
					try {
						// msg.obj holds the list placed there by onCreate. A ClassCastException is
						// caught and printed, which leaves the pager without an adapter.
						List<String> ids = (ArrayList<String>)msg.obj;
						GenericDAO dao = new GenericDAO(RisultatiRicercaAvanzata.this);
						List<Ricetta> ricetteTrovate = dao.getRecipesForAdvancedSearch(ids);
						dao.close();
						
						// A null or empty result shows a toast and closes the screen through
						// BtnBackAction, so the opener still receives check_param true.
						if(ricetteTrovate == null || ricetteTrovate.size() == 0){
							Toast.makeText(RisultatiRicercaAvanzata.this, getString(R.string.no_result), Toast.LENGTH_SHORT).show();
							BtnBackAction(getCurrentFocus());
							return;
						}
						
						List<Fragment> fragments = new ArrayList<Fragment>();
						
						List<Ricetta> ricettePerFragment = new ArrayList<Ricetta>();
						
						// Items per page: 4, or 6 on tablets.
						int itemForPage = 4;
						if(((RicettePerCucinareApplication)getApplication()).isOnTablet())
							itemForPage = 6;
						
						// A page is flushed whenever i reaches a multiple of itemForPage after the
						// first item. For 10 recipes on a phone, flushes at i = 4 and 8 give two
						// pages of 4, and the remaining 2 are flushed after the loop.
						for(int i=0; i<ricetteTrovate.size(); i++){
							if(i > 0 && (i % itemForPage) == 0){
								FragmentRisultatiRicercaAvanzata fragment = 
										(FragmentRisultatiRicercaAvanzata)Fragment.instantiate(RisultatiRicercaAvanzata.this, FragmentRisultatiRicercaAvanzata.class.getName());
								fragment.setRicette(ricettePerFragment);
								fragments.add(fragment);
								ricettePerFragment = new ArrayList<Ricetta>();
							}
							ricettePerFragment.add(ricetteTrovate.get(i));
						}
						
						if(ricettePerFragment.size() > 0){
							FragmentRisultatiRicercaAvanzata fragment = 
									(FragmentRisultatiRicercaAvanzata)Fragment.instantiate(RisultatiRicercaAvanzata.this, FragmentRisultatiRicercaAvanzata.class.getName());
							fragment.setRicette(ricettePerFragment);
							fragments.add(fragment);
						}
						
						// pager is assigned only when the ids extra was present, which is also the
						// only path that posts this message.
						if(pager != null){
							RicettePerCucinarePagerAdapter adapter = new RicettePerCucinarePagerAdapter(getSupportFragmentManager(), fragments);
							pager.setAdapter(adapter);
						}
					} catch (ClassCastException e) {
						e.printStackTrace();
					}
					break;
					
			}
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_risultati_ricerca_avanzata);
		
		List<String> idsRicetteTrovate = getIntent().getStringArrayListExtra("id_ricette_trovate");
		
		if(idsRicetteTrovate != null){
			pager = (ViewPager) findViewById(R.id.pager_risultati_ricerca_avanzata);
			
			Message msg = new Message();
			msg.what = EXTRACT_RECIPES_FROM_DB;
			msg.obj = idsRicetteTrovate;
			
			risultatiRicercaAvanzataHandler.sendMessage(msg);
		}
		else{
			// Without ids the screen closes, but the tracker code below still runs, because finish
			// does not stop this method.
			BtnBackAction(getCurrentFocus());
		}
		
		GATracker = ((RicettePerCucinareApplication)getApplication()).getTracker();
		if(GATracker != null){
			GATracker.setScreenName("Risultati ricerca avanzata");
	        GATracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}
	
	@Override
	public void onBackPressed() {
		// BtnBackAction already calls finish and sets the result that the opener receives;
		// super.onBackPressed runs after it.
		BtnBackAction(getCurrentFocus());
		super.onBackPressed();
	}
	
	/**
	 * Reports RESULT_OK with check_param true, which the activityResult methods here treat as a
	 * plain return that keeps the opener open.
	 */
	public void BtnBackAction(View v){
		Intent returnIntent = new Intent();
		returnIntent.putExtra("check_param", true);
		setResult(RESULT_OK, returnIntent);
		finish();
	}
	
	@Override
	protected void onAppPurchased() {}

	@Override
	protected void onStart() {
		super.onStart();
		Webtrekk.activityStart(this);
		RicettePerCucinareApplication application = (RicettePerCucinareApplication) getApplication();
		application.webtrekkTrackPage("risultati_ricerca_avanzata");
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Webtrekk.activityStop(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		activityResult(requestCode, resultCode, data);
	}
	
	/**
	 * A recipe screen returning no data, or check_param false, closes this screen too, so a close
	 * travels back up the chain. Any other request code goes to the superclass.
	 */
	public void activityResult(int requestCode, int resultCode, Intent data){
		switch(requestCode){
			case SHOW_RECIPE:
				if(data != null){					
					boolean checkParam = data.getBooleanExtra("check_param", false);
					if(!checkParam)
						finish();
				}
				else {
					finish();
				}
				
				break;
				
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

}
