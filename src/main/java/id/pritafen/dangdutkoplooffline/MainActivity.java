/*
 * Builds a ListView in code, fills it with the titles from SCREEN_TITLES and, on a tap, starts the
 * activity class at the same index of SCREENS.
 */
package id.pritafen.dangdutkoplooffline;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen, activity 000: lists the app's screens by title and opens the one tapped.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
	/**
	 * SCREENS and SCREEN_TITLES are parallel: row i shows title i and opens class i, so both must
	 * change together and keep the same length.
	 */
	static final Class<?>[] SCREENS = { Radio249436.class, Radio249437.class, Radio249438.class, Radio249439.class, Radio249440.class, Radio249441.class, Audio461010.class, Audio461012.class };
	static final int[] SCREEN_TITLES = { R.string.Radio249436_activity_title, R.string.Radio249437_activity_title, R.string.Radio249438_activity_title, R.string.Radio249439_activity_title, R.string.Radio249440_activity_title, R.string.Radio249441_activity_title, R.string.Audio461010_activity_title, R.string.Audio461012_activity_title };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] titles = new String[SCREEN_TITLES.length];
		for (int i = 0; i < titles.length; i++)
			titles[i] = getString(SCREEN_TITLES[i]);
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row position indexes SCREENS directly, since the rows were built in SCREEN_TITLES
		// order.
		startActivity(new Intent(this, SCREENS[position]));
	}
}
