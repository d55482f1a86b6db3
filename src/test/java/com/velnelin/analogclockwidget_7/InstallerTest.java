/*
 * Checks that the Installer activity shows the help layout as its content and that its button
 * opens the app's own store page through a VIEW intent.
 */
package com.velnelin.analogclockwidget_7;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstallerTest {

	@Test
	public void showsHelpAndOpensStorePage() {
		Installer installer = Robolectric.buildActivity(Installer.class).setup().get();
		ViewGroup content = installer.findViewById(android.R.id.content);
		// The first child of the content frame must have been inflated from help67.
		assertEquals(R.layout.help67, content.getChildAt(0).getSourceLayoutResId());

		installer.findViewById(R.id.button).performClick();
		Intent store = shadowOf(installer).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.velnelin.analogclockwidget_7", store.getDataString());
	}
}
