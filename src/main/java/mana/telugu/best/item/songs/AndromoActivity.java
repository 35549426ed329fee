package mana.telugu.best.item.songs;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content, the toolbar and the Up arrow when a parent screen exists.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract void setContentView();

	/**
	 * Colours of the toolbar swatch; -1 means no colour. Nothing produces a swatch here.
	 */
	protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null && isParentReachable()) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	protected void setToolbarTitle(int stringRes) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(stringRes);
		} else {
			setTitle(stringRes);
		}
	}

	/**
	 * Called last by the screens' onCreateOptionsMenu(Menu); the app has no default items of its own.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Tells whether one of the screen's parent classes exists, so Up has somewhere to go.
	 */
	public static class ParentChecker {
		public boolean isReachable(android.app.Activity activity, String flavour) {
			String[] classNames = ((AndromoActivity) activity).getParentClassNamesArray();
			if (classNames != null) {
				for (String className : classNames) {
					try {
						Class.forName(className);
						return true;
					} catch (ClassNotFoundException e) {
						// try the next one
					}
				}
			}
			return false;
		}
	}
}
