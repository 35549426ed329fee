/*
 * Configures Glide through a module hook, asking it to decode images as 32-bit ARGB_8888 rather
 * than a smaller format.
 */
package mana.telugu.best.item.songs;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
	@Override
	public void applyOptions(Context context, GlideBuilder builder) {
	
		// Prefer higher quality images
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	
	}

	/**
	 * No custom components are registered.
	 */
	@Override
	public void registerComponents(Context context, Glide glide) {
	}
}
