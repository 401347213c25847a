/*
 * Runs a periodic background check that compares in-app billing purchases with the licenses a
 * backend reports, and submits any purchase the backend has not recorded. The static entry points
 * save the product map (billing SKU to product id) as JSON in shared preferences and start the
 * service. onStartCommand checks the enabled flag, takes a wake lock, reloads the products and
 * applies a 24-hour gate, then starts a single LicensesProcessing worker thread. The worker runs
 * billing setup and a license query in parallel and waits on a latch that their callbacks count
 * down. It then submits unmatched purchases, saves the licenses, posts events and books the next
 * run through AlarmManager, either at an increasing backoff after a failure or 24 to 48 hours
 * later after success.
 */
package com.brarilia.common.licensing;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.brarilia.common.CommonLibrary;
import com.brarilia.common.database.Settings;
import com.brarilia.common.events.LicensingTrackingEvent;
import com.brarilia.common.licensing.events.CheckLicensingResultsEvent;
import com.brarilia.common.licensing.models.billing.IabResult;
import com.brarilia.common.licensing.models.billing.Inventory;
import com.brarilia.common.licensing.models.billing.Purchase;
import com.brarilia.common.licensing.models.restful.License;
import com.brarilia.common.licensing.utils.IabHelper;
import com.brarilia.common.licensing.utils.ProductType;
import com.brarilia.common.utils.SharedPreferencesUtilities;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@Deprecated
public class LicensingService extends Service {
    private static final String TAG = "LicensingService";

    /**
     * Holds the product map as JSON; onStartCommand prefers this stored copy over the intent extra
     * and only falls back to the extra when the stored map is missing or empty.
     */
    private static final String PREFS_SERVICE_PRODUCTS = "licensing_service_products";
    /**
     * onStartCommand stops at once unless this is true, and within this class it is only ever
     * written as true, by enableService.
     */
    private static final String PREFS_SERVICE_ENABLED = "licensing_service_enabled";
    /**
     * Start time of the last normal schedule; reschedule writes 0 here for backoff retries, so the
     * retry is never blocked by the 24-hour gate in canRun.
     */
    private static final String PREFS_LAST_TRIGGER_TIME = "licensing_service_last_trigger";

    /**
     * True only after checkLicenses; it lets a run bypass the 24-hour gate and suppresses the
     * normal reschedule after a successful run.
     */
    private static final String PREFS_SERVICE_START_APP_CHECK_LICENSES = "app_start_check_licenses";

    /**
     * The worker waits at most this long for both callbacks, then carries on; any result still
     * missing sends it to errorHandling.
     */
    private static final long LATCH_TIMEOUT = 1000 * 60 * 2; // 2 min
    /**
     * The lock auto-releases after this even if onDestroy never runs.
     */
    private static final long WAKE_LOCK_TIMEOUT = 1000 * 60 * 2; // 2 min

    /**
     * Indexed by backoff level; level 0 takes the random 24–48h path in reschedule, so entry 0 is
     * never used as a delay. Levels 1 to 4 give 2 min, 1 h, 3 h and 6 h, and level 5 or above
     * wraps back to 0.
     */
    private static final long[] BACKOFF_SCHEME = {
            0, // just to align the backoff level index to the scheme index - do not remove
            1000 * 60 * 2, // 2 min
            1000 * 60 * 60, // 1 hour
            1000 * 60 * 60 * 3, // 3 hours
            1000 * 60 * 60 * 6, // 6 hours
    };

    /**
     * Every alarm uses this one request code with FLAG_CANCEL_CURRENT, so building a new
     * PendingIntent cancels the previously issued one.
     */
    private static final int REQUEST_CODE = 1024;

    private static final String EXTRA_PRODUCTS = "extra_products";
    private static final String EXTRA_ACRONYM = "extra_acronym";
    private static final String EXTRA_BACKOFF = "extra_backoff";
    private static final String EXTRA_FORCE_START = "extra_force_start";

