package it.dortelor.ricettepercucinare.objects;

import java.io.Serializable;

/**
 * A category of recipes. Filled from the groups and events services, from the "group" object of a
 * recipe's JSON (through Gson, by field name) and from the groups table.
 */
public class Group implements Serializable
{
	private String key;
	private String title;
	private String shortTitle;
	private String description;
	/**
	 * A negative priority makes the group featured ("in evidenza"), as the featured query of
	 * GenericDAO selects it.
	 */
	private int priority;
	private String backgroundImage;
	private String groupImage;
	/**
	 * Comma-separated recipe ids, listed for a group that holds no recipes of its own.
	 */
	private String id_recipes;
	private boolean speciale;
	
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getShortTitle() {
		return shortTitle;
	}
	public void setShortTitle(String shortTitle) {
		this.shortTitle = shortTitle;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public int getPriority() {
		return priority;
	}
	public void setPriority(int priority) {
		this.priority = priority;
	}
	public String getBackgroundImage() {
		return backgroundImage;
	}
	public void setBackgroundImage(String backgroundImage) {
		this.backgroundImage = backgroundImage;
	}
	public String getGroupImage() {
		return groupImage;
	}
	public void setGroupImage(String groupImage) {
		this.groupImage = groupImage;
	}
	public String getId_recipes() {
		return id_recipes;
	}
	public void setId_recipes(String id_recipes) {
		this.id_recipes = id_recipes;
	}
	public boolean isSpeciale() {
		return speciale;
	}
	public void setSpeciale(boolean speciale) {
		this.speciale = speciale;
	}
	public boolean isInEvidenza() {
		return priority < 0;
	}
}
