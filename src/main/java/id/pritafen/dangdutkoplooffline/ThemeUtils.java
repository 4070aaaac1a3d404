/*
 * Resolves theme attributes into resource ids and colours: a caller looks up a theme resource with
 * getThemeResId, wraps a context in it with getThemedContext, then reads colours from that themed
 * context, mixing the primary text colour with the background for a dimmer shade.
 */
package id.pritafen.dangdutkoplooffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the colours the screens tint their controls with from a theme attribute, such as
 * R.attr.toolbar_theme.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The theme resource an attribute of the context's theme points at, 0 where it is unset. */
	public static int getThemeResId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// The true argument follows references, so an attribute that points at another attribute
		// ends at the final resource.
		if (context.getTheme().resolveAttribute(attr, value, true))
			return value.resourceId;
		return 0;
	}

	/**
	 * Colours read through the returned context come from themeResId layered over the base
	 * context's theme.
	 */
	public static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The theme's primary text colour, which the controls on its background are drawn in. */
	public static int getPrimaryColor(Context themed) {
		return getAttrColor(themed, android.R.attr.textColorPrimary);
	}

	/** The foreground colour at half strength over the theme's background, for inactive controls. */
	public static int getAccentColor(Context themed, int foreground) {
		int background = getAttrColor(themed, android.R.attr.colorBackground);
		// Each channel is the integer mean, so white 255 over black 0 gives 127; alpha is dropped
		// and the result is always opaque.
		return Color.rgb((Color.red(foreground) + Color.red(background)) / 2,
				(Color.green(foreground) + Color.green(background)) / 2,
				(Color.blue(foreground) + Color.blue(background)) / 2);
	}

	public static int getAttrColor(Context context, int attr) {
		TypedArray array = context.obtainStyledAttributes(new int[] { attr });
		// Black is the fallback when the theme does not set the attribute.
		int color = array.getColor(0, Color.BLACK);
		// The TypedArray must be recycled once read, which is why the colour is copied out first.
		array.recycle();
		return color;
	}
}
