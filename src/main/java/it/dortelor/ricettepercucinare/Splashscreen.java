/*
 * Runs the startup splash screen. It shows the splash while a handler registered elsewhere loads,
 * offers Facebook or Twitter login through Parse, and closes only after a profile sync. A static
 * handler receives CLOSE_SPLASH, SHOW_ERROR_DIALOG, FINISH_SOCIAL_QUERY and CAN_CLOSE_FINALLY,
 * both from the static sendMessage methods and from this class's own threads and callbacks. The
 * volatile canCloseSplash flag gates closing: the timer thread, skipping or cancelling login, or a
 * finished social query sets it, and CLOSE_SPLASH waits for it before starting SyncProfile, whose
 * completion posts CAN_CLOSE_FINALLY to finish the activity. Social profile data is copied onto
 * the current ParseUser, and an inline form asks for an email when none is known.
 */
package it.dortelor.ricettepercucinare;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseInstallation;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;

import it.dortelor.ricettepercucinare.db.GenericDAO;
import it.dortelor.ricettepercucinare.objects.Group;
import it.dortelor.ricettepercucinare.objects.Ricetta;
import it.dortelor.ricettepercucinare.utils.RicettePerCucinareUtils;
import it.dortelor.ricettepercucinare.utils.WebservicesInterface;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import zenrivan.ricetteitaliane.R;

public class Splashscreen extends RicetteActivityWithTabAction {

	/**
	 * Static so the static sendMessage methods can reach it; each onCreate replaces it with a
	 * handler bound to the newest splash.
	 */
	private static Handler mHandler;
	/**
	 * Set through setMainHandler. It gets START_LOAD when the splash is created and ABORT_LOAD
	 * when the user backs out or dismisses the error dialog; while null, nobody is notified.
	 */
	private static Handler mainHandler;
	protected static final int CLOSE_SPLASH = 0;
	protected static final int SHOW_ERROR_DIALOG = 1;
	protected static final int FINISH_SOCIAL_QUERY = 2;
	protected static final int CAN_CLOSE_FINALLY = 3;
	/**
	 * Written by the timer thread and UI callbacks and polled by a worker thread in CLOSE_SPLASH,
	 * hence volatile. True means the splash may go on to the profile sync.
	 */
	private static volatile boolean canCloseSplash = false;
	/**
	 * Minimum time in ms the timer thread waits before releasing the splash.
	 */
	private static int WAIT_FOR_MILLIS = 7000;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Extra ms the timer thread sleeps after WAIT_FOR_MILLIS: a login button sets it to 120000 and
	 * an open email form adds 240000, e.g. 120000 + 240000 = 360000 when both happen within the
	 * first 7000 ms.
	 */
	private int extraWaitMillis = 0;
	private ImageView splashImage = null;
	private ImageView fakeSplashImage = null;

	public static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate and setContentView so the splash style applies to the inflated
		// layout.
		setTheme(R.style.SplashScreenStyleReset);
		super.onCreate(savedInstanceState);
		// A splash opened again in the same process waits again for the timer or the login
		canCloseSplash = false;

		setContentView(R.layout.splashscreen);

		splashImage = (ImageView) findViewById(R.id.splashImage);
				
		splashImage.setBackgroundResource(R.drawable.splashscreen);
		
		fakeSplashImage = (ImageView) findViewById(R.id.imageview_fake_splashscreen);

		//WakeLock
        final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Keeps the screen fully on; acquired without a timeout and released only in onDestroy.
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Ricette per Cucinare");
        wakeLock.acquire();

		// Created on the UI thread, so every case runs there whichever thread sent the message.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case CLOSE_SPLASH:
					// Saves the installation, then starts SyncProfile at once if the splash is
					// already released, or once canCloseSplash turns true.
					ParseInstallation parseInstallation = ParseInstallation
							.getCurrentInstallation();
					if (parseInstallation != null) {
						parseInstallation.saveInBackground();
					}
					
