/*
 * Shows a plain list of contacts, each card with a name and phone number and no actions.
 * RecyclerView's entry points forward to createHolder, which inflates the card, and bindContact,
 * which fills it.
 */
package com.dorvenor.app.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvenor.app.Contact;
import com.dorvenor.app.R;

import java.util.List;

public class MeContactAdapter extends RecyclerView.Adapter {
    private List<Contact> contacts;

    public class MeContactViewHolder extends RecyclerView.ViewHolder {
        protected TextView nameView;
        protected TextView numberView;

        public MeContactViewHolder(View v) {
            super(v);
            nameView = (TextView)v.findViewById(R.id.contact_name);
            numberView = (TextView)v.findViewById(R.id.contact_number);
        }
    }

    public MeContactAdapter(List<Contact> contacts) {
        this.contacts = contacts;
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    public void onBindViewHolder(RecyclerView.ViewHolder w, int i) {
        bindContact((MeContactViewHolder)w, i);
    }

    /**
     * Reads by position, so index must lie within the current list.
     */
    public void bindContact(MeContactViewHolder holder, int index) {
        Contact contact = contacts.get(index);
        holder.nameView.setText(contact.getName());
        holder.numberView.setText(contact.getPhone());
    }

    /**
     * Swaps the backing list without notifying; the caller must call notifyDataSetChanged.
     */
    public void setContacts(List<Contact> contacts) {
        this.contacts = contacts;
    }

    public MeContactViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.me_contact_card, parent, false);
        MeContactViewHolder cvh = new MeContactViewHolder(view);
        return cvh;
    }

    /**
     * The list must be non-null, since its size is read directly.
     */
    public int getItemCount() {
        return contacts.size();
    }
}
