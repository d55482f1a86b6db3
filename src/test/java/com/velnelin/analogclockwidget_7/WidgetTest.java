/*
 * Runs both widget kinds in Robolectric against their renderers and services. Placing a widget
 * starts its service. An update broadcast and the running service both draw the chosen dial, and
 * disabling stops the service. Screen off and on drop and recreate the service's timer, the hands
 * land where the time says, and the second hand appears only when chosen. Because the renderers
 * keep static state, each test clears it first, and every started service is destroyed afterwards.
 */
package com.velnelin.analogclockwidget_7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	final Application app = RuntimeEnvironment.getApplication();
	final ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * Each service built through start() is kept here so destroyServices stops it after the test.
	 */
	final List<ServiceController<? extends Service>> services = new ArrayList<>();

	@Before
	public void resetRenderers() {
		// The dial bitmaps, face and last minute are static, so without this one test's drawing
		// would carry into the next; -1 is also the value a saved configuration leaves.
		Arrays.fill(ClockRenderer.dials, null);
		Arrays.fill(ClockRenderer2.dials, null);
		ClockRenderer.clockFace = ClockRenderer2.clockFace = null;
		ClockRenderer.lastMinute = ClockRenderer2.lastMinute = -1;
	}

	@After
	public void destroyServices() {
		services.forEach(ServiceController::destroy);
	}

	@Test
	public void firstKindRunsItsService() {
		runsItsService(Widget.class, TimeService.class, "d1_07");
	}

	@Test
	public void secondKindRunsItsService() {
		runsItsService(Widget2.class, TimeService2.class, "d2_07");
	}

	/**
	 * Shared by both kinds: dial names the drawable expected for index 7, such as d1_07 for the
	 * first kind.
	 */
	void runsItsService(Class<? extends AppWidgetProvider> kind, Class<? extends Service> serviceClass, String dial) {
		int id = home.createWidget(kind, R.layout.widget);
		// Stored after createWidget has already asked for the service but before anything is
		// drawn, so every later draw reads index 7.
		prefs.edit().putInt("dial_index_" + id, 7).commit();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(serviceClass.getName(), started.getComponent().getClassName());
		ImageView clock = home.getViewFor(id).findViewById(R.id.clock);

		// Idling the main looper delivers the broadcast before the check runs.
		app.sendBroadcast(new Intent("update_all_widgets").setClass(app, kind));
		shadowOf(Looper.getMainLooper()).idle();
		assertShows(clock, dial);

		// Clearing the image lets the following wait see only what the service itself draws.
		clock.setImageDrawable(null);
		Service service = start(Robolectric.buildService(serviceClass, started));
		assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
		assertNotNull(shadowOf(service).getLastForegroundNotification().getSmallIcon());
		waitFor(() -> clock.getDrawable() != null);
		assertShows(clock, dial);

		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, kind));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(serviceClass.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void screenOffStopsTickingAndScreenOnRedrawsAll() {
		screenOffAndOn(Widget.class, Robolectric.buildService(TimeService.class));
		screenOffAndOn(Widget2.class, Robolectric.buildService(TimeService2.class));
	}

	/**
	 * The service is created without an intent here and must still find and draw the widget placed
	 * just before.
	 */
	void screenOffAndOn(Class<? extends AppWidgetProvider> kind, ServiceController<? extends Service> controller) {
		ImageView clock = home.getViewFor(home.createWidget(kind, R.layout.widget)).findViewById(R.id.clock);
		clock.setImageDrawable(null);
		Service service = start(controller);
		waitFor(() -> clock.getDrawable() != null);

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		// timer is read by reflection; null means the ticking has stopped.
		assertNull(ReflectionHelpers.getField(service, "timer"));

		// Without the second hand only a forced full redraw shows within the same minute.
		clock.setImageDrawable(null);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(ReflectionHelpers.getField(service, "timer"));
		waitFor(() -> clock.getDrawable() != null);
	}

	@Test
	public void handsPointAtTheTime() {
		home.createWidget(Widget.class, R.layout.widget);
		home.createWidget(Widget2.class, R.layout.widget);
		// These updates load dials[0] and create clockFace, which the direct draws below are then
		// checked against.
		ClockRenderer.updateWidgets(app);
		ClockRenderer2.updateWidgets(app);
		Calendar at = new GregorianCalendar(2026, 0, 1, 3, 30, 45);

		Canvas canvas = new Canvas();
		ClockRenderer.drawDial(canvas, ClockRenderer.dials[0], new Matrix(), new Paint(), at);
		ClockRenderer.drawSecondHand(canvas, new Matrix(), new Paint(), at);
		assertHands(ClockRenderer.clockFace);

		ClockRenderer2.drawDial(canvas, ClockRenderer2.dials[0], new Matrix(), new Paint(), at);
		ClockRenderer2.drawSecondHand(canvas, new Matrix(), new Paint(), at);
		assertHands(ClockRenderer2.clockFace);
	}

	// At 3:30:45 the hour hand is at 105 degrees, the minute hand at 180 and the second hand at 270.
	static void assertHands(Bitmap face) {
		assertEquals(Color.BLACK, face.getPixel(74, 56));
		assertEquals(Color.rgb(64, 64, 64), face.getPixel(50, 84));
		assertEquals(Color.WHITE, face.getPixel(8, 50));
	}

	@Test
	public void secondHandRedrawsEveryTickAndOnlyWhereChosen() {
		// One routine checks both kinds, reaching each renderer's static members through lambdas.
		secondHand(Widget.class, () -> ClockRenderer.updateWidgets(app), () -> ClockRenderer.clockFace, () -> ClockRenderer.views);
		secondHand(Widget2.class, () -> ClockRenderer2.updateWidgets(app), () -> ClockRenderer2.clockFace, () -> ClockRenderer2.views);
	}

	void secondHand(Class<? extends AppWidgetProvider> kind, Runnable tick, Supplier<Bitmap> face, Supplier<RemoteViews> views) {
		int id = home.createWidget(kind, R.layout.widget);
		ImageView clock = home.getViewFor(id).findViewById(R.id.clock);
		// Before show_seconds_<id> is set, the face must hold no white, the colour assertHands
		// expects of the second hand.
		tick.run();
		assertFalse(hasWhite(face.get()));
		int firstSize = size(views.get());

		clock.setImageDrawable(null);
		tick.run();
		// A second tick moments later, still without a second hand, must send no new picture, so
		// the image stays null.
		assertNull(clock.getDrawable());

		prefs.edit().putBoolean("show_seconds_" + id, true).commit();
		tick.run();
		assertNotNull(clock.getDrawable());
		assertTrue(hasWhite(face.get()));
		// Each update sends one picture, not every one drawn before it.
		assertEquals(firstSize, size(views.get()));
	}

	/**
	 * Measures the RemoteViews by its parceled byte count, which would grow if earlier pictures
	 * piled up in it.
	 */
	static int size(RemoteViews views) {
		Parcel parcel = Parcel.obtain();
		views.writeToParcel(parcel, 0);
		int size = parcel.dataSize();
		parcel.recycle();
		return size;
	}

	/**
	 * Scans column by column and stops at the first pure white pixel.
	 */
	static boolean hasWhite(Bitmap face) {
		for (int x = 0; x < face.getWidth(); x++) {
			for (int y = 0; y < face.getHeight(); y++) {
				if (face.getPixel(x, y) == Color.WHITE) {
					return true;
				}
			}
		}
		return false;
	}

	Service start(ServiceController<? extends Service> controller) {
		services.add(controller);
		return controller.create().get();
	}

	// A point near the rim, which no hand reaches, shows the dial's colour.
	void assertShows(ImageView clock, String dial) {
		// getIdentifier turns the dial name into its drawable id in the app's package.
		Bitmap expected = BitmapFactory.decodeResource(app.getResources(),
				app.getResources().getIdentifier(dial, "drawable", app.getPackageName()));
		assertEquals(expected.getPixel(4, 50), ((BitmapDrawable) clock.getDrawable()).getBitmap().getPixel(4, 50));
	}

	/**
	 * Polls up to 100 times at 50 ms, about five seconds, because the service's drawing arrives
	 * asynchronously; the final assert checks once more.
	 */
	static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue(condition.getAsBoolean());
	}
}
