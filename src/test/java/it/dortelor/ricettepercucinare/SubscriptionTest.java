/*
 * Tests the paid parts of the app and what surrounds them. These are the recipe gallery gated
 * behind the subscriptions page, the billing prices and purchases, the Info page's cache rule, the
 * tablet banner's close button, the rating prompt and the tracking counters. A test can bind
 * PaidBilling to the host before launch, and storeSells then completes a purchase through the
 * activity's result. HTTP requests made by the app are read back from StandInServers, and logOut
 * clears any user after each test.
 */
package it.dortelor.ricettepercucinare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.android.vending.billing.InAppBillingStandIn;

import com.google.android.gms.analytics.Tracker;
import com.parse.ParseAnalytics;
import com.parse.ParseUser;
import com.webtrekk.android.tracking.Webtrekk;

import it.dortelor.ricettepercucinare.utils.RicettePerCucinareUtils;
import it.dortelor.ricettepercucinare.view.GoogleAdsWithCloseButton;

import host.Host;
import host.HostTestRunner;

import standin.StandInServers;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import zenrivan.ricetteitaliane.R;

/** Jobs 14 and 22 to 26: gallery gate, subscriptions (unpaid, and paid by a test-only billing), info page, banners, rating prompt, tracking. */
@RunWith(HostTestRunner.class)
public class SubscriptionTest {

    @After
    public void logOut() {
        if (ParseUser.getCurrentUser() != null) {
            ParseUser.logOutInBackground(e -> { });
        }
    }

    @Test
    public void galleryOpensTheSubscriptionsUnpaidAndTheGalleryOnceLoggedIn() {
        // Without a login, the gallery button leads to Abbonamenti. After logging in there, the
        // same button opens Gallery.
        Host host = new Host().launch().tap("Salta").tap("Dolci").tap("Tiramisù").tap("id/btn_ricetta_apri_gallery");
        assertTrue(host.top() instanceof Abbonamenti);
        host.tap("Accedi con Facebook").tap("id/btn_ricetta_apri_gallery");
        assertTrue(host.top() instanceof Gallery);
        assertTrue(host.shows("La crema di mascarpone"));
    }

    @Test
    public void subscriptionsPageShowsTheBillingPricesAndTheUnpaidStandInSellsNothing() {
        Host host = new Host().launch().tap("Salta").tap("Dolci").tap("Tiramisù").tap("id/btn_ricetta_apri_gallery");
        assertTrue(host.shows("Un mese a € 1,99"));
        assertTrue(host.shows("Un anno a € 14,99"));
        assertTrue(host.shows("Per sempre a € 24,99"));
        host.tap("Un mese a € 1,99");
        // With the default billing, a purchase fails with errore_recupero_dati and a restore finds
        // nothing, shown by no_acquisti. Ad views stay unblockable.
        assertTrue(host.waitFor(() -> host.app.getString(R.string.errore_recupero_dati).equals(ShadowToast.getTextOfLatestToast()), 5000));
        host.tap("Ripristina acquisti");
        assertTrue(host.waitFor(() -> host.app.getString(R.string.no_acquisti).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(RicettePerCucinareUtils.canBlockAdViews(host.app));
    }

    /** The Play Store's billing set to paid, by this test alone: it sells every product. */
    private static class PaidBilling extends InAppBillingStandIn {
        /**
         * Answers every buy request with RESPONSE_CODE 0 and a PendingIntent for the purchase
         * action. The activity launches that intent for a result, and storeSells waits for that
         * launch.
         */
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", 0);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent("com.android.vending.billing.PURCHASE"), 0));
            return answer;
        }
    }

    /** The store's purchase screen answers that the sale went through. */
    private static void storeSells(Host host, String sku) throws JSONException {
        // Waits for the activity's intent-sender request, then replies on the same request code
        // with RESULT_OK, RESPONSE_CODE 0 and the purchase JSON, so the activity takes it as its
        // own. For sku x the token is token-x.
        ShadowActivity buyer = shadowOf(host.top());
        assertTrue(host.waitFor(() -> buyer.getLastIntentSenderRequest() != null, 5000));
        String purchase = new JSONObject().put("productId", sku).put("purchaseToken", "token-" + sku).toString();
        buyer.callOnActivityResult(buyer.getLastIntentSenderRequest().requestCode, Activity.RESULT_OK,
                new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase));
        host.settle();
    }

