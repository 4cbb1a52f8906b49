/*
 * Stand-in for the recipes web service (api.cookbook.example, a server not rebuilt here). Every
 * answer is computed from its data file (stubs/data/recipes.json: groups, events and recipes with
 * their ingredients, gallery and change time) and from the audits it is sent. It also serves the
 * placeholder images and the info page that the data and the app's strings name, and the
 * subscription check, which answers unpaid.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class RecipesServiceStandIn {

    /** Audits per recipe id, from setAudit. */
    public final Map<String, Integer> audits = new ConcurrentHashMap<>();
    /** The uid and email of each authCallback call. */
    public final List<String> authCallbacks = new CopyOnWriteArrayList<>();

    private final JsonObject data;

    RecipesServiceStandIn(JsonObject data) {
        this.data = data;
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = StandInHttp.query(exchange);
        if (path.startsWith("/images/")) {
            StandInHttp.send(exchange, 200, "image/png", placeholderImage(path));
            return;
        }
        if (path.startsWith("/info/")) {
            StandInHttp.send(exchange, 200, "text/html; charset=utf-8", StandInHttp.utf8(
                    "<html><body><h1>Ricette Italiane</h1><p>Le ricette della cucina italiana, ogni giorno.</p>"
                    + "<p>Assistenza: assistenza@cookbook.example</p></body></html>"));
            return;
        }
        JsonObject answer;
        switch (path) {
            case "/v1/getRecipes":
                answer = recipes(query);
                break;
            case "/v1/getGroups":
                answer = elements(data.getAsJsonArray("groups"));
                break;
            case "/v1/getEvents":
                answer = elements(data.getAsJsonArray("events"));
                break;
            case "/v1/getTopRecipes":
                answer = topRecipes();
                break;
            case "/v1/getRecipes/byMeta/ofTheDay":
                answer = ofTheDay(Integer.parseInt(query.getOrDefault("ordinal", "1")));
                break;
            case "/v1/getRecipes/byIngredients":
                answer = byIngredients(query.getOrDefault("i", ""));
                break;
            case "/v1/parse/authCallback":
                authCallbacks.add(query.get("uid") + "|" + query.get("email"));
                answer = ok();
                break;
            case "/v1/setAudit":
                audits.merge(query.get("id"), 1, Integer::sum);
                answer = ok();
                break;
            case "/android/v1/getInAppInformations":
                // the subscription check (api.recipes-service.example) answers unpaid: it knows no purchase
                answer = JsonParser.parseString("{\"error\":{\"code\":404,\"errors\":[{\"reason\":\"purchaseTokenNotFound\"}]}}").getAsJsonObject();
                break;
            default:
                StandInHttp.send(exchange, 404, "text/plain", StandInHttp.utf8("not found"));
                return;
        }
        StandInHttp.send(exchange, 200, "application/json; charset=utf-8", StandInHttp.utf8(answer.toString()));
    }

    /** The recipes changed after the timestamp (all of them with showAll), and the server time. */
    private JsonObject recipes(Map<String, String> query) {
        long since = query.containsKey("showAll") ? Long.MIN_VALUE : Long.parseLong(query.getOrDefault("timestamp", "0"));
        JsonArray recipes = new JsonArray();
        for (JsonElement recipe : data.getAsJsonArray("recipes")) {
            if (recipe.getAsJsonObject().get("modified").getAsLong() > since) {
                recipes.add(recipe);
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("server_timestamp", System.currentTimeMillis() / 1000);
        answer.add("recipes", recipes);
        return answer;
    }

    /** Up to ten recipe ids, the most audited first; the data's order breaks ties. */
    private JsonObject topRecipes() {
        List<String> ids = new ArrayList<>();
        for (JsonElement recipe : data.getAsJsonArray("recipes")) {
            ids.add(recipe.getAsJsonObject().get("key").getAsString());
        }
        ids.sort((a, b) -> audits.getOrDefault(b, 0) - audits.getOrDefault(a, 0));
        JsonArray top = new JsonArray();
        for (String id : ids.subList(0, Math.min(10, ids.size()))) {
            top.add(Long.parseLong(id));
        }
        JsonObject answer = new JsonObject();
        answer.add("elements", top);
        return answer;
    }

    /**
     * One recipe a day for the next 60 days, each day named "WW-D" (ISO week, Monday = 1) as the
     * app names it. Each day has two recipes, and the ordinal picks which.
     */
    private JsonObject ofTheDay(int ordinal) {
        JsonArray recipes = data.getAsJsonArray("recipes");
        JsonArray days = new JsonArray();
        Calendar day = Calendar.getInstance();
        day.setFirstDayOfWeek(Calendar.MONDAY);
        day.setMinimalDaysInFirstWeek(4);
        for (int i = 0; i < 60; i++) {
            int dayOfYear = day.get(Calendar.DAY_OF_YEAR);
            JsonObject recipe = recipes.get((dayOfYear * 2 + ordinal - 1) % recipes.size()).getAsJsonObject();
            JsonObject element = new JsonObject();
            element.addProperty("id", recipe.get("key").getAsString());
            element.addProperty("day", String.format(Locale.ROOT, "%02d-%d", day.get(Calendar.WEEK_OF_YEAR),
                    (day.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1));
            days.add(element);
            day.add(Calendar.DAY_OF_YEAR, 1);
        }
        JsonObject answer = new JsonObject();
        answer.add("elements", days);
        return answer;
    }

    /** The ids of the recipes that hold every given ingredient, as one comma-separated string. */
    private JsonObject byIngredients(String ingredients) {
        List<String> wanted = new ArrayList<>();
        for (String ingredient : ingredients.split(",")) {
            if (!ingredient.trim().isEmpty()) {
                wanted.add(ingredient.trim().toLowerCase(Locale.ITALIAN));
            }
        }
        List<String> found = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray("recipes")) {
            JsonObject recipe = element.getAsJsonObject();
            StringBuilder held = new StringBuilder();
            for (JsonElement line : recipe.getAsJsonArray("ingredients")) {
                for (Map.Entry<String, JsonElement> entry : line.getAsJsonObject().entrySet()) {
                    held.append(entry.getKey().toLowerCase(Locale.ITALIAN)).append('\n');
                }
            }
            if (!wanted.isEmpty() && wanted.stream().allMatch(w -> held.indexOf(w) >= 0)) {
                found.add(recipe.get("key").getAsString());
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("elements", String.join(",", found));
        return answer;
    }

    private static JsonObject elements(JsonArray elements) {
        JsonObject answer = new JsonObject();
        answer.add("elements", elements);
        return answer;
    }

    private static JsonObject ok() {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", "ok");
        return answer;
    }

    /** A solid rectangle whose colour comes from the image's name. */
    static byte[] placeholderImage(String name) throws IOException {
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((name.hashCode() & 0xffff) / 65535f, 0.45f, 0.85f);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 160, 120);
        g.dispose();
        return png(image);
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
