/*
 * Records leaving a region intersection together with how long was spent there. The duration is
 * stored after the region block as version 1.5 and then the value.
 */
package com.selligent.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class SMEventRegionIntersectionExit extends SMEventRegionTransition {
    public static final long serialVersionUID = 1L;

    public double smVersion = 1.5;

    public long timeSpent;

    public SMEventRegionIntersectionExit(){
    }

    public SMEventRegionIntersectionExit(String regionId, long timeSpent) {
        super(regionId);

        this.timeSpent = timeSpent;
        Action = SMEventActionEnum.RegionIntersectionExit;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);

        @SuppressWarnings("unused") double version = (Double) in.readObject();

        // The duration is a primitive long written with writeLong, so it must be read with
        // readLong; readObject here would throw.
        timeSpent = in.readLong();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException  {
        super.writeExternal(out);

        out.writeObject(smVersion);
        out.writeLong(timeSpent);
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SMEventRegionIntersectionExit that = (SMEventRegionIntersectionExit) o;

        return timeSpent == that.timeSpent;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // This folds the 64-bit duration into 32 bits the same way SMEvent folds Time.
        result = 31 * result + (int) (timeSpent ^ (timeSpent >>> 32));
        return result;
    }
}
