/*
 * Shows one highlighted category as a tile. The Group handed in through setGroup fills a title, an
 * optional subtitle and a background image, and a tap opens RicettePerCategoria for that group's
 * key. The group survives recreation through the saved state. The image download waits until the
 * image view has a measured size and is cancelled when the fragment is destroyed. Results of the
 * opened activity come back here and are passed on to the hosting RicettePerCucinareMain.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import it.dortelor.ricettepercucinare.RicettePerCategoria;
import it.dortelor.ricettepercucinare.RicettePerCucinareMain;
import it.dortelor.ricettepercucinare.objects.Group;
import it.dortelor.ricettepercucinare.utils.DownloadAndSetImageAsynctask;

import zenrivan.ricetteitaliane.R;

public class FragmentCatInEvidenza extends Fragment {

	/**
	 * Set by setGroup or restored in onCreate, then read by onCreateView, the pre-draw listener
	 * and the click handler.
	 */
	private Group group;
	private ImageView imageView;
	/**
	 * Last measured size of the image view, rewritten on each pre-draw until the download starts;
	 * both stay zero until the first measurement.
	 */
	private int imageViewHeight = 0;
	private int imageViewWidth = 0;

	/**
	 * Stays null until a download has started, which is why onDestroy checks it before cancelling.
	 */
	private DownloadAndSetImageAsynctask downloader;

	public FragmentCatInEvidenza() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fragment that the system recreates gets its group back from the saved state
		if (savedInstanceState != null && group == null) {
			// The group == null test lets a group already set through setGroup win over the saved
			// one.
			group = (Group) savedInstanceState.getSerializable("group");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The group is stored as a Serializable, so a null group is saved and later restored as
		// null.
		outState.putSerializable("group", group);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Without a parent container no view is built and the fragment shows nothing.
		if (container == null) {
			return null;
		}

		FrameLayout rootView = (FrameLayout) inflater.inflate(
				R.layout.fragment_cat_in_evidenza, container, false);

		try {
			imageView = (ImageView) rootView
					.findViewById(R.id.img_cat_in_evidenza);
			final ProgressBar progressImg = (ProgressBar) rootView
					.findViewById(R.id.progress_cat_in_evidenza);
			ViewTreeObserver vto = imageView.getViewTreeObserver();
			// Start the download only once the image view has been measured
			vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

				@Override
				public boolean onPreDraw() {

					imageViewWidth = imageView.getMeasuredWidth();
					imageViewHeight = imageView.getMeasuredHeight();
					// Before layout the measured size is 0 x 0; while either side is zero or no
					// group is set, the listener stays registered and checks again on the next
					// frame.
					if (imageViewWidth > 0 && imageViewHeight > 0) {
						if (FragmentCatInEvidenza.this.group != null) {

							downloader = new DownloadAndSetImageAsynctask(
									imageView, progressImg,
									FragmentCatInEvidenza.this.group
											.getBackgroundImage(),
									imageViewWidth, imageViewHeight);
							downloader.execute();

							ViewTreeObserver obs = imageView.getViewTreeObserver();
							// Removing the listener limits this view to one download; without it
							// every later frame would start another task.
							obs.removeOnPreDrawListener(this);
						} 
					}
					// Returning true lets the current frame draw.
					return true;
				}
			});
			rootView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent openCategoria = new Intent(getActivity(),
							RicettePerCategoria.class);
					openCategoria.putExtra("id_categoria",
							FragmentCatInEvidenza.this.group.getKey());
					// Request code 10; the result arrives in onActivityResult below.
					startActivityForResult(openCategoria, 10);

				}

			});
			((TextView) rootView
					.findViewById(R.id.textview_cat_in_evidenza_nome))
					.setText(group.getTitle());
			// A description that is null or only whitespace hides the subtitle view instead of
			// leaving an empty line.
			if (group.getDescription() != null
					&& group.getDescription().trim().length() > 0)
				((TextView) rootView
						.findViewById(R.id.textview_cat_in_evidenza_sottotitolo))
						.setText(group.getDescription());
			else
				((TextView) rootView
						.findViewById(R.id.textview_cat_in_evidenza_sottotitolo))
						.setVisibility(View.GONE);
		} catch (NullPointerException e) {

		}

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Passing true also interrupts the task's thread if it is still running.
		if (downloader != null)
			downloader.cancel(true);
	}

	@Override
	public void onActivityResult(int req, int res, Intent data) {
		// Forward result to RicettePerCucinareMain
		((RicettePerCucinareMain) getActivity()).activityResult(req, res, data);
	}

	/**
	 * @param group
	 *            the group to set
	 */
	public void setGroup(Group group) {
		this.group = group;
	}

}
