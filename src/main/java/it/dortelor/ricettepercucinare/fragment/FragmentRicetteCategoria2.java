/*
 * Fills the second page of a recipe category with plain recipe tiles: four on phones and six on
 * tablets, taken from list positions 0 to 3 or 0 to 5. Each tile gets a title, a click handler
 * that opens that recipe through the host activity, and an image download. A pre-draw listener
 * starts the download once a size is known. Downloads are collected so onDestroy can cancel them,
 * and activity results go to the host. Unlike the first page, there is no caption and no headline
 * tile.
 */
package it.dortelor.ricettepercucinare.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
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
 * Has the same contract as the first-page fragment. setRicette must be called before the view is
 * created, because savedInstanceState is ignored and the list comes only from that setter.
 */
public class FragmentRicetteCategoria2 extends Fragment {

    /**
     * Recipes for this page by position. Indices 0 to 3 are used on every device, and 4 and 5 only
     * on tablets. Null until setRicette runs.
     */
    private List<Ricetta> ricette;
    /**
     * Collects each download as it starts, from UI-thread pre-draw callbacks, so onDestroy can
     * cancel them all. Nothing is ever taken out.
     */
    private List<DownloadAndSetImageAsynctask> imageDownloaders = new ArrayList<DownloadAndSetImageAsynctask>();

