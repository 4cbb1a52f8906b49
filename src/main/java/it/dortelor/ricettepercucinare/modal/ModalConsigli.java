/*
 * Shows the suggestions and curiosities text of one recipe in a closable screen. onCreate finds
 * the recipe through GenericDAO by the "id_recipe" intent extra and closes the screen when the
 * extra or the recipe is missing. onStart and onStop pair Webtrekk activity tracking with a page
 * hit.
 */
package it.dortelor.ricettepercucinare.modal;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.webtrekk.android.tracking.Webtrekk;

import it.dortelor.ricettepercucinare.RicettePerCucinareApplication;
import it.dortelor.ricettepercucinare.db.GenericDAO;
import it.dortelor.ricettepercucinare.objects.Ricetta;

import zenrivan.ricetteitaliane.R;

public class ModalConsigli extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modal_consigli);
		
		// A missing extra and an unknown id both end in finish(), so the text views are not filled
		// in either case.
		String recipeId = getIntent().getStringExtra("id_recipe");
		if (recipeId == null) {
			finish();
		}
		else {
			GenericDAO dao = new GenericDAO(this);
			Ricetta ricetta = dao.getRecipeById(recipeId);
			dao.close();
			if (ricetta != null) {
				String consigli = ricetta.getSuggestions();
				String curiosita = ricetta.getCuriosities();
				
				TextView consigliView = (TextView) findViewById(R.id.textview_modal_consigli_consigli);
				// A recipe without suggestions gets an empty text instead of passing null to
				// setText.
				consigliView.setText(consigli != null ? consigli : "");
				
				TextView curiositaView = (TextView) findViewById(R.id.textview_modal_consigli_curiosita);
				curiositaView.setText(curiosita != null ? curiosita : "");
			}
			else {
				finish();
			}
		}
	}

    @Override
    protected void onStart()
    {
        super.onStart();

        Webtrekk.activityStart(this);
        ((RicettePerCucinareApplication)getApplication()).webtrekkTrackPage("suggerimenti_curiosita");
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();

        Webtrekk.activityStop(this);
    }	
	
	/**
	 * Public with a single View parameter, the form an android:onClick method in an XML layout
	 * takes; it only closes the screen.
	 */
	public void BtnChiudiConsigli(View v)
	{
		this.finish();
	}
}
