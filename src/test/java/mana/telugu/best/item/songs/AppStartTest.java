/*
 * Starts the app under Robolectric and checks it from the user's side. The launcher activity is
 * found through the manifest and drawn at a fixed size, and its texts are checked. The About and
 * store rows of the home list are clicked, and the intents they start are checked. Glide's decode
 * format is read back after initialisation. Each started activity is only recorded by Robolectric,
 * so the About screen is built by hand from the recorded intent.
 */
package mana.telugu.best.item.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

/**
 * NATIVE graphics mode makes draw() render real pixels, so the written PNG shows the actual
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

	/** Starts the manifest's launcher, prints the texts it shows and writes target/home.png (the README's start command). */
	@Test
	public void launcherShowsHomeScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Restricting the query to this package keeps launchers of other packages out of the
		// result.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
		// get(0) throws if the manifest declares no launcher activity; with several, the first one
		// resolved is used.
		main.setClassName(app, launchers.get(0).activityInfo.name);
		// The class is loaded from the resolved name, so the test follows whichever activity the
		// manifest marks as launcher.
		Activity home = Robolectric.buildActivity(Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class), main).setup().get();
		View root = home.getWindow().getDecorView();
		// Exact 480x800 specs fix the layout size, so the texts found and the image drawn do not
		// depend on the default display.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		StringBuilder texts = new StringBuilder();
		collectTexts(root, texts);
		System.out.print(texts);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// FileOutputStream throws FileNotFoundException if the target directory does not exist.
		try (FileOutputStream out = new FileOutputStream("target/home.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Each collected text ends in a newline, so "Songs 1\n" matches only a text ending in
		// "Songs 1" and not one ending in "Songs 10"; on failure the message prints every
		// collected text.
		assertTrue(texts.toString(), texts.indexOf("Songs 1\n") >= 0 && texts.indexOf("Songs 4\n") >= 0
			&& texts.indexOf("About\n") >= 0 && texts.indexOf(app.getString(R.string.Market108561_title)) >= 0);
	}

	/**
	 * Walks the view tree depth first and appends the text of each TextView (including subclasses
	 * such as Button) that is VISIBLE itself.
	 */
	private static void collectTexts(View view, StringBuilder texts) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			texts.append(((TextView) view).getText()).append('\n');
		}
		// It descends into groups whatever their visibility, so a visible TextView inside a GONE
		// parent is still collected.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	@Test
	public void aboutOpensFromHomeWithNameVersionAndRatioBanner() {
		AndromoDashboardActivity home = Robolectric.buildActivity(AndromoDashboardActivity.class).setup().get();
		ListView list = (ListView) home.findViewById(R.id.list);
		// Position 4 of the home list is About; a null view is enough because only the position
		// reaches the click listener.
		list.performItemClick(null, 4, 4);
		// Robolectric records the intent rather than launching it, so the About screen is built
		// from that intent below.
		Intent started = shadowOf(home).getNextStartedActivity();
		AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class, started).setup().get();
		assertEquals("About Item Songs", about.getSupportActionBar().getTitle().toString());
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.app_version)).getText().toString());

		View banner = about.findViewById(R.id.andromo_banner);
		// At an exact width of 200 and up to 800 high, the banner must measure 50, a 4:1
		// width-to-height ratio.
		banner.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
		assertEquals(50, banner.getMeasuredHeight());
	}

	@Test
	public void storeItemOpensMarketThenFallsBackToTheWeb() {
		AndromoDashboardActivity home = Robolectric.buildActivity(AndromoDashboardActivity.class).setup().get();
		ListView list = (ListView) home.findViewById(R.id.list);
		// Position 5 is the store row; with activity checks off, the market intent is recorded
		// even though nothing resolves it.
		list.performItemClick(null, 5, 5);
		assertEquals(Uri.parse("market://details?id=mana.telugu.best.item.songs"), shadowOf(home).getNextStartedActivity().getData());

		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=mana.telugu.best.item.songs"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		// Only the web intent gets a resolving activity, so after checkActivities(true) the market
		// intent fails to start and the screen must fall back to the web address.
		shadowOf(home.getPackageManager()).addResolveInfoForIntent(web, browser);
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		list.performItemClick(null, 5, 5);
		assertEquals(web.getData(), shadowOf(home).getNextStartedActivity().getData());
	}

	@Test
	public void glideAppliesGlideConfiguration() throws Exception {
		// Glide.get builds the singleton, and with it the app's Glide configuration, on first
		// call.
		Glide glide = Glide.get(RuntimeEnvironment.getApplication());
		// The private field is read by reflection; getDeclaredField throws NoSuchFieldException if
		// Glide no longer has it.
		Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
		decodeFormat.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
	}
}
