/*
 * Reads the app label from ApplicationInfo: getStationId gives its resource id, and getStationName
 * turns such an id back into text.
 */
package id.pritafen.dangdutkoplooffline;

import android.content.Context;

/**
 * The app's label, which the screens share as "Listening to ..." when nothing is playing.
 */
public final class DisplayUtils {
	private DisplayUtils() {
	}

	/** The string resource id of the app's label, or 0 where the label is plain text. */
	public static int getStationId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getStationName(Context context, int labelRes) {
		// 0 marks a literal label, which loadLabel reads through the PackageManager instead.
		if (labelRes > 0)
			return context.getString(labelRes);
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
