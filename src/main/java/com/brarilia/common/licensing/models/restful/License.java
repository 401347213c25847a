package com.brarilia.common.licensing.models.restful;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A licence resource of the backend (JSON:API form): its product is the related app's id.
 */
public class License implements GSONModel, Comparable<License> {

    public static final DateFormat iso8601format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    public static final DateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    public static final String TYPE_PAID = "paid";
    public static final String TYPE_EVAL = "eval";

    @SerializedName("id")
    private String id;

    @SerializedName("type")
    private String type;

    @SerializedName("attributes")
    private Attributes attributes;

    @SerializedName("relationships")
    private Relationships relationships;

    public String getId() {
        return id;
    }

    /**
     * The acronym of the product (the id of the related app), or null.
     */
    public String getProductAcronym() {
        if (relationships == null || relationships.app == null || relationships.app.data == null) {
            return null;
        }
        return relationships.app.data.id;
    }

    /**
     * "paid" or "eval".
     */
    public String getLicenseType() {
        return attributes == null ? null : attributes.type;
    }

    public String getKey() {
        return attributes == null ? null : attributes.key;
    }

    /**
     * The end of the licence, or null when it never ends (no date given).
     */
    public Date getExpirationDate() {
        if (attributes == null || attributes.expirationDate == null || attributes.expirationDate.isEmpty()) {
            return null;
        }
        synchronized (License.class) {
            try {
                return iso8601format.parse(attributes.expirationDate);
            } catch (ParseException e) {
                try {
                    return serverFormat.parse(attributes.expirationDate);
                } catch (ParseException ignored) {
                    return null;
                }
            }
        }
    }

    /**
     * Drops the licence key, so that it is not kept on the device.
     */
    public void clearKey() {
        if (attributes != null) {
            attributes.key = "";
        }
    }

    /**
     * Rewrites an expiration date given in the server's plain format in ISO 8601 form.
     */
    public void adjustExpirationDate() {
        Date expiration = getExpirationDate();
        if (expiration != null) {
            synchronized (License.class) {
                attributes.expirationDate = iso8601format.format(expiration);
            }
        }
    }

    /**
     * A paid licence beats an evaluation; between equals, the later end wins (no end is latest).
     */
    @Override
    public int compareTo(License other) {
        if (other == null) {
            return 1;
        }
        boolean paid = TYPE_PAID.equals(getLicenseType());
        boolean otherPaid = TYPE_PAID.equals(other.getLicenseType());
        if (paid != otherPaid) {
            return paid ? 1 : -1;
        }
        Date end = getExpirationDate();
        Date otherEnd = other.getExpirationDate();
        if (end == null || otherEnd == null) {
            return end == otherEnd ? 0 : (end == null ? 1 : -1);
        }
        return end.compareTo(otherEnd);
    }

    @Override
    public String toString() {
        return "License{id=" + id + ", product=" + getProductAcronym() + ", type=" + getLicenseType()
                + ", expiration=" + (attributes == null ? null : attributes.expirationDate) + "}";
    }

    static class Attributes {
        @SerializedName("runtime_unit")
        String runtimeUnit;
        @SerializedName("expiration_date")
        String expirationDate;
        @SerializedName("key")
        String key;
        @SerializedName("devices_limit")
        Integer devicesLimit;
        @SerializedName("runtime")
        Integer runtime;
        @SerializedName("type")
        String type;
    }

    static class Relationships {
        @SerializedName("app")
        Relation app;
        @SerializedName("user")
        Relation user;
    }

    static class Relation {
        @SerializedName("data")
        Reference data;
    }

    static class Reference {
        @SerializedName("type")
        String type;
        @SerializedName("id")
        String id;
    }
}
