/*
 * Drives the widget configuration activity in Robolectric. Given a widget id, it must show the
 * stored defaults. Its button must then save the choices for that widget and as the new defaults,
 * reset both renderers' remembered minute, return RESULT_OK with the id and finish. Without an id,
 * it must cancel and finish at once.
 */
package com.velnelin.analogclockwidget_7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetConfigureTest {

	@Test
	public void storesTheChoiceForTheWidgetAndAsDefault() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Keys ending in a bare underscore hold the defaults, and the activity must open with
		// them: seconds checked and index 3 selected.
		prefs.edit().putBoolean("show_seconds_", true).putInt("dial_index_", 3).commit();
		// Any value other than -1 works here, so the later check passes only if saving resets it
		// to -1, the same value WidgetTest uses for a fresh start.
		ClockRenderer.lastMinute = 5;
		ClockRenderer2.lastMinute = 5;

		Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 42);
		WidgetConfigure configure = Robolectric.buildActivity(WidgetConfigure.class, intent).setup().get();
		CheckBox seconds = configure.findViewById(R.id.second_arrow);
		RadioGroup dials = configure.findViewById(R.id.dial);
		assertTrue(seconds.isChecked());
		// Twenty dial buttons are expected, and the button for stored index 3 must carry id 1003.
		assertEquals(20, dials.getChildCount());
		assertEquals(1003, dials.getCheckedRadioButtonId());
		// The last button's background must be a bitmap, so previews reach the end of the list.
		assertNotNull(((BitmapDrawable) dials.getChildAt(19).getBackground()).getBitmap());

		seconds.performClick();
		dials.getChildAt(12).performClick();
		configure.findViewById(R.id.button).performClick();

		assertFalse(prefs.getBoolean("show_seconds_42", true));
		assertFalse(prefs.getBoolean("show_seconds_", true));
		assertEquals(12, prefs.getInt("dial_index_42", 0));
		assertEquals(12, prefs.getInt("dial_index_", 0));
		assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
		assertEquals(42, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertEquals(-1, ClockRenderer.lastMinute);
		assertEquals(-1, ClockRenderer2.lastMinute);
		assertTrue(configure.isFinishing());
	}

	@Test
	public void closesWithoutWidgetId() {
		// The intent has no EXTRA_APPWIDGET_ID, so the activity must give up during setup.
		WidgetConfigure configure = Robolectric.buildActivity(WidgetConfigure.class).setup().get();
		assertTrue(configure.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(configure).getResultCode());
	}
}
