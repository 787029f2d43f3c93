/*
 * Fetches the contacts linked to the signed-in user's phone number from a Parse cloud function and
 * shows them in a vertical RecyclerView. onCreateView builds the list with an empty adapter, and
 * onResume calls loadContacts, which checks connectivity through the host activity, calls the
 * cloud function, and on success turns each returned entry into a Contact and swaps the result
 * into the adapter.
 */
package com.dorvenor.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.dorvenor.app.adapter.MeContactAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the contacts returned by the dorvenorConnections cloud function for the current user's
 * phone number, reloaded on every resume.
 */
public class ContactsMeFragment extends Fragment {
    private RecyclerView contactsRecyclerView;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Created in onCreateView; onResume runs after onCreateView, so the callback in loadContacts
     * finds it set.
     */
    private MeContactAdapter contactsAdapter;

    private void loadContacts() {
        // The host activity must be an EmergencyContactsActivity, or this cast throws; when
        // offline, only a toast is shown and the current list is kept.
        if (!((EmergencyContactsActivity)getActivity()).isOnline()) {
            Toast.makeText(getActivity(), getString(R.string.no_internet), Toast.LENGTH_LONG).show();
        } else {
            HashMap<String, Object> params = new HashMap<>();
            // The current user's stored "phone" value is the only parameter sent, so a signed-in
            // user is needed here.
            params.put("phone", ParseUser.getCurrentUser().get("phone"));

            ParseCloud.callFunctionInBackground("dorvenorConnections", params, new FunctionCallback() {
                public void onContactsLoaded(Map<String, Object> result, ParseException e) {
                    if (e != null) {
                        Log.e(getTag(), e.getMessage());
                    } else {
                        // The result is expected to hold a "contact" list, each entry carrying a
                        // nested "user" map with "name" and "phone" strings; another shape fails
                        // on these casts.
                        ArrayList<Map<String, Object>> contacts = (ArrayList<Map<String, Object>>) result.get("contact");

                        List<Contact> contactsList = new ArrayList<>();

                        for (Map<String, Object> contact : contacts) {
                            Map<String, Object> contactData = (Map<String, Object>) contact.get("user");
                            contactsList.add(new Contact((String)contactData.get("name"), null, (String)contactData.get("phone"), null, true));
                        }

                        // On a cloud error, this line is never reached, so the list from the
                        // previous successful load stays on screen.
                        contactsAdapter.setContacts(contactsList);
                        contactsAdapter.notifyDataSetChanged();
                    }

                }

                @Override
                public void done(Object o, ParseException e) {
                    // Both done overloads funnel into onContactsLoaded, casting the untyped result
                    // to a map.
                    onContactsLoaded((Map<String, Object>)o, e);
                }

                @Override
                public void done(Object o, Throwable throwable) {
                    onContactsLoaded((Map<String, Object>)o, (ParseException)throwable);
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.emergency_contacts_me, container, false);

        contactsRecyclerView = (RecyclerView) v.findViewById(R.id.contacts_me_recycler_view);
        layoutManager = new LinearLayoutManager(getActivity());
        contactsRecyclerView.setLayoutManager(layoutManager);

        // The adapter starts empty; it is only filled by loadContacts.
        contactsAdapter = new MeContactAdapter(new ArrayList<Contact>());
        contactsRecyclerView.setAdapter(contactsAdapter);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        loadContacts();
    }
}
