/*
 * Event with Action SetInfo and no data, carrying two flags, fromUser and first. They are stored
 * after SMEvent's block as version 1.5, then fromUser as a Boolean object and first as a
 * primitive.
 */
package com.selligent.sdk;

import c.g.a.K;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class SMEventSetInfo extends SMEvent {
    public static final long serialVersionUID = 1L;

    public double smVersion = 1.5;
    public boolean fromUser = false;
    public boolean first;

    /**
     * Deserialization uses this constructor, so Action is set here and then replaced by the stored
     * value.
     */
    public SMEventSetInfo(){
        super(null, null);
        Action = SMEventActionEnum.SetInfo;
    }

    public SMEventSetInfo(SMCallback callback, boolean first) {
        super(null, callback);

        Action = SMEventActionEnum.SetInfo;
        this.first = first;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);

        // Any read failure is caught: fields read before it keep their values and the rest keep
        // their defaults.
        try {
            // A stream marked 1.41 yields fromUser but not first, which stays false; one marked
            // 1.4 yields neither.
            double version = (Double) in.readObject();

            if (version >= 1.41)
                fromUser = (Boolean) in.readObject();

            if (version >= 1.5)
                first = in.readBoolean();
        }
        catch (Exception e) {
            // Payloads without these parts keep the default values
            if (K.o) {
            }
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException  {
        super.writeExternal(out);

        out.writeObject(smVersion);
        out.writeObject(fromUser);
        // first is written as a primitive to match readBoolean, while fromUser goes as an object
        // to match the Boolean cast.
        out.writeBoolean(first);
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SMEventSetInfo that = (SMEventSetInfo) o;

        if (fromUser != that.fromUser) return false;
        return first == that.first;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (fromUser ? 1 : 0);
        result = 31 * result + (first ? 1 : 0);
        return result;
    }

}
