/*
 * Lists every ingredient of one recipe, three to a row, in a closable screen. onCreate reads the
 * "id_recipe" intent extra and loads the ingredients through GenericDAO. It then inflates one row
 * layout per group of three and fills each slot with either name and quantity or the description.
 * A missing id or an empty list closes the screen at once, and onStart and onStop pair Webtrekk
 * tracking with a page hit.
 */
package it.dortelor.ricettepercucinare.modal;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.webtrekk.android.tracking.Webtrekk;

import it.dortelor.ricettepercucinare.RicettePerCucinareApplication;
import it.dortelor.ricettepercucinare.db.GenericDAO;
import it.dortelor.ricettepercucinare.objects.Ingrediente;
import it.dortelor.ricettepercucinare.utils.RicettePerCucinareUtils;

import java.util.List;

import zenrivan.ricetteitaliane.R;

public class ModalListaIngredienti extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modal_lista_ingredienti);
		
		String id_recipe = getIntent().getStringExtra("id_recipe");
		if (id_recipe == null) {
			finish();
		}
		else {
			GenericDAO dao = new GenericDAO(this);
			List<Ingrediente> ingredienti = dao.getIngredientsForRecipe(id_recipe);
			dao.close();
			// A null list and an empty list both close the screen, so no empty list is shown.
			if (ingredienti != null && ingredienti.size() > 0) {
				
				LinearLayout ingredientiLayout = (LinearLayout)findViewById(R.id.layout_lista_completa_ingredienti);
				
				// each inflated row holds up to three ingredients
				int count = 0;
				// count only moves inside the try, once per slot read. With 5 ingredients the
				// first row reads 0, 1 and 2 and leaves count at 3. The second row reads 3 and 4,
				// moves count to 5, and get(5) throws, so the loop ends with count equal to the
				// list size.
				while (count < ingredienti.size())
				{
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// A fresh row is inflated for each group. With a null parent, the row root's
					// own layout attributes are not applied, and addView gives the row default
					// params.
					LinearLayout rigaIngredienti = (LinearLayout)inflater.inflate(R.layout.layout_lista_ingredienti_completa, null);
					
					// Running past the end of the list throws IndexOutOfBoundsException, which the
					// empty catch swallows. Slots after that point keep whatever the layout
					// defines.
					try
					{
						// INGREDIENTE 1
						Ingrediente ing1 = ingredienti.get(count);
						if (ing1 != null)
						{
							String nomeIngrediente1 = RicettePerCucinareUtils.upperFirstLetter(ing1.getDettaglio().getIngrediente());
							// Stays empty unless the quantity is non-null and parses above zero,
							// so the name is then shown next to a blank quantity.
							String quantita1 = "";
							if (ing1.getDettaglio().getQuantita() != null && (Integer.valueOf(ing1.getDettaglio().getQuantita()) > 0))
							{
								// For example, quantity "200" and unit "g" give "200 g".
								quantita1 = ing1.getDettaglio().getQuantita() + " " + ing1.getDettaglio().getUnita_misura();
							}
							// A null or zero quantity takes this branch only when the description
							// is not blank. The description then replaces the name, the quantity
							// view is hidden and the slot is top-aligned.
							if ((ing1.getDettaglio().getQuantita() == null || Integer.valueOf(ing1.getDettaglio().getQuantita()) == 0) && ing1.getDescription() != null && ing1.getDescription().trim().length() > 0)
							{
								((TextView)rigaIngredienti.findViewById(R.id.textview_ingrediente_completa_1)).setText(RicettePerCucinareUtils.upperFirstLetter(ing1.getDescription()));
								((TextView)rigaIngredienti.findViewById(R.id.textview_ingrediente_completa_quantita_1)).setVisibility(View.GONE);
								((LinearLayout)rigaIngredienti.findViewById(R.id.layout_ingrediente_completa_1)).setGravity(Gravity.TOP);
							}
							else
							{
								((TextView)rigaIngredienti.findViewById(R.id.textview_ingrediente_completa_1)).setText(nomeIngrediente1);
								((TextView)rigaIngredienti.findViewById(R.id.textview_ingrediente_completa_quantita_1)).setText(quantita1);
							}
						}
						
						// INGREDIENTE 2
						count++;
						// If the list has ended, this get throws. The row then stops after slot 1,
						// with count already equal to the list size.
						Ingrediente ing2 = ingredienti.get(count);
						if (ing2 != null)
						{
							String nomeIngrediente2 = RicettePerCucinareUtils.upperFirstLetter(ing2.getDettaglio().getIngrediente());
							String quantita2 = "";
							if (ing2.getDettaglio().getQuantita() != null && (Integer.valueOf(ing2.getDettaglio().getQuantita()) > 0))
							{
								quantita2 = ing2.getDettaglio().getQuantita() + " " + ing2.getDettaglio().getUnita_misura();
							}
							if ((ing2.getDettaglio().getQuantita() == null || Integer.valueOf(ing2.getDettaglio().getQuantita()) == 0) && ing2.getDescription() != null && ing2.getDescription().trim().length() > 0)
							{
								((TextView)rigaIngredienti.findViewById(R.id.textview_ingrediente_completa_2)).setText(RicettePerCucinareUtils.upperFirstLetter(ing2.getDescription()));
								((TextView)rigaIngredienti.findViewById(R.id.textview_ingrediente_completa_quantita_2)).setVisibility(View.GONE);
								((LinearLayout)rigaIngredienti.findViewById(R.id.layout_ingrediente_completa_2)).setGravity(Gravity.TOP);
							}
							else
							{
								((TextView)rigaIngredienti.findViewById(R.id.textview_ingrediente_completa_2)).setText(nomeIngrediente2);
								((TextView)rigaIngredienti.findViewById(R.id.textview_ingrediente_completa_quantita_2)).setText(quantita2);
							}
						}
						
						// INGREDIENTE 3
						count++;
						// When only two ingredients remain, the throw happens here and slot 3
						// stays unfilled.
						Ingrediente ing3 = ingredienti.get(count);
						if (ing3 != null)
						{
							String nomeIngrediente3 = RicettePerCucinareUtils.upperFirstLetter(ing3.getDettaglio().getIngrediente());
							String quantita3 = "";
							if (ing3.getDettaglio().getQuantita() != null && (Integer.valueOf(ing3.getDettaglio().getQuantita()) > 0))
							{
								quantita3 = ing3.getDettaglio().getQuantita() + " " + ing3.getDettaglio().getUnita_misura();
							}
							if ((ing3.getDettaglio().getQuantita() == null || Integer.valueOf(ing3.getDettaglio().getQuantita()) == 0) && ing3.getDescription() != null && ing3.getDescription().trim().length() > 0)
							{
								((TextView)rigaIngredienti.findViewById(R.id.textview_ingrediente_completa_3)).setText(RicettePerCucinareUtils.upperFirstLetter(ing3.getDescription()));
								((TextView)rigaIngredienti.findViewById(R.id.textview_ingrediente_completa_quantita_3)).setVisibility(View.GONE);
								((LinearLayout)rigaIngredienti.findViewById(R.id.layout_ingrediente_completa_3)).setGravity(Gravity.TOP);
							}
							else
							{
								((TextView)rigaIngredienti.findViewById(R.id.textview_ingrediente_completa_3)).setText(nomeIngrediente3);
								((TextView)rigaIngredienti.findViewById(R.id.textview_ingrediente_completa_quantita_3)).setText(quantita3);
							}
						}
						
						// Moves past slot 3 so the next row starts at the next ingredient. A row
						// of exactly three never throws, so this is how count reaches the size.
						count++;
					}
					catch (IndexOutOfBoundsException e) {}
					
					// Also runs after a caught exception, so a last row with only one or two
					// ingredients is still added.
					ingredientiLayout.addView(rigaIngredienti);
				}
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

		// Paired with activityStop in onStop. The page name identifies this screen in tracking.
		Webtrekk.activityStart(this);
		((RicettePerCucinareApplication)getApplication()).webtrekkTrackPage("lista_ingredienti");
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		Webtrekk.activityStop(this);
	}
	
	/**
	 * Close handler with the View-argument form that an XML onClick method needs.
	 */
	public void BtnChiudiListaIngredienti(View v)
	{
		this.finish();
	}
}
