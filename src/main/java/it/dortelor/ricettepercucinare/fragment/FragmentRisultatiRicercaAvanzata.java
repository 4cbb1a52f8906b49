/*
 * Sends every activity result, whatever its request code, to the hosting advanced-search results
 * activity instead of the default fragment handling.
 */
package it.dortelor.ricettepercucinare.fragment;

import android.content.Intent;

import it.dortelor.ricettepercucinare.RisultatiRicercaAvanzata;

public class FragmentRisultatiRicercaAvanzata extends FragmentRicetteCategoria2 {

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ((RisultatiRicercaAvanzata) getActivity()).activityResult(requestCode, resultCode, data);
	}

}
