/*
 * Gives every screen a common start: onCreate lets the subclass install its layout through the
 * abstract setContentView(), then, when the screen enables the toolbar, shows the action bar's Up
 * arrow only if the screen says its parent is reachable. Pressing that arrow opens the first class
 * name from getParentClassNamesArray() and finishes this screen. Other menu items go to
 * AppCompatActivity.
 */
package id.pritafen.dangdutkoplooffline;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the app's screens: the screen supplies its layout through the setContentView() hook,
 * and this class sets up the theme's action bar as the toolbar, with Up to the screen's parent.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells which theme family the app runs under.
	 */
	public static class ThemeHelper {
		/** The app's AppCompat theme is a material one. */
		private static final String APP_THEME = "material";

		public boolean matchesTheme(Context context, String themeName) {
			return APP_THEME.equals(themeName);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			ActionBar actionBar = getSupportActionBar();
			// The action bar is looked up only after the layout is set, and can still be null, for
			// example under a theme without one; then no Up arrow is shown.
			if (actionBar != null)
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
		// No colour swatch is taken from an image, so the screens tint from their toolbar theme.
		onToolbarSwatchReady(-1, -1);
	}

	public void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			// Only the first parent is used; a null or empty array falls through to the default
			// handling below.
			String[] parents = getParentClassNamesArray();
			if (parents != null && parents.length > 0) {
				Intent intent = new Intent();
				intent.setClassName(this, parents[0]);
				// CLEAR_TOP with SINGLE_TOP brings back a parent already in the task and drops the
				// screens above it, rather than stacking a new copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				// finish() also removes this screen when the parent was not already below it in
				// the task.
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/** Called when a delayed ad may load; the screens load theirs after calling this. */
	public void onDelayedAdLoad() {
	}

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);
}