    /**
     * A null container yields a null view. Otherwise binding runs tile by tile inside a single try
     * block. A null list, or one too short for the device, stops at the first failing get, and
     * whatever was bound so far stays visible. Example: a five-item list on a tablet binds tiles 1
     * to 5, then get(5) throws and tile 6 keeps its inflated defaults.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = null;
        if (container != null) {
            // This page's root is a LinearLayout, where page one uses a FrameLayout, so this cast
            // must match the root element of this layout resource.
            LinearLayout layout_ricette_per_cat_pag_2 = (LinearLayout) inflater.inflate(R.layout.fragment_ricette_categoria_pag_2, container, false);
            rootView = layout_ricette_per_cat_pag_2;
            try {
                // First tile. Its recipe is final so the anonymous listeners below can capture it.
                final Ricetta ricetta1 = ricette.get(0);
                LinearLayout linearlayout_ricette_pag_2_ric_1 = (LinearLayout) layout_ricette_per_cat_pag_2.findViewById(R.id.layout_ricette_pag_2_ric_1);
                // Clicks ask the host, which must implement RicetteActivityWithTabAction, to show
                // the recipe by key. The second argument 1 is passed as is.
                linearlayout_ricette_pag_2_ric_1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((RicetteActivityWithTabAction)getActivity()).ShowRecipe(ricetta1.getKey(), 1);
                    }
                });
                ((TextView) layout_ricette_per_cat_pag_2.findViewById(R.id.textview_ricette_pag_2_ric_1)).setText(ricetta1.getTitle());
                final ImageView imageview_ricette_pag_2_ric_1 = (ImageView) layout_ricette_per_cat_pag_2.findViewById(R.id.imageview_ricette_pag_2_ric_1);
                final ProgressBar progressImg1 = (ProgressBar) layout_ricette_per_cat_pag_2.findViewById(R.id.progress_ricette_pag_2_ric_1);
                // The spinner becomes visible before any size is known and is passed to the task
                // along with the image view.
                progressImg1.setVisibility(View.VISIBLE);
                ViewTreeObserver vto = imageview_ricette_pag_2_ric_1.getViewTreeObserver();
                // The image size is not known in onCreateView, so the download is deferred to a
                // pre-draw pass where the view reports a positive size.
                vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        int imageViewWidth = imageview_ricette_pag_2_ric_1.getMeasuredWidth();
                        int imageViewHeight = imageview_ricette_pag_2_ric_1.getMeasuredHeight();
                        // Zero-size passes are ignored, and the listener stays registered until
                        // both sides are positive. Example: 0 x 0 on the first pass, then 240 x
                        // 240 on a later one, gives a single download sized 240 by 240.
                        if ((imageViewWidth > 0) && (imageViewHeight > 0)) {
                            DownloadAndSetImageAsynctask downloader = new DownloadAndSetImageAsynctask(imageview_ricette_pag_2_ric_1, progressImg1, ricetta1.getTileImage(), imageViewWidth, imageViewHeight);
                            downloader.execute();
                            imageDownloaders.add(downloader);
                            // Removing the listener only after a download starts means at most one
                            // download per listener, however many frames follow.
                            imageview_ricette_pag_2_ric_1.getViewTreeObserver().removeOnPreDrawListener(this);
                        }

                        // Returning true lets each frame draw whether or not a download was
                        // started.
                        return true;
                    }
                });

                // Second tile, using the recipe at index 1, bound with the same steps as the
                // first.
                final Ricetta ricetta2 = this.ricette.get(1);
                LinearLayout linearlayout_ricette_pag_2_ric_2 = (LinearLayout) layout_ricette_per_cat_pag_2.findViewById(R.id.layout_ricette_pag_2_ric_2);
                linearlayout_ricette_pag_2_ric_2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((RicetteActivityWithTabAction)getActivity()).ShowRecipe(ricetta2.getKey(), 1);
                    }
                });
                ((TextView) layout_ricette_per_cat_pag_2.findViewById(R.id.textview_ricette_pag_2_ric_2)).setText(ricetta2.getTitle());
                final ImageView imageview_ricette_pag_2_ric_2 = (ImageView) layout_ricette_per_cat_pag_2.findViewById(R.id.imageview_ricette_pag_2_ric_2);
                final ProgressBar progressImg2 = (ProgressBar) layout_ricette_per_cat_pag_2.findViewById(R.id.progress_ricette_pag_2_ric_2);
                progressImg2.setVisibility(View.VISIBLE);
                vto = imageview_ricette_pag_2_ric_1.getViewTreeObserver();
                vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        int imageviewWidth = imageview_ricette_pag_2_ric_2.getMeasuredWidth();
                        int imageviewHeight = imageview_ricette_pag_2_ric_2.getMeasuredHeight();
                        if ((imageviewWidth > 0) && (imageviewHeight > 0)) {
                            DownloadAndSetImageAsynctask downloader = new DownloadAndSetImageAsynctask(imageview_ricette_pag_2_ric_2, progressImg2, ricetta2.getTileImage(), imageviewWidth, imageviewHeight);
                            downloader.execute();
                            imageDownloaders.add(downloader);
                            imageview_ricette_pag_2_ric_2.getViewTreeObserver().removeOnPreDrawListener(this);
                        }

                        return true;
                    }
                });

                // Third tile, using the recipe at index 2.
                final Ricetta ricetta3 = ricette.get(2);
                LinearLayout linearlayout_ricette_pag_2_ric_3 = (LinearLayout) layout_ricette_per_cat_pag_2.findViewById(R.id.layout_ricette_pag_2_ric_3);
                linearlayout_ricette_pag_2_ric_3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((RicetteActivityWithTabAction)getActivity()).ShowRecipe(ricetta3.getKey(), 1);
                    }
                });
                ((TextView) layout_ricette_per_cat_pag_2.findViewById(R.id.textview_ricette_pag_2_ric_3)).setText(ricetta3.getTitle());
                final ImageView imageview_ricette_pag_2_ric_3 = (ImageView) layout_ricette_per_cat_pag_2.findViewById(R.id.imageview_ricette_pag_2_ric_3);
                final ProgressBar progressImg3 = (ProgressBar) layout_ricette_per_cat_pag_2.findViewById(R.id.progress_ricette_pag_2_ric_3);
                progressImg3.setVisibility(View.VISIBLE);
                vto = imageview_ricette_pag_2_ric_1.getViewTreeObserver();
                vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        int imageviewWidth = imageview_ricette_pag_2_ric_3.getMeasuredWidth();
                        int imageviewHeight = imageview_ricette_pag_2_ric_3.getMeasuredHeight();
                        if ((imageviewWidth > 0) && (imageviewHeight > 0)) {
                            DownloadAndSetImageAsynctask downloader = new DownloadAndSetImageAsynctask(imageview_ricette_pag_2_ric_3, progressImg3, ricetta3.getTileImage(), imageviewWidth, imageviewHeight);
                            downloader.execute();
                            imageDownloaders.add(downloader);
                            imageview_ricette_pag_2_ric_3.getViewTreeObserver().removeOnPreDrawListener(this);
                        }

                        return true;
                    }
                });

                // Fourth tile, using the recipe at index 3. On a phone it is the last one, so a
                // phone needs at least four recipes to fill the page.
                final Ricetta ricetta4 = ricette.get(3);
                LinearLayout linearlayout_ricette_pag_2_ric_4 = (LinearLayout) layout_ricette_per_cat_pag_2.findViewById(R.id.layout_ricette_pag_2_ric_4);
                linearlayout_ricette_pag_2_ric_4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((RicetteActivityWithTabAction)getActivity()).ShowRecipe(ricetta4.getKey(), 1);
                    }
                });
                ((TextView) layout_ricette_per_cat_pag_2.findViewById(R.id.textview_ricette_pag_2_ric_4)).setText(ricetta4.getTitle());
                final ImageView imageview_ricette_pag_2_ric_4 = (ImageView) layout_ricette_per_cat_pag_2.findViewById(R.id.imageview_ricette_pag_2_ric_4);
                final ProgressBar progressImg4 = (ProgressBar) layout_ricette_per_cat_pag_2.findViewById(R.id.progress_ricette_pag_2_ric_4);
                progressImg4.setVisibility(View.VISIBLE);
                vto = imageview_ricette_pag_2_ric_1.getViewTreeObserver();
                vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        int imageviewWidth = imageview_ricette_pag_2_ric_4.getMeasuredWidth();
                        int imageviewHeight = imageview_ricette_pag_2_ric_4.getMeasuredHeight();
                        if ((imageviewWidth > 0) && (imageviewHeight > 0)) {
                            DownloadAndSetImageAsynctask downloader = new DownloadAndSetImageAsynctask(imageview_ricette_pag_2_ric_4, progressImg4, ricetta4.getTileImage(), imageviewWidth, imageviewHeight);
                            downloader.execute();
                            imageDownloaders.add(downloader);
                            imageview_ricette_pag_2_ric_4.getViewTreeObserver().removeOnPreDrawListener(this);
                        }

                        return true;
                    }
                });
                // Tablets add two extra tiles from recipes 4 and 5. The flag comes from the
                // application object, which must be a RicettePerCucinareApplication.
                if (((RicettePerCucinareApplication) getActivity().getApplication()).isOnTablet()) {
                    // Fifth tile, using the recipe at index 4.
                    final Ricetta ricetta5 = ricette.get(4);
                    LinearLayout linearlayout_ricette_pag_2_ric_5 = (LinearLayout) layout_ricette_per_cat_pag_2.findViewById(R.id.layout_ricette_pag_2_ric_5);
                    linearlayout_ricette_pag_2_ric_5.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((RicetteActivityWithTabAction)getActivity()).ShowRecipe(ricetta5.getKey(), 1);
                        }
                    });
                    ((TextView) layout_ricette_per_cat_pag_2.findViewById(R.id.textview_ricette_pag_2_ric_5)).setText(ricetta5.getTitle());
                    final ImageView imageview_ricette_pag_2_ric_5 = (ImageView) layout_ricette_per_cat_pag_2.findViewById(R.id.imageview_ricette_pag_2_ric_5);
                    final ProgressBar progressImg5 = (ProgressBar) layout_ricette_per_cat_pag_2.findViewById(R.id.progress_ricette_pag_2_ric_5);
                    progressImg5.setVisibility(View.VISIBLE);
                    vto = imageview_ricette_pag_2_ric_5.getViewTreeObserver();
                    vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                        @Override
                        public boolean onPreDraw() {
                            int imageviewWidth = imageview_ricette_pag_2_ric_5.getMeasuredWidth();
                            int imageviewHeight = imageview_ricette_pag_2_ric_5.getMeasuredHeight();
                            if ((imageviewWidth > 0) && (imageviewHeight > 0)) {
                                DownloadAndSetImageAsynctask downloader = new DownloadAndSetImageAsynctask(imageview_ricette_pag_2_ric_5, progressImg5, ricetta5.getTileImage(), imageviewWidth, imageviewHeight);
                                downloader.execute();
                                imageDownloaders.add(downloader);
                                imageview_ricette_pag_2_ric_5.getViewTreeObserver().removeOnPreDrawListener(this);
                            }

                            return true;
                        }
                    });

                    // Sixth tile, using the recipe at index 5, the last one any device binds. List
                    // entries past index 5 are never shown.
                    final Ricetta ricetta6 = ricette.get(5);
                    LinearLayout linearlayout_ricette_pag_2_ric_6 = (LinearLayout) layout_ricette_per_cat_pag_2.findViewById(R.id.layout_ricette_pag_2_ric_6);
                    linearlayout_ricette_pag_2_ric_6.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((RicetteActivityWithTabAction)getActivity()).ShowRecipe(ricetta6.getKey(), 1);
                        }
                    });
                    ((TextView) layout_ricette_per_cat_pag_2.findViewById(R.id.textview_ricette_pag_2_ric_6)).setText(ricetta6.getTitle());
                    final ImageView imageview_ricette_pag_2_ric_6 = (ImageView) layout_ricette_per_cat_pag_2.findViewById(R.id.imageview_ricette_pag_2_ric_6);
                    final ProgressBar progressImg6 = (ProgressBar) layout_ricette_per_cat_pag_2.findViewById(R.id.progress_ricette_pag_2_ric_6);
                    progressImg6.setVisibility(View.VISIBLE);
                    vto = imageview_ricette_pag_2_ric_6.getViewTreeObserver();
                    vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                        @Override
                        public boolean onPreDraw() {
                            int imageviewWidth = imageview_ricette_pag_2_ric_6.getMeasuredWidth();
                            int imageviewHeight = imageview_ricette_pag_2_ric_6.getMeasuredHeight();
                            if ((imageviewWidth > 0) && (imageviewHeight > 0)) {
                                DownloadAndSetImageAsynctask downloader = new DownloadAndSetImageAsynctask(imageview_ricette_pag_2_ric_6, progressImg6, ricetta6.getTileImage(), imageviewWidth, imageviewHeight);
                                downloader.execute();
                                imageDownloaders.add(downloader);
                                imageview_ricette_pag_2_ric_6.getViewTreeObserver().removeOnPreDrawListener(this);
                            }

                            return true;
                        }
                    });
                }
            }
            catch(IndexOutOfBoundsException | NullPointerException ne)
            {}
        }

        // Null for a call without a container. Otherwise it is the page with as many tiles bound
        // as the list and the device allowed.
        return rootView;
    }

    /**
     * Call before the view is built. The reference is stored as given, not copied, so the caller's
     * later edits appear the next time onCreateView runs.
     */
    public void setRicette(List<Ricetta> ricette)
    {
        this.ricette = ricette;
    }

    /**
     * Cancels every download recorded by this instance, passing true to each cancel. This happens
     * when the fragment is destroyed, not when only its view is.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        for(DownloadAndSetImageAsynctask asynctask : imageDownloaders) {
            asynctask.cancel(true);
        }
    }

    /**
     * Forwards every activity result to the host, which must be a RicettePerCategoria. Nothing is
     * handled here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ((RicettePerCategoria)getActivity()).activityResult(requestCode, resultCode, data);
    }
}
