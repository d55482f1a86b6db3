/*
 * Renders the clock for Widget2 instances the same way, but keeps its own caches, face and
 * lastMinute, and uses the d2_ dial images and a2_ hands. updateWidgets is driven by TimeService2
 * ticks or Widget2 alarm broadcasts. Per instance it reads the seconds flag and dial index, draws
 * through drawDial and, when seconds are on, drawSecondHand, then pushes the face bitmap.
 * WidgetConfigure resets lastMinute to -1 so the next call redraws everything.
 */
package com.velnelin.analogclockwidget_7;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import java.util.Calendar;

public class ClockRenderer2 {

	/**
	 * Dials decoded so far; a slot stays filled for the life of the process, and stored indexes
	 * must fall in 0..19.
	 */
	static Bitmap[] dials = new Bitmap[20];

	static Bitmap hourHand;
	static Bitmap minuteHand;
	static Bitmap secondHand;
	static Bitmap clockFace;

	/**
	 * -1 never equals a real minute, so it forces a full redraw on the next call.
	 */
	static int lastMinute = -1;

    static ComponentName widgetName = new ComponentName("com.velnelin.analogclockwidget_7", Widget2.class.getName());
	/**
	 * Views of the latest update, made anew each time so that set calls don't pile up.
	 */
	static RemoteViews views = new RemoteViews("com.velnelin.analogclockwidget_7", R.layout.widget);

	// Redraws all widgets; without the second hand only when the minute has changed
	static void updateWidgets(Context context) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        AppWidgetManager amanager = AppWidgetManager.getInstance(context);

		int[] ids = amanager.getAppWidgetIds(widgetName);

        boolean changed = false;

        Calendar now = Calendar.getInstance();

        int thisMinute = now.get(Calendar.MINUTE);

        if (thisMinute != lastMinute) {
            changed = true;
        }

        lastMinute = thisMinute;

		for (int widgetId: ids) {

            boolean showSeconds = sp.getBoolean("show_seconds_" + widgetId, false);

            int dialIndex = sp.getInt("dial_index_" + widgetId, 0);

            if (dials[dialIndex] == null) {
                // Two-digit padding turns index 12 into the drawable name d2_12.
                int resId = context.getResources().getIdentifier("d2_" + String.format("%02d", dialIndex), "drawable", context.getPackageName());
                dials[dialIndex] = BitmapFactory.decodeResource(context.getResources(), resId);
            }

			// Built once from the first dial decoded; later instances reuse this face and these
			// hands whatever dial they chose.
			if (clockFace == null) {
				clockFace = Bitmap.createBitmap(dials[dialIndex].getWidth(), dials[dialIndex].getHeight(), Bitmap.Config.ARGB_8888);
				hourHand = BitmapFactory.decodeResource(context.getResources(), R.drawable.a2_h);
				minuteHand = BitmapFactory.decodeResource(context.getResources(), R.drawable.a2_m);
				secondHand = BitmapFactory.decodeResource(context.getResources(), R.drawable.a2_s);
			}

			views = new RemoteViews("com.velnelin.analogclockwidget_7", R.layout.widget);
			Canvas canvas = new Canvas();
			Matrix matrix = new Matrix();
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            // Seconds make every call redraw; without them, redraws happen only when the minute
            // has moved on since the previous call.
            if (showSeconds) {

                drawDial(canvas, dials[dialIndex], matrix, paint, now);

				drawSecondHand(canvas, matrix, paint, now);

                views.setImageViewBitmap(R.id.clock, clockFace);

                amanager.updateAppWidget(widgetId, views);

            } else if (changed) {

                drawDial(canvas, dials[dialIndex], matrix, paint, now);

                views.setImageViewBitmap(R.id.clock, clockFace);

                amanager.updateAppWidget(widgetId, views);

			}
		}
	}

	static void drawDial(Canvas canvas, Bitmap dial, Matrix matrix, Paint paint, Calendar now) {

		// drawDial must run before drawSecondHand, because only this call attaches clockFace to
		// the canvas.
		canvas.setBitmap(clockFace);

		canvas.drawBitmap(dial, 0.0f, 0.0f, null);

		int width = clockFace.getWidth();
		int height = clockFace.getHeight();

		int cx = width / 2;
		int cy = height / 2;

		// h
		int hour = now.get(Calendar.HOUR) * 60 + now.get(Calendar.MINUTE);
		// Half a degree per minute since twelve: 9:45 is 585 minutes, and 585 / 2 truncates to 292
		// degrees.
		int theta = hour / 2;

		matrix.setRotate(theta, cx, cy);

		canvas.drawBitmap(hourHand, matrix, paint);

		// m
		int minute = now.get(Calendar.MINUTE);

		// Six degrees per minute: 45 minutes gives 270.
		theta = minute * 6;

		matrix.setRotate(theta, cx, cy);

		canvas.drawBitmap(minuteHand, matrix, paint);

	}

	static void drawSecondHand(Canvas canvas, Matrix matrix, Paint paint, Calendar now) {

		int width = clockFace.getWidth();
		int height = clockFace.getHeight();

		int cx = width / 2;
		int cy = height / 2;

		// s
		int theta = now.get(Calendar.SECOND) * 6;

		// Each second adds six degrees, and the rotation pivots on the centre of the face.
		matrix.setRotate(theta, cx, cy);

		canvas.drawBitmap(secondHand, matrix, paint);
	}
}
