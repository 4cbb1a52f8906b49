/*
 * Shows one recipe. onCreate takes the recipe id from the intent and starts two loads in parallel.
 * IngredientsAndGalleryDownloader reads ingredients and gallery through the DAO and renders them
 * in onPostExecute. populateRecipe reads the recipe on a worker thread and posts
 * UPDATE_VIEW_WITH_DATA to mostraRicetteHandler, which fills the views on the main thread and then
 * posts follow-up messages for the related-recipe pager and the ad slots. Shared state is the
 * ricetta field, which the worker thread replaces, and imageDownloaders, which collects every
 * image task so onDestroy can cancel them before closing the DAO. Share actions (Facebook,
 * Twitter, email, WhatsApp, Pinterest) and BtnBackAction report back to analytics and to the
 * calling activity.
 */
package it.dortelor.ricettepercucinare;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.pinterest.pinit.PinItButton;
import com.pinterest.pinit.PinItListener;
import com.webtrekk.android.tracking.Webtrekk;

import it.dortelor.ricettepercucinare.db.GenericDAO;
import it.dortelor.ricettepercucinare.fragment.FragmentRicetteCorrelate;
import it.dortelor.ricettepercucinare.modal.ModalListaIngredienti;
import it.dortelor.ricettepercucinare.objects.Ingrediente;
import it.dortelor.ricettepercucinare.objects.Ricetta;
import it.dortelor.ricettepercucinare.utils.DownloadAndSetImageAsynctask;
import it.dortelor.ricettepercucinare.utils.RicettePerCucinarePagerAdapter;
import it.dortelor.ricettepercucinare.utils.RicettePerCucinareUtils;
import it.dortelor.ricettepercucinare.utils.WebservicesInterface;
import it.dortelor.ricettepercucinare.view.GoogleAdsWithCloseButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import zenrivan.ricetteitaliane.R;

public class MostraRicetta extends RicetteActivityWithTabAction {
	
	/**
	 * Request code for starting a related recipe; onActivityResult uses it to decide whether this
	 * screen should close too.
	 */
	public static final int SHOW_CORRELATE_RECIPE = 3;
	
	//Gestione messaggi del mostraRicetteHandler
	private static final int ADMOB_START_REQUEST_TABLET = 1;
	private static final int ADMOB_START_REQUEST_MOBILE = 2;
	private static final int SET_RICETTE_CORRELATE_ADAPTER = 4;
	/**
	 * Posted by populateRecipe's worker thread once ricetta holds the loaded recipe, so every view
	 * update runs on the handler's thread.
	 */
	private static final int UPDATE_VIEW_WITH_DATA = 5;
	
	/**
	 * Created with the activity and shared by the UI thread and the worker threads below;
	 * onDestroy closes it.
	 */
	private GenericDAO dao = new GenericDAO(this);
	/**
	 * Starts as a placeholder holding only the key (set in onCreate) and is replaced by the full
	 * recipe loaded in populateRecipe.
	 */
	private Ricetta ricetta;
	/**
	 * Set by ActionCheckPreferita when the user unmarks the favourite; BtnBackAction returns it to
	 * the caller.
	 */
	private boolean favoriteIsDeleted = false;
	/**
	 * Analytics tracker taken from the application; every use checks it for null first.
	 */
	private Tracker GATracker;
	
	private GoogleAdsWithCloseButton adviewTabletNoVideo = null;
	private GoogleAdsWithCloseButton adviewMobileNoVideo = null;
	private GoogleAdsWithCloseButton adViewHeaderTablet = null;
	
	/**
	 * Every image download started here is added to this list so onDestroy can cancel all of them.
	 */
	private List<DownloadAndSetImageAsynctask> imageDownloaders = new ArrayList<DownloadAndSetImageAsynctask>();
	private Thread populateThread = new Thread();
	
	private static final String TAG = "condivisione facebook";
	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
	/**
	 * Written to the saved-instance bundle under PENDING_PUBLISH_KEY.
	 */
	private boolean pendingPublishReauthorization = false;
	private CallbackManager facebookCallbackManager;
	
