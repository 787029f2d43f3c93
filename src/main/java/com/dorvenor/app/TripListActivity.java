/*
 * Shows up to fifteen of the most recent TripAnalytics records that belong to the session UUID
 * stored in shared preferences, as a pull-to-refresh list. Both onResume and a swipe call
 * loadTrips. It hides any earlier error view, shows a progress dialog and queries Parse. It then
 * either hands the trips to the adapter or shows the error layout in place of the list when there
 * is no UUID, no trips or a failed query. onDestroy dismisses the last dialog created.
 */
package com.dorvenor.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.dorvenor.alarm.DividerItemDecoration;
import com.dorvenor.app.adapter.TripListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List of trips from the Parse backend. Downloads the metadata for a certain amount of trips and displays it in a list.
 */
public class TripListActivity extends android.support.v7.app.AppCompatActivity {
    public final String tag = getClass().getSimpleName();

    private Toolbar toolbar;
    private LinearLayout errorMessageLayout;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private TripListAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * The list handed to the adapter at creation; later results reach the adapter through
     * setTrips.
     */
    private List<ParseObject> trips;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.trip_list);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(R.string.title_trip_list);
            getSupportActionBar().show();
        }

        errorMessageLayout = (LinearLayout) findViewById(R.id.error_message);
        recyclerView = (RecyclerView) findViewById(R.id.trip_recycler_view);
        // Tells the RecyclerView that its own size does not depend on the adapter contents.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        trips = new ArrayList<>();
        adapter = new TripListAdapter(trips);

        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.trip_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh runs the same load as a resume; the spinner is stopped in the
                // callback or by showErrorMessage.
                loadTrips();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        loadTrips();
    }

    /**
     * Loads a certain amount of trips from Parse and displays them in a list in the application.
     */
    private void loadTrips() {
        // Undoes an earlier showErrorMessage, so the list container is visible again before a new
        // load.
        if (errorMessageLayout.getVisibility() != View.GONE) {
            errorMessageLayout.setVisibility(View.GONE);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
        }

        // A new dialog is made on every load, and the field keeps only the latest; onDestroy
        // dismisses that one.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.progress_dialog_loading_trips));
        progressDialog.show();

        final SharedPreferences prefs = getSharedPreferences("DorvenorPrefsFile", Context.MODE_PRIVATE);
        String uuid = prefs.getString("uuid", "");
        // Without a stored UUID, no query is made, and the error layout is shown at once.
        if (!uuid.isEmpty()) {
            ParseQuery<ParseObject> query = ParseQuery.getQuery("TripAnalytics");
            // At most 15 trips for this session UUID, newest first by creation time.
            query.setLimit(15);
            query.orderByDescending("createdAt");
            query.whereEqualTo("sessionUUID", uuid);
            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> foundTrips, ParseException e) {
                    progressDialog.dismiss();
                    if (e == null) {
                        // An empty result shows the same error layout as a failed query.
                        if (!foundTrips.isEmpty()) {
                            adapter.setTrips(foundTrips);
                            adapter.notifyDataSetChanged();
                            swipeRefreshLayout.setRefreshing(false);
                        } else {
                            showErrorMessage();
                        }
                    } else {
                        Log.e(tag, e.getMessage());
                        Toast.makeText(TripListActivity.this, R.string.trip_list_error_downloading_list, Toast.LENGTH_LONG).show();

                        showErrorMessage();
                    }
                }
            });
        } else {
            progressDialog.dismiss();

            showErrorMessage();
        }
    }

    @Override
    protected void onDestroy() {
        // A load still running must not leave its dialog on the closed screen.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    private void showErrorMessage() {
        // Stops the swipe spinner, then swaps the list container for the error layout; loadTrips
        // swaps them back.
        swipeRefreshLayout.setRefreshing(false);
        errorMessageLayout.setVisibility(View.VISIBLE);
        swipeRefreshLayout.setVisibility(View.GONE);
    }
}
