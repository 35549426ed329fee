package mana.telugu.best.item.songs;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * The override of a() has an empty body, so this fragment adds nothing itself.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
	@Override
	public final void a() {
	}
}
