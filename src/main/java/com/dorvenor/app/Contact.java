/*
 * Immutable value holding a contact's name and phone for display; callers build it with five
 * values and can read back only those two through the getters.
 */
package com.dorvenor.app;

/**
 * A person listed by ContactsMeFragment: a user who has the current user among their emergency
 * contacts. Only the name and the phone are shown, so the other constructor arguments are not kept.
 */
public class Contact {
    private final String name;
    private final String phone;

    public Contact(String name, String lastName, String phone, String email, boolean active) {
        this.name = name;
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }
}
