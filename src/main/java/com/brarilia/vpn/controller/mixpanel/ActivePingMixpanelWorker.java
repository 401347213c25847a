/*
 * Sends a periodic "Heartbeat" event with state "active" under "vpn" through AccountApi.
 * Companion.schedulePeriodicJob enqueues one unique periodic request named active_ping_mixpanel,
 * which runs only with a connected network and replaces any earlier request with that name. Each
 * run initialises HeartbeatTracker, refreshes account data, then sends the heartbeat, in that
 * order.
 */
package com.brarilia.vpn.controller.mixpanel;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import shared.core.connect.api.AccountApi;
import com.brarilia.vpn.util.AccountUtils;
import com.brarilia.vpn.util.auth.SessionStore;
import shared.core.vpn.data.tracking.HeartbeatCallback;
import shared.core.vpn.data.tracking.HeartbeatTracker;
import shared.core.vpn.data.tracking.SessionAdapter;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public final class ActivePingMixpanelWorker extends Worker {
   /**
    * The constructor sets this to failure, and it becomes success only after all three steps in
    * doWork finish without throwing.
    */
   public Result result;
   public static final long debugRepeatInterval = 5L;
   public static final long debugFlexInterval = 1L;
   /**
    * 1440 minutes gives one run per day, and the 60-minute flex interval lets each run happen
    * within the last hour of its period.
    */
   public static final long releaseRepeatInterval = 1440L;
   public static final long releaseFlexInterval = 60L;
   public static final String JOB_TAG = "active_ping_mixpanel";
   public static final String TAG = ActivePingMixpanelWorker.class.getSimpleName();
   public static final Companion Companion = new Companion();

   @Override
   public Result doWork() {
      Timber.d("Do Work");
      try {
         HeartbeatTracker.INSTANCE.init();
         AccountUtils.refresh();
         sendHeartbeat();
         this.result = Result.success();
         Timber.d("mixpanel ping result: " + this.result);
         return this.result;
      } catch (Exception e) {
         Timber.d("mixpanel ping: " + this.result + " ex: " + e);
         // At this point result still holds the failure value set in the constructor, so any
         // exception reports failure.
         return this.result;
      }
   }

   public final void sendHeartbeat() throws JSONException {
      SessionAdapter sessionAdapter = new SessionAdapter();
      AccountApi accountApi = new AccountApi(SessionStore.INSTANCE, sessionAdapter);
      JSONObject heartbeatJson = new JSONObject();
      // The event payload is the JSON object {"state":"active"}.
      heartbeatJson.put("state", "active");
      accountApi.sendEvent("Heartbeat", "vpn", null, heartbeatJson, null, new HeartbeatCallback());
   }

   public ActivePingMixpanelWorker(Context context, WorkerParameters params) {
      super(context, params);
      this.result = Result.failure();
   }

   public static final class Companion {
      public final void schedulePeriodicJob() {
         Timber.d("scheduleJobNow");

         Constraints constraints = new Constraints.Builder()
                 .setRequiredNetworkType(NetworkType.CONNECTED)
                 .build();
         PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(ActivePingMixpanelWorker.class,
                 releaseRepeatInterval, TimeUnit.MINUTES, releaseFlexInterval, TimeUnit.MINUTES)
                 .addTag(JOB_TAG)
                 .setConstraints(constraints)
                 .build();
         // REPLACE cancels any request already enqueued under this name, so each call restarts the
         // daily schedule from now.
         WorkManager.getInstance().enqueueUniquePeriodicWork(JOB_TAG, ExistingPeriodicWorkPolicy.REPLACE, request);
      }

      private Companion() {
      }
   }
}
