/*
 * Builds a user profile from a JSON response and renders a placeholder avatar from it. The
 * constructor parses data.id and data.attributes into public string fields and maps the literal
 * text "null" to empty strings. picture() draws the initials chosen by generatePictureText onto a
 * 196-pixel square, keeps the PNG bytes in userPicture and returns them.
 */
package com.brarilia.oauth2.model

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.text.TextUtils

import androidx.core.content.res.ResourcesCompat

import com.brarilia.common.GSONModel
import com.brarilia.common.R

import java.io.ByteArrayOutputStream

import kotlin.math.min

import org.json.JSONObject

class UserProfile(json: String) : GSONModel {

    var id: String = ""
    var firstName: String = ""
    var lastName: String = ""
    var email: String = ""
    var gdprConsentDate: String = ""
    var gdprConfirmDate: String = ""
    var optin: String = ""
    private lateinit var userPicture: ByteArray

    init {
        parseJson(json)
    }

    private fun parseJson(json: String) {
        // With empty JSON every field keeps its empty default; any other text must contain data
        // and data.attributes, or JSONObject throws JSONException out of the constructor.
        if (json.isEmpty()) return

        val profileData = JSONObject(json).getJSONObject("data")
        val profileAttributes = profileData.getJSONObject("attributes")

        // The id comes from the data object itself, not from attributes.
        id = profileData.getString("id")

        if (profileAttributes.has("gdpr_consent")) {
            // A literal "null" gdpr consent value is saved as an empty string
            gdprConsentDate = profileAttributes.getString("gdpr_consent").takeIf { it != "null" }.orEmpty()
        }
        if (profileAttributes.has("gdpr_confirm")) {
            // A literal "null" gdpr confirm value is saved as an empty string
            gdprConfirmDate = profileAttributes.getString("gdpr_confirm").takeIf { it != "null" }.orEmpty()
        }
        if (profileAttributes.has("optin")) {
            // A literal "null" optin value is saved as an empty string
            optin = profileAttributes.getString("optin").takeIf { it != "null" }.orEmpty()
        }

        // Literal "null" name and last name values are saved as empty strings
        val userFirstName = profileAttributes.getString("first_name")
        // first_name, last_name and email are read without has(), so a missing one throws
        // JSONException; email gets no "null" mapping.
        firstName = if (userFirstName != "null") userFirstName else ""

        val userLastName = profileAttributes.getString("last_name")
        lastName = if (userLastName != "null") userLastName else ""

        email = profileAttributes.getString("email")
    }

    /**
     * Renders a new picture on every call rather than reusing a stored one.
     */
    fun picture(context: Context, fontRes: Int? = null): ByteArray {
        val picture = generateGenericPicture(context, fontRes)
        userPicture = picture
        return picture
    }

    private fun generateGenericPicture(context: Context, fontRes: Int? = null): ByteArray {
        val text = generatePictureText(firstName, lastName, email)
        // RGB_565 has no alpha channel; the 98 below is the centre of this 196-pixel square.
        val result = Bitmap.createBitmap(196, 196, Bitmap.Config.RGB_565)
        val canvas = Canvas(result)
        canvas.drawColor(context.resources.getColor(R.color.profile_pic_color))
        val textPaint = Paint()
        textPaint.isAntiAlias = true
        textPaint.color = Color.WHITE
        textPaint.textSize = 96.0f

        // Without fontRes the paint keeps the default typeface.
        fontRes?.let {
            textPaint.typeface = Typeface.create(ResourcesCompat.getFont(context, it), Typeface.BOLD)
        }

        val rect = Rect()
        textPaint.getTextBounds(text, 0, text.length, rect)
        // Centres the text bounds on (98, 98): bounds left 4, right 100, top -70, bottom 0 give
        // centerX 52 and centerY -35, so drawing starts at x 46 with the baseline at y 133.
        canvas.drawText(text, 98 - rect.exactCenterX(), 98 - rect.exactCenterY(), textPaint)
        val out = ByteArrayOutputStream()
        // PNG is lossless, so the quality value 100 has no effect.
        result.compress(Bitmap.CompressFormat.PNG, 100, out)
        val data = out.toByteArray()
        out.close()

        return data
    }

    internal fun generatePictureText(firstName: String, lastName: String, email: String): String {
        val text: String = when {
            !TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName) -> {
                firstName.substring(0, min(2, firstName.length))
            }
            TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName) -> {
                lastName.substring(0, min(2, lastName.length))
            }
            !TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName) -> {
                firstName.substring(0, 1) + lastName.substring(0, 1)
            }
            !TextUtils.isEmpty(email) -> {
                if (email.contains("@")) {
                    email.substring(0, min(2, email.indexOf('@')))
                } else {
                    email.substring(0, min(2, email.length))
                }
            }
            else -> ""
        }

        // Upper-casing uses the device locale, so in a Turkish locale "i" becomes a dotted capital
        // İ.
        return text.uppercase(java.util.Locale.getDefault())
    }
}
