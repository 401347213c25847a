/*
 * Event tied to a user email, storing Email after SMEvent's block as version 1.3 and then the
 * address. Built directly, it keeps the UserCustomEvent action; subclasses such as registration
 * set their own.
 */
package com.selligent.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

public class SMEventUser extends SMEvent {
    public static final long serialVersionUID = 1L;

    public double smVersion = 1.3;
    public String Email;

    public SMEventUser(){
    }

    public SMEventUser(String email, Hashtable<String, String> data, SMCallback callback) {
        super(data, callback);

        Email = email;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);

        // The version is only skipped, since the email always follows it.
        @SuppressWarnings("unused") double version = (Double) in.readObject();

        Email = (String) in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException  {
        super.writeExternal(out);

        out.writeObject(smVersion);
        out.writeObject(Email);
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SMEventUser that = (SMEventUser) o;

        // A null email equals only a null email.
        return (Email != null ? Email.equals(that.Email) : that.Email == null);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (Email != null ? Email.hashCode() : 0);
        return result;
    }
}
