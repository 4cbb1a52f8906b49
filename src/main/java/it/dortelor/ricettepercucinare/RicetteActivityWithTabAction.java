/*
 * Base activity for the recipe screens: it turns the shared tab buttons, the popup menu and the
 * hardware menu key into screen switches, and most switches start the target screen and then
 * finish the current one. On creation it registers two receivers and binds the Play billing
 * service, and onDestroy undoes these. One receiver finishes this activity unless a broadcast
 * names it as the one to spare; the other forwards purchase broadcasts to the subclass through
 * onAppPurchased. In the main screen only, a saved purchase token starts a Parse query whose
 * result drives a background check of subscriptions or of owned in-app items.
 */
package it.dortelor.ricettepercucinare;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.android.vending.billing.IInAppBillingService;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import it.dortelor.ricettepercucinare.db.GenericDAO;
import it.dortelor.ricettepercucinare.utils.RicettePerCucinareUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

import zenrivan.ricetteitaliane.R;

public abstract class RicetteActivityWithTabAction extends FragmentActivity implements PopupMenu.OnMenuItemClickListener
{
	private ImageView btnMenu;
	/**
	 * The subscription screen opens when the shared interstitial-close counter is a multiple of
	 * this value, for example at 0, 5 and 10; see BtnCloseBanner.
	 */
	private static final int INTERVAL_SHOW_ABBONAMENTI_ON_CLOSE_INTERSTITIAL = 5;
	/**
	 * Set and cleared only by the connection callbacks below, so it is null until binding
	 * completes; the purchase check waits for it.
	 */
	private IInAppBillingService inAppBillingService;

	private ServiceConnection inAppBillingServiceConnection = new ServiceConnection()
	{
		@Override public void onServiceDisconnected(ComponentName name)
		{
			inAppBillingService = null;
		}
		
		@Override public void onServiceConnected(ComponentName name, IBinder service)
		{
			inAppBillingService = IInAppBillingService.Stub.asInterface(service);
		}
	};

	protected static final String RESET_NAVIGATION_FILTER = "it.dortelor.ricettepercucinare.RESET_NAVIGATION";
	public static final String FAVORITE_DELETED = "favoriteIsDeleted", CHECK_PARAM = "check_param";
	protected static final String ON_APP_PURCHASED = "it.dortelor.ricettepercucinare.ON_APP_PURCHASED";

	public static final int LOGIN_ACTIVITY = 5;

	public static final String SHOW_TOP_RECIPE = "show_top", SHOW_SPLASH = "show_splash";
	/**
	 * Finishes this activity on a reset-navigation broadcast unless the notToClose extra equals
	 * this instance's toString(). A missing extra matches nothing, so the activity closes.
	 */
	private BroadcastReceiver suicideBroadcastReceiver = new BroadcastReceiver()
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String activityNotToClose = "";
			if (intent != null)
			{
				if (intent.getStringExtra("notToClose") != null)
				{
					activityNotToClose = intent.getStringExtra("notToClose");
				}
				else
				{
					activityNotToClose = "";
				}
			}

