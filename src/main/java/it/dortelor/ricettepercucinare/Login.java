/*
 * Signs the user in through Parse with Facebook or Twitter, copies the social profile onto the
 * current ParseUser and synchronises favourites and followed groups with the local database.
 * Started with the direct_login extra, it begins that login at once and shows no layout; otherwise
 * its buttons begin one. socialLoginCallback receives the Parse result and calls
 * getUserInfoFromSocial, which asks the Graph API or the Twitter users/show endpoint for the
 * profile. When the user then has an email, SyncProfile runs and the activity finishes with
 * RESULT_OK. Without one, mHandler shows a dialog asking for it, and either of its buttons also
 * ends in SyncProfile and RESULT_OK.
 */
package it.dortelor.ricettepercucinare;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class Login extends RicetteActivityWithTabAction {
	
	/**
	 * Values of this extra: FACEBOOK_LOGIN or TWITTER_LOGIN start that login directly, while any
	 * other value or none shows the login layout.
	 */
	public final static String PROP_DIRECT_LOGIN = "direct_login";
	public final static String FACEBOOK_LOGIN = "facebook_login";
	public final static String TWITTER_LOGIN = "twitter_login";
	
	/**
	 * The what code mHandler acts on; other codes are ignored.
	 */
	private static final int SHOW_EMAIL_REQUEST = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
			
		String directLoginProp = getIntent().getStringExtra(PROP_DIRECT_LOGIN);		
		
		// In the direct case setContentView is never called, so the activity has no views of its
		// own.
		if (directLoginProp != null && (directLoginProp.equals(FACEBOOK_LOGIN) || directLoginProp.equals(TWITTER_LOGIN))) {
			
			if (directLoginProp.equals(FACEBOOK_LOGIN)) doFacebookLogin();

			if (directLoginProp.equals(TWITTER_LOGIN)) doTwitterLogin();
		
		} else {
		
			this.setContentView(R.layout.activity_login);
			
			Button btnLoginFacebookFromAlert = (Button) this.findViewById(R.id.btn_facebook_login_from_alert);
			btnLoginFacebookFromAlert.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					doFacebookLogin();
				}

				
			});	
			
			Button btnLoginTwitterFromAlert = (Button) this.findViewById(R.id.btn_twitter_login_from_alert);
			btnLoginTwitterFromAlert.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					doTwitterLogin();
				}

				
			});
		
		// The close control ends the screen with RESULT_CANCELED, telling the caller that no login
		// happened.
		LinearLayout btnCloseThisAlert = (LinearLayout) this.findViewById(R.id.btn_close_alert_login);
		
		btnCloseThisAlert.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		}
		
	}

	private void doFacebookLogin() {
		List<String> permissions = Arrays.asList("public_profile", "email", "user_location");
		// The Facebook result comes back through onActivityResult, which must pass it to
		// ParseFacebookUtils for this login to complete.
		ParseFacebookUtils.logInWithReadPermissionsInBackground(this, permissions, new socialLoginCallback());
	}
	
	private void doTwitterLogin() {
		ParseTwitterUtils.logIn(this, new socialLoginCallback());
	}

	  @Override
	  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Results without data are not passed on.
	    if (data != null) ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
	  }
	  
	  /**
	   * Picks the source by what is signed in: a current Facebook access token wins, otherwise a
	   * Twitter screen name is needed. With neither, nothing happens and the activity stays open.
	   */
	  private void getUserInfoFromSocial() {
		  
		  if (AccessToken.getCurrentAccessToken() != null) {
			  GraphRequest getInfoRequest = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(),  new  GraphRequest.GraphJSONObjectCallback() {
				  	
				  	@Override
					  public void onCompleted(JSONObject resp, GraphResponse gr) {
						  // A failed request gives no profile object
						  if (gr != null && resp != null) {
							  
							  // The email stored before the fetch and the profile update, kept so
							  // it can be restored if the profile supplies none.
							  String remoteUserEmail = ParseUser.getCurrentUser().getString("user_email");
							  
							  if (remoteUserEmail == null || remoteUserEmail.trim().length() > 0) {
							  
								  try {
									  ParseUser.getCurrentUser().fetch();
								  } catch (ParseException e1) {
									  e1.printStackTrace();
								  }
							  
							  }			  
						  
						  
							  try {
								  // first_name and last_name use get, which throws JSONException
								  // when a key is missing; that jumps to the outer catch and skips
								  // every later put, auth_type and picture included. The optional
								  // fields each have their own try, so a missing one is simply
								  // skipped.
								  ParseUser.getCurrentUser().put("firstname", resp.get("first_name"));
								
								  ParseUser.getCurrentUser().put("lastname", resp.get("last_name"));
								  
								  try {
								    ParseUser.getCurrentUser().put("user_email", resp.get("email"));
								  } catch (JSONException e) {}
								  
								  try {
								    ParseUser.getCurrentUser().put("locale", resp.get("locale"));
								  } catch (JSONException e) {}
								  
								  try {
								   ParseUser.getCurrentUser().put("timezone", resp.get("timezone"));
								  } catch (JSONException e) {}
								  
								  try {
								     ParseUser.getCurrentUser().put("location", resp.get("location"));
								  } catch (JSONException e) {}
								  
								  ParseUser.getCurrentUser().put("auth_type", "facebook");
								  // The picture URL sits two levels deep, at picture.data.url in
								  // the response.
								  ParseUser.getCurrentUser().put("picture", resp.getJSONObject("picture").getJSONObject("data").get("url"));
							  } catch (JSONException e) {
								  e.printStackTrace();
							  }
						  
						  
						  String remoteCurrentUserEmailAfterSave = ParseUser.getCurrentUser().getString("user_email");
										  
						  // keep the previously stored email if the social profile gave none
						  if ((remoteCurrentUserEmailAfterSave == null || remoteCurrentUserEmailAfterSave.trim().length() == 0) && remoteUserEmail != null && remoteUserEmail.trim().length() > 0) ParseUser.getCurrentUser().put("user_email", remoteUserEmail);
								  
						  // Read again so the check below sees a restored email.
						  remoteCurrentUserEmailAfterSave = ParseUser.getCurrentUser().getString("user_email");
										  
						  if (remoteCurrentUserEmailAfterSave != null && remoteCurrentUserEmailAfterSave.trim().length() > 0) {
							  // Links this device's installation to the user before SyncProfile
							  // saves it.
							  ParseInstallation.getCurrentInstallation().put("user", ParseUser.getCurrentUser());
							  new SyncProfile().execute();
							  setResult(RESULT_OK);
							  finish();
						  } else mHandler.sendEmptyMessage(SHOW_EMAIL_REQUEST);
						  }
					  }
			  });
			  
			  Bundle params = new Bundle();
			  // The fields parameter selects what the Graph API returns; the puts above read their
			  // keys from this list.
			  params.putString("fields", "picture,email,first_name,last_name,gender,locale,timezone,location");
			  getInfoRequest.setParameters(params);
			  getInfoRequest.executeAsync();

		} else if(ParseTwitterUtils.getTwitter() != null && ParseTwitterUtils.getTwitter().getScreenName() != null) {
			
			// The Twitter request is blocking network I/O, so it runs on its own thread. setResult
			// and finish are called from there, and the email dialog goes through mHandler to
			// reach the UI thread.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					String urlTwitterOauthCredential = "https://api.twitter.com/1.1/users/show.json?screen_name=" + ParseTwitterUtils.getTwitter().getScreenName();
					
					HttpClient client = new DefaultHttpClient();
				    
					HttpGet httpget= new HttpGet(urlTwitterOauthCredential);
				    // Adds the OAuth signature of the signed-in Twitter user to the request.
				    ParseTwitterUtils.getTwitter().signRequest(httpget);

					HttpResponse response;
					try {
						response = client.execute(httpget);
					
						HttpEntity entity = response.getEntity();
		
						if (entity != null) {
							
							
							  String remoteUserEmail = ParseUser.getCurrentUser().getString("user_email");
							  
							  if (remoteUserEmail == null || remoteUserEmail.trim().length() > 0) {
								  // Unlike the Facebook path, a failed fetch here throws out to
								  // the ParseException catch and the whole profile update is
								  // skipped.
								  ParseUser.getCurrentUser().fetch();
							  }			  
							  
							  String jsonResponse = EntityUtils.toString(entity);
							  
							  JSONObject json = new JSONObject(jsonResponse);
							  		
							  // getString throws JSONException for a missing key, except for
							  // utc_offset and location, which may be null. Control then goes to
							  // the catch below, which skips the remaining fields and the finish.
							  String name = json.getString("name");
							  if (name != null) ParseUser.getCurrentUser().put("firstname", name);
							  String pictureProfile = json.getString("profile_image_url_https");
							  if (pictureProfile != null) ParseUser.getCurrentUser().put("picture", pictureProfile);
							  // utc_offset is in seconds and becomes whole hours by integer
							  // division: 3600 gives 1, -18000 gives -5, and 19800 gives 5, the
							  // half hour being dropped.
							  Integer utcNumber = json.isNull("utc_offset") ? null : json.getInt("utc_offset");
							  if (utcNumber != null) ParseUser.getCurrentUser().put("timezone", utcNumber / 3600);
							  String location = json.isNull("location") ? null : json.getString("location");
							  if (location != null && location.trim().length() > 0) {
								  // Stored as a map with a name key rather than as the plain
								  // string.
								  HashMap<String, String> locationObject = new HashMap<String, String>();
								  locationObject.put("name", location);
								  ParseUser.getCurrentUser().put("location", locationObject);
							  }
							  String lang = json.getString("lang");
							  if (lang != null) ParseUser.getCurrentUser().put("locale", lang);
							  
							  ParseUser.getCurrentUser().put("auth_type", "twitter");
							  ParseInstallation.getCurrentInstallation().put("user", ParseUser.getCurrentUser());
							  
							  String remoteCurrentUserEmailAfterSave = ParseUser.getCurrentUser().getString("user_email");
											  
							  if ((remoteCurrentUserEmailAfterSave == null || remoteCurrentUserEmailAfterSave.trim().length() == 0) && remoteUserEmail != null && remoteUserEmail.trim().length() > 0) ParseUser.getCurrentUser().put("user_email", remoteUserEmail);
									  
							  remoteCurrentUserEmailAfterSave = ParseUser.getCurrentUser().getString("user_email");
											  
							  // Same ending as the Facebook path: with an email the login
							  // completes here, otherwise the dialog is requested.
							  if (remoteCurrentUserEmailAfterSave != null && remoteCurrentUserEmailAfterSave.trim().length() > 0) {
								  ParseInstallation.getCurrentInstallation().put("user", ParseUser.getCurrentUser());
								  new SyncProfile().execute();
								  setResult(RESULT_OK);
								  finish();
							  } else mHandler.sendEmptyMessage(SHOW_EMAIL_REQUEST);
							  
						}
						
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (ParseException e) {
						e.printStackTrace();
					}
					// Runs after normal completion and after any of the caught exceptions,
					// releasing the client's connections.
					client.getConnectionManager().shutdown();
					
				}
			}).start();
			
			
			
		}		
	}

	/**
	 * Nothing to hide on purchase, as this activity keeps no ad view.
	 */
	@Override
	protected void onAppPurchased() {}
	  
