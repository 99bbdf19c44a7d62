/*
 * Lists the country names from resources and returns the picked one with its code to the caller as
 * the extras "countryName" and "countryCode", then closes.
 */
package com.elbenor.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elbenor.R;

/**
 * Country picker of ActSignup2. A tap returns the country's name and the code at the same index of
 * countrycodes.
 */
public class ActSelectSignupCountry extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_select_country);
		getWindow().setFormat(PixelFormat.RGBA_8888);

		final String[] countries = getResources().getStringArray(R.array.countries);
		// The two arrays must have the same length and order, because one list position indexes
		// both.
		final String[] codes = getResources().getStringArray(R.array.countrycodes);

		ListView list = (ListView) findViewById(R.id.listView1);
		list.setAdapter(new ArrayAdapter<String>(this, R.layout.select_country_row, countries));
		list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				Intent data = new Intent();
				// For example, tapping the third row gives pos 2, so codes[2] and countries[2] are
				// returned together.
				data.putExtra("countryCode", codes[pos]);
				data.putExtra("countryName", countries[pos]);
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}
}
