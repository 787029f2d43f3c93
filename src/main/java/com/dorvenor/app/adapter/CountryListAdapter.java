/*
 * Turns entries of the form "something, CODE" into list rows showing the English country name for
 * CODE and a flag image found by naming convention.
 */
package com.dorvenor.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvenor.app.R;

import java.util.Locale;

public class CountryListAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final String[] countries;

    public CountryListAdapter(Context context, String[] countries) {
        super(context, R.layout.country_list_item, countries);
        this.context = context;
        this.countries = countries;
    }

    private String getCountryName(String countryCode) {
        // An empty language plus the code gives a region-only locale, whose English display name
        // is the country, for example "DE" gives "Germany".
        Locale locale = new Locale("", countryCode);
        return locale.getDisplayName(new Locale("en"));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = inflater.inflate(R.layout.country_list_item, parent, false);
        TextView textViewCountryName = (TextView)rowView.findViewById(R.id.txtViewCountryName);
        ImageView imageViewFlag = (ImageView)rowView.findViewById(R.id.imgViewFlag);

        // Items are comma-separated; the second part is the country code
        String[] items = countries[position].split(",");
        // items[1] requires each entry to contain at least one comma.
        textViewCountryName.setText(getCountryName(items[1].trim()));

        String countryCode = items[1].trim().toLowerCase();
        // Looks up a drawable named "flag_" plus the lower-case code, such as flag_de;
        // getIdentifier returns 0 when none exists.
        int flagId = context.getResources().getIdentifier("drawable/flag_" + countryCode, null, context.getPackageName());
        imageViewFlag.setImageResource(flagId);
        return rowView;
    }
}
