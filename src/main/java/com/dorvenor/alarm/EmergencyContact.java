/*
 * Maps a Parse "EmergencyContact" record onto typed accessors for its name, phone, active flag and
 * user pointer. getQuery starts queries against that class, and the empty constructor lets Parse
 * build instances when it loads records.
 */
package com.dorvenor.alarm;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

@ParseClassName("EmergencyContact")
public class EmergencyContact extends ParseObject {

    public static ParseQuery<EmergencyContact> getQuery() {
        return ParseQuery.getQuery(EmergencyContact.class);
    }

    public String getName(){
        return getString("name");

    }
    public void setUser(ParseUser parseUser){
        put("user", parseUser);
    }
    public void setName(String name){
        put("name", name);
    }
    public void setActive(boolean active){
        put("active", active);
    }

    public void setPhone(String phone){
        put("phone", phone);
    }

    /**
     * Parse needs a public no-argument constructor to instantiate registered subclasses.
     */
    public EmergencyContact(){

    }

    public String getPhone(){
        return getString("phone");
    }

    public boolean isActive(){
        return getBoolean("active");
    }
}
