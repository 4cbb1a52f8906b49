/*
 * Fetches recipe catalogue data from a remote JSON web service and turns the replies into the
 * app's model objects; it also sends sign-in and recipe-view reports whose replies are ignored.
 * Each public method fills one URL template with the language string resource and passes it to
 * GETRequest, which blocks for the reply body and returns it as text or null. The method then
 * parses that text with org.json, and Gson for recipes. Recipe sync is incremental: getData sends
 * the timestamp saved by RicettePerCucinareUtils and saves the server's new one after parsing.
 * Failures are printed rather than thrown, and getData, getGroups, getSpeciali and advancedSearch
 * return null on an I/O or JSON error.
 */
package it.dortelor.ricettepercucinare.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import it.dortelor.ricettepercucinare.objects.DettaglioIngrediente;
import it.dortelor.ricettepercucinare.objects.Gallery;
import it.dortelor.ricettepercucinare.objects.Group;
import it.dortelor.ricettepercucinare.objects.Ingrediente;
import it.dortelor.ricettepercucinare.objects.Ricetta;
import it.dortelor.ricettepercucinare.objects.RicettaDelGiorno;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zenrivan.ricetteitaliane.R;

public class WebservicesInterface {
	
	/**
	 * Filled by getData with the language code and the stored sync timestamp, which goes into the
	 * %d slot.
	 */
	private final static String method_get_data = "http://api.cookbook.example/v1/getRecipes?language=%s&timestamp=%d";
	private final static String method_get_all_data = "http://api.cookbook.example/v1/getRecipes?language=%s&showAll=1";
	private final static String endpoint_get_groups = "http://api.cookbook.example/v1/getGroups?language=%s";
	private final static String endpoint_speciali = "http://api.cookbook.example/v1/getEvents?language=%s";
	private final static String endpoint_top_recipes = "http://api.cookbook.example/v1/getTopRecipes?language=%s";
	/**
	 * getRicetteDelGiorno fetches both this and the next template; entries from this one are
	 * tagged number 2 and entries from the next, which adds ordinal=2, number 1.
	 */
	private final static String endpoint_seconde_ricette_del_giorno = "http://api.cookbook.example/v1/getRecipes/byMeta/ofTheDay?language=%s";
	private final static String endpoint_prime_ricette_del_giorno = "http://api.cookbook.example/v1/getRecipes/byMeta/ofTheDay?ordinal=2&language=%s";
	/**
	 * The i slot takes the comma-joined ingredient list from advancedSearch; GETRequest only
	 * replaces its spaces with %20.
	 */
	private final static String method_advanced_search = "http://api.cookbook.example/v1/getRecipes/byIngredients?language=%s&i=%s";
	private final static String endpoint_authcallback = "http://api.cookbook.example/v1/parse/authCallback?uid=%s&email=%s&language=%s";	
	/**
	 * The sponsored slot receives the text true or false.
	 */
	private final static String endpoint_audit = "http://api.cookbook.example/v1/setAudit?id=%s&source=app_android&uid=%s&sponsored=%s&language=%s";	
	
	
	/**
	 * Returns the parsed recipes, an empty list when GETRequest gives null, or null when any
	 * recipe lacks a readable ingredients array or the reply is not JSON. One bad recipe therefore
	 * discards the whole batch.
	 */
	public static List<Ricetta> getData(Context context) {
		Gson gson = new GsonBuilder().create();
		List<Ricetta> ricette = new ArrayList<Ricetta>();
		try {
			String url = String.format(method_get_data, context.getString(R.string.language), RicettePerCucinareUtils.getLastDbUpdateTimestamp(context));
			String server_response = GETRequest(url);
			if (server_response != null) {
				JSONObject json = new JSONObject(server_response);
				
				JSONArray elementi = json.getJSONArray("recipes");
				Ricetta ricetta = new Ricetta();
				for (int i=0; i < elementi.length(); i++) {
					// Gson fills the plain fields; ingredients and gallery are rebuilt below from
					// the raw JSON and set over them.
					ricetta = gson.fromJson( elementi.getJSONObject(i).toString(), Ricetta.class);
					
					//INGREDIENTI 
					JSONArray ingredienti = elementi.getJSONObject(i).getJSONArray("ingredients");	
					List<Ingrediente> ingredientiInRicetta = new ArrayList<Ingrediente>();
					for(int c=0; c<ingredienti.length(); c++){
						JSONObject ingrediente = ingredienti.getJSONObject(c);
						// Each ingredient is an object with one key, the quantity-and-name text,
						// mapped to its details. For {"2 uova": {...}} the description is "2
						// uova". Only the first key is read, and an empty object makes next()
						// throw NoSuchElementException out of this method.
						String description = ingrediente.keys().next();//quantità e nome
						Ingrediente ing = new Ingrediente();
						// The recipe key is copied onto every ingredient and photo so they can be
						// stored apart from their recipe.
						ing.setId_recipe(ricetta.getKey());
						ing.setDescription(description);
						DettaglioIngrediente dettagli = gson.fromJson(ingrediente.getJSONObject(description).toString(), DettaglioIngrediente.class);
						ing.setDettaglio(dettagli);
						ingredientiInRicetta.add(ing);
					}
					ricetta.setIngredientiConDettaglio(ingredientiInRicetta);
					
					//GALLERY
					List<Gallery> gallery = new ArrayList<Gallery>();
					// The gallery is optional: a missing array leaves it empty, and a bad entry
					// stops the loop but keeps the photos already added.
					try{
						JSONArray galleryJson = elementi.getJSONObject(i).getJSONArray("gallery");
						for(int c=0; c<galleryJson.length(); c++){
							Gallery foto = gson.fromJson(galleryJson.getJSONObject(c).toString(), Gallery.class);
							foto.setRecipe_id(ricetta.getKey());
							gallery.add(foto);
						}
					} catch (JSONException e) { }
					ricetta.setGallery(gallery);
					
					ricette.add(ricetta);
				}
				
				// Saved only once every recipe was read, so a failed read is fetched again
				try {
					// Without server_timestamp the recipes are still returned, but the stored
					// timestamp stays the same, so the next sync asks for the same range.
					long server_timestamp = json.getLong("server_timestamp");
					RicettePerCucinareUtils.saveDbUpdateTimestamp(context, server_timestamp);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			ricette = null;
		} catch (JSONException e) {
			e.printStackTrace();
			ricette = null;
		}
		return ricette;
	}

	/**
	 * Builds the recipe groups from the elements array, sorted by nothing here and carrying the
	 * server's priority. Returns null when there is no reply or the top level cannot be parsed.
	 */
	public static List<Group> getGroups(Context context) {
		JSONArray elementi;
		
		List<Group> gruppi = null;
		
		try {
			String url = String.format(endpoint_get_groups, context.getString(R.string.language));
			String server_response = GETRequest(url);
			// Turning a missing body into an IOException makes this method return null, whereas
			// getData returns an empty list in that case.
			if (server_response == null) throw new IOException("No response");
			JSONObject json = new JSONObject(server_response);
			elementi = json.getJSONArray("elements");
            // The list is created only after elements parsed, so a reply without elements still
            // yields null.
            gruppi = new ArrayList<Group>();
			for(int i=0; i<elementi.length(); i++){
				// A missing id, name, image, meta, priority or description skips only that
				// element.
				try{
					Group gruppo = new Group();
					JSONObject gruppoJson = elementi.getJSONObject(i);
					gruppo.setKey(gruppoJson.getString("id"));
					gruppo.setTitle(gruppoJson.getString("name"));
					gruppo.setBackgroundImage(gruppoJson.getString("image"));
					// The same image URL serves as both background and group image.
					gruppo.setGroupImage(gruppoJson.getString("image"));
					JSONObject metaJson = gruppoJson.getJSONObject("meta");
					gruppo.setPriority(metaJson.getInt("priority"));
					gruppo.setDescription(metaJson.getString("description"));
					try{
						// id_recipes is optional; when absent, the group keeps whatever value
						// Group starts with.
						gruppo.setId_recipes(metaJson.getString("id_recipes"));
					} catch(JSONException e){ }					
					gruppi.add(gruppo);
				} catch(JSONException e) {}
			}
		} catch (IOException e){
			e.printStackTrace();
			gruppi = null;
		} catch (JSONException e) {
			e.printStackTrace();
			gruppi = null;
		}
		return gruppi;
	}
	
	/**
	 * Parses the same element layout as getGroups, from the events endpoint, with the same null
	 * and skip rules.
	 */
	public static List<Group> getSpeciali(Context context){
		JSONArray elementi;
		List<Group> speciali = null;
		try {
			String url = String.format(endpoint_speciali, context.getString(R.string.language));
			String server_response = GETRequest(url);
			if (server_response == null) throw new IOException("No response");
			JSONObject json = new JSONObject(server_response);
			elementi = json.getJSONArray("elements");
			speciali = new ArrayList<Group>();
			for(int i=0; i<elementi.length(); i++){
				try{
					Group gruppo = new Group();
					JSONObject gruppoJson = elementi.getJSONObject(i);
					gruppo.setKey(gruppoJson.getString("id"));
					gruppo.setTitle(gruppoJson.getString("name"));
					gruppo.setBackgroundImage(gruppoJson.getString("image"));
					gruppo.setGroupImage(gruppoJson.getString("image"));
					JSONObject metaJson = gruppoJson.getJSONObject("meta");
					gruppo.setPriority(metaJson.getInt("priority"));
					gruppo.setDescription(metaJson.getString("description"));
					try{
						gruppo.setId_recipes(metaJson.getString("id_recipes"));
					} catch(JSONException e){ }		
					speciali.add(gruppo);
				} catch(JSONException e) {}
			}
		} catch (IOException e){
			e.printStackTrace();
			speciali = null;
		} catch (JSONException e) {
			e.printStackTrace();
			speciali = null;
		}
		return speciali;
	}	

	/**
	 * Returns the elements value as text with every square bracket removed, so a string "[12,34]"
	 * becomes "12,34". Returns null on no reply or bad JSON.
	 */
	public static String getTopRecipes(Context context){
		String key_recipes = null;
		try {
			String url = String.format(endpoint_top_recipes, context.getString(R.string.language));
			String server_response = GETRequest(url);
			if (server_response == null) throw new IOException("No response");
			JSONObject json_top_recipes = new JSONObject(server_response);
			key_recipes = json_top_recipes.getString("elements").replaceAll("\\[", "").replaceAll("\\]","");
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return key_recipes;
	}
	
	/**
	 * Merges two independent requests. A failure in either only loses its own entries, so the
	 * result is never null but may be empty. The first request's entries come first.
	 */
	public static List<RicettaDelGiorno> getRicetteDelGiorno(Context context){
		JSONArray elements;
		List<RicettaDelGiorno> ricetteDelGiorno = new ArrayList<RicettaDelGiorno>();
		
		try {
			String url = String.format(endpoint_seconde_ricette_del_giorno, context.getString(R.string.language));
			String server_response = GETRequest(url);
			if (server_response == null) throw new IOException("No response");
			JSONObject json = new JSONObject(server_response);
			elements = json.getJSONArray("elements");
			for(int i=0; i<elements.length(); i++){
				try{
					RicettaDelGiorno ricetta = new RicettaDelGiorno();
					JSONObject ricettaJson = elements.getJSONObject(i);
					ricetta.setId(ricettaJson.getString("id"));
					ricetta.setPeriodo(ricettaJson.getString("day"));
					// The number tag is the only thing that tells the two request sets apart once
					// merged.
					ricetta.setNumberOfRecipe(2);
					ricetteDelGiorno.add(ricetta);
				} catch(JSONException e){
					e.printStackTrace();
				} 
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			String url = String.format(endpoint_prime_ricette_del_giorno, context.getString(R.string.language));
			String server_response = GETRequest(url);
			if (server_response == null) throw new IOException("No response");
			JSONObject json = new JSONObject(server_response);
			elements = json.getJSONArray("elements");
			for(int i=0; i<elements.length(); i++){
				try{
					RicettaDelGiorno ricetta = new RicettaDelGiorno();
					JSONObject ricettaJson = elements.getJSONObject(i);
					ricetta.setId(ricettaJson.getString("id"));
					ricetta.setPeriodo(ricettaJson.getString("day"));
					ricetta.setNumberOfRecipe(1);
					ricetteDelGiorno.add(ricetta);
				} catch(JSONException e){
					e.printStackTrace();
				} 
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ricetteDelGiorno;
	}

	/**
	 * Returns the ids of recipes matching all given ingredients as the server decides. An empty
	 * ingredient list sends no request and returns an empty list; a null reply also gives an empty
	 * list, while I/O or JSON errors give null.
	 */
	public static List<String> advancedSearch(Context context, List<String> ingredients){
		StringBuilder ingredientsQuery = new StringBuilder();
		List<String> ricetteIds = new ArrayList<String>();
		
		for(String ingrediente : ingredients)
			ingredientsQuery.append(ingrediente).append(",");
		
		if(ingredientsQuery.length() > 0){
			// Drops the trailing comma, so ["uova","latte"] gives "uova,latte," and then
			// "uova,latte".
			ingredientsQuery = new StringBuilder(ingredientsQuery.substring(0, ingredientsQuery.length()-1));
			
			String url = String.format(method_advanced_search, context.getString(R.string.language), ingredientsQuery);
			try {
				String server_response = GETRequest(url);
				if(server_response != null){
					JSONObject jsonResponse = new JSONObject(server_response);
					// elements must be a comma-separated string: "3,7" gives ids 3 and 7, and an
					// empty string gives a single empty id.
					String[] idsSplit = ((String)jsonResponse.get("elements")).split(",");
					for (String id : idsSplit) {
						ricetteIds.add(id);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				ricetteIds = null;
			} catch (JSONException e) {
				e.printStackTrace();
				ricetteIds = null;
			}
		} 
		return ricetteIds;
	}

	/**
	 * Tells the server which uid belongs to an email address; the reply is discarded and failures
	 * are only printed.
	 */
	public static void authCallbackUid(Context context, String uid, String email) {
		// Passing "@" as allowed keeps the at sign literal while other reserved characters in the
		// email are percent-encoded; uid is inserted as is.
		String url = String.format(endpoint_authcallback, uid, Uri.encode(email, "@"), context.getString(R.string.language));
		try {
			GETRequest(url);
		} catch (IOException e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Reports a view of a recipe and whether it was sponsored, ignoring the reply.
	 */
	public static void setAuditRecipe(Context context, String idRecipe, String uid, boolean sponsored) {
		String url = String.format(endpoint_audit, idRecipe, uid, String.valueOf(sponsored), context.getString(R.string.language));
		try {
			GETRequest(url);
		} catch (IOException e) {
			e.printStackTrace();
		}	
	}
	
	
	/**
	 * Returns the body text, or null for a null or blank URL or a protocol error. Other
	 * IOExceptions, such as timeouts or refused connections, reach the caller, which is why every
	 * public method catches them.
	 */
	private static String GETRequest(String url) throws IOException {
		String result = null;
		BufferedReader in = null;
		if(url == null || url.trim().equalsIgnoreCase(""))
			return result;
		// Only spaces are escaped here; any other characters the URL needs escaped must already be
		// encoded by the caller.
		url = url.replace(" ", "%20");
		Log.d("richiesta get", url);
		HttpGet request = new HttpGet(url);
		// Both the connect timeout and the read timeout are 20000 ms, so a call can block for
		// about 20 seconds at each stage.
		int timeoutConnection = 20000;
		int timeoutSocket = 20000;
		DefaultHttpClient client = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), timeoutConnection);
		HttpConnectionParams.setSoTimeout(client.getParams(), timeoutSocket);
		try {
			HttpResponse response = client.execute(request);
			in = new BufferedReader(
					new InputStreamReader(response.getEntity().getContent()));
			StringBuffer sb = new StringBuffer();
			String line = "";
			// Each line is rejoined with the platform separator, so the body gains a trailing
			// newline, which the JSON parsers skip as whitespace.
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
				sb.append(line + NL);
			}
			// The finally block closes the reader again, which a BufferedReader accepts without
			// error.
			in.close();
			result = sb.toString();
		} catch (ClientProtocolException e) {
			// protocol errors yield a null response
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Each call creates its own client, so shutting down its connection manager here
			// releases the connection every time.
			client.getConnectionManager().shutdown();
		}
		return result;
	}

}
