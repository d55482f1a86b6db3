package com.velnelin.analogclockwidget_7;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.View.MeasureSpec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app in its host, Robolectric, doing what the launcher and the home screen do: opens the
 * help screen, places and configures one widget of each kind, runs the service that the widget asks
 * for, and writes what a person would see to PNG files under target/.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		save(Robolectric.buildActivity(Installer.class).setup().get().getWindow().getDecorView(), "help", 480, 800);

		ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));
		for (Class<? extends AppWidgetProvider> kind : List.of(Widget.class, Widget2.class)) {
			// The shadow sends APPWIDGET_ENABLED for its first widget only; each kind is a first.
			ReflectionHelpers.setStaticField(ShadowAppWidgetManager.class, "isWidgetsEnabled", false);
			// Each kind gets one widget on the same layout. The id returned is what the configure
			// screen and getViewFor expect.
			int id = home.createWidget(kind, R.layout.widget);
			Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
					.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
			// Saving the configuration is what asks for the widget's service, so the click must
			// come before reading the started service.
			Robolectric.buildActivity(WidgetConfigure.class, configure).setup().get().findViewById(R.id.button).performClick();

			Intent started = shadowOf(app).getNextStartedService();
			// The class comes from the intent, so each kind runs whichever service it asked for.
			Class<? extends Service> service = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
			ServiceController<? extends Service> controller = Robolectric.buildService(service, started).create();
			// Gives the service time to draw the widget off the main thread before the picture is
			// taken.
			Thread.sleep(1500);
			save(home.getViewFor(id), kind.getSimpleName(), 300, 300);
			// Stopped before the next kind is placed, so only one service draws at a time.
			controller.destroy();
		}
	}

	/**
	 * Lays the view out at exactly width by height pixels and writes it to target/<name>.png. The
	 * target folder must already exist, or FileOutputStream throws.
	 */
	static void save(View view, String name, int width, int height) throws IOException {
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File("target", name + ".png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The quality argument is ignored for PNG, which is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(file);
	}
}
