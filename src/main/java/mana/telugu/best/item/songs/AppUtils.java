package mana.telugu.best.item.songs;

import android.content.Context;
import android.content.pm.PackageManager;

public final class AppUtils {
	private AppUtils() {
	}

	/**
	 * The versionName of this app, or "" when it cannot be read.
	 */
	static String getAppVersion(Context c) {
		try {
			String version = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
			return version != null ? version : "";
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
