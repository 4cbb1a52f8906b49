/*
 * Builds the home screen of recipe categories. When the launching intent asks for a splash, which
 * is the default, mHandler is handed to Splashscreen and the screen is driven by messages:
 * START_LOAD runs downloadDataTask, which stores web data in the local database, fills fragments
 * and posts FINISH_LOAD. FINISH_LOAD then builds the pager and the category tiles, closes the
 * splash, routes push-notification extras and sets up rating and alarms. Without a splash,
 * featured categories are read straight from the database and FINISH_LOAD is posted at once.
 * Category screens are started for result, and this activity finishes unless they return
 * check_param true.
 */
package it.dortelor.ricettepercucinare;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calrolin.bdarenaconnector.BDArenaConnector;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.parse.ParseAnalytics;
import com.tjeannin.apprate.AppRate;
import com.viewpagerindicator.CirclePageIndicator;
import com.webtrekk.android.tracking.Webtrekk;

import it.dortelor.ricettepercucinare.db.GenericDAO;
import it.dortelor.ricettepercucinare.fragment.FragmentCatInEvidenza;
import it.dortelor.ricettepercucinare.objects.Group;
import it.dortelor.ricettepercucinare.objects.Ingrediente;
import it.dortelor.ricettepercucinare.objects.Ricetta;
import it.dortelor.ricettepercucinare.objects.RicettaDelGiorno;
import it.dortelor.ricettepercucinare.utils.DownloadAndSetImageAsynctask;
import it.dortelor.ricettepercucinare.utils.RicettePerCucinarePagerAdapter;
import it.dortelor.ricettepercucinare.utils.RicettePerCucinareUtils;
import it.dortelor.ricettepercucinare.utils.WebservicesInterface;
import it.dortelor.ricettepercucinare.view.GoogleAdsWithCloseButton;
import it.dortelor.ricettepercucinare.view.RicetteBDArenaConnectorListener;

import java.util.ArrayList;
import java.util.List;

import zenrivan.ricetteitaliane.R;

public class RicettePerCucinareMain extends RicetteActivityWithTabAction {

	private Handler mHandler;
	/**
	 * Shared between downloadDataTask (or the no-splash path) and the FINISH_LOAD case: it must
	 * hold the featured-category pages before FINISH_LOAD is sent, since the pager adapter is
	 * built from it.
	 */
	private List<Fragment> fragments;
	private Tracker GATracker;
	private PublisherInterstitialAd interstitialAdView = null;
	private GoogleAdsWithCloseButton adView = null;
	
