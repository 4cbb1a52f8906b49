/*
 * Shows the user's favourite recipes as ViewPager pages, two recipes per page on phones and four
 * on tablets. setViewPagerAdapter reads the favourites from GenericDAO, splits them into per-page
 * lists and wraps each list in a FragmentRicettePreferite. It runs at creation and again when a
 * returning recipe screen reports that its favourite was removed. Tablets also get a header
 * banner, and Play services availability is checked on every resume.
 */
package it.dortelor.ricettepercucinare;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.webtrekk.android.tracking.Webtrekk;

import it.dortelor.ricettepercucinare.db.GenericDAO;
import it.dortelor.ricettepercucinare.fragment.FragmentRicettePreferite;
import it.dortelor.ricettepercucinare.objects.Ricetta;
import it.dortelor.ricettepercucinare.utils.RicettePerCucinarePagerAdapter;
import it.dortelor.ricettepercucinare.utils.RicettePerCucinareUtils;
import it.dortelor.ricettepercucinare.view.GoogleAdsWithCloseButton;

import java.util.ArrayList;
import java.util.List;

import zenrivan.ricetteitaliane.R;

public class RicettePreferite extends RicetteActivityWithTabAction {
	
	/**
	 * Request code whose result activityResult handles by closing this screen or rebuilding its
	 * pages.
	 */
	public static final int OPEN_RECIPE_FROM_FAVORITES = 1;

	/**
	 * Assigned only on tablets, so it stays null on phones; onAppPurchased checks for that.
	 */
	private GoogleAdsWithCloseButton adView = null;
	
