/*
 * Links Widget home-screen instances to their update source. When the first instance is added,
 * onEnabled starts TimeService as a foreground service on O and later, or as a plain service on
 * Lollipop to N. Before Lollipop it sets a repeating one-second RTC alarm that broadcasts
 * updateAction back to this provider. onDisabled, run after the last instance is removed, undoes
 * the same choice. onReceive redraws through ClockRenderer when that broadcast arrives.
 */
package com.velnelin.analogclockwidget_7;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class Widget extends AppWidgetProvider {

	final String updateAction = "update_all_widgets";

	private PendingIntent createUpdateIntent(Context context) {
		Intent intent = new Intent(context, Widget.class);
		intent.setAction(updateAction);
		// Request code 0 and the fixed action give a matching PendingIntent on each call, so the
		// one built in onDisabled cancels the alarm set in onEnabled.
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public void onDisabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		  context.stopService(new Intent(context, TimeService.class));
        } else {
		  AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		  PendingIntent pendingIntent = createUpdateIntent(context);
		  am.cancel(pendingIntent);
        }
        super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, TimeService.class));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            context.startService(new Intent(context, TimeService.class));
        } else {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent = createUpdateIntent(context);
            // RTC does not wake the device, so alarms that come due while it sleeps wait until it
            // wakes.
            am.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 1000, pendingIntent);
        }
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		// super routes the standard widget broadcasts, such as enable, disable and update, to the
		// callbacks in this class.
		super.onReceive(context, intent);

		if(intent.getAction().equalsIgnoreCase(updateAction)) {
			ClockRenderer.updateWidgets(context.getApplicationContext());
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}	
}
