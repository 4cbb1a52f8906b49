/*
 * Shows the user's viewing history as a pager of grid pages of at most nine recipes each.
 * setViewPagerAdapter reads two lists from the local database (getNowHistory, then
 * getBackTenDaysHistory), packs them into pages, and hands each page to its own fragment, flagging
 * the first one. The same method rebuilds the pager when a recipe opened with
 * OPEN_RECIPE_FROM_HISTORY returns with check_param set. Any other return from that request closes
 * the screen.
 */
package it.dortelor.ricettepercucinare;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.webtrekk.android.tracking.Webtrekk;

import it.dortelor.ricettepercucinare.db.GenericDAO;
import it.dortelor.ricettepercucinare.fragment.FragmentCronologia;
import it.dortelor.ricettepercucinare.objects.Ricetta;
import it.dortelor.ricettepercucinare.utils.RicettePerCucinarePagerAdapter;
import it.dortelor.ricettepercucinare.utils.RicettePerCucinareUtils;
import it.dortelor.ricettepercucinare.view.GoogleAdsWithCloseButton;

import java.util.ArrayList;
import java.util.List;

import zenrivan.ricetteitaliane.R;

public class History extends RicetteActivityWithTabAction {

    public static final long HISTORY_TIMESTAMP_LIMIT = 144000000;
    /**
     * Request code checked in activityResult. Other codes fall through to the superclass.
     */
    public static final int OPEN_RECIPE_FROM_HISTORY = 1;
    /**
     * Reset to false on every rebuild of the pager. It can only be set back to true through
     * setRemoteHistoryAlreadyShow.
     */
    private boolean remoteHistoryAlreadyShow = false;
    /**
     * Only assigned on tablets; on phones this screen sets up no banner, so onAppPurchased checks
     * for null.
     */
    private GoogleAdsWithCloseButton adView = null;

    private Tracker GATracker;

    /*************** onCreate ***************/

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cronologia);

        RicettePerCucinareApplication application = (RicettePerCucinareApplication) getApplication();
        if (application.isOnTablet()) {
            adView = (GoogleAdsWithCloseButton) findViewById(R.id.admobview_header_tablet);
            //impostiamo il listener sulla vista app pro
            if (!RicettePerCucinareUtils.canBlockAdViews(this))
                adView.loadAd(new AdRequest.Builder().build());
            adView.setOnCloseListener(new GoogleAdsWithCloseButton.onCloseListener() {
                @Override
                public void onClose() {
                    BtnCloseBanner(getCurrentFocus(), false);
                }
            });
        }

        // Builds the pages and the adapter. activityResult calls this again to refresh the pager
        // in place.
        setViewPagerAdapter();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Webtrekk.activityStart(this);
        ((RicettePerCucinareApplication) getApplication()).webtrekkTrackPage("cronologia");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Webtrekk.activityStop(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        int playServiceAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(History.this);
        if (playServiceAvailable != ConnectionResult.SUCCESS) {
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(playServiceAvailable, History.this, 0);
            if (dialog != null) dialog.show();
        }
    }

    private void setViewPagerAdapter() {
        //ottengo i dati
        GenericDAO dao = new GenericDAO(this);
        List<Ricetta> cronologiaRecente = dao.getNowHistory();
        List<Ricetta> cronologiaMeno10gg = dao.getBackTenDaysHistory();
        // Both lists are fully read before closing, so the DAO is not needed for the rest of the
        // method.
        dao.close();

        List<List<Ricetta>> ricettePerFragment = new ArrayList<List<Ricetta>>();
        List<Ricetta> ricettePartial = new ArrayList<Ricetta>();

        for (Ricetta ricetta : cronologiaRecente) {
            // A full page is pushed before the tenth item is added, so no page ever holds more
            // than nine entries.
            if (ricettePartial.size() + 1 > 9) {
                ricettePerFragment.add(ricettePartial);
                ricettePartial = new ArrayList<Ricetta>();
            }
            ricettePartial.add(ricetta);
        }

        // The loop bound is recomputed as the list grows, so it pads up to the next multiple of
        // three. For example, 4 items gain a null to 5, then another to 6, then stop at 6 % 3 = 0;
        // 7 items become 9; 1 item becomes 3. An empty list gets no padding.
        if (ricettePartial.size() < 9) {
            for (int i = 0; i < ricettePartial.size() % 3; i++) {
                ricettePartial.add(null);
            }
            // Padding from 7 or 8 items fills the page exactly, so it is closed here and older
            // entries start on a new page.
            if (ricettePartial.size() == 9) {
                ricettePerFragment.add(ricettePartial);
                ricettePartial = new ArrayList<Ricetta>();
            }
        } else {
            // Reached only when the recent list left exactly nine items, since the loop above
            // never lets a page exceed nine.
            ricettePerFragment.add(ricettePartial);
            ricettePartial = new ArrayList<Ricetta>();
        }

        // Older entries continue on the padded page after its null placeholders, so they start on
        // a fresh row of three. The nulls count toward the nine-item limit.
        for (Ricetta ricetta : cronologiaMeno10gg) {
            if (ricettePartial.size() + 1 > 9) {
                ricettePerFragment.add(ricettePartial);
                ricettePartial = new ArrayList<Ricetta>();
            }
            ricettePartial.add(ricetta);
        }

        // A trailing partial page is added only if it has entries. With both lists empty, no
        // fragment is created.
        if (ricettePartial.size() > 0)
            ricettePerFragment.add(ricettePartial);

        remoteHistoryAlreadyShow = false;


        FragmentCronologia f;
        List<Fragment> fragments = new ArrayList<Fragment>();
        boolean isFirst = true;
        for (List<Ricetta> lr : ricettePerFragment) {
            f = (FragmentCronologia) Fragment.instantiate(this, FragmentCronologia.class.getName());
            f.setListRicette(lr);
            // Only the first page is flagged. Later fragments are left with whatever default
            // FragmentCronologia has.
            if (isFirst) {
                f.setIsFirst(true);
                isFirst = false;
            }
            fragments.add(f);
        }

        final ViewPager pager = (ViewPager) findViewById(R.id.pager_cronologia);

        RicettePerCucinarePagerAdapter adapter = new RicettePerCucinarePagerAdapter(getSupportFragmentManager(), fragments);

        pager.setAdapter(adapter);

        this.GATracker = ((RicettePerCucinareApplication) getApplication()).getTracker();
        // The screen view is sent on every rebuild, not only on create, and is skipped if the
        // application has no tracker.
        if (this.GATracker != null) {
            this.GATracker.setScreenName("Cronologia");
            this.GATracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // All results go through activityResult, which forwards codes other than
        // OPEN_RECIPE_FROM_HISTORY to the superclass.
        activityResult(requestCode, resultCode, data);
    }

    public void activityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case OPEN_RECIPE_FROM_HISTORY:
                // Missing data and a false or absent check_param both close the screen. Only an
                // explicit true rebuilds the pager.
                if (data != null) {
                    boolean checkParam = data.getBooleanExtra("check_param", false);
                    if (!checkParam) {
                        finish();
                    } else {
                        setViewPagerAdapter();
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

    public boolean isRemoteHistoryAlreadyShow() {
        return this.remoteHistoryAlreadyShow;
    }

    public void setRemoteHistoryAlreadyShow() {
        // There is no way to clear the flag here other than a pager rebuild.
        this.remoteHistoryAlreadyShow = true;
    }

    @Override
    protected void onAppPurchased() {
        // INVISIBLE keeps the banner's layout space while hiding it.
        if (adView != null) {
            adView.setVisibility(View.INVISIBLE);
        }
    }
}
