/*
 * Stand-in for the ad service this build cannot have: it shows no ads and leaves the ad container empty.
 */
package mana.telugu.best.item.songs;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

public final class AdManager {
	private AdManager() {
	}

	static void initialize(Context c) {
	}

	static void setupAds(Activity a, LinearLayout container) {
	}

	static void refresh() {
	}
}
