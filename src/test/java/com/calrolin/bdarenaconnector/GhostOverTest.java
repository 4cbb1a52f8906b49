/*
 * Exercises the ghost-over video ad, both from the app's own start and through its parts one by
 * one. The home-screen tests launch the app with Host, leave the splash, wait for the "start"
 * tracking request and then act on the player's window; the others build a VAST parser, media
 * manager, player or frequency-cap settings directly. Each test judges the ad by the HTTP requests
 * that StandInServers recorded since the test instance was made, and by events gathered with
 * BDArenaConnectorTest's recorders. Tests that stop StandInServers start them again in a finally
 * block.
 */
package com.calrolin.bdarenaconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.calrolin.bdarenaconnector.core.BDArenaConnectorCore;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.calrolin.bdarenaconnector.ghostover.BDArenaGhostOver;
import com.calrolin.bdarenaconnector.ghostover.BDArenaGhostOverListener;
import com.calrolin.bdarenaconnector.ghostover.manager.BDArenaGhostOverMediaManager;
import com.calrolin.bdarenaconnector.ghostover.player.BDArenaGhostOverPlayer;
import com.calrolin.bdarenaconnector.ghostover.player.BDArenaGhostOverPlayerListener;
import com.calrolin.bdarenaconnector.ghostover.vast.BDArenaGhostOverVASTParser;
import com.calrolin.bdarenaconnector.ghostover.vast.data.BDArenaGhostOverVAST;
import com.calrolin.bdarenaconnector.utils.BDArenaFrequencyCapManager;
import com.calrolin.bdarenaconnector.utils.BDUtils;

import host.Host;
import host.HostTestRunner;
import host.ShownSurfaceView;

import it.dortelor.ricettepercucinare.RicettePerCucinareMain;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import com.sun.net.httpserver.HttpServer;

import standin.StandInServers;

/** Job 32: the ghost-over ad, from the app's start, and the rules it rests on. */
@RunWith(HostTestRunner.class)
public class GhostOverTest {

    private static final String MEDIA = "adv.arenadaemon.example/ghostover/";

    /**
     * Read as the test instance is made, which JUnit 4 runners do once per test, so requests()
     * leaves out what earlier tests caused.
     */
    private final int requestsBefore = StandInServers.httpRequests().size();

    /** The ghost-over's requests that the stand-in got in this test. */
    private List<String> requests() {
        List<String> all = StandInServers.httpRequests();
        // Taken anew at each call, so it includes requests that came in since the last one.
        return all.subList(requestsBefore, all.size());
    }

    private boolean tracked(String event) {
        // An exact match: a tracking URL with any further query parameter would not count.
        return requests().contains(MEDIA + "track?event=" + event);
    }

    /** The player's window, over the home screen, once the ad has started. */
    private BDArenaGhostOverPlayer startedPlayer(Host host) {
        assertTrue(host.waitFor(() -> tracked("start"), 30000));
        List<View> windows = host.windows();
        // Windows are listed bottom first, so finding the activity's decor view just below the
        // last window shows the player sits directly over the home screen in a window of its own.
        assertEquals(host.top().getWindow().getDecorView(), windows.get(windows.size() - 2));
        return (BDArenaGhostOverPlayer) windows.get(windows.size() - 1);
    }

    private static void tapAt(View view, float x, float y) {
        // A lone ACTION_UP at (x, y) in the player's own coordinates; the player acts on it
        // without an ACTION_DOWN before it.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void ghostOverPlaysOverTheHomeScreenIsTrackedMutedAndCapped() throws Exception {
        // Tapping "Salta" leaves the splash screen, and the home activity must then be on top.
        Host host = new Host().launch().tap("Salta");
        assertTrue(host.top() instanceof RicettePerCucinareMain);
        BDArenaGhostOverPlayer player = startedPlayer(host);
        // the mute button, 30 dp square, 10 dp from the bottom left corner
        tapAt(player, 25, player.getHeight() - 25);
        // The second tap on the same spot turns the sound back on, so both a mute and an unmute
        // request are expected below.
        tapAt(player, 25, player.getHeight() - 25);
        assertTrue(host.waitFor(() -> tracked("complete"), 30000));

        for (String event : Arrays.asList("wrapper_impression", "impression", "firstQuartile", "midpoint", "thirdQuartile", "wrapper_complete", "mute", "unmute")) {
            assertTrue(event, tracked(event));
        }
        // More than 30 frames drawn to the player's surface shows the video was rendered and not
        // only tracked.
        assertTrue(((ShownSurfaceView) Shadow.extract(player)).framesPosted() > 30);
        // the media for the phone's tall screen
        assertTrue(requests().contains(MEDIA + "gomap?ratio=9x16"));
        assertFalse(requests().contains(MEDIA + "gomap?ratio=16x9"));

        List<Object> events = new CopyOnWriteArrayList<>();
        BDArenaConnector.getInstance().registerEventsObserver(BDArenaConnectorTest.observer(events));
        BDArenaConnector.getInstance().advRequestGhostOverAd(host.top());
        // After the one full display, a second request is refused with error code 804 instead of
        // being played.
        assertEquals(804, ((BDArenaError) BDArenaConnectorTest.waitFor(events, "arenaAdvConnectorGhostOverDidFailToReceiveAd")).getCode());
    }

