/*
 * Fills a fixed layout of nine numbered history rows from the recipe list set by setListRicette,
 * which must be called before the view is created. Each non-null entry gets its group title, the
 * hidden "in" text and its title, and a click listener that opens the recipe through the host
 * activity with request code 1. onActivityResult forwards that code back to the History activity.
 * Before rows 1, 4 and 7 an age label can appear, and a flag kept on the History activity lets
 * only one such label show across all these fragments.
 */
package it.dortelor.ricettepercucinare.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.dortelor.ricettepercucinare.History;
import it.dortelor.ricettepercucinare.RicetteActivityWithTabAction;
import it.dortelor.ricettepercucinare.objects.Ricetta;

import java.util.Date;
import java.util.List;

import zenrivan.ricetteitaliane.R;

public class FragmentCronologia extends Fragment {
	
	/**
	 * Held as given, not copied, so the rows reflect the list's contents only when the view is
	 * built. A null list makes the first get throw NullPointerException, which the outer catch
	 * swallows, leaving the layout as inflated.
	 */
	private List<Ricetta> ricette;
	/**
	 * When true, row 1 shows the "ricette viste" label and skips its age label check.
	 */
	private boolean isFirst = false;
	
	public FragmentCronologia() {}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = null;
		// With no container the fragment inflates nothing and returns null.
		if(container != null) {
			
			view = inflater.inflate(R.layout.fragment_cronologia, container, false);
			
			// The two catches end row filling at the first failure and keep every row already
			// filled. With a list of 4 entries, rows 1 to 4 are filled, get(4) throws
			// IndexOutOfBoundsException, and rows 5 to 9 stay as inflated. A null list, a missing
			// view id or a null group throws NullPointerException and also stops filling at that
			// point.
			try {
				
				try {
					
					// Declared final so the anonymous click listener can capture it. A null entry
					// leaves its row as inflated but filling goes on with the next index.
					final Ricetta ricetta1 = ricette.get(0);
					if(ricetta1 != null) {
						
						// se il log è vuoto mostro tutte le scritte, se non è vuoto mostro solo il pezzo necessario.
						if(isFirst == true) {
							
							TextView label_ricette_viste = (TextView) view.findViewById(R.id.textview_cronologia_label_ricette_viste_1);
							label_ricette_viste.setVisibility(View.VISIBLE);
							
						} else if(!isremoteHistoryAlreadyShow() && ricetta1.getLastVisit() <= (new Date().getTime() - History.HISTORY_TIMESTAMP_LIMIT)) {
							
							// Reached when the first entry's last visit is at least
							// HISTORY_TIMESTAMP_LIMIT (40 hours) old and the label has not yet been
							// shown.
							LinearLayout label_10_giorni = (LinearLayout) view.findViewById(R.id.layout_cronologia_label_10_giorni_1);
							label_10_giorni.setVisibility(View.VISIBLE);
							// Setting the shared flag makes every later check in this and any
							// other FragmentCronologia on the same History activity skip its
							// label. The age test passes when the visit is at least the limit old:
							// with now at 1,000,000 and a limit of 100,000, the cutoff is 900,000,
							// so a visit at 900,000 qualifies and one at 900,001 does not.
							setRemoteHistoryAlreadyShow();
						}
						
						TextView nome_gruppo = (TextView) view.findViewById(R.id.textview_cronologia_nome_gruppo_1);
						// A null group throws here and, through the outer catch, leaves this and
						// all later rows unfinished.
						nome_gruppo.setText(ricetta1.getGroup().getTitle());
						
						// mostro il testo "in", che per questioni di illogicità sintattica, è nascosto
						TextView in = (TextView) view.findViewById(R.id.textview_cronologia_in_1);
						in.setVisibility(View.VISIBLE);
						
						TextView nome_ricetta = (TextView) view.findViewById(R.id.textview_cronologia_nome_ricetta_1);
						nome_ricetta.setText(ricetta1.getTitle());
						
						LinearLayout layout1 = (LinearLayout) view.findViewById(R.id.layout_cronologia_1);
						// The listener opens the recipe by its key. The result comes back to
						// onActivityResult under request code 1.
						layout1.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showRecipe(ricetta1.getKey());
							}
						});
					}
					