    private PowerManager.WakeLock mWakeLock;
    /**
     * Keys are billing SKUs and values are product ids that processPurchases compares with each
     * license's product acronym.
     */
    private HashMap<String, String> mProducts;
    private String mProductAcronym;

    /**
     * Read and written only through the synchronized accessors below; it is true from thread start
     * until the worker finishes.
     */
    private boolean isProcessingLicense;

    /**
     * The service is only started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Must have been called before any start has effect; of the entry points here, only
     * checkLicenses calls it.
     */
    public static void enableService(Context context) {
        SharedPreferencesUtilities.putBoolean(context, PREFS_SERVICE_ENABLED, true);
    }

    public static boolean isEnabled(Context context) {
        return SharedPreferencesUtilities.getBoolean(context, PREFS_SERVICE_ENABLED);
    }

    /**
     * The HashMap is Serializable, so the whole map travels as an extra and can be read back with
     * getSerializableExtra.
     */
    private static Intent buildIntent(Context context, HashMap<String, String> products, String acronym,
                                      int backoffLevel, boolean forceStart) {
        Intent intent = new Intent(context, LicensingService.class);
        intent.putExtra(EXTRA_PRODUCTS, products);
        intent.putExtra(EXTRA_ACRONYM, acronym);
        intent.putExtra(EXTRA_BACKOFF, backoffLevel);
        intent.putExtra(EXTRA_FORCE_START, forceStart);
        return intent;
    }

    /**
     * With noCreate the existing PendingIntent is returned, or null if there is none; otherwise
     * any existing one is cancelled and replaced. FLAG_IMMUTABLE keeps the extras as built.
     */
    private static PendingIntent buildPendingIntent(Context context, Intent intent, boolean noCreate) {
        PendingIntent pendingIntent = PendingIntent.getService(
                context, REQUEST_CODE, intent,
                (noCreate ? PendingIntent.FLAG_NO_CREATE : PendingIntent.FLAG_CANCEL_CURRENT) | PendingIntent.FLAG_IMMUTABLE);
        return pendingIntent;
    }

    /**
     * The force-start extra is always false, so runs fired by alarms from these overloads go
     * through the 24-hour gate.
     */
    private static PendingIntent buildPendingIntent(Context context, HashMap<String, String> products, String acronym,
                                                    int backoffLevel, boolean noCreate) {
        Intent intent = buildIntent(context, products, acronym, backoffLevel, false);
        return buildPendingIntent(context, intent, noCreate);
    }

    private static PendingIntent buildPendingIntent(Context context, HashMap<String, String> products, String acronym,
                                                    int backoffLevel) {
        return buildPendingIntent(context, products, acronym, backoffLevel, false);
    }

    /**
     * Clears the check flag, so the run obeys the 24-hour gate and schedules its own next run; it
     * does not enable the service.
     */
    public static void startService(Context context, HashMap<String, String> products, String acronym) {
        SharedPreferencesUtilities.putString(context, PREFS_SERVICE_PRODUCTS, toJSON(products));
        SharedPreferencesUtilities.putBoolean(context, PREFS_SERVICE_START_APP_CHECK_LICENSES, false);

        context.startService(LicensingService.buildIntent(context, products, acronym, 0, false));
    }

    /**
     * Enables the service and sets the check flag, so this run skips the gate and does not
     * schedule a follow-up after success.
     */
    public static void checkLicenses(Context context, HashMap<String, String> products, String acronym) {

        Log.i(TAG, "checkLicenses");

        enableService(context);

        SharedPreferencesUtilities.putString(context, PREFS_SERVICE_PRODUCTS, toJSON(products));
        SharedPreferencesUtilities.putBoolean(context, PREFS_SERVICE_START_APP_CHECK_LICENSES, true);

        context.startService(LicensingService.buildIntent(context, products, acronym, 0, false));
    }

