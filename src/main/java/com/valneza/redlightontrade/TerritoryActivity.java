/*
 * Takes a region from a single-choice list and a birth date from a date picker. It turns the date
 * into an age in whole years and records one pass or fail flag before closing. The region must be
 * chosen, but only the date decides the flag.
 */
package com.valneza.redlightontrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.Calendar;

/**
 * Age gate: the user picks a territory and a birth date. Of legal drinking age stores "agePass",
 * under it "ageFail"; RedlightStartActivity routes on from either.
 */
public class TerritoryActivity extends Activity {

	/**
	 * An age equal to this count passes: 19 passes and 18 fails.
	 */
	static final int LEGAL_DRINKING_AGE = 19;

	ListView territoryList;
	DatePicker birthdayPicker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.territory);
		territoryList = (ListView) findViewById(R.id.terrotoryList);
		birthdayPicker = (DatePicker) findViewById(R.id.birthdayPicker);
		territoryList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		territoryList.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_single_choice,
				getResources().getStringArray(R.array.territories_array)));
	}

	public void enter(View v) {
		// With no region checked, the screen stays open and nothing is stored.
		if (territoryList.getCheckedItemPosition() == ListView.INVALID_POSITION) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.MESSAGE_SELECT_REGION))
					.setPositiveButton("OK", null);
			builder.create().show();
			return;
		}
		Calendar today = Calendar.getInstance();
		// The year difference comes first, then one year is taken off if this year's birthday is
		// still ahead. Picker and Calendar months both count from 0, so they compare directly. For
		// example, a birth year 19 years back with the birthday next month gives 19, then 18,
		// which stores "ageFail".
		int age = today.get(Calendar.YEAR) - birthdayPicker.getYear();
		// The birthday of this year not reached yet
		if (today.get(Calendar.MONTH) < birthdayPicker.getMonth()
				|| (today.get(Calendar.MONTH) == birthdayPicker.getMonth()
						&& today.get(Calendar.DAY_OF_MONTH) < birthdayPicker.getDayOfMonth())) {
			age--;
		}
		SharedPreferences.Editor editor = getSharedPreferences("redlightprefs", MODE_PRIVATE).edit();
		editor.putBoolean(age >= LEGAL_DRINKING_AGE ? "agePass" : "ageFail", true);
		editor.commit();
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
