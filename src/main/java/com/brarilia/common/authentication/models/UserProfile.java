/*
 * Holds the signed-in user's name, email and picture, saved by save as one Gson JSON string
 * through Settings and read back by load. The picture is kept as a Base64 string, so the whole
 * object serialises as text while callers see bytes. The setters return this, so a profile can be
 * built in one chain and then saved.
 */
package com.brarilia.common.authentication.models;

import android.text.TextUtils;
import android.util.Base64;

import com.brarilia.common.GSONModel;
import com.brarilia.common.database.Settings;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

/**
 * The signed-in user's name, email and picture, kept in the encrypted settings.
 */
public class UserProfile implements GSONModel {
    @SerializedName("firstName")
    private String firstName;
    @SerializedName("lastName")
    private String lastName;
    @SerializedName("email")
    private String email;
    @SerializedName("picture")
    private String picture;

    public String getFirstName() {
        return firstName;
    }

    public UserProfile setFirstName(String firstName) {
        this.firstName = firstName;
        return this;
    }

    public String getLastName() {
        return lastName;
    }

    public UserProfile setLastName(String lastName) {
        this.lastName = lastName;
        return this;
    }

    public String getEmail() {
        return email;
    }

    public UserProfile setEmail(String email) {
        this.email = email;
        return this;
    }

    /**
     * Decodes on each call, so each call returns a new array. A malformed stored string makes
     * Base64.decode throw IllegalArgumentException.
     */
    public byte[] getPicture() {
        return picture == null ? null : Base64.decode(picture, Base64.NO_WRAP);
    }

    public UserProfile setPicture(byte[] picture) {
        this.picture = picture == null ? null : Base64.encodeToString(picture, Base64.NO_WRAP);
        return this;
    }

    public void save() {
        // Overwrites the whole stored profile. Gson skips null fields by default, so unset fields
        // are left out of the JSON and read back as null.
        Settings.saveUserProfile(new Gson().toJson(this));
    }

    /**
     * The stored profile, or null when none is stored or it cannot be read.
     */
    public static UserProfile load() {
        String json = Settings.readUserProfile();
        // With nothing stored there is no profile, and callers must handle null.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new Gson().fromJson(json, UserProfile.class);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }
}
