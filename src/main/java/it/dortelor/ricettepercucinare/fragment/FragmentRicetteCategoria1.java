/*
 * Fills the first page of a recipe category with recipe tiles from a list handed in through
 * setRicette. It shows a headline tile plus two more on phones, or four more on tablets, taking
 * recipes 0 to 2 or 0 to 4 in order. Each tile gets a title, a click handler that asks the host
 * activity to show that recipe, and an image download. The download waits until the image view has
 * a measured size. Every started download is kept so onDestroy can cancel it, and activity results
 * are passed on to the host activity.
 */
package it.dortelor.ricettepercucinare.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.dortelor.ricettepercucinare.RicetteActivityWithTabAction;
import it.dortelor.ricettepercucinare.RicettePerCategoria;
import it.dortelor.ricettepercucinare.RicettePerCucinareApplication;
import it.dortelor.ricettepercucinare.objects.Ricetta;
import it.dortelor.ricettepercucinare.utils.DownloadAndSetImageAsynctask;

import java.util.ArrayList;
import java.util.List;

import zenrivan.ricetteitaliane.R;

/**
 * Keeps no saved state of its own. The recipe list lives only in a field, so the owner must call
 * setRicette on each instance before its view is created.
 */
public class FragmentRicetteCategoria1 extends Fragment {

    /**
     * Recipes shown on this page, read by position. Index 0 feeds the headline tile and indices 1
     * to 4 feed the smaller tiles. Null until setRicette runs.
     */
    private List<Ricetta> ricette;
    /**
     * Every image download started by this fragment, appended from pre-draw callbacks on the UI
     * thread and walked in onDestroy to cancel them. Entries are never removed, so a view created
     * twice keeps the tasks from both passes.
     */
    private List<DownloadAndSetImageAsynctask> imageDownloaders = new ArrayList<DownloadAndSetImageAsynctask>();

