/*
 * Handles broadcasts from the Selligent SDK, choosing behavior by the intent's action string. Only
 * a button click reaches other code: the clicked button's label and a value parsed from the
 * button's value go to EventTracker. Other actions are only logged or read locally, and unknown
 * actions are ignored.
 */
package com.brarilia.vpn.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.brarilia.vpn.core.tracking.EventTracker

import com.selligent.sdk.SMInAppMessage
import com.selligent.sdk.SMNotificationButton

import timber.log.Timber

class SelligentEventReceiver : BroadcastReceiver() {
	override fun onReceive(context: Context, intent: Intent) {
		when (intent.action) {
			"SMEventWillDisplayNotification" -> {
				Timber.d("Will display notification")
			}
			"SMEventButtonClicked" -> {
				intent.getSerializableExtra("SMDataButton").let {

					// Get the clicked button information
					val button = it as SMNotificationButton
					// Stays empty when the button has no value or the value has no "=", so
					// EventTracker then receives an empty string.
					var valueFromButton = ""
					Timber.d("The button ${button.label} was clicked, ${button.action}, ${button.data}, ${button.type}, ${button.value}")
					if (button.value != null) {
						if (button.value!!.contains("=")) {
							// Keeps the text between the first and second "=": "promo=ABC" gives
							// "ABC", and "a=b=c" gives "b".
							valueFromButton = button.value!!.split("=")[1]
						}
					}
					EventTracker.onButtonClicked(button.label, valueFromButton)
				}
			}
			"SMReceivedInAppContent" -> {
				val dataInAppContents = intent.getSerializableExtra("SMDataInAppContents") as HashMap<*, *>
				var event = ""
				for ((category, contents) in dataInAppContents.entries) {
					event += String.format("\n%s : %d", category, contents)
				}
			}
			"SMReceivedInAppMessage" -> {
				// Note that multiple in-app messages can be received at the same time.
				val inAppMessages = intent.getSerializableExtra("SMDataInAppMessages") as Array<SMInAppMessage>

				Timber.d("Message is $inAppMessages")
			}
			else -> {
			}
		}
	}
}
