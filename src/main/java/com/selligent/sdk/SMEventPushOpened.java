/*
 * Event for an opened message, adding an optional display mode stored after SMEventAction's block
 * as version 1.4 and then the mode. The second constructor is for in-app content and fixes the
 * message type to inAppContent.
 */
package com.selligent.sdk;

import c.g.a.K;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

public class SMEventPushOpened extends SMEventAction {
    public static final long serialVersionUID = 1L;

    public double smVersion = 1.4;
    public SMInAppContent.DisplayMode displayMode;

    public SMEventPushOpened(){
    }

    public SMEventPushOpened(String pushId, BaseMessage.LogicalType type, Hashtable<String, String> data) {
        super(pushId, type, data);

        Action = SMEventActionEnum.PushOpened;
    }

    public SMEventPushOpened(String pushId, Hashtable<String, String> data, SMInAppContent.DisplayMode displayMode) {
        super(pushId, BaseMessage.LogicalType.inAppContent, data);

        Action = SMEventActionEnum.PushOpened;
        this.displayMode = displayMode;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);

        // Any exception while reading the version or the mode is caught, leaving displayMode null,
        // so a stream that ends after the parent's block still restores.
        try {
            double version = (Double) in.readObject();

            // A version below 1.4 has no mode, so displayMode stays null.
            if (version >= 1.4)
                displayMode = (SMInAppContent.DisplayMode) in.readObject();
        }
        catch (Exception e) {
            // Payloads without this part keep the default display mode
            if (K.o) {
            }
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException  {
        super.writeExternal(out);

        out.writeObject(smVersion);
        out.writeObject(displayMode);
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SMEventPushOpened that = (SMEventPushOpened) o;

        // Enum values compare by identity, and two null modes count as equal.
        return displayMode == that.displayMode;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (displayMode != null ? displayMode.hashCode() : 0);
        return result;
    }
}
