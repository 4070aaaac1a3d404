package id.pritafen.dangdutkoplooffline;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Sets up configs for the Glide library.
 */
public class GlideConfiguration implements a {
	/**
	 * Only the decode format is changed, and every other builder setting keeps its default.
	 */
	@Override
	public final void a(f_2 builder) {
		// Set default image decode format
		builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
	}
}
