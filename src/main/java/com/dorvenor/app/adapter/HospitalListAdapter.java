/*
 * Shows nearby hospitals as cards with name, distance in the user's chosen unit and a button that
 * opens the place in a map app. The unit comes from the "kphEnabled" preference, read into a
 * static flag whenever a view holder is created and used by every later bind.
 */
package com.dorvenor.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvenor.app.NearbyPlace;
import com.dorvenor.app.R;

import java.util.List;

public class HospitalListAdapter extends RecyclerView.Adapter {
    private List<NearbyPlace> hospitals;
    /**
     * Static, so it is shared by all instances of this adapter and refreshed only when a new
     * holder is built.
     */
    protected static boolean useKilometers;

    public static class HospitalViewHolder extends RecyclerView.ViewHolder {
        protected TextView nameView;
        protected TextView distanceView;
        protected LinearLayout directionsButton;

        public HospitalViewHolder(View v) {
            super(v);
            SharedPreferences settings = v.getContext().getSharedPreferences("DorvenorPrefsFile", Context.MODE_PRIVATE);
            // Defaults to kilometres when the preference was never stored.
            useKilometers = settings.getBoolean("kphEnabled", true);

            nameView = (TextView)v.findViewById(R.id.hospital_name);
            distanceView = (TextView)v.findViewById(R.id.hospital_distance);
            directionsButton = (LinearLayout)v.findViewById(R.id.directions_button);
        }
    }

    public HospitalListAdapter(List<NearbyPlace> hospitals) {
        this.hospitals = hospitals;
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    public void onBindViewHolder(RecyclerView.ViewHolder w, int i) {
        bindHospital((HospitalViewHolder)w, i);
    }

    /**
     * Shows whatever distance updateDistance last stored: 3.218 km gives "3.2 kms.", or in miles
     * 3.218 / 1.609 = 2.0 gives "2.0 mi.".
     */
    public void bindHospital(HospitalViewHolder holder, int index) {
        final NearbyPlace hospital = hospitals.get(index);

        holder.nameView.setText(hospital.getName());
        if (useKilometers) {
            holder.distanceView.setText(String.format("%.1f kms.", hospital.getDistanceKm()));
        } else {
            holder.distanceView.setText(String.format("%.1f mi.", hospital.getDistanceMiles()));
        }

        // Allow the user to open the place in a maps app
        holder.directionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Location loc = hospital.getLocation();
                // geo:0,0 with a q query asks the map app to search the coordinates, labelled with
                // the name in parentheses.
                Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + loc.getLatitude() + "," + loc.getLongitude() + "(" + hospital.getName() + ")");
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // Started only when some installed app can handle the intent; otherwise the tap
                // does nothing.
                if (mapIntent.resolveActivity(v.getContext().getPackageManager()) != null) {
                    v.getContext().startActivity(mapIntent);
                }
            }
        });
    }

    /**
     * Replaces the list only; the caller must call notifyDataSetChanged for the view to update.
     */
    public void setHospitals(List<NearbyPlace> hospitals) {
        this.hospitals = hospitals;
    }

    public HospitalViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.hospital_card, parent, false);
        HospitalViewHolder hvh = new HospitalViewHolder(view);
        return hvh;
    }

    public int getItemCount() {
        return hospitals.size();
    }
}
