/*
 * Sells three products through the in-app billing service exposed by the base class: a monthly
 * subscription, a yearly subscription and an unlimited one-time purchase. On creation a background
 * thread waits for that service, reads the Android product ids from the Parse class "IAPProducts"
 * by their "months" value, asks billing for their prices and sends them as messages to a
 * main-thread handler, which reveals the matching buttons. The buy buttons poll for the service on
 * the main thread, start the billing flow, and onActivityResult stores the purchase token; for
 * subscriptions it also fetches the expiry time from a remote service through Volley. Restore
 * reads owned purchases instead of buying. The product id fields and the shared progress dialog
 * tie these paths together: the loader thread fills the ids that the buy methods read, and handler
 * messages close the dialog that the buy and restore paths open.
 */
package it.dortelor.ricettepercucinare;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import it.dortelor.ricettepercucinare.utils.RicettePerCucinareUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zenrivan.ricetteitaliane.R;

public class Abbonamenti extends RicetteActivityWithTabAction {

    /**
     * Request codes for startIntentSenderForResult, matched in onActivityResult; the message codes
     * below go only to the handler, so their values are a separate namespace from the literal
     * login request code 5.
     */
    private static final int SEND_SUBSCRIPTION_PENDING_INTENT = 582;
    private static final int SEND_PURCHASE_PENDING_INTENT = 583;
    /**
     * Values of Message.what understood by abbonamentiActivityHandler; each worker thread picks
     * one to tell the main thread what to change.
     */
    private static final int SHOW_TOAST = 4;
    private static final int UPDATE_YEAR_SUBSCRIPTION_DATA = 5;
    private static final int UPDATE_UNLIMITED_SUBSCRIPTION_DATA = 6;
    private static final int DISMISS_PROGRESS_DIALOG = 7;
    private static final int UPDATE_MONTH_SUBSCRIPTION_DATA = 8;
    private static final int SHOW_TOAST_LONG = 9;

    /**
     * Loading spinner and button views, looked up once in onCreate and changed only from
     * handleMessage on the main thread.
     */
    private ProgressBar viewProgressBar;
    private LinearLayout viewABbonamentiButtonsContainer;
    private TextView textviewBtnAbbonamentoUnMese;
    private TextView textviewBtnAbbonamentoUnAnno;
    private TextView textviewBtnAbbonamentoIllimitato;

    /**
     * Shared by the buy, restore and result paths; each of them replaces it with a fresh dialog,
     * and whichever dialog is current is the one the handler and onPostExecute dismiss.
     */
    private ProgressDialog loaderProgressDialog;

    /**
     * Product ids start empty and are overwritten by the loader thread; the buy methods read
     * whatever value is current when their runnable finally runs.
     */
    private String skuMonthSubscription = "";
    private String skuYearSubscription = "";
    private String skuUnlimited = "";

