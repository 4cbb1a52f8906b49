/*
 * Plain holder for one gallery entry: seven String fields, read and written through getters and
 * setters with no checks or conversion. Ricetta keeps a list of these in its exposed gallery
 * field.
 */
package it.dortelor.ricettepercucinare.objects;

public class Gallery
{
	private String recipe_id;
	private String ID;
	private String guid;
	private String post_content;
	private String guid_thumbnail;
	private String guid_medium;
	private String guid_large;
	
	public String getID() {
		return ID;
	}
	/**
	 * The parameter iD differs from the field ID only in case, so the bare assignment still writes
	 * the field.
	 */
	public void setID(String iD) {
		ID = iD;
	}
	public String getGuid() {
		return guid;
	}
	public void setGuid(String guid) {
		this.guid = guid;
	}
	public String getPost_content() {
		return post_content;
	}
	public void setPost_content(String post_content) {
		this.post_content = post_content;
	}
	public String getGuid_thumbnail() {
		return guid_thumbnail;
	}
	public void setGuid_thumbnail(String guid_thumbnail) {
		this.guid_thumbnail = guid_thumbnail;
	}
	public String getGuid_medium() {
		return guid_medium;
	}
	public void setGuid_medium(String guid_medium) {
		this.guid_medium = guid_medium;
	}
	public String getGuid_large() {
		return guid_large;
	}
	public void setGuid_large(String guid_large) {
		this.guid_large = guid_large;
	}
	public String getRecipe_id() {
		return recipe_id;
	}
	public void setRecipe_id(String recipe_id) {
		this.recipe_id = recipe_id;
	}
	
}
