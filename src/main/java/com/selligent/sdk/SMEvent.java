/*
 * Base of a family of events that write themselves to and read themselves from object streams
 * through Externalizable. Each class in the chain writes its parent's block first, then a version
 * number of its own, then its own fields, and readExternal must read them back in that same order.
 * The version lets a reader skip fields that older streams lack. Callback is never written, so a
 * restored event has none.
 */
package com.selligent.sdk;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;

public class SMEvent implements Externalizable {
    public static final long serialVersionUID = 1L;

    /**
     * This is written as the first object of this class's block. Subclasses hide it with a field
     * of their own, so each layer writes its own number.
     */
    public double smVersion = 1.43;
    public int tryCount = 1;
    public SMEventActionEnum Action = SMEventActionEnum.UserCustomEvent;
    public long Time;
    public Hashtable<String,String> Data;
    public SMCallback Callback;

    public SMEvent(){
        // Deserialization calls this constructor too, so Time is first set to now and then
        // replaced by the stored value.
        Time = getCalendar().getTimeInMillis();
    }

    public SMEvent(Hashtable<String, String> data, SMCallback callback) {
        this();

        Data = data;

        Callback = callback;
    }

    public SMEventActionEnum getAction() {
        return Action;
    }

    public Calendar getCalendar() {
        return new GregorianCalendar();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        double version = (Double) in.readObject();

        Action = (SMEventActionEnum) in.readObject();
        Data = (Hashtable<String, String>) in.readObject();
        Time = (long) in.readObject();

        // Streams marked below 1.43 have no try count, so tryCount keeps its initial value of 1.
        if (version >= 1.43) {
            tryCount = (int) in.readObject();
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(smVersion);
        out.writeObject(Action);
        out.writeObject(Data);
        out.writeObject(Time);
        out.writeObject(tryCount);
    }

    /**
     * Only Time, Action and Data are compared, and tryCount and Callback are ignored. The classes
     * must match, so a subclass never equals its parent.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SMEvent smEvent = (SMEvent) o;

        if (Time != smEvent.Time) return false;
        if (Action != smEvent.Action) return false;

        return (Data != null ? Data.equals(smEvent.Data) : smEvent.Data == null);
    }

    @Override
    public int hashCode() {
        // This folds the 64-bit time into 32 bits: for Time 0x100000002, the high word 1 XOR'd in
        // gives 0x100000003, which truncates to 3.
        int result = (int) (Time ^ (Time >>> 32));
        result = 31 * result + Action.hashCode();
        result = 31 * result + (Data != null ? Data.hashCode() : 0);
        return result;
    }
}