					if(canCloseSplash) {
						new SyncProfile().execute((Void[])null);
					}
					else {
						// Polls every 500 ms on a worker thread so the UI thread is not blocked,
						// e.g. a timer release at 7000 ms starts the sync within 500 ms.
						new Thread(new Runnable() {
							@Override
							public void run() {
								while(!canCloseSplash) {
									try {
										Thread.sleep(500);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								new SyncProfile().execute((Void[])null);
							}
						}).start();
					}
					break;
				case SHOW_ERROR_DIALOG:
					// Senders must put the message text as a String in obj.
					String error = (String) msg.obj;
					AlertDialog.Builder dBuilder = new AlertDialog.Builder(
							new ContextThemeWrapper(Splashscreen.this,
									R.style.AlertDialog));
					AlertDialog dialog = dBuilder
							.setTitle(getString(R.string.attenzione))
							.setMessage(error)
							.setNeutralButton("Ok",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Both Ok and cancelling the dialog tell the main
											// handler to abort and close the splash.
											if (mainHandler != null) {
												mainHandler
														.sendEmptyMessage(RicettePerCucinareMain.ABORT_LOAD);
											}
											finish();
											dialog.dismiss();
										}
									})
							.setOnCancelListener(
									new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(
												DialogInterface dialog) {
											if (mainHandler != null) {
												mainHandler
														.sendEmptyMessage(RicettePerCucinareMain.ABORT_LOAD);
											}
											finish();
											dialog.dismiss();
										}
									}).create();

					dialog.show();
					break;
				case FINISH_SOCIAL_QUERY:
					
					// A finished or abandoned social query releases the splash at once, so any
					// remaining timer wait no longer matters.
					canCloseSplash = true;
					
					((LinearLayout) findViewById(R.id.layout_social_login)).setVisibility(View.GONE);
					
					// Without this layout the welcome text, the ebook text swap and the profile
					// picture are all skipped.
					LinearLayout layoutMesBent = (LinearLayout) findViewById(R.id.layout_messaggio_bentornato);
					if(layoutMesBent != null) {
						layoutMesBent.setVisibility(View.VISIBLE);
						
						TextView textviewMess = (TextView) findViewById(R.id.textview_messaggio_bentornato);
						if(textviewMess != null) {
							// Fills the format string with the firstname that
							// getUserInfoFromSocial stored on the user.
							textviewMess.setText(String.format(getString(R.string.messaggio_bentornato), ParseUser.getCurrentUser().get("firstname")));
						}
						
						((TextView) findViewById(R.id.textview_registrati_ebook_splashscreen)).setVisibility(View.GONE);
						((TextView) findViewById(R.id.textview_richiedi_ebook_splashscreen)).setVisibility(View.VISIBLE);

						final ImageView imageProfile = (ImageView) findViewById(R.id.imageview_social_profile);
						final String imgUrl = ParseUser.getCurrentUser().getString("picture");
						if (imageProfile != null && imgUrl != null) {
							
							ViewTreeObserver vto = imageProfile.getViewTreeObserver(); 
							// The view has no size until laid out, so the size is checked before
							// each draw.
							vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() { 
							    @Override 
							    public boolean onPreDraw() { 
							    	
								    int width = imageProfile.getMeasuredWidth();
								    int height = imageProfile.getMeasuredHeight();
								    
								    // Download the profile image only once the view has been measured
								    if(width > 0 && height > 0) {
										// Download and crop run off the UI thread, and the
										// drawable is set back on the UI thread through post.
										Thread profileImageDownloader = new Thread(new Runnable() {
											
											@SuppressLint("NewApi")
											@Override
											public void run() {
												Bitmap image = RicettePerCucinareUtils.getCroppedImageFromCacheOrUrl(Splashscreen.this, imgUrl, width, height, true);
												
												final BitmapDrawable background = new BitmapDrawable(imageProfile.getContext().getResources(), image);
												imageProfile.post(new Runnable() {
													public void run() {
														imageProfile.setImageDrawable(background);
													}
												});
											}
										});
										
										profileImageDownloader.start();
										
										// Removed after the first measured pass so the picture is
										// fetched once; returning true lets the draw proceed.
										imageProfile.getViewTreeObserver().removeOnPreDrawListener(this);
								    }
								    return true; 
							    } 
							});
						}
					}
					break;
				case CAN_CLOSE_FINALLY:
					finish();
					break;
				}
			}
		};

		// A user already signed in skips the login buttons and gets the profile refreshed from the
		// linked network.
		if (ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().isAuthenticated()) {
			((LinearLayout) findViewById(R.id.layout_social_login)).setVisibility(View.GONE);

			((TextView) findViewById(R.id.textview_registrati_ebook_splashscreen)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.textview_richiedi_ebook_splashscreen)).setVisibility(View.VISIBLE);

			getUserInfoFromSocial();
		}
		
		// Timer thread that releases the splash after the minimum wait plus any extra wait.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The second sleep reads extraWaitMillis only after the first 7000 ms, so a
					// login tap before then adds its 120000 ms. Later changes to it have no
					// effect. The finally block releases the splash even if the sleep is
					// interrupted.
					Thread.sleep(WAIT_FOR_MILLIS);
					Thread.sleep(extraWaitMillis);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					canCloseSplash = true;
				}
			}
		}).start();
		
		// Starts the main load while the splash is still shown.
		if (mainHandler != null) {
			mainHandler.sendEmptyMessage(RicettePerCucinareMain.START_LOAD);
		}
				
		// ObjectAnimator needs API 11. Newer devices fade the overlay from 1500 ms over 500 ms and
		// older ones hide it at 2000 ms, so on both the overlay is gone about 2000 ms after
		// onCreate.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			fakeSplashImage.postDelayed(new Runnable() {	
				@SuppressLint("NewApi")
				@Override
				public void run() {
					if(fakeSplashImage != null) {
						ObjectAnimator animator = ObjectAnimator.ofFloat(fakeSplashImage, "alpha", 1, 0);
						animator.setDuration(500);
						animator.addListener(new Animator.AnimatorListener() {			
							@Override
							public void onAnimationStart(Animator animation) {}				
							@Override
							public void onAnimationRepeat(Animator animation) {}			
							@Override
							public void onAnimationEnd(Animator animation) {
								// Hidden both on normal end and on cancel, so the overlay does not
								// stay half faded.
								if(fakeSplashImage != null) {
									fakeSplashImage.setVisibility(View.GONE);
								}
							}							
							@Override
							public void onAnimationCancel(Animator animation) {
								if(fakeSplashImage != null) {
									fakeSplashImage.setVisibility(View.GONE);
								}
							}
						});
						animator.start();
					}
				}
			}, 1500);
		}
		else {
			fakeSplashImage.postDelayed(new Runnable() {	
				@Override
				public void run() {
					if(fakeSplashImage != null) {
						fakeSplashImage.setAlpha(1);
						fakeSplashImage.setVisibility(View.GONE);
					}
				}
			}, 2000);
		}
	}

	public void ClickInterceptor(View v) {

	}

	/**
	 * A tap within the first 7000 ms keeps the splash open up to 7000 + 120000 ms while the login
	 * runs.
	 */
	public void BtnFacebookLogin(View v) {
		extraWaitMillis = 120000;

		// The Facebook result comes back through onActivityResult and then socialLoginCallback.
		ParseFacebookUtils.logInWithReadPermissionsInBackground(this, Arrays.asList("public_profile", "email", "user_location"), new socialLoginCallback());
	}

	public void BtnTwitterLogin(View v) {
		extraWaitMillis = 120000;

		ParseTwitterUtils.logIn(this, new socialLoginCallback());
	}

	/**
	 * Skips login: releases the splash at once and hides the buttons.
	 */
	public void BtnSaltaLogin(View v) {
		canCloseSplash = true;

		findViewById(R.id.layout_social_login).setVisibility(View.GONE);
	}
	
	

	@Override
	protected void onAppPurchased() {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back also aborts the main load; super then applies the default back handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (mainHandler != null) {
				mainHandler.sendEmptyMessage(RicettePerCucinareMain.ABORT_LOAD);
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

        if (wakeLock != null) {
        	wakeLock.release();
        }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only results carrying an Intent are passed on to ParseFacebookUtils.
		if (data != null) {
			ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
		}
	}

	public static void setMainHandler(Handler h) {
		mainHandler = h;
	}

	/**
	 * Posts to the latest splash's handler; the message is dropped if no splash has been created
	 * yet.
	 */
	public static void sendMessage(Message msg) {
		if (mHandler != null) {
			mHandler.sendMessage(msg);
		}
	}

	public static void sendMessage(int what) {
		if (mHandler != null) {
			mHandler.sendEmptyMessage(what);
		}
	}

	/**
	 * Copies the profile of the linked network onto the current ParseUser, checking Facebook
	 * first, then Twitter. On success it sends FINISH_SOCIAL_QUERY, or shows the email form when
	 * no email is known; with neither network linked it sends FINISH_SOCIAL_QUERY at once.
	 */
	private void getUserInfoFromSocial() {
		if (AccessToken.getCurrentAccessToken() != null) { // Facebook
															// Authentication
			GraphRequest graphRequest = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
				public void onCompleted(JSONObject object, GraphResponse response) {
					// A failed request gives no profile object
					if (response != null && object != null) {

						String currentEmail = ParseUser.getCurrentUser().getString("user_email");
						if (currentEmail == null || currentEmail.trim().length() > 0) {
							try {
								ParseUser.getCurrentUser().fetch();
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
						
						try {
							// first_name, last_name and the picture URL are required: a missing
							// one jumps to the outer catch and skips every field after it,
							// including auth_type. The other fields have their own try blocks and
							// are just skipped when absent.
							ParseUser.getCurrentUser().put("firstname", object.get("first_name"));
							ParseUser.getCurrentUser().put("lastname", object.get("last_name"));
							try {
								ParseUser.getCurrentUser().put("user_email", object.get("email"));
							} catch (JSONException e) {
							}
							try {
								ParseUser.getCurrentUser().put("gender", object.get("gender"));
							} catch (JSONException e) {
							}
							try {
								ParseUser.getCurrentUser().put("locale", object.get("locale"));
							} catch (JSONException e) {
							}
							try {
								ParseUser.getCurrentUser().put("timezone", object.get("timezone"));
							} catch (JSONException e) {
							}
							try {
								ParseUser.getCurrentUser().put("location", object.get("location"));
							} catch (JSONException e) {
							}
							ParseUser.getCurrentUser().put("auth_type", "facebook");
							// The URL sits at picture.data.url in the Graph response.
							ParseUser.getCurrentUser().put("picture", object.getJSONObject("picture").getJSONObject("data").get("url"));
						} catch (JSONException e) {
							e.printStackTrace();
						}

						String email = ParseUser.getCurrentUser().getString("user_email");
						if ((email == null || email.trim().length() == 0) && (currentEmail != null && currentEmail.trim().length() > 0)) {
							ParseUser.getCurrentUser().put("user_email", currentEmail);
						}

						email = ParseUser.getCurrentUser().getString("user_email");
						
						// The installation is linked to the user here only when an email is known;
						// otherwise showEmailRequestAlert links it when the form is closed or
						// submitted.
						if(email != null && email.trim().length() > 0) {
							ParseInstallation.getCurrentInstallation().put("user", ParseUser.getCurrentUser());

							mHandler.sendEmptyMessage(FINISH_SOCIAL_QUERY);
						}
						else {
							showEmailRequestAlert();
						}
					} else {
						mHandler.sendEmptyMessage(FINISH_SOCIAL_QUERY);
					}
				}
			});

			Bundle parameters = new Bundle();
			// Matches the keys read in the callback above.
			parameters.putString("fields", "picture,email,first_name,last_name,gender,locale,timezone,location");
			graphRequest.setParameters(parameters);
			graphRequest.executeAsync();
		} else if (ParseTwitterUtils.getTwitter() != null) {
			if (ParseTwitterUtils.getTwitter().getScreenName() != null) {
				// The network request runs on a worker thread.
				new Thread(new Runnable() {

					@Override
					public void run() {
						String requestUrl = "https://api.twitter.com/1.1/users/show.json?screen_name=" + ParseTwitterUtils.getTwitter().getScreenName();
						HttpClient client = new DefaultHttpClient();
						HttpGet request = new HttpGet(requestUrl);
						// Signs the GET with the Twitter credentials held by ParseTwitterUtils.
						ParseTwitterUtils.getTwitter().signRequest(request);

						try {
							HttpResponse response = client.execute(request);
							HttpEntity entity = response.getEntity();
							if (entity != null) {
								
								String currentEmail = ParseUser.getCurrentUser().getString("user_email");
								// Same fetch rule as in the Facebook branch.
								if (currentEmail == null || currentEmail.trim().length() > 0) {
									ParseUser.getCurrentUser().fetch();
								}
								
								String jsonResponse = EntityUtils.toString(entity);
								JSONObject json = new JSONObject(jsonResponse);

								// getString throws JSONException for a missing key, here or for
								// the picture or lang, which sends FINISH_SOCIAL_QUERY without
								// storing the later fields.
								String name = json.getString("name");
								if (name != null) {
									ParseUser.getCurrentUser().put("firstname", name);
								}

								String pictureProfile = json.getString("profile_image_url_https");
								if (pictureProfile != null) {
									ParseUser.getCurrentUser().put("picture", pictureProfile);
								}

								// A profile may hold null for its time zone or location
								Integer utcNumber = json.isNull("utc_offset") ? null : json.getInt("utc_offset");
								if (utcNumber != null) {
									// utc_offset is in seconds and integer division gives whole
									// hours, e.g. 7200 -> 2 and 19800 -> 5.
									ParseUser.getCurrentUser().put("timezone", utcNumber / 3600);
								}

								String location = json.isNull("location") ? null : json.getString("location");
								if (location != null && location.trim().length() > 0) {
									// The location text is stored as a map under a name key.
									HashMap<String, String> locationObject = new HashMap<String, String>();
									locationObject.put("name", location);
									ParseUser.getCurrentUser().put("location", locationObject);
								}

								String lang = json.getString("lang");
								if (lang != null) {
									ParseUser.getCurrentUser().put("locale", lang);
								}

								ParseUser.getCurrentUser().put("auth_type", "twitter");

								ParseInstallation.getCurrentInstallation().put("user", ParseUser.getCurrentUser());
								
								String email = ParseUser.getCurrentUser().getString("user_email");
								// Same fallback to the email known before the fetch as in the
								// Facebook branch.
								if ((email == null || email.trim().length() == 0) && (currentEmail != null && currentEmail.trim().length() > 0)) {
									ParseUser.getCurrentUser().put("user_email", currentEmail);
								}
								email = ParseUser.getCurrentUser().getString("user_email");
								
								if(email != null && email.trim().length() > 0) {
									ParseInstallation.getCurrentInstallation().put("user", ParseUser.getCurrentUser());

									mHandler.sendEmptyMessage(FINISH_SOCIAL_QUERY);
								}
								else {
									showEmailRequestAlert();
								}
							}
						} catch (ClientProtocolException e) {
							e.printStackTrace();
							mHandler.sendEmptyMessage(FINISH_SOCIAL_QUERY);
						} catch (IOException e) {
							e.printStackTrace();
							mHandler.sendEmptyMessage(FINISH_SOCIAL_QUERY);
						} catch (JSONException e) {
							e.printStackTrace();
							mHandler.sendEmptyMessage(FINISH_SOCIAL_QUERY);
						} catch (ParseException e) {
							// A failed fetch is only logged.
							e.printStackTrace();
						}
						// Reached after the successful path and after each caught exception.
						client.getConnectionManager().shutdown();
					}

				}).start();
			}
		} else {
			mHandler.sendEmptyMessage(FINISH_SOCIAL_QUERY);
		}
	}

	/**
	 * Shows the inline email form and extends the timer by 240000 ms while it is open; closing or
	 * submitting sends FINISH_SOCIAL_QUERY. Without a splash image it sends FINISH_SOCIAL_QUERY at
	 * once.
	 */
	private void showEmailRequestAlert() {
		
		if(splashImage != null) {
			extraWaitMillis += 240000;
			
			// Posted through a view because callers can be on a worker thread, as the Twitter
			// branch is.
			splashImage.post(new Runnable() {
				
				@Override
				public void run() {
					((LinearLayout)findViewById(R.id.layout_alert_email)).setVisibility(View.VISIBLE);
					
					final EditText inputEmail = (EditText) findViewById(R.id.edittext_splash_input_email);
					final Pattern emailChecker = Pattern.compile(EMAIL_PATTERN);
					
					((ImageView)findViewById(R.id.btn_chiudi_alert_richiesta_email)).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							((LinearLayout)findViewById(R.id.layout_alert_email)).setVisibility(View.GONE);
							ParseInstallation.getCurrentInstallation().put("user", ParseUser.getCurrentUser());
							// Gives back the 240000 ms added when the form opened.
							extraWaitMillis -= 240000;
							mHandler.sendEmptyMessage(FINISH_SOCIAL_QUERY);
						}
					});
					
					((Button)findViewById(R.id.btn_splash_invia_email)).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String email = inputEmail.getEditableText().toString();
							email = email.trim();
							
							if(email.length() == 0 || !emailChecker.matcher(email).matches()) {
								Toast.makeText(Splashscreen.this, getString(R.string.no_valid_email), Toast.LENGTH_SHORT).show();
							}
							else {
								ParseUser.getCurrentUser().put("user_email", email);
								ParseInstallation.getCurrentInstallation().put("user", ParseUser.getCurrentUser());
								((LinearLayout)findViewById(R.id.layout_alert_email)).setVisibility(View.GONE);
								
								mHandler.sendEmptyMessage(FINISH_SOCIAL_QUERY);
							}
						}
					});
				}
			});
		}
		else {
			mHandler.sendEmptyMessage(FINISH_SOCIAL_QUERY);
		}
	}

	/**
	 * Runs once the splash is released. It refreshes the user, reports the email, syncs favourites
	 * and followed groups between the local database and the user, saves the installation, then
	 * finishes the splash.
	 */
	private class SyncProfile extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... arg0) {
			if(ParseUser.getCurrentUser() != null) {
				if (ParseUser.getCurrentUser().isAuthenticated()) {
					//AGGIORNARE UTENTE
					try {
						ParseUser.getCurrentUser().fetch();
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					//Send email address to remote server
					if(!RicettePerCucinareUtils.isAuthcallbackExecuted(Splashscreen.this)) {
						String email = ParseUser.getCurrentUser().getString("user_email");
						if(email != null && email.trim().length() > 0) {
							String uid = null;
							if(ParseInstallation.getCurrentInstallation() != null) {
								uid = ParseInstallation.getCurrentInstallation().getObjectId();
							}
							if(uid != null && uid.trim().length() > 0) {
								WebservicesInterface.authCallbackUid(Splashscreen.this, uid, email);
								RicettePerCucinareUtils.setAuthcallbackExecuted(Splashscreen.this);
							}
						}
					}
					
					//AGGIORNAMENTO
					GenericDAO dao = new GenericDAO(Splashscreen.this);
					
					// On the first synced login, local favourites and follows are added to the
					// user as id_<key> before the pull below; addUnique changes the in-memory
					// user, so the lists read below include them and the local reset keeps them.
					if(RicettePerCucinareUtils.isFirstLoginSync(Splashscreen.this)) {
						//SYNC
						List<Ricetta> ricettePreferite = dao.getFavoriteRecipes();
						for (Ricetta r : ricettePreferite) {
							ParseUser.getCurrentUser().addUnique("favourite_recipes", "id_"+r.getKey());
						}
						List<Group> categorieSeguite = dao.getAllFollowedGroups();
						for (Group g : categorieSeguite) {
							ParseUser.getCurrentUser().addUnique("followed_groups", "id_"+g.getKey());
						}
						
						RicettePerCucinareUtils.setFirstLoginSyncDone(Splashscreen.this);
					}
						
					List<String> parseFG = ParseUser.getCurrentUser().getList("followed_groups");
					if(parseFG != null) {
						// Local follows are replaced only when the user has a list; null leaves
						// them as they are. Each entry also becomes a push channel, e.g. id_42
						// subscribes to channel id_42 and follows category 42.
						dao.unsetAllFollowed();
						for(String fg : parseFG) {
							ParseInstallation.getCurrentInstallation().addUnique("channels", fg);
							String[] idSplit = fg.split("_");
							if(idSplit.length >= 2) {
								dao.followCategory(idSplit[1]);
							}
						}
					}
					List<String> parseFR = ParseUser.getCurrentUser().getList("favourite_recipes");
					if(parseFR != null) {
						// Same rule for favourites, e.g. id_7 marks recipe 7 as favourite.
						dao.unsetAllFavorites();
						for(String fr : parseFR) {
							String[] idSplit = fr.split("_");
							if(idSplit.length >= 2) {
								dao.setRecipeIsFavorite(idSplit[1], true);
							}
						}
					}
					dao.close();
				}
				
				// Runs for unauthenticated users too, and carries the channel changes made above.
				ParseInstallation.getCurrentInstallation().saveInBackground();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// Runs on the UI thread after the sync and closes the splash.
			mHandler.sendEmptyMessage(CAN_CLOSE_FINALLY);
		}
	}
	
	/**
	 * Receives the result of both social logins. An authenticated user gets a toast and a profile
	 * refresh; a cancelled login with a null user releases the splash and hides the buttons, and a
	 * non-null user that is not authenticated changes nothing.
	 */
	private class socialLoginCallback implements LogInCallback {
		@Override
		public void done(ParseUser user, ParseException err) {
			if (user == null) {
				Log.d("smspronti", "L'utente ha cancellato il login da social network");
			} else if (user.isNew()) {
				Log.d("smspronti", "L'utente si è registrato utilizzando un social network");
			} else {
				Log.d("smspronti", "L'utente ha effettuato il login da un social network");
			}

			if (user != null) {
				if (user.isAuthenticated()) {
					// Facebook is checked first, so a user linked to both networks gets the
					// Facebook toast.
					if (ParseFacebookUtils.isLinked(user)) {
						Toast.makeText(Splashscreen.this, getString(R.string.login_facebook_ok), Toast.LENGTH_LONG).show();
					}
					else if (ParseTwitterUtils.isLinked(user)) {
						Toast.makeText(Splashscreen.this, getString(R.string.login_twitter_ok), Toast.LENGTH_LONG).show();
					}
					getUserInfoFromSocial();
				}
			} else {
				canCloseSplash = true;
				
				((LinearLayout) findViewById(R.id.layout_social_login)).setVisibility(View.GONE);
			}
		}
	}
}