    /**
     * Returns null when there is no container, and then nothing is inflated. Otherwise it inflates
     * the page, sets the caption, then binds tiles in list order inside one try block. If ricette
     * is null or shorter than needed, the NullPointerException or IndexOutOfBoundsException stops
     * binding at that point, and the partly filled layout is still returned. Example: on a phone
     * with a two-item list, tiles 0 and 1 are bound, get(2) throws, and the third tile stays as
     * inflated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;
        if(container != null) {
            FrameLayout layout_ricette_per_cat = (FrameLayout) inflater.inflate(R.layout.fragment_ricette_categoria_pag_1, container, false);
            rootView = layout_ricette_per_cat;

            // Fetched here because isOnTablet decides below whether the two extra tiles are bound.
            // The cast requires the application object to be a RicettePerCucinareApplication.
            RicettePerCucinareApplication app = (RicettePerCucinareApplication) getActivity().getApplication();
            // The host activity must be a RicettePerCategoria, and its isShowingTopRecipe flag
            // picks which caption string heads the headline tile. This cast sits outside the try
            // block, so a ClassCastException here is not caught.
            if (((RicettePerCategoria) getActivity()).isShowingTopRecipe())
                ((TextView) layout_ricette_per_cat.findViewById(R.id.textview_label_top_giorno)).setText(getActivity().getApplicationContext().getString(R.string.label_top));
            else
                ((TextView) layout_ricette_per_cat.findViewById(R.id.textview_label_top_giorno)).setText(getActivity().getApplicationContext().getString(R.string.label_ultima_ricetta));

            try {
                // Headline tile. ricetta1 is final so the anonymous click and pre-draw listeners
                // can capture it.
                final Ricetta ricetta1 = ricette.get(0);
                LinearLayout linearlayout_ricette_cat_principale = (LinearLayout) layout_ricette_per_cat.findViewById(R.id.layout_ricette_cat_principale);
                // Clicks route back to the host, which must also implement
                // RicetteActivityWithTabAction. The recipe key identifies what to open, and the
                // literal 1 is passed through unchanged.
                linearlayout_ricette_cat_principale.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((RicetteActivityWithTabAction)getActivity()).ShowRecipe(ricetta1.getKey(), 1);
                    }
                });
                ((TextView) layout_ricette_per_cat.findViewById(R.id.textview_ricette_cat_principale_titolo)).setText(ricetta1.getTitle());
                final ImageView image_top = (ImageView) layout_ricette_per_cat.findViewById(R.id.imageview_ricette_cat_principale);
                final ProgressBar progressImg = (ProgressBar) layout_ricette_per_cat.findViewById(R.id.progress_ricette_cat_principale);
                // The spinner is shown now and is handed to the download task together with the
                // image view.
                progressImg.setVisibility(View.VISIBLE);
                ViewTreeObserver vto = image_top.getViewTreeObserver();
                // The download needs the image view's pixel size, which is unknown until layout,
                // so it waits for a pre-draw pass instead of starting here.
                vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        int imageViewWidth = image_top.getMeasuredWidth();
                        int imageViewHeight = image_top.getMeasuredHeight();
                        // Early passes can report 0 before measurement; those are skipped and the
                        // listener stays registered. Example: a first pass at 0 x 0 does nothing,
                        // and a later pass reporting 720 x 405 starts one download sized 720 by
                        // 405.
                        if ((imageViewWidth > 0) && (imageViewHeight > 0)) {
                            DownloadAndSetImageAsynctask downloader = new DownloadAndSetImageAsynctask(image_top, progressImg, ricetta1.getTileImage(), imageViewWidth, imageViewHeight);
                            downloader.execute();
                            imageDownloaders.add(downloader);
                            // Unregistering after the first successful start keeps later frames
                            // from launching duplicate downloads for the same tile.
                            image_top.getViewTreeObserver().removeOnPreDrawListener(this);
                        }

                        // Returning true never cancels the current draw, even while still waiting
                        // for a size.
                        return true;
                    }
                });

                // The second and third tiles follow the headline's pattern with recipes 1 and 2. A
                // list with fewer than three items ends binding at the first missing index.
                final Ricetta ricetta2 = ricette.get(1);
                LinearLayout linearLayout_ricetta_1 = (LinearLayout) layout_ricette_per_cat.findViewById(R.id.layout_ricette_cat_ric_1);
                linearLayout_ricetta_1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((RicetteActivityWithTabAction)getActivity()).ShowRecipe(ricetta2.getKey(), 1);
                    }
                });
                ((TextView) layout_ricette_per_cat.findViewById(R.id.textview_ricette_per_cat_ric_1)).setText(ricetta2.getTitle());
                final ImageView image_ric_1 = (ImageView) layout_ricette_per_cat.findViewById(R.id.imageview_ricette_per_cat_ric_1);
                final ProgressBar progressImg1 = (ProgressBar) layout_ricette_per_cat.findViewById(R.id.progress_ricette_per_cat_ric_1);
                progressImg1.setVisibility(View.VISIBLE);
                vto = image_ric_1.getViewTreeObserver();
                vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        int imageviewWidth = image_ric_1.getMeasuredWidth();
                        int imageviewHeight = image_ric_1.getMeasuredHeight();
                        if ((imageviewWidth > 0) && (imageviewHeight > 0)) {
                            DownloadAndSetImageAsynctask downloader = new DownloadAndSetImageAsynctask(image_ric_1, progressImg1, ricetta2.getTileImage(), imageviewWidth, imageviewHeight);
                            downloader.execute();
                            imageDownloaders.add(downloader);
                            image_ric_1.getViewTreeObserver().removeOnPreDrawListener(this);
                        }

                        return true;
                    }
                });

                final Ricetta ricetta3 = ricette.get(2);
                LinearLayout linearLayout_ricetta_2 = (LinearLayout) layout_ricette_per_cat.findViewById(R.id.layout_ricette_cat_ric_2);
                linearLayout_ricetta_2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((RicetteActivityWithTabAction)getActivity()).ShowRecipe(ricetta3.getKey(), 1);
                    }
                });
                ((TextView) layout_ricette_per_cat.findViewById(R.id.textview_ricette_per_cat_ric_2)).setText(ricetta3.getTitle());
                final ImageView image_ric_2 = (ImageView) layout_ricette_per_cat.findViewById(R.id.imageview_ricette_per_cat_ric_2);
                final ProgressBar progressImg2 = (ProgressBar) layout_ricette_per_cat.findViewById(R.id.progress_ricette_per_cat_ric_2);
                progressImg2.setVisibility(View.VISIBLE);
                vto = image_ric_2.getViewTreeObserver();
                vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        int imageviewWidth = image_ric_2.getMeasuredWidth();
                        int imageviewHeight = image_ric_2.getMeasuredHeight();
                        if ((imageviewWidth > 0) && (imageviewHeight > 0)) {
                            DownloadAndSetImageAsynctask downloader = new DownloadAndSetImageAsynctask(image_ric_2, progressImg2, ricetta3.getTileImage(), imageviewWidth, imageviewHeight);
                            downloader.execute();
                            imageDownloaders.add(downloader);
                            image_ric_2.getViewTreeObserver().removeOnPreDrawListener(this);
                        }

                        return true;
                    }
                });
                // Only tablets bind the fourth and fifth tiles, from recipes 3 and 4. On a phone
                // those two recipes are ignored, so a three-item list fills the page.
                if (app.isOnTablet()) {
                    final Ricetta ricetta4 = ricette.get(3);
                    LinearLayout linearLayout_ricetta_3 = (LinearLayout) layout_ricette_per_cat.findViewById(R.id.layout_ricette_cat_ric_3);
                    linearLayout_ricetta_3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((RicetteActivityWithTabAction)getActivity()).ShowRecipe(ricetta4.getKey(), 1);
                        }
                    });
                    ((TextView) layout_ricette_per_cat.findViewById(R.id.textview_ricette_per_cat_ric_3)).setText(ricetta4.getTitle());
                    final ImageView image_ric_3 = (ImageView) layout_ricette_per_cat.findViewById(R.id.imageview_ricette_per_cat_ric_3);
                    final ProgressBar progressImg3 = (ProgressBar) layout_ricette_per_cat.findViewById(R.id.progress_ricette_per_cat_ric_3);
                    progressImg3.setVisibility(View.VISIBLE);
                    vto = image_ric_3.getViewTreeObserver();
                    vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                        @Override
                        public boolean onPreDraw() {
                            int imageviewWidth = image_ric_3.getMeasuredWidth();
                            int imageviewHeight = image_ric_3.getMeasuredHeight();
                            if ((imageviewWidth > 0) && (imageviewHeight > 0)) {
                                DownloadAndSetImageAsynctask downloader = new DownloadAndSetImageAsynctask(image_ric_3, progressImg3, ricetta4.getTileImage(), imageviewWidth, imageviewHeight);
                                downloader.execute();
                                imageDownloaders.add(downloader);
                                image_ric_3.getViewTreeObserver().removeOnPreDrawListener(this);
                            }

                            return true;
                        }
                    });

                    // Last tile, from recipe 4. A tablet list of exactly four items binds
                    // everything up to here and stops at this get.
                    final Ricetta ricetta5 = ricette.get(4);
                    LinearLayout linearLayout_ricetta_4 = (LinearLayout) layout_ricette_per_cat.findViewById(R.id.layout_ricette_cat_ric_4);
                    linearLayout_ricetta_4.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((RicetteActivityWithTabAction)getActivity()).ShowRecipe(ricetta5.getKey(), 1);
                        }
                    });
                    ((TextView) layout_ricette_per_cat.findViewById(R.id.textview_ricette_per_cat_ric_4)).setText(ricetta5.getTitle());
                    final ImageView image_ric_4 = (ImageView) layout_ricette_per_cat.findViewById(R.id.imageview_ricette_per_cat_ric_4);
                    final ProgressBar progressImg4 = (ProgressBar) layout_ricette_per_cat.findViewById(R.id.progress_ricette_per_cat_ric_4);
                    progressImg4.setVisibility(View.VISIBLE);
                    vto = image_ric_4.getViewTreeObserver();
                    vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                        @Override
                        public boolean onPreDraw() {
                            int imageviewWidth = image_ric_4.getMeasuredWidth();
                            int imageviewHeight = image_ric_4.getMeasuredHeight();
                            if ((imageviewWidth > 0) && (imageviewHeight > 0)) {
                                DownloadAndSetImageAsynctask downloader = new DownloadAndSetImageAsynctask(image_ric_4, progressImg4, ricetta5.getTileImage(), imageviewWidth, imageviewHeight);
                                downloader.execute();
                                imageDownloaders.add(downloader);
                                image_ric_4.getViewTreeObserver().removeOnPreDrawListener(this);
                            }

                            return true;
                        }
                    });
                }
            }
            catch(IndexOutOfBoundsException | NullPointerException ne)
            {}
        }

        // Null when container was null. Otherwise it is the inflated page, bound as far as the
        // list allowed.
        return rootView;
    }

    /**
     * Must run before onCreateView for the tiles to be filled. The reference is stored as given,
     * not copied, so later changes to the caller's list appear the next time the view is created.
     */
    public void setRicette(List<Ricetta> ricette)
    {
        this.ricette = ricette;
    }

    /**
     * Asks each task recorded in imageDownloaders to cancel, passing true. This includes tasks
     * from every view this fragment created.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        for(DownloadAndSetImageAsynctask asynctask : imageDownloaders) {
            asynctask.cancel(true);
        }
    }

    /**
     * Handles no result itself: every result is forwarded to the host, which must be a
     * RicettePerCategoria.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ((RicettePerCategoria)getActivity()).activityResult(requestCode, resultCode, data);
    }
}
