/*
 * Records a response to a message as bytes, text or both, tagged MediaEvent with the button label
 * "Response". Each constructor goes through SMEventButtonClick and then overwrites Action.
 * writeExternal adds a version, then media, medias, text and mediaSent after the inherited stream,
 * and readExternal reads them back in that order. equals and hashCode add these four fields to the
 * inherited comparison.
 */
package com.selligent.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Response to a message carrying bytes, text or both; its fields follow the SMEventButtonClick
 * part.
 */
public class SMEventMedia extends SMEventButtonClick {
    public static final long serialVersionUID = 1L;

    /**
     * This hides the parent's smVersion, so this class writes its own 1.3 after the
     * SMEventButtonClick part.
     */
    public double smVersion = 1.3;
    public byte[] media;
    /**
     * No constructor sets this, so it stays empty unless read from a stream.
     */
    public String medias = "";
    public String text;
    public boolean mediaSent = false;

    public SMEventMedia(){
    }

    public SMEventMedia(String id, String pushId, BaseMessage.LogicalType type, Hashtable<String, String> data, Hashtable<String, String> btnData, byte[] _media)
    {
        super(id, "Response", pushId, type, data, btnData);

        // Set after super so it replaces the ClickButton action left by SMEventButtonClick.
        Action = SMEventActionEnum.MediaEvent;
        media = _media;
        // Text becomes empty rather than null, and mediaSent stays false.
        text = "";
    }

    public SMEventMedia(String id, String pushId, BaseMessage.LogicalType type, Hashtable<String, String> data, Hashtable<String, String> btnData, String _text)
    {
        super(id, "Response", pushId, type, data, btnData);

        Action = SMEventActionEnum.MediaEvent;
        // media stays null here.
        text = _text;
        // This is the only constructor that sets mediaSent to true; the other two leave it false.
        mediaSent = true;
    }

    public SMEventMedia(String id, String pushId, BaseMessage.LogicalType type, Hashtable<String, String> data, Hashtable<String, String> btnData, byte[] _media, String _text)
    {
        super(id, "Response", pushId, type, data, btnData);

        Action = SMEventActionEnum.MediaEvent;
        media = _media;
        text = _text;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);

        // Read only to keep the stream aligned; the four fields below are read whatever the
        // version.
        @SuppressWarnings("unused") double version = (Double) in.readObject();

        media = (byte[]) in.readObject();
        medias = (String) in.readObject();
        text = (String) in.readObject();
        // The stored value is always a non-null Boolean, because writeExternal boxes the
        // primitive.
        mediaSent = (Boolean) in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException  {
        super.writeExternal(out);

        out.writeObject(smVersion);
        out.writeObject(media);
        out.writeObject(medias);
        out.writeObject(text);
        out.writeObject(mediaSent);
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SMEventMedia that = (SMEventMedia) o;

        if (mediaSent != that.mediaSent) return false;
        // Arrays compare by content here, since equals on arrays compares identity.
        if (!Arrays.equals(media, that.media)) return false;
        if (medias != null ? !medias.equals(that.medias) : that.medias != null) return false;
        return (text != null ? text.equals(that.text) : that.text == null);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Content hash to match the content comparison in equals.
        result = 31 * result + (media != null ? Arrays.hashCode(media) : 0);
        result = 31 * result + (medias != null ? medias.hashCode() : 0);
        result = 31 * result + (text != null ? text.hashCode() : 0);
        result = 31 * result + (mediaSent ? 1 : 0);
        return result;
    }
}
