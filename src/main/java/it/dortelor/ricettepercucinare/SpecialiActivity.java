/*
 * Lists the special recipe categories as ViewPager pages of six (eight on tablets), each page
 * shown by a FragmentCatSpeciali. A category is first stored with setCategoriaDaAprire and then
 * opened with openCategoriaSpeciale. Featured categories open at once; others need an
 * authenticated Parse user, and without one the login screen is started. A successful login result
 * calls openCategoriaSpeciale again, so the stored category opens after signing in. Tablets also
 * show a header banner.
 */
package it.dortelor.ricettepercucinare;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.parse.ParseUser;
import com.webtrekk.android.tracking.Webtrekk;

import it.dortelor.ricettepercucinare.db.GenericDAO;
import it.dortelor.ricettepercucinare.fragment.FragmentCatSpeciali;
import it.dortelor.ricettepercucinare.objects.Group;
import it.dortelor.ricettepercucinare.utils.RicettePerCucinarePagerAdapter;
import it.dortelor.ricettepercucinare.utils.RicettePerCucinareUtils;
import it.dortelor.ricettepercucinare.view.GoogleAdsWithCloseButton;

import java.util.ArrayList;
import java.util.List;

import zenrivan.ricetteitaliane.R;

public class SpecialiActivity extends RicetteActivityWithTabAction {
	
