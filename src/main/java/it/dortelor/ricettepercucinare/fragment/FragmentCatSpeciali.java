/*
 * Shows the special categories as a grid of up to six tiles, or eight when the application reports
 * a tablet. The tiles are filled in list order from the list passed to setCategorieSpeciali, which
 * must happen before the view is created. Each tile gets the category title, a click handler that
 * hands the Group to the hosting SpecialiActivity, and a pre-draw listener. That listener starts
 * an image download once the tile's image view has a measured size. Every started download is
 * collected in imageDownloaders so onDestroy can cancel them all, and activity results are
 * forwarded to SpecialiActivity.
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

import it.dortelor.ricettepercucinare.RicettePerCucinareApplication;
import it.dortelor.ricettepercucinare.SpecialiActivity;
import it.dortelor.ricettepercucinare.objects.Group;
import it.dortelor.ricettepercucinare.utils.DownloadAndSetImageAsynctask;

import java.util.ArrayList;
import java.util.List;

import zenrivan.ricetteitaliane.R;

public class FragmentCatSpeciali extends Fragment {

	/**
	 * Held by reference as passed in; the entry at index i fills slot i+1 of the layout.
	 */
	private List<Group> categorieSpeciali;

	/**
	 * Only tasks that have actually started are added, from the pre-draw listeners; a tile whose
	 * image view never gets a positive size adds nothing.
	 */
	private List<DownloadAndSetImageAsynctask> imageDownloaders = new ArrayList<DownloadAndSetImageAsynctask>();

	public FragmentCatSpeciali() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Without a parent container no view is built and no listener or download is set up.
		if (container == null) {
			return null;
		}

		LinearLayout rootView = (LinearLayout) inflater.inflate(
				R.layout.fragment_cat_speciali, container, false);
		// Slots beyond the available categories stay hidden
		try {
			// Each slot begins with get, so when the list runs out the exception fires before that
			// slot is made visible and no slot is left half wired. With four categories, get(4)
			// throws, slots 1 to 4 are shown, and slots 5 onward keep the visibility from the
			// layout. An empty list shows no tile.
			final Group categoria1 = categorieSpeciali.get(0);
			FrameLayout layoutCat1 = (FrameLayout) rootView
					.findViewById(R.id.layout_img_cat_speciale_1);
			// Only slots reached by this code are shown; the others keep their layout visibility.
			layoutCat1.setVisibility(View.VISIBLE);
			layoutCat1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The listener captures the final categoria1, so the tile opens the group it
					// was built with even if a different list is set later.
					sendActivityCommandToOpenCategory(categoria1);

				}
			});
			((TextView) rootView
					.findViewById(R.id.textview_img_cat_speciale_1))
					.setText(categoria1.getTitle());
			final ProgressBar pb1 = (ProgressBar) rootView
					.findViewById(R.id.progressbar_img_cat_speciale_1);
			final ImageView img1 = (ImageView) rootView
					.findViewById(R.id.imageview_img_cat_speciale_1);
			// Measured sizes are zero before layout, so the download waits for a pre-draw in which
			// the image view has a positive width and height, and the task receives that size.
			ViewTreeObserver vto = img1.getViewTreeObserver();
			vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

				@Override
				public boolean onPreDraw() {

					int imageviewWidth = img1.getMeasuredWidth();
					int imageviewHeight = img1.getMeasuredHeight();
					// While either side is zero the listener stays registered and retries on the
					// next frame.
					if (imageviewWidth > 0 && imageviewHeight > 0) {
						DownloadAndSetImageAsynctask downloader = new DownloadAndSetImageAsynctask(
								img1, pb1, categoria1.getGroupImage(), imageviewWidth,
								imageviewHeight);
						downloader.execute();
						// Recorded so onDestroy can cancel it if the fragment goes away first.
						imageDownloaders.add(downloader);

						ViewTreeObserver obs = img1.getViewTreeObserver();
						// Removing the listener keeps each tile to one download; otherwise every
						// later frame would start another task and add it to the list.
						obs.removeOnPreDrawListener(this);
					}
					// Returning true lets the frame draw normally.
					return true;
				}
			});

			// Slot 2 repeats slot 1's steps with index 1; a list holding one category stops here.
			final Group categoria2 = categorieSpeciali.get(1);
			FrameLayout layoutCat2 = (FrameLayout) rootView
					.findViewById(R.id.layout_img_cat_speciale_2);
			layoutCat2.setVisibility(View.VISIBLE);
			layoutCat2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					sendActivityCommandToOpenCategory(categoria2);

				}
			});
			((TextView) rootView
					.findViewById(R.id.textview_img_cat_speciale_2))
					.setText(categoria2.getTitle());
			final ProgressBar pb2 = (ProgressBar) rootView
					.findViewById(R.id.progressbar_img_cat_speciale_2);
			final ImageView img2 = (ImageView) rootView
					.findViewById(R.id.imageview_img_cat_speciale_2);
			ViewTreeObserver vto2 = img2.getViewTreeObserver();
			vto2.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

				@Override
				public boolean onPreDraw() {

					int imageviewWidth = img2.getMeasuredWidth();
					int imageviewHeight = img2.getMeasuredHeight();
					if (imageviewWidth > 0 && imageviewHeight > 0) {
						DownloadAndSetImageAsynctask downloader2 = new DownloadAndSetImageAsynctask(
								img2, pb2, categoria2.getGroupImage(), imageviewWidth,
								imageviewHeight);
						downloader2.execute();
						imageDownloaders.add(downloader2);

						ViewTreeObserver obs = img2.getViewTreeObserver();
						obs.removeOnPreDrawListener(this);
					}
					return true;
				}
			});

			// Slot 3 uses index 2, with the same steps as slot 1.
			final Group categoria3 = categorieSpeciali.get(2);
			FrameLayout layoutCat3 = (FrameLayout) rootView
					.findViewById(R.id.layout_img_cat_speciale_3);
			layoutCat3.setVisibility(View.VISIBLE);
			layoutCat3.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					sendActivityCommandToOpenCategory(categoria3);

				}
			});
			((TextView) rootView
					.findViewById(R.id.textview_img_cat_speciale_3))
					.setText(categoria3.getTitle());
			final ProgressBar pb3 = (ProgressBar) rootView
					.findViewById(R.id.progressbar_img_cat_speciale_3);
			final ImageView img3 = (ImageView) rootView
					.findViewById(R.id.imageview_img_cat_speciale_3);
			ViewTreeObserver vto3 = img3.getViewTreeObserver();
			vto3.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

				@Override
				public boolean onPreDraw() {

					int imageviewWidth = img3.getMeasuredWidth();
					int imageviewHeight = img3.getMeasuredHeight();
					if (imageviewWidth > 0 && imageviewHeight > 0) {
						DownloadAndSetImageAsynctask downloader3 = new DownloadAndSetImageAsynctask(
								img3, pb3, categoria3.getGroupImage(), imageviewWidth,
								imageviewHeight);
						downloader3.execute();
						imageDownloaders.add(downloader3);

						ViewTreeObserver obs = img3.getViewTreeObserver();
						obs.removeOnPreDrawListener(this);
					}
					return true;
				}
			});

			// Slot 4 uses index 3, with the same steps as slot 1.
			final Group categoria4 = categorieSpeciali.get(3);
			FrameLayout layoutCat4 = (FrameLayout) rootView
					.findViewById(R.id.layout_img_cat_speciale_4);
			layoutCat4.setVisibility(View.VISIBLE);
			layoutCat4.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					sendActivityCommandToOpenCategory(categoria4);

				}
			});
			((TextView) rootView
					.findViewById(R.id.textview_img_cat_speciale_4))
					.setText(categoria4.getTitle());
			final ProgressBar pb4 = (ProgressBar) rootView
					.findViewById(R.id.progressbar_img_cat_speciale_4);
			final ImageView img4 = (ImageView) rootView
					.findViewById(R.id.imageview_img_cat_speciale_4);
			ViewTreeObserver vto4 = img4.getViewTreeObserver();
			vto4.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

				@Override
				public boolean onPreDraw() {

					int imageviewWidth = img4.getMeasuredWidth();
					int imageviewHeight = img4.getMeasuredHeight();
					if (imageviewWidth > 0 && imageviewHeight > 0) {
						DownloadAndSetImageAsynctask downloader4 = new DownloadAndSetImageAsynctask(
								img4, pb4, categoria4.getGroupImage(), imageviewWidth,
								imageviewHeight);
						downloader4.execute();
						imageDownloaders.add(downloader4);

						ViewTreeObserver obs = img4.getViewTreeObserver();
						obs.removeOnPreDrawListener(this);
					}
					return true;
				}
			});

			// Slot 5 uses index 4, with the same steps as slot 1.
			final Group categoria5 = categorieSpeciali.get(4);
			FrameLayout layoutCat5 = (FrameLayout) rootView
					.findViewById(R.id.layout_img_cat_speciale_5);
			layoutCat5.setVisibility(View.VISIBLE);
			layoutCat5.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					sendActivityCommandToOpenCategory(categoria5);

				}
			});
			((TextView) rootView
					.findViewById(R.id.textview_img_cat_speciale_5))
					.setText(categoria5.getTitle());
			final ProgressBar pb5 = (ProgressBar) rootView
					.findViewById(R.id.progressbar_img_cat_speciale_5);
			final ImageView img5 = (ImageView) rootView
					.findViewById(R.id.imageview_img_cat_speciale_5);
			ViewTreeObserver vto5 = img5.getViewTreeObserver();
			vto5.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

				@Override
				public boolean onPreDraw() {

					int imageviewWidth = img5.getMeasuredWidth();
					int imageviewHeight = img5.getMeasuredHeight();
					if (imageviewWidth > 0 && imageviewHeight > 0) {
						DownloadAndSetImageAsynctask downloader5 = new DownloadAndSetImageAsynctask(
								img5, pb5, categoria5.getGroupImage(), imageviewWidth,
								imageviewHeight);
						downloader5.execute();
						imageDownloaders.add(downloader5);

						ViewTreeObserver obs = img5.getViewTreeObserver();
						obs.removeOnPreDrawListener(this);
					}
					return true;
				}
			});

			// Slot 6 uses index 5; on a phone this is the last slot filled, so a list of ten
			// categories shows only the first six.
			final Group categoria6 = categorieSpeciali.get(5);
			FrameLayout layoutCat6 = (FrameLayout) rootView
					.findViewById(R.id.layout_img_cat_speciale_6);
			layoutCat6.setVisibility(View.VISIBLE);
			layoutCat6.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					sendActivityCommandToOpenCategory(categoria6);

				}
			});
			((TextView) rootView
					.findViewById(R.id.textview_img_cat_speciale_6))
					.setText(categoria6.getTitle());
			final ProgressBar pb6 = (ProgressBar) rootView
					.findViewById(R.id.progressbar_img_cat_speciale_6);
			final ImageView img6 = (ImageView) rootView
					.findViewById(R.id.imageview_img_cat_speciale_6);
			ViewTreeObserver vto6 = img6.getViewTreeObserver();
			vto6.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

				@Override
				public boolean onPreDraw() {

					int imageviewWidth = img6.getMeasuredWidth();
					int imageviewHeight = img6.getMeasuredHeight();
					if (imageviewWidth > 0 && imageviewHeight > 0) {
						DownloadAndSetImageAsynctask downloader6 = new DownloadAndSetImageAsynctask(
								img6, pb6, categoria6.getGroupImage(), imageviewWidth,
								imageviewHeight);
						downloader6.execute();
						imageDownloaders.add(downloader6);

						ViewTreeObserver obs = img6.getViewTreeObserver();
						obs.removeOnPreDrawListener(this);
					}
					return true;
				}
			});

			// Slots 7 and 8 are filled only on a tablet; on a phone the code never reads past
			// index 5.
			if (((RicettePerCucinareApplication) getActivity()
					.getApplication()).isOnTablet()) {

				// Slot 7 uses index 6. With seven categories on a tablet, get(7) below throws and
				// slot 8 stays as laid out.
				final Group categoria7 = categorieSpeciali.get(6);
				FrameLayout layoutCat7 = (FrameLayout) rootView
						.findViewById(R.id.layout_img_cat_speciale_7);
				layoutCat7.setVisibility(View.VISIBLE);
				layoutCat7.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						sendActivityCommandToOpenCategory(categoria7);

					}
				});
				((TextView) rootView
						.findViewById(R.id.textview_img_cat_speciale_7))
						.setText(categoria7.getTitle());
				final ProgressBar pb7 = (ProgressBar) rootView
						.findViewById(R.id.progressbar_img_cat_speciale_7);
				final ImageView img7 = (ImageView) rootView
						.findViewById(R.id.imageview_img_cat_speciale_7);
				ViewTreeObserver vto7 = img7.getViewTreeObserver();
				vto7.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

					@Override
					public boolean onPreDraw() {

						int imageviewWidth = img7.getMeasuredWidth();
						int imageviewHeight = img7.getMeasuredHeight();
						if (imageviewWidth > 0 && imageviewHeight > 0) {
							DownloadAndSetImageAsynctask downloader7 = new DownloadAndSetImageAsynctask(
									img7, pb7, categoria7.getGroupImage(), imageviewWidth,
									imageviewHeight);
							downloader7.execute();
							imageDownloaders.add(downloader7);

							ViewTreeObserver obs = img7.getViewTreeObserver();
							obs.removeOnPreDrawListener(this);
						}
						return true;
					}
				});

				// Slot 8 is the last slot and uses index 7; entries past index 7 are never shown
				// on any device.
				final Group categoria8 = categorieSpeciali.get(7);
				FrameLayout layoutCat8 = (FrameLayout) rootView
						.findViewById(R.id.layout_img_cat_speciale_8);
				layoutCat8.setVisibility(View.VISIBLE);
				layoutCat8.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						sendActivityCommandToOpenCategory(categoria8);

					}
				});
				((TextView) rootView
						.findViewById(R.id.textview_img_cat_speciale_8))
						.setText(categoria8.getTitle());
				final ProgressBar pb8 = (ProgressBar) rootView
						.findViewById(R.id.progressbar_img_cat_speciale_8);
				final ImageView img8 = (ImageView) rootView
						.findViewById(R.id.imageview_img_cat_speciale_8);
				ViewTreeObserver vto8 = img8.getViewTreeObserver();
				vto8.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

					@Override
					public boolean onPreDraw() {

						int imageviewWidth = img8.getMeasuredWidth();
						int imageviewHeight = img8.getMeasuredHeight();
						if (imageviewWidth > 0 && imageviewHeight > 0) {
							DownloadAndSetImageAsynctask downloader8 = new DownloadAndSetImageAsynctask(
									img8, pb8, categoria8.getGroupImage(), imageviewWidth,
									imageviewHeight);
							downloader8.execute();
							imageDownloaders.add(downloader8);

							ViewTreeObserver obs = img8.getViewTreeObserver();
							obs.removeOnPreDrawListener(this);
						}
						return true;
					}
				});

			}
		} catch (IndexOutOfBoundsException e) {

		}
		// Returned whether or not the list filled every slot, since the exception only ends the
		// filling early.
		return rootView;
	}

	/**
	 * The host must be a SpecialiActivity. The category is stored on it before
	 * openCategoriaSpeciale is called, and that call takes no argument.
	 */
	private void sendActivityCommandToOpenCategory(Group cat) {
		SpecialiActivity act = (SpecialiActivity) getActivity();
		act.setCategoriaDaAprire(cat);
		act.openCategoriaSpeciale();

	}

	/**
	 * Must be called before onCreateView, which reads the list. The list is kept, not copied, so
	 * changes made to it afterwards show up in views built later.
	 */
	public void setCategorieSpeciali(List<Group> cat) {
		categorieSpeciali = cat;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Each task that was started is cancelled with interruption. Tasks that have already
		// finished are still in the list, and cancelling them has no effect.
		for (DownloadAndSetImageAsynctask idl : imageDownloaders)
			idl.cancel(true);
	}

	/**
	 * The cast means a host activity other than SpecialiActivity throws ClassCastException here.
	 */
	@Override
	public void onActivityResult(int req, int res, Intent data) {
		// Forward result to SpecialiActivity
		((SpecialiActivity) getActivity()).activityResult(req, res, data);
	}
}
