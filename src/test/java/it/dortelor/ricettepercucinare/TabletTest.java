/*
 * Checks that a screen configuration at least 720 dp wide makes the app report a tablet and that
 * home, a category list, a recipe and the favourites list each show their tablet views. One test
 * moves through the app with Host by tapping visible text. The shown helper checks a view by id on
 * whichever activity is on top.
 */
package it.dortelor.ricettepercucinare;

import static org.junit.Assert.assertTrue;

import android.view.View;

import host.Host;
import host.HostTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import zenrivan.ricetteitaliane.R;

/** Job 28: the screens on a tablet (600 dp or wider) use their tablet views. */
@RunWith(HostTestRunner.class)
@Config(qualifiers = "sw720dp-w720dp-h1280dp")
public class TabletTest {

    /**
     * Gives false, not an exception, when the top activity's layout lacks the id; true only when
     * the view and all its ancestors are visible and attached.
     */
    private static boolean shown(Host host, int id) {
        View view = host.top().findViewById(id);
        return view != null && view.isShown();
    }

    @Test
    public void homeCategoryRecipeAndFavouritesShowTheirTabletViews() {
        Host host = new Host().launch().tap("Salta");
        assertTrue(((RicettePerCucinareApplication) host.app).isOnTablet());
        assertTrue(shown(host, R.id.admobview_header_tablet));

        host.tap("Dolci");
        assertTrue(shown(host, R.id.admobview_header_tablet));
        assertTrue(host.shows("Tiramisù") && host.shows("Crostata di marmellata"));

        host.tap("Tiramisù");
        assertTrue(host.shows("Il dolce italiano più famoso."));
        assertTrue(host.shows("Riposo in frigo di almeno quattro ore."));
        assertTrue(host.shows("Nato in Veneto negli anni Sessanta."));
        assertTrue(shown(host, R.id.btn_ricetta_condividi_pinterest));
        assertTrue(shown(host, R.id.imageview_ingrediente_3));
        // The recipe is marked favourite here so that the favourites list opened later contains
        // it; the Pinterest tap records an external intent whose data holds the recipe's
        // URL-encoded address.
        host.tap("Preferita").tap("Pinterest");
        assertTrue(host.externalIntents.get(host.externalIntents.size() - 1).getData().toString()
                .contains("url=http%3A%2F%2Fwww.cookbook.example%2Fricette%2Ftiramisu"));

        host.back();
        host.tap("Preferiti");
        assertTrue(host.top() instanceof RicettePreferite);
        assertTrue(host.shows("Tiramisù"));
        assertTrue(shown(host, R.id.admobview_header_tablet));
    }
}
