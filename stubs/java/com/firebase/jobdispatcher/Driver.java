// Stand-in for Firebase JobDispatcher (com.firebase:firebase-jobdispatcher, not served): jobs are handed to androidx WorkManager.
package com.firebase.jobdispatcher;

import android.content.Context;

/** Where the dispatcher's jobs run; here always WorkManager. */
public interface Driver {
    Context getContext();
}