	private Tracker GATracker;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preferite);
		
		RicettePerCucinareApplication app = (RicettePerCucinareApplication)getApplication();
		if(app.isOnTablet()){
			adView = (GoogleAdsWithCloseButton)findViewById(R.id.admobview_header_tablet);

			// The ad loads only when canBlockAdViews returns false, but the close listener is
			// attached either way.
			if(!RicettePerCucinareUtils.canBlockAdViews(this))
				adView.loadAd(new AdRequest.Builder().build());
			adView.setOnCloseListener(new GoogleAdsWithCloseButton.onCloseListener(){			
				@Override
				public void onClose() {
					BtnCloseBanner(getCurrentFocus(), false);
				}
			});
		}
		setViewPagerAdapter();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Webtrekk.activityStart(this);
		RicettePerCucinareApplication application = (RicettePerCucinareApplication) getApplication();
		application.webtrekkTrackPage("preferite");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Webtrekk.activityStop(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the error dialog can reappear each time the screen returns
		// while Play services are unavailable.
		int playServiceAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if(playServiceAvailable != ConnectionResult.SUCCESS){
			Dialog playServiceRiskDialog = GooglePlayServicesUtil.getErrorDialog(playServiceAvailable, this, 0);
			if (playServiceRiskDialog != null) playServiceRiskDialog.show();
		}
	}
	
	private void setViewPagerAdapter(){
		
		GenericDAO dao = new GenericDAO(this);
		
		List<Ricetta> ricettePreferite = dao.getFavoriteRecipes();
		
		dao.close();
		
		List<List<Ricetta>> gruppiRicettePerFragment = new ArrayList<List<Ricetta>>();
		
		RicettePerCucinareApplication app = (RicettePerCucinareApplication)getApplication();
		
		int maxRecipePerFragment = app.isOnTablet()?4:2;
		
		// itemIndex counts filled slots, including null padding, so it runs ahead of i once a pad
		// has been inserted.
		int itemIndex = -1;
		
		// Sentinel title that makes the first recipe register a group change; the i == 0 test
		// below keeps that change from padding the very first slot.
		String previusRecipeGroup = "------_------";
		
		for(int i = 0; i < ricettePreferite.size(); i++){
			boolean newCat = false;
			if(!previusRecipeGroup.equalsIgnoreCase(ricettePreferite.get(i).getGroup().getTitle())){
				// Padding is applied only on tablets; on phones newCat is never set.
				if(app.isOnTablet() && !(i == 0)){
					newCat = true;
				}
				previusRecipeGroup = ricettePreferite.get(i).getGroup().getTitle();
			}
			itemIndex++;
			
			// Example with four per page: itemIndex 5 gives page 1 and 5 % 4 = 1, so the page list
			// already exists.
			int pageNumber = itemIndex / maxRecipePerFragment;
			
			if(itemIndex % maxRecipePerFragment == 0){
				gruppiRicettePerFragment.add(new ArrayList<Ricetta>());
			}
			
			if(newCat){
				int ricetteInPage = 1;
				// ricetteInPage is the 1-based slot this recipe would take on its page. For tablet
				// favourites A1, B1: at i = 1 the slot is 2, which is even, so a null fills it and
				// i steps back. The retry meets B1 with its title already recorded, so newCat is
				// false and B1 lands in slot 3. With A1, A2, B1 the slot for B1 is 3, which is
				// odd, so B1 is added at once.
				ricetteInPage += itemIndex -  pageNumber * maxRecipePerFragment;
				int s = ricetteInPage % 2;
				// a null placeholder pads the row so the new category starts on a fresh one
				if(s == 0){
					gruppiRicettePerFragment.get(pageNumber).add(null);
					// Revisiting the same recipe cannot pad twice, because previusRecipeGroup
					// already holds its title.
					i = i - 1;
				}
				else
					gruppiRicettePerFragment.get(pageNumber).add(ricettePreferite.get(i));
			}
			else{
				gruppiRicettePerFragment.get(pageNumber).add(ricettePreferite.get(i));
			}
		}
		
		List<Fragment> fragmentRecipe = new ArrayList<Fragment>();
		String lastRecipeGroup = "---_---";
		
		FragmentRicettePreferite f;
		
		// Each page list has at least one entry, and slot 1 is odd so it is never a null pad;
		// get(0) therefore always yields a recipe.
		for(List<Ricetta> groupRecipe: gruppiRicettePerFragment){
			f = (FragmentRicettePreferite) Fragment.instantiate(this, FragmentRicettePreferite.class.getName());
			// A page is flagged as a new category when its first recipe's group differs from the
			// last slot of the previous page. The first page is always compared against the
			// sentinel.
			if(!lastRecipeGroup.equalsIgnoreCase(groupRecipe.get(0).getGroup().getTitle()))
			{
				f.setIsNewCat();
			}
			lastRecipeGroup = "---_---";
			try{
				// Reads the last slot of a full page: index 3 on tablets, 1 on phones. A short
				// page throws IndexOutOfBoundsException, and a null pad gives null; both cases
				// leave the sentinel, so the following page is flagged as new.
				Ricetta lastR = groupRecipe.get(app.isOnTablet()?3:1);
				if(lastR != null)
					lastRecipeGroup = lastR.getGroup().getTitle();
				else 
					lastRecipeGroup = "---_---";
			}
			catch(IndexOutOfBoundsException e){}
			f.setRecipeList(groupRecipe);
			fragmentRecipe.add(f);
		}
		
		ViewPager viewpager = (ViewPager)findViewById(R.id.pager_ricette_preferite);
		
		// A fresh adapter is built on each call, replacing the old pages when the favourites are
		// reloaded.
		RicettePerCucinarePagerAdapter adapter = new RicettePerCucinarePagerAdapter(getSupportFragmentManager(), fragmentRecipe);
		viewpager.setAdapter(adapter);
		viewpager.getAdapter().notifyDataSetChanged();
		
		// Because this sits in setViewPagerAdapter, a screen view is sent on every rebuild, not
		// only at creation.
		GATracker = ((RicettePerCucinareApplication)getApplication()).getTracker();
		if(GATracker != null){
			GATracker.setScreenName("Ricette preferite");
	        GATracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		activityResult(requestCode, resultCode, data);
	}
	
	/**
	 * A missing result or check_param false closes this screen too, so a close can pass back
	 * through the chain of screens. check_param true keeps the screen open and reloads the pages
	 * only when favoriteIsDeleted is set.
	 */
	public void activityResult(int requestCode, int resultCode, Intent data){
		switch(requestCode){
			case OPEN_RECIPE_FROM_FAVORITES:
				if(data != null){					
					boolean checkParam = data.getBooleanExtra("check_param", false);
					if(!checkParam)
						finish();
					else {
						boolean favoriteIsDeleted = data.getBooleanExtra("favoriteIsDeleted", false);
						if(favoriteIsDeleted){
							setViewPagerAdapter();
						}
					}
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
	protected void onAppPurchased() {
		// Hides the tablet banner rather than removing it; on phones adView is null and nothing
		// happens.
		if(adView != null){
			adView.setVisibility(View.INVISIBLE);
		}
	}
}
