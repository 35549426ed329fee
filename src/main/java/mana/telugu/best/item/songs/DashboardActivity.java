/*
 * Adds no members of its own between AndromoActivity and the dashboard screens.
 */
package mana.telugu.best.item.songs;

public abstract class DashboardActivity extends AndromoActivity {
}
