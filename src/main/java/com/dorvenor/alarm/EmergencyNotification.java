/*
 * Represents a Parse "Notifications" record for one emergency alert. The full constructor stores
 * the sender, emergency type, coordinates as strings, phone and panic id. It also renders the
 * timestamp into two locale-formatted strings and tags the record with a fresh random uuid, and
 * the getters read these fields back.
 */
package com.dorvenor.alarm;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

@ParseClassName("Notifications")
public class EmergencyNotification extends ParseObject {

    public EmergencyNotification(){

    }

    public EmergencyNotification(String name, String buttonTapped, long timeInMillis, String locationLatitude, String locationLongitude, String phone, Locale locale, String panicId){
        put("name", name);
        put("emergencyType", buttonTapped);
        put("latitude", locationLatitude);
        put("longitude", locationLongitude);
        put("phone", phone);
        put("panicId", panicId);
        Date d = new Date(timeInMillis);
        // The time is kept only as formatted text, in long and short styles for the caller's
        // locale, so readers get display strings rather than the millisecond value.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, locale);
        DateFormat dfShort = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
        put("time", df.format(d));
        put("short_time", dfShort.format(d));
        generateUuid();
    }

    public static ParseQuery<EmergencyNotification> getQuery() {
        return ParseQuery.getQuery(EmergencyNotification.class);
    }

    public String getName(){
        return getString("name");
    }
    public String getEmergencyType(){
        return getString("emergencyType");
    }
    public String getTime(){
        return getString("time");
    }
    public String getShortTime(){return getString("short_time");}
    public String getPhone(){return getString("phone");}
    public String getLatitude(){return getString("latitude");}
    public String getLongitude(){return getString("longitude");}
    /**
     * Each call replaces the stored uuid with a new random one.
     */
    public void generateUuid() {put("uuid", UUID.randomUUID().toString());}
    public String getPanicId(){return getString("panicId");}
}
