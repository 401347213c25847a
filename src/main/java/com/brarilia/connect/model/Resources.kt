/*
 * Gson-mapped JSON:API envelopes for the connect API, plus the Resources builders that make
 * request documents. Each builder creates a fresh block and runs the caller's setup on it. It then
 * copies the block into a Data of the matching attributes class and a type string such as "users"
 * or "app-instances". Relationships come only from ids the block holds. Attribute values the setup
 * leaves unset stay null.
 */
package com.brarilia.connect.model

import com.brarilia.connect.State
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

// JSON:API documents: one resource is {"data": {...}}, a list is {"data": [...]}, both on the
// pattern of RelationshipResource and RelationshipResourceArray.

@ResourceTag
class UserResource(@SerializedName("data") var data: Data<UserAttributes>? = null,
                   @SerializedName("meta") var meta: Meta? = null)

@ResourceTag
class DeviceResource(@SerializedName("data") var data: Data<DeviceAttributes>? = null)

@ResourceTag
class AppInstanceResource(@SerializedName("data") var data: Data<AppInstanceAttributes>? = null)

@ResourceTag
class AppResource(@SerializedName("data") var data: Data<AppAttributes>? = null)

@ResourceTag
class LicenseResource(@SerializedName("data") var data: Data<LicenseAttributes>? = null)

@ResourceTag
class ActionResource(@SerializedName("data") var data: Data<ActionAttributes>? = null)

@ResourceTag
class DeviceLocationResource(@SerializedName("data") var data: Data<DeviceLocationAttributes>? = null)

/**
 * Here meta is a raw JsonObject. transaction() fills it with the store purchase (sku, token,
 * email), which sits beside data rather than inside the attributes.
 */
@ResourceTag
class TransactionResource(@SerializedName("data") var data: Data<TransactionAttributes>? = null,
                          @SerializedName("meta") var meta: JsonObject? = null)

@ResourceTag
class AppEventResource(@SerializedName("data") var data: Data<AppEventAttributes>? = null)

@ResourceTag
class DeploymentUrlResource(@SerializedName("data") var data: Data<DeploymentUrlAttributes>? = null)

/** The captcha answer of a sign-in; it goes in a header, as its text. */
class CodeResource(val captcha: String) {
    override fun toString(): String = captcha
}

/**
 * List documents map only "data", so any "meta" in a list response is not kept, unlike
 * UserResource and TransactionResource. The empty default means a list built in code with no
 * argument holds no items rather than null.
 */
class DeviceResourceArray(@SerializedName("data") var data: List<Data<DeviceAttributes>> = emptyList())
class AppInstanceResourceArray(@SerializedName("data") var data: List<Data<AppInstanceAttributes>> = emptyList())
class AppResourceArray(@SerializedName("data") var data: List<Data<AppAttributes>> = emptyList())
class LicenseResourceArray(@SerializedName("data") var data: List<Data<LicenseAttributes>> = emptyList())
class ActionResourceArray(@SerializedName("data") var data: List<Data<ActionAttributes>> = emptyList())
class DeviceLocationResourceArray(@SerializedName("data") var data: List<Data<DeviceLocationAttributes>> = emptyList())
class TransactionResourceArray(@SerializedName("data") var data: List<Data<TransactionAttributes>> = emptyList())

/** The value an app instance reports as its status while it pings. */
enum class AppInstanceStatus(val value: String) {
    /**
     * Only these two strings are ever written, as the "value" member of the status object that
     * appInstance() builds.
     */
    ONLINE("online"),
    OFFLINE("offline")
}

/**
 * Builders of the request documents.
 */
object Resources {

    /**
     * Every block field starts null, and a field the setup leaves alone reaches the document as
     * null.
     */
    class UserBlock {
        var email: String? = null
        var password: String? = null
        var name: String? = null
    }

    class DeviceBlock {
        var hwId: String? = null
    }

    /**
     * user and device are whole resources, but only their data ids are read, to become
     * relationships. A resource without data or without an id adds nothing.
     */
    class AppInstanceBlock {
        var user: UserResource? = null
        var device: DeviceResource? = null
        var status: AppInstanceStatus? = null
        /**
         * Read only when status is set and customStatus is null. It then becomes
         * "expiration_timeout" beside the value.
         */
        var expirationTimeout: Long? = null
        var fcmId: String? = null
        /**
         * Only the state member of this object is copied into the attributes.
         */
        var state: State? = null
        var customStatus: JsonObject? = null
        var appVersion: String? = null
        var service: String? = null
    }

    /**
     * email, sku and token do not go into the attributes: transaction() puts them in the meta
     * object, and appId becomes the app relationship.
     */
    class TransactionBlock {
        var email: String? = null
        var sku: String? = null
        var token: String? = null
        var appId: String? = null
        var orderId: String? = null
        var price: String? = null
        var currency: String? = null
        var runtime: Int? = null
        var subscriptionType: String? = null
        var subscription: Int? = null
        var purchaseType: String? = null
        var date: String? = null
    }

    /**
     * uid, deviceId and appInstanceId become relationships. userPropertiesToIncrementForLifetime
     * is written to the attributes' experiments field.
     */
    class AppEventBlock {
        var uid: String? = null
        var deviceId: String? = null
        var appInstanceId: String? = null
        var type: String? = null
        var eventName: String? = null
        var eventProperties: JsonObject? = null
        var userPropertiesToIncrementForLifetime: JsonArray? = null
        var eventTime: String? = null
    }