    /**
     * Bypasses the gate through the intent extra only; the check flag keeps whatever value it had.
     */
    public static void forceStartService(Context context, HashMap<String, String> products, String acronym) {
        SharedPreferencesUtilities.putString(context, PREFS_SERVICE_PRODUCTS, toJSON(products));
        context.startService(LicensingService.buildIntent(context, products, acronym, 0, true));
    }

    private static String toJSON(HashMap<String, String> map) {
        Log.d(TAG, "toJSON " + map);
        // The TypeToken keeps the generic HashMap<String, String> type for Gson.
        Type type = new TypeToken<HashMap<String, String>>() {
        }.getType();
        return new Gson().toJson(map, type);
    }

    private static HashMap<String, String> toHashMap(String json) {
        Log.d(TAG, "toHashMap " + json);
        Type type = new TypeToken<HashMap<String, String>>() {
        }.getType();
        // Gson returns null for null or empty input, and onStartCommand treats that as no stored
        // products.
        return new Gson().fromJson(json, type);
    }

    /**
     * Steps run in this order: enabled check, wake lock, product load, intent check, gate, worker
     * start. Early returns after the lock leave its release to onDestroy or to the lock's timeout.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(TAG, "onStartCommand " + isEnabled(this));

        if (!isEnabled(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }

        createAndAcquirePartialLock();

        // A missing or malformed stored value is ignored, and mProducts keeps its previous value,
        // which is null on a fresh instance.
        try {
            mProducts = toHashMap(SharedPreferencesUtilities.getString(getApplicationContext(), PREFS_SERVICE_PRODUCTS));
        } catch (NullPointerException | JsonSyntaxException e) {
        }

        // A null intent is what a sticky restart delivers, so a restarted service stops here
        // rather than run without extras.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // Falls back to the map carried by the intent and saves it, so later starts can use the
        // stored copy.
        if ((mProducts == null || mProducts.size() == 0) && intent.hasExtra(EXTRA_PRODUCTS)) {
            mProducts = (HashMap<String, String>) intent.getSerializableExtra(EXTRA_PRODUCTS);
            if (mProducts == null) {
                stopSelf();
                return START_NOT_STICKY;
            } else {
                SharedPreferencesUtilities.putString(getApplicationContext(), PREFS_SERVICE_PRODUCTS,
                        toJSON(mProducts));
            }
        }

        boolean forceStart = intent.getBooleanExtra(EXTRA_FORCE_START, false);
        if (forceStart)
            Log.d(TAG, "force start requested");

        // Example: the last normal schedule was 10 h ago, and this start is neither forced nor a
        // check call, so it reschedules at level 0. That call also resets the last trigger to now,
        // so every skipped start moves the gate forward.
        if (!canRun() && !forceStart && !isCheckLicesesCall(getApplicationContext())) {
            Log.d(TAG, "is not a open app license call but we can't run the service as it's a forceStart event or not passed 24h. Reschedule");
            reschedule(getApplicationContext(), 0, intent);
            stopSelf();
            return START_NOT_STICKY;
        }

        mProductAcronym = intent.getStringExtra(EXTRA_ACRONYM);

        // The backoff level comes from the intent, which reschedule stamps on each alarm, so a
        // retry knows how far along the scheme it is.
        startProcessingLicense(intent.getIntExtra(EXTRA_BACKOFF, 0));

        // If the system restarts the service, the intent is null and the check above stops it.
        return START_STICKY;
    }

    /**
     * These accessors synchronize on the service instance, so the main thread's check and the
     * worker's reset cannot interleave.
     */
    private synchronized boolean checkIsProcessingLicense(){
        return isProcessingLicense;
    }

    private synchronized void setProcessingLicense(final boolean isProcessing){
        isProcessingLicense = isProcessing;
    }

