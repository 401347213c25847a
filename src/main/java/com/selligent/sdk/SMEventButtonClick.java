/*
 * Records a click on a message button, adding the button's id, label and data to the message
 * event. Its block follows SMEventAction's and holds version 1.3, then the id, label and button
 * data, and reading expects exactly that order.
 */
package com.selligent.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

public class SMEventButtonClick extends SMEventAction {
    public static final long serialVersionUID = 1L;

    public double smVersion = 1.3;
    public String BtnID;
    public String BtnLabel;
    public Hashtable<String,String> BtnData;

    public SMEventButtonClick(){
    }

    public SMEventButtonClick(String id, String label, String pushId, BaseMessage.LogicalType type, Hashtable<String, String> data, Hashtable<String, String> btnData) {
        super(pushId, type, data);

        // This replaces the UserCustomEvent default set by SMEvent; a subclass constructor may
        // overwrite it again after this returns.
        Action = SMEventActionEnum.ClickButton;

        BtnID = id;
        BtnLabel = label;
        BtnData = btnData;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);

        // The version is read only to move past it; this layer has a single layout, so no field
        // depends on it.
        @SuppressWarnings("unused") double version = (Double) in.readObject();

        BtnID = (String) in.readObject();
        BtnLabel = (String) in.readObject();
        BtnData = (Hashtable<String, String>) in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException  {
        super.writeExternal(out);

        out.writeObject(smVersion);
        out.writeObject(BtnID);
        out.writeObject(BtnLabel);
        out.writeObject(BtnData);
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The classes must match, so a cancel event never equals a plain click with the same
        // fields.
        if (!super.equals(o)) return false;

        SMEventButtonClick that = (SMEventButtonClick) o;

        // A null id, label or button data equals only null on the other side.
        if (BtnID != null ? !BtnID.equals(that.BtnID) : that.BtnID != null) return false;
        if (BtnLabel != null ? !BtnLabel.equals(that.BtnLabel) : that.BtnLabel != null)
            return false;
        return (BtnData != null ? BtnData.equals(that.BtnData) : that.BtnData == null);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (BtnID != null ? BtnID.hashCode() : 0);
        result = 31 * result + (BtnLabel != null ? BtnLabel.hashCode() : 0);
        result = 31 * result + (BtnData != null ? BtnData.hashCode() : 0);
        return result;
    }
}
