/*
 * Tests that drive the app through a Host the way a user does. Each test opens the app, skips the
 * splash, and follows taps by visible text or by id. It then checks the top activity, the order of
 * the shown texts, the app's SQLite data (read through GenericDAO or opened directly), and the
 * audit map kept by StandInServers.recipes(). The assertions depend on fixed data: recipe names,
 * ids 101 to 108 and category counts. Because the servers are shared by the whole run, a test that
 * depends on audits resets that map first.
 */
package it.dortelor.ricettepercucinare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;

import com.parse.ParseUser;

import it.dortelor.ricettepercucinare.db.GenericDAO;
import it.dortelor.ricettepercucinare.modal.ModalConsigli;
import it.dortelor.ricettepercucinare.modal.ModalListaIngredienti;
import it.dortelor.ricettepercucinare.modal.ModalPreparazione;

import host.Host;
import host.HostTestRunner;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.StandInServers;
import zenrivan.ricetteitaliane.R;

/** Jobs 3, 5-11 and 27: browsing from the home, as a user does. */
@RunWith(HostTestRunner.class)
public class BrowseTest {

    /**
     * Set by open at the start of each test and read by before, so open must run before any check.
     */
    private Host host;

    /**
     * Logs out only when a Parse user is current, so a login made by one test does not carry into
     * the next. Any error from the logout is ignored.
     */
    @After
    public void logOut() {
        if (ParseUser.getCurrentUser() != null) {
            ParseUser.logOutInBackground(e -> { });
        }
    }

    /**
     * The taps run in order, each on the screen the previous one left. With no taps, the test
     * starts on the home screen right after the splash.
     */
    private Host open(String... taps) {
        host = new Host().launch().tap("Salta");
        for (String tap : taps) {
            host.tap(tap);
        }
        return host;
    }

    /**
     * Compares first occurrences in the shown texts. It is false when first is missing. It is also
     * false when second is missing, since indexOf then gives -1. For texts [A, B], before(A, B) is
     * true and before(B, A) is false.
     */
    private boolean before(String first, String second) {
        List<String> texts = host.texts();
        return texts.contains(first) && texts.indexOf(first) < texts.indexOf(second);
    }

    @Test
    public void categoryPagesItsRecipesNewestFirstAndClearsTheNewBadge() {
        open("Primi piatti");
        assertTrue(host.top() instanceof RicettePerCategoria);
        assertTrue(before("Gnocchi di patate", "Risotto allo zafferano"));
        assertTrue(before("Risotto allo zafferano", "Spaghetti alle vongole"));
        host.back();
        List<String> texts = host.texts();
        // Takes the three texts starting at the first "Primi piatti" on the home screen. They must
        // be that label, then "3", then the next category.
        assertEquals(List.of("Primi piatti", "3", "Secondi piatti"), texts.subList(texts.indexOf("Primi piatti"), texts.indexOf("Primi piatti") + 3));

        // a featured group with no recipes of its own shows its list of recipe ids
        ((ViewPager) host.find("id/pager_cat_special")).setCurrentItem(2);
        // Settles between the page change and the tap, so the tap searches the page that is now
        // current.
        host.settle();
        host.tap("Menu dell'estate");
        assertTrue(host.shows("Spaghetti alle vongole"));
        assertTrue(host.shows("Pollo alla cacciatora"));
    }

    @Test
    public void topTabListsTheMostAuditedRecipesFirst() {
        // Clears the shared audit counts so that only 107 (9) and 105 (4) have any, and audits
        // left by earlier tests cannot change the order.
        StandInServers.recipes().audits.clear();
        StandInServers.recipes().audits.put("107", 9);
        StandInServers.recipes().audits.put("105", 4);
        open("Top");
        assertTrue(host.shows(host.app.getString(R.string.top_del_giorno)));
        assertTrue(before("Crostata di marmellata", "Pollo alla cacciatora"));
        assertTrue(before("Pollo alla cacciatora", "Bruschetta al pomodoro"));
    }

    @Test
    public void specialsOpenAFeaturedOneAndAskALoginForTheOthers() {
        open("Speciali");
        assertTrue(host.top() instanceof SpecialiActivity);
        // Of the two specials, one leads to Login and the other opens its category directly.
        host.tap("Speciale Natale");
        assertTrue(host.top() instanceof Login);
        host.back();
        host.tap("Speciale Capodanno");
        assertTrue(host.top() instanceof RicettePerCategoria);
        assertTrue(host.shows("Tagliatelle al ragù"));
        host.back();
        host.back();
        // Goes back twice, to the home screen, and reopens the specials list to check that both
        // entries are still listed.
        host.tap("Speciali");
        // opened once, the special is still a special
        assertTrue(host.shows("Speciale Capodanno"));
        assertTrue(host.shows("Speciale Natale"));
    }

