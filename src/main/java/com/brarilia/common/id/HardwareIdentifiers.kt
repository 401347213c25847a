package com.brarilia.common.id

import android.content.Context
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import com.brarilia.common.utils.HashUtility
import com.brarilia.common.utils.SharedPreferencesUtilities
import com.brarilia.oauth2.utils.DeviceInfo
import java.io.UnsupportedEncodingException
import java.util.UUID
import java.util.regex.Pattern

/**
 * Ids are cached in shared preferences, so after the first call each type stays the same even when
 * it came from a random UUID.
 */
object HardwareIdentifiers {

    private val TAG = HardwareIdentifiers::class.java.simpleName

    const val PREF_BRARILIA_ID = "brariliaId"

    private const val PREF_TRACKING_ID = "trackId"

    @JvmStatic
    @Synchronized
    fun getId(context: Context, type: ID_TYPE): String {
        var id = ""
        when (type) {
            ID_TYPE.BRARILIA -> {
                val oldId = SharedPreferencesUtilities.getString(context, "pref_hardware_id", "")
                // The new id is stored even while an old one exists, because the worker reads
                // PREF_BRARILIA_ID and retries while it is empty.
                id = SharedPreferencesUtilities.getString(context, PREF_BRARILIA_ID, "")
                if (id.isEmpty()) {
                    id = HashUtility.sha1(getHardwareId(context))
                    SharedPreferencesUtilities.putString(context, PREF_BRARILIA_ID, id)
                }
                // While the old "pref_hardware_id" value exists it is returned instead of the new
                // id. The worker removes it once the backend has answered.
                if (oldId.isNotEmpty()) {
                    Log.i(TAG, "old device id detected($oldId) try update")
                    UpdateUIDWorker.scheduleWorker(context)
                    return oldId
                }
            }
            ID_TYPE.TRACKING -> {
                id = SharedPreferencesUtilities.getString(context, PREF_TRACKING_ID, "")
                if (id.isEmpty()) {
                    // The package name goes into the hash along with the hardware id.
                    id = HashUtility.sha256(getHardwareId(context), context.packageName)
                    SharedPreferencesUtilities.putString(context, PREF_TRACKING_ID, id)
                }
                Log.d(TAG, "******** GDPR Tracking hardware id: $id")
            }
            else -> {
            }
        }
        return id
    }

    /**
     * Tries the Android id, then the build serial, then a random UUID. The first usable source
     * wins, so one device keeps getting the same result. Only the random case changes between
     * calls.
     */
    @JvmStatic
    fun getHardwareId(context: Context): String {
        // try to generate a hardware id based on the android id
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // we generate a "unique" hardware id.
        // if one of these ways is giving us a unique id, we don't even try
        // the others because we want to be consistent on every device
        var uuid: UUID?
        try {
            // nameUUIDFromBytes is deterministic, so the same Android id always gives the same
            // UUID string.
            uuid = if (!TextUtils.isEmpty(androidId) && isHardwareIdValid(androidId!!)) {
                // use the android id
                UUID.nameUUIDFromBytes(
                    androidId.toByteArray(charset("utf8"))
                )
            } else {
                null
            }
        } catch (e: UnsupportedEncodingException) {
            uuid = null
        }

        // if we're out of luck
        if (uuid == null) {
            // A SecurityException while reading the serial leaves uuid null and falls through to
            // the random UUID.
            try {
                // we're retrieving the device's build serial number
                val buildSerial = DeviceInfo.getBuildSerial(context) ?: ""

                if (!TextUtils.isEmpty(buildSerial) && isHardwareIdValid(buildSerial)) {
                    // use the serial to generate the hardware id
                    uuid = UUID.nameUUIDFromBytes(
                        buildSerial.toByteArray(charset("utf8"))
                    )
                }
            } catch (e: SecurityException) {
            } catch (e: UnsupportedEncodingException) {
            }

        }

        // no luck again :(((
        if (uuid == null) {
            // generate a random universal ID (UUID)
            uuid = UUID.randomUUID()
            if (!isHardwareIdValid(uuid.toString())) {
                // if the ID assigned randomly looks vulnerable to collisions, we iterate this method
                return getHardwareId(context)
            }
        }

        Log.d(TAG, "Hardware id is: $uuid")
        // uuid is non-null here because the last branch always assigns it.
        return uuid.toString()
    }

    /**
     * Method which will check if the received hardware id is blacklisted and also for any known collisions
     *
     * @param generatedHardwareId has to be unique
     * @return true if the id is acceptable, false if we need a new one
     */
    private fun isHardwareIdValid(generatedHardwareId: String): Boolean {
        val pattern = Pattern.compile("(^[1-9a-zA-Z]{0})[0]{40}(^[1-9a-zA-Z]{0})")
        val matcher = pattern.matcher(generatedHardwareId)

        if (matcher.find()) {
            Log.d(TAG, "match for the regex evaluating 40 char 0'ed id")
            return false
        }

        // The comparison is exact and case-sensitive, against the raw value before any hashing.
        for (blacklistedId in BLACKLISTED_HW_IDS) {
            if (generatedHardwareId == blacklistedId) {
                Log.d(TAG, "Generated id is in the blacklist")
                return false
            }
        }
        return true
    }

    // blacklisted hw ids, otherwise known problematic hw ids, unsure what we should do with those.
    private val BLACKLISTED_HW_IDS = arrayOf(
        INVALID_ANDROID_ID,
        INVALID_ID,
        "0000ac0cc999d344ee4b2cb53ca074f04fe03a67",
        "0004476027466faa6887043463ede1e57e080358",
        "000492de179b4d3105157f20ddc5cefb5cdd8859",
        "00059561a2ca63a0f2abc462a9c250c29774bf86",
        "0005bb56d630ab693d8261b811b34bd82f0e7dc0",
        "0008cff2c8d6c9dcd292ae48e6e795c96420f773",
        "0009e1b9104efe48c4f577ec0991f536649f7ede",
        "000ac9a7d88d470bbc0850b87eedb883a715c49d",
        "000c4f62d6a6e5c7c1844cb22f2ae76c1b0b1c25",
        "000f07588a31cc9f56568d8b271dd50dcad208f6",
        "4a69d81b30af6b4882af6c27db4c3d20a342c1d5"
    )

    /**
     * clears the RPC hardware id from the shared preferences
     *
     * @param context
     */
    @JvmStatic
    fun clearRpcHardwareId(context: Context) {
        // Same key that getId reads as the old id. Once it is removed, getId returns the new id
        // and stops scheduling the worker.
        SharedPreferencesUtilities.remove(context, "pref_hardware_id")
        Log.d(
            TAG, "Cleared old hardware id"
        )
    }

    /**
     * These are const, so they are inlined and can be used in BLACKLISTED_HW_IDS even though they
     * are declared after it.
     */
    private const val INVALID_ID = "0000000000000000"
    private const val INVALID_ANDROID_ID = "9774d56d682e549c"

    enum class ID_TYPE {
        BRARILIA, TRACKING
    }
}
