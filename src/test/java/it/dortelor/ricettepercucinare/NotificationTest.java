/*
 * Checks how the app follows categories, stores the settings switches, schedules and fires the
 * daily-recipe alarms and turns Parse pushes into notifications. The helpers read Robolectric
 * shadows. alarmsAt counts scheduled alarms by time of day. cancelAlarms empties the schedule, so
 * a later count only sees alarms set afterwards. notifications and text read what was posted, and
 * tap reopens the app from a notification's content intent. push sends the broadcast that carries
 * Parse push data and lets the app settle before the test looks at notifications.
 */
package it.dortelor.ricettepercucinare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.parse.ParseInstallation;
import com.parse.ParseUser;

import it.dortelor.ricettepercucinare.db.GenericDAO;
import it.dortelor.ricettepercucinare.utils.RicettePerCucinareUtils;

import host.Host;
import host.HostTestRunner;

import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;

/** Jobs 4, 19, 20 and 21: following categories, the settings, the daily recipe and pushes. */
@RunWith(HostTestRunner.class)
public class NotificationTest {

    @After
    public void logOut() {
        if (ParseUser.getCurrentUser() != null) {
            ParseUser.logOutInBackground(e -> { });
        }
    }

    /**
     * Shadow of the app's AlarmManager, whose list of scheduled alarms the helpers read.
     */
    private static ShadowAlarmManager alarms(Host host) {
        return shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The alarms set for that time of day. */
    private static int alarmsAt(Host host, int hour, int minute) {
        // Only the hour and minute of each trigger time, in the default time zone, are compared,
        // so alarms on different days at the same time all count. Fifteen alarms at 11:00 give 15
        // for (11, 0) and 0 for (11, 1).
        int count = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms(host).getScheduledAlarms()) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.triggerAtTime);
            count += at.get(Calendar.HOUR_OF_DAY) == hour && at.get(Calendar.MINUTE) == minute ? 1 : 0;
        }
        return count;
    }

    /**
     * Cancels each alarm through the AlarmManager by its PendingIntent, so counts taken afterwards
     * reflect only alarms that the next step sets.
     */
    private static void cancelAlarms(Host host) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms(host).getScheduledAlarms()) {
            ((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        }
    }

    private static List<Notification> notifications(Host host) {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * String.valueOf turns a missing text into the string null instead of throwing, so callers can
     * compare with equals on every notification.
     */
    private static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** A tap on the notification, with the app closed. */
    private static Host tap(Notification notification) {
        // Opens a fresh Host with the intent saved inside the notification's PendingIntent, as a
        // user tap would with the app closed.
        return new Host().open(shadowOf(notification.contentIntent).getSavedIntent());
    }

    @Test
    public void categorySwitchFollowsAndUnfollowsLocallyOnTheInstallationAndOnTheUser() {
        Host host = new Host().launch().tap("Accedi con Facebook").tap("Primi piatti").tap("Chiudi");
        // After Chiudi the category's push notice is hidden, and Info brings it back.
        assertFalse(host.top().findViewById(zenrivan.ricetteitaliane.R.id.avviso_attivazione_push_categoria).isShown());
        host.tap("Info");
        assertTrue(host.top().findViewById(zenrivan.ricetteitaliane.R.id.avviso_attivazione_push_categoria).isShown());
        host.tap("Chiudi").tap("id/switch_abilita_disabilita_push_categoria");

        GenericDAO dao = new GenericDAO(host.app);
        // Following is kept in three places that must agree: the local DAO, the installation
        // channels and the user's followed_groups list. Both remote lists use the id_ prefix on
        // category 2.
        assertTrue(dao.groupIsFollowed("2"));
        assertTrue(ParseInstallation.getCurrentInstallation().getList("channels").contains("id_2"));
        assertTrue(ParseUser.getCurrentUser().getList("followed_groups").contains("id_2"));
        // A second tap on the same switch undoes all three.
        host.tap("id/switch_abilita_disabilita_push_categoria");
        assertFalse(dao.groupIsFollowed("2"));
        assertFalse(ParseInstallation.getCurrentInstallation().getList("channels").contains("id_2"));
        assertFalse(ParseUser.getCurrentUser().getList("followed_groups").contains("id_2"));
        dao.close();
    }

    @Test
    public void settingsSwitchesStoreTheirStateAndSetTheAlarms() {
        Host host = new Host().launch().tap("Salta");
        // the start sets both series, each with its own 15 alarms
        assertEquals(15, alarmsAt(host, 11, 0));
        assertEquals(15, alarmsAt(host, 17, 50));

        host.tap("Menu").tap("Impostazioni");
        // Clearing the alarms set at start means the 15 counted next were set by the switch
        // itself.
        cancelAlarms(host);
        host.tap("id/switch_abilita_disabilita_push_prima_ricetta_giorno");
        assertTrue(RicettePerCucinareUtils.isFirstDayRecipeOn(host.app));
        assertEquals(15, alarmsAt(host, 11, 0));
        // the second one starts on
        host.tap("id/switch_abilita_disabilita_push_seconda_ricetta_giorno");
        assertFalse(RicettePerCucinareUtils.isSecondDayRecipeOn(host.app));
        // Off removes the whole 17:50 series, and the next tap sets all 15 again.
        assertEquals(0, alarmsAt(host, 17, 50));
        host.tap("id/switch_abilita_disabilita_push_seconda_ricetta_giorno");
        assertTrue(RicettePerCucinareUtils.isSecondDayRecipeOn(host.app));
        assertEquals(15, alarmsAt(host, 17, 50));
        host.tap("id/switch_abilita_disabilita_push_preferite");
        // The favourites switch is stored on the installation as denyNewRecipesPush: 1 after the
        // first tap and 0 after the second.
        assertEquals(1, ParseInstallation.getCurrentInstallation().getInt("denyNewRecipesPush"));
        host.tap("id/switch_abilita_disabilita_push_preferite");
        assertEquals(0, ParseInstallation.getCurrentInstallation().getInt("denyNewRecipesPush"));
    }

    @Test
    public void dailyRecipeAlarmPostsTheDaysRecipeOnceAndItsTapOpensIt() {
        Host host = new Host().launch().tap("Salta").tap("Menu").tap("Impostazioni")
                .tap("id/switch_abilita_disabilita_push_prima_ricetta_giorno");
        // Picks the alarm whose intent carries numberOfRecipe 1. If several match, the last one is
        // kept.
        ShadowAlarmManager.ScheduledAlarm first = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms(host).getScheduledAlarms()) {
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            if (fired.getIntExtra("numberOfRecipe", 0) == 1) {
                first = alarm;
            }
        }
        // Fires the alarm by broadcasting its saved intent directly, without moving the clock.
        host.app.sendBroadcast(shadowOf(first.operation).getSavedIntent());
        assertTrue(host.waitFor(() -> !notifications(host).isEmpty(), 10000));

        GenericDAO dao = new GenericDAO(host.app);
        // The expected title comes from the same lookup: today's period and recipe number 1.
        String title = dao.getRicettaDelGiorno(RicettePerCucinareUtils.getPeriodoByDate(Calendar.getInstance().getTime()), 1).getTitle();
        dao.close();
        Notification notification = notifications(host).get(0);
        assertEquals("La ricetta del giorno: " + title, text(notification));

        // none is shown twice a day
        ((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // The notification list was emptied first, so a second firing on the same day can be seen
        // posting nothing.
        host.app.sendBroadcast(shadowOf(first.operation).getSavedIntent());
        // A condition that never holds turns waitFor into a plain 1.5 second wait for background
        // work. Its false result is ignored.
        host.waitFor(() -> false, 1500);
        assertTrue(notifications(host).isEmpty());

        Host opened = tap(notification);
        assertTrue(opened.waitFor(() -> opened.top() instanceof MostraRicetta, 20000));
        assertTrue(opened.shows(title));
    }

    @Test
    public void bootSetsTheAlarmsAgain() {
        Host host = new Host().launch().tap("Salta");
        cancelAlarms(host);
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(host.app.getPackageName()));
        host.settle();
        assertEquals(15, alarmsAt(host, 11, 0));
        assertEquals(15, alarmsAt(host, 17, 50));
    }

    @Test
    public void recipePushAndPlainMessagePostTheirNotificationsAndTheRecipeOneOpensIt() {
        Host host = new Host().launch().tap("Salta");
        // Finishing the top activity and settling leaves nothing on screen when the push arrives.
        host.top().finish();
        host.settle();
        // The action selects the recipe kind of notification, r names recipe 102, and message
        // becomes the notification text.
        push(host, "{\"action\":\"it.dortelor.ricettepercucinare.action.SHOW_RECIPE\",\"r\":\"102\",\"message\":\"Prova le tagliatelle\"}");
        Notification recipe = notifications(host).get(0);
        assertEquals("Prova le tagliatelle", text(recipe));
        Host opened = tap(recipe);
        assertTrue(opened.waitFor(() -> opened.top() instanceof MostraRicetta, 20000));
        assertTrue(opened.shows("Tagliatelle al ragù"));

        // A push with only alert has no action. The loop searches every posted notification
        // because the recipe one is still listed, so no order is relied on.
        push(host, "{\"alert\":\"Buon appetito!\"}");
        boolean plain = false;
        for (Notification n : notifications(host)) {
            plain |= text(n).equals("Buon appetito!");
        }
        assertTrue(plain);
    }

    @Test
    public void categoryPushPostsItsNotificationAndItsTapOpensTheCategory() {
        Host host = new Host().launch().tap("Salta");
        host.top().finish();
        host.settle();
        push(host, "{\"action\":\"it.dortelor.ricettepercucinare.action.SHOW_GROUP\",\"g\":\"4\",\"message\":\"Nuovi dolci\"}");
        Notification group = notifications(host).get(0);
        assertEquals("Nuovi dolci", text(group));
        Host opened = tap(group);
        // The activity list is the failure message, printed if the category screen never reaches
        // the top.
        assertTrue(opened.activities().toString(), opened.waitFor(() -> opened.top() instanceof RicettePerCategoria, 20000));
        assertTrue(opened.shows("Dolci"));

        // one without its message shows the default message
        push(host, "{\"action\":\"it.dortelor.ricettepercucinare.action.SHOW_GROUP\",\"g\":\"4\"}");
        // Without message, the text falls back to the push_default_message string.
        boolean shown = false;
        for (Notification n : notifications(host)) {
            shown |= text(n).equals(host.app.getString(zenrivan.ricetteitaliane.R.string.push_default_message));
        }
        assertTrue(shown);
    }

    /**
     * Sends the RECEIVE action with the push JSON under com.parse.Data, limited to the app's
     * package. It then settles so the notification is posted before the test reads it.
     */
    private static void push(Host host, String data) {
        host.app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(host.app.getPackageName())
                .putExtra("com.parse.Data", data));
        host.settle();
    }
}
