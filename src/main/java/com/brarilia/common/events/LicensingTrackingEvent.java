package com.brarilia.common.events;

import com.brarilia.common.licensing.models.restful.License;

import java.util.List;

/**
 * Posted after a periodic licence check: the licences before and after, the call made and how
 * long the backend took.
 */
public class LicensingTrackingEvent {
    private final List<License> oldLicenses;
    private final List<License> newLicenses;
    private final String callId;
    private final long durationMs;

    public LicensingTrackingEvent(List<License> oldLicenses, List<License> newLicenses, String callId, long durationMs) {
        this.oldLicenses = oldLicenses;
        this.newLicenses = newLicenses;
        this.callId = callId;
        this.durationMs = durationMs;
    }

    public List<License> getOldLicenses() {
        return oldLicenses;
    }

    public List<License> getNewLicenses() {
        return newLicenses;
    }

    public String getCallId() {
        return callId;
    }

    public long getDurationMs() {
        return durationMs;
    }
}
