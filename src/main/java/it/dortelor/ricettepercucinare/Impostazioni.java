/*
 * Settings screen with three push-notification switches and a pair of login and logout labels. One
 * shared listener tells the switches apart by view id. The two day-recipe switches store their
 * flag locally and, when turned on, schedule the matching alarm on a new thread. The third switch
 * writes an inverted flag to the Parse installation. The labels reflect whether a Parse user is
 * authenticated and are swapped after a successful login result or a logout.
 */
package it.dortelor.ricettepercucinare;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import it.dortelor.ricettepercucinare.utils.RicettePerCucinareUtils;

import zenrivan.ricetteitaliane.R;

public class Impostazioni extends RicetteActivityWithTabAction {

    /**
     * Shared by all three switches and dispatched by the toggled view's id. A switch whose id is
     * not listed is ignored.
     */
    CompoundButton.OnCheckedChangeListener switchChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.switch_abilita_disabilita_push_prima_ricetta_giorno:
                    // The flag is always stored, but only enabling schedules an alarm. Disabling
                    // just writes the flag.
                    RicettePerCucinareUtils.setFirstDayRecipeOnOff(Impostazioni.this, isChecked);
                    if (isChecked) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The argument 1 or 2 selects which of the two day-recipe alarms
                                // to set. The call runs on a new thread so the toggle does not
                                // block the UI.
                                RicettePerCucinareUtils.setDayRecipeAlarm(Impostazioni.this, 1);
                            }
                        }).start();
                    }
                    break;
                case R.id.switch_abilita_disabilita_push_seconda_ricetta_giorno:
                    RicettePerCucinareUtils.setSecondDayRecipeOnOff(Impostazioni.this, isChecked);
                    if (isChecked) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                RicettePerCucinareUtils.setDayRecipeAlarm(Impostazioni.this, 2);
                            }
                        }).start();
                    }
                    break;
                case R.id.switch_abilita_disabilita_push_preferite:
                    // The server field stores the opposite of the switch: on writes 0 and off
                    // writes 1.
                    int i = isChecked ? 0 : 1;
                    ParseInstallation.getCurrentInstallation().put("denyNewRecipesPush", i);
                    // Saved asynchronously with no callback, so a failed save is not reported on
                    // this screen.
                    ParseInstallation.getCurrentInstallation().saveInBackground();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_impostazioni);

        // The labels default to the logged-out state from the layout. They are swapped only for an
        // authenticated current user.
        if (ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().isAuthenticated()) {
            ((TextView) findViewById(R.id.textview_effettua_il_login_impostazioni)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.textview_effettua_il_logout_impostazioni)).setVisibility(View.VISIBLE);
        }

        SwitchCompat switchOnOffPrimaRicetta = (SwitchCompat) findViewById(R.id.switch_abilita_disabilita_push_prima_ricetta_giorno);
        // setChecked runs before the listener is attached, so restoring the stored state does not
        // rewrite preferences or reschedule alarms.
        switchOnOffPrimaRicetta.setChecked(RicettePerCucinareUtils.isFirstDayRecipeOn(this));
        switchOnOffPrimaRicetta.setOnCheckedChangeListener(switchChangeListener);

        SwitchCompat switchOnOffSecondaRicetta = (SwitchCompat) findViewById(R.id.switch_abilita_disabilita_push_seconda_ricetta_giorno);
        switchOnOffSecondaRicetta.setChecked(RicettePerCucinareUtils.isSecondDayRecipeOn(this));
        switchOnOffSecondaRicetta.setOnCheckedChangeListener(switchChangeListener);

        SwitchCompat switchOnOffPushPreferite = (SwitchCompat) findViewById(R.id.switch_abilita_disabilita_push_preferite);
        // Only the value 1 shows the switch as off. Any other stored value shows it as on.
        int pushPreferiteValue = ParseInstallation.getCurrentInstallation().getInt("denyNewRecipesPush");
        switchOnOffPushPreferite.setChecked(pushPreferiteValue != 1);
        switchOnOffPushPreferite.setOnCheckedChangeListener(switchChangeListener);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the login request code is handled. Other results are handled only by the superclass
        // call above.
        switch (requestCode) {
            case LOGIN_ACTIVITY:
                // Only LOGIN_ACTIVITY with RESULT_OK swaps the labels to the logged-in state.
                if (resultCode == Activity.RESULT_OK) {
                    ((TextView) findViewById(R.id.textview_effettua_il_login_impostazioni)).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.textview_effettua_il_logout_impostazioni)).setVisibility(View.VISIBLE);

                }
                break;
        }
    }

    public void BtnLogout(View v) {
        // With no current user, the button does nothing and no dialog appears.
        if (ParseUser.getCurrentUser() != null) {
            final ProgressDialog progress = getLoaderProgressDialog();
            progress.show();
            ParseUser.getCurrentUser();
            ParseUser.logOutInBackground(new LogOutCallback() {
                @Override
                public void done(ParseException e) {
                    progress.dismiss();
                    ((TextView) findViewById(R.id.textview_effettua_il_login_impostazioni)).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.textview_effettua_il_logout_impostazioni)).setVisibility(View.GONE);

                }
            });
        }
    }

    @Override
    protected void onAppPurchased() {

    }

}
