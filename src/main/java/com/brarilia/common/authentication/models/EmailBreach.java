/*
 * Value object filled by its constructor or by Gson from the keys email, name and date. The date
 * stays the raw string, and nothing parses or checks its format.
 */
package com.brarilia.common.authentication.models;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

/**
 * A data breach an email address was found in.
 */
public class EmailBreach implements GSONModel {
    @SerializedName("email")
    private String email;
    @SerializedName("name")
    private String name;
    @SerializedName("date")
    private String date;

    public EmailBreach(String email, String name, String date) {
        this.email = email;
        this.name = name;
        this.date = date;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getDate() {
        return date;
    }
}
