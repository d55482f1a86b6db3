/*
 * Lets the user choose a dial and whether a second hand is shown for a newly placed widget, then
 * saves the choice and returns the widget id as the result. onCreate reads the widget id and
 * builds one radio button per dial slot, each showing the dial image. It also loads a banner and
 * the shared interstitial ad. onClick writes the preferences that both renderers read, resets
 * their lastMinute so the next tick redraws, shows the interstitial if it is ready, and finishes.
 */
package com.velnelin.analogclockwidget_7;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class WidgetConfigure extends Activity {

	public int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	RadioGroup dialGroup;

	/**
	 * Radio button ids are this base plus the dial index, keeping them clear of small ids.
	 */
	final int radioIdBase = 1000;

	/**
	 * Static, so one loaded ad carries over to later configure screens in the same process; it is
	 * created only on the first call to loadInterstitial.
	 */
	static InterstitialAd interstitialAd;

	public static void loadInterstitial(Activity activity) {
		if (interstitialAd == null) {
			interstitialAd = new InterstitialAd(activity);
			interstitialAd.setAdUnitId(activity.getString(R.string.adUnitId_interstitial));
			AdRequest adRequest = new AdRequest.Builder().build();
			interstitialAd.loadAd(adRequest);
			// When the ad closes the listener loads a fresh one, so one is ready next time.
			interstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					AdRequest adRequest = new AdRequest.Builder().build();
					interstitialAd.loadAd(adRequest);
				}
			});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.widget_configure);

		// Set first, so leaving the screen any way other than onClick reports a cancel for the
		// widget placement.
		setResult(RESULT_CANCELED);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			widgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID, 
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		// With no valid id there is no widget to configure, so the screen closes.
		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID){
			finish();
		}

		AdView adView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

        loadInterstitial(this);

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		CheckBox cb = findViewById(R.id.second_arrow);
		// The keys without an id hold the last choice saved, and they preset the controls for the
		// next widget.
		cb.setChecked(sharedPreferences.getBoolean("show_seconds_", false));
		int selectedDial = sharedPreferences.getInt("dial_index_", 0);

	    Resources r = getResources();
		RadioGroup.LayoutParams radioButtonLayout = new RadioGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT);

		dialGroup = findViewById(R.id.dial);
		// One button per dial cache slot, 20 in all, with dial i checked when it matches the
		// stored index.
		for (int i = 0; i < ClockRenderer.dials.length; i++) {
			Bitmap b = BitmapFactory.decodeResource(r, r.getIdentifier("d1_" + String.format("%02d", i), "drawable", getPackageName()));
			
			RadioButton rb = new RadioButton(this);
			rb.setId(radioIdBase + i);
			rb.setChecked(i == selectedDial);
			rb.setBackgroundDrawable(new BitmapDrawable(r, b));
		    dialGroup.addView(rb, radioButtonLayout);

		}
	}

	public void onClick(View v) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = sharedPreferences.edit();

		CheckBox cb = findViewById(R.id.second_arrow);

		editor.putBoolean("show_seconds_" + widgetId, cb.isChecked());
		editor.putBoolean("show_seconds_", cb.isChecked());

		// Subtracting the base recovers the index: button id 1004 gives dial index 4.
		int dialIndex = dialGroup.getCheckedRadioButtonId() - radioIdBase;

		editor.putInt("dial_index_" + widgetId, dialIndex);		
		editor.putInt("dial_index_", dialIndex);		
		// commit writes synchronously, so the new values are stored before the lastMinute reset
		// below can lead to a redraw.
		editor.commit();

		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		setResult(RESULT_OK, resultValue);

		// Both renderers are reset because this screen serves either provider; -1 matches no
		// minute, so the next update redraws all instances with the new settings.
		ClockRenderer2.lastMinute = -1;
		ClockRenderer.lastMinute = -1;

		// If the ad is not loaded yet, the screen simply closes without showing one.
		if (interstitialAd.isLoaded()) {
			interstitialAd.show();
		}

		finish();
	}
}
