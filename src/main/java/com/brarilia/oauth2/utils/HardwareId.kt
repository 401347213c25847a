/*
 * Works out a device identifier once and keeps it in shared preferences. get locks the object and
 * calls getHardwareId, which returns the stored value or else calls build and stores the result
 * with set. build tries the Android ID, then the build serial from DeviceInfo, then a random UUID.
 * The chosen source becomes a UUID, whose string form is hashed with SHA-1; the hash and a label
 * naming the source are saved together.
 */
package com.brarilia.oauth2.utils

import android.content.Context
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import com.brarilia.common.utils.SharedPreferencesUtilities
import com.brarilia.common.utils.HashUtility
import java.nio.charset.Charset
import java.util.UUID
import java.util.regex.Pattern

/**
 * Helper class for generation and storage of Hardware Id.
 *
 */
internal object HardwareId {

    private val TAG = HardwareId::class.java.simpleName

    /**
     * isHardwareIdValid rejects any candidate that exactly equals one of these entries, with case
     * counted.
     */
    private val BLACKLISTED_HW_IDS = arrayOf(
            "9774d56d682e549c",
            "0000000000000000",
            "0000ac0cc999d344ee4b2cb53ca074f04fe03a67",
            "0004476027466faa6887043463ede1e57e080358",
            "000492de179b4d3105157f20ddc5cefb5cdd8859",
            "00059561a2ca63a0f2abc462a9c250c29774bf86",
            "0005bb56d630ab693d8261b811b34bd82f0e7dc0",
            "0008cff2c8d6c9dcd292ae48e6e795c96420f773",
            "0009e1b9104efe48c4f577ec0991f536649f7ede",
            "000ac9a7d88d470bbc0850b87eedb883a715c49d",
            "000c4f62d6a6e5c7c1844cb22f2ae76c1b0b1c25",
            "000f07588a31cc9f56568d8b271dd50dcad208f6"
    )

    /**
     * Carries the hashed id and its source label, "AndroidId", "BuildSerial" or "RandomUuid", from
     * build to set.
     */
    private class HardwareIdInfo(var hardwareId: String, var type: String)

    private const val PREF_HARDWARE_ID_2017 = "oauth_pref_hardware_id_2017"

    private const val PREF_HARDWARE_ID_TYPE = "oauth_pref_hardware_id_type"

    private const val INVALID_ANDROID_ID = "9774d56d682e549c"

    private const val INVALID_ID = "0000000000000000"


    /**
     * @param context The Activity or Application Context.
     *
     * @return Unique Hardware Id
     *
     */
    fun get(context: Context): String? {
        // The lock makes the read, build and store steps one unit, so two concurrent first calls
        // cannot store different ids.
        synchronized(this) {
            return getHardwareId(context)
        }
    }

    private fun getHardwareId(context: Context): String? {
        // A stored id is returned unchanged; build runs only when the stored value is null or
        // empty.
        var hardwareId: String? = SharedPreferencesUtilities.getString(context, PREF_HARDWARE_ID_2017)

        if (TextUtils.isEmpty(hardwareId)) {
            val info: HardwareIdInfo = build(context)
            hardwareId = info.hardwareId
            set(context, info.hardwareId, info.type)
        }

        return hardwareId
    }


    /**
     * @param context The Activity or Application Context.
     * @param uid     Hardware Id
     */
    private fun set(context: Context, uid: String, type: String) {
        // Both keys are written each time a new id is built, so the stored type matches the stored
        // id.
        SharedPreferencesUtilities.putString(context, PREF_HARDWARE_ID_2017, uid)
        SharedPreferencesUtilities.putString(context, PREF_HARDWARE_ID_TYPE, type)
    }


    private fun build(context: Context): HardwareIdInfo {
        var uuid: UUID? = null
        var type = ""
        val androidId: String? = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        if (!TextUtils.isEmpty(androidId)) {
            if (isHardwareIdValid(androidId!!)) {
                // nameUUIDFromBytes is deterministic, so the same Android ID always yields the
                // same UUID and hash.
                uuid = UUID.nameUUIDFromBytes(androidId.toByteArray(Charset.forName("utf8")))
                type = "AndroidId"
            }
        }


        val buildSerial = DeviceInfo.getBuildSerial(context)
        // The serial is used only when no valid Android ID was found. getBuildSerial returns ""
        // when it finds nothing, and the empty check then falls through to the random UUID.
        if (!TextUtils.isEmpty(buildSerial) && uuid == null) {
            uuid = UUID.nameUUIDFromBytes(buildSerial!!.toByteArray(charset("utf8")))
            type = "BuildSerial"
        }

        if (uuid == null) {
            // A random UUID differs on every build, so only the stored preference keeps this id
            // stable.
            uuid = UUID.randomUUID()
            if (!isHardwareIdValid(uuid.toString())){
                build(context)
            }
            type = "RandomUuid"
        }
        Log.d(TAG, "Hardware id is: $uuid")
        val hardwareId = HashUtility.sha1(uuid.toString())
        return HardwareIdInfo(hardwareId, type)
    }


    private fun isHardwareIdValid(generatedHardwareId: String): Boolean {
        val pattern = Pattern.compile("(^[1-9a-zA-Z]{0})[0]{40}(^[1-9a-zA-Z]{0})")
        val matcher = pattern.matcher(generatedHardwareId)
        if (matcher.find()) {
            Log.d(TAG, "match for the regex evaluating 40 char 0'ed id")
            return false

        }
        for (id in BLACKLISTED_HW_IDS) {
            if (generatedHardwareId == id) {
                Log.d(TAG, "Generated id is in the blacklist")
                return false
            }
        }
        return true
    }
}