    /**
     * Only one worker runs at a time; a start command that arrives while one is running is
     * dropped, not queued.
     */
    private synchronized void startProcessingLicense(int backoffLevel){
        Log.i(TAG, "startProcessingLicense");

        if(!checkIsProcessingLicense()){
            setProcessingLicense(true);
            LicensesProcessing licensesProcessing = new LicensesProcessing(this, mProductAcronym, mProducts, backoffLevel);
            Thread thread = new Thread(licensesProcessing, "ProcessingThread["+TAG+"]");
            thread.start();
        }
        else{
            Log.d(TAG, "Skipping license check because one the job is already in progress");
        }
    }

    private boolean isCheckLicesesCall(Context context){
        return SharedPreferencesUtilities.getBoolean(context, PREFS_SERVICE_START_APP_CHECK_LICENSES);
    }

    /**
     * Only the wake lock is released; a worker thread that is still running carries on after the
     * service is destroyed.
     */
    @Override
    public void onDestroy() {
        releasePartialLock();
    }

    /**
     * Without the permission no lock is taken and mWakeLock keeps its old value.
     */
    private void createAndAcquirePartialLock() {
        if (checkCallingOrSelfPermission(Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED)
            return;

        Log.d(TAG, "acquire wakelock");
        mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        mWakeLock.acquire(WAKE_LOCK_TIMEOUT);
    }

    /**
     * The held check matters because the timed lock may already have released itself.
     */
    private void releasePartialLock() {
        Log.d(TAG, "release lock");
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    /**
     * Passes when more than 86,400,000 ms have passed since the last trigger; a stored 0 always
     * passes, and DEBUG always passes.
     */
    private boolean canRun() {
        final long DAY_INTERVAL = 1000 * 60 * 60 * 24;

        long lastTrigger = SharedPreferencesUtilities.getLong(this, PREFS_LAST_TRIGGER_TIME, 0);
        long now = System.currentTimeMillis();
        boolean canRun = (now - lastTrigger) > DAY_INTERVAL;

        Log.d(TAG, String.format("canRun=%s (%d > %d)", canRun, now, lastTrigger));
        return canRun || CommonLibrary.DEBUG;
    }

    /**
     * Static and synchronized on the class, so the main thread and the worker do not interleave
     * their preference writes and alarm setup. The intent records the level as passed, before the
     * wrap to 0.
     */
    private static synchronized void reschedule(Context context, int backoffLevel, Intent intent) {
        Log.d(TAG, "reschedule => backoffLevel=" + backoffLevel);

        long now = System.currentTimeMillis();
        long backoff;
        long nextTriggerTime;

        intent.putExtra(EXTRA_BACKOFF, backoffLevel);

        if (backoffLevel >= BACKOFF_SCHEME.length) {
            backoffLevel = 0;
        }

        if (backoffLevel == 0) {
            // pick a random whole number of hours in [24h, 48h)
            long offsetHours = (long) (new Random().nextDouble() * 24 + 24);
            Log.d(TAG, "reschedule offset=" + offsetHours + " hours");

            if (CommonLibrary.DEBUG) {
                // in DEBUG try again after 1 minute
                backoff = 1000 * 60;
            } else {
                backoff = offsetHours * 1000 * 60 * 60;
            }
            nextTriggerTime = now + backoff;

            SharedPreferencesUtilities.putLong(context, PREFS_LAST_TRIGGER_TIME, System.currentTimeMillis());
        } else {
            if (CommonLibrary.DEBUG) {
                // in DEBUG use a fixed value as backoff
                backoff = 1000 * 20; // 20s
            } else {
                // Example: level 2 gives 3,600,000 ms, so the retry fires one hour from now.
                backoff = BACKOFF_SCHEME[backoffLevel];
            }
            nextTriggerTime = now + backoff;

            Log.d(TAG, "reschedule backoff=" + backoff);

            // Clearing the trigger time lets the retry pass canRun even though the last normal run
            // may be recent.
            SharedPreferencesUtilities.putLong(context, PREFS_LAST_TRIGGER_TIME, 0);
        }

        if (CommonLibrary.DEBUG) {
            Date nextDate = new Date(nextTriggerTime);
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Log.d(TAG, "reschedule next_trigger_date=" + fmt.format(nextDate));
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // fire at nextTriggerTime (it will run the service code based on the intent)
        alarmManager.set(AlarmManager.RTC, nextTriggerTime, buildPendingIntent(context, intent, false));
    }

    /**
     * Each instance handles one run on its own thread; the latch needs one count-down from the
     * billing side and one from the license query.
     */
    private class LicensesProcessing implements Runnable, IabHelper.OnIabSetupFinishedListener,
            IabHelper.QueryInventoryFinishedListener, LicensesCallback, ProcessPurchaseCallback {
        private int mBackoffLevel;
        private HashMap<String, String> mProducts;
        private IabHelper mIabHelper;
        private Inventory mInventory;
        private List<License> mLicenses;
        /**
         * If setup succeeds but queryInventoryAsync throws, the billing side never counts down and
         * the wait ends only at LATCH_TIMEOUT.
         */
        private CountDownLatch latch = new CountDownLatch(2);

        /**
         * Holds the start time until a license callback replaces it with the elapsed time.
         */
        private long mQueryDuration; // In milliseconds
        private Intent mRescheduleIntent;
        private Context mAppContext;
        private String mProductAcronym;

        public LicensesProcessing(Context context, String productAcronym, HashMap<String, String> products, int backoffLevel) {
            mAppContext = context.getApplicationContext();
            mIabHelper = new IabHelper(mAppContext);
            mProductAcronym = productAcronym;
            mProducts = products;
            mBackoffLevel = backoffLevel;
            // Every reschedule from this run reuses this intent, which carries the run's products,
            // acronym and starting level.
            mRescheduleIntent = LicensingService.buildIntent(mAppContext, products, productAcronym, backoffLevel, false);
        }

        @Override
        public void run() {
            try {
                Log.d(TAG, "LicensesProcessing:run");

                // Setup and the license query both return at once, and their callbacks supply the
                // results the latch waits for.
                mIabHelper.startSetup(this);

                mQueryDuration = System.currentTimeMillis();
                String callID = Licensing.queryLicenses(mAppContext, this);
                try {
                    latch.await(LATCH_TIMEOUT, TimeUnit.MILLISECONDS);

                    // Inventory is missing when setup or the inventory query fails, and licenses
                    // are missing after a query error or a timeout; either case is a failure.
                    if (mInventory == null || mLicenses == null) {
                        errorHandling();
                        setProcessingLicense(false);
                        return;
                    }

                    // The old licenses are read before the save below, so the tracking event can
                    // compare them with the new ones.
                    List<License> oldLicenses = Settings.readLicenses();

                    // Submissions are not awaited; their callbacks here do nothing.
                    processPurchases();

                    Settings.saveLicenses(mLicenses);

                    EventBus.getDefault().post(new LicensingTrackingEvent(oldLicenses, mLicenses, callID, mQueryDuration));
                    EventBus.getDefault().post(new CheckLicensingResultsEvent(true, mLicenses));
                    if (!isCheckLicesesCall(mAppContext)) {

                        Log.d(TAG, "LicensesProcessing:normalReschedule");
                        // normal reschedule (schedules a check in the next 24-48h)
                        reschedule(mAppContext, 0, mRescheduleIntent);
                    }
                } catch (InterruptedException e) {
                    errorHandling();
                } finally {
                    // Runs on every path through the inner try, the early return included, so the
                    // billing helper is always disposed.
                    if (mIabHelper != null) {
                        mIabHelper.disposeWhenFinished();
                        mIabHelper = null;
                    }
                }
            }
            catch (NullPointerException e) {
                Log.e(TAG, "LicensesProcessing:runNullPointer", e);
                // reschedule normally for the next 24-48h span
                reschedule(mAppContext, 0, mRescheduleIntent);
            }

            // The early-return path clears the flag itself before returning; every other path, an
            // interrupt or a NullPointerException included, clears it here.
            setProcessingLicense(false);
        }

        /**
         * Example: a run at level 0 retries at level 1 after 2 min, while a run at level 4 moves
         * to level 5, which wraps back to a normal 24–48h schedule.
         */
        private void errorHandling() {
            Log.d(TAG, "LicensesProcessing:errorHandling");
            // reschedule with an incremented backoff level
            LicensingService.reschedule(mAppContext, mBackoffLevel + 1, mRescheduleIntent);
        }

        /**
         * A purchase counts as processed when any license's product acronym equals the product id
         * its SKU maps to. Purchases whose SKU is not in the map are ignored, and each unmatched
         * one is submitted as a subscription.
         */
        private void processPurchases() throws InterruptedException {
            Log.d(TAG, "LicensesProcessing:processPurchases");
            String productId = null;

            for (Purchase purchase : mInventory.getAllPurchases()) {

                if (!mProducts.containsKey(purchase.getSku()))
                    continue;

                // we found a purchase that matches one of our desired products, so check if it's processed on the BE
                productId = mProducts.get(purchase.getSku());

                boolean isProcessed = false;

                for (License license : mLicenses)
                    if (productId.equals(license.getProductAcronym())) {
                        isProcessed = true;
                        break;
                    }

                if (!isProcessed) {
                    // we have a purchase that wasnt processed on the backend, so process it
                    Log.i(TAG, "we have a purchase that wasnt processed on the backend - " + purchase.getSku());
                    Licensing.processPurchase(mAppContext, purchase, mInventory.getSkuDetails(purchase.getSku()),
                            productId, new ProductType("subscriptions"), true, this);
                }
            }
        }

        /**
         * On success the count-down comes later, from onQueryInventoryFinished; only on failure
         * does it happen here.
         */
        @Override
        public void onIabSetupFinished(IabResult result) {
            if (result.isSuccess() && mIabHelper != null && mProducts != null) {

                Log.d(TAG, "LicensesProcessing:setupFinished");
                try {
                    mIabHelper.queryInventoryAsync(true, new ArrayList<String>(mProducts.keySet()), null, this);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    Log.e(TAG, "Error querying inventory. Another async operation in progress.");
                }
            } else {

                Log.d(TAG, "LicensesProcessing:setupFinishedWithError");

                // setup failed - we're going to end this call with error
                latch.countDown();
            }
        }

        /**
         * Counts down whether or not the query succeeded; on failure mInventory stays null and the
         * run takes the error path.
         */
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isSuccess()) {
                Log.d(TAG, "LicensesProcessing:inventoryReady");
                mInventory = inventory;
            }

            // join
            latch.countDown();
        }

        @Override
        public void onLicenseQuerySuccess(List<License> licenses) {
            Log.d(TAG, "onLicenseQuerySuccess");
            // Turns the stored start time into the elapsed query time.
            mQueryDuration = System.currentTimeMillis() - mQueryDuration;
            mLicenses = licenses;

            log(licenses);

            // join
            latch.countDown();
        }

        @Override
        public void onLicenseQueryError(int statusCode, String message) {
            Log.d(TAG, "onLicenseQueryError");
            mQueryDuration = System.currentTimeMillis() - mQueryDuration;

            // join
            latch.countDown();
        }

        /**
         * Purchase submission results are not used by this worker.
         */
        @Override
        public void onProcessPurchaseSuccessful(boolean isProEnabled) {

        }

        @Override
        public void onProcessPurchaseError(int statusCode, String message) {
        }

        private void log(List licenses) {
            for (Object license : licenses) {
                Log.i(TAG, license.toString());
            }
        }
    }
}
