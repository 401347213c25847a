/*
 * Requests execution of a trigger for a region, named by event and triggerId and tagged
 * TriggerExecutionRequest. The stream holds the SMEvent part, then the region part with regionId,
 * then this class's version, event and triggerId. equals and hashCode add event and triggerId to
 * the region comparison. Both call methods on these fields, so the fields are expected to be set.
 */
package com.selligent.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Trigger request for a region; event and triggerId follow the SMEventRegionTransition part, so
 * regionId is stored too.
 */
public class SMEventTriggerExecution extends SMEventRegionTransition {
    public static final long serialVersionUID = 1L;

    /**
     * This hides the region class's field, so each level writes its own 1.5.
     */
    public double smVersion = 1.5;

    public String event, triggerId;

    public SMEventTriggerExecution(){
    }

    public SMEventTriggerExecution(String event, String regionId, String triggerId) {
        super(regionId);

        // Replaces the UserCustomEvent left by the region constructor.
        Action = SMEventActionEnum.TriggerExecutionRequest;
        this.event = event;
        this.triggerId = triggerId;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);

        // Read only to keep the stream aligned; both fields are read whatever the version.
        @SuppressWarnings("unused") double version = (Double) in.readObject();

        // Must match the write order: event, then triggerId.
        event = (String) in.readObject();
        triggerId = (String) in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException  {
        super.writeExternal(out);

        out.writeObject(smVersion);
        out.writeObject(event);
        out.writeObject(triggerId);
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SMEventTriggerExecution that = (SMEventTriggerExecution) o;

        if (!event.equals(that.event)) return false;
        return triggerId.equals(that.triggerId);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + event.hashCode();
        result = 31 * result + triggerId.hashCode();
        return result;
    }
}
