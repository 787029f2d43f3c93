/*
 * Lets the user build a list of emergency contacts picked from the phone's address book, store
 * them with Parse and see which are already registered users. Picking checks contact permission
 * first, then reads the chosen number and name, strips the number and saves a new contact locally
 * and to the server, then asks a cloud function about that phone. One adapter holds the list for
 * every path: after the stored flag is set the list comes from the server and is cleaned,
 * otherwise from the local datastore.
 */
package com.dorvenor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseACL;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.dorvenor.alarm.EmergencyContact;
import com.dorvenor.app.adapter.MyContactAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MyEmergencyContactsFragment extends Fragment {
    private RecyclerView contactsRecyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private MyContactAdapter contactsAdapter;
    private FloatingActionButton addContactButton;
    private final String tag = "EmergencyContactsMy";
    /**
     * Request code for the contact picker; onActivityResult only handles results carrying this
     * value.
     */
    private final int requestCode = 1;

    /**
     * New contacts start inactive, with an ACL limited to the current user. Pinning plus
     * saveEventually lets them show in the list at once even offline; verifyContact may later flip
     * the active flag.
     */
    private void saveContact(String contactName, String contactPhone) {
        EmergencyContact contact = new EmergencyContact();
        contact.setName(contactName);
        contact.setPhone(contactPhone);
        contact.setActive(false);
        contact.setUser(ParseUser.getCurrentUser());
        ParseACL acl = new ParseACL(ParseUser.getCurrentUser());
        contact.setACL(acl);
        contact.pinInBackground();
        contact.saveEventually();
        contactsAdapter.addContact(contact);
        contactsAdapter.notifyDataSetChanged();
        verifyContact(contact);
    }

    /**
     * Reads only the local datastore, so it shows whatever an earlier sync or save pinned; on
     * error the list keeps its current content.
     */
    private void loadLocalContacts() {
        ParseQuery<EmergencyContact> query = EmergencyContact.getQuery();
        query.fromLocalDatastore();
        query.findInBackground(new FindCallback<EmergencyContact>() {
            @Override
            public void done(List<EmergencyContact> contactList, ParseException e) {
                if (e == null) {
                    contactsAdapter.setContacts(contactList);
                    contactsAdapter.notifyDataSetChanged();
                } else {
                    Log.e(tag, "Error: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Keeps digits and '+' only; for example "+1 (555) 123-4567" becomes "+15551234567".
     */
    public String normalizePhone(String phone) {
        return phone.replaceAll("[^\\d+]", "");
    }

    /**
     * Without READ_CONTACTS this only asks for it and returns; onRequestPermissionsResult calls
     * back in once it is granted. The toast appears only when the system says a rationale should
     * be shown.
     */
    public void pickContact() {
        int hasContactsPermission = android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), "android.permission.READ_CONTACTS");
        if (hasContactsPermission != PackageManager.PERMISSION_GRANTED) {
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), "android.permission.READ_CONTACTS")) {
                Toast.makeText(getActivity(), R.string.toast_need_access_to_contacts, Toast.LENGTH_LONG).show();
            }
            requestPermissions(new String[] {"android.permission.READ_CONTACTS"}, 1);
            return;
        }
        // Limiting the type to phone entries makes the picker return a phone row, whose number and
        // display name onActivityResult reads.
        Intent pickIntent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
        pickIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        startActivityForResult(pickIntent, requestCode);
    }

    /**
     * The reply "t" marks the contact active and any other reply inactive; a failed call changes
     * nothing. The new flag is queued with saveEventually and the list is redrawn so the invite
     * button follows it.
     */
    public void verifyContact(final EmergencyContact contact) {
        HashMap<String, String> params = new HashMap<>();
        params.put("phone", contact.getPhone());

        ParseCloud.callFunctionInBackground("verifyUsersPhone", params, new FunctionCallback<String>() {
            public void done(String response, ParseException e) {
                if (e == null) {
                    if (response.equals("t")) contact.setActive(true);
                    else contact.setActive(false);
                    contact.saveEventually();
                    contactsAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    public void showContactLimitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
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
     * Does nothing while the host reports no connection; the cast requires the host to be
     * EmergencyContactsActivity. Otherwise it fetches the current user's contacts from the server,
     * removes and deletes entries with an empty name or phone, re-verifies the rest, pins them
     * locally and makes them the adapter's list.
     */
    public void syncContacts() {
        boolean isOnline = ((EmergencyContactsActivity) getActivity()).isOnline();
        if (isOnline) {
            ParseQuery<EmergencyContact> query = EmergencyContact.getQuery();
            query.whereEqualTo("user", ParseUser.getCurrentUser());
            query.findInBackground(new FindCallback<EmergencyContact>() {
                public void done(List<EmergencyContact> contactList, ParseException e) {
                    if (e != null) {
                        Log.e(tag, "Error: " + e.getMessage());
                        return;
                    }
                    for (Iterator<EmergencyContact> iterator = contactList.iterator(); iterator.hasNext(); ) {
                        EmergencyContact contact = iterator.next();
                        if (contact.getName().equals("") || contact.getPhone().equals("")) {
                            iterator.remove();
                            contact.deleteEventually();
                        } else {
                            verifyContact(contact);
                        }
                    }

                    EmergencyContact.pinAllInBackground(contactList);
                    contactsAdapter.setContacts(contactList);
                    contactsAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * The parameter hides the field of the same name, hence this.requestCode. Only an OK result is
     * read; a cancelled picker is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == this.requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                Uri contactUri = data.getData();
                String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
                Cursor cursor = getActivity().getContentResolver().query(contactUri, projection, null, null, null);
                // Only the first row is used; an empty cursor saves nothing.
                if (cursor.getCount() >= 1) {
                    cursor.moveToFirst();
                    // Prefixing "" turns a null number into the text "null", which normalizePhone
                    // reduces to an empty string.
                    String contactPhone = normalizePhone("" + cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                    String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    saveContact(contactName, contactPhone);
                }
                cursor.close();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.emergency_contacts_my, container, false);
        contactsRecyclerView = (RecyclerView)rootView.findViewById(R.id.contacts_recycler_view);
        layoutManager = new LinearLayoutManager(getActivity());
        contactsRecyclerView.setLayoutManager(layoutManager);
        contactsAdapter = new MyContactAdapter(new ArrayList<EmergencyContact>());
        contactsRecyclerView.setAdapter(contactsAdapter);

        addContactButton = (FloatingActionButton)rootView.findViewById(R.id.add_contact_button);
        addContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Picking is allowed only while fewer than ten contacts are listed; at ten or more
                // the limit dialog appears instead.
                if (contactsAdapter.getItemCount() < 10) pickContact();
                else showContactLimitDialog();
            }
        });

        /*--------------------------- LOAD CONTACTS --------------------------------*/
        SharedPreferences settings =  getActivity().getSharedPreferences("DorvenorPrefsFile", 0);
        // The flag defaults to true, so the first display syncs with the server; it is then stored
        // as false, and later displays read the local datastore while it stays false.
        boolean recentlyUpdated = settings.getBoolean("recentlyUpdated", true);
        if (recentlyUpdated) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("recentlyUpdated", false);
            // commit writes synchronously, so the flag is already false when syncContacts starts.
            editor.commit();
            syncContacts();
        } else {
            loadLocalContacts();
        }

        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                // Re-entering pickContact after a grant passes the permission check this time and
                // opens the picker.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickContact();
                } else {
                    Toast.makeText(getActivity(), R.string.toast_cant_access_contacts, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
