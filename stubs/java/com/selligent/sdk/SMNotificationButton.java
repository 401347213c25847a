package com.selligent.sdk;

import java.io.Serializable;

/** Stand-in for the marketing SDK's notification button, handed to the app in the "SMDataButton" extra. */
public class SMNotificationButton implements Serializable {
    public String label;
    public String action;
    public String data;
    public String type;
    public String value;
}
