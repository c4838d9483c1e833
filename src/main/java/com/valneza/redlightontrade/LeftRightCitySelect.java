/*
 * Lists every city of cities_array with a circle marking whether it is chosen for the light named
 * by the "type" extra. The choices live in itemToggled while the screen is open and are written
 * back only by save(), so leaving any other way discards the taps.
 */
package com.valneza.redlightontrade;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * Chooses the cities of the left or right light ("type"), kept as "cityL<i>" / "cityR<i>". Saving
 * goes on to pair that light when it is not paired yet.
 */
public class LeftRightCitySelect extends Activity {

	String type;
	String key;
	boolean[] itemToggled;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.baractivation);
		type = getIntent().getStringExtra("type");
		// Only "left", in any letter case, selects the left keys; any other type, null included,
		// edits the right light's cities.
		key = "left".equalsIgnoreCase(type) ? "cityL" : "cityR";

		String[] cities = getResources().getStringArray(R.array.cities_array);
		SharedPreferences prefs = getSharedPreferences("redlightprefs", MODE_PRIVATE);
		// Index i of itemToggled, position i of the list and key suffix i name the same city; for
		// example, the third city of the left light is stored as "cityL2".
		itemToggled = new boolean[cities.length];
		for (int i = 0; i < cities.length; i++) {
			itemToggled[i] = prefs.getBoolean(key + i, false);
		}

		ListView citiesList = (ListView) findViewById(R.id.cities_list);
		citiesList.setAdapter(new ArrayAdapter<String>(this, R.layout.cities_row, R.id.city_text, cities) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are recycled, so the circle is reset from itemToggled on every bind instead
				// of being kept by the view.
				View view = super.getView(position, convertView, parent);
				setCircle(view, itemToggled[position]);
				return view;
			}
		});
		citiesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				itemToggled[position] = !itemToggled[position];
				// Only the tapped row is redrawn here; other rows pick up the array state when
				// they are next bound.
				setCircle(view, itemToggled[position]);
			}
		});
	}

	private void setCircle(View row, boolean selected) {
		((ImageView) row.findViewById(R.id.circle))
				.setImageResource(selected ? R.drawable.city_selected : R.drawable.city_deselected);
	}

	public void save(View v) {
		SharedPreferences prefs = getSharedPreferences("redlightprefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Every city is written, false ones too, so a deselected city is cleared instead of
		// keeping its old value.
		for (int i = 0; i < itemToggled.length; i++) {
			editor.putBoolean(key + i, itemToggled[i]);
		}
		editor.commit();
		// An unpaired light is paired next; no "from", so only ConnectActivityType is opened.
		if (!prefs.getBoolean("left".equalsIgnoreCase(type) ? "leftlight" : "rightlight", false)) {
			Intent intent = new Intent(this, SelectNetworkActivity.class);
			intent.putExtra("type", type);
			startActivity(intent);
		}
		finish();
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
