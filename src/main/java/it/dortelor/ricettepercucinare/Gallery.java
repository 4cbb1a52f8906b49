/*
 * Shows a recipe's photos in a swipeable pager, with one fragment per photo loaded from the local
 * database for the recipe id passed in the intent. A single page-change listener handles every
 * swipe: it updates the shared caption view, sends an analytics screen view, reloads the banner
 * for the tablet or phone layout, and decides when to ask for an interstitial. The buttons open
 * the preparation, ingredient, tips and video screens for the same recipe. Buying the app hides
 * whichever banner was set up.
 */
package it.dortelor.ricettepercucinare;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.webtrekk.android.tracking.Webtrekk;

import it.dortelor.ricettepercucinare.db.GenericDAO;
import it.dortelor.ricettepercucinare.fragment.FragmentGallery;
import it.dortelor.ricettepercucinare.modal.ModalConsigli;
import it.dortelor.ricettepercucinare.modal.ModalListaIngredienti;
import it.dortelor.ricettepercucinare.modal.ModalPreparazione;
import it.dortelor.ricettepercucinare.utils.RicettePerCucinarePagerAdapter;
import it.dortelor.ricettepercucinare.utils.RicettePerCucinareUtils;
import it.dortelor.ricettepercucinare.view.GoogleAdsWithCloseButton;

import java.util.ArrayList;
import java.util.List;

import zenrivan.ricetteitaliane.R;

public class Gallery extends RicetteActivityWithTabAction {

    /**
     * Read from the "recipe_id" extra and forwarded under the different key "id_recipe" to the
     * modal screens opened by the buttons.
     */
    private String recipeId;
    private RicettePerCucinareApplication application;
    /**
     * A null value or "0" means no video: the video button is hidden in onCreate, and
     * BtnGalleriaApriVideo returns without doing anything.
     */
    private String videoId = null;
    /**
     * Used by InterstitialAdListener, which shows this ad once it reports loaded.
     */
    private PublisherInterstitialAd interstitialAdView = null;
    /**
     * Only one of the two banners is looked up, chosen by isOnTablet(), and the other stays null.
     * That is why the page listener and onAppPurchased null-check both.
     */
    private GoogleAdsWithCloseButton adviewMobile = null;
    private GoogleAdsWithCloseButton adviewTablet = null;
    /**
     * Becomes true only after canShowInterstitial() returns true. It switches the page listener
     * from the first trigger at page index 2 to the every-fifth-selection rule.
     */
    private boolean interstitialShowed = false;