/**
 * Receives the Parse login result for both providers. A null user means the login did not
 * complete, and err is not inspected.
 */
private class socialLoginCallback implements LogInCallback {

	@Override
	public void done(ParseUser user, ParseException err) {
		
		  if (user == null) {
			  
			  Log.d("ricettepercucinare", "L'utente ha cancellato il login da social network");
			  // A direct login has no screen of its own to stay on
			  if (getIntent().getStringExtra(PROP_DIRECT_LOGIN) != null) {
				  setResult(RESULT_CANCELED);
				  finish();
			  }
		  } else if (user.isNew()) {
		    Log.d("ricettepercucinare", "L'utente si \u00e8 registrato utilizzando un social network");
		  } else {
		    Log.d("ricettepercucinare", "L'utente ha effettuato il login da un social network");
		  }
		  
		  // Only an authenticated user goes on; the toast names whichever provider is linked,
		  // Facebook checked first.
		  if (user != null && user.isAuthenticated()) {
			  
			  if (ParseFacebookUtils.isLinked(user)) Toast.makeText(Login.this, getString(R.string.login_facebook_ok), Toast.LENGTH_LONG).show();
			  else if (ParseTwitterUtils.isLinked(user)) Toast.makeText(Login.this, getString(R.string.login_twitter_ok), Toast.LENGTH_LONG).show();
			  
			  getUserInfoFromSocial();
		  }
	}		
}

