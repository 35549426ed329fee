/*
 * Builds the home list from SCREENS. Each class name becomes a row labelled from the manifest, and
 * one extra row for the store link is added after them. Clicks map row positions straight back
 * onto SCREENS indexes, so the order of SCREENS is also the order of the rows. Any position past
 * the last screen opens the store intent.
 */
package mana.telugu.best.item.songs;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen: a list that opens the four song screens and About (labels from the manifest), then the store link.
 */
public class AndromoDashboardActivity extends ActionBarListDashboardActivity {
	private static final String[] SCREENS = {
		"mana.telugu.best.item.songs.Audio153361",
		"mana.telugu.best.item.songs.Audio153365",
		"mana.telugu.best.item.songs.Audio153375",
		"mana.telugu.best.item.songs.Audio153384",
		"mana.telugu.best.item.songs.AndromoAboutActivity",
	};

	@Override
	protected void setContentView() {
		setContentView(R.layout.home);
		List<CharSequence> labels = new ArrayList<CharSequence>();
		PackageManager packageManager = getPackageManager();
		for (String screen : SCREENS) {
			try {
				labels.add(packageManager.getActivityInfo(new ComponentName(this, screen), 0).loadLabel(packageManager));
			} catch (PackageManager.NameNotFoundException e) {
				// Falls back to the bare class name so the rows stay aligned with SCREENS indexes;
				// skipping a label would shift every later click.
				labels.add(screen);
			}
		}
		labels.add(getString(R.string.Market108561_title));
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, labels));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Example: with five screens, positions 0 to 4 open SCREENS entries and position 5, the
		// appended store row, goes to the else branch.
		if (position < SCREENS.length) {
			startActivity(new Intent().setClassName(this, SCREENS[position]));
		} else {
			new Market108561().runIntent(this);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Dashboard";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// No parent, so the base onCreate shows no Up arrow on the home screen.
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
}
