/*
 * Keeps a single PreloadCache, created when Holder.INSTANCE is first read.
 */
package mana.telugu.best.item.songs;

final class PreloadCache {
	static final class Holder {
		static final PreloadCache INSTANCE = new PreloadCache();
	}
}
