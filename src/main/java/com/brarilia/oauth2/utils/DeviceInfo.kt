package com.brarilia.oauth2.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import com.brarilia.common.R

class DeviceInfo {

    companion object {
        private val TAG = DeviceInfo::class.java.name

        private const val SERIAL_NUMBER_FIELD_NAME = "ro.serialno"
        private const val MANUFACTURER_SERIAL_NUMBER_FIELD_NAME = "ril.serialnumber"
        private const val INVALID_MANUFACTURER_SERIAL_NUMBER = "00000000000"

        const val OS_TYPE = "mobile"
        const val PLATFORM = "android"

        fun isTablet(context: Context): Boolean {
            return context.resources.getBoolean(R.bool.isTablet)
        }

        /**
         * @return Users country, eg "US"
         */
        fun getCountry(context: Context): String {
            return context.resources.configuration.locale.country
        }

        fun getLanguage(context: Context): String {
            return context.resources.configuration.locale.language
        }

        /**
         * System specific constant which describes the device model name given during manufacturing
         */
        fun getDeviceModel(): String ?{
            // "unknown" is mapped to null so callers need not compare against the placeholder.
            return if (Build.MODEL == "unknown") null else Build.MODEL
        }

        /**
         * "tablet" or "phone", by the smallest screen width
         */
        fun getDeviceType(context: Context): String = com.brarilia.connect.getDeviceType(context)

        /**
         * System specific constant which describes the manufacturer
         *

         * @return null in case of "unknown"
         */
        fun getDeviceManufacturer(): String ?{
            return if (Build.MANUFACTURER == "unknown") null else Build.MANUFACTURER
        }

        /** The app's version name, or "" when the package cannot be read. */
        @JvmStatic
        fun getAppVersion(context: Context): String = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }

        /**

         * @return -1 in case of failure
         */
        fun getVersionCode(context: Context): Int {
            // Stays -1 when the app's own package cannot be resolved.
            var versionCode = -1
            val packageManager = context.packageManager
            try {
                val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
                versionCode = packageInfo.versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                Log.e("DeviceInfo", "NameNotFoundException", e)
            }

            return versionCode
        }


        /**
         * Returns the serial number set at the factory or by the carrier.
         * <br></br>
         * Before Android 10 this reads the build serial, using [Manifest.permission.READ_PHONE_STATE]
         * when it is granted. If no usable serial is found, the system properties are queried, and
         * an empty string is returned if the information could not be retrieved.
         * <br></br>
         * Depending on the device manufacturer this can also return a hardcoded serial number.

         */
        @JvmStatic
        fun getBuildSerial(context: Context): String? {
            var serial: String? = ""

            // Below API 29 the build serial is read first; from API 29 on that step is skipped and
            // only the system properties are consulted.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Build.getSerial() exists from API 26 and requires READ_PHONE_STATE; otherwise
                // the Build.SERIAL field is read instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    serial = Build.getSerial()
                } else {
                    serial = Build.SERIAL
                }
            } else {
                serial = null
            }

            // A null, empty or "unknown" serial falls back to the manufacturer property first,
            // then to "ro.serialno".
            if (serial.isNullOrEmpty() || Build.UNKNOWN == serial) {
                serial = getSystemProperties(MANUFACTURER_SERIAL_NUMBER_FIELD_NAME)
                // The fixed INVALID_MANUFACTURER_SERIAL_NUMBER value is treated the same as a
                // missing one.
                if (serial.isNullOrEmpty() || serial == INVALID_MANUFACTURER_SERIAL_NUMBER) {
                    serial = getSystemProperties(SERIAL_NUMBER_FIELD_NAME)
                }
            }
            // Never returns null despite the nullable type; "" is returned when every source
            // fails.
            val deviceSerial = serial ?: ""

            Log.d(TAG, "getBuildSerial: $deviceSerial")
            return deviceSerial
        }

        /**
         * Returns the value of the given system property
         * @param parameterName a String
         * @return null in case of failure
         */
        private fun getSystemProperties(parameterName: String): String? {
            var serialNumber: String? = null
            try {
                // SystemProperties is not public API, so it is reached by reflection.
                val systemProperties = Class.forName("android.os.SystemProperties")
                val get = systemProperties.getMethod("get", String::class.java, String::class.java)
                // Build.UNKNOWN is the default for an unset property and is mapped to null below,
                // ignoring case.
                serialNumber = get.invoke(systemProperties, parameterName, Build.UNKNOWN) as String
                serialNumber = if (serialNumber.equals(Build.UNKNOWN, ignoreCase = true)) null else serialNumber
            } catch (e: Exception) {
                // Any reflection or invocation failure yields null instead of propagating.
                Log.e(TAG, "getSystemProperties failed", e)
            }

            Log.d(TAG, "getSystemProperties $parameterName, serialNumber: $serialNumber")
            return serialNumber
        }
    }


}
