// Stand-in for Firebase JobDispatcher (not served): what a running job is told about itself.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public interface JobParameters {
    String getService();

    String getTag();

    Bundle getExtras();

    boolean isRecurring();

    int getLifetime();

    int[] getConstraints();

    Trigger.ExecutionWindow getTrigger();
}