    @Test
    public void recipePageShowsTheRecipeAndRecordsTheVisitAndOfflineOpensOnlyVisitedOnes() {
        open("Dolci", "Tiramisù");
        assertTrue(host.top() instanceof MostraRicetta);
        for (String text : new String[] {"Tiramisù", "Luca Bianchi", "30 min", "0 min", "6 persone", "Facile",
                "Mascarpone", "250 g", "Crostata di marmellata"}) {
            assertTrue(text, host.shows(text));
        }
        // The text right after the "Preparazione" heading must be the start of the preparation.
        assertTrue(host.texts().get(host.texts().indexOf("Preparazione") + 1).startsWith("Montate i tuorli"));
        assertNotNull(host.find("id/imageview_ricetta_difficolta").getBackground());
        assertTrue(host.find("id/imageview_ricetta_gallery_3").isShown());
        // Reads the visit through the app's own DAO and closes it before the wait.
        GenericDAO dao = new GenericDAO(host.app);
        assertTrue(dao.isRecipeAlreadyVisited("106"));
        dao.close();
        // The audit reaches the server asynchronously, so the check polls for up to 5000 ms.
        assertTrue(host.waitFor(() -> StandInServers.recipes().audits.containsKey("106"), 5000));

        host.back();
        // With no active network, a recipe not yet visited shows the offline message, while the
        // visited Tiramisù still opens.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        host.tap("Crostata di marmellata");
        assertTrue(host.shows(host.app.getString(R.string.messaggio_app_offline)));
        host.tap("Ok");
        host.tap("Tiramisù");
        assertTrue(host.top() instanceof MostraRicetta);
    }

    @Test
    public void ingredientsPreparationAndTipsScreensShowTheRecipeAndClose() {
        open("Dolci", "Tiramisù", "Tutti gli ingredienti");
        assertTrue(host.top() instanceof ModalListaIngredienti);
        assertTrue(host.shows("Mascarpone") && host.shows("Savoiardi") && host.shows("Uova"));
        host.tap("Chiudi");
        assertTrue(host.top() instanceof MostraRicetta);

        // Opens the gallery button, taps the login button it leads to, then opens the gallery
        // again. The last assertion expects Gallery on top once the tips screen is closed.
        host.tap("id/btn_ricetta_apri_gallery").tap("Accedi con Facebook").tap("id/btn_ricetta_apri_gallery");
        host.tap("Preparazione");
        assertTrue(host.top() instanceof ModalPreparazione);
        // Index 2 of the shown texts must begin the preparation.
        assertTrue(host.texts().get(2).startsWith("Montate i tuorli"));
        host.tap("Chiudi").tap("Consigli");
        assertTrue(host.top() instanceof ModalConsigli);
        assertTrue(host.shows("Riposo in frigo di almeno quattro ore."));
        assertTrue(host.shows("Nato in Veneto negli anni Sessanta."));
        host.tap("Chiudi");
        assertTrue(host.top() instanceof Gallery);
    }

    @Test
    public void favouriteMarkSetsAndClearsTheFavourite() {
        open("Dolci", "Tiramisù", "Preferita");
        GenericDAO dao = new GenericDAO(host.app);
        // The DAO reads the stored flag for recipe 106 and the checkbox shows it. The second tap
        // must clear both.
        assertTrue(dao.getRecipeById("106").isPreferita());
        assertTrue(host.find("id/checkbox_ricetta_preferita").isSelected());
        host.tap("Preferita");
        assertFalse(dao.getRecipeById("106").isPreferita());
        assertFalse(host.find("id/checkbox_ricetta_preferita").isSelected());
        dao.close();
    }

    @Test
    public void favouritesTabPagesTheFavouritesUnderTheirCategoriesAndDropsAnUnmarkedOne() {
        // Marks Tiramisù, goes back twice to the home screen, marks Gnocchi, then opens the
        // favourites tab.
        open("Dolci", "Tiramisù", "Preferita", "Indietro", "Indietro", "Primi piatti", "Gnocchi di patate", "Preferita", "Preferiti");
        assertTrue(host.top() instanceof RicettePreferite);
        assertTrue(before("Primi piatti", "Gnocchi di patate"));
        assertTrue(before("Dolci", "Tiramisù"));
        // Unmarks Tiramisù from its page, then goes back. The favourites screen must drop it and
        // keep Gnocchi.
        host.tap("Tiramisù").tap("Preferita").back();
        assertTrue(host.top() instanceof RicettePreferite);
        assertFalse(host.shows("Tiramisù"));
        assertTrue(host.shows("Gnocchi di patate"));
    }