	/**
	 * Created in a field initializer while the activity is constructed, so it is bound to the main
	 * thread's looper; messages sent from worker threads are therefore handled on the UI thread.
	 */
	private Handler mostraRicetteHandler = new Handler() { 
	
        // Dispatches on msg.what. The two ad cases depend on UPDATE_VIEW_WITH_DATA having assigned
        // the matching ad view field before it posts them.
        public void handleMessage(Message msg) {   
            switch (msg.what) {
			case ADMOB_START_REQUEST_TABLET:
				// The ad request is skipped when ads can be blocked, but the close listener is
				// attached either way.
				if(!RicettePerCucinareUtils.canBlockAdViews(MostraRicetta.this)) 
					adviewTabletNoVideo.loadAd(new AdRequest.Builder().build());
				adviewTabletNoVideo.setOnCloseListener(new GoogleAdsWithCloseButton.onCloseListener() {
					
     				public void onClose() {
     					BtnCloseBanner(getCurrentFocus(), false);						
     				}
     			});
				break;
			case ADMOB_START_REQUEST_MOBILE:
				if(!RicettePerCucinareUtils.canBlockAdViews(MostraRicetta.this))
					adviewMobileNoVideo.loadAd(new AdRequest.Builder().build());
				adviewMobileNoVideo.setOnCloseListener(new GoogleAdsWithCloseButton.onCloseListener() {
					
	 				public void onClose() {
	 					BtnCloseBanner(getCurrentFocus(), false);						
	 				}
	 			});
				break;
			case SET_RICETTE_CORRELATE_ADAPTER:
				// The obj is the fragment list built in the UPDATE_VIEW_WITH_DATA case below.
				List<Fragment> fragmentsRicetteCorrelate = (List<Fragment>) msg.obj;
				if (fragmentsRicetteCorrelate != null) {
					ViewPager pager = (ViewPager)findViewById(R.id.pager_ricette_correlate);
					RicettePerCucinarePagerAdapter adapter = new RicettePerCucinarePagerAdapter(getSupportFragmentManager(), fragmentsRicetteCorrelate);
					pager.setAdapter(adapter);
				}
				break;
			case UPDATE_VIEW_WITH_DATA:
				RicettePerCucinareApplication application = (RicettePerCucinareApplication) getApplication();
				
				((TextView) findViewById(R.id.textview_ricetta_titolo)).setText(ricetta.getTitle());
				((TextView) findViewById(R.id.textview_ricetta_autore)).setText(ricetta.getAuthor());
			
				// A negative group priority marks a special category and reveals its label;
				// otherwise the label keeps its layout visibility.
				if (ricetta.getGroup().getPriority() < 0)
					((TextView) findViewById(R.id.textview_ricetta_cat_special)).setVisibility(View.VISIBLE);
				
				((ScrollView) findViewById(R.id.scrollview_ricetta_preparazione)).setOnTouchListener(new View.OnTouchListener() {
			        
					@Override
			        public boolean onTouch(View v, MotionEvent me) {
			        	// Asks the ScrollView four levels up not to intercept touches, so drags
			        	// scroll this inner text instead of the whole page. If that ancestor is
			        	// not a ScrollView the cast fails and the touch proceeds normally;
			        	// returning false leaves the event to the inner view.
			        	try {
			        			((ScrollView) v.getParent().getParent().getParent().getParent()).requestDisallowInterceptTouchEvent(true);
			        		} catch(ClassCastException e) {
			        	}
			        	return false;
			        }
				});
				
				// The tablet layout has three more inner scroll areas. Consigli and curiosità sit
				// deeper, so their outer ScrollView is six parents up rather than four.
				if(application.isOnTablet()) {
					((ScrollView) findViewById(R.id.scrollview_ricetta_abstract)).setOnTouchListener(new View.OnTouchListener() {
				        
						@Override
				        public boolean onTouch(View v, MotionEvent me) {
				        	try {
				        			((ScrollView) v.getParent().getParent().getParent().getParent()).requestDisallowInterceptTouchEvent(true);
				        		} catch(ClassCastException e) {
				        	}
				        	return false;
				        }
					});
					
					((ScrollView) findViewById(R.id.scrollview_ricetta_consigli)).setOnTouchListener(new View.OnTouchListener() {
				        
						@Override
				        public boolean onTouch(View v, MotionEvent event) {
				        	try {
				        			((ScrollView) v.getParent().getParent().getParent().getParent().getParent().getParent()).requestDisallowInterceptTouchEvent(true);
				        		} catch(ClassCastException e) {
				        	}
				        	return false;
				        }
					});
					
					((ScrollView) findViewById(R.id.scrollview_ricetta_curiosita)).setOnTouchListener(new View.OnTouchListener() {
				        
						@Override
				        public boolean onTouch(View v, MotionEvent event) {
				        	try {
				        			((ScrollView) v.getParent().getParent().getParent().getParent().getParent().getParent()).requestDisallowInterceptTouchEvent(true);
				        		} catch(ClassCastException e) {
				        	}
				        	return false;
				        }
					});
				}
				
				if (application.isOnTablet()) {
					((TextView) findViewById(R.id.textview_ricetta_abstract)).setText(ricetta.getAbstract());
					((TextView) findViewById(R.id.textview_ricetta_consigli)).setText(ricetta.getSuggestions());
					((TextView) findViewById(R.id.textview_ricetta_curiosita)).setText(ricetta.getCuriosities());
					
					// The Pinterest button exists only in the tablet layout; it pins the tile
					// image and recipe URL with the same social text used by the other share
					// actions.
					PinItButton pinIt = (PinItButton) findViewById(R.id.btn_ricetta_condividi_pinterest);
					pinIt.setImageResource(R.drawable.icona_pinterest);
					pinIt.setImageUrl(ricetta.getTileImage());
					pinIt.setUrl(ricetta.getUrl());
					pinIt.setDescription(String.format(getString(R.string.testo_condivisione_social), ricetta.getTitle(), ricetta.getUrl()));
					pinIt.setListener(new PinItListener() {
						
						// Runs when a pin starts; records the share in Webtrekk and, if a tracker
						// exists, as a Google Analytics screen view.
						public void onStart() {
							super.onStart();
							((RicettePerCucinareApplication) getApplication()).webtrekkTrackAction("ricetta", "ricetta pinterest");
							if (GATracker != null) {
								GATracker.setScreenName("Share via Pinterest");
								GATracker.send(new HitBuilders.ScreenViewBuilder().build());
							}
						}
					});
				}
				
				// Loads related recipes synchronously on the handler's thread, using the keys held
				// by the recipe.
				List<Ricetta>  ricetteCorrelate = dao.getCorrelatedRecipes(ricetta.getRelated());
				
				if (ricetteCorrelate != null && ricetteCorrelate.size() != 0) {
					List<Fragment> fragments = new ArrayList<Fragment>();
					List<Ricetta> ricettePerFragment = new ArrayList<Ricetta>();
					// Page capacity threshold: a page is closed once it holds more than i recipes,
					// i.e. 6 on tablet and 4 on phone.
					int i = application.isOnTablet()?5:3;
					for (Ricetta r : ricetteCorrelate) {
						ricettePerFragment.add(r);
						// The break ends the loop after the first full page. For 10 related
						// recipes on a phone, the first 4 go into one fragment, the list is reset
						// and the loop stops. With only 2 recipes the loop ends without closing a
						// page, and the block below wraps them instead. Either way the pager gets
						// a single page.
						if(ricettePerFragment.size() > i) { 
							FragmentRicetteCorrelate f = (FragmentRicetteCorrelate) Fragment.instantiate(MostraRicetta.this,FragmentRicetteCorrelate.class.getName());
							f.setRicette(ricettePerFragment);
							fragments.add(f);
							ricettePerFragment = new ArrayList<Ricetta>();
							break;
						}
					}
					// Wraps the recipes left over when the loop finished without filling a page.
					if(ricettePerFragment.size() > 0) {
						FragmentRicetteCorrelate f = new FragmentRicetteCorrelate();
						f.setRicette(ricettePerFragment);
						fragments.add(f);
					}
					
					// The adapter is installed through a second message instead of directly, so it
					// is set on a later turn of the message loop.
					Message msgRicetteCorrelate = new Message();
					msgRicetteCorrelate.what = SET_RICETTE_CORRELATE_ADAPTER;
					msgRicetteCorrelate.obj = fragments;
					mostraRicetteHandler.sendMessage(msgRicetteCorrelate);
				}
				else {
					((LinearLayout) findViewById(R.id.layout_ricetta_correlate)).setVisibility(View.GONE);
				}
				
				// On phones without WhatsApp the WhatsApp button is swapped for the email button.
				if (!application.isOnTablet() && !RicettePerCucinareUtils.isWhatsappInstalled(MostraRicetta.this)) {
					((ImageView) findViewById(R.id.btn_ricetta_whatsapp)).setVisibility(View.GONE);
					((ImageView) findViewById(R.id.btn_ricetta_invia_mail)).setVisibility(View.VISIBLE);
				}
				
				((TextView) findViewById(R.id.textview_ricetta_preparazione)).setText(ricetta.getDirections());
				
				((TextView) findViewById(R.id.textview_ricetta_tempo_preparazione)).setText(String.valueOf(ricetta.getPreptime()) + " " + getString(R.string.minuti));
				((TextView) findViewById(R.id.textview_ricetta_tempo_cottura)).setText(String.valueOf(ricetta.getCooktime()) + " " + getString(R.string.minuti));
				((TextView) findViewById(R.id.textview_ricetta_porzioni)).setText(String.valueOf(ricetta.getYield()) + " " + getString(R.string.persone));
				
				// Maps difficulty 0–5 to an icon colour and label: 0 grey (unclassified), 1–2
				// green, 3 yellow, 4–5 red. Any other value falls back to grey.
				switch (ricetta.getEngagement()) {
				case 0: //Grey - Non classificato
					((ImageView) findViewById(R.id.imageview_ricetta_difficolta)).setBackgroundResource(R.drawable.ricette_difficolta_grigia);
					((TextView) findViewById(R.id.textview_ricetta_difficolta)).setText(getString(R.string.non_classificato));
					break;
				case 1: //Green - Molto facile
					((ImageView) findViewById(R.id.imageview_ricetta_difficolta)).setBackgroundResource(R.drawable.ricette_difficolta_verde);
					((TextView) findViewById(R.id.textview_ricetta_difficolta)).setText(getString(R.string.molto_facile));
					break;
				case 2: //Green - Facile
					((ImageView) findViewById(R.id.imageview_ricetta_difficolta)).setBackgroundResource(R.drawable.ricette_difficolta_verde);
					((TextView) findViewById(R.id.textview_ricetta_difficolta)).setText(getString(R.string.facile));
					break;
				case 3: //Yellow - Media
					((ImageView) findViewById(R.id.imageview_ricetta_difficolta)).setBackgroundResource(R.drawable.ricette_difficolta_gialla);
					((TextView) findViewById(R.id.textview_ricetta_difficolta)).setText(getString(R.string.media));
					break;
				case 4: //Red - Difficile
					((ImageView) findViewById(R.id.imageview_ricetta_difficolta)).setBackgroundResource(R.drawable.ricette_difficolta_rossa);
					((TextView) findViewById(R.id.textview_ricetta_difficolta)).setText(getString(R.string.difficile));
					break;
				case 5: //Red - Molto difficile
					((ImageView) findViewById(R.id.imageview_ricetta_difficolta)).setBackgroundResource(R.drawable.ricette_difficolta_rossa);
					((TextView) findViewById(R.id.textview_ricetta_difficolta)).setText(getString(R.string.molto_difficile));
					break;
				default: //Grey - Non classificato
					((ImageView) findViewById(R.id.imageview_ricetta_difficolta)).setBackgroundResource(R.drawable.ricette_difficolta_grigia);
					((TextView) findViewById(R.id.textview_ricetta_difficolta)).setText(getString(R.string.non_classificato));
					break;
				}
				
				((ImageView) findViewById(R.id.checkbox_ricetta_preferita)).setSelected(ricetta.isPreferita());
				
				// On tablets a recipe without a video ("0" or null) loses its video button, and
				// the freed slot shows an ad. Phones always request their ad.
				if (application.isOnTablet()) {
					if (ricetta.getVideo() != null && !ricetta.getVideo().equals("0")) {
					}
					else {
						((ImageView) findViewById(R.id.btn_mostra_ricetta_apri_video)).setVisibility(View.GONE);
						// The field is assigned before the message is sent, so the
						// ADMOB_START_REQUEST_TABLET case finds it non-null.
						adviewTabletNoVideo = (GoogleAdsWithCloseButton)findViewById(R.id.admobview_mostra_ricetta_video_tablet);
						adviewTabletNoVideo.setVisibility(View.VISIBLE);
						mostraRicetteHandler.sendEmptyMessage(ADMOB_START_REQUEST_TABLET);
					}
				} 
				else {
					adviewMobileNoVideo = (GoogleAdsWithCloseButton)findViewById(R.id.admobview_mostra_ricetta_video_mobile);
					mostraRicetteHandler.sendEmptyMessage(ADMOB_START_REQUEST_MOBILE);
				}
    			break;
			default:
				super.handleMessage(msg);
				break;
            }
        }
    };
	
