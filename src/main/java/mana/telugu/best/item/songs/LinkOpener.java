package mana.telugu.best.item.songs;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links in the app that handles them. This build is a Google Play build: no Amazon or alternate market.
 */
public final class LinkOpener {
	private LinkOpener() {
	}

	/**
	 * Throws ActivityNotFoundException when no app takes the url.
	 */
	static void openUrl(Context c, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(c instanceof android.app.Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		c.startActivity(intent);
	}

	/**
	 * Tries the app url first and falls back to the web url.
	 */
	static void openLink(Context c, String appUrl, String webUrl) {
		try {
			openUrl(c, appUrl);
		} catch (ActivityNotFoundException e) {
			openUrl(c, webUrl);
		}
	}

	static boolean isAmazonBuild() {
		return false;
	}

	static boolean useAlternateMarket() {
		return false;
	}

	/**
	 * The package id in a "details?id=..." sublink, or "" when there is none.
	 */
	static String getMarketId(String sublink) {
		Uri uri = Uri.parse("market://" + sublink);
		String id = uri.getQueryParameter("id");
		return id != null ? id : "";
	}

	static String getAlternateLink(Context c, String sublink) {
		return null;
	}
}
