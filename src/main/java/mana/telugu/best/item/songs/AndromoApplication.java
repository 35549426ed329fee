/*
 * Application object that enables multidex, keeps static copies of resources and the application
 * context, and creates the preload cache, ad manager and meta cache at startup.
 */
package mana.telugu.best.item.songs;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.leakcanary.RefWatcher;

public class AndromoApplication extends AirBopApplication {
	private RefWatcher refWatcher;
	private static Resources resources;
	private static Context appContext;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
	}

	@Override
    public void onCreate() {
        super.onCreate();
        // Leak watching is switched off by using the disabled watcher.
        refWatcher = RefWatcher.DISABLED;
		resources = getResources();
		appContext = getApplicationContext();

		//Touch the singleton instances so they are created at startup
		PreloadCache preloadCache = PreloadCache.Holder.INSTANCE;
		AdManager.initialize(this);

		MetaCache metaCache = MetaCache.Holder.INSTANCE;
    }
}
