package it.dortelor.ricettepercucinare.objects;

/**
 * The votes of a recipe: how many, and their average. Filled by Gson from the recipe's "votes".
 */
public class Voti
{
	private int count;
	private float average;
	
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public float getAverage() {
		return average;
	}
	public void setAverage(float average) {
		this.average = average;
	}
}
