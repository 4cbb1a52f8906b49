/*
 * Shows the recipes of one category, or the day's top recipes when the intent carries show_top, as
 * pages of a ViewPager. onCreate reads the intent, loads the recipes through GenericDAO and splits
 * them into a first page of 3 (5 on tablets) and later pages of 4 (6 on tablets). For a category
 * it also wires a switch that follows or unfollows the category on Parse and in the local
 * database. The showTop flag set in onCreate also picks the Webtrekk page name in onStart, and
 * interstitialShowed is shared between the page listener and the interstitial logic. When a recipe
 * opened with SHOW_RECIPE returns without check_param set to true, this activity finishes too.
 */
package it.dortelor.ricettepercucinare;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.webtrekk.android.tracking.Webtrekk;

import it.dortelor.ricettepercucinare.db.GenericDAO;
import it.dortelor.ricettepercucinare.fragment.FragmentRicetteCategoria1;
import it.dortelor.ricettepercucinare.fragment.FragmentRicetteCategoria2;
import it.dortelor.ricettepercucinare.objects.Group;
import it.dortelor.ricettepercucinare.objects.Ricetta;
import it.dortelor.ricettepercucinare.utils.RicettePerCucinarePagerAdapter;
import it.dortelor.ricettepercucinare.utils.RicettePerCucinareUtils;
import it.dortelor.ricettepercucinare.view.GoogleAdsWithCloseButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zenrivan.ricetteitaliane.R;

/**
 * E' l'activity che consente di visualizzare le ricette che appartengono a un
 * determinato gruppo.
 *
 */
public class RicettePerCategoria extends RicetteActivityWithTabAction {
    /**
     * Request code handled by activityResult; a result for it with check_param false, or with no
     * data at all, closes this screen as well.
     */
    public static final int SHOW_RECIPE = 1;
    /**
     * True when the intent asked for the day's top recipes instead of a category; set once in
     * onCreate and read by onStart and isShowingTopRecipe.
     */
    private boolean showTop = false;
    private PublisherInterstitialAd interstitialAdView = null;
    /**
     * Header banner, looked up only on tablets; it stays null on phones, which is why
     * onAppPurchased checks it.
     */
    private GoogleAdsWithCloseButton adView = null;
    /**
     * Set once an interstitial has been shown through canShowInterstitial; from then on the page
     * listener waits for at least five page changes before trying again.
     */
    private boolean interstitialShowed = false;
    private Tracker GATracker;
	private RicettePerCucinareApplication application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GATracker = ((RicettePerCucinareApplication) getApplication()).getTracker();

        setContentView(R.layout.activity_ricette_per_categoria);
		application = (RicettePerCucinareApplication) getApplication();
		if(application.isOnTablet()){
	        adView = (GoogleAdsWithCloseButton)findViewById(R.id.admobview_header_tablet);
	        // The banner request is sent only when canBlockAdViews returns false; the close
	        // listener is attached either way.
	        if(!RicettePerCucinareUtils.canBlockAdViews(this)){
	        	adView.loadAd(new AdRequest.Builder().build());
	        }
            adView.setOnCloseListener(new GoogleAdsWithCloseButton.onCloseListener() {
                @Override
                public void onClose() {
                    BtnCloseBanner(getCurrentFocus(), false);
                }
            });
		}
        String idCategoria = getIntent().getStringExtra("id_categoria");
        showTop = getIntent().getBooleanExtra("show_top", false);

