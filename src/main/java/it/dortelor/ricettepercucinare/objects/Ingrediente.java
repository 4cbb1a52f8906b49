package it.dortelor.ricettepercucinare.objects;

/**
 * One ingredient line of a recipe: its text as the recipe shows it, and its detail.
 */
public class Ingrediente
{
	private String id;
	private String id_recipe;
	private String description;
	private DettaglioIngrediente dettaglio;
	
	public String getId() {
		return id;
	}
	public String getId_recipe() {
		return id_recipe;
	}
	public void setId_recipe(String id_recipe) {
		this.id_recipe = id_recipe;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public DettaglioIngrediente getDettaglio() {
		return dettaglio;
	}
	public void setDettaglio(DettaglioIngrediente dettaglio) {
		this.dettaglio = dettaglio;
	}
}
