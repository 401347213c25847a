/*
 * Builds a payload of device, purchase, location and email-breach details for Gson to serialize,
 * each field under its SerializedName key. A caller creates an empty instance and calls only the
 * add methods it needs. Fields that are never set stay null, and Gson by default omits null
 * fields, so the JSON holds only what was added. Some adders read device state at call time
 * through DeviceInfo, StorageUtilities or the GCM registration singleton, while others store
 * values the caller passes in.
 */
package com.brarilia.common.backend.models;

import android.content.Context;

import com.brarilia.common.GSONModel;
import com.brarilia.common.authentication.models.EmailBreach;
import com.brarilia.common.gcm.GCMRegistration;
import com.brarilia.common.utils.DeviceInfo;
import com.brarilia.common.utils.GeneralUtility;
import com.brarilia.common.utils.StorageUtilities;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@Deprecated
public class Info implements GSONModel {


    /**
     * Boxed so that an unset runtime stays null and is left out of the JSON rather than sent as 0.
     */
    @SerializedName("runtime")
    private Integer runtime;

    @SerializedName("latitude")
    private String latitude;

    @SerializedName("longitude")
    private String longitude;

    @SerializedName("accuracy")
    private String accuracy;

    @SerializedName("locatorType")
    private String locatorType;

    @SerializedName("orderId")
    private String orderId;

    @SerializedName("packageName")
    private String packageName;

    /**
     * The only field with both a getter and a setter; the rest are write-only through the add
     * methods.
     */
    @SerializedName("isTest")
    private Boolean isTest;

    @SerializedName("developerPayload")
    private String developerPayload;

    @SerializedName("price")
    private String price;

    @SerializedName("currency")
    private String currency;

    @SerializedName("deviceManufacturer")
    private String deviceManufacturer;

    @SerializedName("deviceModel")
    private String deviceModel;

    @SerializedName("registrationId")
    private String registrationId;


    /**
     * Declared as Long and Integer while their adders take long and int, so a purchase time or
     * state that was never added stays null instead of defaulting to 0.
     */
    @SerializedName("purchaseTime")
    private Long purchaseTime;


    @SerializedName("purchaseState")
    private Integer purchaseState;

    @SerializedName("productId")
    private String productId;

    @SerializedName("emailBreaches")
    private List<EmailBreach> emailBreaches;

    @SerializedName("emails")
    private String[] emails;

    @SerializedName("subscriptionType")
    private String subscriptionType;

    @SerializedName("licenseType")
    private String licenseType;

    @SerializedName("purchaseToken")
    private String purchaseToken;

    @SerializedName("purchaseType")
    private String purchaseType;

    @SerializedName("productAcronym")
    private String productAcronym;

    @SerializedName("ssid")
    private String ssid;

    @SerializedName("versionNo")
    private String versionNo;

    @SerializedName("osVersion")
    private String osVersion;

    @SerializedName("locale")
    private String locale;

    @SerializedName("mobileNetworkCode")
    private String mobileNetworkCode;

    @SerializedName("mobileCountryCode")
    private String mobileCountryCode;

    @SerializedName("storageFreeSpace")
    private String storageFreeSpace;

    @SerializedName("platform")
    private String platform;

    @SerializedName("statusCode")
    private String statusCode;

    @SerializedName("devAdmin")
    private String devAdmin;

    @SerializedName("_checksum")
    private String _checksum;


    public void addGcmRegistrationId() {
        // Copies the singleton's ID at the moment of the call. A later change to that ID is not
        // reflected unless this is called again.
        registrationId = GCMRegistration.getInstance().getGCMId();
    }

    public void addDeviceModel() {
        String deviceModel = DeviceInfo.getDeviceModel();
        // Passes the model through GeneralUtility.defaultString with "unknown" as the fallback
        // before storing it; the manufacturer below is handled the same way.
        deviceModel = GeneralUtility.defaultString(deviceModel, "unknown");
        this.deviceModel = deviceModel;
    }

