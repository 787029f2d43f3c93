/*
 * Lists recorded trips from Parse objects with creation date, distance and length; tapping a trip
 * that carries detailed data opens TripDetailsActivity for it. As in the hospital list, the
 * distance unit is a static flag reloaded from the "kphEnabled" preference each time a holder is
 * created.
 */
package com.dorvenor.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseObject;
import com.dorvenor.alarm.TimeFormat;
import com.dorvenor.app.R;
import com.dorvenor.app.TripDetailsActivity;

import java.util.List;

public class TripListAdapter extends RecyclerView.Adapter {
    private List<ParseObject> trips;
    /**
     * Shared by every instance and set only in the holder constructor, so a preference change
     * shows once new holders are built.
     */
    protected static boolean useKilometers;

    public static class TripViewHolder extends RecyclerView.ViewHolder {
        protected TextView dateView;
        protected TextView distanceView;
        protected TextView lengthView;

        public TripViewHolder(View v) {
            super(v);
            SharedPreferences settings = v.getContext().getSharedPreferences("DorvenorPrefsFile", Context.MODE_PRIVATE);
            useKilometers = settings.getBoolean("kphEnabled", true);
            dateView = (TextView) v.findViewById(R.id.trip_date);
            distanceView = (TextView) v.findViewById(R.id.trip_distance);
            lengthView = (TextView) v.findViewById(R.id.trip_length);
        }
    }

    public TripListAdapter(List<ParseObject> trips) {
        this.trips = trips;
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    public void onBindViewHolder(RecyclerView.ViewHolder w, int i) {
        bindTrip((TripViewHolder)w, i);
    }

    public void bindTrip(TripViewHolder holder, int index) {
        final ParseObject trip = trips.get(index);

        // The date is the object's server creation time, not a field of its own.
        holder.dateView.setText(TimeFormat.formatDate(trip.getCreatedAt()));
        // "distance" is treated as metres and must be present: 12345 gives "12.3km", and in miles
        // 12.345 / 1.609 ≈ 7.67 gives "7.7mi".
        if (useKilometers)
            holder.distanceView.setText(String.format("%.1fkm", trip.getNumber("distance").floatValue() / 1000));
        else {
            double distanceInMiles = ((trip.getNumber("distance").floatValue() / 1000) / 1.609);
            holder.distanceView.setText(String.format("%.1fmi", distanceInMiles));
        }

        // Trips without "length" show "-" instead of a duration.
        if (trip.has("length")) holder.lengthView.setText(TimeFormat.formatDuration(trip.getNumber("length").longValue()));
        else holder.lengthView.setText("-");

        // Only trips holding "jsonData" are clickable, and the details screen receives just the
        // object id.
        if (trip.has("jsonData")) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), TripDetailsActivity.class);
                    intent.putExtra("tripId", trip.getObjectId());
                    v.getContext().startActivity(intent);
                }
            });
        } else {
            // Recycled views may still carry a listener for another trip
            holder.itemView.setOnClickListener(null);
        }
    }

    /**
     * Replaces the list without notifying; callers must call notifyDataSetChanged.
     */
    public void setTrips(List<ParseObject> trips) {
        this.trips = trips;
    }

    public TripViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.trip_list_item, parent, false);
        TripViewHolder hvh = new TripViewHolder(view);
        return hvh;
    }

    public int getItemCount() {
        return trips.size();
    }
}
