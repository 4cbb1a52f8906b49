/*
 * Shows up to two search-result recipes in fixed slots. Each slot gets a tile image downloaded at
 * the image view's measured size, a title, and a click that opens the recipe through the host
 * activity with request code 5. onActivityResult sends that code back to the Ricerca activity.
 * Every download task started is recorded so onDestroy can cancel it.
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

import it.dortelor.ricettepercucinare.Ricerca;
import it.dortelor.ricettepercucinare.RicetteActivityWithTabAction;
import it.dortelor.ricettepercucinare.objects.Ricetta;
import it.dortelor.ricettepercucinare.utils.DownloadAndSetImageAsynctask;

import java.util.ArrayList;
import java.util.List;

import zenrivan.ricetteitaliane.R;

public class FragmentRicerca extends Fragment {
	
	private List<Ricetta> ricette;
	private List<DownloadAndSetImageAsynctask> imageDownloaders;
	
	/**
	 * Both lists start empty. Without setRecipes, get(0) throws IndexOutOfBoundsException, which
	 * is swallowed, so the layout shows no recipes, and onDestroy loops over nothing.
	 */
	public FragmentRicerca() {
		ricette = new ArrayList<Ricetta>();
		imageDownloaders = new ArrayList<DownloadAndSetImageAsynctask>();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = null;
		if(container != null) {
			
			view = (LinearLayout) inflater.inflate(R.layout.fragment_ricette_ricerca, container, false);
			
			try {
	    		
				// With a single recipe, get(1) throws IndexOutOfBoundsException and slot 2 stays
				// as inflated. A null list from setRecipes throws NullPointerException, which the
				// outer catch swallows.
				try {
				
					final Ricetta ricetta1 = ricette.get(0);
					if(ricetta1 != null) {
						
	    	    		final ImageView img_ricetta1 = (ImageView) view.findViewById(R.id.imageview_ricerca_1);
	    	    		final ProgressBar progressbar_img1 = (ProgressBar) view.findViewById(R.id.progressbar_ricerca_1);
	    	    		// The bar is made visible before the download and passed to the task.
	    	    		progressbar_img1.setVisibility(View.VISIBLE);
	    	    		
	    	    		img_ricetta1.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
						    
	    	    			@Override
					        public boolean onPreDraw() {
					        	
					        	int width = img_ricetta1.getMeasuredWidth();
					        	int height = img_ricetta1.getMeasuredHeight();
					            
					        	// Until layout gives a non-zero measured size the listener stays
					        	// and tries again on the next pre-draw.
					        	if(width > 0 && height > 0) {
					        		
					        		DownloadAndSetImageAsynctask downloader = new DownloadAndSetImageAsynctask(img_ricetta1, progressbar_img1, ricetta1.getTileImage(), width, height);
					        		downloader.execute();
					        		
					        		// Recorded so onDestroy can cancel it even if the view is
					        		// gone.
					        		imageDownloaders.add(downloader);
					        		
					        		// Removing the listener limits each slot to one download.
					        		img_ricetta1.getViewTreeObserver().removeOnPreDrawListener(this);
					        	}
					            
					        	return true;
					        }
					    });
					    
						TextView titolo1 = (TextView) view.findViewById(R.id.textview_ricerca_1);
						titolo1.setText(ricetta1.getTitle());
						
						LinearLayout btn1 = (LinearLayout) view.findViewById(R.id.btn_ricerca_ricetta_1);
						btn1.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								openRecipe(ricetta1.getKey());
							}
						});
					}
					
					// Same steps as slot 1, using the second set of view ids.
					final Ricetta ricetta2 = ricette.get(1);
					if(ricetta2 != null) {
						
	    	    		final ImageView img_ricetta2 = (ImageView) view.findViewById(R.id.imageview_ricerca_2);
	    	    		final ProgressBar progressbar_img2 = (ProgressBar) view.findViewById(R.id.progressbar_ricerca_2);
	    	    		progressbar_img2.setVisibility(View.VISIBLE);
	    	    		
	    	    		img_ricetta2.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
						    
	    	    			@Override
					        public boolean onPreDraw() {
					        	
					        	int width = img_ricetta2.getMeasuredWidth();
					        	int height = img_ricetta2.getMeasuredHeight();
					            
					        	if(width > 0 && height > 0) {
					        		
					        		DownloadAndSetImageAsynctask downloader = new DownloadAndSetImageAsynctask(img_ricetta2, progressbar_img2, ricetta2.getTileImage(), width, height);
					        		downloader.execute();
					        		
					        		imageDownloaders.add(downloader);
					        		
					        		img_ricetta2.getViewTreeObserver().removeOnPreDrawListener(this);
					        	}
					            
					        	return true;
					        }
					    });
					    
						TextView titolo2 = (TextView) view.findViewById(R.id.textview_ricerca_2);
						titolo2.setText(ricetta2.getTitle());
						
						LinearLayout btn2 = (LinearLayout) view.findViewById(R.id.btn_ricerca_ricetta_2);
						btn2.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								openRecipe(ricetta2.getKey());
							}
						});
					}
				} catch(IndexOutOfBoundsException e) {}
			} catch(NullPointerException e) {}
		}
		
		return view;
	}
	
	@Override
	public void onDestroy() {
		
	    super.onDestroy();
	    // Cancels every recorded task, including ones that have already finished.
	    for(DownloadAndSetImageAsynctask asynctask : imageDownloaders)
	    	asynctask.cancel(true);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch (requestCode) {
			
		// Code 5 is the one openRecipe passes. The cast requires the host to be Ricerca.
		case 5: {
			
			((Ricerca)getActivity()).activityResult(requestCode, resultCode, data);
			
			break;
		}

		default: {
			
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
		}
	}
	
	/**
	 * Replaces the empty default list and must be called before onCreateView. Only the first two
	 * entries are used.
	 */
	public void setRecipes(List<Ricetta> recipes) {
		ricette = recipes;
	}
	
	/**
	 * The host must be a RicetteActivityWithTabAction. Request code 5 routes the result to
	 * onActivityResult's first case.
	 */
	private void openRecipe(String id_recipe) {
		((RicetteActivityWithTabAction)getActivity()).ShowRecipe(id_recipe, 5);
	}
}