    public void addDeviceManufacturer() {
        String deviceManufacturer = DeviceInfo.getDeviceManufacturer();
        deviceManufacturer = GeneralUtility.defaultString(deviceManufacturer, "unknown");
        this.deviceManufacturer = deviceManufacturer;
    }

    public void addAppVersionNo(Context ctx) {
        this.versionNo = DeviceInfo.getApplicationVersion(ctx);
    }

    public void addOsVersion() {
        this.osVersion = DeviceInfo.getOperatingSystemVersion();
    }

    public void addLocale(Context ctx) {
        // Creates a new DeviceInfo around ctx on each call, unlike the static DeviceInfo helpers
        // used by the other adders.
        this.locale = new DeviceInfo(ctx).getLocale();
    }

    public void addPlatform() {
        // A constant; no device lookup is involved.
        this.platform = "android";
    }

    public void addSsid(Context ctx) {
        this.ssid = new DeviceInfo(ctx).getSsid();
    }

    public void addMobileNetworkCode(Context ctx) {
        this.mobileNetworkCode = DeviceInfo.getDeviceSimOperatorNetworkCode(ctx);
    }

    public void addMobileCountryCode(Context ctx) {
        this.mobileCountryCode = DeviceInfo.getDeviceSimOperatorCountryCode(ctx);
    }

    public void addStatusCodeOk() {
        this.statusCode = "OK";
    }

    public void addDeviceAdminState(Context ctx) {
        this.devAdmin = DeviceInfo.getDeviceAdminState(ctx);
    }

    public void addStorageFreeSpace(Context ctx) {
        this.storageFreeSpace = StorageUtilities.getAvailableSpace(ctx);
    }

    /**
     * Setting the field to a non-null value makes Gson keep the _checksum key, where an unset
     * field would be omitted.
     */
    public void addTrackingChecksum() {
        // the checksum is sent empty
        this._checksum = "";
    }

    /**
     * Parameter order differs from field order: locatorType comes first, then latitude, longitude
     * and accuracy. All four are Strings, so swapped arguments still compile.
     */
    public void addLocationInfo(String locatorType, String latitude, String longitude, String accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.locatorType = locatorType;
    }

    public void addOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void addPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void addProductId(String productId) {
        this.productId = productId;
    }

    /**
     * Boxed on assignment, so once this is called, purchaseTime appears in the JSON even when it
     * is 0.
     */
    public void addPurchaseTime(long purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    public void addPurchaseState(int purchaseState) {
        this.purchaseState = purchaseState;
    }

    public void addPurchaseToken(String token) {
        this.purchaseToken = token;
    }

    public void addDeveloperPayload(String payload) {
        this.developerPayload = payload;
    }

    public void addPrice(String price) {
        this.price = price;
    }

    public void addCurrency(String currency) {
        this.currency = currency;
    }

    public void addRuntime(int runtime) {
        this.runtime = runtime;
    }

    /**
     * Keeps the caller's list reference, so any changes made to that list before serialization
     * show up in the output.
     */
    public void addEmailBreaches(List<EmailBreach> emailBreaches) {
        this.emailBreaches = emailBreaches;
    }

    /**
     * Stores the array reference as given; elements changed later by the caller are serialized as
     * changed.
     */
    public void addEmails(String[] emails) {
        this.emails = emails;
    }

    /**
     * Stores the value exactly as the add methods do, despite its set prefix.
     */
    public void setProductAcronym(String productAcronym) {
        this.productAcronym = productAcronym;
    }

    public void addPurchaseType(String purchaseType) {
        this.purchaseType = purchaseType;
    }


    public void addLicenseType(String lic) {
        this.licenseType = lic;
    }

    public void addSubscriptionType(String subscription) {
        this.subscriptionType = subscription;
    }

    /**
     * Returns the boxed value, which is null if it was never set or was absent from parsed JSON.
     */
    public Boolean getIsTest() {
        return isTest;
    }

    public void setIsTest(Boolean isTest) {
        this.isTest = isTest;
    }
}
