// Stand-in for the ads library's listener: ads are not rebuilt here. onAdClosed() is called when an
// ad closes, which never happens without ads.
package com.google.android.gms.ads;

public class AdListener {

	public void onAdClosed() {
	}
}
