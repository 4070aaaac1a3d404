package id.pritafen.dangdutkoplooffline;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Sets up configs for the Glide library.
 */
public class GlideConfiguration implements GlideModule {
	/**
	 * Only the decode format is changed, and every other builder setting keeps its default.
	 */
	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		// Set default image decode format
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public void registerComponents(Context context, Glide glide) {
	}
}