    private Tracker GATracker;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);


        recipeId = getIntent().getStringExtra("recipe_id");
        videoId = getIntent().getStringExtra("video_id");
        final String recipe_title = getIntent().getStringExtra("recipe_title");
        boolean showBtnVideo = true;
        if (videoId == null || videoId.equals("0")) {
            showBtnVideo = false;
        }
        if (recipeId == null) {
            finish();
        }
        application = (RicettePerCucinareApplication) getApplication();
        // The tablet banner gets a publisher request and the phone banner a plain AdRequest. The
        // request is skipped when canBlockAdViews returns true, but the close listener is attached
        // in either case.
        if (application.isOnTablet()) {
            adviewTablet = (GoogleAdsWithCloseButton) findViewById(R.id.adview_gallery);
            //impostiamo il listener sulla vista app pro
            if (!RicettePerCucinareUtils.canBlockAdViews(this))
                adviewTablet.loadAd(new PublisherAdRequest.Builder().build());
            adviewTablet.setOnCloseListener(new GoogleAdsWithCloseButton.onCloseListener() {
                @Override
                public void onClose() {
                    BtnCloseBanner(getCurrentFocus(), false);
                }
            });
        } else {
            adviewMobile = (GoogleAdsWithCloseButton) findViewById(R.id.publisher_adview_gallery);
            //impostiamo il listener sulla vista app pro
            if (!RicettePerCucinareUtils.canBlockAdViews(this))
                adviewMobile.loadAd(new AdRequest.Builder().build());
            adviewMobile.setOnCloseListener(new GoogleAdsWithCloseButton.onCloseListener() {
                @Override
                public void onClose() {
                    BtnCloseBanner(getCurrentFocus(), false);
                }
            });
        }
        // The DAO is closed right after the read. The returned list is kept and used later by the
        // page listener.
        final GenericDAO dao = new GenericDAO(this);
        final List<it.dortelor.ricettepercucinare.objects.Gallery> gallery = dao.getGalleryByIdRecipe(recipeId);
        dao.close();
        // A missing or empty gallery closes the screen and returns before any tracking or pager
        // setup runs.
        if (gallery == null || gallery.size() == 0) {
            finish();
            return;
        }

        this.GATracker = ((RicettePerCucinareApplication) getApplication()).getTracker();
        final String gallerySize = String.valueOf(gallery.size());
        // The position is reported 1-based as "n di total", so the first view of an eight-photo
        // gallery is "1 di 8".
        this.GATracker.setScreenName(String.format("Navigazione gallery %s: %s di %s", recipe_title, "1", gallerySize));
        this.GATracker.send(new HitBuilders.ScreenViewBuilder().build());

        if (!showBtnVideo) {
            ((ImageView) findViewById(R.id.btn_galleria_apri_video)).setVisibility(View.GONE);
        }


        ((ImageView) findViewById(R.id.imageview_gallery_chiusura)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        List<Fragment> fragments = new ArrayList<Fragment>();

        for (it.dortelor.ricettepercucinare.objects.Gallery g : gallery) {
            // Each fragment is created empty and then given its photo, so fragment order matches
            // the DAO's list order and page index equals list index.
            FragmentGallery f = (FragmentGallery) Fragment.instantiate(this, FragmentGallery.class.getName());
            f.setFoto(g);
            fragments.add(f);
        }

        final ViewPager pager = (ViewPager) findViewById(R.id.pager_gallery);

        RicettePerCucinarePagerAdapter adapter = new RicettePerCucinarePagerAdapter(getSupportFragmentManager(), fragments);

        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // Counts selections since the last reset, including the two selections fired by the
            // start-up round trip at the end of onCreate.
            private int countPageShowed = 0;

            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int pageId) {
                // A photo with a blank caption takes the text currently shown, which is the
                // previous page's caption. That text is stored back into the photo, so returning
                // to this page shows the same caption.
                if (gallery.get(pageId).getPost_content() == null || gallery.get(pageId).getPost_content().trim().length() == 0) {
                    gallery.get(pageId).setPost_content(((TextView) findViewById(R.id.textview_gallery_nome_foto)).getText().toString());
                }

                ((TextView) findViewById(R.id.textview_gallery_nome_foto)).setText(gallery.get(pageId).getPost_content());

                // pageId is 0-based, so adding 1 makes page 0 report as "1 di N", matching the
                // initial screen view.
                Gallery.this.GATracker.setScreenName(String.format("Navigazione gallery %s: %s di %s", recipe_title, String.valueOf(pageId + 1), gallerySize));
                Gallery.this.GATracker.send(new HitBuilders.ScreenViewBuilder().build());

                // Trace: the start-up round trip leaves countPageShowed at 2. On the first arrival
                // at index 2, if canShowInterstitial() is true, the count resets to 0 and is then
                // incremented to 1. The check passes again only when the count reaches 5, that is,
                // on the fifth selection after that. If canShowInterstitial() returns false,
                // interstitialShowed stays false and the next visit to index 2 tries again.
                if ((pageId == 2 && !interstitialShowed) || (interstitialShowed && countPageShowed >= 5)) {
                    if (Gallery.this.canShowInterstitial()) {
                        countPageShowed = 0;
                        interstitialShowed = true;
                    }
                }

                // The banner is reloaded on every page change, with the same request type and the
                // same canBlockAdViews check as in onCreate.
                if (application.isOnTablet()) {
                    if (adviewTablet != null && !RicettePerCucinareUtils.canBlockAdViews(Gallery.this)) {
                        adviewTablet.loadAd(new PublisherAdRequest.Builder().build());
                    }
                } else {
                    if (adviewMobile != null && !RicettePerCucinareUtils.canBlockAdViews(Gallery.this)) {
                        adviewMobile.loadAd(new AdRequest.Builder().build());
                    }
                }

                countPageShowed++;
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // ViewPager does not report the initial item through onPageSelected. With two or more
        // photos, moving to page 1 and back to 0 in posted runnables fires the listener for page 1
        // and then page 0, so the caption and screen hit for the first photo come from the
        // listener.
        pager.post(new Runnable() {
            @Override
            public void run() {
                pager.setCurrentItem(1);
                pager.post(new Runnable() {
                    @Override
                    public void run() {
                        pager.setCurrentItem(0);
                    }
                });

            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        Webtrekk.activityStart(this);
        ((RicettePerCucinareApplication) getApplication()).webtrekkTrackPage("gallery");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Webtrekk.activityStop(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A Play Services problem is checked on every resume. getErrorDialog can return null, in
        // which case nothing is shown.
        int playServiceAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(Gallery.this);
        if (playServiceAvailable != ConnectionResult.SUCCESS) {
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(playServiceAvailable, Gallery.this, 0);
            if (dialog != null) dialog.show();
        }
    }

    /**
     * This handler and the two below each open a modal for the current recipe, passing recipeId
     * under "id_recipe".
     */
    public void BtnGalleriaApriPreparazione(View v) {
        Intent intentPreparazione = new Intent(this, ModalPreparazione.class);
        intentPreparazione.putExtra("id_recipe", this.recipeId);
        startActivity(intentPreparazione);
    }

    public void BtnGalleriaApriListaIngredienti(View v) {
        Intent intentListaIngredienti = new Intent(this, ModalListaIngredienti.class);
        intentListaIngredienti.putExtra("id_recipe", this.recipeId);
        startActivity(intentListaIngredienti);
    }

    public void BtnGalleriaApriConsigli(View v) {
        Intent intentConsigli = new Intent(this, ModalConsigli.class);
        intentConsigli.putExtra("id_recipe", this.recipeId);
        startActivity(intentConsigli);
    }

    public void BtnGalleriaApriVideo(View v) {
        // Mirrors the condition that hides the video button in onCreate, so the player never
        // starts without a usable id.
        if (videoId == null || videoId.equals("0")) {
            return;
        } else {
            Intent player = new Intent(this, YoutubePlayer.class);
            player.putExtra("video_id", videoId);
            startActivity(player);
        }
    }

    @Override
    protected void onAppPurchased() {
        // INVISIBLE hides the banner but keeps its layout space, so the surrounding views do not
        // shift.
        if (adviewTablet != null) {
            adviewTablet.setVisibility(View.INVISIBLE);
        }
        if (adviewMobile != null) {
            adviewMobile.setVisibility(View.INVISIBLE);
        }
    }

    //listener dell'annuncio interstitial
    private class InterstitialAdListener extends AdListener {
        /**
         * Shows the interstitial as soon as loading finishes, checking isLoaded() before show().
         */
        @Override
        public void onAdLoaded() {
            if (interstitialAdView.isLoaded()) {
                interstitialAdView.show();
            }
        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();
            // Passes true to BtnCloseBanner, while the banner close listeners in onCreate pass
            // false.
            BtnCloseBanner(getCurrentFocus(), true);
        }
    }
}