					// Rows 2 and 3 have no age label. Labels exist only for rows 1, 4 and 7.
					final Ricetta ricetta2 = ricette.get(1);
					if(ricetta2 != null) {
						
						TextView nome_gruppo = (TextView) view.findViewById(R.id.textview_cronologia_nome_gruppo_2);
						nome_gruppo.setText(ricetta2.getGroup().getTitle());
						
						
						TextView in = (TextView) view.findViewById(R.id.textview_cronologia_in_2);
						in.setVisibility(View.VISIBLE);
						
						TextView nome_ricetta = (TextView) view.findViewById(R.id.textview_cronologia_nome_ricetta_2);
						nome_ricetta.setText(ricetta2.getTitle());
						
						LinearLayout layout2 = (LinearLayout) view.findViewById(R.id.layout_cronologia_2);
						layout2.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showRecipe(ricetta2.getKey());
							}
						});
					}
					
					final Ricetta ricetta3 = ricette.get(2);
					if(ricetta3 != null) {
						
						TextView nome_gruppo = (TextView) view.findViewById(R.id.textview_cronologia_nome_gruppo_3);
						nome_gruppo.setText(ricetta3.getGroup().getTitle());
						
						
						TextView in = (TextView) view.findViewById(R.id.textview_cronologia_in_3);
						in.setVisibility(View.VISIBLE);
						
						TextView nome_ricetta = (TextView) view.findViewById(R.id.textview_cronologia_nome_ricetta_3);
						nome_ricetta.setText(ricetta3.getTitle());
						
						LinearLayout layout3 = (LinearLayout) view.findViewById(R.id.layout_cronologia_3);
						layout3.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showRecipe(ricetta3.getKey());
							}
						});
					}
					
					final Ricetta ricetta4 = ricette.get(3);
					if(ricetta4 != null) {
						
						// Same HISTORY_TIMESTAMP_LIMIT threshold as slot 1. A null entry in slot 3 shows
						// the label whatever slot 4's age is. Only the first of slots 1, 4 and 7
						// to qualify shows a label.
						if(!isremoteHistoryAlreadyShow() && (ricetta3 == null || ricetta4.getLastVisit() <= (new Date().getTime() - History.HISTORY_TIMESTAMP_LIMIT))) {
							
							// The second label view goes with row 4, and setting the flag stops
							// row 7's label from showing.
							LinearLayout label_10_giorni = (LinearLayout) view.findViewById(R.id.layout_cronologia_label_10_giorni_2);
							label_10_giorni.setVisibility(View.VISIBLE);
							setRemoteHistoryAlreadyShow();
						}
						
						TextView nome_gruppo = (TextView) view.findViewById(R.id.textview_cronologia_nome_gruppo_4);
						nome_gruppo.setText(ricetta4.getGroup().getTitle());
						
						
						TextView in = (TextView) view.findViewById(R.id.textview_cronologia_in_4);
						in.setVisibility(View.VISIBLE);
						
						TextView nome_ricetta = (TextView) view.findViewById(R.id.textview_cronologia_nome_ricetta_4);
						nome_ricetta.setText(ricetta4.getTitle());
						
						LinearLayout layout4 = (LinearLayout) view.findViewById(R.id.layout_cronologia_4);
						layout4.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showRecipe(ricetta4.getKey());
							}
						});
					}
					
					final Ricetta ricetta5 = ricette.get(4);
					if(ricetta5 != null) {
						
						TextView nome_gruppo = (TextView) view.findViewById(R.id.textview_cronologia_nome_gruppo_5);
						nome_gruppo.setText(ricetta5.getGroup().getTitle());
						
						
						TextView in = (TextView) view.findViewById(R.id.textview_cronologia_in_5);
						in.setVisibility(View.VISIBLE);
						
						TextView nome_ricetta = (TextView) view.findViewById(R.id.textview_cronologia_nome_ricetta_5);
						nome_ricetta.setText(ricetta5.getTitle());
						
						LinearLayout layout5 = (LinearLayout) view.findViewById(R.id.layout_cronologia_5);
						layout5.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showRecipe(ricetta5.getKey());
							}
						});
					}
					
					final Ricetta ricetta6 = ricette.get(5);
					if(ricetta6 != null) {
						
						TextView nome_gruppo = (TextView) view.findViewById(R.id.textview_cronologia_nome_gruppo_6);
						nome_gruppo.setText(ricetta6.getGroup().getTitle());
						
						
						TextView in = (TextView) view.findViewById(R.id.textview_cronologia_in_6);
						in.setVisibility(View.VISIBLE);
						
						TextView nome_ricetta = (TextView) view.findViewById(R.id.textview_cronologia_nome_ricetta_6);
						nome_ricetta.setText(ricetta6.getTitle());
						
						LinearLayout layout6 = (LinearLayout) view.findViewById(R.id.layout_cronologia_6);
						layout6.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showRecipe(ricetta6.getKey());
							}
						});
					}
					
					final Ricetta ricetta7 = ricette.get(6);
					if(ricetta7 != null) {
						
						// Same rule as row 4, with row 6 as the preceding entry and the third
						// label view.
						if(!isremoteHistoryAlreadyShow() && (ricetta6 == null || ricetta7.getLastVisit() <= (new Date().getTime() - History.HISTORY_TIMESTAMP_LIMIT))) {
							
							LinearLayout label_10_giorni = (LinearLayout) view.findViewById(R.id.layout_cronologia_label_10_giorni_3);
							label_10_giorni.setVisibility(View.VISIBLE);
							setRemoteHistoryAlreadyShow();
						}
						
						TextView nome_gruppo = (TextView) view.findViewById(R.id.textview_cronologia_nome_gruppo_7);
						nome_gruppo.setText(ricetta7.getGroup().getTitle());
						
						
						TextView in = (TextView) view.findViewById(R.id.textview_cronologia_in_7);
						in.setVisibility(View.VISIBLE);
						
						TextView nome_ricetta = (TextView) view.findViewById(R.id.textview_cronologia_nome_ricetta_7);
						nome_ricetta.setText(ricetta7.getTitle());
						
						LinearLayout layout7 = (LinearLayout) view.findViewById(R.id.layout_cronologia_7);
						layout7.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showRecipe(ricetta7.getKey());
							}
						});
					}
					
					final Ricetta ricetta8 = ricette.get(7);
					if(ricetta8 != null) {
						
						TextView nome_gruppo = (TextView) view.findViewById(R.id.textview_cronologia_nome_gruppo_8);
						nome_gruppo.setText(ricetta8.getGroup().getTitle());
						
						
						TextView in = (TextView) view.findViewById(R.id.textview_cronologia_in_8);
						in.setVisibility(View.VISIBLE);
						
						TextView nome_ricetta = (TextView) view.findViewById(R.id.textview_cronologia_nome_ricetta_8);
						nome_ricetta.setText(ricetta8.getTitle());
						
						LinearLayout layout8 = (LinearLayout) view.findViewById(R.id.layout_cronologia_8);
						layout8.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showRecipe(ricetta8.getKey());
							}
						});
					}
					
					final Ricetta ricetta9 = ricette.get(8);
					if(ricetta9 != null) {
						
						TextView nome_gruppo = (TextView) view.findViewById(R.id.textview_cronologia_nome_gruppo_9);
						nome_gruppo.setText(ricetta9.getGroup().getTitle());
						
						
						TextView in = (TextView) view.findViewById(R.id.textview_cronologia_in_9);
						in.setVisibility(View.VISIBLE);
						
						TextView nome_ricetta = (TextView) view.findViewById(R.id.textview_cronologia_nome_ricetta_9);
						nome_ricetta.setText(ricetta9.getTitle());
						
						LinearLayout layout9 = (LinearLayout) view.findViewById(R.id.layout_cronologia_9);
						layout9.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showRecipe(ricetta9.getKey());
							}
						});
					}
				} catch(IndexOutOfBoundsException e) {}
			} catch(NullPointerException e) {}
		}
			
		// Null when there was no container, otherwise the layout with whatever rows were filled
		// before any exception.
		return view;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Request code 1 is the one showRecipe passes, so only results from recipes opened here go
		// to the History activity. The cast requires the host to be History.
		switch (requestCode) {
			
		case 1: {
			
			// se sono tornato da un intent ricetta e devo aggiornare la cronologia
			((History)getActivity()).activityResult(requestCode, resultCode, data);

			break;
		}

		default: {
			
			super.onActivityResult(requestCode, resultCode, data);

			break;
		}
		}
	}
	
	/**
	 * Must be called before onCreateView. Up to the first nine entries are shown, and null entries
	 * leave their row empty.
	 */
	public void setListRicette(List<Ricetta> rList) {
		ricette = rList;
	}
	
	public void setIsFirst(boolean f) {
		isFirst = f;
	}
	
	/**
	 * The host must be a RicetteActivityWithTabAction. Code 1 ties the returning result to
	 * onActivityResult's first case.
	 */
	private void showRecipe(String recipe_id) {
		((RicetteActivityWithTabAction)getActivity()).ShowRecipe(recipe_id, 1);
	}
	
	/**
	 * Returns false for any host that is not History. In that case the flag is never stored, and
	 * each of rows 1, 4 and 7 that qualifies shows its label.
	 */
	private boolean isremoteHistoryAlreadyShow() {
		return ((getActivity() instanceof History) ? ((History)getActivity()).isRemoteHistoryAlreadyShow() : false);
	}
	
	/**
	 * Does nothing when the host is not History.
	 */
	private void setRemoteHistoryAlreadyShow() {
		if(getActivity() instanceof History)
			((History)getActivity()).setRemoteHistoryAlreadyShow();
	}
}
