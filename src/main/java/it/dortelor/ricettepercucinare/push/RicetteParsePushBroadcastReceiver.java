/*
 * Turns Parse push payloads into local notifications that open the main activity. onPushReceive
 * reads the JSON carried in the "com.parse.Data" extra and branches on its "action" field. A
 * recipe action puts a recipe id on the launch intent, a group action puts a group id on it, and
 * any other payload shows its "alert" text with no id. Recipe and group notifications share one
 * notification id and one pending-intent request code, so each new one replaces the previous one.
 * Plain alerts use id 0 and request code 0. Every notification starts from the same default
 * builder, and the recipe method is static so that the daily alarm receiver can reuse it.
 */
package it.dortelor.ricettepercucinare.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.parse.ParsePushBroadcastReceiver;

import it.dortelor.ricettepercucinare.RicettePerCucinareMain;
import it.dortelor.ricettepercucinare.utils.RicettePerCucinareUtils;

import org.json.JSONException;
import org.json.JSONObject;

import zenrivan.ricetteitaliane.R;

public class RicetteParsePushBroadcastReceiver extends ParsePushBroadcastReceiver {
    /**
     * Log tag for push parsing, taken from the class's simple name.
     */
    private final String TAG = RicetteParsePushBroadcastReceiver.class.getSimpleName();
    /**
     * Shared by recipe and group notifications, so a new one of either kind replaces whichever of
     * the two is on screen.
     */
    private static final int NOTIFICATION_ID = 80;

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        if (intent == null)
            return;
        try {
            // The payload arrives as a JSON string. Malformed JSON throws and is only logged by
            // the outer catch.
            JSONObject json = new JSONObject(intent.getExtras().getString("com.parse.Data"));
            Log.e(TAG, "Push received: " + json);
            // Starts empty so that a payload without "action" falls through to the default branch.
            String action = "";
            try {
                action = json.getString("action");
            } catch (JSONException e) {
                //no action specified
            }
            switch (action) {
                case "it.dortelor.ricettepercucinare.action.SHOW_RECIPE":
                    // getString throws when "r" is missing; the outer catch then logs it and no
                    // notification is shown. A missing "message" takes the default one.
                    String id_recipe = json.getString("r");
                    String message = json.optString("message", null);
                    if (id_recipe != null) {
                        // The receive timestamp is stored before the notification is built, and
                        // only for recipe and group pushes.
                        RicettePerCucinareUtils.setPushReceivedTimestamp(context);
                        if (message == null) {
                            message = context.getString(R.string.push_default_message);
                        }
                        sendNotificationPushRecipe(context, message, id_recipe);
                    }
                    break;
                // Same flow as the recipe case, with the id read from "g" and put on the intent
                // under a different extra key.
                case "it.dortelor.ricettepercucinare.action.SHOW_GROUP":
                    // A missing "g" throws, and the outer catch logs it without showing anything.
                    String id_group = json.getString("g");
                    String message_group = json.optString("message", null);
                    if (id_group != null) {
                        RicettePerCucinareUtils.setPushReceivedTimestamp(context);
                        if (message_group == null) {
                            message_group = context.getString(R.string.push_default_message);
                        }
                        sendNotificationPushGroup(context, message_group, id_group);
                    }
                    break;
                default:
                    // getString throws when "alert" is missing, so a payload with an unknown
                    // action and no alert shows nothing.
                    String alert = json.getString("alert");
                    showNotificationMessage(context, alert);
                    break;
            }


        } catch (JSONException e) {
            Log.e(TAG, "Push message json exception: " + e.getMessage());
        }
    }

    /**
     * Delegates to Parse's default handling.
     */
    @Override
    protected void onPushDismiss(Context context, Intent intent) {
        super.onPushDismiss(context, intent);
    }

    /**
     * Delegates to Parse's default handling.
     */
    @Override
    protected void onPushOpen(Context context, Intent intent) {
        super.onPushOpen(context, intent);
    }

    /**
     * Static so that the alarm receiver can post the daily recipe with the same look and tap
     * behaviour. The recipe id travels on the intent as "recipe_id_push".
     */
    public static void sendNotificationPushRecipe(Context cx, String msg, String id_recipe) {
        NotificationManager mNotificationManager = (NotificationManager) cx.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent showRecipeFromPush = new Intent(cx, RicettePerCucinareMain.class);
        showRecipeFromPush.putExtra("recipe_id_push", id_recipe);
        //COMPLEX CLEAR
        showRecipeFromPush.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);

        // Recipe and group notifications use request code 1 for the same activity. With
        // FLAG_UPDATE_CURRENT, the pending intent's extras are replaced by the latest call.
        PendingIntent contentIntent = PendingIntent.getActivity(cx, 1, showRecipeFromPush, PendingIntent.FLAG_UPDATE_CURRENT);

        // Posting under NOTIFICATION_ID replaces any recipe or group notification still shown.
        mNotificationManager.notify(NOTIFICATION_ID,
                getDefaultNotificationBuilder(cx)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setContentText(msg)
                        .setContentIntent(contentIntent)
                        .build());
    }

    /**
     * Group variant of the recipe method. The main activity receives the id under "group_id_push"
     * instead.
     */
    private void sendNotificationPushGroup(Context cx, String msg, String id_group) {
        NotificationManager mNotificationManager = (NotificationManager) cx.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent showRecipeFromPush = new Intent(cx, RicettePerCucinareMain.class);
        showRecipeFromPush.putExtra("group_id_push", id_group);
        //COMPLEX CLEAR
        showRecipeFromPush.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent contentIntent = PendingIntent.getActivity(cx, 1, showRecipeFromPush, PendingIntent.FLAG_UPDATE_CURRENT);

        mNotificationManager.notify(NOTIFICATION_ID,
                getDefaultNotificationBuilder(cx)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setContentText(msg)
                        .setContentIntent(contentIntent)
                        .build());
    }

    /**
     * The launch intent carries no recipe or group id, so tapping the notification just opens the
     * main activity.
     */
    private void showNotificationMessage(Context cx, String msg) {
        NotificationManager mNotificationManager = (NotificationManager) cx.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent showRecipeFromPush = new Intent(cx, RicettePerCucinareMain.class);
        //COMPLEX CLEAR
        showRecipeFromPush.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);

        // Request code 0, so that a plain message keeps the recipe of a notification still shown
        PendingIntent contentIntent = PendingIntent.getActivity(cx, 0, showRecipeFromPush, PendingIntent.FLAG_UPDATE_CURRENT);

        // Id 0 differs from NOTIFICATION_ID, so a plain alert sits alongside a recipe or group
        // notification instead of replacing it.
        mNotificationManager.notify(0,
                getDefaultNotificationBuilder(cx)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setContentText(msg)
                        .setContentIntent(contentIntent)
                        .build());
    }

    /**
     * Shared base for all three notification kinds: fixed title, red accent colour, app large
     * icon, default sound and vibration. Auto-cancel removes the notification once it is tapped.
     */
    private static NotificationCompat.Builder getDefaultNotificationBuilder(Context cx) {
        //choose icon cause from LOLLIPOP android draw only transparent background icon and silhoutte
        int pushIconDrawable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.icona_push : R.drawable.icona_app_apprate;
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(cx)
                        .setSmallIcon(pushIconDrawable)
                        .setColor(ContextCompat.getColor(cx, android.R.color.holo_red_dark))
                        .setLargeIcon(BitmapFactory.decodeResource(cx.getResources(),
                                R.drawable.icona_app_apprate))
                        .setContentTitle("Ricette per cucinare")
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                        .setAutoCancel(true);
        return mBuilder;
    }
}
