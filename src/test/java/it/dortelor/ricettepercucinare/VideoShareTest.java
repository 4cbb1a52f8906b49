package it.dortelor.ricettepercucinare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import host.Host;
import host.HostTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import zenrivan.ricetteitaliane.R;

/** Jobs 15 and 16: the recipe's video, and sharing it. */
@RunWith(HostTestRunner.class)
public class VideoShareTest {

    @Test
    public void videoButtonOpensThePlayerWithTheRecipesVideoItsCloseReturnsAndOfflineTheOfflinePage() {
        Host host = new Host().launch().tap("Salta").tap("Pasta fresca fatta in casa").tap("Tagliatelle al ragù").tap("Video");
        assertTrue(host.top() instanceof YoutubePlayer);
        // The page is checked by the embed address in the HTML handed to the WebView, so no
        // network fetch happens.
        assertTrue(page(host).contains("src=\"http://www.youtube.com/embed/dQw4w9WgXcQ?"));
        host.tap("Chiudi");
        assertTrue(host.top() instanceof MostraRicetta);

        // With a null active network the app sees no connection, so the same button now loads the
        // offline message instead of the embed.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        host.tap("Video");
        assertTrue(page(host).contains("Il video non &egrave; disponibile"));
    }

    /**
     * Reads the data of the last loadDataWithBaseURL call on the top activity's player WebView, so
     * the player must be on top when this is called.
     */
    private static String page(Host host) {
        return shadowOf((WebView) host.top().findViewById(R.id.webview_youtube_player)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void shareSendsTheRecipeToFacebookTwitterWhatsappAndEmail() {
        Host host = new Host().launch().tap("Salta").tap("Pasta fresca fatta in casa").tap("Tagliatelle al ragù");
        // Twitter, e-mail and WhatsApp all send this text; Twitter's copy adds the account handle
        // after it.
        String text = "Ho trovato questa ricetta: Tagliatelle al ragù http://www.cookbook.example/ricette/tagliatelle-al-ragu";

        host.tap("Facebook");
        assertTrue(host.shows("Tagliatelle al ragù"));
        assertTrue(host.shows("Il primo della domenica.\nhttp://www.cookbook.example/ricette/tagliatelle-al-ragu"));
        host.tap("Pubblica");
        assertEquals(host.app.getString(R.string.facebook_condivisione_ok), ShadowToast.getTextOfLatestToast());

        host.tap("Twitter");
        Intent tweet = host.externalIntents.get(host.externalIntents.size() - 1);
        assertEquals("com.twitter.android", tweet.getPackage());
        assertEquals(text + " @ricetteitaliane", tweet.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(tweet.hasExtra(Intent.EXTRA_STREAM));

        // WhatsApp is not installed: its button gives way to e-mail
        assertTrue(host.texts().toString(), host.find("WhatsApp") == null);
        host.tap("E-mail");
        // The recorded intent carries the mail in EXTRA_INTENT, as a chooser does, so the type and
        // text are read from the inner intent.
        Intent mail = host.externalIntents.get(host.externalIntents.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals(text, mail.getStringExtra(Intent.EXTRA_TEXT));

        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // Registering WhatsApp with the package manager shadow does not redraw the open recipe, so
        // the test goes back and reopens it before tapping the button.
        shadowOf(host.app.getPackageManager()).installPackage(whatsapp);
        host.back();
        host.tap("Tagliatelle al ragù").tap("WhatsApp");
        Intent message = host.externalIntents.get(host.externalIntents.size() - 1);
        assertEquals("com.whatsapp", message.getPackage());
        assertEquals(text, message.getStringExtra(Intent.EXTRA_TEXT));
    }
}