    /**
     * Kept so onDestroy can interrupt the loader if it is still running.
     */
    private Thread threadDownloadItemsDetails;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so handleMessage may touch views while worker threads only send messages.
     */
    private Handler abbonamentiActivityHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {

                // Toast cases also close the progress dialog, because each toast sent here ends a
                // buy or restore attempt.
                case SHOW_TOAST:
                    String toastMessage = (String) msg.obj;
                    Toast.makeText(Abbonamenti.this, toastMessage, Toast.LENGTH_SHORT).show();
                    if (loaderProgressDialog != null) {
                        loaderProgressDialog.dismiss();
                    }
                    break;
                case SHOW_TOAST_LONG:
                    String toastLongMessage = (String) msg.obj;
                    Toast.makeText(Abbonamenti.this, toastLongMessage, Toast.LENGTH_LONG).show();
                    if (loaderProgressDialog != null) {
                        loaderProgressDialog.dismiss();
                    }
                    break;
                // Each price case hides the spinner, shows the container and reveals only its own
                // button, so a product whose details never arrive gets no setVisibility call here.
                case UPDATE_MONTH_SUBSCRIPTION_DATA:
                    viewProgressBar.setVisibility(View.GONE);
                    viewABbonamentiButtonsContainer.setVisibility(View.VISIBLE);
                    textviewBtnAbbonamentoUnMese.setVisibility(View.VISIBLE);
                    String priceMonthSubscription = "";
                    // A message without obj formats with an empty price instead of passing null
                    // into the template.
                    if (msg.obj != null) {
                        priceMonthSubscription = (String) msg.obj;
                    }
                    // The price string from billing is already localized and is inserted as is
                    // into the resource template through its format placeholder.
                    textviewBtnAbbonamentoUnMese.setText(String.format(getString(R.string.prezzo_abbonamento_per_mese), priceMonthSubscription));
                    break;
                case UPDATE_YEAR_SUBSCRIPTION_DATA:
                    viewProgressBar.setVisibility(View.GONE);
                    viewABbonamentiButtonsContainer.setVisibility(View.VISIBLE);
                    textviewBtnAbbonamentoUnAnno.setVisibility(View.VISIBLE);
                    String priceYearSubscription = "";
                    if (msg.obj != null) {
                        priceYearSubscription = (String) msg.obj;
                    }
                    textviewBtnAbbonamentoUnAnno.setText(String.format(getString(R.string.prezzo_abbonamento_per_anno), priceYearSubscription));
                    break;
                case UPDATE_UNLIMITED_SUBSCRIPTION_DATA:
                    viewProgressBar.setVisibility(View.GONE);
                    viewABbonamentiButtonsContainer.setVisibility(View.VISIBLE);
                    textviewBtnAbbonamentoIllimitato.setVisibility(View.VISIBLE);
                    String priceYearUnlimited = "";
                    if (msg.obj != null) {
                        priceYearUnlimited = (String) msg.obj;
                    }
                    textviewBtnAbbonamentoIllimitato.setText(String.format(getString(R.string.prezzo_abbonamento_illimitato), priceYearUnlimited));
                    break;
                case DISMISS_PROGRESS_DIALOG:
                    if (loaderProgressDialog != null) {
                        loaderProgressDialog.dismiss();
                    }
                    break;
                default:
                    break;

            }

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_abbonamenti);

        viewProgressBar = (ProgressBar) findViewById(R.id.progressbar_caricamento_pulsanti_acquisti_in_app);
        viewABbonamentiButtonsContainer = (LinearLayout) findViewById(R.id.container_pulsanti_acquisti_in_app);
        textviewBtnAbbonamentoUnMese = (TextView) findViewById(R.id.textview_btn_acquista_abbonamento_un_mese);
        textviewBtnAbbonamentoUnAnno = (TextView) findViewById(R.id.textview_btn_acquista_abbonamento_un_anno);
        textviewBtnAbbonamentoIllimitato = (TextView) findViewById(R.id.textview_btn_acquista_abbonamento_illimitato);

        // Loading starts before the login check; the thread runs independently of whatever
        // showLoggedUserInfo does.
        loadItemsDetails();


        // Both checks must pass: a cached user that is not authenticated leaves the social login
        // buttons in place.
        if (ParseUser.getCurrentUser() != null) {
            if (ParseUser.getCurrentUser().isAuthenticated()) {
                showLoggedUserInfo();
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Interrupting wakes the thread only from a sleep in its polling loop; that catch logs the
        // exception and the loop checks the service again.
        if (threadDownloadItemsDetails != null && threadDownloadItemsDetails.isAlive()) {
            threadDownloadItemsDetails.interrupt();
        }
    }


    /**
     * Click handler named in the layout; it asks Login to start the chosen social login directly
     * and uses request code 5, which onActivityResult answers by closing this screen on RESULT_OK.
     */
    public void BtnFacebookLogin(View v) {

        Intent loginIntent = new Intent(this, Login.class);
        loginIntent.putExtra("direct_login", "facebook_login");
        startActivityForResult(loginIntent, 5);

    }

    /**
     * Same flow as BtnFacebookLogin with the other login choice; both share request code 5.
     */
    public void BtnTwitterLogin(View v) {

        Intent loginIntent = new Intent(this, Login.class);
        loginIntent.putExtra("direct_login", "twitter_login");
        startActivityForResult(loginIntent, 5);

    }

    /**
     * Fills the three product ids and sends one price message per product found, all from a
     * background thread because the Parse find and the billing calls block.
     */
    private void loadItemsDetails() {

        threadDownloadItemsDetails = new Thread(new Runnable() {
            @Override
            public void run() {
                // Waits in steps of 500 ms until the base class has bound the billing service; the
                // Parse query below runs only after that.
                while (getInAppBillingService() == null) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // NETWORK_ELSE_CACHE asks the server first and falls back to the cached result if
                // the network call fails; only rows for the Android platform are returned.
                ParseQuery<ParseObject> query = ParseQuery.getQuery("IAPProducts");
                query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
                query.whereEqualTo("platform", "android");
                try {
                    List<ParseObject> list = query.find();
                    if (list != null) {
                        for (ParseObject sku : list) {
                            // A row with months 0 is the unlimited product; the break keeps the
                            // first such row, so a later duplicate is ignored.
                            if (sku.getInt("months") == 0) {
                                skuUnlimited = sku.getString("product_id");
                                break;
                            }
                        }
                        ArrayList<String> skuList = new ArrayList<String>();
                        skuList.add(skuUnlimited);
                        Bundle querySkus = new Bundle();
                        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                        try {
                            // Version 3 of the billing API with item type "inapp" queries one-time
                            // products; RESPONSE_CODE 0 means the request succeeded and
                            // DETAILS_LIST holds one JSON string per product found.
                            Bundle skuDetails = getInAppBillingService().getSkuDetails(3, getPackageName(), "inapp", querySkus);
                            int responseCode = skuDetails.getInt("RESPONSE_CODE");
                            if (responseCode == 0) {
                                ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                                if (responseList != null && responseList.size() > 0) {
                                    // Only the first detail is read, since one id was requested;
                                    // its productId replaces the Parse value and its price goes to
                                    // the handler.
                                    JSONObject object = new JSONObject(responseList.get(0));
                                    skuUnlimited = object.getString("productId");
                                    Message msg = new Message();
                                    msg.what = UPDATE_UNLIMITED_SUBSCRIPTION_DATA;
                                    msg.obj = object.getString("price");
                                    abbonamentiActivityHandler.sendMessage(msg);
                                }
                            }
                        }
                        catch (RemoteException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Rows with months 1 or 12 fill the subscription ids; there is no break,
                        // so for duplicates the last row wins, and other month counts are ignored.
                        for (ParseObject sku : list) {
                            if (sku.getInt("months") == 1) {
                                skuMonthSubscription = sku.getString("product_id");
                            }
                            else if (sku.getInt("months") == 12) {
                                skuYearSubscription = sku.getString("product_id");
                            }
                        }
                        ArrayList<String> skuList1 = new ArrayList<String>();
                        skuList1.add(skuMonthSubscription);
                        skuList1.add(skuYearSubscription);
                        Bundle querySkus1 = new Bundle();
                        querySkus1.putStringArrayList("ITEM_ID_LIST", skuList1);
                        try {
                            // Both subscription ids go in one "subs" request; billing may return
                            // them in any order, so each detail is matched by productId rather
                            // than by position.
                            Bundle skuDetails = getInAppBillingService().getSkuDetails(3, getPackageName(), "subs", querySkus1);
                            int responseCode = skuDetails.getInt("RESPONSE_CODE");
                            if (responseCode == 0) {
                                ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                                if (responseList != null && responseList.size() > 0) {
                                    for (String item : responseList) {
                                        // Every returned detail is logged; one whose id matches
                                        // neither subscription sends no message.
                                        Log.d("abbonamenti", item);
                                        JSONObject object = new JSONObject(item);
                                        String productId = object.getString("productId");
                                        // The month id is checked first, so if both fields held
                                        // the same id only the monthly message would be sent.
                                        if (productId.equals(skuMonthSubscription)) {
                                            skuMonthSubscription = productId;
                                            Message msg = new Message();
                                            msg.what = UPDATE_MONTH_SUBSCRIPTION_DATA;
                                            msg.obj = object.getString("price");
                                            abbonamentiActivityHandler.sendMessage(msg);
                                        }
                                        else if (productId.equals(skuYearSubscription)) {
                                            skuYearSubscription = productId;
                                            Message msg = new Message();
                                            msg.what = UPDATE_YEAR_SUBSCRIPTION_DATA;
                                            msg.obj = object.getString("price");
                                            abbonamentiActivityHandler.sendMessage(msg);
                                        }
                                    }
                                }
                            }
                        }
                        catch (RemoteException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }


            }
        });
        threadDownloadItemsDetails.start();
    }

    /**
     * Shows the dialog right away, then runs the purchase step on the main thread every 500 ms
     * until the billing service exists; the runnable reposts itself through this.
     */
    public void BuyOneMonthSubscription(View v) {
        loaderProgressDialog = getLoaderProgressDialog();
        loaderProgressDialog.show();


        // Built inside the click handler, so it binds to the main thread and the runnable below
        // runs there.
        final Handler subscriptionHandler = new Handler();
        Runnable createIntent = new Runnable() {
            @Override
            public void run() {
                if (getInAppBillingService() != null) {
                    try {
                        // Arguments are billing API version 3, this package, the monthly id, item
                        // type "subs" and a fixed payload string.
                        Bundle subscriptionOneMonthIntent = getInAppBillingService().getBuyIntent(3, getPackageName(), skuMonthSubscription, "subs", "uidfjviweibfiuhvyw23r8298fhfh");
                        Log.d("ricette acquisto subscription mensile", String.format("response code %d", subscriptionOneMonthIntent.getInt("RESPONSE_CODE")));
                        // With code 0 the bundle carries a PendingIntent whose IntentSender opens
                        // the billing screen; its result comes back to onActivityResult under
                        // SEND_SUBSCRIPTION_PENDING_INTENT.
                        if (subscriptionOneMonthIntent.getInt("RESPONSE_CODE") == 0) {
                            PendingIntent subscriptionPendingIntent = subscriptionOneMonthIntent.getParcelable("BUY_INTENT");
                            startIntentSenderForResult(subscriptionPendingIntent.getIntentSender(), SEND_SUBSCRIPTION_PENDING_INTENT, new Intent(), 0, 0, 0);
                        }
                        else {
                            // Any other code, or either exception below, ends in a SHOW_TOAST,
                            // which also dismisses the dialog opened above.
                            Message msg = new Message();
                            msg.what = SHOW_TOAST;
                            msg.obj = getString(R.string.errore_recupero_dati);
                            abbonamentiActivityHandler.sendMessage(msg);
                        }
                    }
                    catch (RemoteException e) {
                        e.printStackTrace();
                        Message msg = new Message();
                        msg.what = SHOW_TOAST;
                        msg.obj = getString(R.string.errore_recupero_dati);
                        abbonamentiActivityHandler.sendMessage(msg);
                    }
                    catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                        Message msg = new Message();
                        msg.what = SHOW_TOAST;
                        msg.obj = getString(R.string.errore_recupero_dati);
                        abbonamentiActivityHandler.sendMessage(msg);
                    }

                }
                else {
                    subscriptionHandler.postDelayed(this, 500);
                }
            }
        };
        subscriptionHandler.postDelayed(createIntent, 500);
    }

    /**
     * Same polling and launch as BuyOneMonthSubscription but with the yearly id; it reuses
     * SEND_SUBSCRIPTION_PENDING_INTENT, so onActivityResult handles both subscriptions the same
     * way.
     */
    public void BuyOneYearSubscription(View v) {
        loaderProgressDialog = getLoaderProgressDialog();
        loaderProgressDialog.show();


        final Handler subscriptionHandler = new Handler();
        Runnable createIntent = new Runnable() {
            @Override
            public void run() {
                if (getInAppBillingService() != null) {
                    try {
                        Bundle subscriptionOneYearIntent = getInAppBillingService().getBuyIntent(3, getPackageName(), skuYearSubscription, "subs", "uidfjviweibfiuhvyw23r8298fhfh");
                        Log.d("ricette acquisto subscription", String.format("response code %d", subscriptionOneYearIntent.getInt("RESPONSE_CODE")));
                        if (subscriptionOneYearIntent.getInt("RESPONSE_CODE") == 0) {
                            PendingIntent subscriptionPendingIntent = subscriptionOneYearIntent.getParcelable("BUY_INTENT");
                            startIntentSenderForResult(subscriptionPendingIntent.getIntentSender(), SEND_SUBSCRIPTION_PENDING_INTENT, new Intent(), 0, 0, 0);
                        }
                        else {
                            Message msg = new Message();
                            msg.what = SHOW_TOAST;
                            msg.obj = getString(R.string.errore_recupero_dati);
                            abbonamentiActivityHandler.sendMessage(msg);
                        }
                    }
                    catch (RemoteException e) {
                        e.printStackTrace();
                        Message msg = new Message();
                        msg.what = SHOW_TOAST;
                        msg.obj = getString(R.string.errore_recupero_dati);
                        abbonamentiActivityHandler.sendMessage(msg);
                    }
                    catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                        Message msg = new Message();
                        msg.what = SHOW_TOAST;
                        msg.obj = getString(R.string.errore_recupero_dati);
                        abbonamentiActivityHandler.sendMessage(msg);
                    }

                }
                else {
                    subscriptionHandler.postDelayed(this, 500);
                }
            }
        };
        subscriptionHandler.postDelayed(createIntent, 500);
    }

    /**
     * Buys the unlimited product with item type "inapp" and routes the result under
     * SEND_PURCHASE_PENDING_INTENT, which stores the purchase without a server call.
     */
    public void BuyUnlimitedSubscription(View v) {

        loaderProgressDialog = getLoaderProgressDialog();
        loaderProgressDialog.show();

        final Handler purchaseHandler = new Handler();
        Runnable createIntent = new Runnable() {
            @Override
            public void run() {
                if (getInAppBillingService() != null) {
                    try {
                        Bundle unlimitedPurchaseIntent = getInAppBillingService().getBuyIntent(3, getPackageName(), skuUnlimited, "inapp", "dgjhsghshgsiuhgsuihgiveruhgegh");
                        Log.d("debug ricette acquisto in app", String.format("response code %d", unlimitedPurchaseIntent.getInt("RESPONSE_CODE")));
                        if (unlimitedPurchaseIntent.getInt("RESPONSE_CODE") == 0) {
                            PendingIntent subscriptionPendingIntent = unlimitedPurchaseIntent.getParcelable("BUY_INTENT");
                            startIntentSenderForResult(subscriptionPendingIntent.getIntentSender(), SEND_PURCHASE_PENDING_INTENT, new Intent(), 0, 0, 0);
                        }
                        else if (unlimitedPurchaseIntent.getInt("RESPONSE_CODE") == 7) {
                            Message msg = new Message();
                            msg.what = SHOW_TOAST;
                            msg.obj = getString(R.string.errore_app_gia_acquistata);
                            abbonamentiActivityHandler.sendMessage(msg);
                        }
                        else {
                            Message msg = new Message();
                            msg.what = SHOW_TOAST;
                            // The raw code is appended to the generic error, for example "...
                            // response code 6", so other failures can be told apart from the
                            // toast.
                            msg.obj = getString(R.string.errore_recupero_dati) + " response code " + String.valueOf(unlimitedPurchaseIntent.getInt("RESPONSE_CODE"));
                            abbonamentiActivityHandler.sendMessage(msg);
                        }
                    }
                    catch (RemoteException e) {
                        e.printStackTrace();
                        Message msg = new Message();
                        msg.what = SHOW_TOAST;
                        // The suffix names which exception caused the failure, unlike the two
                        // subscription methods, which show only the generic message.
                        msg.obj = getString(R.string.errore_recupero_dati) + " remote exception";
                        abbonamentiActivityHandler.sendMessage(msg);
                    }
                    catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                        Message msg = new Message();
                        msg.what = SHOW_TOAST;
                        msg.obj = getString(R.string.errore_recupero_dati) + " send intent exception";
                        abbonamentiActivityHandler.sendMessage(msg);
                    }
                }
                else {
                    purchaseHandler.postDelayed(this, 500);
                }
            }
        };
        purchaseHandler.postDelayed(createIntent, 500);

    }

    /**
     * Left empty by this screen; its purchases are handled in onActivityResult.
     */
    @Override
    protected void onAppPurchased() {

    }

    /**
     * Routes the three kinds of result by request code: subscription flow, one-time purchase flow
     * and social login.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case SEND_SUBSCRIPTION_PENDING_INTENT:
                // The dialog from the buy method is closed first whatever the outcome of the
                // billing screen.
                if (loaderProgressDialog != null) {
                    loaderProgressDialog.dismiss();
                }
                // getIntExtra falls back to 0 when RESPONSE_CODE is absent, and 0 is also the
                // success value checked below.
                int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                Log.d("ricette acquisti in-app", String.format("response code %d", responseCode));
                Log.d("ricette acquisti in-app", String.format("purchase data %s", purchaseData));
                if (responseCode == 0) {
                    Log.d("ricette acquisti in-app", purchaseData);
                    // A new dialog covers the expiry lookup; SaveSubscriptionExpirationDate
                    // dismisses it in onPostExecute.
                    loaderProgressDialog = getLoaderProgressDialog();
                    loaderProgressDialog.show();
                    try {
                        JSONObject purchaseJson = new JSONObject(purchaseData);
                        String token = purchaseJson.getString("purchaseToken");
                        String productId = purchaseJson.getString("productId");
                        // The order matters: the task reads the token as data[0] and the product
                        // id as data[1].
                        new SaveSubscriptionExpirationDate().execute(new String[] { token, productId });
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                        // A malformed purchase JSON closes the dialog here, because the task that
                        // would close it is never started.
                        loaderProgressDialog.dismiss();
                    }
                }
                else {
                    Log.d("ricette acquisti in-app", String.format("response code %d", responseCode));
                }
                break;
            case SEND_PURCHASE_PENDING_INTENT:
                if (loaderProgressDialog != null) {
                    loaderProgressDialog.dismiss();
                }
                int responseCodePurchase = data.getIntExtra("RESPONSE_CODE", 0);
                String inAppPurchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                if (responseCodePurchase == 0) {
                    try {
                        JSONObject inAppPurchaseJson = new JSONObject(inAppPurchaseData);
                        String purchaseToken = inAppPurchaseJson.getString("purchaseToken");
                        // setta l'acquisto dell'app per l'utente, e disabilita i banner
                        RicettePerCucinareUtils.setInAppUnlimitedTimeExpired(this);
                        RicettePerCucinareUtils.saveInAppPurchaseToken(this, purchaseToken);
                        sendHideAdsMessage();
                        finish();
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    Log.d("ricette acquisti in-app", String.format("response code %d", responseCodePurchase));
                }
                break;
            // Answer to the social login buttons; only RESULT_OK closes this screen, and any other
            // result leaves it open.
            case 5: // codice del login con social
                if(resultCode == RESULT_OK ){
                    Log.d("pagina abbonamenti login", "login effettuato con successo");
                    finish();
                }
                break;
        }

    }

    /**
     * Swaps the social login buttons for a welcome area with the user's picture, greeting and
     * first name; it is called only after onCreate has checked for an authenticated user.
     */
    private void showLoggedUserInfo() {
        final LinearLayout socialLoginButtons = (LinearLayout) findViewById(R.id.layout_container_login_buttons_abbonamenti);
        socialLoginButtons.setVisibility(View.GONE);
        final LinearLayout socialLoginInfo = (LinearLayout) findViewById(R.id.layout_container_login_info_abbonamenti);
        socialLoginInfo.setVisibility(View.VISIBLE);
        TextView textviewBenvenuto = (TextView) findViewById(R.id.textview_abbonamenti_benvenuto_a);
        final ImageView imageProfile = (ImageView) findViewById(R.id.imageview_social_profile_abbonamenti);
        final String imgUrl = ParseUser.getCurrentUser().getString("picture");
        // The picture is loaded only when both the view and the user's "picture" field exist.
        if (imageProfile != null && imgUrl != null) {
            ViewTreeObserver treeObserver = imageProfile.getViewTreeObserver();
            // Measured size is 0 until layout runs, so the download waits for the first pre-draw
            // pass that reports a positive width and height and then removes the listener, which
            // starts exactly one download.
            treeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    final int width  = imageProfile.getMeasuredWidth();
                    final int height = imageProfile.getMeasuredHeight();
                    if (width > 0 && height > 0) {
                        // required image size has been calculated
                        Thread profileImageDownloader = new Thread(new Runnable() {

                            @SuppressLint("NewApi")
                            @Override
                            public void run() {
                                // Fetches a cropped bitmap at the measured size off the main
                                // thread, then posts the drawable back to the view's thread,
                                // because views may only be changed there.
                                final Bitmap image = RicettePerCucinareUtils.getCroppedImageFromCacheOrUrl(Abbonamenti.this, imgUrl, width, height, true);
                                final BitmapDrawable background = new BitmapDrawable(imageProfile.getContext().getResources(), image);
                                imageProfile.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        imageProfile.setImageDrawable(background);
                                    }
                                });
                            }
                        });
                        profileImageDownloader.start();
                        imageProfile.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    // Returning true lets the current draw go ahead, whether or not the size was
                    // known yet.
                    return true;
                }
            });
        }
        // Starts empty so a missing gender falls through to the neutral greeting; equalsIgnoreCase
        // also accepts values such as "Male".
        String gender = "";
        if (ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().getString("gender") != null) {
            gender = ParseUser.getCurrentUser().getString("gender");
        }
        if (gender.equalsIgnoreCase("male")) {
            textviewBenvenuto.setText(getString(R.string.benvenuto));
        }
        else if (gender.equalsIgnoreCase("female")) {
            textviewBenvenuto.setText(getString(R.string.benvenuta));
        }
        else {
            textviewBenvenuto.setText(getString(R.string.benvenuto_a));
        }
        TextView textviewNomeUtente = (TextView) findViewById(R.id.textview_logged_user_abbonamenti);
        textviewNomeUtente.setText(ParseUser.getCurrentUser().getString("firstname"));
    }

    public void BtnClosePaginaAbbonamenti(View v) {
        finish();
    }

    /**
     * Restores a previous purchase on a background thread: the one-time purchase first, then
     * subscriptions, and each failing step ends in a toast that closes the dialog.
     */
    public void BtnRipristinaAcquisti(View v) {
        loaderProgressDialog = getLoaderProgressDialog();
        loaderProgressDialog.show();

        Thread purchaseChecker = new Thread(new Runnable() {


            @Override
            public void run() {
                try {
                    // A null continuation token asks for the first page of owned "inapp" items;
                    // each entry of INAPP_PURCHASE_DATA_LIST is a JSON purchase string.
                    ArrayList<String> ownedItems = getInAppBillingService().getPurchases(3, getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    if (ownedItems != null && ownedItems.size() > 0) {
                        // Only the first owned item is used; this screen sells a single one-time
                        // product.
                        String item = ownedItems.get(0);
                        Log.d("debug ricette", item);
                        try {
                            JSONObject purchaseData = new JSONObject(item);
                            String purchaseToken = purchaseData.getString("purchaseToken");
                            RicettePerCucinareUtils.saveInAppPurchaseToken(Abbonamenti.this, purchaseToken);
                            RicettePerCucinareUtils.setInAppUnlimitedTimeExpired(Abbonamenti.this);
                            sendHideAdsMessage();
                            // Dismiss and toast are sent as messages so the UI work runs on the
                            // main thread.
                            abbonamentiActivityHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
                            Message showToast = new Message();
                            showToast.what = SHOW_TOAST;
                            showToast.obj = getString(R.string.ripristino_acquisti_ok);
                            abbonamentiActivityHandler.sendMessage(showToast);
                            finish();
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                            Message showToast = new Message();
                            showToast.what = SHOW_TOAST;
                            showToast.obj = getString(R.string.errore_recupero_dati);
                            abbonamentiActivityHandler.sendMessage(showToast);
                            abbonamentiActivityHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
                        }
                    }
                    else {
                        // Checked only when no one-time purchase is owned; the first owned
                        // subscription is revalidated through the expiry lookup.
                        ArrayList<String> ownedSubscriptions = getInAppBillingService().getPurchases(3, getPackageName(), "subs", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        if (ownedSubscriptions != null && ownedSubscriptions.size() > 0) {
                            String sub = ownedSubscriptions.get(0);
                            try {
                                JSONObject jsonSub = new JSONObject(sub);
                                String subToken = jsonSub.getString("purchaseToken");
                                String productId = jsonSub.getString("productId");
                                // The true flag makes onPostExecute show the restore success toast
                                // after saving.
                                new SaveSubscriptionExpirationDate(true).execute(new String[] { subToken, productId});
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                                Message showToast = new Message();
                                showToast.what = SHOW_TOAST;
                                showToast.obj = getString(R.string.errore_recupero_dati);
                                abbonamentiActivityHandler.sendMessage(showToast);
                                abbonamentiActivityHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
                            }
                        }
                        else {
                            Message showToast = new Message();
                            showToast.what = SHOW_TOAST;
                            showToast.obj = getString(R.string.no_acquisti);
                            abbonamentiActivityHandler.sendMessage(showToast);
                            abbonamentiActivityHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
                        }
                    }

                }
                catch (RemoteException e) {
                    // The RemoteException toast also closes the dialog through the SHOW_TOAST
                    // case.
                    e.printStackTrace();
                    Message showToast = new Message();
                    showToast.what = SHOW_TOAST;
                    showToast.obj = getString(R.string.errore_recupero_dati);
                    abbonamentiActivityHandler.sendMessage(showToast);
                }
            }
        });
        purchaseChecker.start();
    }

    /**
     * Runs the expiry lookup for a token and product id, then closes the dialog, hides ads, shows
     * the restore toast when asked, and finishes the activity.
     */
    private class SaveSubscriptionExpirationDate extends AsyncTask<String, Void, Void> {

        /**
         * Set only by the restore path; a purchase made in this screen uses the no-argument
         * constructor and keeps false.
         */
        private boolean ripristino = false;

        public SaveSubscriptionExpirationDate() {
        }

        public SaveSubscriptionExpirationDate(boolean ripristino) {
            this.ripristino = ripristino;
        }

        @Override
        protected Void doInBackground(String... data) {
            // Callers pass the token and the product id; an empty array skips the lookup, but
            // onPostExecute still runs its steps.
            if (data.length > 0) {
                // The static method only queues a Volley request, so this returns at once and
                // onPostExecute may run, and close the screen, before the expiry date is saved.
                requestAndSaveSubscriptionExpirationDate(Abbonamenti.this, data[0], data[1]);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (loaderProgressDialog != null) {
                loaderProgressDialog.dismiss();
            }
            sendHideAdsMessage();
            if (ripristino) {
                if (abbonamentiActivityHandler != null) {
                    Message showToast = new Message();
                    showToast.what = SHOW_TOAST;
                    showToast.obj = getString(R.string.ripristino_acquisti_ok);
                    abbonamentiActivityHandler.sendMessage(showToast);
                }
            }
            // Any RuntimeException thrown by finish here is caught and ignored.
            try {
                finish();
            }
            catch (RuntimeException e) {}
        }

    }


    /**
     * Static and given a Context, so it can run without this activity; it does nothing when the
     * token or product id is null and otherwise sends a single GET whose result updates the stored
     * purchase state.
     */
    public static void requestAndSaveSubscriptionExpirationDate(final Context context, final String token, String productSku) {

        if (token != null) {
            if (productSku != null) {
                RequestQueue requestQueue = Volley.newRequestQueue(context);
                // Both values go into the query string through plain %s formatting, with no URL
                // encoding.
                String url = String.format("http://api.recipes-service.example/android/v1/getInAppInformations?item=%s&token=%s", productSku, token);

                JsonObjectRequest jsonObjectRequestFacebook = new JsonObjectRequest(Request.Method.GET, url, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject responseJson) {

                                try {

                                    // The service answers with expiryTimeMillis as text in epoch
                                    // milliseconds; Long.valueOf turns "86400000" into 86,400,000,
                                    // which Date reads as milliseconds since the epoch.
                                    String timestampValidUntil = responseJson.getString("expiryTimeMillis");
                                    Date validDate = new Date(Long.valueOf(timestampValidUntil));
                                    SimpleDateFormat simpleFormatter = new SimpleDateFormat("dd/MM/yyyy");
                                    Log.d("validità abbonamento", String.format("valido fino al %s", simpleFormatter.format(validDate)));
                                    // The expiry date and the token are saved together only when
                                    // the date could be read.
                                    RicettePerCucinareUtils.setInAppTimeExpired(context, validDate);
                                    RicettePerCucinareUtils.saveInAppPurchaseToken(context, token);
                                }
                                catch (JSONException e) {
                                    e.printStackTrace();
                                    try {
                                        // Without expiryTimeMillis the response is read as an
                                        // error list; a reason of
                                        // purchaseTokenDoesNotMatchSubscriptionId keeps the stored
                                        // purchase, any other reason removes it.
                                        JSONArray errors = responseJson.getJSONObject("error").getJSONArray("errors");
                                        boolean purchaseDataPresent = false;
                                        for (int i = 0; i < errors.length(); i++) {
                                            JSONObject errorObject = errors.getJSONObject(i);
                                            if (errorObject.getString("reason").equals("purchaseTokenDoesNotMatchSubscriptionId")) {
                                                purchaseDataPresent = true;
                                            }
                                        }
                                        if (!purchaseDataPresent) {
                                            RicettePerCucinareUtils.removeInAppUnlimitedPurchase(context);
                                        }
                                    }
                                    catch (JSONException ex) {
                                        // A response with neither the expiry field nor an error
                                        // list also removes the stored unlimited purchase.
                                        RicettePerCucinareUtils.removeInAppUnlimitedPurchase(context);
                                    }
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Network or HTTP failures are only logged, so the stored purchase
                                // state stays as it was.
                                error.printStackTrace();
                            }
                        });

                requestQueue = Volley.newRequestQueue(context);
                // Adding the request starts it asynchronously; the listeners above run later,
                // after this method has returned.
                requestQueue.add(jsonObjectRequestFacebook);
            }
        }
    }

}
