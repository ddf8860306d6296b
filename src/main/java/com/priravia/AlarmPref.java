/*
 * Provides a switch preference that, when turned on, opens a time picker, stores the chosen time
 * as an "H:MM" string in default shared preferences under the dialog key, and schedules a daily
 * repeating wake-up broadcast to AlarmReceiver; turning it off cancels that broadcast. onClick
 * builds a TimePickerFragment and hands it the key, context and a callback. The fragment seeds the
 * dialog from any saved time; on confirmation it saves the string, runs the callback that sets the
 * label and checked state, then registers the alarm. Scheduling and cancelling build the
 * PendingIntent identically so that they match.
 */
package com.priravia;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TimePicker;

import com.priravia.alarm.AlarmReceiver;
import com.priravia.object.SwitchPref;

import java.util.Calendar;

public class AlarmPref extends SwitchPref {
    /**
     * Shared by scheduling and cancelling, because AlarmManager.cancel only matches a
     * PendingIntent built with the same request code and intent.
     */
    private static final int ALARM_REQUEST_CODE = 1876736;
    /**
     * Preference key that holds the chosen time string, kept apart from the switch's own key.
     */
    private String dialogKey;

    /**
     * Shows the time picker and, once a time is set, persists it and schedules the alarm. setkey,
     * setContext and setHanlder must all be called before show(), since both callbacks read those
     * fields.
     */
    public static class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {
        private String key;
        private AlarmSetHandler handler;
        private Context context;

        public void setkey(String key) {
            this.key = key;
        }

        public void setHanlder(AlarmSetHandler handler) {
            this.handler = handler;
        }

        public void setContext(Context context) {
            this.context = context;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current time as the default values for the picker
            final Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.context);
            String hoursAndMinsString = sp.getString(this.key, "");
            // A saved value replaces the current-time default only when it splits into exactly two
            // parts; a non-numeric part makes parseInt throw instead.
            if (!hoursAndMinsString.isEmpty()) {
                int[] hoursAndMins = AlarmPref.getHoursAndMins(hoursAndMinsString);
                if (hoursAndMins.length == 2) {
                    hour = hoursAndMins[0];
                    minute = hoursAndMins[1];
                }
            }

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(context, this, hour, minute,
                    DateFormat.is24HourFormat(this.context));
        }

        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            String hoursAndMinsString = AlarmPref.buildHoursAndMinsString(hourOfDay, minute);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.context);
            SharedPreferences.Editor edit = sp.edit();
            edit.putString(this.key, hoursAndMinsString);
            edit.apply();
            // The callback runs after the value is queued for saving and before the alarm is
            // registered, so the label updates first.
            this.handler.onTimeSet(hoursAndMinsString);

            // set alarm
            Calendar rightNow = Calendar.getInstance();
            int year = rightNow.get(Calendar.YEAR);
            int month = rightNow.get(Calendar.MONTH);
            int day = rightNow.get(Calendar.DAY_OF_MONTH);
            int second = 0;
            Calendar alarmTime = Calendar.getInstance();
            // Today's date at the chosen hour and minute, with seconds set to zero.
            alarmTime.set(year, month, day, hourOfDay, minute, second);

            long alarmTimestamp = alarmTime.getTimeInMillis();
            // A time already past today moves one day ahead: at 14:30, picking 9:05 gives today
            // 9:05, which is before now, so 86,400,000 ms are added for tomorrow 9:05; picking
            // 16:00 stays today.
            if (alarmTime.before(rightNow)) {
                alarmTimestamp += 60 * 60 * 24 * 1000;
            }
            Intent intent = new Intent(this.context, AlarmReceiver.class);
            PendingIntent sender = PendingIntent.getBroadcast(this.context, ALARM_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
            // Drops any earlier schedule for the same intent before the new daily repeat is
            // registered, so only one remains.
            am.cancel(sender);
            am.setRepeating(AlarmManager.RTC_WAKEUP, alarmTimestamp, 60 * 60 * 24 * 1000, sender);
        }
    }

    /**
     * Splits "9:05" into {9, 5}; a string that is not exactly two colon-separated parts yields an
     * empty array, and a non-numeric part throws NumberFormatException.
     */
    private static int[] getHoursAndMins(String value) {
        String[] values = TextUtils.split(value, ":");
        if (values.length == 2) {
            return new int[]{Integer.parseInt(values[0]), Integer.parseInt(values[1])};
        } else {
            return new int[0];
        }
    }

    private static String buildHoursAndMinsString(int hours, int mins) {
        // Pads only the minutes: (9, 5) gives "9:05" and (14, 30) gives "14:30".
        return hours + ":" + (mins < 10 ? ("0" + mins) : "" + mins);
    }

    public AlarmPref(Context context, String title, String key, String dialogKey, boolean defValue, String onText, String offText) {
        super(context, title, key, defValue, R.drawable.ic_switch_on, R.drawable.ic_switch_off);
        this.dialogKey = dialogKey;
        // The label is restored only when the switch starts on and a time was saved earlier.
        if (super.checked()) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            String hoursAndMinsString = sp.getString(this.dialogKey, "");
            if (!hoursAndMinsString.isEmpty()) {
                String alarmText = context.getString(R.string.alarmFormat, hoursAndMinsString);
                this.setValueText(alarmText);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Turning on does not check the switch here; only the handler does, once a time is chosen,
        // so dismissing the dialog leaves it off. The context must be a FragmentActivity for the
        // cast below.
        if (!this.checked()) {
            TimePickerFragment newFragment = new TimePickerFragment();
            newFragment.setkey(this.dialogKey);
            newFragment.setContext(this.context);
            newFragment.setHanlder(new AlarmSetHandler() {
                @Override
                public void onTimeSet(String hoursAndMinsString) {
                    String alarmText = context.getString(R.string.alarmFormat, hoursAndMinsString);
                    AlarmPref.this.setValueText(alarmText);
                    AlarmPref.this.setChecked(true);
                }
            });
            newFragment.show(((FragmentActivity) this.context).getSupportFragmentManager(), "timePicker");
        } else {
            // Rebuilds the same PendingIntent as the scheduling code so that cancel matches the
            // registered alarm.
            Intent intent = new Intent(this.context, AlarmReceiver.class);
            PendingIntent sender = PendingIntent.getBroadcast(this.context, ALARM_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(sender);
            this.setChecked(false);
        }
        // Also runs right after show() on the turn-on path while the switch is still unchecked, so
        // the label stays empty until the handler fills it.
        if (!this.checked()) {
            this.setValueText("");
        }
    }

    public static interface AlarmSetHandler {
        public void onTimeSet(String alarmTimeString);
    }
}
