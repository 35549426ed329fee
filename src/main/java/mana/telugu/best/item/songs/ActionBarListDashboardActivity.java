/*
 * Abstract dashboard activity base whose subclasses must also handle AdapterView item clicks.
 */
package mana.telugu.best.item.songs;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
