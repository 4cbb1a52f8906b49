/*
 * Covers the app's start in three cases. The splash syncs with the recipes service before opening
 * the home. With the service stopped, the home comes from the local database alone. With an empty
 * database and the service stopped, the empty-archive message appears and its Ok closes the app.
 * The row helper reads a home category row as flat visible texts.
 */
package it.dortelor.ricettepercucinare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.dortelor.ricettepercucinare.db.GenericDAO;
import it.dortelor.ricettepercucinare.utils.RicettePerCucinareUtils;

import host.Host;
import host.HostTestRunner;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import standin.StandInServers;

/** Job 1: the start, with the recipes service up, down, and with no data at all. */
@RunWith(HostTestRunner.class)
public class StartTest {

    /** The category row of the home: its name, then its recipe count and its "new" badge. */
    private static List<String> row(Host host, String category) {
        // Returns the category's text and up to two texts after it, with Math.min keeping the
        // sublist inside the list. A row without a badge therefore ends with the next category's
        // name, as in the Antipasti check. A missing category makes indexOf return -1, and subList
        // then throws.
        List<String> texts = host.texts();
        int at = texts.indexOf(category);
        return texts.subList(at, Math.min(at + 3, texts.size()));
    }

    @Test
    public void splashSyncsTheServiceAndOpensTheHome() {
        Host host = new Host().launchToHome();

        // started holds the started activity classes in order, and the splash is the second one.
        assertEquals(Splashscreen.class, host.started.get(1));
        assertEquals(1, host.activities().size());
        assertTrue(host.top() instanceof RicettePerCucinareMain);
        assertTrue(host.find("id/pager_indicator_cat_speciali").isShown());
        assertTrue(host.shows("Speciale Capodanno"));
        assertTrue(host.shows("Speciali"));
        // the service's new recipe (Gnocchi) joins the asset's two in "Primi piatti", with its badge
        assertEquals(List.of("Primi piatti", "3", "1"), row(host, "Primi piatti"));
        assertEquals(List.of("Antipasti", "1", "Primi piatti"), row(host, "Antipasti"));

        GenericDAO dao = new GenericDAO(host.app);
        assertEquals(3, dao.getIngredientsForRecipe("109").size());
        // a recipe that the service sends again keeps one row per ingredient
        RicettePerCucinareUtils.saveDbUpdateTimestamp(host.app, 0);
        dao.close();
        // With the timestamp zeroed, this launch syncs as though for the first time, so the counts
        // below must match the earlier ones.
        new Host().launchToHome();
        dao = new GenericDAO(host.app);
        assertEquals(3, dao.getIngredientsForRecipe("109").size());
        assertEquals(5, dao.getIngredientsForRecipe("102").size());
        dao.close();
    }

    @Test
    public void serviceDownOpensTheHomeFromTheDatabase() throws Exception {
        StandInServers.stop();
        Host host;
        try {
            host = new Host().launchToHome();
        } finally {
            // Restarting in finally keeps the servers up for later tests even if the launch
            // throws.
            StandInServers.start();
        }
        assertTrue(host.top() instanceof RicettePerCucinareMain);
        assertEquals(List.of("Primi piatti", "2", "Secondi piatti"), row(host, "Primi piatti"));
        assertTrue(host.shows("Pasta fresca fatta in casa"));
        assertFalse(host.shows("Speciale Capodanno"));
    }

    @Test
    public void noDataAtAllShowsTheEmptyArchiveAndOkClosesTheApp() throws Exception {
        GenericDAO dao = new GenericDAO(org.robolectric.RuntimeEnvironment.getApplication());
        dao.resetDb();
        dao.close();
        StandInServers.stop();
        Host host;
        try {
            host = new Host().launch();
        } finally {
            StandInServers.start();
        }
        // An effectively final copy, because the lambda cannot capture host, which is assigned
        // inside try.
        Host shown = host;
        assertTrue(host.waitFor(() -> shown.shows(shown.app.getString(zenrivan.ricetteitaliane.R.string.archivio_vuoto)), 10000));
        host.tap("Ok");
        assertTrue(host.activities().isEmpty());
    }
}