        /*
         * Se non riceviamo l'id della categoria non abbiamo dati validi per
         * proseguire.
         */
        if (idCategoria == null && !showTop) {
            // A category screen needs id_categoria, so without it and without show_top the
            // activity shows an error and stops before any data is loaded.
            Toast.makeText(this, getString(R.string.errore_recupero_dati),
                    Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        Group group;
        GenericDAO dao = new GenericDAO(this);
        // Starts empty, so a null top list leaves zero recipes: the first page is then built empty
        // and no further pages are added.
        List<Ricetta> ricette = new ArrayList<Ricetta>();
        if (showTop) {
            /*
             * Tracciamo la visualizzazione del Top del Giorno su Google
             * Analytics.
             */
            if (GATracker != null) {
                GATracker.setScreenName("Top del giorno");
                GATracker.send(new HitBuilders.ScreenViewBuilder().build());
            }

            String topRecipesIds = RicettePerCucinareUtils.getTopRecipes(this);

            // Ottengo la lista delle ricette nel top del giorno
            if (topRecipesIds != null) {
                ricette = dao.getTopRecipe(topRecipesIds);
            }

            TextView ricette_per_categoria_nome_categoria = (TextView) findViewById(R.id.ricette_per_categoria_nome_categoria);
            ricette_per_categoria_nome_categoria.setText(getString(R.string.top_del_giorno));
            ((ImageView) findViewById(R.id.btn_ricette_per_categoria_back)).setVisibility(View.GONE);
        } else {
            // The group's title is used both for the header text and for the analytics screen name
            // below.
            group = dao.getGroupById(idCategoria);
            ricette = dao.getRecipesInGroup(idCategoria);
            ((TextView) findViewById(R.id.ricette_per_categoria_nome_categoria)).setText(group.getTitle());

            /*
             * Tracciamo la visualizzazione della categoria su Google Analytics.
             */
            if (GATracker != null) {
                GATracker.setScreenName("Categoria: " + group.getTitle());
                GATracker.send(new HitBuilders.ScreenViewBuilder().build());
            }

            /*
             * Per ogni ricetta appartenente alla categoria facciamo in modo che
             * non risulti più come "nuova".
             */
            RicettePerCucinareUtils.resetNewRecipesByGroup(this, group);
            // The group is saved back after resetNewRecipesByGroup has worked on it, so its
            // changes reach the database.
            dao.saveGroup(group);
        }
        dao.close();

        // Recuperiamo i vari fragment per le ricette
        List<Fragment> fragments = new ArrayList<Fragment>();
        int count = 0;
        List<Ricetta> ricettePrimaPag = new ArrayList<Ricetta>();

        // The first page holds fewer items than later pages: 3 on phones, 5 on tablets.
        int firstPageCountLimit = application.isOnTablet()? 5:3;
        // Copies at most firstPageCountLimit recipes; with fewer recipes the first page simply
        // holds all of them.
        while (count < ricette.size() && count < firstPageCountLimit) {
            ricettePrimaPag.add(ricette.get(count));
            count++;
        }

        FragmentRicetteCategoria1 f = (FragmentRicetteCategoria1) Fragment
                .instantiate(this,
                        FragmentRicetteCategoria1.class.getName());
        f.setRicette(ricettePrimaPag);
        fragments.add(f);

        // Only recipes beyond the first page get their own pages.
        if (ricette.size() > firstPageCountLimit) {
        	
            int itemForPage = application.isOnTablet()?6:4;
            
            // The page count is a ceiling division of the remaining recipes: with 12 recipes on a
            // phone, 12 - 3 = 9 remain, 9 / 4 = 2 with remainder 1, so 3 pages follow the first.
            int cicleNumber = (ricette.size() - firstPageCountLimit)
                    / itemForPage;
            if (((ricette.size() - firstPageCountLimit) % itemForPage) > 0) {
                cicleNumber += 1;
            }
            for (int i = 0; i < cicleNumber; i++) {
                FragmentRicetteCategoria2 f2 = (FragmentRicetteCategoria2) Fragment
                        .instantiate(this,
                                FragmentRicetteCategoria2.class.getName());
                List<Ricetta> ricettePag4Item = new ArrayList<Ricetta>();
                int count1 = 0;
                // Page i starts at firstPageCountLimit + i * itemForPage; in the 12-recipe phone
                // case the pages take indexes 3-6, 7-10 and 11 alone, the bound on ricette.size()
                // cutting the last one short.
                for (int index = (i * itemForPage) + firstPageCountLimit; index < ricette
                        .size()
                        && count1 < itemForPage; index++, count1++) {
                    ricettePag4Item.add(ricette.get(index));
                }
                f2.setRicette(ricettePag4Item);
                fragments.add(f2);
            }
        }

        // Impostiamo il PagerAdapter per il ViewPager
        RicettePerCucinarePagerAdapter pageAdapter = new RicettePerCucinarePagerAdapter(
                this.getSupportFragmentManager(), fragments);

        ViewPager pager = (ViewPager) findViewById(R.id.pager_ricette_per_categoria);
        pager.setAdapter(pageAdapter);

        // Avvisiamo l'utente, tramite un messaggio, che se vuole attivare le
        // notifiche push, per ricevere sul proprio dispositivo le notifiche per
        // le nuove ricette appartenenti alla categoria, dovrà attivarle.
        if (!showTop) {
            // The push notice opens by itself only while isFirstRun2_2Version reports true, and
            // the flag is marked done at once so the notice won't open by itself again.
            if (RicettePerCucinareUtils.isFirstRun2_2Version(this)) {
                Button btnVisualizzaInfoNotifiche = (Button) findViewById(R.id.btn_visualizza_info_notifiche);
                btnVisualizzaInfoNotifiche.setVisibility(View.GONE);
                Button btnChiudiInfoNotifiche = (Button) findViewById(R.id.btn_chiudi_info_notifiche);
                btnChiudiInfoNotifiche.setVisibility(View.VISIBLE);

                FrameLayout avvisoAttivazionePush = (FrameLayout) findViewById(R.id.avviso_attivazione_push_categoria);
                avvisoAttivazionePush.setVisibility(View.VISIBLE);
                RicettePerCucinareUtils.setFirstRun2_2VersionDone(this);
            }

            // Only category screens get this listener, so the top list never triggers
            // interstitials.
            pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                // Counts page selections since the last interstitial shown through
                // canShowInterstitial.
                private int countPageShowed = 0;

                @Override
                public void onPageSelected(int pageId) {
                    // The first attempt comes on reaching page index 2; once one has been shown,
                    // another is tried after at least five selections. The counter and flag change
                    // only when canShowInterstitial returns true, so a failed attempt is retried
                    // on the next selection that meets the condition.
                    if (((pageId == 2 && !interstitialShowed) || (interstitialShowed && countPageShowed >= 5))) {
                        if (canShowInterstitial()) {
                            countPageShowed = 0;
                            interstitialShowed = true;
                        }
                    }
                    // Incremented after any reset, so the selection that showed an ad already
                    // counts as 1.
                    countPageShowed++;
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                @Override
                public void onPageScrollStateChanged(int arg0) {
                }
            });
            LinearLayout layout_abilitaNotifiche = (LinearLayout) findViewById(R.id.layout_switch_abilita_disabilita_push_categoria);
            layout_abilitaNotifiche.setVisibility(View.VISIBLE);
            // The initial state mirrors the locally stored follow flag; setChecked runs before the
            // listener is attached, so it sends nothing to Parse.
            final SwitchCompat pushCommutator = (SwitchCompat) findViewById(R.id.switch_abilita_disabilita_push_categoria);
            // Verifico se l'utente segue la categoria o no
            pushCommutator.setChecked(dao.groupIsFollowed(idCategoria));

            // Se l'utente abilita la push per questa categoria fare
            // la
            // registrazione, altrimenti annulla la precedente
            // registrazione.
            pushCommutator.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ParseUser currentUser = ParseUser.getCurrentUser();
                    // Each toggle opens its own DAO and closes it once the local follow state is
                    // written.
                    GenericDAO dao = new GenericDAO(RicettePerCategoria.this);

                    if (isChecked) {
                        // Aggiungiamo la categoria all'utente nei gruppi di
                        // cui appartiene
                        if (currentUser != null
                                && currentUser.isAuthenticated()) {
                            // Channel and group names are the category id prefixed with id_;
                            // addUnique keeps a repeated toggle from adding the same entry twice.
                            currentUser.addUnique("followed_groups", "id_"
                                    + idCategoria);
                        }
                        // Aggiungiamo la categoria all'installazione nei
                        // gruppi di cui fa parte
                        ParseInstallation.getCurrentInstallation().addUnique(
                                "channels", "id_" + idCategoria);
                        // The local follow state is what groupIsFollowed reads to set the switch
                        // the next time this screen opens.
                        dao.followCategory(idCategoria);
                    } else {
                        // Rimuoviamo la categoria dall'utente nei gruppi di
                        // cui appartiene, solo se
                        // l'utente è autenticato.
                        if (currentUser != null
                                && currentUser.isAuthenticated()) {
                            currentUser.removeAll("followed_groups",
                                    Arrays.asList("id_" + idCategoria));
                        }
                        // Rimuoviamo la categoria dall'installazione nei
                        // gruppi di cui fa parte
                        ParseInstallation.getCurrentInstallation().removeAll(
                                "channels", Arrays.asList("id_" + idCategoria));
                        dao.unfollowCategory(idCategoria);
                    }
                    dao.close();
                    // The installation is saved in the background in both branches, after the
                    // local database has been updated.
                    ParseInstallation.getCurrentInstallation()
                            .saveInBackground();
                }
            });
        }
    }

    /**
     * Empty handler taking a View, the signature layout click handlers use.
     */
    public void NonFaNulla(View v) {

    }

    /**
     * Opens the push notice and swaps the button that opened it for the close button;
     * ChiudiInfoNotifiche reverses both changes.
     */
    public void VisualizzaInfoNotifiche(View v) {
        FrameLayout avvisoAttivazionePush = (FrameLayout) findViewById(R.id.avviso_attivazione_push_categoria);
        avvisoAttivazionePush.setVisibility(View.VISIBLE);
        v.setVisibility(View.GONE);
        Button btnChiudiInfoNotifiche = (Button) findViewById(R.id.btn_chiudi_info_notifiche);
        btnChiudiInfoNotifiche.setVisibility(View.VISIBLE);
    }

    public void ChiudiInfoNotifiche(View v) {
        FrameLayout avvisoAttivazionePush = (FrameLayout) findViewById(R.id.avviso_attivazione_push_categoria);
        avvisoAttivazionePush.setVisibility(View.GONE);
        v.setVisibility(View.GONE);
        Button btnVisualizzaInfoNotifiche = (Button) findViewById(R.id.btn_visualizza_info_notifiche);
        btnVisualizzaInfoNotifiche.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Start the Webtrekk activity.
        Webtrekk.activityStart(this);
        // The Webtrekk page name depends on showTop, which onCreate has already set by the time
        // onStart runs.
        if (showTop) {
            // Tracciamo la pagina su webtrekk
            ((RicettePerCucinareApplication) getApplication())
                    .webtrekkTrackPage("top_del_giorno");
        } else {
            // Tracciamo la pagina su webtrekk
            ((RicettePerCucinareApplication) getApplication())
                    .webtrekkTrackPage("ricette_per_categoria");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The activity has become invisible.
        Webtrekk.activityStop(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        // Each resume checks Google Play services; when they are missing or out of date, the
        // library's error dialog is shown if it provides one.
        int available = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(this);
        if (available != ConnectionResult.SUCCESS) {
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(available,
                    this, 0);
            if (dialog != null) dialog.show();
        }

    }        

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Delegates to the public activityResult, which handles SHOW_RECIPE and passes every other
        // request code to the superclass.
        activityResult(requestCode, resultCode, data);
    }
    
    public void activityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SHOW_RECIPE:
                // Only a returned check_param of true keeps this screen open; a missing intent or
                // a false flag finishes it, closing the chain back to the previous screen.
                if (data != null) {
                    boolean checkParam = data.getBooleanExtra("check_param",
                            false);
                    if (!checkParam) {
                        finish();
                    }
                } else {
                    finish();
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
    
    @Override
    public void onBackPressed() {
        // BtnBackAction sets RESULT_OK with check_param true and finishes before the superclass
        // handles the back press.
        BtnBackAction(getCurrentFocus());
        super.onBackPressed();
    }
    
    /**
     * Reports check_param true to the activity that started this one, the same flag activityResult
     * here treats as a reason to stay open.
     */
    public void BtnBackAction(View v) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("check_param", true);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }
    
    public boolean isShowingTopRecipe() {
        return showTop;
    }
    
    /**
     * Listener for interstitialAdView: it shows the ad as soon as it has loaded and, when the ad
     * is closed, calls BtnCloseBanner with true.
     */
    private class InterstitialAdListener extends AdListener {

        @Override
        public void onAdLoaded() {
            if (interstitialAdView.isLoaded()) {
                interstitialAdView.show();
            }
        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();
            BtnCloseBanner(getCurrentFocus(), true);
        }
    }

    @Override
    protected void onAppPurchased() {
        // Only the tablet header banner is hidden; on phones adView is null and nothing happens
        // here.
        if (adView != null) {
            adView.setVisibility(View.INVISIBLE);
        }
    }
}
