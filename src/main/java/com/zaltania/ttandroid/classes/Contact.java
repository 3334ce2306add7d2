/*
 * Holds one contact: a user's identity, profile details, picture address and read and online
 * flags. The no-argument constructor fills placeholder values, and the JSON constructor reads
 * server fields by name.
 */
package com.zaltania.ttandroid.classes;

import android.graphics.Bitmap;

import com.google.gson.JsonObject;
import com.zaltania.ttandroid.global.Constants;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Contact {

    public String UserId;
    public String Name;
    public Date CreationTime;
    public Constants.GenderType Gender;
    public Integer Age;
    public String Location;
    public String ImageUrl;
    /**
     * Never loaded here; both constructors leave it null.
     */
    public Bitmap Image;
    public String FacebookUid;
    public Boolean IsRead;
    public Boolean IsOnline;

    public Contact() {
        UserId = "";
        Name = "";
        CreationTime = new Date();
        Gender = Constants.GenderType.GenderTypeFemale;
        Age = 30;
        Location = "Unknown";
        ImageUrl = "http://graph.facebook.com/2/picture?type=large";
        Image = null;
        FacebookUid = "";
        IsRead = true;
        IsOnline = false;
    }

    /**
     * Fields are read in order inside one try. If a key is missing or a value fails to parse, the
     * exception is dropped, and that field and all later ones stay null.
     */
    public Contact(JsonObject contactJson) {
        try {
            // The pattern has no zone, so the time is read in the device's default time zone.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

            UserId = contactJson.get("UserID").getAsString();
            Name = contactJson.get("Name").getAsString();
            CreationTime = simpleDateFormat.parse(contactJson.get("CreationTime").getAsString());
            Gender = Constants.GenderType.fromInteger(contactJson.get("Gender").getAsInt());
            Age = contactJson.get("Age").getAsInt();
            Location = contactJson.get("Location").getAsString();
            ImageUrl = contactJson.get("ProfilePictureUrl").getAsString();
            Image = null;
            FacebookUid = contactJson.get("FacebookUID").getAsString();
            IsRead = contactJson.get("IsRead").getAsBoolean();
            IsOnline = contactJson.get("IsOnline").getAsBoolean();
        }

        catch (Exception e) {

        }
    }

}
