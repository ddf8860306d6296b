/*
 * Provides a settings switch for an automatic switch-off timer. Turning it on asks for a number of
 * minutes, stores the delay in milliseconds under dialogKey, shows the clock time when the timer
 * ends as the value text and sends AUTO_OFF_ACTION to PlayerService. Turning it off sets the
 * autoOff flag to false and sends the same action. The displayed text is saved under autoOffString
 * so the constructor can restore it while the switch is checked.
 */
package com.priravia.object;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;

import com.priravia.R;
import com.priravia.player.PlayerService;
import com.priravia.utils.DialogUtils;

import java.text.SimpleDateFormat;

public class AutoOffSwitchPref extends SwitchPref {
    /**
     * Preference key, supplied by the caller, under which the delay in milliseconds is stored.
     */
    private String dialogKey;

    public AutoOffSwitchPref(Context context, String title, String key, String dialogKey,
            boolean checked, String onText, String offText) {
        super(context, title, key, checked, R.drawable.ic_switch_on, R.drawable.ic_switch_off);
        this.dialogKey = dialogKey;
        // if auto-off switch is checked, show the text on view if previously set.
        // if not checked, skip
        if (this.checked()) {
            // An empty value means no time text was saved, so the value text stays as the
            // superclass set it.
            String previous = PreferenceManager.getDefaultSharedPreferences(context).getString(
                    "autoOffString", "");
            if (!previous.isEmpty()) {
                setValueText(previous);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (!checked()) {
            DialogUtils.showNumberEditorAlert(context, context.getString(R.string.auto_off_text),
                    context.getString(R.string.auto_off_hint), new DialogInterface.OnKeyListener() {

                        @Override
                        public boolean onKey(DialogInterface dialog, int setValue, KeyEvent event) {
                            // The entered number arrives in the key-code parameter of
                            // OnKeyListener; 0 leaves the switch off and stores nothing.
                            if (setValue != 0) {
                                // setValue is in minutes
                                long timeValue = setValue * 60 * 1000;
                                SharedPreferences sp = PreferenceManager
                                        .getDefaultSharedPreferences(context);
                                SharedPreferences.Editor editor = sp.edit();
                                // the AUTO_OFF value is in miliseconds
                                editor.putLong(dialogKey, timeValue);
                                editor.apply();

                                // save the date-time string show on list view
                                long currentTime = System.currentTimeMillis();
                                @SuppressLint("SimpleDateFormat")
                                SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm");
                                // The end time is shown as a clock time; for example, at 10:15
                                // with 30 minutes it shows 10:45.
                                String autoOffTime = dateFormatter.format(currentTime + timeValue);
                                String setText = String.format(
                                        context.getString(R.string.autoOffFormat), autoOffTime);
                                editor.putString("autoOffString", setText);
                                editor.apply();
                                setValueText(setText);
                                setChecked(true);

                                Intent intent = new Intent(context, PlayerService.class);
                                intent.setAction(PlayerService.AUTO_OFF_ACTION);
                                context.startService(intent);
                            } else {
                                setChecked(false);
                            }
                            return true;
                        }
                    }, getView());
        } else {// checked
            // Turning the switch off clears the "autoOff" flag, and the autoOff action then only
            // cancels the pending timer; the delay stored under dialogKey is kept.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("autoOff", false);
            editor.apply();
            setChecked(false);
            context.startService(new Intent(context, PlayerService.class).setAction(PlayerService.AUTO_OFF_ACTION));
        }
        // Clears the value text whenever the switch is not checked at this point, which covers the
        // turn-off branch.
        if (!checked())
            setValueText("");
    }
}