	/**
	 * Message codes handled by mHandler; the values from 10 up are request codes checked in
	 * onActivityResult.
	 */
	public static final int START_LOAD = 1;
	public static final int FINISH_LOAD = 2;
	public static final int ABORT_LOAD = 3;
	public static final int ACTION_VIEW_CATEGORY = 10;
	public static final int ACTION_VIEW_SPECIAL_CATEGORIES = 11;
	/**
	 * Registered with BDArenaConnector in onResume and unregistered in onPause, so it only gets
	 * events while this screen is in front.
	 */
	private RicetteBDArenaConnectorListener bdArenaConnectorListener = new RicetteBDArenaConnectorListener();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		fragments = new ArrayList<Fragment>();

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ricette_per_cucinare_main);
		
		ParseAnalytics.trackAppOpened(getIntent());
		
		//check if I must show the admob banner
		RicettePerCucinareApplication application = (RicettePerCucinareApplication) getApplication();
		// The header banner exists only on tablets; on phones adView stays null, which
		// onAppPurchased checks for.
		if(application.isOnTablet()){
			adView = (GoogleAdsWithCloseButton) findViewById(R.id.admobview_header_tablet);
		
			// The close listener is still attached when the ad request is skipped here.
			if(!RicettePerCucinareUtils.canBlockAdViews(this)){
				AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
			}
			
			adView.setOnCloseListener(new GoogleAdsWithCloseButton.onCloseListener() {
				
				@Override
				public void onClose() {
					// Closing the banner passes false to BtnCloseBanner, while closing the
					// interstitial in InterstitialAdListener passes true.
					BtnCloseBanner(getCurrentFocus(),false);
				}
			});
		}
		
		// The Handler is created on the main thread, so every case below runs on the UI thread
		// even when the message comes from Splashscreen or the task.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				
				switch (msg.what) {
				case START_LOAD:
						// Network and database work run on AsyncTask's background thread; the task
						// reports back through mHandler or Splashscreen.
						new downloadDataTask().execute();
					break;
					
				case ABORT_LOAD:
					finish();
					break;

				case FINISH_LOAD:
					//tracciamento GA
					GATracker = ((RicettePerCucinareApplication) getApplication()).getTracker();
					if(GATracker !=null){
						//load successful
						GATracker.setScreenName("Categorie");
						GATracker.send(new HitBuilders.ScreenViewBuilder().build());
					}
					
					RicettePerCucinarePagerAdapter pa = new RicettePerCucinarePagerAdapter(getSupportFragmentManager(), fragments);
					ViewPager vp = (ViewPager) findViewById(R.id.pager_cat_special);
					vp.setAdapter(pa);
					
					// The page indicator is shown and bound only with two or more featured pages;
					// with one page it keeps its visibility from the layout.
					if(fragments.size()>1){
						CirclePageIndicator cpi = (CirclePageIndicator) findViewById(R.id.pager_indicator_cat_speciali);
						cpi.setVisibility(View.VISIBLE);
						cpi.setViewPager(vp);
					}
					
					GenericDAO dao = new GenericDAO(RicettePerCucinareMain.this);
					List<Group> groups = dao.getCategorieNonInEvidenza();
					LinearLayout layoutCategorie = (LinearLayout) findViewById(R.id.layout_contenitor_categorie);
					
					// One tile is inflated per non-featured group. dao stays open through the loop
					// because the recipe count for each tile uses it, and it is closed after the
					// loop.
					for(final Group group : groups){
						LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						final FrameLayout layoutCat = (FrameLayout) inflater.inflate(R.layout.layout_categoria_home, null);
						
						TextView nomeCategoria = (TextView) layoutCat.findViewById(R.id.textview_nome_categoria);
						final TextView numRicette = (TextView) layoutCat.findViewById(R.id.textview_num_ricette_in_categoria);
						final TextView numNuoveRicette = (TextView) layoutCat.findViewById(R.id.textview_num_nuove_ricette_categoria);
						final ImageView imgCat = (ImageView) layoutCat.findViewById(R.id.image_categoria);
						final ProgressBar progressImgCat = (ProgressBar) layoutCat.findViewById(R.id.progressbar_image_categoria);
						
						// The image size is not known until layout has run. Passes where width or
						// height is still 0 keep the listener. The first pass with both positive
						// starts a download sized to the view and removes the listener, so each
						// tile fetches its image once. Returning true lets the frame draw either
						// way.
						imgCat.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
							
							@Override
							public boolean onPreDraw() {
								int width = imgCat.getMeasuredWidth();
								int height = imgCat.getMeasuredHeight();
								
								if(width>0 && height>0){
									new DownloadAndSetImageAsynctask(imgCat, progressImgCat, group.getGroupImage(), width, height).execute();
									imgCat.getViewTreeObserver().removeOnPreDrawListener(this);
								}
								
								return true;
							}
						});
						
						nomeCategoria.setText(group.getTitle());
						numRicette.setText(String.valueOf(dao.countRecipesInGroups(group.getKey())));
						
						//get new recipe number
						int newRecipesNumber = RicettePerCucinareUtils.getNewRecipesNumberByGroup(RicettePerCucinareMain.this, group);
						// The new-recipes badge is shown only for a positive count; at 0 it keeps
						// the layout's visibility.
						if(newRecipesNumber>0){
							numNuoveRicette.setText(String.valueOf(newRecipesNumber));
							numNuoveRicette.setVisibility(View.VISIBLE);
						}
						
						layoutCat.setOnClickListener(new View.OnClickListener() {
							
							public void onClick(View v) {
								// The badge is hidden two seconds after the tap, while the
								// category screen is opening.
								numNuoveRicette.postDelayed(new Runnable() {
									
									public void run() {
										numNuoveRicette.setVisibility(View.GONE);
									}
								}, 2000);
								
								Intent ricettePerCategoria = new Intent(RicettePerCucinareMain.this, RicettePerCategoria.class);
								ricettePerCategoria.putExtra("id_categoria", group.getKey());
								// Started for result so that onActivityResult decides whether the
								// home screen stays open.
								startActivityForResult(ricettePerCategoria,ACTION_VIEW_CATEGORY);
							}
						});
						
						layoutCategorie.addView(layoutCat);
					}
					
					dao.close();
					// The splash is closed only after the pager and all tiles exist.
					Splashscreen.sendMessage(Splashscreen.CLOSE_SPLASH);
					
					//controllo se c'è stata una chiamata da notifica push
					Intent payloadPush = getIntent();
					// recipe_id_push takes precedence over group_id_push. Both reset the
					// navigation stack before opening their screen. An intent that has neither key
					// but still counts as a push only resets the stack.
					if(payloadPush != null){
						Bundle extras = payloadPush.getExtras();
						if(extras != null){
							if(extras.containsKey("recipe_id_push")){
								//ricetta push
								
								sendBroadcastToKillNavigation();
								ShowRecipe(extras.getString("recipe_id_push"),ACTION_VIEW_CATEGORY);
							}else if(extras.containsKey("group_id_push")){
								//categoria push
								
								sendBroadcastToKillNavigation();
								Intent ricettePerCategoria = new Intent(RicettePerCucinareMain.this, RicettePerCategoria.class);
								// The group id is trimmed before use; the recipe id above is
								// passed as received.
								ricettePerCategoria.putExtra("id_categoria", extras.getString("group_id_push").trim());
								startActivityForResult(ricettePerCategoria, ACTION_VIEW_CATEGORY);
							}else if(RicettePerCucinareUtils.isCallByPush(getIntent())){
								sendBroadcastToKillNavigation();
							}
						}
					}
					
					//apprate
					AlertDialog.Builder builder = new AlertDialog.Builder(RicettePerCucinareMain.this)
					.setTitle(getString(R.string.apprate_title))
					.setIcon(R.drawable.icona_app_apprate)
					.setMessage(getString(R.string.apprate_message))
					.setPositiveButton(getString(R.string.apprate_rateit), null)
					.setNegativeButton(getString(R.string.apprate_negative), null)
					.setNeutralButton(getString(R.string.apprate_remember), null);
					
					// The builder's buttons have no listeners of their own and are handed to
					// AppRate as its custom dialog. The prompt may appear from the third launch
					// with no day delay, and not after a crash.
					new AppRate(RicettePerCucinareMain.this)
					.setShowIfAppHasCrashed(false)
					.setMinDaysUntilPrompt(0)
					.setMinLaunchesUntilPrompt(3)
					.setCustomDialog(builder)
					.init();
					
					//verifico se devo impostare gli allarmi della ricetta del giorno
					if(RicettePerCucinareUtils.mustSetAlarmDayRecipes(RicettePerCucinareMain.this)){
						//imposto gli allarmi della ricetta del giorno
						new Thread(new Runnable() {
							
							public void run() {
								RicettePerCucinareUtils.setDayRecipeAlarm(RicettePerCucinareMain.this, 1);
								RicettePerCucinareUtils.setDayRecipeAlarm(RicettePerCucinareMain.this, 2);
							}
						}).start();
						
					}
					
					break;
				}
			}
		};
		
		// Only an intent carrying show_splash false skips the download; a missing extra means
		// true.
		boolean showSplash = this.getIntent().getBooleanExtra("show_splash", true);
		if(showSplash){
			Intent splashscreen = new Intent(this, Splashscreen.class);
			splashscreen.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			Splashscreen.setMainHandler(mHandler);
			this.startActivity(splashscreen);
		}else{
			//leggo le categorie in evidenza dal database
			GenericDAO dao = new GenericDAO(RicettePerCucinareMain.this);
			List<Group> catInEvidenza = dao.getCategorieInEvidenza();
			List<Group> catSpeciali = dao.getCategorieSpeciali();
			dao.close();
			
			// With no featured categories in the database, FINISH_LOAD is never posted on this
			// path, so the pager and the tiles stay empty.
			if(catInEvidenza!=null && catInEvidenza.size()>0){
				int count = 0;
				for(Group gruppo : catInEvidenza){
					count++;
					FragmentCatInEvidenza f = (FragmentCatInEvidenza) Fragment.instantiate(this, FragmentCatInEvidenza.class.getName());
					f.setGroup(gruppo);
					fragments.add(f);
				}
				
				// The link to the special categories is shown only when at least one special group
				// is stored.
				if(catSpeciali!=null && catSpeciali.size()>0){
					FrameLayout linkSpeciali = (FrameLayout) findViewById(R.id.layout_link_home_categorie_speciali);
					linkSpeciali.setVisibility(View.VISIBLE);
				}
				
				Log.d("cat speciali", String.valueOf(count));
				mHandler.sendEmptyMessage(FINISH_LOAD);
			}
		}
	}
	
	/**
	 * Uses request code ACTION_VIEW_CATEGORY, so the special screen's result follows the same
	 * finish-or-stay rule as a normal category.
	 */
	public void openSpeciali(View v){
		Intent categorieSpeciali = new Intent(this, SpecialiActivity.class);
		startActivityForResult(categorieSpeciali, ACTION_VIEW_CATEGORY);
	}

	/**
	 * Downloads top recipes, groups, special groups, recipes and daily recipes, writes them
	 * through one GenericDAO, and hands the featured and special lists to onPostExecute.
	 */
	private class downloadDataTask extends AsyncTask<Void, Void, Void>{

		private List<Group> catInEvidenza = new ArrayList<Group>();
		private List<Group> catSpeciali = new ArrayList<Group>();
		/**
		 * Set only when no recipe list was downloaded and the database has no recipes either.
		 */
		private boolean errorNoData = false;
		
		@Override
		protected Void doInBackground(Void... params) {
			
			
			//RECUPERO RICETTE TOP
			String topRecipe = WebservicesInterface.getTopRecipes(RicettePerCucinareMain.this);
			// Top recipes are saved only when the fetch returns a string; a failed fetch keeps
			// what was saved before.
			if(topRecipe!=null){
				RicettePerCucinareUtils.saveTopRecipes(RicettePerCucinareMain.this, topRecipe);
			}
			
			//RECUPERO CATEGORIE
			List<Group> gruppi = WebservicesInterface.getGroups(RicettePerCucinareMain.this);
			//recupero categorie speciali
			List<Group> speciali = WebservicesInterface.getSpeciali(RicettePerCucinareMain.this);			
			//RECUPERO RICETTE
			List<Ricetta> ricette = WebservicesInterface.getData(RicettePerCucinareMain.this);
			
			GenericDAO dao = new GenericDAO(RicettePerCucinareMain.this);
			// The database is checked before any delete or save below.
			dao.checkDB();
			
			// Existing groups are wiped only when a non-empty list arrived, so a failed or empty
			// fetch leaves the stored groups in place.
			if(gruppi!=null && gruppi.size()>0){				
				dao.deleteAllGroups();					
				
				for(Group gruppo : gruppi){
					Log.d("salvataggio gruppo", "processo il gruppo " + gruppo.getTitle());
					// This flag separates regular groups from special ones, which are saved with
					// true below.
					gruppo.setSpeciale(false);
					dao.saveGroup(gruppo);
				}
			}
			
			//salvataggio categorie speciali
			if(speciali!=null && speciali.size()>0){
				for(Group speciale : speciali){
					Log.d("salvataggio speciale", "processo il gruppo " + speciale.getTitle());
					speciale.setSpeciale(true);
					dao.saveGroup(speciale);
				}
			}
			
			// A null list means the recipe fetch failed. An empty list still takes this branch and
			// reloads both category lists from the database.
			if(ricette!=null){
				for(Ricetta ricetta : ricette){
					Log.d("salvataggio ricetta", "processo la ricetta " + ricetta.getTitle());
					dao.saveRecipe(ricetta);
					
					//segno che vi è una ricetta nuova nel gruppo
					if(ricetta.getGroup()!=null){
						// Each downloaded recipe with a group increments that group's counter,
						// which the tiles read through getNewRecipesNumberByGroup.
						RicettePerCucinareUtils.incrementNewRecipesByGroup(RicettePerCucinareMain.this, ricetta.getGroup());
					}
					
					// A recipe sent again replaces its ingredients and gallery, not adds to them.
					dao.resetRecipe(ricetta.getKey());
					for(Ingrediente ingrediente : ricetta.getIngredientiConDettaglio()){
						dao.saveIngredient(ingrediente);
					}
					
					for(it.dortelor.ricettepercucinare.objects.Gallery gallery : ricetta.getGallery()){
						dao.saveGallery(gallery);
					}
				}
				catInEvidenza = dao.getCategorieInEvidenza();
				catSpeciali = dao.getCategorieSpeciali();
			}else{
				// Offline fallback: only the featured list is reloaded, so catSpeciali stays empty
				// and the special link stays hidden for this run.
				if(dao.countRecipes()>0){
					//nessun dato scaricato, ma vi sono ricette salvate in locale
					catInEvidenza = dao.getCategorieInEvidenza();
				}else{
					errorNoData = true;	
				}
			}
			
			if(RicettePerCucinareUtils.mustUpdateDayRecipes(RicettePerCucinareMain.this)){
				//recupero ricette del giorno
				List<RicettaDelGiorno> ricetteDelGiorno = WebservicesInterface.getRicetteDelGiorno(RicettePerCucinareMain.this);
				// A failed or empty fetch keeps the stored daily recipes and does not mark the
				// update as done.
				if(ricetteDelGiorno != null && ricetteDelGiorno.size()>0){
					dao.deleteRicetteDelGiorno();
					
					for(RicettaDelGiorno ricetta : ricetteDelGiorno){
						Log.d("ricetta del giorno", "id ricetta: " + ricetta.getId());
						dao.saveRicettaDelGiorno(ricetta);
					}
					
					RicettePerCucinareUtils.setDayRecipesUpdateDone(RicettePerCucinareMain.this);
				}
			}
			
			dao.close();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread, so it can add to fragments and touch views.
			super.onPostExecute(result);
			// Both failure paths send Splashscreen a SHOW_ERROR_DIALOG message carrying the
			// empty-archive text, instead of sending FINISH_LOAD to this activity.
			if(errorNoData){
				Message msg = new Message();
				msg.what = Splashscreen.SHOW_ERROR_DIALOG;
				msg.obj = getString(R.string.archivio_vuoto);
				Splashscreen.sendMessage(msg);
			}else{			
				// A download that succeeded but yields no featured categories ends with the same
				// error as having no data at all.
				if(catInEvidenza!=null && catInEvidenza.size()>0){
					//procedo a inserire le categorie in evidenza
					int count = 0;
					for(Group gruppo : catInEvidenza){
						count++;
						FragmentCatInEvidenza f = (FragmentCatInEvidenza) Fragment.instantiate(RicettePerCucinareMain.this, FragmentCatInEvidenza.class.getName());
						f.setGroup(gruppo);
						fragments.add(f);
					}
					
					Log.d("cat in evidenza", String.valueOf(count));
					

					if(catSpeciali!=null && catSpeciali.size()>0){
						FrameLayout linkSpeciali = (FrameLayout) findViewById(R.id.layout_link_home_categorie_speciali);
						linkSpeciali.setVisibility(View.VISIBLE);
					}
					
					// Posted through mHandler so the FINISH_LOAD case builds the screen from the
					// fragments just added.
					mHandler.sendEmptyMessage(FINISH_LOAD);
				}else{
					Message msg = new Message();
					msg.what = Splashscreen.SHOW_ERROR_DIALOG;
					msg.obj = getString(R.string.archivio_vuoto);
					Splashscreen.sendMessage(msg);
				}
			}
		}
	}
	
	
	/**
	 * Sends the reset with this instance's toString under notToClose, so receivers can tell this
	 * activity apart from the others.
	 */
	private void sendBroadcastToKillNavigation(){
		//mando un broadcast per resettare lo stack di navigazione
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("it.dortelor.ricettepercucinare.RESET_NAVIGATION");
		broadcastIntent.putExtra("notToClose",RicettePerCucinareMain.this.toString());
		sendBroadcast(broadcastIntent);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with Webtrekk.activityStop in onStop.
		Webtrekk.activityStart(this);
		
		RicettePerCucinareApplication application = (RicettePerCucinareApplication) getApplication();
		application.webtrekkTrackPage("categorie");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Webtrekk.activityStop(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume. getErrorDialog can return null, so a dialog is shown only when
		// one is given.
		int backVal = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

		if(backVal != ConnectionResult.SUCCESS){
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(backVal, this, 0);
			if (dialog != null) dialog.show();
		}
		
		BDArenaConnector.getInstance().registerEventsObserver(bdArenaConnectorListener);
		// A ghost-over made ready while another screen was in front plays now; else one is asked for.
		if (!BDArenaConnector.getInstance().advPlayGhostOverAd()) BDArenaConnector.getInstance().advRequestGhostOverAd(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		BDArenaConnector.getInstance().unregisterEventsObserver(bdArenaConnectorListener);
	}
	
	/**
	 * Public entry point that lets other classes pass a result into this activity's
	 * onActivityResult.
	 */
	public void activityResult(int requestCode, int resultCode, Intent data) {
		onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// For both category codes the home screen finishes unless the result carries check_param
		// true. For example, a screen that returns no data intent closes the home screen too. Any
		// other code goes to the superclass.
		switch (requestCode) {
		case ACTION_VIEW_CATEGORY:
			if(data!=null){
				boolean checkParam = data.getBooleanExtra("check_param", false);
				if(!checkParam){
					finish();
				}
			}else{
				finish();
			}
			break;
		case ACTION_VIEW_SPECIAL_CATEGORIES:
			if(data!=null){
				boolean checkParam = data.getBooleanExtra("check_param", false);
				if(!checkParam){
					finish();
				}
			}else{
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
		if(adView != null){
			adView.setVisibility(View.INVISIBLE);
		}
	};
	
	/**
	 * Shows the interstitial as soon as it has loaded, and closing it goes through BtnCloseBanner
	 * with true.
	 */
	private class InterstitialAdListener extends AdListener{
		@Override
		public void onAdLoaded() {
			if(interstitialAdView.isLoaded()){
				interstitialAdView.show();
			}
		}
		
		@Override
		public void onAdClosed() {
			super.onAdClosed();
			BtnCloseBanner(getCurrentFocus(),true);
		}
	}
}
