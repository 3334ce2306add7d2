/*
 * Holds the app configuration and the signed-in user's profile and matching preferences, built
 * either from fixed defaults or from server JSON. In that JSON, the minimum version and call
 * window sit at the top level and the user fields sit under "user". SettingsFragment reads
 * FirstName, BirthDate, ImageUrl and IsExcludeFBFriends, and it writes the status, EULA and
 * exclude flags.
 */
package com.zaltania.ttandroid.classes;

import com.google.gson.JsonObject;
import com.zaltania.ttandroid.global.Constants;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Settings {

    public String MinVersion;
    public Date CallsStartTime;
    public Date CallsEndTime;
    public Boolean IsEULAAgreed;
    public Constants.AvailabilityStatusType AvailabilityStatus;
    public String FirstName;
    public String LastName;
    public Date BirthDate;
    public Boolean IsExcludeFBFriends;
    public Integer PrefferedMinimumAge;
    public Integer PrefferedMaximumAge;
    public Constants.GenderType PrefferedGender;
    public Integer PrefferedMaximumDistance;
    public Integer CreditsBalance;
    public String ImageUrl;

    public Settings() {

        try
        {
            // Every default date below is a fixed string in this pattern, so these parses do not
            // throw.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

            MinVersion = "0.00";

            CallsStartTime = simpleDateFormat.parse("2000-01-01T06:00:00");
            CallsEndTime = simpleDateFormat.parse("2000-01-01T05:00:00");

            IsEULAAgreed = true;
            AvailabilityStatus = Constants.AvailabilityStatusType.AvailabilityStatusTypeOnline;
            FirstName = "";
            LastName = "";
            // This far-past birth date makes SettingsFragment compute an age over 200 and show
            // N/A.
            BirthDate = simpleDateFormat.parse("1800-01-01T00:00:00");

            IsExcludeFBFriends = false;

            PrefferedMinimumAge = 20;
            PrefferedMaximumAge = 30;
            PrefferedGender = Constants.GenderType.GenderTypeMale;
            PrefferedMaximumDistance = 10000;

            CreditsBalance = 0;

            ImageUrl = "http://graph.facebook.com/2/picture?type=large";
        }

        catch (Exception e) {

        }
    }

    /**
     * Fields are assigned one by one inside a single try. On a missing key or an unparsable value
     * the exception is dropped, and that field and every later one stay null, so an early failure
     * leaves most settings null.
     */
    public Settings(JsonObject settingsJson) {
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

            MinVersion = settingsJson.get("MinVersion").getAsString();

            CallsStartTime = simpleDateFormat.parse(settingsJson.get("CallsStartTime").getAsString());
            CallsEndTime = simpleDateFormat.parse(settingsJson.get("CallsEndTime").getAsString());

            // Everything from here on is read from this nested user object.
            JsonObject userJsonObject = settingsJson.get("user").getAsJsonObject();

            IsEULAAgreed = userJsonObject.get("IsEulaAgreed").getAsBoolean();
            // Status and gender arrive as integers and are mapped by fromInteger.
            AvailabilityStatus = Constants.AvailabilityStatusType.fromInteger(userJsonObject.get("AvailabilityStatus").getAsInt());
            FirstName = userJsonObject.get("FirstName").getAsString();
            LastName = userJsonObject.get("LastName").getAsString();
            BirthDate = simpleDateFormat.parse(userJsonObject.get("BirthDate").getAsString());

            IsExcludeFBFriends = userJsonObject.get("IsExcludeFBFriends").getAsBoolean();

            PrefferedMinimumAge = userJsonObject.get("PreferredMinimumAge").getAsInt();
            PrefferedMaximumAge = userJsonObject.get("PreferredMaximumAge").getAsInt();
            PrefferedGender = Constants.GenderType.fromInteger(userJsonObject.get("PreferredGender").getAsInt());
            PrefferedMaximumDistance = userJsonObject.get("PreferredMaximumDistance").getAsInt();

            CreditsBalance = userJsonObject.get("CreditsBalance").getAsInt();

            ImageUrl = userJsonObject.get("ProfilePictureUrl").getAsString();
        } catch (Exception e) {

        }

    }
}
