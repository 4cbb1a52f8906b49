package it.dortelor.ricettepercucinare.objects;

/**
 * The recipe of one day: the period (the "WW-D" day of RicettePerCucinareUtils.getPeriodoByDate),
 * which of the day's two recipes (1 or 2) and the recipe's id.
 */
public class RicettaDelGiorno
{
	private String id;
	private String periodo;
	private int numberOfRecipe;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getPeriodo() {
		return periodo;
	}
	public void setPeriodo(String periodo) {
		this.periodo = periodo;
	}
	public int getNumberOfRecipe() {
		return numberOfRecipe;
	}
	public void setNumberOfRecipe(int numberOfRecipe) {
		this.numberOfRecipe = numberOfRecipe;
	}
}
