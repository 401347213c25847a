/*
 * Runs a one-off licensing check as a Firebase JobDispatcher job and reports the outcome over the
 * default EventBus. onRunJob reads the product configuration from the job's extras bundle,
 * decoding two JSON maps with Gson, and passes it to doWork. doWork calls
 * ProcessLicensesAndPurchasesTask.execute synchronously and turns its result into events and a job
 * result code. Subclasses supply the OAuth data holder through getDataHolder. For the one-off tag,
 * subscribers first see a CheckLicensingStartedEvent, then either a CheckLicensingResultsEvent or
 * an AskUserToLoginWithEvent.
 */
package com.brarilia.common.licensing

import android.content.Context
import android.util.Log
import com.brarilia.common.licensing.events.AskUserToLoginWithEvent
import com.brarilia.common.licensing.events.CheckLicensingResultsEvent
import com.brarilia.common.licensing.events.CheckLicensingStartedEvent
import com.brarilia.common.licensing.utils.ProductType
import com.brarilia.common.licensing.utils.SubscriptionType
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.firebase.jobdispatcher.JobParameters
import com.firebase.jobdispatcher.JobService
import com.firebase.jobdispatcher.SimpleJobService
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import de.greenrobot.event.EventBus

abstract class CheckLicensesJob : SimpleJobService() {

    /**
     * Starts as an empty map, so when EXTRA_PRODUCTS is absent the check in onRunJob still passes
     * and an empty map is sent to doWork.
     */
    private var knownSkus: HashMap<String, String>? = HashMap()
    private var skuToProduct: HashMap<String, ProductType> = HashMap()
    private var productAcronym: String? = null
    private var productType: ProductType? = null
    private var brariliaEmail: String? = null

    companion object {
        private val TAG: String = CheckLicensesJob::class.java.getSimpleName()

        val ONEOFF_TASK_TAG = "checkLicensesTag"
        val EXTRA_PRODUCTS = "extra_products"
        val EXTRA_SKU_TO_PRODUCT_MAP = "extra_sku_to_product_map"
        val EXTRA_ACRONYM = "extra_acronym"
        val BRARILIA_EMAIL = "extra_brarilia_email"
        val PRODUCT_TYPE = "extra_product_type"
        val PRODUCT_SUBSCRIPTION_RUNTIME = "extra_subscription_runtime"


        /**
         * Success returns RESULT_SUCCESS and carries the licenses and the unprocessed-purchase
         * flag in the results event. Every other outcome returns RESULT_FAIL_NORETRY, so the
         * dispatcher does not reschedule the job.
         */
        fun doWork(context:Context, knownSkus: HashMap<String, String>, skuProducts: HashMap<String, ProductType>, productAcronym: String, productType:ProductType, dataHolder: OAuthDataHolder, brariliaEmail: String?):Int {
            Log.d(TAG, "doWork")

            val result = ProcessLicensesAndPurchasesTask.execute(context, knownSkus, skuProducts, productAcronym, productType, dataHolder, brariliaEmail)
            return when (result) {
                is ProcessLicensesAndPurchasesTask.Result.Success -> {
                    EventBus.getDefault().post(CheckLicensingResultsEvent(true, null, result.licenses).apply {
                        hasUnprocessedPurchase = result.hasUnprocessedPurchase
                    })
                    JobService.RESULT_SUCCESS
                }
                is ProcessLicensesAndPurchasesTask.Result.Error -> {
                    // An account tied to another email is not reported as a failed check; the user
                    // is asked to log in with the address in result.extra instead.
                    if (result.type == CheckLicensingResultsEvent.ErrorType.ASSOCIATED_OTHER_EMAIL) {
                        EventBus.getDefault().post(AskUserToLoginWithEvent(result.extra))
                    } else {
                        EventBus.getDefault().post(CheckLicensingResultsEvent(false, result.type, null))
                    }
                    JobService.RESULT_FAIL_NORETRY
                }
                else -> JobService.RESULT_FAIL_NORETRY
            }
        }
    }

    abstract fun getDataHolder(): OAuthDataHolder

    override fun onRunJob(job: JobParameters): Int {
        Log.d(TAG, "onRunTask")
        // Any other tag skips all of this and falls through to the no-retry result without posting
        // any event.
        when (job.tag) {
            ONEOFF_TASK_TAG -> {
                // Start licensing process
                EventBus.getDefault().post(CheckLicensingStartedEvent())

                // Without extras there is no configuration to check, so listeners get an UNKNOWN
                // failure right after the started event.
                val extras = job.extras ?: run {
                    EventBus.getDefault().post(CheckLicensingResultsEvent(false, CheckLicensingResultsEvent.ErrorType.UNKNOWN, null))
                    return JobService.RESULT_FAIL_NORETRY
                }
                // The bundle's class loader is set to the service's own loader before any values
                // are read from it.
                extras.classLoader = this.classLoader
                val knownSkus = extras.getString(EXTRA_PRODUCTS)
                if (null != knownSkus) {
                    val listType = object : TypeToken<HashMap<String, String>>() {}.getType()
                    this.knownSkus = Gson().fromJson(knownSkus, listType)
                }
                val skuToProduct = extras.getString(EXTRA_SKU_TO_PRODUCT_MAP)
                if (skuToProduct != null) {
                    val listType = object : TypeToken<HashMap<String, ProductType>>() {}.getType()
                    this.skuToProduct = Gson().fromJson(skuToProduct, listType)
                }
                this.productAcronym = extras.getString(EXTRA_ACRONYM)
                // An absent email becomes the empty string, not null.
                this.brariliaEmail =  extras.getString(BRARILIA_EMAIL, "")
                val productType = extras.getString(PRODUCT_TYPE)
                // Bundle.getInt returns 0 when the key is absent, so a missing runtime gives
                // SubscriptionType(0).
                val productTypeSubscription = extras.getInt(PRODUCT_SUBSCRIPTION_RUNTIME)

                // The SKU-to-product map is not required here; if its extra is absent it stays an
                // empty map.
                if (this.knownSkus != null && this.productAcronym != null && productType != null) {
                    this.productType = ProductType(productType)
                    val subscriptionType = SubscriptionType(productTypeSubscription)
                    // productType was assigned on the line before, so this block runs and the job
                    // result is whatever doWork returns.
                    this.productType?.let {
                        it.subscriptionType = subscriptionType
                        return doWork(this, this.knownSkus!!, this.skuToProduct, this.productAcronym!!, it, getDataHolder(), this.brariliaEmail)
                    }
                } else {
                    EventBus.getDefault().post(CheckLicensingResultsEvent(false, CheckLicensingResultsEvent.ErrorType.UNKNOWN, null))
                }
            }
        }
        // Reached for unknown tags and when a required extra is missing.
        return JobService.RESULT_FAIL_NORETRY
    }
}
