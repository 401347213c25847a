// Stand-in for GCM Network Manager (play-services-gcm, not served): see GcmNetworkManager.
package com.google.android.gms.gcm;

/** A task that runs once, inside an execution window given in seconds from now. */
public class OneoffTask extends Task {
    final long windowStart;

    private OneoffTask(Builder builder) {
        super(builder.serviceName, builder.tag, builder.requiredNetwork);
        windowStart = builder.windowStart;
    }

    public static class Builder {
        private String serviceName;
        private String tag;
        private int requiredNetwork = NETWORK_STATE_CONNECTED;
        private long windowStart = -1;
        private long windowEnd = -1;

        public Builder setService(Class<? extends GcmTaskService> service) {
            serviceName = service.getName();
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setRequiredNetwork(int requiredNetwork) {
            this.requiredNetwork = requiredNetwork;
            return this;
        }

        public Builder setExecutionWindow(long windowStartSeconds, long windowEndSeconds) {
            windowStart = windowStartSeconds;
            windowEnd = windowEndSeconds;
            return this;
        }

        /** As GCM's builder: a task needs its service, a tag and an execution window. */
        public OneoffTask build() {
            if (serviceName == null || tag == null || windowStart < 0 || windowEnd < windowStart) {
                throw new IllegalArgumentException("a one-off task needs a service, a tag and an execution window");
            }
            return new OneoffTask(this);
        }
    }
}