    @Test
    public void historyTabShowsTheLast40HoursThenTheOlderVisits() {
        open("Dolci", "Tiramisù", "Indietro", "Indietro", "Primi piatti", "Gnocchi di patate", "Indietro", "Indietro");
        // Opens the app's database file directly. It moves recipe 106's last visit to 48 hours ago
        // (172,800,000 ms), past the 40 hours in the test name, so Tiramisù falls under the older
        // heading while Gnocchi stays recent.
        SQLiteDatabase db = host.app.openOrCreateDatabase("leaf_ricette_it.mp3", Context.MODE_PRIVATE, null);
        ContentValues twoDaysAgo = new ContentValues();
        twoDaysAgo.put("last_visit", System.currentTimeMillis() - 48L * 3600 * 1000);
        db.update("history", twoDaysAgo, "_id = ?", new String[] {"106"});
        db.close();
        host.tap("Cronologia");
        assertTrue(host.top() instanceof History);
        assertTrue(before("Ricette viste di recente", "Gnocchi di patate"));
        assertTrue(before("Gnocchi di patate", "Ricette viste in passato"));
        assertTrue(before("Ricette viste in passato", "Tiramisù"));
    }

    @Test
    public void sevenRecentVisitsAndAnOlderOneGiveTwoHistoryPages() {
        open();
        SQLiteDatabase db = host.app.openOrCreateDatabase("leaf_ricette_it.mp3", Context.MODE_PRIVATE, null);
        // replace inserts or overwrites the row for each _id, so earlier visits do not add rows.
        for (int id = 101; id <= 108; id++) {
            ContentValues visit = new ContentValues();
            visit.put("_id", String.valueOf(id));
            // 101 two days ago, the others in the last hours
            visit.put("last_visit", System.currentTimeMillis() - (id == 101 ? 48L * 3600 * 1000 : (id - 101) * 60000L));
            db.replace("history", null, visit);
        }
        db.close();
        host.tap("Cronologia");
        assertEquals(2, ((ViewPager) host.find("id/pager_cronologia")).getAdapter().getCount());
    }

    @Test
    public void aFeaturedCategoryOpensAfterTheSystemMadeTheHomeAgain() {
        open();
        host.recreate();
        // After recreate the splash may come back, so it is skipped only when it is on top.
        if (host.top() instanceof Splashscreen) {
            host.tap("Salta");
        }
        // Polls for up to 20000 ms until the home screen is on top and shows the featured
        // category.
        assertTrue(host.waitFor(() -> host.top() instanceof RicettePerCucinareMain && host.shows("Pasta fresca fatta in casa"), 20000));
        host.tap("Pasta fresca fatta in casa");
        assertTrue(host.top() instanceof RicettePerCategoria);
    }

    @Test
    public void tabBarMenuButtonAndMenuKeyReachEveryScreenAndBackReturns() {
        // Walks each tab, the Menu button and the menu key. Each step checks the activity on top
        // before moving on.
        open("Top");
        assertTrue(host.top() instanceof RicettePerCategoria);
        host.tap("Preferiti");
        assertTrue(host.top() instanceof RicettePreferite);
        host.tap("Cronologia");
        assertTrue(host.top() instanceof History);
        host.tap("Avanzata");
        assertTrue(host.top() instanceof RicercaAvanzata);
        host.tap("Cerca");
        assertTrue(host.top() instanceof Ricerca);
        host.back();
        assertTrue(host.top() instanceof RicercaAvanzata);
        host.tap("Categorie");
        assertTrue(host.top() instanceof RicettePerCucinareMain);
        host.tap("Menu").tap("Info");
        assertTrue(host.top() instanceof Info);
        host.menuKey().tap("Impostazioni");
        assertTrue(host.top() instanceof Impostazioni);
        // Going back from a recipe returns to its category list, and going back again returns to
        // the home screen.
        host.tap("Categorie").tap("Secondi piatti").tap("Pollo alla cacciatora").back();
        assertTrue(host.top() instanceof RicettePerCategoria);
        host.back();
        assertTrue(host.top() instanceof RicettePerCucinareMain);
    }
}
