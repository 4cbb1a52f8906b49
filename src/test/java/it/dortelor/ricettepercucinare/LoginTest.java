/*
 * Drives the app through Host in JUnit tests run by HostTestRunner. Each test taps views by their
 * labels, then checks the Parse current user, the Parse installation and the auth callbacks
 * recorded by StandInServers. The cases cover a social login on the splash, the e-mail prompt
 * shown when a login brings no address, the Login screen handing back to the screen that sent the
 * user there, and logout from the settings. A test that signs in leaves a current user behind, and
 * logOut clears it after each test.
 */
package it.dortelor.ricettepercucinare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.parse.ParseInstallation;
import com.parse.ParseUser;

import it.dortelor.ricettepercucinare.db.GenericDAO;
import it.dortelor.ricettepercucinare.utils.RicettePerCucinareUtils;

import host.Host;
import host.HostTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServers;
import zenrivan.ricetteitaliane.R;

/** Jobs 2, 17 and 18: social login on the splash and on the login screen, and logout. */
@RunWith(HostTestRunner.class)
public class LoginTest {

    /**
     * Runs after every test and logs out only when a user is current. The empty callback ignores
     * the outcome, so a failed logout does not fail the test.
     */
    @After
    public void logOut() {
        if (ParseUser.getCurrentUser() != null) {
            ParseUser.logOutInBackground(e -> { });
        }
    }

    @Test
    public void facebookLoginOnTheSplashWelcomesTheUserAndSyncsTheProfile() {
        // Seeds the local database before launch with recipe 106 as a favourite and category 4
        // followed, so the login can be seen copying both to the user and to the installation.
        GenericDAO dao = new GenericDAO(RuntimeEnvironment.getApplication());
        dao.setRecipeIsFavorite("106", true);
        dao.followCategory("4");
        dao.close();
        // Counts the auth callbacks already recorded, so the checks below see exactly the one this
        // login adds, whatever earlier tests left.
        int callbacks = StandInServers.recipes().authCallbacks.size();

        Host host = new Host().launch();
        host.find("Accedi con Facebook").performClick();
        assertTrue(host.waitFor(() -> host.shows("Ciao Giulia, bentornato!"), 10000));
        // Requiring a single activity, as well as the main one on top, shows that the splash has
        // finished and is not just covered.
        assertTrue(host.waitFor(() -> host.top() instanceof RicettePerCucinareMain && host.activities().size() == 1, 20000));

        ParseUser user = ParseUser.getCurrentUser();
        assertEquals("Giulia", user.getString("firstname"));
        assertEquals("giulia.rossi@example.com", user.getString("user_email"));
        // Local ids reach the server lists with an id_ prefix: favourite 106 becomes id_106 on the
        // user, and followed category 4 becomes channel id_4 on the installation.
        assertTrue(user.getList("favourite_recipes").contains("id_106"));
        assertTrue(ParseInstallation.getCurrentInstallation().getList("channels").contains("id_4"));
        assertEquals("http://api.cookbook.example/images/profilo.png", user.getString("picture"));
        assertEquals(callbacks + 1, StandInServers.recipes().authCallbacks.size());
        assertTrue(StandInServers.recipes().authCallbacks.get(callbacks).endsWith("|giulia.rossi@example.com"));
    }

    /**
     * Native graphics mode gives real pixel data. The circled image must have a transparent corner
     * pixel (alpha 0), while the plain one from the same address stays opaque (alpha 255), so
     * neither version replaces the other.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theProfileImageIsKeptCircledAndPlainApart() {
        String url = "http://api.cookbook.example/images/profilo.png";
        Bitmap circled = RicettePerCucinareUtils.getNormalImage(RuntimeEnvironment.getApplication(), url, true);
        Bitmap plain = RicettePerCucinareUtils.getNormalImage(RuntimeEnvironment.getApplication(), url, false);
        assertEquals(0, Color.alpha(circled.getPixel(0, 0)));
        assertEquals(255, Color.alpha(plain.getPixel(0, 0)));
    }

    @Test
    public void twitterLoginOnTheSplashAsksTheMissingEmail() {
        // This login sets the user's first name but no e-mail, so the splash stays and asks for
        // one.
        Host host = new Host().launch().tap("Accedi con Twitter");
        assertEquals("Marco", ParseUser.getCurrentUser().getString("firstname"));
        assertTrue(host.shows("Inserisci la tua e-mail"));
        // An address without a domain is refused with the no_valid_email toast and the prompt
        // stays. Only the valid address is saved to user_email and lets the main screen open.
        host.type("edittext_splash_input_email", "marco@").tap("Invia");
        assertEquals(host.app.getString(R.string.no_valid_email), ShadowToast.getTextOfLatestToast());
        host.type("edittext_splash_input_email", "marco.bianchi@example.com").tap("Invia");
        assertEquals("marco.bianchi@example.com", ParseUser.getCurrentUser().getString("user_email"));
        assertTrue(host.top() instanceof RicettePerCucinareMain);
    }

    @Test
    public void loginScreenReturnsOkAndTheSpecialThatNeededItOpens() {
        Host host = new Host().launch().tap("Salta").tap("Speciali").tap("Speciale Natale");
        assertTrue(host.top() instanceof Login);
        host.tap("Accedi con Facebook");
        assertTrue(ParseUser.getCurrentUser().isAuthenticated());
        assertTrue(host.top() instanceof RicettePerCategoria);
        assertTrue(host.shows("Speciale Natale"));
        assertTrue(host.shows("Tortellini in brodo"));
    }

    @Test
    public void loginScreenFromTheSettingsAsksTheTwitterEmailInItsDialog() {
        Host host = new Host().launch().tap("Salta").tap("Menu").tap("Impostazioni").tap("Accedi");
        assertTrue(host.top() instanceof Login);
        host.tap("Accedi con Twitter");
        assertTrue(host.shows("Inserisci la tua e-mail"));
        host.type("edittext_alertdialog_input_email", "marco.bianchi@example.com").tap("Invia");
        assertTrue(host.top() instanceof Impostazioni);
        assertEquals("marco.bianchi@example.com", ParseUser.getCurrentUser().getString("user_email"));
        assertTrue(host.shows("Esci"));
        assertFalse(host.shows("Accedi"));
    }

    @Test
    public void logoutFromTheSettingsSignsOutAndTheLabelsFollow() {
        Host host = new Host().launch().tap("Accedi con Facebook").tap("Menu").tap("Impostazioni");
        assertTrue(host.shows("Esci"));
        host.tap("Esci");
        assertNull(ParseUser.getCurrentUser());
        assertTrue(host.shows("Accedi"));
        assertFalse(host.shows("Esci"));
    }
}