    /**
     * deviceLocation() turns these numbers into strings, because the location attributes hold
     * text.
     */
    class DeviceLocationBlock {
        var deviceId: String? = null
        var latitude: Double? = null
        var longitude: Double? = null
        var address: String? = null
        var accuracy: Int? = null
        var time: String? = null
    }

    /**
     * Runs setup as a receiver on a new UserBlock, so callers write email = ... directly. The
     * three values are copied into a "users" resource with no relationships.
     */
    fun user(setup: UserBlock.() -> Unit): UserResource {
        val block = UserBlock().apply(setup)
        return UserResource(Data(UserAttributes::class.java, type = "users").apply {
            attributes {
                email = block.email
                password = block.password
                name = block.name
            }
        })
    }

    /**
     * Only hwId is used. It lands in the hardwareId attribute of a "devices" resource.
     */
    fun device(setup: DeviceBlock.() -> Unit): DeviceResource {
        val block = DeviceBlock().apply(setup)
        return DeviceResource(Data(DeviceAttributes::class.java, type = "devices").apply {
            attributes { hardwareId = block.hwId }
        })
    }

    /**
     * Example: status = ONLINE and expirationTimeout = 300 give
     * {"value":"online","expiration_timeout":300}. The same with a null timeout gives
     * {"value":"online"}. A customStatus is used as given, and both of those are then ignored.
     * With neither set, status stays null.
     */
    fun appInstance(setup: AppInstanceBlock.() -> Unit): AppInstanceResource {
        val block = AppInstanceBlock().apply(setup)
        return AppInstanceResource(Data(AppInstanceAttributes::class.java, type = "app-instances").apply {
            attributes {
                // A custom status wins; otherwise the status value and its timeout make the object.
                status = block.customStatus ?: block.status?.let { value ->
                    JsonObject().apply {
                        addProperty("value", value.value)
                        block.expirationTimeout?.let { addProperty("expiration_timeout", it) }
                    }
                }
                state = block.state?.state
                regId = block.fcmId
                appVersion = block.appVersion
                service = block.service
            }
            // relationships is opened only if at least one id exists, so a document with neither
            // id has no relationships block.
            val userId = block.user?.data?.id
            val deviceId = block.device?.data?.id
            if (userId != null || deviceId != null) relationships {
                userId?.let { user(it) }
                deviceId?.let { device(it) }
            }
        })
    }

    fun transaction(setup: TransactionBlock.() -> Unit): TransactionResource {
        val block = TransactionBlock().apply(setup)
        return TransactionResource(Data(TransactionAttributes::class.java, type = "transactions").apply {
            // Attributes are set by constructing TransactionAttributes directly, and the block's
            // date is written as transactionDate.
            attributes = TransactionAttributes(
                    orderId = block.orderId,
                    price = block.price,
                    currency = block.currency,
                    runtime = block.runtime,
                    subscriptionType = block.subscriptionType,
                    subscription = block.subscription,
                    purchaseType = block.purchaseType,
                    transactionDate = block.date
            )
            // Without an appId the transaction has no relationships.
            block.appId?.let { appId -> relationships { app(appId) } }
        }, JsonObject().apply {
            // The store's purchase: its product, its purchase token and the buyer.
            addProperty("sku", block.sku)
            // Gson's addProperty stores a null value as a JSON null member, so an unset sku, token
            // or email is not dropped from the object.
            addProperty("token", block.token)
            addProperty("email", block.email)
        })
    }

    fun code(captcha: String): CodeResource = CodeResource(captcha)

    /**
     * Takes a plain function instead of a receiver, so callers set fields through the parameter
     * (it.type = ...). also() runs it on the new block.
     */
    fun appEvent(setup: (AppEventBlock) -> Unit): AppEventResource {
        val block = AppEventBlock().also(setup)
        return AppEventResource(Data(AppEventAttributes::class.java, type = "app-events").apply {
            attributes {
                eventType = block.type
                name = block.eventName
                parameters = block.eventProperties
                experiments = block.userPropertiesToIncrementForLifetime
                timestamp = block.eventTime
            }
            // relationships is always opened here, even when all three ids are null, unlike in
            // appInstance().
            relationships {
                block.uid?.let { user(it) }
                block.deviceId?.let { device(it) }
                block.appInstanceId?.let { appInstance(it) }
            }
        })
    }

    /**
     * Example: latitude 48.5 and accuracy 20 become "48.5" and "20". A null number stays null
     * rather than turning into "null", because of the ?. before toString.
     */
    fun deviceLocation(setup: (DeviceLocationBlock) -> Unit): DeviceLocationResource {
        val block = DeviceLocationBlock().also(setup)
        return DeviceLocationResource(Data(DeviceLocationAttributes::class.java, type = "device-locations").apply {
            attributes {
                lat = block.latitude?.toString()
                lng = block.longitude?.toString()
                acc = block.accuracy?.toString()
                time = block.time
                address = block.address
            }
            // The device is the only relationship, and it is added only when deviceId is set.
            block.deviceId?.let { deviceId -> relationships { device(deviceId) } }
        })
    }
}
