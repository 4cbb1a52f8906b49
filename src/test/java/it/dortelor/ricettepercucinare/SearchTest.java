/*
 * Exercises two searches. The search screen matches a word against recipe titles and keywords and
 * reports the count. The advanced search sends the typed ingredients to the recipes service and
 * lists the matches on a separate screen. When nothing is found, the app shows the no_result
 * toast, read through ShadowToast.
 */
package it.dortelor.ricettepercucinare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import host.Host;
import host.HostTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServers;
import zenrivan.ricetteitaliane.R;

/** Jobs 12 and 13: search by words and by ingredients. */
@RunWith(HostTestRunner.class)
public class SearchTest {

    @Test
    public void searchFindsTitlesAndKeywordsWithTheCountOrSaysNoResult() {
        Host host = new Host().launch().tap("Salta").tap("Cerca");
        assertTrue(host.top() instanceof Ricerca);
        host.type("edittext_ricerca", "pasta").search("edittext_ricerca");
        // "pasta" is the keyword of three recipes
        assertTrue(host.shows("3 ricette trovate"));
        assertTrue(host.shows("Spaghetti alle vongole") && host.shows("Tagliatelle al ragù"));
        host.type("edittext_ricerca", "pomodoro").search("edittext_ricerca");
        // One match uses the singular wording and three use the plural.
        assertTrue(host.shows("1 ricetta trovata"));
        assertTrue(host.shows("Bruschetta al pomodoro"));
        // a title, of a recipe with two keywords
        host.type("edittext_ricerca", "vongole").search("edittext_ricerca");
        assertTrue(host.shows("1 ricetta trovata"));
        host.type("edittext_ricerca", "caviale").search("edittext_ricerca");
        assertEquals(host.app.getString(R.string.no_result), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void advancedSearchSendsTheIngredientsAndPagesTheMatches() {
        Host host = new Host().launch().tap("Salta").tap("Avanzata").tap("Cerca ricette");
        // With no ingredient typed, the search is refused with errore_no_ingredienti.
        assertEquals(host.app.getString(R.string.errore_no_ingredienti), ShadowToast.getTextOfLatestToast());
        host.type("edittext_ricerca_avanzata_ingrediente_1", "farina").type("edittext_ricerca_avanzata_ingrediente_2", "uova")
                .tap("Cerca ricette");
        assertTrue(host.top() instanceof RisultatiRicercaAvanzata);
        // Ingredients are sent in field order, joined by commas in the i parameter, with language
        // it.
        assertTrue(StandInServers.httpRequests().contains("api.cookbook.example/v1/getRecipes/byIngredients?language=it&i=farina,uova"));
        assertTrue(host.shows("Crostata di marmellata") && host.shows("Tortellini in brodo"));
        assertFalse(host.shows("Tiramisù"));
        host.tap("Tortellini in brodo");
        assertTrue(host.top() instanceof MostraRicetta);
        // Two backs return from the recipe and the results to the advanced search. A third
        // ingredient with no match keeps the user there with the no_result toast.
        host.back().back();
        host.type("edittext_ricerca_avanzata_ingrediente_3", "caviale").tap("Cerca ricette");
        assertTrue(host.top() instanceof RicercaAvanzata);
        assertEquals(host.app.getString(R.string.no_result), ShadowToast.getTextOfLatestToast());
    }
}
