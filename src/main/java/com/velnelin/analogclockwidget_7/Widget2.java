/*
 * Links Widget2 instances to their updates. onEnabled, on the first placed instance, starts
 * TimeService2 as a foreground service on O and later, or as a started service on Lollipop to N.
 * Older versions instead get a one-second repeating RTC alarm aimed back at this class.
 * onDisabled, after the last instance goes, stops that service or cancels that alarm. onReceive
 * turns the alarm broadcast into a ClockRenderer2 redraw.
 */
package com.velnelin.analogclockwidget_7;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class Widget2 extends AppWidgetProvider {

    final String updateAction = "update_all_widgets";

    private PendingIntent createUpdateIntent(Context context) {
        // The explicit Widget2 component keeps these broadcasts apart from Widget's, even though
        // both use the same action string.
        Intent intent = new Intent(context, Widget2.class);
        intent.setAction(updateAction);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onDisabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            context.stopService(new Intent(context, TimeService2.class));
        } else {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent = createUpdateIntent(context);
            // cancel finds the alarm because createUpdateIntent rebuilds an equal intent with
            // request code 0.
            am.cancel(pendingIntent);
        }
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, TimeService2.class));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            context.startService(new Intent(context, TimeService2.class));
        } else {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent = createUpdateIntent(context);
            // First alarm fires at once, then roughly every second; later Android versions may
            // stretch repeating alarms, which is why they use the service path instead.
            am.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 1000, pendingIntent);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Standard enable, disable and update broadcasts go through super to the methods here.
        super.onReceive(context, intent);

        if(intent.getAction().equalsIgnoreCase(updateAction)) {
            // Application context is passed because the receiver's context is only valid during
            // this call.
            ClockRenderer2.updateWidgets(context.getApplicationContext());
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
