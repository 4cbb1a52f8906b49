package it.dortelor.ricettepercucinare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.gms.analytics.Tracker;
import com.parse.ParseAnalytics;
import com.parse.ParseUser;
import com.webtrekk.android.tracking.Webtrekk;

import it.dortelor.ricettepercucinare.utils.RicettePerCucinareUtils;
import it.dortelor.ricettepercucinare.view.GoogleAdsWithCloseButton;

import host.Host;
import host.HostTestRunner;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import zenrivan.ricetteitaliane.R;

/** Jobs 14, 22, 24, 25 and 26 (unpaid): gallery gate, subscriptions, banners, rating prompt, tracking. */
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
        assertTrue(host.waitFor(() -> host.app.getString(R.string.errore_recupero_dati).equals(ShadowToast.getTextOfLatestToast()), 5000));
        host.tap("Ripristina acquisti");
        assertTrue(host.waitFor(() -> host.app.getString(R.string.no_acquisti).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(RicettePerCucinareUtils.canBlockAdViews(host.app));
    }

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
        int pages = Webtrekk.trackedPages.size();
        int opens = ParseAnalytics.appOpens.size();
        Host host = new Host().launch().tap("Salta").tap("Dolci");
        assertTrue(Webtrekk.trackedPages.subList(pages, Webtrekk.trackedPages.size()).contains("app.ricette.android.categorie"));
        assertTrue(ParseAnalytics.appOpens.size() > opens);
        Tracker tracker = ((RicettePerCucinareApplication) host.app).getTracker();
        boolean categories = false;
        for (Map<String, String> hit : tracker.sentHits) {
            categories |= "Categorie".equals(hit.get("&cd"));
        }
        assertTrue(categories);
    }
}
