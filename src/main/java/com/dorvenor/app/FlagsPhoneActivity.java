/*
 * Shows the CountryCodes string array as a list; tapping an entry returns its code and name to the
 * caller through setResult and closes the screen.
 */
package com.dorvenor.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorvenor.app.adapter.CountryListAdapter;

/**
 * FlagsPhoneActivity
 *
 * Provides a screen to select a country code
 */

public class FlagsPhoneActivity extends android.support.v7.app.AppCompatActivity {
    private Toolbar toolbar;
    private String[] countryCodes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_flags);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(R.string.flags_phone_activity_title);
            getSupportActionBar().show();
        }

        countryCodes = getResources().getStringArray(R.array.CountryCodes);

        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(new CountryListAdapter(this, countryCodes));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each entry must hold at least a code and a name separated by a comma;
                // "+34,Spain" yields code "+34" and name "Spain", and any fields after the second
                // comma are ignored.
                String[] split = countryCodes[position].split(",");
                Intent intent = new Intent();
                intent.putExtra("result_country_code", split[0]);
                intent.putExtra("result_country_name", split[1]);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }
}
