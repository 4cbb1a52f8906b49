/*
 * Fills a fixed layout of six related-recipe tiles from a list handed over beforehand through
 * setRicette, giving each tile a title, a click handler and a downloaded image. Each click asks
 * the hosting activity, cast to RicetteActivityWithTabAction, to show that tile's recipe by its
 * key. Each image download waits in a pre-draw listener until the ImageView has a measured size,
 * so the image can be sized to the view. Every download that starts is recorded in a list that
 * onDestroy walks to cancel them. Activity results are passed on to the host activity, cast to
 * MostraRicetta.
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

import it.dortelor.ricettepercucinare.MostraRicetta;
import it.dortelor.ricettepercucinare.RicetteActivityWithTabAction;
import it.dortelor.ricettepercucinare.objects.Ricetta;
import it.dortelor.ricettepercucinare.utils.DownloadAndSetImageAsynctask;

import java.util.ArrayList;
import java.util.List;

import zenrivan.ricetteitaliane.R;

/**
 * Holds the recipe list read when the view is built and every image download the tiles have
 * started.
 */
public class FragmentRicetteCorrelate extends Fragment {
    /**
     * Assigned only by setRicette and read only in onCreateView. Indexes 0 to 5 feed tiles 1 to 6,
     * and any entries past index 5 are never shown.
     */
    private List<Ricetta> ricette;
    /**
     * Each pre-draw listener appends the download it starts, and onDestroy cancels every entry.
     * Nothing removes entries, so downloads from earlier views of this fragment stay in the list
     * until destroy.
     */
    private List<DownloadAndSetImageAsynctask> imageDownloaders
            = new ArrayList<DownloadAndSetImageAsynctask>();

