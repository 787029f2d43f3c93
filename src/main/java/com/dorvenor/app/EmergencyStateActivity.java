/*
 * Shows the emergency screen. It lists the user's saved emergency contacts from the Parse local
 * datastore and, for any alarm type other than "default", adds a public service number looked up
 * by network country; the user can call any of them from a dialog. onCreate reads the "type"
 * extra, wires the call and cancel buttons, registers a receiver for "PROCESS_RESPONSE" broadcasts
 * that update the microphone status row, and then fills the shared contacts list. That list backs
 * the call dialog's adapter directly, so items added later by the asynchronous query appear the
 * next time the dialog is built. Back, the cancel button and an "iamok" intent all lead to the
 * same exit dialog.
 */
package com.dorvenor.app;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.dorvenor.alarm.EmergencyContact;
import com.dorvenor.services.FalseAlarmService;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EmergencyStateActivity extends Activity {

    private final String TAG = getClass().getSimpleName();

    private ImageButton callButton;
    private ImageButton cancelButton;
    private TextView noContactsText;
    private TextView microphoneText;
    private LinearLayout micLayout;
    /**
     * Backing list for the call dialog's adapter; loadEmergencyContact recreates it, and both the
     * service-number lookup and the datastore callback append to it.
     */
    private ArrayList<ContactItem> contacts;
    /**
     * Alarm kind taken from the launching intent. "default" means no service number; any other
     * value is used as a key inside the country's JSON entry.
     */
    private String type;
    private ResponseReceiver responseReceiver;

    /**
     * Display name and dialable number for one row of the call dialog; neither changes after
     * construction.
     */
    private class ContactItem {
        private String name;
        private String number;

        public ContactItem(String n, String num) {
            name = n;
            number = num;
        }

        public String getName() {
            return name;
        }

        public String getNumber() {
            return number;
        }
    }

    /**
     * Builds a fresh adapter over the current contacts each time, so the dialog shows whatever has
     * loaded by then; tapping a row dials its number through callNumber.
     */
    private void showContactsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(R.string.emergency_state_contacts_dialog_title);

        final ListAdapter adapter = createContactsAdapter();
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                // getItem returns the ContactItem at that index of contacts, because the adapter
                // wraps that same list.
                ContactItem item = (ContactItem) adapter.getItem(position);
                callNumber(item.getNumber());
            }
        });

        builder.show();
    }

    /**
     * Runs from the datastore query callback and appends each contact after any items already in
     * the list.
     */
    private void loadContacts(List<EmergencyContact> result) {
        for (EmergencyContact contact : result) {
            ContactItem contactItem = new ContactItem(contact.getName(), contact.getPhone());
            contacts.add(contactItem);
        }

        // The size counts every item in the list, not only this result, so a service number added
        // earlier also hides the empty-state text; an empty list leaves the text as it is.
        if (contacts.size() > 0) {
            noContactsText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Three outcomes: the negative button just finishes this screen, neutral dismisses the dialog
     * and stays, and positive starts FalseAlarmService before returning to Main.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.emergency_state_exit_dialog_title);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setMessage(R.string.emergency_state_exit_dialog_message);

        builder.setNegativeButton(R.string.emergency_state_dialog_negative_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setNeutralButton(R.string.emergency_state_dialog_neutral_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.emergency_state_exit_dialog_positive_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(getApplicationContext(), FalseAlarmService.class);
                startService(i);

                Intent intent = new Intent(EmergencyStateActivity.this, Main.class);
                // With CLEAR_TOP and SINGLE_TOP, an existing Main in this task is brought forward
                // and every activity above it, this screen included, is closed; that Main instance
                // then receives the intent instead of being recreated.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
        builder.show();
    }

    /**
     * ArrayAdapter keeps a reference to the list it is given, so it reads contacts live; getView
     * is overridden to fill the two text fields of the row layout.
     */
    private ArrayAdapter<ContactItem> createContactsAdapter() {
        final ArrayAdapter<ContactItem> adapter = new ArrayAdapter<ContactItem>(getApplicationContext(),
                R.layout.emergency_state_list_item, contacts) {

            // Caches the row's two TextViews in the view's tag so recycled rows skip findViewById.
            class ContactViewHolder {
                TextView name;
                TextView number;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ContactViewHolder holder;
                LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // A null convertView means no recycled row is available, so one is inflated and
                // given a new holder; otherwise the holder stored in its tag is reused.
                if(convertView == null) {
                    convertView = inflater.inflate(R.layout.emergency_state_list_item, null);
                    holder = new ContactViewHolder();

                    holder.name = (TextView)convertView.findViewById(R.id.name);
                    holder.number = (TextView)convertView.findViewById(R.id.number);
                    convertView.setTag(holder);
                } else {
                    holder = (ContactViewHolder) convertView.getTag();
                }

                ContactItem item = contacts.get(position);
                holder.name.setText(item.getName());
                holder.number.setText(item.getNumber());

                return convertView;
            }
        };

        return adapter;
    }

    /**
     * Starts the asynchronous contacts query, then synchronously appends the service number for
     * the alarm type. It requires the type extra to be set. If the network country is unknown, the
     * ISO is empty and the lookup is skipped; a JSONException, for example when the country or
     * type key is absent, is printed and no service row is added.
     */
    private void loadEmergencyContact() {
        contacts = new ArrayList<ContactItem>();
        queryContacts();

        if (!type.equals("default")) {
            String countryIso = getCountryIso();
            if (!countryIso.equals("")) {
                try {
                    JSONObject countryCodes = new JSONObject(readCountriesJson());
                    // The upper-cased country ISO is the outer key and the type the inner key; for
                    // type "fire" this reads countryCodes[ISO]["fire"].
                    String emergencyNumber = countryCodes.getJSONObject(countryIso).getString(type);
                    // The number also serves as the row name for any type other than the three
                    // handled below.
                    String name = emergencyNumber;

                    switch (type) {
                        case "hospital":
                            name = getString(R.string.emergency_state_contact_hospital);
                            break;
                        case "security":
                            name = getString(R.string.emergency_state_contact_security);
                            break;
                        case "fire":
                            name = getString(R.string.emergency_state_contact_fire);
                            break;
                    }
                    ContactItem emergencyContact = new ContactItem(name, emergencyNumber);
                    contacts.add(emergencyContact);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Uses the country of the registered network, upper-cased before it is used as a JSON key; an
     * empty result makes loadEmergencyContact skip the lookup.
     */
    private String getCountryIso() {
        final TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        return tm.getNetworkCountryIso().toUpperCase();
    }

    /**
     * Reads the whole FonoPaises.json asset into a buffer sized by available() and decodes it as
     * UTF-8. On IOException it prints the trace and returns null.
     */
    private String readCountriesJson() {
        String json = null;
        try {
            InputStream is = getAssets().open("FonoPaises.json");

            int size = is.available();
            byte[] buffer = new byte[size];

            is.read(buffer);
            is.close();

            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return json;
    }

    /**
     * Queries only the local datastore for the current user's contacts, so it finds those pinned
     * earlier, for example by the first-time contacts screen. Results go to loadContacts; errors
     * are only logged.
     */
    private void queryContacts() {
        ParseQuery<EmergencyContact> contactsQuery = EmergencyContact.getQuery();
        ParseUser user = ParseUser.getCurrentUser();

        contactsQuery.whereEqualTo("user", user);
        contactsQuery.fromLocalDatastore();

        contactsQuery.findInBackground(new FindCallback<EmergencyContact>() {
            @Override
            public void done(List<EmergencyContact> result, ParseException e) {
                if (e == null) {
                    loadContacts(result);
                } else {
                    Log.e(TAG, "Error: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Places the call directly with ACTION_CALL, which needs the CALL_PHONE permission; without it
     * a toast is shown and nothing is dialled. The number is appended to "tel:" unchanged.
     */
    public void callNumber(String number) {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) ==
                PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + number));
            startActivity(intent);
        } else {
            Toast.makeText(this, R.string.emergency_state_no_call_toast, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the recorder status in PROCESS_RESPONSE broadcasts onto the microphone row: -1 error
     * saving, 0 sound ok, 1 saving, 2 recording. Any other value hides the row.
     */
    public class ResponseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Audio recorder status; -2 when the broadcast carries none
            int response = intent.getIntExtra("AudioRecorderResponse", -2);

            switch (response) {
                case -1:
                    micLayout.setVisibility(View.VISIBLE);
                    microphoneText.setText(
                            getString(R.string.emergency_state_error_saving));
                    break;
                default:
                    micLayout.setVisibility(View.INVISIBLE);
                    break;
                case 0:
                    micLayout.setVisibility(View.VISIBLE);
                    microphoneText.setText(
                            getString(R.string.emergency_state_sound_ok));
                    break;
                case 1:
                    micLayout.setVisibility(View.VISIBLE);
                    microphoneText.setText(getString(R.string.emergency_state_saving));
                    break;
                case 2:
                    micLayout.setVisibility(View.VISIBLE);
                    microphoneText.setText(getString(R.string.emergency_state_recording));
            }
        }
    }

    /**
     * Back does not leave the screen directly; it goes through the exit dialog.
     */
    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.emergency_state);

        // Action Bar
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // enable the Up
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.emergency_state);
        }

        Intent intent = getIntent();

        microphoneText = (TextView) findViewById(R.id.microphone_text);
        micLayout = (LinearLayout) findViewById(R.id.mic_layout);
        // Stays hidden until the first recorder status arrives.
        micLayout.setVisibility(View.INVISIBLE);
        // Must be present: loadEmergencyContact calls equals on it.
        type = intent.getStringExtra("type");
        callButton = (ImageButton) findViewById(R.id.call_button);
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showContactsDialog();
            }
        });

        cancelButton = (ImageButton) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExitDialog();
            }
        });

        noContactsText = (TextView) findViewById(R.id.emergency_state_no_contacts_text);

        // Registered here and unregistered in onDestroy, so status updates arrive for the
        // activity's whole lifetime, including while it is in the background.
        IntentFilter filter = new IntentFilter("PROCESS_RESPONSE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        responseReceiver = new ResponseReceiver();
        registerReceiver(responseReceiver, filter);

        // Must run after noContactsText is bound, because the query callback may hide it.
        loadEmergencyContact();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(responseReceiver);
        super.onDestroy();
    }

    /**
     * Runs when the activity is relaunched while it already exists. An "iamok" extra of true opens
     * the exit dialog, and any other intent is ignored. getIntent still returns the original
     * intent because setIntent is not called.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        boolean iAmOk = intent.getBooleanExtra("iamok", false);

        if (iAmOk) {
            showExitDialog();
        }
    }
}
