/*
 * Draws an analog clock into one shared bitmap and pushes it to every placed Widget instance. Each
 * timer tick or alarm broadcast calls updateWidgets, which reads each instance's seconds flag and
 * dial index from the default preferences and decodes the dial and hand images on first use. It
 * then calls drawDial, plus drawSecondHand when seconds are shown, and sends the bitmap through
 * RemoteViews. The static lastMinute, which TimeService and WidgetConfigure also reset to -1,
 * decides whether instances without a second hand are redrawn.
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

public class ClockRenderer {

	/**
	 * Cache of decoded dials indexed by the stored dial index, so each image is decoded at most
	 * once per process; the index has to lie in 0..19.
	 */
	static Bitmap[] dials = new Bitmap[20];

	static Bitmap hourHand;
	static Bitmap minuteHand;
	static Bitmap secondHand;
	static Bitmap clockFace;

	/**
	 * Minute seen on the previous call; -1 matches no real minute, so the call after a reset
	 * redraws every instance.
	 */
	static int lastMinute = -1;

    static ComponentName widgetName = new ComponentName("com.velnelin.analogclockwidget_7", Widget.class.getName());
	/**
	 * Views of the latest update; each update starts a new one, as every set call adds an action.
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

        // Worked out once before the loop, so every instance in this pass gets the same answer
        // even when there are several.
        if (thisMinute != lastMinute) {
            changed = true;
        }

        lastMinute = thisMinute;

		for (int widgetId: ids) {

            boolean showSeconds = sp.getBoolean("show_seconds_" + widgetId, false);

            int dialIndex = sp.getInt("dial_index_" + widgetId, 0);

            if (dials[dialIndex] == null) {
                // The index is padded to two digits, so dial index 7 looks up the drawable named
                // d1_07.
                int resId = context.getResources().getIdentifier("d1_" + String.format("%02d", dialIndex), "drawable", context.getPackageName());
                dials[dialIndex] = BitmapFactory.decodeResource(context.getResources(), resId);
            }

			// The face and the three hands are made once, with the face sized from whichever dial
			// is decoded first; every instance then draws into this same face bitmap.
			if (clockFace == null) {
				clockFace = Bitmap.createBitmap(dials[dialIndex].getWidth(), dials[dialIndex].getHeight(), Bitmap.Config.ARGB_8888);
				hourHand = BitmapFactory.decodeResource(context.getResources(), R.drawable.a1_h);
				minuteHand = BitmapFactory.decodeResource(context.getResources(), R.drawable.a1_m);
				secondHand = BitmapFactory.decodeResource(context.getResources(), R.drawable.a1_s);
			}

			views = new RemoteViews("com.velnelin.analogclockwidget_7", R.layout.widget);
			Canvas canvas = new Canvas();
			Matrix matrix = new Matrix();
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            // With seconds shown the face is redrawn on every call, about once a second; otherwise
            // only on the first call of a new minute.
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

		// Drawing the dial at the origin covers the hands left from the last pass, and
		// drawSecondHand relies on this call having pointed the canvas at clockFace.
		canvas.setBitmap(clockFace);

		canvas.drawBitmap(dial, 0.0f, 0.0f, null);

		int width = clockFace.getWidth();
		int height = clockFace.getHeight();

		int cx = width / 2;
		int cy = height / 2;

		// h
		int hour = now.get(Calendar.HOUR) * 60 + now.get(Calendar.MINUTE);
		// HOUR runs 0 to 11, so minutes past twelve halved give degrees: 3:30 is 210 minutes, or
		// 105 degrees, and integer division drops the half degree on odd minutes.
		int theta = hour / 2;

		// setRotate replaces the previous transform, so each hand turns only about the face
		// centre.
		matrix.setRotate(theta, cx, cy);

		canvas.drawBitmap(hourHand, matrix, paint);

		// m
		int minute = now.get(Calendar.MINUTE);

		// Six degrees per minute, so 30 minutes points straight down at 180 degrees.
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

		// Six degrees per second, so 15 seconds gives 90; it is drawn over the hands already on
		// the face.
		matrix.setRotate(theta, cx, cy);

		canvas.drawBitmap(secondHand, matrix, paint);
	}
}
