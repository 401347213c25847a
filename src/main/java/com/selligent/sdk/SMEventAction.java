/*
 * Event about a message, identified by PushID and tagged with a message type. Its block follows
 * the base event's block and holds its own version, the id and the type. Subclasses for received,
 * opened and button-click events set Action and may append blocks of their own.
 */
package com.selligent.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

public class SMEventAction extends SMEvent {
    public static final long serialVersionUID = 1L;

    /**
     * This hides SMEvent's field and is written after the base block as this layer's version.
     */
    public double smVersion = 1.4;
    public BaseMessage.LogicalType MessageType = BaseMessage.LogicalType.push;
    public String PushID;

    public SMEventAction(){
    }

    /**
     * The callback passed up is null, so events built this way carry none.
     */
    public SMEventAction(String id, BaseMessage.LogicalType type, Hashtable<String, String> data) {
        super(data, null);

        PushID = id;
        MessageType = type;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);

        // This class writes 1.4; the else branch below reads the older layout.
        double version = (Double) in.readObject();

        PushID = (String) in.readObject();

        if (version >= 1.4)
            MessageType = (BaseMessage.LogicalType) in.readObject();
        else
            // Older payloads only stored whether the message was an in-app message
            MessageType = ((Boolean) in.readObject()) ? BaseMessage.LogicalType.inAppMessage : BaseMessage.LogicalType.push;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException  {
        super.writeExternal(out);

        out.writeObject(smVersion);
        out.writeObject(PushID);
        out.writeObject(MessageType);
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The base comparison of Time, Action and Data runs before the id and type are checked.
        if (!super.equals(o)) return false;

        SMEventAction that = (SMEventAction) o;

        if (MessageType != that.MessageType) return false;
        return PushID.equals(that.PushID);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + PushID.hashCode();
        result = 31 * result + MessageType.hashCode();
        return result;
    }
}
