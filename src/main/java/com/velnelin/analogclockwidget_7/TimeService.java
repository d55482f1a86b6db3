/*
 * Runs a background service that redraws Widget instances about once a second through
 * ClockRenderer. On Android O and later, onCreate first posts a foreground notification. It then
 * starts a Timer and registers for screen on and off broadcasts. Screen off cancels the timer and
 * screen on starts a fresh one, so no ticks run while the screen is dark. onDestroy unregisters
 * the receiver and cancels the timer.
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

public class TimeService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Stopping first means a repeated screen-on broadcast never leaves two timers running.
			stopTimer();			
			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				startTimer();
			}
		}
	};

	Timer timer;

	void startTimer() {
		// The face may be stale after the screen was off, so this makes the first tick redraw
		// instances without a second hand too.
		ClockRenderer.lastMinute = -1;
		timer = new Timer();
		// No initial delay, then a tick every 1000 ms on the Timer's own thread.
		timer.scheduleAtFixedRate(new RefreshTask(), 0, 1000);
	}

	void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
			// Clearing the field lets stopTimer be called again, as onDestroy does after a
			// screen-off, without touching a cancelled timer.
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
			// A service started with startForegroundService has to call startForeground soon
			// after, or the system stops the app.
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

	private class RefreshTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer thread; the application context is used so rendering does not hold
			// the service itself.
			ClockRenderer.updateWidgets(getApplicationContext());
		}
	}
}