    @Test
    public void aTapOnTheCallToActionOpensItsClickThrough() {
        Host host = new Host().launch().tap("Salta");
        BDArenaGhostOverPlayer player = startedPlayer(host);
        // near the bottom of the call to action, at (80, 480) 200 x 80 on the 360 x 640 portrait frame,
        // where it is drawn: the frame fits the width and is centred on the height
        float fitH = player.getWidth() * 640f / 360;
        // With a 360 x 740 player, fitH = 360 * 640 / 360 = 640 and the frame starts (740 - 640) /
        // 2 = 50 px down, so the tap lands at (180, 600), inside the action's rows 480 to 560
        // moved down to 530 to 610.
        tapAt(player, player.getWidth() * 180f / 360, (player.getHeight() - fitH) / 2 + 550 * fitH / 640);
        host.settle();
        // The click-through opens outside the app, so Host records its intent instead of starting
        // an activity; the last one recorded is the landing page.
        Intent landing = host.externalIntents.get(host.externalIntents.size() - 1);
        assertEquals(Intent.ACTION_VIEW, landing.getAction());
        assertEquals("http://www.cookbook.example/offerte/ricettario", landing.getDataString());
        // The click is also reported as its own tracking request.
        assertTrue(host.waitFor(() -> tracked("action_click"), 5000));
    }

    @Test
    public void anAdServerThatClosesBeforeItsLineEndsBringsNoAd() throws Exception {
        Host host = new Host();
        // the auth that the app asks for at start comes first
        assertTrue(host.waitFor(() -> BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated(), 10000));
        List<Object> events = new CopyOnWriteArrayList<>();
        BDArenaConnector.getInstance().registerEventsObserver(BDArenaConnectorTest.observer(events));
        // Stopped so that the socket below can take port 9500 and be the server that the ad
        // request reaches.
        StandInServers.stop();
        try (ServerSocket server = new ServerSocket(9500)) {
            new Thread(() -> {
                try (Socket socket = server.accept()) {
                    // It writes one plain-text line, reads up to 4096 bytes of the request and
                    // closes, giving no answer of the form the connector looks for.
                    socket.getOutputStream().write("welcome to arena adv\n".getBytes(StandardCharsets.UTF_8));
                    socket.getInputStream().read(new byte[4096]);
                } catch (IOException e) {
                    // the test sees no ad either way
                }
            }).start();
            // A bare Robolectric activity is enough as the activity the ad would show over.
            BDArenaConnector.getInstance().advRequestGhostOverAd(Robolectric.buildActivity(Activity.class).setup().get());
            // The broken answer must end as a failed ad with code 801, not as a hang or an
            // exception.
            assertEquals(801, ((BDArenaError) BDArenaConnectorTest.waitFor(events, "arenaAdvConnectorGhostOverDidFailToReceiveAd")).getCode());
        } finally {
            // Brought back up for later tests, whatever the assertions did.
            StandInServers.start();
        }
    }

