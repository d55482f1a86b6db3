/*
 * Runs the background service for Widget2, ticking ClockRenderer2 once a second. onCreate posts a
 * foreground notification on O and later, starts the timer and listens for screen on and off.
 * Screen off cancels the timer, and screen on replaces it with a fresh one. onDestroy unregisters
 * the receiver and stops the timer, so nothing ticks after the service ends.
 */
package com.velnelin.analogclockwidget_7;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;

public class TimeService2 extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Always cancels first, so a second screen-on cannot stack another timer on the
			// running one.
			stopTimer();			
			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				startTimer();
			}
		}
	};

	Timer timer;

	void startTimer() {
		// Forces the first tick after a start or wake to redraw every Widget2 instance, not only
		// those with a second hand.
		ClockRenderer2.lastMinute = -1;
		timer = new Timer();
		// First run at once, then every 1000 ms; fixed rate means late runs are followed by
		// quicker ones to keep the average pace.
		timer.scheduleAtFixedRate(new RefreshTask2(), 0, 1000);
	}

	void stopTimer() {
		if (timer != null) {
			// cancel stops future runs, and purge drops cancelled tasks from the timer's queue.
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String id = "widget";
			CharSequence name = "Widget";
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(id, name, importance);
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(channel);
			Notification notification =
					(new Notification.Builder(this, id))
							.setAutoCancel(true)
							.setSmallIcon(getApplicationInfo().icon)
							.setContentTitle(getString(R.string.app_name))
							.setContentText("Service to update widgets is started.")
							.build();
			// On O and later this call must follow startForegroundService from Widget2, or the
			// system ends the app.
			startForeground(1, notification);
		}

		startTimer();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);

		registerReceiver(screenReceiver, intentFilter);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(screenReceiver);
		stopTimer();

		super.onDestroy();
	}

	private class RefreshTask2 extends TimerTask {
		@Override
		public void run() {
			// Called off the main thread by the Timer.
			ClockRenderer2.updateWidgets(getApplicationContext());
		}
	}
}
