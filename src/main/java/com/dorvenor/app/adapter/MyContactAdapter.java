/*
 * Shows the user's emergency contacts as cards with name, phone, a delete button and, for contacts
 * not yet active, an invite button that opens an SMS draft. The adapter works on the very list it
 * was given: addContact, the delete button and setContacts all change what it shows, and each
 * holder reads the current list by its adapter position when clicked.
 */
package com.dorvenor.app.adapter;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvenor.alarm.EmergencyContact;
import com.dorvenor.app.R;

import java.util.List;

public class MyContactAdapter extends RecyclerView.Adapter {
    /**
     * Must be mutable, since addContact and the delete button change it in place.
     */
    private List<EmergencyContact> contacts;

    public class MyContactViewHolder extends RecyclerView.ViewHolder {
        protected TextView nameView;
        protected TextView numberView;
        protected ImageButton deleteButton;
        protected LinearLayout inviteButton;

        public MyContactViewHolder(View v) {
            super(v);
            nameView = (TextView)v.findViewById(R.id.contact_name);
            numberView = (TextView)v.findViewById(R.id.contact_number);
            deleteButton = (ImageButton)v.findViewById(R.id.delete_button);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at click time rather than bind time, so it stays right after earlier
                    // rows were removed.
                    int idx = getAdapterPosition();
                    EmergencyContact contact = contacts.get(idx);
                    contacts.remove(idx);
                    // The contact leaves the list at once, while the server deletion is queued
                    // with deleteEventually until a connection allows it.
                    contact.deleteEventually();
                    notifyDataSetChanged();
                }
            });

            inviteButton = (LinearLayout)v.findViewById(R.id.invite_button);
            inviteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EmergencyContact contact = contacts.get(getAdapterPosition());
                    // Active contacts never get an SMS draft, matching the hidden button.
                    if (!contact.isActive()) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", contact.getPhone(), null));
                        // NEW_TASK lets the intent start from a context that is not an activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("sms_body", v.getContext().getString(R.string.get_dorvenor_sms));
                        v.getContext().startActivity(intent);
                    }
                }
            });
        }
    }

    public MyContactAdapter(List<EmergencyContact> contacts) {
        this.contacts = contacts;
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    public void onBindViewHolder(RecyclerView.ViewHolder w, int i) {
        bindContact((MyContactViewHolder)w, i);
    }

    /**
     * Does not notify; MyEmergencyContactsFragment calls notifyDataSetChanged after adding.
     */
    public void addContact(EmergencyContact contact) {
        contacts.add(contact);
    }

    public void bindContact(MyContactViewHolder holder, int index) {
        EmergencyContact contact = contacts.get(index);
        holder.nameView.setText(contact.getName());
        holder.numberView.setText(contact.getPhone());

        // Visibility is set in both branches because recycled holders keep the state of the
        // contact they showed before.
        if (!contact.isActive()) holder.inviteButton.setVisibility(View.VISIBLE);
        else holder.inviteButton.setVisibility(View.GONE);
    }

    public void setContacts(List<EmergencyContact> contacts) {
        this.contacts = contacts;
    }

    public MyContactViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_contact_card, parent, false);

        MyContactViewHolder cvh = new MyContactViewHolder(view);
        return cvh;
    }

    public int getItemCount() {
        return contacts.size();
    }
}