    /**
     * Returns null when there is no parent container, so no view is built. Otherwise it fills as
     * many tiles as the list allows and returns the layout whether or not all six were filled.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }
        // attachToRoot is false because the framework attaches the returned view to the container
        // itself.
        LinearLayout layoutRicetteCorrelate = (LinearLayout)
                inflater.inflate(R.layout.fragment_ricette_correlate, container, false);

        // Tiles are filled strictly in order, and one catch covers all six. If the list has 4
        // entries, tiles 1 to 4 are filled, get(4) throws IndexOutOfBoundsException, and tiles 5
        // and 6 keep their layout defaults. A null list throws NullPointerException at get(0) and
        // leaves every tile unfilled.
        try {
            // Held in a final local so the click and pre-draw listeners below use this element
            // even if setRicette later swaps the list.
            final Ricetta ricetta1 = ricette.get(0);
            LinearLayout layoutMenu1 = (LinearLayout) layoutRicetteCorrelate.
                    findViewById(R.id.layout_ricette_correlate_1);
            // The activity is looked up and cast when the click happens, not when the view is
            // built. The same constant 3 goes with the key for every tile.
            layoutMenu1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((RicetteActivityWithTabAction) getActivity()).ShowRecipe(
                            ricetta1.getKey(), 3);
                }
            });
            TextView nomeMenu1 = (TextView) layoutRicetteCorrelate
                    .findViewById(R.id.textview_ricette_correlate_1);
            nomeMenu1.setText(ricetta1.getTitle());
            final ImageView imageRic1 = (ImageView) layoutRicetteCorrelate
                    .findViewById(R.id.imageview_ricette_correlate_1);
            final ProgressBar progressImg1 = (ProgressBar) layoutRicetteCorrelate
                    .findViewById(R.id.progress_ricette_correlate_1);
            // The progress bar is shown before any download exists and is handed to the downloader
            // together with the image view.
            progressImg1.setVisibility(ProgressBar.VISIBLE);
            // When onCreateView runs, the view has not been measured and its measured size is
            // still 0. Waiting for a pre-draw pass lets the download use the real width and
            // height.
            imageRic1.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {

                        @Override
                        public boolean onPreDraw() {
                            int imageViewWidth = imageRic1.getMeasuredWidth();
                            int imageViewHeight = imageRic1.getMeasuredHeight();
                            // If either dimension is still 0, the listener stays registered and
                            // checks again on the next pre-draw, so it never starts a download
                            // with a zero size.
                            if(imageViewWidth > 0 && imageViewHeight > 0) {
                                DownloadAndSetImageAsynctask downloader =
                                        new DownloadAndSetImageAsynctask(imageRic1,
                                                progressImg1, ricetta1.getTileImage(),
                                                imageViewWidth,imageViewHeight);
                                downloader.execute();
                                // Recorded so onDestroy can cancel it if the fragment goes away
                                // before the download finishes.
                                imageDownloaders.add(downloader);
                                // Removing the listener after the first start means one download
                                // per tile. Left in place, every later redraw would start another
                                // one.
                                imageRic1.getViewTreeObserver().
                                        removeOnPreDrawListener(this);
                            }
                            // Returning true lets the current frame draw whether or not a download
                            // was started.
                            return true;
                        }
                    });

            // Tile 2 repeats the tile 1 steps with index 1 and the _2 view ids. An
            // IndexOutOfBoundsException here leaves only tile 1 filled.
            final Ricetta ricetta2 = ricette.get(1);
            LinearLayout layoutMenu2 = (LinearLayout) layoutRicetteCorrelate
                    .findViewById(R.id.layout_ricette_correlate_2);
            layoutMenu2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((RicetteActivityWithTabAction) getActivity()).ShowRecipe(
                            ricetta2.getKey(), 3);
                }
            });
            TextView nomeMenu2 = (TextView) layoutRicetteCorrelate
                    .findViewById(R.id.textview_ricette_correlate_2);
            nomeMenu2.setText(ricetta2.getTitle());
            final ImageView imageRic2 = (ImageView) layoutRicetteCorrelate
                    .findViewById(R.id.imageview_ricette_correlate_2);
            final ProgressBar progressImg2 = (ProgressBar) layoutRicetteCorrelate
                    .findViewById(R.id.progress_ricette_correlate_2);
            progressImg2.setVisibility(ProgressBar.VISIBLE);
            // Same sizing wait as tile 1, so tile 2's download starts on the first pre-draw pass
            // where both measured dimensions are positive.
            imageRic2.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {

                        @Override
                        public boolean onPreDraw() {
                            int imageViewWidth = imageRic2.getMeasuredWidth();
                            int imageViewHeight = imageRic2.getMeasuredHeight();
                            if(imageViewWidth > 0 && imageViewHeight > 0) {
                                DownloadAndSetImageAsynctask downloader =
                                        new DownloadAndSetImageAsynctask(imageRic2,
                                                progressImg2, ricetta2.getTileImage(),
                                                imageViewWidth,imageViewHeight);
                                downloader.execute();
                                imageDownloaders.add(downloader);
                                imageRic2.getViewTreeObserver().
                                        removeOnPreDrawListener(this);
                            }
                            return true;
                        }
                    });


            // Tile 3 uses index 2 and the _3 ids. It is reached only if the list has at least two
            // entries.
            final Ricetta ricetta3 = ricette.get(2);
            LinearLayout layoutMenu3 = (LinearLayout) layoutRicetteCorrelate
                    .findViewById(R.id.layout_ricette_correlate_3);
            layoutMenu3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((RicetteActivityWithTabAction) getActivity()).ShowRecipe(
                            ricetta3.getKey(), 3);
                }
            });
            TextView nomeMenu3 = (TextView) layoutRicetteCorrelate
                    .findViewById(R.id.textview_ricette_correlate_3);
            nomeMenu3.setText(ricetta3.getTitle());
            final ImageView imageRic3 = (ImageView) layoutRicetteCorrelate
                    .findViewById(R.id.imageview_ricette_correlate_3);
            final ProgressBar progressImg3 = (ProgressBar) layoutRicetteCorrelate
                    .findViewById(R.id.progress_ricette_correlate_3);
            progressImg3.setVisibility(ProgressBar.VISIBLE);
            // Tile 3's listener removes itself after one download, just like the others.
            imageRic3.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {

                        @Override
                        public boolean onPreDraw() {
                            int imageViewWidth = imageRic3.getMeasuredWidth();
                            int imageViewHeight = imageRic3.getMeasuredHeight();
                            if(imageViewWidth > 0 && imageViewHeight > 0) {
                                DownloadAndSetImageAsynctask downloader =
                                        new DownloadAndSetImageAsynctask(imageRic3,
                                                progressImg3, ricetta3.getTileImage(),
                                                imageViewWidth,imageViewHeight);
                                downloader.execute();
                                imageDownloaders.add(downloader);
                                imageRic3.getViewTreeObserver().
                                        removeOnPreDrawListener(this);
                            }
                            return true;
                        }
                    });


            // Tile 4 uses index 3 and the _4 ids. A three-entry list stops here, after tiles 1 to
            // 3 are filled.
            final Ricetta ricetta4 = ricette.get(3);
            LinearLayout layoutMenu4 = (LinearLayout) layoutRicetteCorrelate
                    .findViewById(R.id.layout_ricette_correlate_4);
            layoutMenu4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((RicetteActivityWithTabAction) getActivity()).ShowRecipe(
                            ricetta4.getKey(), 3);
                }
            });
            TextView nomeMenu4 = (TextView) layoutRicetteCorrelate
                    .findViewById(R.id.textview_ricette_correlate_4);
            nomeMenu4.setText(ricetta4.getTitle());
            final ImageView imageRic4 = (ImageView) layoutRicetteCorrelate
                    .findViewById(R.id.imageview_ricette_correlate_4);
            final ProgressBar progressImg4 = (ProgressBar) layoutRicetteCorrelate
                    .findViewById(R.id.progress_ricette_correlate_4);
            progressImg4.setVisibility(ProgressBar.VISIBLE);
            imageRic4.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {

                        @Override
                        public boolean onPreDraw() {
                            int imageViewWidth = imageRic4.getMeasuredWidth();
                            int imageViewHeight = imageRic4.getMeasuredHeight();
                            if(imageViewWidth > 0 && imageViewHeight > 0) {
                                DownloadAndSetImageAsynctask downloader =
                                        new DownloadAndSetImageAsynctask(imageRic4,
                                                progressImg4, ricetta4.getTileImage(),
                                                imageViewWidth,imageViewHeight);
                                downloader.execute();
                                imageDownloaders.add(downloader);
                                imageRic4.getViewTreeObserver().
                                        removeOnPreDrawListener(this);
                            }
                            return true;
                        }
                    });

            // Tile 5 uses index 4 and the _5 ids.
            final Ricetta ricetta5 = ricette.get(4);
            LinearLayout layoutMenu5 = (LinearLayout) layoutRicetteCorrelate
                    .findViewById(R.id.layout_ricette_correlate_5);
            layoutMenu5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((RicetteActivityWithTabAction) getActivity()).ShowRecipe(
                            ricetta5.getKey(), 3);
                }
            });
            TextView nomeMenu5 = (TextView) layoutRicetteCorrelate
                    .findViewById(R.id.textview_ricette_correlate_5);
            nomeMenu5.setText(ricetta5.getTitle());
            final ImageView imageRic5 = (ImageView) layoutRicetteCorrelate
                    .findViewById(R.id.imageview_ricette_correlate_5);
            final ProgressBar progressImg5 = (ProgressBar) layoutRicetteCorrelate
                    .findViewById(R.id.progress_ricette_correlate_5);
            progressImg5.setVisibility(ProgressBar.VISIBLE);
            imageRic5.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {

                        @Override
                        public boolean onPreDraw() {
                            int imageViewWidth = imageRic5.getMeasuredWidth();
                            int imageViewHeight = imageRic5.getMeasuredHeight();
                            if(imageViewWidth > 0 && imageViewHeight > 0) {
                                DownloadAndSetImageAsynctask downloader =
                                        new DownloadAndSetImageAsynctask(imageRic5,
                                                progressImg5, ricetta5.getTileImage(),
                                                imageViewWidth,imageViewHeight);
                                downloader.execute();
                                imageDownloaders.add(downloader);
                                imageRic5.getViewTreeObserver().
                                        removeOnPreDrawListener(this);
                            }
                            return true;
                        }
                    });

            // Tile 6 uses index 5, the last index read. Longer lists are cut off at six tiles.
            final Ricetta ricetta6 = ricette.get(5);
            LinearLayout layoutMenu6 = (LinearLayout) layoutRicetteCorrelate
                    .findViewById(R.id.layout_ricette_correlate_6);
            layoutMenu6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((RicetteActivityWithTabAction) getActivity()).ShowRecipe(
                            ricetta6.getKey(), 3);
                }
            });
            TextView nomeMenu6 = (TextView) layoutRicetteCorrelate
                    .findViewById(R.id.textview_ricette_correlate_6);
            nomeMenu6.setText(ricetta6.getTitle());
            final ImageView imageRic6 = (ImageView) layoutRicetteCorrelate
                    .findViewById(R.id.imageview_ricette_correlate_6);
            final ProgressBar progressImg6 = (ProgressBar) layoutRicetteCorrelate
                    .findViewById(R.id.progress_ricette_correlate_6);
            progressImg6.setVisibility(ProgressBar.VISIBLE);
            imageRic6.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {

                        @Override
                        public boolean onPreDraw() {
                            int imageViewWidth = imageRic6.getMeasuredWidth();
                            int imageViewHeight = imageRic6.getMeasuredHeight();
                            if(imageViewWidth > 0 && imageViewHeight > 0) {
                                DownloadAndSetImageAsynctask downloader =
                                        new DownloadAndSetImageAsynctask(imageRic6,
                                                progressImg6, ricetta6.getTileImage(),
                                                imageViewWidth,imageViewHeight);
                                downloader.execute();
                                imageDownloaders.add(downloader);
                                imageRic6.getViewTreeObserver().
                                        removeOnPreDrawListener(this);
                            }
                            return true;
                        }
                    });
        }
        catch (IndexOutOfBoundsException e) {
        }
        catch (NullPointerException e) {
        }

        // The layout is returned even when the catches stopped the filling partway, so unfilled
        // tiles show their layout defaults.
        return layoutRicetteCorrelate;
    }

    /**
     * Stores the reference as given. It must be called before onCreateView to have any effect. A
     * later call changes only views built afterwards, because existing tiles hold their own final
     * recipe references.
     */
    public void setRicette(List<Ricetta> s) {
        ricette = s;
    }

    /**
     * Cancels downloads only when the fragment itself is destroyed, not when its view is.
     */
    @Override
    public void onDestroy () {
        super.onDestroy();
        // Goes through every download ever started, including ones already finished. Calling
        // cancel on a finished AsyncTask does nothing and returns false.
        for (DownloadAndSetImageAsynctask asynctask : imageDownloaders) {
            // Passing true lets the task's running thread be interrupted as well as marking the
            // task cancelled.
            asynctask.cancel(true);
        }
    }

    /**
     * Hands every result to the host activity. A host that is not a MostraRicetta makes this cast
     * throw ClassCastException.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent i) {
        ( (MostraRicetta) getActivity()).activityResult(requestCode, resultCode, i);
    }
}
