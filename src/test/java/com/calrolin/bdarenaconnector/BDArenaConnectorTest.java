/*
 * Checks the connector that the app's Application set up: its app key and sandbox setting, that
 * requestAuth brings the authenticated player to a registered observer, that a stopped server
 * becomes an auth failure with code 503, and that an unregistered observer hears nothing.
 * Observers are dynamic proxies that append each call to a list, and waitFor runs the main looper
 * while polling that list; GhostOverTest reuses both helpers.
 */
package com.calrolin.bdarenaconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calrolin.bdarenaconnector.core.BDArenaConnectorCore;
import com.calrolin.bdarenaconnector.core.BDArenaConnectorListener;
import com.calrolin.bdarenaconnector.core.BDArenaSettings;
import com.calrolin.bdarenaconnector.exception.BDArenaError;

import host.HostTestRunner;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServers;

/** Jobs 29-31: the connector as the app's Application sets it up at start. */
@RunWith(HostTestRunner.class)
public class BDArenaConnectorTest {

    /** An observer that records the name and first argument of every event it gets. */
    static BDArenaConnectorListener observer(final List<Object> events) {
        return (BDArenaConnectorListener) recorder(events, BDArenaConnectorListener.class);
    }

    /** A listener of the given interfaces that records the name and first argument of every call. */
    static Object recorder(final List<Object> events, Class<?>... interfaces) {
        return Proxy.newProxyInstance(BDArenaConnectorTest.class.getClassLoader(), interfaces, (proxy, method, args) -> {
            switch (method.getName()) {
                // equals and hashCode answer by identity, so registering and unregistering find
                // the same proxy; recorded like other calls they would return null, and a proxy
                // returning null for a boolean or int result throws.
                case "equals": return proxy == args[0];
                case "hashCode": return System.identityHashCode(proxy);
                case "toString": return "observer";
                default:
                    // Each call adds two entries, the method's name and then its first argument,
                    // or null for a call without arguments, since args is null then.
                    events.add(method.getName());
                    events.add(args == null ? null : args[0]);
                    return null;
            }
        });
    }

    /** Waits for the named event, which may come after events already on their way, and gives its first argument. */
    static Object waitFor(List<Object> events, String event) throws InterruptedException {
        // At most 500 rounds with a 20 ms sleep, about 10 s; each round runs what is posted to the
        // main looper, so events delivered through it can arrive.
        for (int i = 0; i < 500 && !events.contains(event); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(event, events.contains(event));
        // The entry after the first occurrence of the name is its argument, so a repeated event
        // gives the first call's argument.
        return events.get(events.indexOf(event) + 1);
    }

    @Test
    public void initializeWithAppKeyGivesTheConnectorWithKeyAndSettings() {
        assertTrue(BDArenaConnector.getInstance() != null);
        // The core's key must equal the arena_daemon_appKey string from the app's resources.
        assertEquals(RuntimeEnvironment.getApplication().getString(zenrivan.ricetteitaliane.R.string.arena_daemon_appKey),
                BDArenaConnectorCore.getInstance().getAppKey());
        assertFalse(BDArenaSettings.isRunInSandbox());
    }

    @Test
    public void requestAuthBringsTheAuthenticatedPlayerToTheObserver() throws Exception {
        List<Object> events = new CopyOnWriteArrayList<>();
        BDArenaConnector.getInstance().registerEventsObserver(observer(events));
        BDArenaConnector.getInstance().requestAuth();
        waitFor(events, "arenaConnectorAuthReceivedForLocalPlayerWithData");

        assertTrue(BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated());
        assertEquals("Android", BDArenaConnectorCore.getInstance().getLocalPlayerData().getDeviceSystemName());
        // The server recorded an auth request, so the result came from a round trip and not from a
        // stored state.
        assertTrue(StandInServers.arena().requests.contains("auth"));
    }

    @Test
    public void unreachableServerBringsTheAuthFailure() throws Exception {
        // the auth that the app asks for at start comes first
        for (int i = 0; i < 500 && !BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more turn after the start-up auth, so its result is delivered before this observer
        // registers and before the servers stop.
        shadowOf(Looper.getMainLooper()).idle();
        List<Object> events = new CopyOnWriteArrayList<>();
        BDArenaConnector.getInstance().registerEventsObserver(observer(events));
        StandInServers.stop();
        try {
            BDArenaConnector.getInstance().requestAuth();
            // The error reaches the observer as the event's argument, and its code must be 503.
            assertEquals(503, ((BDArenaError) waitFor(events, "arenaConnectorAuthFailedForLocalPlayerWithError")).getCode());
        } finally {
            // Restarted even after a failed assertion, so later tests find the servers up.
            StandInServers.start();
        }
    }

    @Test
    public void everyEventReachesEachRegisteredObserverOnly() throws Exception {
        List<Object> first = new CopyOnWriteArrayList<>();
        List<Object> second = new CopyOnWriteArrayList<>();
        List<Object> gone = new CopyOnWriteArrayList<>();
        BDArenaConnectorListener goneObserver = observer(gone);
        BDArenaConnector.getInstance().registerEventsObserver(observer(first));
        BDArenaConnector.getInstance().registerEventsObserver(goneObserver);
        BDArenaConnector.getInstance().registerEventsObserver(observer(second));
        // The middle one of three is removed, so the test also shows that removal leaves the
        // observers around it in place.
        BDArenaConnector.getInstance().unregisterEventsObserver(goneObserver);

        BDArenaConnector.getInstance().requestAuth();
        waitFor(first, "arenaConnectorAuthReceivedForLocalPlayerWithData");
        waitFor(second, "arenaConnectorAuthReceivedForLocalPlayerWithData");
        // Not a single entry: the removed observer got neither the auth event nor any other call.
        assertTrue(gone.isEmpty());
    }
}
