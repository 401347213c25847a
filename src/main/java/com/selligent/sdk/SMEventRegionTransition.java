/*
 * Base event for a region, adding a region id stored after SMEvent's block as version 1.5 and then
 * the id. Data and callback are null, and Action stays UserCustomEvent unless a subclass sets it.
 */
package com.selligent.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class SMEventRegionTransition extends SMEvent {
    public static final long serialVersionUID = 1L;

    public double smVersion = 1.5;

    public String regionId;

    public SMEventRegionTransition(){
    }

    public SMEventRegionTransition(String regionId) {
        super(null, null);
        this.regionId = regionId;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);

        // The version is read only to move past it, since the id always follows.
        @SuppressWarnings("unused") double version = (Double) in.readObject();

        regionId = (String) in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException  {
        super.writeExternal(out);

        out.writeObject(smVersion);
        out.writeObject(regionId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SMEventRegionTransition that = (SMEventRegionTransition) o;

        return regionId.equals(that.regionId);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + regionId.hashCode();
        return result;
    }
}
