// Stand-in for the ads library's banner view: ads are not rebuilt here. It is a plain view for the
// layouts, and loading asks nothing of any server.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Does nothing here, unlike the library, which throws unless the ad size and unit id are set
	 * first.
	 */
	public void loadAd(AdRequest adRequest) {
	}
}
