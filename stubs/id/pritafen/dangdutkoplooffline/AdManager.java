/*
 * Static no-ops; constructor blocks instantiation.
 */
package id.pritafen.dangdutkoplooffline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: no ads are loaded and the ad area
 * stays empty.
 */
public final class AdManager {
	private AdManager() {
	}

	public static void loadContentAd(Activity activity, LinearLayout adLayout) {
	}

	public static void reset() {
	}
}