/**
 * Runs off the UI thread, reconciles the signed-in user's data with the local database, then saves
 * the installation.
 */
private class SyncProfile extends AsyncTask<Void, Void, Void> {

	@Override
	protected Void doInBackground(Void... params) {
		
		if (ParseUser.getCurrentUser() != null) {
			if (ParseUser.getCurrentUser().isAuthenticated()) {
				
				try {
					// A failed fetch is only printed; the sync continues with the values already
					// held.
					ParseUser.getCurrentUser().fetch();
				} catch (ParseException e) {
					e.printStackTrace();
				}
				
				// The auth callback is sent at most once: the flag is set only after a call made
				// with both an email and an installation object id, so a missing one means another
				// try on the next sync.
				if (!RicettePerCucinareUtils.isAuthcallbackExecuted(Login.this)) {
					String userEmail = ParseUser.getCurrentUser().getString("user_email");
					
					if (userEmail != null && userEmail.trim().length() > 0) {
						String uid = null;
						if (ParseInstallation.getCurrentInstallation() != null) uid = ParseInstallation.getCurrentInstallation().getObjectId();
						
						if (uid != null && uid.trim().length() > 0) {
							WebservicesInterface.authCallbackUid(Login.this, uid, userEmail);
							RicettePerCucinareUtils.setAuthcallbackExecuted(Login.this);
						}
					}
				}
				
				GenericDAO dao = new GenericDAO(Login.this);
				
				// On the first sync only, local favourites and followed groups are pushed up with
				// an id_ prefix; addUnique keeps existing entries from being duplicated.
				if (RicettePerCucinareUtils.isFirstLoginSync(Login.this)) {
					List<Ricetta> ricettePreferite = dao.getFavoriteRecipes();
					for (Ricetta r : ricettePreferite) {
						ParseUser.getCurrentUser().addUnique("favourite_recipes", "id_" + r.getKey());
					}
					
					List<Group> categorieSeguite = dao.getAllFollowedGroups();
					for (Group g : categorieSeguite) {
						ParseUser.getCurrentUser().addUnique("followed_groups", "id_" + g.getKey());
					}
					
					RicettePerCucinareUtils.setFirstLoginSyncDone(Login.this);
				}	

				List<String> parseFG = ParseUser.getCurrentUser().getList("followed_groups");
				if (parseFG != null) {
					// The server list then replaces local state: all follows are cleared and
					// rebuilt. An entry like id_42 splits into id and 42 and follows 42. An entry
					// without an underscore is skipped, and in id_a_b only a is used.
					dao.unsetAllFollowed();
					for (String fg : parseFG) {
						// Each followed group is also added as a push channel; channels are never
						// removed here.
						ParseInstallation.getCurrentInstallation().addUnique("channels", fg);
						String[] idSplit = fg.split("_");
						if (idSplit.length >=2) dao.followCategory(idSplit[1]);
					}
				}
				
				List<String> parseFR = ParseUser.getCurrentUser().getList("favourite_recipes");
				if (parseFR != null) {
					// Favourites follow the same rule: cleared, then set again from the id_
					// entries.
					dao.unsetAllFavorites();
					for (String s : parseFR) {
						String[] stringSplit = s.split("_");
						if (stringSplit.length >= 2) dao.setRecipeIsFavorite(stringSplit[1], true);
					}
				}
				
				dao.close();
				
			}
			
			// Saves the installation, with the user link and any new channels, whenever a current
			// user exists, authenticated or not.
			ParseInstallation.getCurrentInstallation().saveInBackground();
		}
		
		return null;
	}
	
}

	/**
	 * Created on the thread that builds the activity, so messages sent from the Twitter thread run
	 * on the UI thread, where the dialog can be shown.
	 */
	Handler mHandler = new Handler() {
		 
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch(msg.what) {
				case SHOW_EMAIL_REQUEST:
					final Dialog emailRequestDialog = new Dialog(Login.this);
					emailRequestDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					emailRequestDialog.setContentView(R.layout.get_email_alertdialog_layout);
					
					final EditText inputEmail = (EditText) emailRequestDialog.findViewById(R.id.edittext_alertdialog_input_email);
					// The email is checked against the pattern Splashscreen defines.
					final Pattern emailChecker = Pattern.compile(Splashscreen.EMAIL_PATTERN);
					ImageView closeEmailRequest = (ImageView) emailRequestDialog.findViewById(R.id.btn_alertdialog_chiudi_email_request);
					closeEmailRequest.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							// Closing the dialog still completes the login with RESULT_OK, just
							// without an email.
							ParseInstallation.getCurrentInstallation().put("user", ParseUser.getCurrentUser());
							new SyncProfile().execute();
							emailRequestDialog.dismiss();
							setResult(RESULT_OK);
							finish();
						}
					});
										
					Button inviaEmail = (Button) emailRequestDialog.findViewById(R.id.btn_alertdialog_invia_email);
					inviaEmail.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							String mail = inputEmail.getEditableText().toString();
							mail = mail.trim();

							// A valid address is stored, while an invalid one only shows a toast.
							// Either way the sync runs and the activity finishes.
							if (mail.length() > 0 && emailChecker.matcher(mail).matches()) {
								ParseUser.getCurrentUser().put("user_email", mail);
								ParseInstallation.getCurrentInstallation().put("user", ParseUser.getCurrentUser());
							} else Toast.makeText(Login.this, getString(R.string.no_valid_email), Toast.LENGTH_SHORT).show();
							
							new SyncProfile().execute();
							emailRequestDialog.dismiss();
							setResult(RESULT_OK);
							finish();
						}
					});
					
					emailRequestDialog.show();
					break;
			}
			
		}
		
	};

}
