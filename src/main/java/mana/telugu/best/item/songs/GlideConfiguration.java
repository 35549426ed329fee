package mana.telugu.best.item.songs;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
	/**
	 * Only the decode format on the builder changes; other settings stay as given.
	 */
	@Override
	public final void a(f_2 builder) {
	
		// Prefer higher quality images
		builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
	
	}
}
