/*
 * Schedules and delivers the two daily "recipe of the day" notifications. When the device finishes
 * booting, the receiver sets both daily alarms again. Any other broadcast is treated as one of
 * those alarms firing, with the slot (1 or 2) taken from its "numberOfRecipe" extra. For that slot
 * it checks the show rules and the remote config, reads the recipe for the current period from the
 * database, and reuses the push receiver's static notification method to show it. It then records
 * the delivery date for that slot.
 */
package it.dortelor.ricettepercucinare.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import it.dortelor.ricettepercucinare.db.GenericDAO;
import it.dortelor.ricettepercucinare.objects.Ricetta;
import it.dortelor.ricettepercucinare.utils.RicettePerCucinareUtils;

import java.util.Calendar;

import zenrivan.ricetteitaliane.R;

public class RicetteAlarmBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context c, Intent intent) {
        // Declared final so that the anonymous Runnable below can capture it.
        final int numberOfRecipe;
        if (intent != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            // set alarm at boot completed: set the two daily alarms
            RicettePerCucinareUtils.setDayRecipeAlarm(c, 1);
            RicettePerCucinareUtils.setDayRecipeAlarm(c, 2);
        } else {
            // A missing extra, or one without "numberOfRecipe", gives 0, which matches no case in
            // the switch, so nothing is shown.
            numberOfRecipe = intent.getExtras() != null ? intent.getExtras().getInt("numberOfRecipe", 0) : 0;
            Log.d("push broadcast receiver", String.valueOf(numberOfRecipe));
            // onReceive runs on the main thread, so the database read and the notification work
            // are done on a separate thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    switch (numberOfRecipe) {
                        case 1:
                            // Both the per-slot check and the config flag must allow the push;
                            // otherwise this alarm does nothing.
                            if (RicettePerCucinareUtils.canShowFirstDayRecipe(c) && RicettePerCucinareUtils.allowedDayRecipePushFromConfig()) {
                                GenericDAO dao = new GenericDAO(c);
                                // The period is derived from the current date, and the second
                                // argument to getRicettaDelGiorno picks which of that period's
                                // recipes to fetch.
                                String periodo = RicettePerCucinareUtils.getPeriodoByDate(Calendar.getInstance().getTime());
                                Ricetta r1 = dao.getRicettaDelGiorno(periodo, 1);
                                // The DAO is closed right after the single query, before any
                                // notification work starts.
                                dao.close();
                                if (r1 != null) {
                                    RicetteParsePushBroadcastReceiver.sendNotificationPushRecipe(c, String.format(c.getString(R.string.push_la_ricetta_del_giorno), r1.getTitle()), r1.getKey());
                                    // The received date is recorded only when a recipe was found
                                    // and notified, so an empty result leaves this slot unmarked.
                                    RicettePerCucinareUtils.setFirstDayRecipeReceived(c, Calendar.getInstance().getTime());
                                }
                            }
                            break;
                        case 2:
                            // Mirrors case 1 for the second daily slot, using its own show check
                            // and its own received date.
                            if (RicettePerCucinareUtils.canShowSecondDayRecipe(c) && RicettePerCucinareUtils.allowedDayRecipePushFromConfig()) {
                                GenericDAO dao2 = new GenericDAO(c);
                                String periodo2 = RicettePerCucinareUtils.getPeriodoByDate(Calendar.getInstance().getTime());
                                Ricetta r2 = dao2.getRicettaDelGiorno(periodo2, 2);
                                dao2.close();
                                if (r2 != null) {
                                    RicetteParsePushBroadcastReceiver.sendNotificationPushRecipe(c, String.format(c.getString(R.string.push_la_ricetta_del_giorno), r2.getTitle()), r2.getKey());
                                    RicettePerCucinareUtils.setSecondDayRecipeReceived(c, Calendar.getInstance().getTime());
                                }
                            }
                            break;
                    }
                }
            }).start();
        }
    }
}
