/*
 * Registration event for a user: both constructors set Action to UserRegistration, and storage and
 * comparison are those of SMEventUser.
 */
package com.selligent.sdk;

import java.util.Hashtable;

public class SMEventUserRegister extends SMEventUser {
    public static final long serialVersionUID = 1L;

    public SMEventUserRegister()
    {
        super("", null, null);

        Action = SMEventActionEnum.UserRegistration;
    }

    public SMEventUserRegister(String email, Hashtable<String, String> data, SMCallback callback) {
        super(email, data, callback);

        Action = SMEventActionEnum.UserRegistration;
    }
}
