/*
 * Checks that MainActivity is the package's only launcher activity, that its list has one row per
 * SCREENS entry, and that tapping the first row starts Radio249436. The first test prints the
 * activity's title and each laid-out row to standard output.
 */
package id.pritafen.dangdutkoplooffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;
import android.widget.TextView;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** The app's start: the launcher activity, printing what its screen shows (the README's start command). */
	@Test
	public void launcherStartsAndListsTheScreens() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0);
		assertEquals(1, launchers.size());
		assertEquals(MainActivity.class.getName(), launchers.get(0).activityInfo.name);

		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = findList(home);
		assertEquals(MainActivity.SCREENS.length, list.getAdapter().getCount());
		// The ListView creates its child rows only after measure and a 1080 by 1920 layout;
		// without this step getChildCount would be 0. Each row is read as a TextView.
		list.measure(0, 0);
		list.layout(0, 0, 1080, 1920);
		StringBuilder shown = new StringBuilder(home.getTitle() + "\n");
		for (int i = 0; i < list.getChildCount(); i++)
			shown.append("  ").append(((TextView) list.getChildAt(i)).getText()).append('\n');
		System.out.print(shown);
		assertTrue(shown.toString().startsWith(home.getString(R.string.app_name)));
	}

	@Test
	public void tappingTheFirstEntryStartsRadio249436() {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A click at position 0 with a null view is enough for the item listener to start the next
		// activity.
		findList(home).performItemClick(null, 0, 0);
		assertEquals(Radio249436.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	static ListView findList(MainActivity home) {
		// Takes the content frame's first child as the list, so the activity must install its
		// ListView as the root content view.
		return (ListView) ((android.view.ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
	}
}
