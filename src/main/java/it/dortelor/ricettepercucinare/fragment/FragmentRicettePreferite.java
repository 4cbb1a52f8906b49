/*
 * Fills the favourite-recipes layout with recipes passed in through setRecipeList, which must be
 * called before the view is built. A tablet gets up to four slots and a phone up to two. Each
 * filled slot shows the recipe title, a tile image fetched by a background task once the image
 * view has a measured size, and a click handler that asks the host activity to open the recipe.
 * Started downloads are kept in a list so onDestroy can cancel them, and request code 1 results
 * are passed back to the host activity.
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
import it.dortelor.ricettepercucinare.RicettePerCucinareApplication;
import it.dortelor.ricettepercucinare.RicettePreferite;
import it.dortelor.ricettepercucinare.objects.Ricetta;
import it.dortelor.ricettepercucinare.utils.DownloadAndSetImageAsynctask;

import java.util.ArrayList;
import java.util.List;

import zenrivan.ricetteitaliane.R;

public class FragmentRicettePreferite extends Fragment {

	/**
	 * Set only through setRecipeList. If it is still null when the view is built, the first get
	 * throws NullPointerException, which the layout builders catch, so the inflated layout is
	 * returned unfilled.
	 */
	private List<Ricetta> ricette = null;
	/**
	 * Turned on only by setIsNewCat. When true, the first slot also shows its recipe's category
	 * title as a header.
	 */
	private boolean newCat = false;
	/**
	 * Each download started by a pre-draw listener is added here so onDestroy can cancel it.
	 * Entries are never removed, so the list only grows.
	 */
	private List<DownloadAndSetImageAsynctask> imageDownloaders = new ArrayList<DownloadAndSetImageAsynctask>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// With no parent container there is nowhere to show the fragment, so no view is built and
		// the recipe list is not read.
		if (container == null) {
			return null;
		}

		View view = inflater.inflate(R.layout.fragment_ricette_preferite, container, false);

		// The application decides the form factor: the tablet layout fills four slots and the
		// phone layout fills two.
		if (((RicettePerCucinareApplication) getActivity().getApplication()).isOnTablet()) {
			return getTabletLayout(view);

		} else {
			return getSmartphoneLayout(view);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Cancello i thread di download se ancora in esecuzione
		for (DownloadAndSetImageAsynctask downloadAndSetImageAsynctask : imageDownloaders) {
			// Passing true lets a task that is already running be interrupted, not just one that
			// is still waiting to start.
			downloadAndSetImageAsynctask.cancel(true);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Request code 1 is the one showRecipe uses when it opens a recipe, so that result
			// goes to the favourites activity. The cast assumes that activity is the host.
			case 1: {
				((RicettePreferite) getActivity()).activityResult(requestCode, resultCode, data);
				break;
			}
			default: {
				// Any other request code gets the default fragment handling.
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	/**
	 * Fills slots 1 to 4 from list positions 0 to 3. A short list stops the filling at the first
	 * missing index. For example, with two recipes, get(2) throws IndexOutOfBoundsException, slots
	 * 1 and 2 stay filled and the view is returned as it is. A null entry leaves its slot
	 * untouched.
	 */
	private View getTabletLayout(View view) {

		try {
			final Ricetta ricetta1 = ricette.get(0);
			if (ricetta1 != null) {
				if (newCat) {
					TextView titCat1 = (TextView) view.findViewById(R.id.textview_ricetta_preferita_nome_categoria_1);
					titCat1.setText(ricetta1.getGroup().getTitle());
					titCat1.setVisibility(View.VISIBLE);
				}

				((TextView) view.findViewById(R.id.textview_ricetta_preferita_1)).setText(ricetta1.getTitle());
				final ImageView img1 = (ImageView) view.findViewById(R.id.imageview_ricetta_preferita_1);
				final ProgressBar progressImg1 = (ProgressBar) view.findViewById(R.id.progress_ricetta_preferita_1);
                progressImg1.setVisibility(View.VISIBLE);

				// The image size is unknown until layout, so the download waits for a pre-draw
				// pass in which both measured sides are greater than zero.
				img1.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

					@Override
					public boolean onPreDraw() {
						int imageHeight = img1.getMeasuredWidth();
						int imageWidth = img1.getMeasuredHeight();

						if (imageHeight > 0 && imageWidth > 0) { // Scarico l'immagine solo quando le dimensioni sono note

                            DownloadAndSetImageAsynctask downloader = new DownloadAndSetImageAsynctask(img1,
                                    progressImg1, ricetta1.getTileImage(), imageHeight, imageWidth);

                            downloader.execute();

                            imageDownloaders.add(downloader);

							// Removing the listener once the download has started stops later
							// frames from starting another download for the same image.
							img1.getViewTreeObserver().removeOnPreDrawListener(this);
						}

						// Returning true lets the current frame draw whether or not the download
						// has started.
						return true;
					}
				});

				// Imposto l'onclick per visualizzare la ricetta
				LinearLayout layoutRicettaPreferita = (LinearLayout) view.findViewById(R.id.layout_ricetta_preferita_1);
				layoutRicettaPreferita.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The recipe is opened through the host activity with request code 1, and
						// onActivityResult routes that result back.
						showRecipe(ricetta1.getKey());
					}
				});
			}

			final Ricetta ricetta2 = ricette.get(1);
			if (ricetta2 != null) {

				((TextView) view.findViewById(R.id.textview_ricetta_preferita_2)).setText(ricetta2.getTitle());
				final ImageView img2 = (ImageView) view.findViewById(R.id.imageview_ricetta_preferita_2);
				final ProgressBar progressImg2 = (ProgressBar) view.findViewById(R.id.progress_ricetta_preferita_2);
                progressImg2.setVisibility(View.VISIBLE);

				img2.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

					@Override
					public boolean onPreDraw() {
						int imageHeight = img2.getMeasuredWidth();
						int imageWidth = img2.getMeasuredHeight();

						if (imageHeight > 0 && imageWidth > 0) { // Scarico l'immagine solo quando le dimensioni sono note

                            DownloadAndSetImageAsynctask downloader = new DownloadAndSetImageAsynctask(img2,
                                    progressImg2, ricetta2.getTileImage(), imageHeight, imageWidth);

                            downloader.execute();

                            imageDownloaders.add(downloader);

							img2.getViewTreeObserver().removeOnPreDrawListener(this);
						}

						return true;
					}
				});

				// Imposto l'onclick per visualizzare la ricetta
				LinearLayout layoutRicettaPreferita = (LinearLayout) view.findViewById(R.id.layout_ricetta_preferita_2);
				layoutRicettaPreferita.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showRecipe(ricetta2.getKey());
					}
				});
			}

			final Ricetta ricetta3 = ricette.get(2);
			if (ricetta3 != null) {
				// Slot 3 begins the second pair on the tablet, so it gets a second header only
				// when its category title differs from slot 1's, ignoring case. For example,
				// groups titled "Desserts" and "desserts" count as the same category and share one
				// header. If slot 1 is null, no second header is shown.
				if (ricetta1 != null && !ricetta1.getGroup().getTitle().equalsIgnoreCase(ricetta3.getGroup().getTitle())) {
					TextView titCat2 = (TextView) view.findViewById(R.id.textview_ricetta_preferita_nome_categoria_2);
					titCat2.setText(ricetta3.getGroup().getTitle());
					titCat2.setVisibility(View.VISIBLE);
				}

				((TextView) view.findViewById(R.id.textview_ricetta_preferita_3)).setText(ricetta3.getTitle());
				final ImageView img3 = (ImageView) view.findViewById(R.id.imageview_ricetta_preferita_3);
				final ProgressBar progressImg3 = (ProgressBar) view.findViewById(R.id.progress_ricetta_preferita_3);
                progressImg3.setVisibility(View.VISIBLE);

				img3.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

					@Override
					public boolean onPreDraw() {
						int imageHeight = img3.getMeasuredWidth();
						int imageWidth = img3.getMeasuredHeight();

						if (imageHeight > 0 && imageWidth > 0) { // Scarico l'immagine solo quando le dimensioni sono note

                            DownloadAndSetImageAsynctask downloader = new DownloadAndSetImageAsynctask(img3,
                                    progressImg3, ricetta3.getTileImage(), imageHeight, imageWidth);

                            downloader.execute();

                            imageDownloaders.add(downloader);

							img3.getViewTreeObserver().removeOnPreDrawListener(this);
						}

						return true;
					}
				});

				// Imposto l'onclick per visualizzare la ricetta
				LinearLayout layoutRicettaPreferita = (LinearLayout) view.findViewById(R.id.layout_ricetta_preferita_3);
				layoutRicettaPreferita.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showRecipe(ricetta3.getKey());
					}
				});
			}

			final Ricetta ricetta4 = ricette.get(3);
			if (ricetta4 != null) {

				((TextView) view.findViewById(R.id.textview_ricetta_preferita_4)).setText(ricetta4.getTitle());
				final ImageView img4 = (ImageView) view.findViewById(R.id.imageview_ricetta_preferita_4);
				final ProgressBar progressImg4 = (ProgressBar) view.findViewById(R.id.progress_ricetta_preferita_4);
                progressImg4.setVisibility(View.VISIBLE);

				img4.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

					@Override
					public boolean onPreDraw() {
						int imageHeight = img4.getMeasuredWidth();
						int imageWidth = img4.getMeasuredHeight();

						if (imageHeight > 0 && imageWidth > 0) { // Scarico l'immagine solo quando le dimensioni sono note

                            DownloadAndSetImageAsynctask downloader = new DownloadAndSetImageAsynctask(img4,
                                    progressImg4, ricetta4.getTileImage(), imageHeight, imageWidth);

                            downloader.execute();

                            imageDownloaders.add(downloader);

							img4.getViewTreeObserver().removeOnPreDrawListener(this);
						}

						return true;
					}
				});

				// Imposto l'onclick per visualizzare la ricetta
				LinearLayout layoutRicettaPreferita = (LinearLayout) view.findViewById(R.id.layout_ricetta_preferita_4);
				layoutRicettaPreferita.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showRecipe(ricetta4.getKey());
					}
				});
			}

			// Reached only when all four list positions exist.
			return view;
		} catch (IndexOutOfBoundsException e) {
			return view;
		} catch (NullPointerException e) {
			// This also covers a null recipe list and a null group or group title met during a
			// header step. Whatever was filled before the failure stays in the view.
			return view;
		}
	}

	/**
	 * Fills slots the same way as the tablet version, but only from positions 0 and 1. Any recipes
	 * after the second are ignored.
	 */
	private View getSmartphoneLayout(View view) {

		try {
			final Ricetta ricetta1 = ricette.get(0);
			if (ricetta1 != null) {

				if (newCat) {
					TextView titCat1 = (TextView) view.findViewById(R.id.textview_ricetta_preferita_nome_categoria_1);
					titCat1.setText(ricetta1.getGroup().getTitle());
					titCat1.setVisibility(View.VISIBLE);
				}

				((TextView) view.findViewById(R.id.textview_ricetta_preferita_1)).setText(ricetta1.getTitle());
				final ImageView img1 = (ImageView) view.findViewById(R.id.imageview_ricetta_preferita_1);
				final ProgressBar progressImg1 = (ProgressBar) view.findViewById(R.id.progress_ricetta_preferita_1);
                progressImg1.setVisibility(View.VISIBLE);

				img1.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

					@Override
					public boolean onPreDraw() {
						int imageHeight = img1.getMeasuredWidth();
						int imageWidth = img1.getMeasuredHeight();

						if (imageHeight > 0 && imageWidth > 0) { // Scarico l'immagine solo quando le dimensioni sono note

                            DownloadAndSetImageAsynctask downloader = new DownloadAndSetImageAsynctask(img1,
									progressImg1, ricetta1.getTileImage(), imageHeight, imageWidth);

                            downloader.execute();
                            imageDownloaders.add(downloader);

							img1.getViewTreeObserver().removeOnPreDrawListener(this);
						}

						return true;
					}
				});

				// Imposto l'onclick per visualizzare la ricetta
				LinearLayout layoutRicettaPreferita = (LinearLayout) view.findViewById(R.id.layout_ricetta_preferita_1);
				layoutRicettaPreferita.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showRecipe(ricetta1.getKey());
					}
				});
			}

			final Ricetta ricetta2 = ricette.get(1);
			if (ricetta2 != null) {

				// On the phone the second slot already starts a new pair, so it gets the second
				// header when its category title differs from the first slot's, ignoring case.
				if (ricetta1 != null && !ricetta1.getGroup().getTitle().equalsIgnoreCase(ricetta2.getGroup().getTitle())) {
					TextView titCat2 = (TextView) view.findViewById(R.id.textview_ricetta_preferita_nome_categoria_2);
					titCat2.setText(ricetta2.getGroup().getTitle());
					titCat2.setVisibility(View.VISIBLE);
				}

				((TextView) view.findViewById(R.id.textview_ricetta_preferita_2)).setText(ricetta2.getTitle());
				final ImageView img2 = (ImageView) view.findViewById(R.id.imageview_ricetta_preferita_2);
				final ProgressBar progressImg2 = (ProgressBar) view.findViewById(R.id.progress_ricetta_preferita_2);
                progressImg2.setVisibility(View.VISIBLE);

				img2.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

					@Override
					public boolean onPreDraw() {
						int imageHeight = img2.getMeasuredWidth();
						int imageWidth = img2.getMeasuredHeight();

						if (imageHeight > 0 && imageWidth > 0) { // Scarico l'immagine solo quando le dimensioni sono note

                            DownloadAndSetImageAsynctask downloader = new DownloadAndSetImageAsynctask(img2,
									progressImg2, ricetta2.getTileImage(), imageHeight, imageWidth);

                            downloader.execute();
                            imageDownloaders.add(downloader);

							img2.getViewTreeObserver().removeOnPreDrawListener(this);
						}

						return true;
					}
				});

				// Imposto l'onclick per visualizzare la ricetta
				LinearLayout layoutRicettaPreferita = (LinearLayout) view.findViewById(R.id.layout_ricetta_preferita_2);
				layoutRicettaPreferita.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showRecipe(ricetta2.getKey());
					}
				});
			}

			return view;
		} catch (IndexOutOfBoundsException e) {
			return view;
		} catch (NullPointerException e) {
			return view;
		}
	}

	/**
	 * The cast assumes the host activity is a RicetteActivityWithTabAction. The value 1 is the
	 * request code that onActivityResult forwards to the favourites activity.
	 */
	private void showRecipe(String id_recipe) {
		((RicetteActivityWithTabAction) getActivity()).ShowRecipe(id_recipe, 1);
	}

	/**
	 * Must be called before onCreateView, because the list is read only while the view is built. A
	 * later call does not refresh a view that is already shown.
	 */
	public void setRecipeList(List<Ricetta> ricette) {
		this.ricette = ricette;
	}

	/**
	 * Nothing in this class turns the header off again once it is on.
	 */
	public void setIsNewCat() {
		newCat = true;
	}
}
