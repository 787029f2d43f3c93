/*
 * Lets the user build an emergency contact list on first use. Contacts are picked from the phone
 * book, stored as Parse EmergencyContact objects owned by the current user, and shown in a
 * RecyclerView through MyContactAdapter. Each saved or loaded contact is checked by the
 * "verifyUsersPhone" cloud function, whose answer sets its active flag. On create, the user's
 * contacts already on the server are loaded, incomplete ones are deleted, and the rest are pinned
 * locally. The OK menu action logs a completion event and replaces the task with Main.
 */
package com.dorvenor.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.facebook.appevents.AppEventsLogger;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseACL;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.dorvenor.alarm.EmergencyContact;
import com.dorvenor.app.adapter.MyContactAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * FirstTimeEmergencyContactsActivity
 *
 * Lets the user pick emergency contacts the first time the app is used.
 */

public class FirstTimeEmergencyContactsActivity extends android.support.v7.app.AppCompatActivity {
    /**
     * Identifies the contact picker's result in onActivityResult.
     */
    private final int requestCode = 1;
    private final String TAG = this.getClass().getSimpleName();
    private MyContactAdapter contactsAdapter;
    private RecyclerView contactsRecycler;
    private RecyclerView.LayoutManager layoutManager;
    private FloatingActionButton addContactButton;
    private Toolbar toolbar;

    /**
     * Starts the contact inactive, with an ACL limited to the current user. It pins the contact to
     * the local datastore, where the emergency screen reads it, and queues a server save for when
     * a connection is available. The adapter shows it at once, and verification may change its
     * active flag later.
     */
    private void saveContact(String name, String number) {
        EmergencyContact contact = new EmergencyContact();

        contact.setName(name);
        contact.setPhone(number);
        contact.setActive(false);
        contact.setUser(ParseUser.getCurrentUser());
        contact.setACL(new ParseACL(ParseUser.getCurrentUser()));

        contact.pinInBackground();
        contact.saveEventually();
        contactsAdapter.addContact(contact);
        contactsAdapter.notifyDataSetChanged();
        verifyContact(contact);
    }

    /**
     * Keeps only digits and '+', so "+34 600-11-22" becomes "+346001122"; a '+' is kept wherever
     * it appears, not only at the start.
     */
    public String stripNonDigits(String s) {
        return s.replaceAll("[^\\d+]", "");
    }

    /**
     * Only the exact reply "t" marks the contact active; any other reply marks it inactive. Either
     * result is queued for saving and the list is redrawn. On error the contact is left unchanged.
     */
    public void verifyContact(final EmergencyContact contact) {
        Map<String, Object> params = new HashMap<>();
        params.put("phone", contact.getPhone());

        ParseCloud.callFunctionInBackground("verifyUsersPhone", params, new FunctionCallback<String>() {
            @Override
            public void done(String response, ParseException e) {
                if (e == null) {
                    if (response.equals("t")) {
                        contact.setActive(true);
                    } else {
                        contact.setActive(false);
                    }
                    contact.saveEventually();
                    contactsAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Tells the user that no more contacts can be added.
     */
    public void showLimitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.onlyThreeContactsTitle);
        builder.setMessage(R.string.onlyThreeContactsBody);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Opens the phone book to register an emergency contact.
     */
    public void pickContact() {
        // Restricting the picker to the phone_v2 type makes the returned URI point at a single
        // phone-number row, which the NUMBER projection in onActivityResult relies on.
        Intent pickContact = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
        pickContact.setType("vnd.android.cursor.dir/phone_v2");
        startActivityForResult(pickContact, requestCode);
    }

    /**
     * Loads the user's saved emergency contacts from the server, deleting incomplete ones.
     */
    public void loadSavedContacts() {
        // Offline this does nothing, so the list stays as created in onCreate.
        if (isNetworkAvailable()) {
            ParseQuery<EmergencyContact> query = EmergencyContact.getQuery();
            ParseUser user = ParseUser.getCurrentUser();

            query.whereEqualTo("user", user);
            query.findInBackground(new FindCallback<EmergencyContact>() {
                @Override
                public void done(List<EmergencyContact> result, ParseException e) {
                    if (e != null) {
                        return;
                    }
                    // The iterator's remove drops incomplete contacts from result while walking
                    // it. A contact with an empty name or phone is also deleted from the server;
                    // every other contact is verified again.
                    for (Iterator<EmergencyContact> it = result.iterator(); it.hasNext(); ) {
                        EmergencyContact emergencyContact = it.next();
                        if (!emergencyContact.getName().equals("") &&
                                !emergencyContact.getPhone().equals("")) {
                            verifyContact(emergencyContact);
                        } else {
                            it.remove();
                            emergencyContact.deleteEventually();
                        }
                    }
                    // Pin to the local datastore
                    ParseObject.pinAllInBackground(result);
                    // The adapter gets the cleaned list, which was also pinned so the emergency
                    // screen's local query can find it.
                    contactsAdapter.setContacts(result);
                    contactsAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // Ignores cancelled picks and other request codes; the cursor's first row holds the chosen
        // number and display name.
        if (reqCode == requestCode && resultCode == android.app.Activity.RESULT_OK) {
            Uri contactUri = data.getData();
            String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.Contacts.DISPLAY_NAME};
            Cursor cursor = getContentResolver()
                    .query(contactUri, projection, null, null, null);
            cursor.moveToFirst();
            String phoneNumber = cursor.getString(cursor.getColumnIndex
                    (ContactsContract.CommonDataKinds.Phone.NUMBER));
            // Concatenating with "" turns a null number into the text "null", which stripping
            // reduces to an empty string.
            phoneNumber = stripNonDigits("" + phoneNumber);

            String name = cursor.getString(cursor.getColumnIndex
                    (ContactsContract.Contacts.DISPLAY_NAME));
            cursor.close();

            saveContact(name, phoneNumber);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.emergency_contacts_first);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(R.string.contacts);
            getSupportActionBar().show();
        }

        contactsRecycler = (RecyclerView) findViewById(R.id.contacts_recycler_view);
        contactsRecycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        contactsRecycler.setLayoutManager(layoutManager);
        contactsAdapter = new MyContactAdapter(new ArrayList<EmergencyContact>());
        contactsRecycler.setAdapter(contactsAdapter);

        addContactButton = (FloatingActionButton) findViewById(R.id.add_contact_button);
        addContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With ten or more items the picker is not opened and the limit dialog is shown
                // instead.
                if (contactsAdapter.getItemCount() < 10) {
                    pickContact();
                } else {
                    showLimitDialog();
                }
            }
        });
        // Runs after the adapter exists, because the query callback fills it.
        loadSavedContacts();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.first_time_contacts, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;

        switch (item.getItemId()) {
            // Logs how many contacts the list holds, then starts Main with NEW_TASK and CLEAR_TASK
            // so Main becomes the only activity in a fresh task; finish() also closes this screen.
            case R.id.action_ok:
                Bundle bundle = new Bundle();
                bundle.putInt("fb_num_items", contactsAdapter.getItemCount());
                AppEventsLogger logger = AppEventsLogger.newLogger(this);
                logger.logEvent("completedFirstTimeContacts", bundle);
                Intent intent = new Intent(this, Main.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }
}
