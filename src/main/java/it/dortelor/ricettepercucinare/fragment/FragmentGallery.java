/*
 * Shows one gallery photo at the size of its ImageView. setFoto must supply the photo before the
 * view gets its first non-zero size. A pre-draw listener waits until the view has real dimensions,
 * picks an image URL by device type and starts a download task that fills the image and uses the
 * progress bar. onDestroy cancels that task.
 */
package it.dortelor.ricettepercucinare.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;

import it.dortelor.ricettepercucinare.RicettePerCucinareApplication;
import it.dortelor.ricettepercucinare.objects.Gallery;
import it.dortelor.ricettepercucinare.utils.DownloadAndSetImageAsynctask;

import zenrivan.ricetteitaliane.R;

public class FragmentGallery extends Fragment {
	
	private Gallery foto;
	/**
	 * Holds the only task started, so onDestroy can cancel it. It stays null if no size was ever
	 * reached or no URL was found.
	 */
	private DownloadAndSetImageAsynctask downloader = null;
	
	public FragmentGallery() { }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = null;
		
		if(container != null) {
		
			v = inflater.inflate(R.layout.fragment_gallery, container, false);
			
			try {
				
	    		final ProgressBar progressCaricamento = (ProgressBar) v.findViewById(R.id.progressbar_gallery_caricamento_foto);

	    		final ImageView fotoGallery = (ImageView) v.findViewById(R.id.imageview_gallery_foto);
	    		
			    // The view has zero size before layout, so the download is put off until the first
			    // draw with real dimensions.
			    fotoGallery.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			    	
			        @Override
			        public boolean onPreDraw() {
			        	
			        	int width = fotoGallery.getWidth();
			        	int height = fotoGallery.getHeight();
			        	
			        	// A zero width or height keeps the listener registered so it tries again
			        	// on the next pre-draw.
			        	if(width > 0 && height > 0) {
			        		
			        		RicettePerCucinareApplication  application = (RicettePerCucinareApplication) FragmentGallery.this.getActivity().getApplication();
			        		
				        	String guid_large = null;
							// Tablets prefer the large image and fall back to medium. Phones
							// always use medium.
							if(application.isOnTablet()) {
								if(foto.getGuid_large() != null)
									guid_large = foto.getGuid_large();
								else
									guid_large = foto.getGuid_medium();
							} else
								guid_large = foto.getGuid_medium();
				        	
				        	// If no URL is available, no download starts and the progress bar is
				        	// left as inflated.
				        	if(guid_large != null) {
					        	downloader = new DownloadAndSetImageAsynctask(fotoGallery, progressCaricamento, guid_large, width, height);
					        	downloader.execute();
				        	}
						    
				        	// Removing the listener here limits the fragment to one download per
				        	// view.
				        	fotoGallery.getViewTreeObserver().removeOnPreDrawListener(this);
			        	}
			            
			        	// Returning true lets the current draw go ahead.
			        	return true;
			        }
			    });
			} catch(NullPointerException e) {}
		}
		
		return v;
	}
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		if(downloader != null)
			downloader.cancel(true);
	}
	
	public void setFoto(Gallery f) {
		this.foto = f;
	}
}