    @Test
    public void vastWrapperChainAddsUpAndAMissingTagFails() throws Exception {
        List<Object> results = new CopyOnWriteArrayList<>();
        BDArenaGhostOverVASTParser.BDArenaGhostOverVASTParserListener listener = new BDArenaGhostOverVASTParser.BDArenaGhostOverVASTParserListener() {
            @Override
            public void parserSuccess(BDArenaGhostOverVAST vast) {
                results.add(vast);
            }

            @Override
            public void parserError() {
                results.add("error");
            }
        };
        Host host = new Host();
        // The parser follows the wrapper to its ad and reports once, through parserSuccess or
        // parserError, so the results list grows by one per traversal.
        new BDArenaGhostOverVASTParser(host.app, "http://" + MEDIA + "wrapper", listener).performTraverse();
        assertTrue(host.waitFor(() -> results.size() == 1, 10000));
        BDArenaGhostOverVAST vast = (BDArenaGhostOverVAST) results.get(0);
        // Both levels of the chain are kept: tags in the order followed, the wrapper's impression
        // before the ad's, and one complete tracker from each level, which makes two.
        assertEquals(Arrays.asList("http://" + MEDIA + "wrapper", "http://" + MEDIA + "vast"), vast.getTags());
        assertEquals(Arrays.asList("http://" + MEDIA + "track?event=wrapper_impression", "http://" + MEDIA + "track?event=impression"), vast.getImpressions());
        assertEquals(2, vast.getTrackingEvents().get("complete").size());
        assertEquals(178, vast.getMediaFiles().get(0).getAspectRatio());
        assertEquals(56, vast.getMediaFiles().get(1).getAspectRatio());
        assertEquals("http://www.cookbook.example/offerte/ricettario", vast.getExtensionActionClicks().get("ricettario").getClickThrough());

        // A tag URL that leads to no ad ends in parserError and not in a partial result.
        new BDArenaGhostOverVASTParser(host.app, "http://" + MEDIA + "missing", listener).performTraverse();
        assertTrue(host.waitFor(() -> results.size() == 2, 10000));
        assertEquals("error", results.get(1));

        // a wrapper that leads back to itself
        HttpServer server = HttpServer.create(new InetSocketAddress(0), 0);
        // The server from port 0 runs on whatever free port it got; it answers every request with
        // a wrapper whose tag URI is its own URL, so following it never reaches an ad.
        String loop = "http://adv.arenadaemon.example:" + server.getAddress().getPort() + "/loop";
        server.createContext("/loop", exchange -> {
            byte[] body = ("<VAST version=\"2.0\"><Ad><Wrapper><AdSystem>Loop</AdSystem><VASTAdTagURI><![CDATA[" + loop
                    + "]]></VASTAdTagURI></Wrapper></Ad></VAST>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            new BDArenaGhostOverVASTParser(host.app, loop, listener).performTraverse();
            assertTrue(host.waitFor(() -> results.size() == 3, 10000));
            // The parser must give up on the loop and report an error within 10 s.
            assertEquals("error", results.get(2));
        } finally {
            // stop(0) closes at once, so the port is not held for later tests.
            server.stop(0);
        }
    }

    /**
     * The land qualifier gives the device a landscape configuration, and the media request's ratio
     * must follow it.
     */
    @Test
    @Config(qualifiers = "land")
    public void aWideScreenGetsTheWideMediaAndTheAdIsReady() {
        Host host = new Host();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> events = new CopyOnWriteArrayList<>();
        BDArenaGhostOver ghostOver = new BDArenaGhostOver(host.app);
        // The listener answers the current-activity call with the activity and returns null for
        // every other call, which it only records by name.
        ghostOver.setListener((BDArenaGhostOverListener) java.lang.reflect.Proxy.newProxyInstance(BDArenaGhostOverListener.class.getClassLoader(),
                new Class<?>[] {BDArenaGhostOverListener.class}, (proxy, method, args) -> {
                    events.add(method.getName());
                    return method.getName().equals("arenaGhostOverGetCurrentActivityForGhostOver") ? activity : null;
                }));
        // The wrapper URL is given by the test itself, with no auth or ad server in between.
        ghostOver.requestAd(activity, "http://" + MEDIA + "wrapper");
        assertTrue(host.waitFor(() -> events.contains("arenaGhostOverReadyToPlay"), 30000));
        assertTrue(requests().contains(MEDIA + "gomap?ratio=16x9"));
        assertFalse(requests().contains(MEDIA + "gomap?ratio=9x16"));
    }

    @Test
    @Config(qualifiers = "land")
    public void anAdWithOnlyItsPortraitClipThatBreaksInLandscapeReportsTimeZero() throws Exception {
        Host host = new Host();
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        List<Object> results = new CopyOnWriteArrayList<>();
        // The recorder stores mediaSuccess and its JSON as two entries, so the media map's JSON
        // sits at index 1.
        new BDArenaGhostOverMediaManager(host.app).checkMediaFilesAvailability(new URL("http://" + MEDIA + "gomap?ratio=9x16"),
                (BDArenaGhostOverMediaManager.BDArenaGhostOverMediaManagerListener) BDArenaConnectorTest.recorder(results,
                        BDArenaGhostOverMediaManager.BDArenaGhostOverMediaManagerListener.class));
        assertTrue(host.waitFor(() -> !results.isEmpty(), 30000));
        JSONObject ghostOver = ((JSONObject) results.get(1)).getJSONObject("ghostover");
        // Only the portrait clip is left, although the configuration is landscape.
        ghostOver.getJSONObject("media_files").remove("landscape");

        BDArenaGhostOverPlayer player = new BDArenaGhostOverPlayer(controller.get(),
                (BDArenaGhostOverPlayerListener) BDArenaConnectorTest.recorder(results, BDArenaGhostOverPlayerListener.class));
        player.setupPlayer(ghostOver);
        // play() is tried again each round and counts only once it returns true.
        assertTrue(host.waitFor(() -> player.play(), 30000));
        // away from the app for more than the five seconds that the player waits
        controller.pause();
        assertTrue(host.waitFor(() -> results.contains("playerDidBreak"), 10000));
        // The break's argument, the playback time reached, must be 0.
        assertEquals(0L, results.get(results.indexOf("playerDidBreak") + 1));
    }

    @Test
    public void frequencyCapCountsDisplaysPerDayAndTheTimeBetweenThem() throws Exception {
        Host host = new Host();
        // Three items under settings version "1": "capped" allows 2 displays a day with no
        // spacing, "spaced" needs 600 s between displays, and "later" carries one session rule.
        BDArenaFrequencyCapManager.updateFrequencyCapSettings(host.app, new JSONObject(
                "{\"capped\": {\"daily_playable_video_count\": 2, \"time_interval_between_ads_in_secs\": 0},"
                + " \"spaced\": {\"time_interval_between_ads_in_secs\": 600},"
                + " \"later\": {\"time_interval_between_ads_in_secs\": 0, \"rules\": [{\"daily_session_index\": 0, \"daily_session_index_comparator\": 0}]}}"), "1");
        assertTrue(BDArenaFrequencyCapManager.canDisplayAdForItem(host.app, "capped"));
        BDArenaFrequencyCapManager.setDisplayConsumedForItem(host.app, "capped");
        assertTrue(BDArenaFrequencyCapManager.canDisplayAdForItem(host.app, "capped"));
        BDArenaFrequencyCapManager.setDisplayConsumedForItem(host.app, "capped");
        // Two consumed displays reach the daily count of 2, so a third is refused.
        assertFalse(BDArenaFrequencyCapManager.canDisplayAdForItem(host.app, "capped"));

        assertTrue(BDArenaFrequencyCapManager.canDisplayAdForItem(host.app, "spaced"));
        BDArenaFrequencyCapManager.setDisplayConsumedForItem(host.app, "spaced");
        // One display starts the 600 s interval, which is still running at the next check.
        assertFalse(BDArenaFrequencyCapManager.canDisplayAdForItem(host.app, "spaced"));

        // the rule asks for a daily session index below 0, which no session has
        assertFalse(BDArenaFrequencyCapManager.canDisplayAdForItem(host.app, "later"));
    }

    @Test
    public void cachedMediaWithTheWrongMd5IsFetchedAgain() throws Exception {
        Host host = new Host();
        JSONObject portrait;
        // The portrait entry is read straight from the map, to learn its content URL and expected
        // md5sum.
        try (InputStream in = new URL("http://" + MEDIA + "gomap?ratio=9x16").openStream()) {
            portrait = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("ghostover").getJSONObject("media_files").getJSONObject("portrait");
        }
        // The cache file's name is the MD5 of the content URL, an underscore and the expected
        // md5sum, plus ".ghostover", inside the ghost-over media directory.
        File cached = new File(BDArenaGhostOver.getMediaDirectoryPath(host.app),
                BDUtils.md5(portrait.getString("content_url") + "_" + portrait.getString("md5sum")) + ".ghostover");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            // Content whose MD5 differs from the expected md5sum.
            out.write("not the media".getBytes(StandardCharsets.UTF_8));
        }
        List<Object> results = new CopyOnWriteArrayList<>();
        new BDArenaGhostOverMediaManager(host.app).checkMediaFilesAvailability(new URL("http://" + MEDIA + "gomap?ratio=9x16"),
                new BDArenaGhostOverMediaManager.BDArenaGhostOverMediaManagerListener() {
                    @Override
                    public void mediaSuccess(JSONObject gomapJson) {
                        results.add(gomapJson);
                    }

                    @Override
                    public void mediaFailure() {
                        results.add("failure");
                    }

                    @Override
                    public void mediaNotAvailable() {
                        results.add("not available");
                    }
                });
        assertTrue(host.waitFor(() -> !results.isEmpty(), 30000));
        assertNotNull(((JSONObject) results.get(0)).getJSONObject("ghostover"));
        // The bad copy was replaced by a download whose MD5 matches the map's md5sum, so a cached
        // file is checked and not taken on its name alone.
        assertEquals(portrait.getString("md5sum"), BDUtils.md5FromFile(cached.getAbsolutePath()));
    }
}