    @Test
    public void paidBillingSubscriptionIsCheckedUnpaidAndAnUnlimitedPurchaseHidesTheAdsAndOpensTheGallery() throws JSONException {
        Host host = new Host();
        // Binding before launch lets the app use PaidBilling from its first billing call.
        host.bindBilling(new PaidBilling());
        host.launch().tap("Salta").tap("Dolci").tap("Tiramisù").tap("id/btn_ricetta_apri_gallery").tap("Un mese a € 1,99");
        storeSells(host, "ricette_abbonamento_mensile");
        // The monthly purchase is checked with the recipes service by item and token.
        assertTrue(host.waitFor(() -> StandInServers.httpRequests().contains(
                "api.recipes-service.example/android/v1/getInAppInformations?item=ricette_abbonamento_mensile&token=token-ricette_abbonamento_mensile"), 5000));
        host.settle();
        // After that check, ads still cannot be blocked and the gallery still leads to
        // Abbonamenti.
        assertFalse(RicettePerCucinareUtils.canBlockAdViews(host.app));
        host.tap("id/btn_ricetta_apri_gallery");
        assertTrue(host.top() instanceof Abbonamenti);

        host.tap("Per sempre a € 24,99");
        storeSells(host, "ricette_acquisto_illimitato");
        // The unlimited purchase returns to the recipe, hides its ad view and opens the gallery.
        assertTrue(host.top() instanceof MostraRicetta);
        assertEquals(View.INVISIBLE, host.top().findViewById(R.id.admobview_mostra_ricetta_video_mobile).getVisibility());
        host.tap("id/btn_ricetta_apri_gallery");
        assertTrue(host.top() instanceof Gallery);
    }

    @Test
    public void infoPageLoadsItsUrlKeepsItAnHourAndFallsBackOnError() throws java.io.IOException {
        Host host = new Host().launch().tap("Salta").menuKey().tap("Info");
        WebView page = host.top().findViewById(R.id.webview_activity_info);
        // The first opening loads info_url with the default cache mode.
        assertEquals(host.app.getString(R.string.info_url), shadowOf(page).getLastLoadedUrl());
        assertEquals(WebSettings.LOAD_DEFAULT, page.getSettings().getCacheMode());
        host.loadPage(page).back();
        // Info took the place of home, so Back left the app: the page is opened again from the start
        host = new Host().launch().tap("Salta").menuKey().tap("Info");
        // Opened again within the hour, the page prefers the cache.
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, ((WebView) host.top().findViewById(R.id.webview_activity_info)).getSettings().getCacheMode());

        host.back();
        // the page was last loaded 61 minutes ago
        host.app.getSharedPreferences("ricette_shared_preferences", 0).edit()
                .putLong("infoCacheLastUpdate", System.currentTimeMillis() / 1000 - 61 * 60).commit();
        host = new Host().launch().tap("Salta").menuKey().tap("Info");
        page = host.top().findViewById(R.id.webview_activity_info);
        // infoCacheLastUpdate is in seconds, so 61 * 60 = 3660 seconds back puts it past the hour,
        // and the default mode returns.
        assertEquals(WebSettings.LOAD_DEFAULT, page.getSettings().getCacheMode());
        StandInServers.stop();
        try {
            host.loadPage(page);
        } finally {
            StandInServers.start();
        }
        // With the servers stopped during the load, the page falls back to local HTML given
        // through loadDataWithBaseURL.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Info non disponibili"));
    }

    /**
     * The tablet qualifiers give the layout that holds admobview_header_tablet, and its close
     * button is the banner's last child.
     */
    @Test
    @Config(qualifiers = "sw720dp-w720dp-h1280dp")
    public void bannerCloseButtonOpensTheSubscriptions() {
        Host host = new Host().launch().tap("Salta");
        GoogleAdsWithCloseButton banner = (GoogleAdsWithCloseButton) host.top().findViewById(R.id.admobview_header_tablet);
        View close = banner.getChildAt(banner.getChildCount() - 1);
        assertTrue(close.isShown());
        close.performClick();
        host.settle();
        assertTrue(host.top() instanceof Abbonamenti);
    }

    @Test
    public void rateAppPromptComesOnTheThirdLaunch() {
        Host host = new Host().launch().tap("Salta");
        assertFalse(host.shows("Ti piace Ricette Italiane?"));
        // Each launch is finished and settled so the next Host counts as a new launch. The prompt
        // is absent twice and shown on the third launch.
        host.top().finish();
        host.settle();
        host = new Host().launch().tap("Salta");
        assertFalse(host.shows("Ti piace Ricette Italiane?"));
        host.top().finish();
        host.settle();
        host = new Host().launch().tap("Salta");
        assertTrue(host.shows("Ti piace Ricette Italiane?"));
    }

    @Test
    public void screensReachTheTrackingStandIns() {
        // Sizes are taken first, so only entries added by this test are checked.
        int pages = Webtrekk.trackedPages.size();
        int opens = ParseAnalytics.appOpens.size();
        Host host = new Host().launch().tap("Salta").tap("Dolci");
        assertTrue(Webtrekk.trackedPages.subList(pages, Webtrekk.trackedPages.size()).contains("app.ricette.android.categorie"));
        assertTrue(ParseAnalytics.appOpens.size() > opens);
        Tracker tracker = ((RicettePerCucinareApplication) host.app).getTracker();
        boolean categories = false;
        // &cd is the screen-name field of an Analytics hit, and one of the sent hits must name
        // Categorie.
        for (Map<String, String> hit : tracker.sentHits) {
            categories |= "Categorie".equals(hit.get("&cd"));
        }
        assertTrue(categories);
    }
}
