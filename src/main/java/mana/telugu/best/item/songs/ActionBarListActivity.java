/*
 * Abstract activity base whose subclasses must handle AdapterView item clicks.
 */
package mana.telugu.best.item.songs;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
}
