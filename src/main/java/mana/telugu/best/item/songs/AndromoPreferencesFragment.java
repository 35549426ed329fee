package mana.telugu.best.item.songs;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * The override of onCreatePreferences() has an empty body, so this fragment adds nothing itself.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	}
}
