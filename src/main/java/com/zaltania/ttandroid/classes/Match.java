/*
 * Holds a candidate user, built from a push payload, from server JSON, from a Contact or from a
 * Parcel. Parcelable lets a Match pass between components. writeToParcel and the Parcel
 * constructor must keep the same field order, and the bitmap is never written, so a received Match
 * has Image null.
 */
package com.zaltania.ttandroid.classes;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.zaltania.ttandroid.global.Constants;

public class Match implements Parcelable {

    public String UserId;
    public String Name;
    public Constants.GenderType Gender;
    public Integer Age;
    public String Location;
    public String ImageUrl;
    public Bitmap Image;
    public String FacebookUid;
    /**
     * -1 marks a Match built from a push and 0 one built from a Contact; otherwise the value is
     * the server's or the default 12.
     */
    public Integer Distance;

    public Match() {
        UserId = "";
        Name = "";
        Gender = Constants.GenderType.GenderTypeFemale;
        Age = 30;
        Location = "Unknown";
        ImageUrl = "http://graph.facebook.com/2/picture?type=large";
        Image = null;
        FacebookUid = "";
        Distance = 12;
    }

    public Match(JsonObject matchJson, boolean isFromPush) {

        if (isFromPush) {

            // Push payloads nest the user under "d" with one-letter keys and carry no picture
            // address or Facebook id, so those stay empty.
            UserId = matchJson.get("d").getAsJsonObject().get("u").getAsString();
            Name = matchJson.get("d").getAsJsonObject().get("n").getAsString();
            Gender = Constants.GenderType.fromInteger(matchJson.get("d").getAsJsonObject().get("g").getAsInt());
            Age = matchJson.get("d").getAsJsonObject().get("a").getAsInt();
            Location = matchJson.get("d").getAsJsonObject().get("l").getAsString();
            ImageUrl = "";
            Image = null;

            FacebookUid = "";

            Distance = -1;
        }

        else {

            // Unlike Contact, a missing key or a bad value here throws to the caller.
            UserId = matchJson.get("UserID").getAsString();
            Name = matchJson.get("Name").getAsString();
            Gender = Constants.GenderType.fromInteger(matchJson.get("Gender").getAsInt());
            Age = matchJson.get("Age").getAsInt();
            Location = matchJson.get("Location").getAsString();
            ImageUrl = matchJson.get("ProfilePictureUrl").getAsString();
            Image = null;

            FacebookUid = matchJson.get("FacebookUID").getAsString();

            Distance = matchJson.get("Distance").getAsInt();
        }
    }

    /**
     * Copies each field and shares the same Bitmap object; Distance is 0 because Contact has no
     * distance.
     */
    public Match(Contact contactObject) {
        UserId = contactObject.UserId;
        Name = contactObject.Name;
        Gender = contactObject.Gender;
        Age = contactObject.Age;
        Location = contactObject.Location;
        ImageUrl = contactObject.ImageUrl;
        Image = contactObject.Image;
        FacebookUid = contactObject.FacebookUid;
        Distance = 0;
    }

    // Parcelable
    public static final Parcelable.Creator<Match> CREATOR = new Parcelable.Creator<Match>() {
        @Override
        public Match createFromParcel(Parcel in) {
            return new Match(in);
        }

        @Override
        public Match[] newArray(int size) {
            return new Match[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes: UserId, Name, gender value, Age, Location,
     * ImageUrl, FacebookUid, Distance.
     */
    public Match(Parcel in) {
        UserId = in.readString();
        Name = in.readString();
        Gender = Constants.GenderType.fromInteger(in.readInt());
        Age = in.readInt();
        Location = in.readString();
        ImageUrl = in.readString();
        Image = null;
        FacebookUid = in.readString();
        Distance = in.readInt();
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(UserId);
        out.writeString(Name);
        // Gender is written as its integer value and converted back by fromInteger on read.
        out.writeInt(Gender.getValue());
        out.writeInt(Age);
        out.writeString(Location);
        out.writeString(ImageUrl);
        out.writeString(FacebookUid);
        out.writeInt(Distance);
    }
}
