package com.brarilia.common.licensing

import android.content.Context
import android.util.Log

import com.android.volley.VolleyError
import com.brarilia.common.authentication.oauth2.model.NetworkResultFuture
import com.brarilia.common.database.Settings
import com.brarilia.common.licensing.events.CheckLicensingResultsEvent
import com.brarilia.common.licensing.models.billing.IabException
import com.brarilia.common.licensing.models.billing.IabResult
import com.brarilia.common.licensing.models.billing.Inventory
import com.brarilia.common.licensing.models.billing.Purchase
import com.brarilia.common.licensing.models.billing.SkuDetails
import com.brarilia.common.licensing.models.restful.License
import com.brarilia.common.licensing.utils.IabHelper
import com.brarilia.common.licensing.utils.ProductType
import com.brarilia.oauth2.controller.OAuthController
import com.brarilia.oauth2.model.TransactionDataHolder
import com.brarilia.oauth2.model.listener.NetworkResultListener
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.brarilia.oauth2.utils.OAuthApiUtils

import de.greenrobot.event.EventBus

import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import org.jetbrains.anko.doAsync

class ProcessLicensesAndPurchasesTask private constructor(
    context: Context,
    val products: Map<String, String> = emptyMap(),
    val skuToProductType: Map<String, ProductType> = emptyMap(),
    val productAcronym: String,
    val productType: ProductType,
    val dataHolder: OAuthDataHolder,
    val brariliaEmail: String? = null) : IabHelper.OnIabSetupFinishedListener {

    companion object {
        private val TAG = "ProcessLicensesAndPurchasesTask"

        // in milliseconds
        private const val LATCH_TIMEOUT = 120_000L

        /**
         * Main entry point of this class.
         * It executes requests in current thread and returns the result of them(success or error).
         * It queries for licenses from backend and compares the results with those available at Google.
         * Waits up to [LATCH_TIMEOUT] milliseconds for the Google Play setup to finish.
         * @param context
         * @param products mapping of the form SKU=>PRODUCT_ACRONYM
         * @param productAcronym product identification
         * @param productType product type flag
         * @param dataHolder OAuthDataHolder, based on that we'll authorize every network api with OAuth
         * @param brariliaEmail email(if any) to send along with purchase to backend
         * @return Success if the process went smoothly or Error otherwise
         */
        @JvmStatic
        fun execute(context: Context,
                    products: Map<String, String>,
                    skuToProductType: Map<String, ProductType>,
                    productAcronym: String,
                    productType: ProductType,
                    dataHolder: OAuthDataHolder,
                    brariliaEmail: String? = null): Result {

            return ProcessLicensesAndPurchasesTask(context, products, skuToProductType, productAcronym, productType, dataHolder, brariliaEmail)
                    .doWork()
        }

        @JvmStatic
        fun executeAsync(context: Context,
                         products: Map<String, String>,
                         skuToProductType: Map<String, ProductType>,
                         productAcronym: String,
                         productType: ProductType,
                         dataHolder: OAuthDataHolder,
                         brariliaEmail: String? = null) {
            context.doAsync {

                val result = execute(context, products, skuToProductType, productAcronym, productType, dataHolder, brariliaEmail)
                if (result is Result.Success) {
                    val event = CheckLicensingResultsEvent(true, null, result.licenses)
                    event.hasUnprocessedPurchase = result.hasUnprocessedPurchase
                    EventBus.getDefault().post(event)
                } else if (result is Result.Error) {
                    EventBus.getDefault().post(CheckLicensingResultsEvent(false, result.type, null))
                }
            }
        }
    }

    sealed class Result {
        class Success(val hasUnprocessedPurchase: Boolean, val licenses: List<License>) : Result()
        class Error(val type: CheckLicensingResultsEvent.ErrorType, val extra: String? = null) : Result()
    }

    private val TYPE_INAPP = "inapp"
    private val TYPE_SUBSCRIPTION = "subscriptions"

    private val appContext: Context = context.applicationContext
    private var iabHelper: IabHelper? = null
    private var latch = CountDownLatch(1)
    private var inventory: Inventory? = null

    fun doWork(): Result {
        // STEP 1
        // open the connection with Google Play and query all Google purchases
        iabHelper = IabHelper(appContext).also {
            it.startSetup(this)
        }

        return try {
            // wait for iabHelper result
            latch.await(LATCH_TIMEOUT, TimeUnit.MILLISECONDS)
            if (iabHelper?.isSetupDone == true) {
                // query inventory
                try {
                    inventory = iabHelper?.queryInventory(products.keys.isNotEmpty(), products.keys.toMutableList())
                } catch (e: IabException) {
                }
            }

            // STEP 2
            // do we have any purchases on Google account or
            // is currently user which is trying to verify licensing filled in the form from Brarilia app
            var googlePurchasesExist = isGooglePurchaseAvailable()
            Log.i(TAG, "google purchases are available? : $googlePurchasesExist")

            if (!googlePurchasesExist && brariliaEmail.isNullOrEmpty()) {
                Log.d(TAG, "user not registered")
                return Result.Success(true, emptyList())
            }

            // if the program reached here then either
            // 1 - user registered in brarilia app
            // 2 - google purchases exist available on device
            Log.d(TAG, "purchase exist at google OR user is registered in brarilia app")

            // STEP 3
            mergeGooglePurchasesWithMyaInfo()
        } catch (e: InterruptedException) {
            Result.Error(CheckLicensingResultsEvent.ErrorType.UNKNOWN)
        } finally {
            iabHelper?.disposeWhenFinished()
            iabHelper = null
        }
    }

    override fun onIabSetupFinished(result: IabResult) {
        if (!result.isSuccess) {
            // problem at Google IAB setup
            Log.e(TAG, "IAB setup failed (${result.response} - ${result.message})")
            iabHelper = null
        }
        latch.countDown()
    }

    private fun isGooglePurchaseAvailable(): Boolean {
        return inventory?.allPurchases?.isNotEmpty() ?: false
    }

    private fun mergeGooglePurchasesWithMyaInfo(): Result {
        Log.d(TAG, "mergeGooglePurchasesWithMyaInfo")

        // STEP 3.1 - query licenses from backend and start merging that data with data from Google Play
        Log.i(TAG, "start query licenses backend call and wait for it...")
        var licenses: MutableList<License> = mutableListOf()
        val queryResult = Licensing.queryLicensesByStatusSync(appContext, "active", dataHolder.permanentAccessToken)

        when (queryResult) {
            is CallResult.Success<*> -> licenses.addAll(queryResult.result as List<License>)
            is CallResult.Error<*> -> return Result.Error(CheckLicensingResultsEvent.ErrorType.BACKEND_QUERY_LICENSES)
        }

        // step 3.2
        val googlePurchases = inventory?.allPurchases ?: emptyList()
        val availableGooglePurchases = googlePurchases.filter {purchase ->
            val acronym = products[purchase.sku]
            licenses.none { license -> license.productAcronym == acronym }
        }

        if (brariliaEmail.isNullOrEmpty()) {
            // user is not logged in
            return Result.Success(availableGooglePurchases.isNotEmpty(), licenses)
        }

        // step 3.3
        // send available google purchases to backend and query again for purchases
        var didSomebodyProcessed = false
        var finalResult: Result? = null
        val temporaryLicenses = arrayListOf<License>()
        for (availableGooglePurchase in availableGooglePurchases) {
            val skuDetails = inventory?.getSkuDetails(availableGooglePurchase.sku)
            if (skuDetails != null) {
                val res = sendPurchaseToBackend(availableGooglePurchase, skuDetails)
                if (res is Result.Success) {
                    didSomebodyProcessed = true
                } else if (res is Result.Error) {
                    when (res.type) {
                        CheckLicensingResultsEvent.ErrorType.BACKEND_PROCESS_PURCHASE -> {
                            products[availableGooglePurchase.sku]?.let { product ->
                                val tempLicense = Licensing.generateLicense(product, false)
                                temporaryLicenses.add(tempLicense)
                            }
                        }
                        else -> finalResult = res
                    }
                }
            }
        }

        // re-query licenses as info from google purchases has changed
        if (didSomebodyProcessed) {
            val queryResultDueRemoteProcessing = Licensing.queryLicensesByStatusSync(appContext, "active", dataHolder.permanentAccessToken)
            when (queryResultDueRemoteProcessing) {
                is CallResult.Success<*> -> {
                    licenses.clear()
                    licenses.addAll(queryResultDueRemoteProcessing.result as List<License>)
                }
                is CallResult.Error<*> -> return Result.Error(CheckLicensingResultsEvent.ErrorType.BACKEND_QUERY_LICENSES)
            }
        }

        licenses.addAll(temporaryLicenses)

        Settings.saveLicenses(licenses)

        return finalResult ?: Result.Success(false, licenses)
    }

    private fun sendPurchaseToBackend(purchase: Purchase, skuDetails: SkuDetails): Result {
        Log.i(TAG, "sendPurchaseToBackend=$purchase googleAccount=$brariliaEmail")

        // STEP 3.3.1
        // has application a valid OAuth Token?
        val oauthToken = dataHolder.permanentAccessToken
        if (oauthToken.isEmpty()) {
            Log.e(TAG, "sendPurchaseToBackend failed - invalid oauth token. Token: $oauthToken")
            return Result.Error(CheckLicensingResultsEvent.ErrorType.INVALID_OAUTH_TOKEN)
        }

        /*
                STEP 3.3.2
                info for TransactionDataHolder - all the info can be extracted from the purchase & inventory
         */

        val packageName = purchase.packageName
        val token = purchase.token // encoded token
        val orderId = purchase.orderId // order id
        val sku = skuDetails.sku // sku
        val price = skuDetails.priceValue
        val currency = skuDetails.currencyCode
        val type = skuDetails.type
        var productType = skuToProductType[sku] ?: this.productType
        var period = productType.type
        var purchaseType = productType.subscriptionType.type
        val runTime = productType.subscriptionType.runtime
        if(TYPE_INAPP.equals(type, ignoreCase = true)) {
            //if inapp, set period type as Products
            period = "products"
        }

        val acronym = products.getValue(purchase.sku)
        val dataHolder = TransactionDataHolder(orderId, price, currency, runTime, purchaseType, 1, period, acronym, packageName, purchase.sku, token)


        // STEP 3.3.3 - create connection with backend server and send the data
        val oAuthController = OAuthController(this.dataHolder)
        val future = NetworkResultFuture()
        oAuthController.createTransaction(brariliaEmail, dataHolder, future as NetworkResultListener)

        return try {
            future.get(5, TimeUnit.SECONDS)
            Result.Success(false, emptyList())
        } catch (e: InterruptedException) {
            // pass a delegate message for interruption of the thread of execution.
            Result.Error(CheckLicensingResultsEvent.ErrorType.BACKEND_PROCESS_PURCHASE)
        } catch (e: ExecutionException) {
            val cause = e.cause
            if (cause is VolleyError) {
                val data = OAuthApiUtils.parseError(cause)
                var errCode = ""
                if (data.size > 2) {
                    errCode = data[2]
                }

                Log.e(TAG, "executeOnError, status: ${data[1]}, errorCode: $errCode")

                when (errCode) {
                    "21447" -> {
                        return Result.Error(CheckLicensingResultsEvent.ErrorType.BACKEND_EXPIRED_LICENSE)
                    }
                    "21445" -> {
                        // extract needed info from purchase
                        val developerPayloadInfo = Licensing.decodePurchaseExtraInfo(purchase.developerPayload)

                        if (developerPayloadInfo != null) {
                            // associated with other email
                            // user can merge accounts using brarilia email or google email
                            val extra = when {
                                developerPayloadInfo.brariliaAccount.isNullOrEmpty() -> {
                                    developerPayloadInfo.googleAccount
                                }
                                else -> {
                                    developerPayloadInfo.brariliaAccount
                                }
                            }
                            return Result.Error(CheckLicensingResultsEvent.ErrorType.ASSOCIATED_OTHER_EMAIL, extra)
                        } else {
                            // my purchase data is wrong as i couldn't extract basic info to merge with other account
                            return Result.Error(CheckLicensingResultsEvent.ErrorType.BACKEND_PROCESS_PURCHASE)
                        }


                    }
                    "21410" -> return Result.Error(CheckLicensingResultsEvent.ErrorType.BACKEND_INVALID_PURCHASE)
                    else -> return Result.Error(CheckLicensingResultsEvent.ErrorType.BACKEND_PROCESS_PURCHASE)
                }
            }
            Result.Error(CheckLicensingResultsEvent.ErrorType.BACKEND_PROCESS_PURCHASE)
        } catch (e: TimeoutException) {
            Result.Error(CheckLicensingResultsEvent.ErrorType.BACKEND_PROCESS_PURCHASE)
        }
    }

}
