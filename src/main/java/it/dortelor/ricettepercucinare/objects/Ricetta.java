/*
 * Holds one recipe as read from JSON by Gson, plus a few values kept only on the device. Gson maps
 * only the fields marked @Expose when it is built to require that annotation; in that case it
 * leaves out ingredientiConDettaglio, last_visit and preferita. The modal screens read directions,
 * suggestions and curiosities from it after a GenericDAO lookup.
 */
package it.dortelor.ricettepercucinare.objects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Ricetta
{
	@Expose
	private String key;
	
	@Expose
	private String title;
	
	@Expose
	private String directions;
	
	/**
	 * Numeric fields missing from the JSON keep Java's default of 0, and String fields stay null.
	 * The screens turn null text into empty strings themselves.
	 */
	@Expose
	private int engagement;
	
	@Expose
	private int cooktime;
	
	@Expose
	private int preptime;
	
	@Expose
	private String video;
	
	/**
	 * Read from the JSON key data_approvazione, not from publish_date.
	 */
	@SerializedName("data_approvazione")
	@Expose
	private String publish_date;
	
	@Expose
	private String backgroundImage;
	
	@Expose
	private String tileImage;
	
	@Expose
	private String author;
	
	@Expose
	private int yield;
	
	/**
	 * Has a trailing underscore because abstract is a Java keyword; SerializedName maps it back to
	 * the JSON key abstract.
	 */
	@SerializedName("abstract")
	@Expose
	private String abstract_;
	
	@Expose
	private String suggestions; // consigli
	
	@Expose
	private String curiosities;
	
	@Expose
	private String related;
	
	@Expose
	private String url;
	
	@Expose
	private int featured_guid_ID;
	
	/**
	 * Gson fills this nested object from a JSON object of the same name, as it fills group and the
	 * gallery list.
	 */
	@Expose
	private Voti votes;
	
	@Expose
	private Group group;
	
	@Expose
	private List<Gallery> gallery;
	
	private List<Ingrediente> ingredientiConDettaglio;
	/**
	 * Stored as a long. Its accessors are named getLastVisit and setLastVisit, not after the
	 * field.
	 */
	private long last_visit;
	
	// indica se la ricetta è tra i preferiti dell'utente
	private boolean preferita = false;
	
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
	public String getDirections() {
		return directions;
	}
	public void setDirections(String directions) {
		this.directions = directions;
	}
	public int getEngagement() {
		return engagement;
	}
	public void setEngagement(int engagement) {
		this.engagement = engagement;
	}
	public int getCooktime() {
		return cooktime;
	}
	public void setCooktime(int cooktime) {
		this.cooktime = cooktime;
	}
	public int getPreptime() {
		return preptime;
	}
	public void setPreptime(int preptime) {
		this.preptime = preptime;
	}
	public String getVideo() {
		return video;
	}
	public void setVideo(String video) {
		this.video = video;
	}
	public String getBackgroundImage() {
		return backgroundImage;
	}
	public void setBackgroundImage(String backgroundImage) {
		this.backgroundImage = backgroundImage;
	}
	public String getAuthor() {
		return author;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	public List<Ingrediente> getIngredientiConDettaglio() {
		return ingredientiConDettaglio;
	}
	public void setIngredientiConDettaglio(List<Ingrediente> ingredientiConDettaglio) {
		this.ingredientiConDettaglio = ingredientiConDettaglio;
	}
	public String getTileImage() {
		return tileImage;
	}
	public void setTileImage(String tileImage) {
		this.tileImage = tileImage;
	}
	public List<Gallery> getGallery() {
		return gallery;
	}
	public void setGallery(List<Gallery> gallery) {
		this.gallery = gallery;
	}
	public int getFeatured_guid_ID() {
		return featured_guid_ID;
	}
	public void setFeatured_guid_ID(int featured_guid_ID) {
		this.featured_guid_ID = featured_guid_ID;
	}
	public int getYield() {
		return yield;
	}
	public void setYield(int yield) {
		this.yield = yield;
	}
	
	/** Abstract */
	public String getAbstract() {
		return abstract_;
	}
	public void setAbstract(String abstract_) {
		this.abstract_ = abstract_;
	}
	
	public String getSuggestions() {
		return suggestions;
	}
	public void setSuggestions(String suggestions) {
		this.suggestions = suggestions;
	}
	
	public String getCuriosities() {
		return curiosities;
	}
	public void setCuriosities(String curiosities) {
		this.curiosities = curiosities;
	}
	public String getRelated() {
		return related;
	}
	public void setRelated(String related) {
		this.related = related;
	}
	public Voti getVotes() {
		return votes;
	}
	public void setVotes(Voti votes) {
		this.votes = votes;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public Group getGroup() {
		return group;
	}
	public void setGroup(Group group) {
		this.group = group;
	}
	/**
	 * Starts false on every new Ricetta, including those Gson builds through the implicit
	 * no-argument constructor.
	 */
	public boolean isPreferita() {
		return preferita;
	}
	public void setPreferita(boolean preferita) {
		this.preferita = preferita;
	}
	public long getLastVisit() {
		return last_visit;
	}
	public void setLastVisit(long last_visit) {
		this.last_visit = last_visit;
	}
	public String getPublish_date() {
		return publish_date;
	}
	public void setPublish_date(String publish_date) {
		this.publish_date = publish_date;
	}
}