			if (!RicetteActivityWithTabAction.this.toString().equals(activityNotToClose))
			{
				RicetteActivityWithTabAction.this.finish();
			}
		}
	};

	/**
	 * Receives the broadcast sent by sendHideAdsMessage, so each instance still registered runs
	 * onAppPurchased.
	 */
	private BroadcastReceiver appPurchasedBroadcastReceiver = new BroadcastReceiver()
	{
		public void onReceive(android.content.Context context, android.content.Intent intent)
		{
			if (intent.getAction().equals(ON_APP_PURCHASED))
			{
				onAppPurchased();
			}
		}
	};

	/**
	 * Set when the user cancels the wait dialog in checkDbLockAndContinue; the polling thread then
	 * stops, skips the pending call and clears the flag.
	 */
	private boolean userBreak = false;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(RESET_NAVIGATION_FILTER);
		registerReceiver(suicideBroadcastReceiver, intentFilter);

		IntentFilter onAppPurchaseIntentFilter = new IntentFilter();
		onAppPurchaseIntentFilter.addAction(ON_APP_PURCHASED);
		registerReceiver(appPurchasedBroadcastReceiver, onAppPurchaseIntentFilter);

		// Limiting the intent to the Play Store package makes this an explicit bind; the binder
		// arrives later in onServiceConnected.
		Intent inAppServiceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		inAppServiceIntent.setPackage("com.android.vending");
		bindService(inAppServiceIntent, inAppBillingServiceConnection, Context.BIND_AUTO_CREATE);

		// Only the main screen revalidates a stored purchase, so switching between the other tabs
		// does not repeat the query.
		if (this instanceof RicettePerCucinareMain)
		{
			final String token = RicettePerCucinareUtils.getInAppPurchaseToken(this);
			
			if (token != null)
			{
				ParseQuery<ParseObject> query = ParseQuery.getQuery("IAPProducts");
				// With NETWORK_ELSE_CACHE the query falls back to the cached product list when the
				// network fails.
				query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
				query.whereEqualTo("platform", "android");
	
				query.findInBackground(new FindCallback<ParseObject>()
				{
					@Override public void done(List<ParseObject> list, ParseException e)
					{
						if (e == null)
						{
							switch (RicettePerCucinareUtils.getPurchaseType(RicetteActivityWithTabAction.this))
							{
								// For purchase type -3 the products with 1 and 12 months give the
								// two SKUs; if several share a month count the last one wins, and
								// a missing one stays the empty string. Both expiration dates are
								// refreshed on a worker thread, and ads are hidden afterwards if
								// the refreshed state allows it.
								case -3:
									String skuOneMonth = "";
									String skuOneYear = "";
	
									for (ParseObject obj : list)
									{
										switch (obj.getInt("months"))
										{
											case 1:
												skuOneMonth = obj.getString("product_id");
												break;
	
											case 12:
												skuOneYear = obj.getString("product_id");
												break;
										}
									}
									
									final String skuOneMonthForThread = skuOneMonth;
									final String skuOneYearForThread = skuOneYear;
	
									new Thread(new Runnable()
									{
										@Override public void run()
										{
											Abbonamenti.requestAndSaveSubscriptionExpirationDate(RicetteActivityWithTabAction.this, token, skuOneMonthForThread);
											Abbonamenti.requestAndSaveSubscriptionExpirationDate(RicetteActivityWithTabAction.this, token, skuOneYearForThread);
											
											if (RicettePerCucinareUtils.canBlockAdViews(RicetteActivityWithTabAction.this))
											{
												sendHideAdsMessage();
											}
										}
									}).start();
	
									break;
	
								// For type -2 the worker polls every 500 ms until the billing
								// service is bound. It then lists owned in-app items and compares
								// each purchaseToken with the saved token; if none matches, the
								// stored unlimited purchase is removed.
								case -2:
									new Thread(new Runnable()
									{
										@Override public void run()
										{
											try
											{
												while (getInAppBillingService() == null)
												{
													try
													{
														Thread.sleep(500);
													}
													catch (InterruptedException e)
													{
														e.printStackTrace();
													}
												}
												
												ArrayList<String> ownedItems = getInAppBillingService().getPurchases(3, getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST");
	
												boolean found = false;
	
												for (String json : ownedItems)
												{
													// A malformed entry is logged and skipped, so it
													// cannot count as a match.
													try
													{
														JSONObject jObj = new JSONObject(json);
														String purchaseToken = jObj.getString("purchaseToken");
	
														if (token.equals(purchaseToken))
														{
															found = true;
														}
													}
													catch (JSONException e)
													{
														e.printStackTrace();
													}
												}
	
												if (!found)
												{
													RicettePerCucinareUtils.removeInAppUnlimitedPurchase(RicetteActivityWithTabAction.this);
												}
											}
											catch (RemoteException e)
											{
												e.printStackTrace();
											}
										}
									}).start();
	
									break;
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Users who are not authenticated always get true. For an authenticated user only the last of
	 * five random ints decides, and the earlier four are just logged. A remainder of 0 modulo 3
	 * hides the ad: 9 % 3 = 0 hides it, while 7 % 3 = 1 shows it. Negative ints leave -1 or -2,
	 * which also show it, so about two calls in three show the ad.
	 */
	protected boolean canShowInterstitial()
	{
		boolean show = false;
		
		if (ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().isAuthenticated())
		{
			Random rand = new Random();
			int finalValue = 0;
			for(int i = 0; i < 5; ++i)
			{
				finalValue = rand.nextInt();
				Log.d("interstitial logged user", String.format("numero random generato %d", finalValue % 3));
			}
			
			if(finalValue % 3 == 0)
			{
				Log.d("interstitial logged user", "non mostro l'interstitial");
			}
			else
			{
				Log.d("interstitial logged user", "mostro l'interstitial");
				show = true;
			}
		}
		else
		{
			show = true;
		}

		return show;
	}

	/**
	 * The passed view is ignored. The popup is anchored to the menu button, which is looked up on
	 * first use and then cached, and item clicks go to onMenuItemClick.
	 */
	@Override public void openContextMenu(View v)
	{
		if (this.btnMenu == null)
		{
			this.btnMenu = (ImageView) this.findViewById(R.id.btn_menu_altre_impostazioni);
		}

		PopupMenu popup = new PopupMenu(this, this.btnMenu);
		popup.setOnMenuItemClickListener(this);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.main_menu_other_options, popup.getMenu());

		popup.show();
	}

	/**
	 * The two known items reuse the tab-button handlers with the focused view. Unknown items
	 * return false so that other handling can take them.
	 */
	@Override public boolean onMenuItemClick(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
			case R.id.menu_apri_info:
				this.BtnOpenInfo(getCurrentFocus());
				break;

			case R.id.menu_apri_impostazioni:
				this.BtnOpenImpostazioni(getCurrentFocus());
				break;

			default:
				handled = false;
				break;
		}

		return handled;
	}

	/**
	 * The hardware menu key opens the same popup as the menu button and is consumed; every other
	 * key goes to the default handling.
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false;
		
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			openContextMenu(getCurrentFocus());
			handled = true;
		}
		else
		{
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	protected void sendHideAdsMessage()
	{
		Intent intent = new Intent(ON_APP_PURCHASED);
		sendBroadcast(intent);
	}

	/**
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
	 * each call is wrapped. Unbinding happens only while the connection holds a binder; after
	 * onServiceDisconnected the field is null and unbinding is skipped.
	 */
	protected void onDestroy()
	{
		super.onDestroy();

		try
		{
			this.unregisterReceiver(suicideBroadcastReceiver);
		}
		catch (IllegalArgumentException e)
		{
		}

		try
		{
			this.unregisterReceiver(appPurchasedBroadcastReceiver);
		}
		catch (IllegalArgumentException e)
		{
		}
		
		if (inAppBillingService != null )
		{
			unbindService(inAppBillingServiceConnection);
		}
	}
	
	public IInAppBillingService getInAppBillingService() {
		return inAppBillingService;
	}

	/**
	 * With no database population running, callerFunction runs at once on the calling thread.
	 * Otherwise a cancellable loading dialog appears and a worker polls every 500 ms. When
	 * population ends, the worker dismisses the dialog and runs the callback on that worker
	 * thread, unless the user cancelled. Exceptions from the callback are only logged.
	 */
	private void checkDbLockAndContinue(final Callable<Void> callerFunction)
	{
		if (GenericDAO.dbPopulateInProgress)
		{
			final ProgressDialog dialogAttesa = new ProgressDialog(this);
			dialogAttesa.setMessage(this.getString(R.string.caricamento));
			dialogAttesa.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					userBreak = true;
					dialog.dismiss();
				}
			});
			dialogAttesa.show();

			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					while (GenericDAO.dbPopulateInProgress && !userBreak)
					{
						try
						{
							Thread.sleep(500);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}

					if (dialogAttesa != null)
					{
						dialogAttesa.dismiss();
					}

					if (!userBreak)
					{
						try
						{
							callerFunction.call();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						// Cleared so that the next wait does not start already cancelled.
						userBreak = false;
					}
				}
			}).start();
		}
		else
		{
			try
			{
				callerFunction.call();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens the main screen without its splash and finishes this one; it does nothing when already
	 * on the main screen. The other BtnOpen handlers follow the same start-then-finish pattern, so
	 * the back stack does not grow.
	 */
	public void BtnOpenCategories(View v)
	{
		if (this instanceof RicettePerCucinareMain == false)
		{
			// Apro la main se sono in un'altra activity
			final Intent activityHome = new Intent(this, RicettePerCucinareMain.class);
			activityHome.putExtra(RicetteActivityWithTabAction.SHOW_SPLASH, false);
			this.startActivity(activityHome);
			finish();
		}
	}

	public void BtnOpenInfo(View v)
	{
		if (this instanceof Info == false)
		{
			final Intent activityInfo = new Intent(this, Info.class);
			this.startActivity(activityInfo);
			finish();
		}
	}

	public void BtnOpenImpostazioni(View v)
	{
		if (this instanceof Impostazioni == false)
		{
			final Intent activityImpostazioni = new Intent(this, Impostazioni.class);
			this.startActivity(activityImpostazioni);
			finish();
		}
	}

	public void ShowRecipe(String id_recipe, int requestCode)
	{
		ShowRecipe(id_recipe, false, requestCode);
	}

	/**
	 * The recipe opens only if the app is authorized or the recipe was visited before, checked
	 * through a short-lived DAO; otherwise the offline message is shown. Its result comes back to
	 * onActivityResult with requestCode.
	 */
	public void ShowRecipe(String id_recipe, boolean sponsored, int requestCode)
	{
		final GenericDAO dao = new GenericDAO(this);
		final boolean recipeAlreadyVisited = dao.isRecipeAlreadyVisited(id_recipe);
		dao.close();

		if (RicettePerCucinareUtils.authorized(this) || recipeAlreadyVisited)
		{
			Intent mostraRicetta = new Intent(this, MostraRicetta.class);
			mostraRicetta.putExtra("id_ricetta", id_recipe);
			mostraRicetta.putExtra("sponsored", sponsored);
			this.startActivityForResult(mostraRicetta, requestCode);
		}
		else
		{
			final AlertDialog dialog = new AlertDialog.Builder(this).setMessage(this.getString(R.string.messaggio_app_offline))
				.setNeutralButton("Ok", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				})
				.create();
			dialog.show();
		}
	}

	/**
	 * Reopens RicettePerCategoria in top-recipe mode. This happens from any other screen, and also
	 * from RicettePerCategoria when it is showing a category and not the top recipes.
	 */
	public void BtnOpenTop(View v)
	{
		if (this instanceof RicettePerCategoria == false)
		{
			// se l'activity visualizzata non è RicettePerCategoria
			Intent activityTopRecipe = new Intent(this, RicettePerCategoria.class);
			activityTopRecipe.putExtra(RicetteActivityWithTabAction.SHOW_TOP_RECIPE, true);
			this.startActivity(activityTopRecipe);
			finish();
		}
		else if (((RicettePerCategoria) this).isShowingTopRecipe() == false)
		{
			// se l'activity visualizzata è RicettePerCategoria & non sta visualizzando la top-ricette
			Intent activityTopRecipe = new Intent(this, RicettePerCategoria.class);
			activityTopRecipe.putExtra(RicetteActivityWithTabAction.SHOW_TOP_RECIPE, true);
			this.startActivity(activityTopRecipe);
			finish();
		}
	}

	public void BtnOpenFavorites(View v)
	{
		if (this instanceof RicettePreferite == false)
		{
			final Intent activityFavorites = new Intent(this, RicettePreferite.class);
			this.startActivity(activityFavorites);
			finish();
		}
	}

	public void BtnOpenCronologies(View v)
	{
		if (this instanceof History == false)
		{
			Intent i = new Intent(this, History.class);
			this.startActivity(i);
			finish();
		}
	}

	public void BtnAdvancedSearch(View v)
	{
		if (this instanceof RicercaAvanzata == false)
		{
			final Intent advancedSearchIntent = new Intent(RicetteActivityWithTabAction.this, RicercaAvanzata.class);
			RicetteActivityWithTabAction.this.startActivity(advancedSearchIntent);
			this.finish();
		}
	}

	/**
	 * Unlike the tab handlers, search is stacked on top without finishing this screen, so Back
	 * returns here.
	 */
	public void BtnStartSearch(View v)
	{
		final Intent searchIntent = new Intent(this, Ricerca.class);
		this.startActivity(searchIntent);
	}

	/**
	 * When closed from an interstitial, the check runs before the increment: counter 0 opens the
	 * subscription screen and becomes 1, counters 1 to 4 only increment, and 5 opens it again. A
	 * direct close opens it every time.
	 */
	public void BtnCloseBanner(View v, boolean byInterstitial)
	{
		if (byInterstitial)
		{
			if (RicettePerCucinareApplication.INTERSTITIAL_CLOSED_COUNTER % INTERVAL_SHOW_ABBONAMENTI_ON_CLOSE_INTERSTITIAL == 0)
			{
				final Intent intentAbbonamenti = new Intent(this, Abbonamenti.class);
				this.startActivity(intentAbbonamenti);
			}
			
			RicettePerCucinareApplication.INTERSTITIAL_CLOSED_COUNTER++;
		}
		else
		{
			final Intent intentAbbonamenti = new Intent(this, Abbonamenti.class);
			this.startActivity(intentAbbonamenti);
		}
	}

	public void BtnOpenLoginActivity(View v)
	{
		Intent loginActivity = new Intent(this, Login.class);
		// The result arrives with request code LOGIN_ACTIVITY.
		this.startActivityForResult(loginActivity, LOGIN_ACTIVITY);
	}

	/**
	 * Returns a new spinner that the user cannot cancel and that is not yet shown; the caller must
	 * show and dismiss it.
	 */
	public ProgressDialog getLoaderProgressDialog()
	{
		ProgressDialog pd = new ProgressDialog(this);
		pd.setCancelable(false);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setIndeterminate(true);
		pd.setMessage(this.getString(R.string.caricamento));
		return pd;
	}

	/**
	 * Called on the main thread for each purchase broadcast this instance receives while
	 * registered.
	 */
	protected abstract void onAppPurchased();
}