	/**
	 * Loads the ingredients and gallery for ricetta's key off the UI thread and renders them on
	 * the UI thread. It depends on onCreate having set the key before execute().
	 */
	private class IngredientsAndGalleryDownloader extends AsyncTask<Void, Void, Void> {
		
		/**
		 * Holds the loaded ingredients and gallery. It is filled only when empty; if it already
		 * holds data the task switches to saving it.
		 */
		private Ricetta r = null;
		private boolean canSaveIngredientsAndGallery = false;
		
		@Override
		protected Void doInBackground(Void... params) {
			// Skips all work when the key is missing, e.g. when the intent carried no id.
			if (ricetta != null && ricetta.getKey() != null) {
				if (r == null) {
					r = new Ricetta();
					r.setIngredientiConDettaglio(dao.getIngredientsForRecipe(ricetta.getKey()));
					r.setGallery(dao.getGalleryByIdRecipe(ricetta.getKey()));
				} else {
					// Only reached with r already filled; onPostExecute then rewrites those rows
					// in the database.
					canSaveIngredientsAndGallery = true;
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Either list may be null; each is rendered only when present, so the other section is
			// unaffected.
			if (r != null) {
				if (r.getIngredientiConDettaglio() != null) {
					setIngredients(r.getIngredientiConDettaglio());
				}
				if (r.getGallery() != null) {
					setGallery(r.getGallery());
				}
			}
			
			// The rewrite runs on a plain thread: resetRecipe first clears the recipe's stored
			// rows, then each ingredient and gallery item is saved again.
			if (canSaveIngredientsAndGallery) {
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						dao.resetRecipe(ricetta.getKey());
						for(Ingrediente ing : r.getIngredientiConDettaglio()) {
							dao.saveIngredient(ing);
						}
						for(it.dortelor.ricettepercucinare.objects.Gallery gal : r.getGallery()) {
							dao.saveGallery(gal);
						}
					}
				}).start();
			}
		}
	}
	
	/**
	 * The order matters here: the key must be set on ricetta before the downloader starts, and
	 * setContentView must run before any findViewById. The downloader's onPostExecute cannot run
	 * before onCreate returns, so the layout is in place by then.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GATracker = ((RicettePerCucinareApplication)getApplication()).getTracker();

		// The caller passes the id as a string extra; "sponsored" defaults to false and is only
		// forwarded to the audit call.
		final String id_ricetta = getIntent().getStringExtra("id_ricetta"); //ID_RICETTA
		final boolean sponsored = getIntent().getBooleanExtra("sponsored", false); //SPONSORED
		
		ricetta = new Ricetta();
		ricetta.setKey(id_ricetta);
		
		// Starts the ingredient/gallery load in parallel with the recipe load started later by
		// populateRecipe.
		new IngredientsAndGalleryDownloader().execute();
		
		setContentView(R.layout.activity_mostra_ricetta);
		
		RicettePerCucinareApplication application = (RicettePerCucinareApplication) getApplication();
		
		// The tablet header ad exists only in the tablet layout; its request is skipped when ads
		// can be blocked.
		if (application.isOnTablet()) {
			adViewHeaderTablet = (GoogleAdsWithCloseButton) findViewById(R.id.admobview_header_tablet);
			if(!RicettePerCucinareUtils.canBlockAdViews(MostraRicetta.this)) adViewHeaderTablet.loadAd(new AdRequest.Builder().build());
			adViewHeaderTablet.setOnCloseListener(new GoogleAdsWithCloseButton.onCloseListener() {
				
 				public void onClose() {
 					BtnCloseBanner(getCurrentFocus(), false);						
 				}
 			});
		}
		
		// With no id the activity shows an error and finishes at once. The downloader started
		// above then does nothing because the key is null, and the code after this return
		// (including the Facebook callback manager) is not set up.
		if (id_ricetta == null) {
			Toast.makeText(this, getString(R.string.errore_recupero_dati), Toast.LENGTH_SHORT).show();
			BtnBackAction(getCurrentFocus());
			return;
		}
		populateRecipe(id_ricetta);
		
		// registra la visualizzazione della ricetta
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Records the view remotely only when the installation has a non-blank object id,
				// running on its own thread so the UI is not held up.
				if (ParseInstallation.getCurrentInstallation() != null) {
					String uid = ParseInstallation.getCurrentInstallation().getObjectId();
					if (uid != null && uid.trim().length() > 0)
						WebservicesInterface.setAuditRecipe(MostraRicetta.this, id_ricetta, uid, sponsored);
				}
			}
		}).start();
		
        // The share dialog in publishOnFacebook registers its callback against this manager.
        facebookCallbackManager = CallbackManager.Factory.create();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Webtrekk pairs activityStart here with activityStop in onStop, followed by a page hit
		// for the recipe screen.
		Webtrekk.activityStart(this);
		
		((RicettePerCucinareApplication)getApplication()).webtrekkTrackPage("ricetta");
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Webtrekk.activityStop(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Checked on every resume; when Play services are not ready, the library's error dialog is
		// shown with request code 0, if it provides one.
		int playServiceAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(MostraRicetta.this);
		
		if (playServiceAvailable != ConnectionResult.SUCCESS) {
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(playServiceAvailable, this, 0);
			if (dialog != null) dialog.show();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Preserves the Facebook reauthorization flag across recreation.
		outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch(requestCode) {
		
			// A related recipe finished. When it returned data with check_param true
			// (BtnBackAction always sets it), this screen stays open. With no data or a false
			// flag, this screen finishes too, so the whole chain closes.
			case SHOW_CORRELATE_RECIPE:
				if (data != null) {
					boolean checkParam = data.getBooleanExtra("check_param", false);
					if (!checkParam)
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
	
	/**
	 * Public entry that forwards to onActivityResult, so code holding this activity can deliver a
	 * result directly.
	 */
	public void activityResult(int requestCode, int resultCode, Intent data) {
		onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Shares the recipe URL, title and abstract through the Facebook share dialog. Success shows a
	 * toast and is logged and tracked, cancel is only logged, and an error or a null recipe shows
	 * an error toast.
	 */
	private void publishOnFacebook() {
		if (ricetta != null) {
			
			Bundle postParams = new Bundle();
			postParams.putString("name", ricetta.getTitle());
			postParams.putString("description", ricetta.getAbstract());
			postParams.putString("link", ricetta.getUrl());
			
			ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
					.setContentUrl(Uri.parse(ricetta.getUrl()))
					.setContentTitle(ricetta.getTitle())
					.setContentDescription(ricetta.getAbstract())
					.build();
			
			ShareDialog shareDialog = new ShareDialog(this);
			
			// The callback only fires if facebookCallbackManager receives the dialog's activity
			// result.
			shareDialog.registerCallback(facebookCallbackManager, new FacebookCallback<Sharer.Result>() {
				
			    @Override
			    public void onSuccess(Sharer.Result result) {
			        Toast.makeText(MostraRicetta.this, getString(R.string.facebook_condivisione_ok), Toast.LENGTH_SHORT).show();
			        Log.i(TAG, "id post " + result.getPostId());
			        ((RicettePerCucinareApplication) getApplication()).webtrekkTrackAction("ricetta", "ricetta facebook");
			        if (GATracker != null) {
        				GATracker.setScreenName("Share via Facebook");
						GATracker.send(new HitBuilders.ScreenViewBuilder().build());
        			}
			    }
			
			    @Override
			    public void onCancel() {
			        Log.i(TAG, "Publish cancelled");
			    }
			
			    @Override
			    public void onError(FacebookException error) {
			        Toast.makeText(MostraRicetta.this, getString(R.string.facebook_condivisione_errore), Toast.LENGTH_SHORT).show();
			    }
			});
			shareDialog.show(shareLinkContent);
		}
		else {
			Toast.makeText(MostraRicetta.this, getString(R.string.facebook_condivisione_errore), Toast.LENGTH_SHORT).show();
		}
	}
	
    /**
     * Returns true when every element of subset is in superset; an empty subset gives true. Each
     * element costs one contains lookup on superset.
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }
    
	/**
	 * Loads the recipe by id on populateThread. When found, it posts UPDATE_VIEW_WITH_DATA,
	 * schedules the header image, marks the recipe visited and sends an analytics screen view.
	 * When not found, it finishes through BtnBackAction.
	 */
	private void populateRecipe(final String id_ricetta) {
		
		populateThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Replaces the placeholder recipe from onCreate; the handler and all later actions
				// read this new object.
				ricetta = dao.getRecipeById(id_ricetta);
				
				if (ricetta != null) { 
					
					mostraRicetteHandler.sendEmptyMessage(UPDATE_VIEW_WITH_DATA);
					
					final ImageView headerImg = (ImageView) findViewById(R.id.imageview_ricetta_header);
					final ProgressBar progressHeader = (ProgressBar) findViewById(R.id.progress_ricetta_header);
					// The header image size is unknown until layout. The pre-draw listener waits
					// for non-zero measured dimensions, then starts a download scaled to that
					// size, registers it for cancellation and removes itself. It returns true in
					// both paths so drawing always proceeds.
					headerImg.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
		
						public boolean onPreDraw() {
							int width = headerImg.getMeasuredWidth();
							int height = headerImg.getMeasuredHeight();
							if (width > 0 && height > 0) {
								DownloadAndSetImageAsynctask downloader = new DownloadAndSetImageAsynctask(headerImg, progressHeader, ricetta.getBackgroundImage(), width, height);
								downloader.execute();
								imageDownloaders.add(downloader);
		
								headerImg.getViewTreeObserver().removeOnPreDrawListener(this);
								return true;
							}
							return true;
						}
					});
					
					//Setta la ricetta come visitata
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							// Writing the last-visit time gets its own thread so the rest of this
							// run is not delayed by it.
							dao.setLastVisitInRecipe(id_ricetta);
						}
					}).start();
					
					
					if (GATracker != null && ricetta != null) {
						GATracker.setScreenName("Ricetta: " + ricetta.getTitle());
						GATracker.send(new HitBuilders.ScreenViewBuilder().build());
					}
				}
				else {
					// No recipe for the id: the caller gets the normal back result and this screen
					// closes.
					BtnBackAction(getCurrentFocus());
				}
			}
		});
		
		populateThread.start();
	}
	
	@Override
	protected void onDestroy() {
		// Interrupts any image download still running so none writes into views of a destroyed
		// activity.
		for (DownloadAndSetImageAsynctask asynctask : imageDownloaders) {
			asynctask.cancel(true);
		}
		
		if (adviewTabletNoVideo!=null) {
			adviewTabletNoVideo.destroy();
		}
		if (adviewMobileNoVideo!=null) {
			adviewMobileNoVideo.destroy();
		}
		if (adViewHeaderTablet!=null) {
			adViewHeaderTablet.destroy();
		}
		// The DAO is closed last, after the downloads are cancelled, and before super.onDestroy.
		if (dao != null) {
			dao.close();
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Sets the result extras before the default back handling, so the caller always receives
		// check_param and the favourite flag.
		BtnBackAction(getCurrentFocus());
		super.onBackPressed();
	}

	/**
	 * Returns RESULT_OK with check_param true, which tells a parent MostraRicetta to stay open,
	 * and favoriteIsDeleted so the caller can refresh a favourites list.
	 */
	public void BtnBackAction(View v) {
		Intent i = new Intent();
		i.putExtra("check_param", true);
		i.putExtra("favoriteIsDeleted", favoriteIsDeleted);
		setResult(RESULT_OK, i);
		finish();
	}
	
	public void BtnPlayVideo(View v) {
		// A video id of null or "0" means the recipe has no video; otherwise the id is passed to
		// the player activity.
		if (ricetta.getVideo() != null && !ricetta.getVideo().equals("0")) {
			Intent player = new Intent(this, YoutubePlayer.class);
			player.putExtra("video_id", ricetta.getVideo());
			startActivity(player);
		}
		else {
			Toast.makeText(this, getString(R.string.no_video), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Toggles the favourite state in the view, in memory and in the local DB. If a user is signed
	 * in, it also updates their remote favourites list.
	 */
	public void ActionCheckPreferita(View v) {
		ImageView check = (ImageView) v;
		
		check.setSelected(!ricetta.isPreferita());
		ricetta.setPreferita(!ricetta.isPreferita());
		// Example: unmarking a favourite leaves isPreferita false, so this becomes true and is
		// reported back on exit.
		favoriteIsDeleted = !ricetta.isPreferita();
		dao.setRecipeIsFavorite(ricetta.getKey(), ricetta.isPreferita());
		
		ParseUser currentUser = ParseUser.getCurrentUser();
		if (currentUser != null && currentUser.isAuthenticated()) {
			if (ricetta.isPreferita()) {
				// Remote entries carry the "id_" prefix; addUnique keeps a key from appearing
				// twice in the list.
				currentUser.addUnique("favourite_recipes", "id_"+ricetta.getKey());
			}
			else {
				// Removes every occurrence of the prefixed key from the list.
				currentUser.removeAll("favourite_recipes", Arrays.asList("id_"+ricetta.getKey()));
			}
			// Saved in the background, so the tap returns at once.
			ParseInstallation.getCurrentInstallation().saveInBackground();
		}
	}
	
	public void ActionShareWithFacebook(View v) {
		publishOnFacebook();
	}
	
	/**
	 * Builds the tweet on a worker thread behind a non-cancelable progress dialog. The text is the
	 * formatted share line followed by " @" and the account name.
	 */
	public void ActionShareWithTwitter(View v) {
		if (ricetta != null) {
			
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
	        progressDialog.setIndeterminate(true);
	        progressDialog.show();
	        
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					String tweet = String.format(getString(R.string.testo_condivisione_social), ricetta.getTitle(), ricetta.getUrl());
					tweet += String.format(" @%s", getString(R.string.twitter_account_name));
					
					Intent twitterIntent = new Intent(Intent.ACTION_SEND);
					twitterIntent.setPackage("com.twitter.android");
					
					//Allega l'immagine della ricetta se disponibile
					Uri imgRicettaUri = RicettePerCucinareUtils.getImageForSharing(MostraRicetta.this, ricetta.getBackgroundImage());
					if (imgRicettaUri != null) {
						twitterIntent.setType("*/*");
						twitterIntent.putExtra(Intent.EXTRA_STREAM, imgRicettaUri);
					}
					else {
						twitterIntent.setType("text/plain");
					}
					
					twitterIntent.putExtra(Intent.EXTRA_TEXT, tweet);
		
					// Restricted to the Twitter package, so the app not being installed raises
					// ActivityNotFoundException. The toast is posted with runOnUiThread because
					// this code runs off the main thread.
					try {			    
					    //send text
						startActivity(twitterIntent);
						((RicettePerCucinareApplication) getApplication()).webtrekkTrackAction("ricetta", "ricetta twitter");
						if (GATracker != null) {
	        				GATracker.setScreenName("Share via Twitter");
							GATracker.send(new HitBuilders.ScreenViewBuilder().build());
	        			}
					}
					catch (ActivityNotFoundException anfe) {
					    runOnUiThread(new Runnable() {
					    	
					    	@Override
					    	public void run() {
					    		Toast.makeText(MostraRicetta.this, R.string.no_twitter_error, Toast.LENGTH_SHORT).show();
							}
						});
					    return;
					}
					finally {
						// The finally block dismisses the dialog on every path, including the
						// early return after a missing app.
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
					}
				}
			}).start();
		}
		

	}
	
	public void ActionShareWithEmail(View v) {
		if (ricetta != null) {
			Intent shareWithEmail = new Intent(Intent.ACTION_SEND);
			// The RFC 822 type limits the chooser to mail clients; the recipient list is empty so
			// the user fills it in.
			shareWithEmail.setType("message/rfc822");
			shareWithEmail.putExtra(Intent.EXTRA_EMAIL, new String[]{});
			shareWithEmail.putExtra(Intent.EXTRA_SUBJECT, ricetta.getTitle() + " - " + getString(R.string.oggetto_condivisione_mail));
			shareWithEmail.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.testo_condivisione_social), ricetta.getTitle(), ricetta.getUrl()));
			
			try {
				// The chooser is wrapped in the try; if no activity can take it, the
				// no-mail-client toast is shown.
				startActivity(Intent.createChooser(shareWithEmail, getString(R.string.scegli_applicazione)));
				((RicettePerCucinareApplication) getApplication()).webtrekkTrackAction("ricetta", "ricetta email");
				if (GATracker != null) {
    				GATracker.setScreenName("Share via email");
					GATracker.send(new HitBuilders.ScreenViewBuilder().build());
    			}
			}
			catch (ActivityNotFoundException anfe) {
				Toast.makeText(this, getString(R.string.no_mail_client_error), Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	
	public void ActionShareWithWhatsapp(View v) {
		if (ricetta != null) {
			Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
			whatsappIntent.setType("text/plain");
			String message = String.format(getString(R.string.testo_condivisione_social), ricetta.getTitle(), ricetta.getUrl());
			whatsappIntent.putExtra(Intent.EXTRA_TEXT, message);
			// Pinning the package sends the text only to WhatsApp; a missing app ends in the catch
			// and its toast.
			whatsappIntent.setPackage("com.whatsapp");
			
			try {
				startActivity(whatsappIntent);
				((RicettePerCucinareApplication) getApplication()).webtrekkTrackAction("ricetta", "ricetta whatsapp");
				if (GATracker != null) {
    				GATracker.setScreenName("Share via Whatsapp");
					GATracker.send(new HitBuilders.ScreenViewBuilder().build());
    			}
			}
			catch (ActivityNotFoundException anfe) {
				Toast.makeText(this, getString(R.string.no_whatsapp_error), Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	
	/**
	 * With a non-empty gallery, it wires the gallery button and loads up to six thumbnails into
	 * fixed slots 1–6 in list order; items beyond the sixth are not shown. A null or empty gallery
	 * hides the button and both gallery layouts.
	 */
	private void setGallery(List<it.dortelor.ricettepercucinare.objects.Gallery> gallery) {
		if (gallery != null && gallery.size() != 0) {
			
			((ImageView) findViewById(R.id.btn_ricetta_apri_gallery)).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (GATracker != null) {
        				GATracker.setScreenName("Gallery: " + ricetta.getTitle());
						GATracker.send(new HitBuilders.ScreenViewBuilder().build());
        			}
					// The full gallery opens only when ads can be blocked or a user is signed in;
					// otherwise the tap goes to BtnCloseBanner.
					if(RicettePerCucinareUtils.canBlockAdViews(MostraRicetta.this) ||
							(ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().isAuthenticated())) {
						Intent i = new Intent(MostraRicetta.this, Gallery.class);
						i.putExtra("recipe_id", ricetta.getKey());
						i.putExtra("recipe_title", ricetta.getTitle());
						i.putExtra("video_id", ricetta.getVideo());
						startActivity(i);
					}
					else {
						BtnCloseBanner(getCurrentFocus(), false);
					}
				}
			});
			
			if (gallery.size() > 0) {
				final ImageView iv1 = (ImageView) findViewById(R.id.imageview_ricetta_gallery_1);
				final ProgressBar progressImg1 = (ProgressBar) findViewById(R.id.progress_ricetta_gallery_1);
				
				// A null thumbnail URL leaves its slot without an image. The same rule holds for
				// slots 2–6 below.
				final String urlImg1 = gallery.get(0).getGuid_thumbnail();
				if (urlImg1 != null) {
					// Like the header image, each slot downloads once its measured size is
					// non-zero, then removes its listener. The same pattern repeats for slots 2–6.
					iv1.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
		
						public boolean onPreDraw() {
							int width = iv1.getMeasuredWidth();
							int height = iv1.getMeasuredHeight();
							if (width > 0 && height > 0) {
								DownloadAndSetImageAsynctask downloader = new DownloadAndSetImageAsynctask(iv1, progressImg1, urlImg1, width, height);
								downloader.execute();
								imageDownloaders.add(downloader);
		
								iv1.getViewTreeObserver().removeOnPreDrawListener(this);
								return true;
							}
							return true;
						}
					});
				}
			}
			if (gallery.size() > 1) {
				final ImageView iv2 = (ImageView) findViewById(R.id.imageview_ricetta_gallery_2);
				final ProgressBar progressImg2 = (ProgressBar) findViewById(R.id.progress_ricetta_gallery_2);
				
				final String urlImg2 = gallery.get(1).getGuid_thumbnail();
				if (urlImg2 != null) {
					iv2.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
		
						public boolean onPreDraw() {
							int width = iv2.getMeasuredWidth();
							int height = iv2.getMeasuredHeight();
							if (width > 0 && height > 0) {
								DownloadAndSetImageAsynctask downloader = new DownloadAndSetImageAsynctask(iv2, progressImg2, urlImg2, width, height);
								downloader.execute();
								imageDownloaders.add(downloader);
		
								iv2.getViewTreeObserver().removeOnPreDrawListener(this);
								return true;
							}
							return true;
						}
					});
				}
			}
			if (gallery.size() > 2) {
				final ImageView iv3 = (ImageView) findViewById(R.id.imageview_ricetta_gallery_3);
				final ProgressBar progressImg3 = (ProgressBar) findViewById(R.id.progress_ricetta_gallery_3);
				
				final String urlImg3 = gallery.get(2).getGuid_thumbnail();
				if (urlImg3 != null) {
					iv3.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
		
						public boolean onPreDraw() {
							int width = iv3.getMeasuredWidth();
							int height = iv3.getMeasuredHeight();
							if (width > 0 && height > 0) {
								DownloadAndSetImageAsynctask downloader = new DownloadAndSetImageAsynctask(iv3, progressImg3, urlImg3, width, height);
								downloader.execute();
								imageDownloaders.add(downloader);
		
								iv3.getViewTreeObserver().removeOnPreDrawListener(this);
								return true;
							}
							return true;
						}
					});
				}
			}
			if (gallery.size() > 3) {
				final ImageView iv4 = (ImageView) findViewById(R.id.imageview_ricetta_gallery_4);
				final ProgressBar progressImg4 = (ProgressBar) findViewById(R.id.progress_ricetta_gallery_4);
				
				final String urlImg4 = gallery.get(3).getGuid_thumbnail();
				if (urlImg4 != null) {
					iv4.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
		
						public boolean onPreDraw() {
							int width = iv4.getMeasuredWidth();
							int height = iv4.getMeasuredHeight();
							if (width > 0 && height > 0) {
								DownloadAndSetImageAsynctask downloader = new DownloadAndSetImageAsynctask(iv4, progressImg4, urlImg4, width, height);
								downloader.execute();
								imageDownloaders.add(downloader);
		
								iv4.getViewTreeObserver().removeOnPreDrawListener(this);
								return true;
							}
							return true;
						}
					});
				}
			}
			if (gallery.size() > 4) {
				final ImageView iv5 = (ImageView) findViewById(R.id.imageview_ricetta_gallery_5);
				final ProgressBar progressImg5 = (ProgressBar) findViewById(R.id.progress_ricetta_gallery_5);
				
				final String urlImg5 = gallery.get(4).getGuid_thumbnail();
				if (urlImg5 != null) {
					iv5.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
		
						public boolean onPreDraw() {
							int width = iv5.getMeasuredWidth();
							int height = iv5.getMeasuredHeight();
							if (width > 0 && height > 0) {
								DownloadAndSetImageAsynctask downloader = new DownloadAndSetImageAsynctask(iv5, progressImg5, urlImg5, width, height);
								downloader.execute();
								imageDownloaders.add(downloader);
		
								iv5.getViewTreeObserver().removeOnPreDrawListener(this);
								return true;
							}
							return true;
						}
					});
				}
			}
			if (gallery.size() > 5) {
				final ImageView iv6 = (ImageView) findViewById(R.id.imageview_ricetta_gallery_6);
				final ProgressBar progressImg6 = (ProgressBar) findViewById(R.id.progress_ricetta_gallery_6);
				
				final String urlImg6 = gallery.get(5).getGuid_thumbnail();
				if (urlImg6 != null) {
					iv6.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
		
						public boolean onPreDraw() {
							int width = iv6.getMeasuredWidth();
							int height = iv6.getMeasuredHeight();
							if (width > 0 && height > 0) {
								DownloadAndSetImageAsynctask downloader = new DownloadAndSetImageAsynctask(iv6, progressImg6, urlImg6, width, height);
								downloader.execute();
								imageDownloaders.add(downloader);
		
								iv6.getViewTreeObserver().removeOnPreDrawListener(this);
								return true;
							}
							return true;
						}
					});
				}
			}

		} else {
			((ImageView) findViewById(R.id.btn_ricetta_apri_gallery)).setVisibility(View.GONE);
			((FrameLayout) findViewById(R.id.layout_ricetta_gallery)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.layout_ricetta_label_gallery)).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Fills a fixed grid of rows, six ingredient cells in total: 2 rows of 3 on tablet, 3 rows of
	 * 2 on phone. index runs across rows, so cells are filled in list order. The list must be
	 * non-null; the full list is reachable through the "all ingredients" label.
	 */
	private void setIngredients(List<Ingrediente> ingredients) {
		ProgressBar pb = (ProgressBar) findViewById(R.id.progressbar_caricamento_ingredienti);
		pb.setVisibility(View.INVISIBLE);
		// An empty list leaves the section with only its hidden progress bar and no "all
		// ingredients" label.
		if (ingredients.size() > 0) {
			LinearLayout ll = (LinearLayout) findViewById(R.id.layout_ricetta_ingredienti);
			
			int index = 0;
			RicettePerCucinareApplication application = (RicettePerCucinareApplication) getApplication();
			int cycles;
			
			if (application.isOnTablet()) cycles = 2;
			else cycles = 3;
			
			for (int counter=0; counter<cycles; counter ++) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				LinearLayout layoutRow = (LinearLayout) inflater.inflate(R.layout.layout_lista_ingredienti, null);
				
				// Each get may run past the end of the list. The IndexOutOfBoundsException ends
				// that row early, but the row is still added. Example on phone with 3 ingredients:
				// row 1 holds items 0 and 1, row 2 holds item 2, and row 3 is added empty.
				try {
					//Primo ingrediente
					final Ingrediente ingrediente = ingredients.get(index);
					
					final ImageView image1 = (ImageView) layoutRow.findViewById(R.id.imageview_ingrediente_1);
					image1.setVisibility(View.VISIBLE);
					
					// The image cell is made visible only after its ingredient exists. The photo
					// download waits for a real width and height and is registered for
					// cancellation.
					image1.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
		
						public boolean onPreDraw() {
							int width = image1.getWidth();
							int height = image1.getHeight();
							if (width > 0 && height > 0) {
								DownloadAndSetImageAsynctask downloader = new DownloadAndSetImageAsynctask(image1, ingrediente.getDettaglio().getFoto(), width, height);
								downloader.execute();
								imageDownloaders.add(downloader);
		
								image1.getViewTreeObserver().removeOnPreDrawListener(this);
							}
							// Returning false cancels the current draw pass; once the listener is
							// removed after the download starts, drawing goes on normally.
							return false;
						}
					});
					
					String nomeIngrediente = RicettePerCucinareUtils.upperFirstLetter(ingrediente.getDettaglio().getIngrediente());
					String dose1 = "";
					
					// The quantity string is parsed with Integer.valueOf. A positive value gives a
					// dose like "200 g" (quantity, space, unit); otherwise the dose stays empty.
					if (ingrediente.getDettaglio().getQuantita() != null && Integer.valueOf(ingrediente.getDettaglio().getQuantita()) > 0) {
						dose1 = ingrediente.getDettaglio().getQuantita() + " " + ingrediente.getDettaglio().getUnita_misura();
					}
					
					// With no usable quantity and a non-blank description, the description takes
					// up to two lines in place of name and dose. Otherwise the name is shown with
					// the dose, which may be empty.
					if ((ingrediente.getDettaglio().getQuantita() == null || Integer.valueOf(ingrediente.getDettaglio().getQuantita()) == 0) && 
							ingrediente.getDescription() != null && ingrediente.getDescription().trim().length() > 0) {
						
						((TextView) layoutRow.findViewById(R.id.textview_ingrediente_1)).setMaxLines(2);
						((TextView) layoutRow.findViewById(R.id.textview_ingrediente_1)).setText(RicettePerCucinareUtils.upperFirstLetter(ingrediente.getDescription()));
						((TextView) layoutRow.findViewById(R.id.textview_dose_1)).setVisibility(View.GONE);
						
					}
					else {
						//Testo
						((TextView) layoutRow.findViewById(R.id.textview_ingrediente_1)).setText(nomeIngrediente);
						((TextView) layoutRow.findViewById(R.id.textview_dose_1)).setText(dose1);
					}
					
					// Moves to the next ingredient; the next get throws if the list is exhausted,
					// ending this row.
					index ++;
					
					//Secondo ingrediente
					final Ingrediente ingrediente2 = ingredients.get(index);
					
					final ImageView image2 = (ImageView) layoutRow.findViewById(R.id.imageview_ingrediente_2);
					image2.setVisibility(View.VISIBLE);
					
					image2.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
		
						public boolean onPreDraw() {
							int width = image2.getWidth();
							int height = image2.getHeight();
							if (width > 0 && height > 0) {
								DownloadAndSetImageAsynctask downloader = new DownloadAndSetImageAsynctask(image2, ingrediente2.getDettaglio().getFoto(), width, height);
								downloader.execute();
								imageDownloaders.add(downloader);
		
								image2.getViewTreeObserver().removeOnPreDrawListener(this);
							}
							return false;
						}
					});
					
					nomeIngrediente = RicettePerCucinareUtils.upperFirstLetter(ingrediente2.getDettaglio().getIngrediente());
					String dose2 = "";
					
					if (ingrediente2.getDettaglio().getQuantita() != null && Integer.valueOf(ingrediente2.getDettaglio().getQuantita()) > 0) {
						dose2 = ingrediente2.getDettaglio().getQuantita() + " " + ingrediente2.getDettaglio().getUnita_misura();
					}
					
					if ((ingrediente2.getDettaglio().getQuantita() == null || Integer.valueOf(ingrediente2.getDettaglio().getQuantita()) == 0) && 
							ingrediente2.getDescription() != null && ingrediente2.getDescription().trim().length() > 0) {
						((TextView) layoutRow.findViewById(R.id.textview_ingrediente_2)).setMaxLines(2);
						((TextView) layoutRow.findViewById(R.id.textview_ingrediente_2)).setText(RicettePerCucinareUtils.upperFirstLetter(ingrediente2.getDescription()));
						((TextView) layoutRow.findViewById(R.id.textview_dose_2)).setVisibility(View.GONE);
					}
					else {
						//Testo
						((TextView) layoutRow.findViewById(R.id.textview_ingrediente_2)).setText(nomeIngrediente);
						((TextView) layoutRow.findViewById(R.id.textview_dose_2)).setText(dose2);
					}
					
					index ++;
					
					// The third cell of a row exists only in the tablet layout and follows the
					// same rules as the first two.
					if (application.isOnTablet()) {
						//Terzo ingrediente (solo tablet)
						final Ingrediente ingrediente3 = ingredients.get(index);
						
						final ImageView image3 = (ImageView) layoutRow.findViewById(R.id.imageview_ingrediente_3);
						image3.setVisibility(View.VISIBLE);
						
						image3.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			
							public boolean onPreDraw() {
								int width = image3.getWidth();
								int height = image3.getHeight();
								if (width > 0 && height > 0) {
									DownloadAndSetImageAsynctask downloader = new DownloadAndSetImageAsynctask(image3, ingrediente3.getDettaglio().getFoto(), width, height);
									downloader.execute();
									imageDownloaders.add(downloader);
			
									image3.getViewTreeObserver().removeOnPreDrawListener(this);
								}
								return false;
							}
						});
						
						nomeIngrediente = RicettePerCucinareUtils.upperFirstLetter(ingrediente3.getDettaglio().getIngrediente());
						String dose3 = "";
						
						if (ingrediente3.getDettaglio().getQuantita() != null && Integer.valueOf(ingrediente3.getDettaglio().getQuantita()) > 0) {
							dose3 = ingrediente3.getDettaglio().getQuantita() + " " + ingrediente3.getDettaglio().getUnita_misura();
						}
						
						if ((ingrediente3.getDettaglio().getQuantita() == null || Integer.valueOf(ingrediente3.getDettaglio().getQuantita()) == 0) && 
								ingrediente3.getDescription() != null && ingrediente3.getDescription().trim().length() > 0) {
							
							((TextView) layoutRow.findViewById(R.id.textview_ingrediente_3)).setMaxLines(2);
							((TextView) layoutRow.findViewById(R.id.textview_ingrediente_3)).setText(RicettePerCucinareUtils.upperFirstLetter(ingrediente3.getDescription()));
							((TextView) layoutRow.findViewById(R.id.textview_dose_3)).setVisibility(View.GONE);
							
						}
						else {
							//Testo
							((TextView) layoutRow.findViewById(R.id.textview_ingrediente_3)).setText(nomeIngrediente);
							((TextView) layoutRow.findViewById(R.id.textview_dose_3)).setText(dose3);
						}
						
						index ++;
					}
				}
				catch (IndexOutOfBoundsException e) {
				}
				// The row is added whether it ended full, partial or empty.
				ll.addView(layoutRow);
			}
		
			TextView labelAllIngredients = (TextView) findViewById(R.id.textview_ricetta_tutti_ingredienti);
			labelAllIngredients.setVisibility(View.VISIBLE);
			// Opens the full ingredient list for this recipe key in a separate modal activity.
			labelAllIngredients.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent listaIngredienti = new Intent(MostraRicetta.this, ModalListaIngredienti.class);
		   			listaIngredienti.putExtra("id_recipe", ricetta.getKey());
		   			startActivity(listaIngredienti);
				}
			});
		}
		
	}
	
	/**
	 * After a purchase every ad slot that was created is hidden; INVISIBLE keeps the space each
	 * slot took in the layout.
	 */
	@Override
	protected void onAppPurchased() {
		if (adviewTabletNoVideo!=null) {
			adviewTabletNoVideo.setVisibility(View.INVISIBLE);
		}
		if (adviewMobileNoVideo!=null) {
			adviewMobileNoVideo.setVisibility(View.INVISIBLE);
		}
		if(adViewHeaderTablet!=null) {
			adViewHeaderTablet.setVisibility(View.INVISIBLE);
		}
	}

}
