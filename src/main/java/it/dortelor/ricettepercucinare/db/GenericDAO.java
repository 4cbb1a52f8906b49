/*
 * Maps the app's recipe data between domain objects and the local SQLite tables recipes, groups,
 * ingredients, gallery, day_recipes, favorites, followed and history, with a search that also
 * joins meta_ricetta. Writers build ContentValues and use replace or delete. Readers run queries
 * and copy cursor columns into Ricetta, Group, Ingrediente and Gallery objects, often calling
 * getGroupById or getRecipeById for each row. Most readers set the class-wide isInReading flag
 * while they run, and saveIngredient and saveGallery poll that flag before they write. Every
 * method opens the database through the shared DbHelper, so close() must come last.
 */
package it.dortelor.ricettepercucinare.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import it.dortelor.ricettepercucinare.History;
import it.dortelor.ricettepercucinare.objects.DettaglioIngrediente;
import it.dortelor.ricettepercucinare.objects.Gallery;
import it.dortelor.ricettepercucinare.objects.Group;
import it.dortelor.ricettepercucinare.objects.Ingrediente;
import it.dortelor.ricettepercucinare.objects.Ricetta;
import it.dortelor.ricettepercucinare.objects.RicettaDelGiorno;
import it.dortelor.ricettepercucinare.objects.Voti;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GenericDAO {
    
    /**
     * Built in the constructor; stays null if DbHelper construction throws, in which case every
     * later method fails on its first database call.
     */
    private DbHelper dbHelper;
    private Context context;
    /**
     * Static, so it is shared by all GenericDAO instances. Readers set it to true and back to
     * false, and saveIngredient and saveGallery sleep in 1-second steps while it is true. Nested
     * reads clear it early: getRecipeById sets it to false on return even when it was called from
     * inside another reader.
     */
    private static volatile boolean isInReading = false;
    public static boolean dbPopulateInProgress = false;
    /**
     * Minute-precision pattern used by dateToDbFormat and dbFormatToDate, so seconds are lost in a
     * round trip.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm";

    /**
     * Keeps the context for DbHelper. An IOException is printed and swallowed, so the object is
     * still created but has no helper.
     */
    public GenericDAO(Context context) {
        this.context = context;
        try {
			dbHelper = new DbHelper(this.context);
		} catch (IOException e) {			
			e.printStackTrace();
		}
    }

    /**
     * Closes the helper's database connection; later calls reopen it through getWritableDatabase
     * or getReadableDatabase.
     */
    public void close() {
        dbHelper.close();
    }
    
    /**
     * Opens the writable database and runs a throwaway query on followed, closing the cursor at
     * once. Any failure to open the database or read that table surfaces here as an exception
     * instead of during later use.
     */
    public void checkDB(){
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
    	String[] campi_select = {"_id"};
    	db.query("followed", campi_select, null, null, null, null, null).close();
    }
    
	//METODI PER MANIPOLARE LE DATE
    
    private String dateToDbFormat(Date d){
    	// A new formatter is built on each call because SimpleDateFormat instances keep mutable
    	// state.
    	SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
    	String data = formatter.format(d);
    	// Null falls back to the epoch, formatted recursively with the same pattern.
    	if (data == null){
    		data = dateToDbFormat(new Date(0));
    	}
    	return data;
    }
    
    /**
     * Any string that does not match DATE_FORMAT, or that parses to null, becomes new Date(0), the
     * epoch, instead of throwing.
     */
    private Date dbFormatToDate(String data){
    	SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
    	Date date;
		try {
			date = formatter.parse(data);
	    	if (date == null){
	    		date = new Date(0);
	    	}
		} catch (ParseException e) {
			date = new Date(0);
		}    	
    	return date;
    }
	
	//METODI PER ELIMINARE DATI DAL DB
	
	public void resetDb(){
		// Clears the four content tables in this order. Favorites, followed, history and
		// day_recipes are left untouched, so those rows can point at recipe or group ids that no
		// longer exist until the data is saved again.
		this.deleteAllRecipes();
		this.deleteAllGroups();
		this.deleteAllIngredients();	
		this.deleteAllGalleries();
	}
	
	/**
	 * Deletes only the child rows, ingredients and gallery, of one recipe. The recipe row stays.
	 * Null or blank ids do nothing, and surrounding spaces are trimmed before matching, so " 12 "
	 * deletes rows for "12".
	 */
	public void resetRecipe(String recipe_id){
		if (recipe_id != null && recipe_id.trim().length() > 0){
			this.deleteIngredientsByRecipe(recipe_id.trim());
			this.deleteGalleryByRecipe(recipe_id.trim());
		}
	}

	/**
	 * Unconditional delete of every row; the delete-all methods below work the same way on their
	 * own tables.
	 */
	public void deleteAllRecipes(){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete("recipes", null, null);
	}
	
	public void deleteAllGroups(){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete("groups", null, null);
	}
	
	public void deleteAllIngredients(){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete("ingredients", null, null);
	}
	public void deleteAllGalleries(){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete("gallery", null, null);
	}
	
	/**
	 * Bound parameter match on recipe_id; unlike resetRecipe, the id is not trimmed here.
	 */
	public void deleteIngredientsByRecipe(String recipe_id){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String[] params = {recipe_id};
		db.delete("ingredients", "recipe_id = ?", params);
	}
	
	public void deleteGalleryByRecipe(String recipe_id){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String[] params = {recipe_id};
		db.delete("gallery", "recipe_id = ?", params);
	}
	
	/**
	 * Empties every day slot; saveRicettaDelGiorno refills them one key at a time.
	 */
	public void deleteRicetteDelGiorno(){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete("day_recipes", null, null);
	}
	
	public void unsetAllFollowed(){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete("followed", null, null);
	}
	
	public void unsetAllFavorites(){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete("favorites", null, null);
	}
	
	//METODI PER INSERIRE I DATI
	
	public void saveRecipe(Ricetta ricetta){
		// db.replace is INSERT OR REPLACE: a row that clashes on a unique key is removed and a
		// fresh one inserted, so any column not put here takes its default rather than keeping an
		// older value.
		ContentValues valori = new ContentValues();
		valori.put("_id", ricetta.getKey());
		valori.put("title", ricetta.getTitle());
		valori.put("directions", ricetta.getDirections());
		valori.put("engagement", ricetta.getEngagement());
		valori.put("cooktime", ricetta.getCooktime());
		valori.put("preptime", ricetta.getPreptime());
		valori.put("video", ricetta.getVideo());
		valori.put("backgroundImage", ricetta.getBackgroundImage());
		valori.put("author", ricetta.getAuthor());
		valori.put("tileImage", ricetta.getTileImage());
		valori.put("featured_guid_ID", ricetta.getFeatured_guid_ID());
		valori.put("yield", ricetta.getYield());
		valori.put("abstract", ricetta.getAbstract());
		valori.put("suggestions", ricetta.getSuggestions());
		valori.put("curiosities", ricetta.getCuriosities());
		valori.put("related", ricetta.getRelated());
		// getVotes() and getGroup() must be non-null, otherwise this throws before anything is
		// written.
		valori.put("votes_count", ricetta.getVotes().getCount());
		valori.put("votes_average", ricetta.getVotes().getAverage());
		// url and publish_date are written only when non-blank. Because of the replace, a blank
		// value here leaves the column at its default, not at the previously stored text.
		if (ricetta.getUrl() != null && ricetta.getUrl().trim().length() > 0){
			valori.put("url", ricetta.getUrl());
		}
		valori.put("group_id", ricetta.getGroup().getKey());
		if (ricetta.getPublish_date() != null && ricetta.getPublish_date().trim().length() > 0){
			valori.put("publish_date", ricetta.getPublish_date());
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.replace("recipes", null, valori);
	}
	
	public void saveRicettaDelGiorno(RicettaDelGiorno ricettaDelGiorno){
		ContentValues valori = new ContentValues();
		// The slot key joins the period and the recipe number with an underscore, for example
		// period "pranzo" and number 2 give "pranzo_2". getRicettaDelGiorno builds the identical
		// string to find it, so the two formats must stay the same.
		valori.put("day", String.format("%s_%d", ricettaDelGiorno.getPeriodo(), ricettaDelGiorno.getNumberOfRecipe()));
		valori.put("id_recipe", ricettaDelGiorno.getId());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.replace("day_recipes", null, valori);
	}
	
	public void saveGroup(Group group){
		ContentValues valori = new ContentValues();
		// Null fields are skipped, so with replace they fall back to column defaults instead of
		// being stored as explicit nulls.
		if (group.getKey() != null){
			valori.put("_id", group.getKey());
		}
		if (group.getTitle() != null){
			valori.put("title", group.getTitle());
		}
		if (group.getShortTitle() != null){
			valori.put("shortTitle", group.getShortTitle());
		}
		if (group.getDescription() != null){
			valori.put("description", group.getDescription());
		}
		if (Integer.valueOf(group.getPriority()) != null){
			valori.put("priority", group.getPriority());
		}
		if (group.getBackgroundImage() != null){
			valori.put("backgroundImage", group.getBackgroundImage());
		}
		if (group.getGroupImage() != null){
			valori.put("groupImage", group.getGroupImage());
		}
		if (group.getId_recipes() != null){
			valori.put("id_recipes", group.getId_recipes());
		}
		// The boolean is bound as 1 or 0, which is what the readers check with getInt(...) == 1
		// and the "speciale = 1" and "speciale = 0" filters.
		valori.put("speciale", group.isSpeciale());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.replace("groups", null, valori);
	}
	
	public void saveIngredient(Ingrediente ingredient){
		// Busy-waits while any reader has isInReading set, checking once per second on the calling
		// thread. An interrupt is printed and the loop goes on.
		while (isInReading){
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}			
		}
		ContentValues valori = new ContentValues();
		// Without an id no _id is put, leaving the key to the table.
		if (ingredient.getId() != null){
			valori.put("_id", ingredient.getId());
		}
		valori.put("description", ingredient.getDescription());
		valori.put("recipe_id", ingredient.getId_recipe());
		DettaglioIngrediente dettaglio = ingredient.getDettaglio();
		// When there is no detail object, the quantity, uom, tail, image, ingredient and free_text
		// columns get their defaults.
		if (dettaglio != null){
			valori.put("quantity", dettaglio.getQuantita());
			valori.put("uom", dettaglio.getUnita_misura());
			valori.put("tail", dettaglio.getTrattamento());
			valori.put("image", dettaglio.getFoto());
			valori.put("ingredient", dettaglio.getIngrediente());
			valori.put("free_text", dettaglio.getTesto_libero());
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.replace("ingredients", null, valori);
	}
	
	public void saveGallery(Gallery gallery){
		// Same once-per-second wait on isInReading as saveIngredient.
		while (isInReading){
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}			
		}
		ContentValues valori = new ContentValues();
		valori.put("_id", gallery.getID());
		valori.put("guid", gallery.getGuid());
		valori.put("post_content", gallery.getPost_content());
		valori.put("guid_thumbnail", gallery.getGuid_thumbnail());
		valori.put("guid_medium", gallery.getGuid_medium());
		valori.put("guid_large", gallery.getGuid_large());
		valori.put("recipe_id", gallery.getRecipe_id());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.replace("gallery", null, valori);
	}
	
	/**
	 * true upserts a row holding only the id, false deletes it. Favourite status is therefore just
	 * the presence of a row, which getRecipeById detects through its left join.
	 */
	public void setRecipeIsFavorite(String recipe_id, boolean favorite){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (favorite){
			ContentValues valori = new ContentValues();
			valori.put("_id", recipe_id);
			db.replace("favorites", null, valori);			
		} else {
			String[] params = {recipe_id};
			db.delete("favorites", "_id = ?", params);
		}
	}
	
	public void setLastVisitInRecipe(String recipe_id){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues valori = new ContentValues();
		valori.put("_id", recipe_id);
		// Milliseconds since the epoch; the history readers compare last_visit against a cutoff in
		// the same unit. The replace overwrites the earlier timestamp for the same _id.
		valori.put("last_visit", new Date().getTime());
		db.replace("history", null, valori);		
	}
	
	//METODI PER LEGGERE I DATI DAL DB
	
	public long countRecipes(){
        // count(*) always yields exactly one row, so moveToNext followed by getLong(0) is valid
        // even on an empty table, which gives 0.
        isInReading = true;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String query = "select count(*) as num from recipes;";
		Cursor c = db.rawQuery(query, null);
		c.moveToNext();
		long count = c.getLong(0);
		c.close();
        isInReading = false;
		return count;
	}
	
	/**
	 * Used by the category readers to hide empty groups; since it ends by setting isInReading to
	 * false, it clears the flag for the caller that is still looping.
	 */
	public long countRecipesInGroups(final String group_id){
        isInReading = true;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String query = "select count(*) as num from recipes where group_id = ?;";
		String[] params = {group_id};
		Cursor c = db.rawQuery(query, params);
		c.moveToNext();
		long count = c.getLong(0);
		c.close();
        isInReading = false;
		return count;
	}
	
	/**
	 * Recipes whose group_id equals the given id, newest publish_date first. The group is attached
	 * as a bare Group holding only the key.
	 */
	public List<Ricetta> getRecipesInGroup(final String group_id){
        isInReading = true;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String[] columns = {"_id", "title", "directions",
				"engagement", "cooktime", "preptime",
				"video", "backgroundImage", "author",
				"tileImage", "featured_guid_ID", "yield",
				"abstract", "suggestions", "curiosities",
				"related", "votes_count", "votes_average",
				"url", "publish_date"};
		String[] params = {group_id};
		Cursor c = db.query("recipes", columns, "group_id = ?", params, null, null, "publish_date DESC");
		List<Ricetta> ricette = new ArrayList<Ricetta>();
		// An empty result means no recipe row carries this group_id. The else branch then falls
		// back to the group's own comma-separated id_recipes list.
		if (c != null && c.getCount() > 0){
			while (c.moveToNext()){
				Ricetta ricetta = new Ricetta();
				ricetta.setKey(c.getString(0));
				ricetta.setTitle(c.getString(1));
				ricetta.setDirections(c.getString(2));
				ricetta.setEngagement(c.getInt(3));
				ricetta.setCooktime(c.getInt(4));
				ricetta.setPreptime(c.getInt(5));
				ricetta.setVideo(c.getString(6));
				ricetta.setBackgroundImage(c.getString(7));
				ricetta.setAuthor(c.getString(8));
				ricetta.setTileImage(c.getString(9));
				ricetta.setFeatured_guid_ID(c.getInt(10));
				ricetta.setYield(c.getInt(11));
				ricetta.setAbstract(c.getString(12));
				ricetta.setSuggestions(c.getString(13));
				ricetta.setCuriosities(c.getString(14));
				ricetta.setRelated(c.getString(15));
				Voti votes = new Voti();
				votes.setCount(c.getInt(16));
				// Read with getInt, so a fractional average stored in votes_average is truncated,
				// for example 3.7 becomes 3.
				votes.setAverage(c.getInt(17));
				ricetta.setVotes(votes);
				ricetta.setUrl(c.getString(18));
				ricetta.setPublish_date(c.getString(19));
				Group group = new Group();
				group.setKey(group_id);
				ricetta.setGroup(group);
				ricette.add(ricetta);
			}		
			c.close();
		} else {
			//ESEGUIRE SOLO SE LA QUERY PRECEDENTE NON RITORNA I RISULTATI
			c.close();
			// Fallback: the ids in id_recipes are looked up one by one in list order, for example
			// "12,45" gives getRecipeById("12") then getRecipeById("45"). Ids are not trimmed, and
			// ids with no recipe row are skipped.
			Group gruppo = this.getGroupById(group_id);
			if (gruppo.getId_recipes() != null && gruppo.getId_recipes().trim().length() > 0){
				String[] recipeIds = gruppo.getId_recipes().split(",");
				for(String id_recipe : recipeIds){
					Ricetta r = this.getRecipeById(id_recipe);
					if (r != null){
						ricette.add(r);
					}
				}
			}
		}
        isInReading = false;
		return ricette;
		
	}
	
	/**
	 * Returns null when no recipe has this id.
	 */
	public Ricetta getRecipeById(String id){
        isInReading = true;
        Ricetta ricetta = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
		// r.* comes first, so indexes 0 to 20 follow the recipes table's column order, with 20
		// read as the group key. The left join adds fav at index 21, which is null when no
		// favourites row exists.
		String sql = "select r.*, f._id as fav from recipes as r left outer join favorites as f on r._id = f._id where r._id = ?;";
        String[] params = {id};
        Cursor c = db.rawQuery(sql, params);
        if (c.moveToNext()) {
        	ricetta = new Ricetta();
        	ricetta.setKey(c.getString(0));
        	ricetta.setTitle(c.getString(1));
        	ricetta.setDirections(c.getString(2));
        	ricetta.setEngagement(c.getInt(3));
        	ricetta.setCooktime(c.getInt(4));
        	ricetta.setPreptime(c.getInt(5));
        	ricetta.setVideo(c.getString(6));
            ricetta.setBackgroundImage(c.getString(7));
            ricetta.setAuthor(c.getString(8));
            ricetta.setTileImage(c.getString(9));
            ricetta.setFeatured_guid_ID(c.getInt(10));
            ricetta.setYield(c.getInt(11));
            ricetta.setAbstract(c.getString(12));
            ricetta.setSuggestions(c.getString(13));
            ricetta.setCuriosities(c.getString(14));
            ricetta.setRelated(c.getString(15));
            Voti votes = new Voti();
			votes.setCount(c.getInt(16));
			votes.setAverage(c.getInt(17));
			ricetta.setVotes(votes);
            ricetta.setUrl(c.getString(18));
			ricetta.setPublish_date(c.getString(19));
            Group group = new Group();
            group.setKey(c.getString(20));
            ricetta.setGroup(group);
            // A recipe counts as a favourite when the joined favorites row exists.
            ricetta.setPreferita(!c.isNull(21));
        }
        c.close();
        isInReading = false;
		return ricetta;
	}
	
	/**
	 * Same column mapping as getRecipeById, filtered through the inner join on the day slot key
	 * built like in saveRicettaDelGiorno. Returns null when the slot is empty or its recipe is
	 * missing. This method does not set isInReading.
	 */
	public Ricetta getRicettaDelGiorno(String periodo, int numeroDiRicetta){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = "select r.*, f._id as fav from recipes as r left outer join favorites as f on r._id = f._id inner join day_recipes as dr on dr.id_recipe = r._id where dr.day = ?;";
        String queryParam = String.format("%s_%d", periodo, numeroDiRicetta);
        String[] params = {queryParam};
        Cursor c = db.rawQuery(sql, params);
        Ricetta ricetta = null;
        if (c.moveToNext()) {
        	ricetta = new Ricetta();
        	ricetta.setKey(c.getString(0));
        	ricetta.setTitle(c.getString(1));
        	ricetta.setDirections(c.getString(2));
        	ricetta.setEngagement(c.getInt(3));
        	ricetta.setCooktime(c.getInt(4));
        	ricetta.setPreptime(c.getInt(5));
        	ricetta.setVideo(c.getString(6));
            ricetta.setBackgroundImage(c.getString(7));
            ricetta.setAuthor(c.getString(8));
            ricetta.setTileImage(c.getString(9));
            ricetta.setFeatured_guid_ID(c.getInt(10));
            ricetta.setYield(c.getInt(11));
            ricetta.setAbstract(c.getString(12));
            ricetta.setSuggestions(c.getString(13));
            ricetta.setCuriosities(c.getString(14));
            ricetta.setRelated(c.getString(15));
            Voti votes = new Voti();
			votes.setCount(c.getInt(16));
			votes.setAverage(c.getInt(17));
			ricetta.setVotes(votes);
            ricetta.setUrl(c.getString(18));
			ricetta.setPublish_date(c.getString(19));
            Group group = new Group();
            group.setKey(c.getString(20));
            ricetta.setGroup(group);
            ricetta.setPreferita(!c.isNull(21));
        }
        c.close();
        return ricetta;
	}
	
	/**
	 * Featured groups are those with negative priority, ordered with the most negative first.
	 */
	public List<Group> getCategorieInEvidenza(){
		isInReading = true;
		String[] colums = {"_id", "title", "shortTitle", "description", "priority", "backgroundImage", "groupImage", "id_recipes", "speciale"};
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.query("groups", colums, "priority < 0", null, null, null, "priority asc");
		List<Group> gruppi = new ArrayList<Group>();
		while (c.moveToNext()) {			
			String group_id = c.getString(0);
			// Runs a separate count query for each group row while the outer cursor stays open.
			long numeroDiRicette = this.countRecipesInGroups(group_id);
			// groups without recipes are kept only if they list recipe ids of their own
			if (numeroDiRicette > 0 || (c.getString(7) != null && !c.getString(7).trim().equals(""))){
			    Group gruppo = new Group();
			    gruppo.setKey(group_id);
			    gruppo.setTitle(c.getString(1));
			    gruppo.setShortTitle(c.getString(2));
			    gruppo.setDescription(c.getString(3));
			    gruppo.setPriority(c.getInt(4));
			    gruppo.setBackgroundImage(c.getString(5));
			    gruppo.setGroupImage(c.getString(6));
			    gruppo.setId_recipes(c.getString(7));
			    gruppo.setSpeciale(c.getInt(8) == 1);
			    gruppi.add(gruppo);
			}
		}
		c.close();
		isInReading = false;
		return gruppi;
	}
	
	/**
	 * Non-special groups with priority zero or above, kept only when at least one recipe row has
	 * their id. An id_recipes list alone does not qualify them here.
	 */
	public List<Group> getCategorieNonInEvidenza(){
		isInReading = true;
		String[] columns = {"_id", "title", "shortTitle", "description", "priority", "backgroundImage", "groupImage", "id_recipes", "speciale"};
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.query("groups", columns, "priority >= 0 and speciale = 0", null, null, null, "priority asc");
		List<Group> gruppi = new ArrayList<Group>();
		while (c.moveToNext()) {			
			String group_id = c.getString(0);
			if (this.countRecipesInGroups(group_id) > 0){
			    Group gruppo = new Group();
			    gruppo.setKey(group_id);
			    gruppo.setTitle(c.getString(1));
			    gruppo.setShortTitle(c.getString(2));
			    gruppo.setDescription(c.getString(3));
			    gruppo.setPriority(c.getInt(4));
			    gruppo.setBackgroundImage(c.getString(5));
			    gruppo.setGroupImage(c.getString(6));
			    gruppo.setId_recipes(c.getString(7));
			    gruppo.setSpeciale(c.getInt(8) == 1);
			    gruppi.add(gruppo);
			}
		}
		c.close();
		isInReading = false;
		return gruppi;
	}
	
	/**
	 * Every special group is returned with no recipe count check, so a special group may be empty.
	 */
	public List<Group> getCategorieSpeciali(){
		isInReading = true;
		String[] columns = {"_id", "title", "shortTitle", "description", "priority", "backgroundImage", "groupImage", "id_recipes", "speciale"};
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.query("groups", columns, "speciale = 1", null, null, null, "priority asc");
		List<Group> gruppi = new ArrayList<Group>();
		while (c.moveToNext()) {			
		    Group gruppo = new Group();
		    gruppo.setKey(c.getString(0));
		    gruppo.setTitle(c.getString(1));
		    gruppo.setShortTitle(c.getString(2));
		    gruppo.setDescription(c.getString(3));
		    gruppo.setPriority(c.getInt(4));
		    gruppo.setBackgroundImage(c.getString(5));
		    gruppo.setGroupImage(c.getString(6));
		    gruppo.setId_recipes(c.getString(7));
		    gruppo.setSpeciale(c.getInt(8) == 1);
		    gruppi.add(gruppo);
		}
		c.close();
		isInReading = false;
		return gruppi;
	}
	
	/**
	 * Every group that has recipe rows, special or not, ordered by priority.
	 */
	public List<Group> getAllGroups(){
		isInReading = true;
		String[] columns = {"_id", "title", "shortTitle", "description", "priority", "backgroundImage", "groupImage", "id_recipes", "speciale"};
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.query("groups", columns, null, null, null, null, "priority asc");
		List<Group> gruppi = new ArrayList<Group>();
		while (c.moveToNext()) {			
			String group_id = c.getString(0);
			if (this.countRecipesInGroups(group_id) > 0){
			    Group gruppo = new Group();
			    gruppo.setKey(group_id);
			    gruppo.setTitle(c.getString(1));
			    gruppo.setShortTitle(c.getString(2));
			    gruppo.setDescription(c.getString(3));
			    gruppo.setPriority(c.getInt(4));
			    gruppo.setBackgroundImage(c.getString(5));
			    gruppo.setGroupImage(c.getString(6));
			    gruppo.setId_recipes(c.getString(7));
			    gruppo.setSpeciale(c.getInt(8) == 1);
			    gruppi.add(gruppo);
			}
		}
		c.close();
		isInReading = false;
		return gruppi;
	}
	
	public List<Group> getAllFollowedGroups(){
		isInReading = true;
		List<Group> categorieSeguite = new ArrayList<Group>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// coalesce turns a missing followed row, or a null value, into 0, and the filter keeps
		// only rows whose value is 1.
		String sql = " select groups.*, coalesce(followed.value, 0) as follow from groups left outer join " +
                "followed on groups._id = followed._id" +
                " where follow = 1";

		Cursor c = db.rawQuery(sql, null);
		while (c.moveToNext()) {			
			Group g = new Group();
			// Columns are looked up by name because groups.* plus the extra column makes positions
			// depend on the table layout.
			g.setKey(c.getString(c.getColumnIndex("_id")));
			g.setTitle(c.getString(c.getColumnIndex("title")));
			g.setShortTitle(c.getString(c.getColumnIndex("shortTitle")));
			g.setDescription(c.getString(c.getColumnIndex("description")));
			g.setPriority(c.getInt(c.getColumnIndex("priority")));
			g.setBackgroundImage(c.getString(c.getColumnIndex("backgroundImage")));
			g.setGroupImage(c.getString(c.getColumnIndex("groupImage")));
			g.setId_recipes(c.getString(c.getColumnIndex("id_recipes")));
			g.setSpeciale(c.getInt(c.getColumnIndex("speciale")) == 1);
			categorieSeguite.add(g);
		}			
		c.close();
		isInReading = false;
		return categorieSeguite;
	}
	
	/**
	 * Looks only at whether a followed row exists and ignores its value column, unlike
	 * getAllFollowedGroups.
	 */
	public boolean groupIsFollowed(String idGroup){
		boolean isFollowed = false;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String[] columns = {"_id"};
		String[] params = {idGroup};
		Cursor c = db.query("followed", columns, "_id = ?", params, null, null, null);
		if (c != null && c.getCount() > 0){
			isFollowed = true;
		}
		c.close();
		return isFollowed;
	}
	
	/**
	 * Writes only _id, so the row's value column is whatever the table supplies by default.
	 */
	public void followCategory(String idGroup){
		ContentValues values = new ContentValues();
		values.put("_id", idGroup);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.replace("followed", null, values);
	}
	
	public void unfollowCategory(String idGroup){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String[] params = {idGroup};
		db.delete("followed", "_id = ?", params);
	}
	
	
	/**
	 * Reads the first matching row directly after moveToNext without checking the result, so the
	 * id must exist in groups.
	 */
	public Group getGroupById(String id){
		isInReading = true;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String[] columns = {"_id", "title", "shortTitle", "description", "priority", "backgroundImage", "groupImage", "id_recipes", "speciale"};
		String[] params = {id};
		Cursor c = db.query("groups", columns, "_id = ?", params, null, null, null);
		c.moveToNext();
	    Group gruppo = new Group();
	    gruppo.setKey(c.getString(0));
	    gruppo.setTitle(c.getString(1));
	    gruppo.setShortTitle(c.getString(2));
	    gruppo.setDescription(c.getString(3));
	    gruppo.setPriority(c.getInt(4));
	    gruppo.setBackgroundImage(c.getString(5));
	    gruppo.setGroupImage(c.getString(6));
	    gruppo.setId_recipes(c.getString(7));
	    gruppo.setSpeciale(c.getInt(8) == 1);
		c.close();
		isInReading = false;
		return gruppo;
	}
	
	/**
	 * recipe_id is matched but not read back, so the returned Gallery objects carry no recipe id.
	 */
	public List<Gallery> getGalleryByIdRecipe(final String id_recipe){
		isInReading = true;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String[] colums = {"_id", "guid", "post_content", "guid_thumbnail", "guid_medium", "guid_large"};
		String[] params = {id_recipe};
		Cursor c = db.query("gallery", colums, "recipe_id = ?", params, null, null, null);
		List<Gallery> gallery = new ArrayList<Gallery>();
		while (c.moveToNext()) {			
			Gallery g = new Gallery();
			g.setID(c.getString(c.getColumnIndex("_id")));
			g.setGuid(c.getString(c.getColumnIndex("guid")));
			g.setPost_content(c.getString(c.getColumnIndex("post_content")));
			g.setGuid_thumbnail(c.getString(c.getColumnIndex("guid_thumbnail")));
			g.setGuid_medium(c.getString(c.getColumnIndex("guid_medium")));
			g.setGuid_large(c.getString(c.getColumnIndex("guid_large")));
			gallery.add(g);
		}			
		c.close();
		isInReading = false;
		return gallery;
	}
	
	/**
	 * _id is not selected, so the returned ingredients carry no id; the recipe id is copied from
	 * the argument instead.
	 */
	public List<Ingrediente> getIngredientsForRecipe(final String id_recipe){
		isInReading = true;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String[] columns = {"description", "quantity", "uom", "tail", "image", "ingredient", "free_text"};
		String[] params = {id_recipe};
		Cursor c = db.query("ingredients", columns, "recipe_id = ?", params, null, null, null);
		List<Ingrediente> ingredienti = new ArrayList<Ingrediente>();
		while (c.moveToNext()) {
			Ingrediente ingrediente = new Ingrediente();
			ingrediente.setId_recipe(id_recipe);
			ingrediente.setDescription(c.getString(c.getColumnIndex("description")));
			DettaglioIngrediente dettaglio = new DettaglioIngrediente();
			dettaglio.setUnita_misura(c.getString(c.getColumnIndex("uom")));
			dettaglio.setQuantita(c.getString(c.getColumnIndex("quantity")));
			dettaglio.setUnita_misura(c.getString(c.getColumnIndex("uom")));
			dettaglio.setTrattamento(c.getString(c.getColumnIndex("tail")));
			dettaglio.setFoto(c.getString(c.getColumnIndex("image")));
			dettaglio.setIngrediente(c.getString(c.getColumnIndex("ingredient")));
			dettaglio.setTesto_libero(c.getString(c.getColumnIndex("free_text")));
			ingrediente.setDettaglio(dettaglio);
			ingredienti.add(ingrediente);
		}			
		c.close();
		isInReading = false;
		return ingredienti;
	}
	
	public List<Ricetta> getFavoriteRecipes(){
        isInReading = true;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Both joins are inner, so a favourite appears only while its recipe and that recipe's
        // group exist. Results are ordered by group priority, and the order within the same
        // priority is left to SQLite.
        String sql = "select r.* from recipes as r inner join favorites as f on r._id = f._id inner join groups as g on r.group_id = g._id order by g.priority asc";
        Cursor c = db.rawQuery(sql, null);
        List<Ricetta> ricette = new ArrayList<Ricetta>();
        while (c.moveToNext()) {
        	Ricetta ricetta = new Ricetta();
        	ricetta.setKey(c.getString(c.getColumnIndex("_id")));
        	ricetta.setTitle(c.getString(c.getColumnIndex("title")));
        	ricetta.setAbstract(c.getString(c.getColumnIndex("abstract")));
        	ricetta.setDirections(c.getString(c.getColumnIndex("directions")));
        	ricetta.setEngagement(c.getInt(c.getColumnIndex("engagement")));
        	ricetta.setCooktime(c.getInt(c.getColumnIndex("cooktime")));
        	ricetta.setPreptime(c.getInt(c.getColumnIndex("preptime")));
        	ricetta.setYield(c.getInt(c.getColumnIndex("yield")));
        	ricetta.setVideo(c.getString(c.getColumnIndex("video")));
        	ricetta.setBackgroundImage(c.getString(c.getColumnIndex("backgroundImage")));
        	ricetta.setAuthor(c.getString(c.getColumnIndex("author")));
        	ricetta.setTileImage(c.getString(c.getColumnIndex("tileImage")));
        	ricetta.setFeatured_guid_ID(c.getInt(c.getColumnIndex("featured_guid_ID")));
        	ricetta.setSuggestions(c.getString(c.getColumnIndex("suggestions")));
        	ricetta.setCuriosities(c.getString(c.getColumnIndex("curiosities")));
        	ricetta.setRelated(c.getString(c.getColumnIndex("related")));
        	Voti votes = new Voti();
			votes.setCount(c.getInt(c.getColumnIndex("votes_count")));
			votes.setAverage(c.getInt(c.getColumnIndex("votes_average")));
			ricetta.setVotes(votes);
			ricetta.setUrl(c.getString(c.getColumnIndex("url")));
			ricetta.setPublish_date(c.getString(c.getColumnIndex("publish_date")));
			// Loads the full group for each row, one extra query per favourite.
			ricetta.setGroup(this.getGroupById(c.getString(c.getColumnIndex("group_id"))));
        	ricette.add(ricetta);
        }
        c.close();
        isInReading = false;
        return ricette;
	}

	/**
	 * Looks up the ids in list order, for example "3,7,9" gives three getRecipeById calls, and
	 * skips ids with no row. The ids are not trimmed.
	 */
	public List<Ricetta> getTopRecipe(String listIdRecipes){
		isInReading = true;
		List<Ricetta> ricetteTop = new ArrayList<Ricetta>();
		String[] listArray = listIdRecipes.split(",");
		for (int i=0;i<listArray.length;i++){
			Ricetta ricettaTop = this.getRecipeById(listArray[i]);
			if (ricettaTop != null){
				ricetteTop.add(ricettaTop);
			}
		}
		// The nested getRecipeById calls have already reset the flag; this line only repeats it.
		isInReading = false;
		return ricetteTop;	
	}
	
	/**
	 * Unlike getTopRecipe, each id is trimmed, and results without a usable key are dropped. Null
	 * or blank input gives an empty list.
	 */
	public List<Ricetta> getCorrelatedRecipes(final String recipe_ids){
		List<Ricetta> ricetteCorrelate = new ArrayList<Ricetta>();
		if (recipe_ids != null && recipe_ids.trim().length() > 0){
			String[] idSplitted = recipe_ids.split(",");
			for (String recipe_id : idSplitted) {
				Ricetta ricetta = this.getRecipeById(recipe_id.trim());
				if (ricetta != null && ricetta.getKey() != null && ricetta.getKey().length() > 0){
					ricetteCorrelate.add(ricetta);
				}
			}
		}
		return ricetteCorrelate;
	}
	
	/**
	 * Keeps the order of the given ids and silently drops ids with no matching recipe. A null list
	 * gives an empty result.
	 */
	public List<Ricetta> getRecipesForAdvancedSearch(final List<String> ids){
        List<Ricetta> ricetteTrovate = new ArrayList<Ricetta>();
        if (ids != null){
	        for (String id : ids) {
	        	//TROVA LA RICETTA CORRISPONDENTE ALL'ID
	        	Ricetta ricetta = this.getRecipeById(id);
	        	if (ricetta != null && ricetta.getKey() != null && ricetta.getKey().length() > 0){
	        		ricetteTrovate.add(ricetta);
	        	}
			}
        }
        return ricetteTrovate;
	}
	
	public List<Ricetta> getNowHistory(){
		isInReading = true;
		// HISTORY_TIMESTAMP_LIMIT is 40 hours (144,000,000 ms). Only visits from the last 40 hours
		// come back, newest first. Both joins are inner, so a visit shows only while its recipe
		// and that recipe's group still exist.
		long timestampLimit = new Date().getTime() - History.HISTORY_TIMESTAMP_LIMIT;

		SQLiteDatabase db = dbHelper.getReadableDatabase();
        // lv is bound as a string; SQLite applies the column's type affinity when comparing it
        // with the numeric last_visit.
        String sql = "select r.*, h.last_visit as lv from recipes as r inner join history as h on r._id = h._id inner join groups as g on r.group_id = g._id where lv >= ? order by h.last_visit desc";
        String[] params = {String.valueOf(timestampLimit)};
        Cursor c = db.rawQuery(sql, params);
        List<Ricetta> ricette = new ArrayList<Ricetta>();
        // Only the key, title, group and visit time are filled; other recipe fields stay at their
        // defaults.
        while (c.moveToNext()) {
        	Ricetta ricetta = new Ricetta();
        	ricetta.setKey(c.getString(c.getColumnIndex("_id")));
        	ricetta.setTitle(c.getString(c.getColumnIndex("title")));
        	ricetta.setGroup(this.getGroupById(c.getString(c.getColumnIndex("group_id"))));
        	ricetta.setLastVisit(c.getLong(c.getColumnIndex("lv")));
        	ricette.add(ricetta);
        }
        c.close();
        isInReading = false;
        return ricette;
	}
	
	/**
	 * The same query as getNowHistory with the comparison reversed: every visit older than the
	 * cutoff, newest first, with no lower bound on age.
	 */
	public List<Ricetta> getBackTenDaysHistory(){
        isInReading = true;
        long timestampLimit = new Date().getTime() - History.HISTORY_TIMESTAMP_LIMIT;

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = "select r.*, h.last_visit as lv from recipes as r inner join history as h on r._id = h._id inner join groups as g on r.group_id = g._id where lv < ? order by h.last_visit desc";
        String[] params = {String.valueOf(timestampLimit)};
        Cursor c = db.rawQuery(sql, params);
        List<Ricetta> ricette = new ArrayList<Ricetta>();
        while (c.moveToNext()) {
            Ricetta ricetta = new Ricetta();
            ricetta.setKey(c.getString(c.getColumnIndex("_id")));
            ricetta.setTitle(c.getString(c.getColumnIndex("title")));
            ricetta.setGroup(this.getGroupById(c.getString(c.getColumnIndex("group_id"))));
            ricetta.setLastVisit(c.getLong(c.getColumnIndex("lv")));
            ricette.add(ricetta);
        }
        c.close();
        isInReading = false;
        return ricette;
    }
	
	/**
	 * Trims the id before matching, and returns true when any history row has that id.
	 */
	public boolean isRecipeAlreadyVisited(String id_recipe){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String[] columns = {"_id"};
		String[] params = {id_recipe.trim()};
		Cursor c = db.query("history", columns, "_id = ?", params, null, null, null);
		boolean isVisited = c.getCount() > 0;
		c.close();
		return isVisited;
	}
	
	/**
	 * isInReading stays set while getGroupById runs inside the loop, and that inner call clears it
	 * when it returns.
	 */
	public List<Ricetta> searchRecipes(String filter){
		isInReading = true;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// distinct: the join gives a recipe once for each of its meta rows
		String sql = "select distinct recipes.* from recipes left outer join meta_ricetta on recipes._id = meta_ricetta.id_ricetta where recipes.title like ? or meta_ricetta.meta_value = ? order by title";
        // The filter is trimmed, then used twice. For "Pasta " the title test is LIKE '%Pasta%',
        // which SQLite matches case-insensitively for ASCII letters, and the meta test is an exact
        // equality with "PASTA".
        Cursor c = db.rawQuery(sql, new String[]{"%" + filter.trim() + "%",filter.trim().toUpperCase()});
        List<Ricetta> ricetteTrovate = new ArrayList<Ricetta>();
		while (c.moveToNext()) {
        	Ricetta ricetta = new Ricetta();
        	ricetta.setKey(c.getString(c.getColumnIndex("_id")));
        	ricetta.setTitle(c.getString(c.getColumnIndex("title")));
        	ricetta.setAbstract(c.getString(c.getColumnIndex("abstract")));
        	ricetta.setDirections(c.getString(c.getColumnIndex("directions")));
        	ricetta.setEngagement(c.getInt(c.getColumnIndex("engagement")));
        	ricetta.setCooktime(c.getInt(c.getColumnIndex("cooktime")));
        	ricetta.setPreptime(c.getInt(c.getColumnIndex("preptime")));
        	ricetta.setYield(c.getInt(c.getColumnIndex("yield")));
        	ricetta.setVideo(c.getString(c.getColumnIndex("video")));
        	ricetta.setBackgroundImage(c.getString(c.getColumnIndex("backgroundImage")));
        	ricetta.setAuthor(c.getString(c.getColumnIndex("author")));
        	ricetta.setTileImage(c.getString(c.getColumnIndex("tileImage")));
        	ricetta.setFeatured_guid_ID(c.getInt(c.getColumnIndex("featured_guid_ID")));
        	ricetta.setSuggestions(c.getString(c.getColumnIndex("suggestions")));
        	ricetta.setCuriosities(c.getString(c.getColumnIndex("curiosities")));
        	ricetta.setRelated(c.getString(c.getColumnIndex("related")));
        	Voti votes = new Voti();
			votes.setCount(c.getInt(c.getColumnIndex("votes_count")));
			votes.setAverage(c.getInt(c.getColumnIndex("votes_average")));
			ricetta.setVotes(votes);
			ricetta.setUrl(c.getString(c.getColumnIndex("url")));
			ricetta.setPublish_date(c.getString(c.getColumnIndex("publish_date")));
			// Each match loads its full group by id, so the recipe's group_id must exist in
			// groups.
			ricetta.setGroup(this.getGroupById(c.getString(c.getColumnIndex("group_id"))));
        	ricetteTrovate.add(ricetta);
        }
        c.close();
        isInReading = false;

        return ricetteTrovate;
	}
	

}