	/**
	 * Kept across the trip to the login screen and never cleared, so a later successful login
	 * opens whichever category was set last.
	 */
	private Group categoriaDaAprire = null;
	private GoogleAdsWithCloseButton adView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_speciali);
		
		// Hides the login prompt up front for a user who is already authenticated; a successful
		// login result hides it later as well.
		if((ParseUser.getCurrentUser() != null) && ParseUser.getCurrentUser().isAuthenticated())
			((TextView)findViewById(R.id.textview_effettua_il_login_speciali)).setVisibility(View.GONE);
		
		RicettePerCucinareApplication application = (RicettePerCucinareApplication)getApplication();
		
		if(application.isOnTablet()){
			adView = (GoogleAdsWithCloseButton)findViewById(R.id.admobview_header_tablet);

			// The ad loads only when canBlockAdViews returns false; the close listener is attached
			// regardless.
			if(!RicettePerCucinareUtils.canBlockAdViews(this))
				adView.loadAd(new AdRequest.Builder().build());
			adView.setOnCloseListener(new GoogleAdsWithCloseButton.onCloseListener(){			
				@Override
				public void onClose() {
					BtnCloseBanner(getCurrentFocus(), false);
				}
			});
		}

		GenericDAO dao = new GenericDAO(this);
		
		List<Group> categorieSpeciali = dao.getCategorieSpeciali();
		
		dao.close();
		
		// Categories per page.
		int modulo = application.isOnTablet()?8:6;
		
		List<Fragment> fragments = new ArrayList<Fragment>();
		
		Log.d("categorie speciali", String.valueOf(categorieSpeciali.size()));
		
		// With no categories, no adapter is set and the pager stays empty.
		if(categorieSpeciali.size() > 0){
			
			FragmentCatSpeciali f = null;
			List<Group> catPerFragment = null;
			
			// Each multiple of modulo first flushes the page being built and then starts a new
			// one; at i = 0 there is nothing to flush yet. For 14 categories on a phone, pages of
			// 6 are flushed at i = 6 and 12, and the last 2 are flushed after the loop.
			for(int i=0; i<categorieSpeciali.size(); i++){
				if(i % modulo == 0){
					if(f != null && catPerFragment != null){
						f.setCategorieSpeciali(catPerFragment);
						fragments.add(f);
					}
					f =  (FragmentCatSpeciali)Fragment.instantiate(this, FragmentCatSpeciali.class.getName());
					catPerFragment = new ArrayList<Group>();
				}
				catPerFragment.add(categorieSpeciali.get(i));
			}
			
			// catPerFragment and f are non-null here, because the list is non-empty and so i = 0
			// created them.
			if(catPerFragment.size() > 0){
				f.setCategorieSpeciali(catPerFragment);
				fragments.add(f);
			}
			
			RicettePerCucinarePagerAdapter adapter = new RicettePerCucinarePagerAdapter(getSupportFragmentManager(), fragments);
			
			ViewPager pager = (ViewPager) findViewById(R.id.pager_categorie_speciali);
			pager.setAdapter(adapter);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Webtrekk.activityStart(this);
		RicettePerCucinareApplication application = (RicettePerCucinareApplication) getApplication();
		application.webtrekkTrackPage("speciali");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Webtrekk.activityStop(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume, so the error dialog can reappear while Play services stay
		// unavailable.
		int playServiceAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if(playServiceAvailable != ConnectionResult.SUCCESS){
			Dialog playServiceRiskDialog = GooglePlayServicesUtil.getErrorDialog(playServiceAvailable, this, 0);
			if (playServiceRiskDialog != null) playServiceRiskDialog.show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		activityResult(requestCode, resultCode, data);
	}
	
	public void activityResult(int requestCode, int resultCode, Intent data){
		switch(requestCode){
			// login
			case LOGIN_ACTIVITY:
				// Only RESULT_OK goes on to open the stored category; a failed or cancelled login
				// leaves the screen as it is.
				Log.d("login activity result", resultCode ==  RESULT_OK?"Login effettuato con successo":"login fallito o annullato");
				if(resultCode == RESULT_OK){
					((TextView)findViewById(R.id.textview_effettua_il_login_speciali)).setVisibility(View.GONE);
					openCategoriaSpeciale();
				}
				break;
				
			// recipes of a category
			case RicettePerCucinareMain.ACTION_VIEW_CATEGORY:
				// A missing result or check_param false closes this screen too, passing the close
				// back to its own opener.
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
	
	@Override
	public void onBackPressed() {
		BtnBackAction(getCurrentFocus());
		super.onBackPressed();
	}
	
	/**
	 * Reports RESULT_OK with check_param true, so an opener that handles results this way stays
	 * open.
	 */
	public void BtnBackAction(View v){
		Intent returnIntent = new Intent();
		returnIntent.putExtra("check_param", true);
		setResult(RESULT_OK, returnIntent);
		finish();
	}
	
	public void setCategoriaDaAprire(Group cat){
		categoriaDaAprire = cat;
	}
	
	/**
	 * Does nothing until setCategoriaDaAprire has been called. Both opening paths start
	 * RicettePerCategoria with the category key under id_categoria and the ACTION_VIEW_CATEGORY
	 * request code.
	 */
	public void openCategoriaSpeciale(){
		if(categoriaDaAprire != null){		
			if(!categoriaDaAprire.isInEvidenza()){
				// A category that is not featured needs an authenticated Parse user. Otherwise the
				// login screen opens, and its LOGIN_ACTIVITY result brings control back into this
				// method.
				if((ParseUser.getCurrentUser() != null) && ParseUser.getCurrentUser().isAuthenticated()){
					Intent ricettePerCategoria = new Intent(this, RicettePerCategoria.class);
					ricettePerCategoria.putExtra("id_categoria", categoriaDaAprire.getKey());
					// ACTION_VIEW_CATEGORY is handled in activityResult.
					startActivityForResult(ricettePerCategoria, RicettePerCucinareMain.ACTION_VIEW_CATEGORY);
				}
				else
					BtnOpenLoginActivity(getCurrentFocus());
			}
			else{
				// Featured categories (isInEvidenza) open without any login check.
				Intent ricettePerCategoria = new Intent(this, RicettePerCategoria.class);
				ricettePerCategoria.putExtra("id_categoria", categoriaDaAprire.getKey());
				startActivityForResult(ricettePerCategoria, RicettePerCucinareMain.ACTION_VIEW_CATEGORY);
			}
		}
	}

	@Override
	protected void onAppPurchased() {
		// Hides the tablet banner after a purchase; on phones adView is null and nothing happens.
		if(adView != null){
			adView.setVisibility(View.INVISIBLE);
		}
	}
}
