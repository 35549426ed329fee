/*
 * Keeps a single MetaCache, created when Holder.INSTANCE is first read.
 */
package mana.telugu.best.item.songs;

final class MetaCache {
	static final class Holder {
		static final MetaCache INSTANCE = new MetaCache();
	}
}
