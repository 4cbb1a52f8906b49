/*
 * Shows the directions text of one recipe in a closable screen, found through GenericDAO by the
 * "id_recipe" intent extra. A missing extra or an unknown recipe closes the screen at once.
 * onStart and onStop wrap the screen in Webtrekk tracking with a page hit.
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

public class ModalPreparazione extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modal_preparazione);

		String id_recipe = getIntent().getStringExtra("id_recipe");
		if (id_recipe == null) {
			finish();
		}
		else {
			GenericDAO dao = new GenericDAO(this);
			Ricetta ricetta = dao.getRecipeById(id_recipe);
			dao.close();
			if (ricetta != null) {
				String prep = ricetta.getDirections();
				
				TextView preparazioneView = (TextView) findViewById(R.id.textview_modal_preparazione);
				// A recipe with no directions gets an empty text rather than null.
				preparazioneView.setText(prep != null ? prep : "");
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
		((RicettePerCucinareApplication)getApplication()).webtrekkTrackPage("preparazione");
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		Webtrekk.activityStop(this);
	}

	public void BtnChiudiPreparazione(View v)
	{
		this.finish();
	}
}
