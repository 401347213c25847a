package com.brarilia.vpn.core.tracking

import timber.log.Timber

/**
 * The app's analytics events. Each event is logged and kept, newest last, with its properties, so
 * the session's events can be read back; the super-properties (such as the time spent in the
 * onboarding) are kept beside them.
 */
object EventTracker {

    private const val MAX_EVENTS = 200

    data class Event(val name: String, val properties: Map<String, Any?> = emptyMap())

    private val events = mutableListOf<Event>()
    private val superProperties = mutableMapOf<String, Any?>()

    /** The events tracked in this process, oldest first. */
    val trackedEvents: List<Event>
        get() = synchronized(events) { events.toList() }

    fun getSuperProperty(name: String): Any? = synchronized(events) { superProperties[name] }

    private fun record(event: Event) {
        Timber.d("track %s %s", event.name, event.properties)
        synchronized(events) {
            events.add(event)
            if (events.size > MAX_EVENTS) events.removeAt(0)
        }
    }

    fun track(name: String) = record(Event(name))

    fun trackEvent(name: String) = record(Event(name))

    fun trackEvent(name: String, value: Boolean) = record(Event(name, mapOf("value" to value)))

    fun log(name: String) = record(Event(name))

    fun trackScreen(screenName: String) = record(Event("Screen", mapOf("name" to screenName)))

    fun onButtonClicked(label: String?, value: String) = record(Event("Button Clicked", mapOf("label" to label, "value" to value)))

    fun trackUpgradeResult(success: Boolean) = record(Event("Upgrade Result", mapOf("success" to success)))

    fun trackPermissions(hasLicense: Boolean, active: Boolean, notificationsEnabled: Boolean) =
            record(Event("Permissions", mapOf("license" to hasLicense, "active" to active, "notifications" to notificationsEnabled)))

    /** Stores the seconds spent in the onboarding as a super-property and tracks it. */
    fun updateFtuTime(seconds: Long) {
        synchronized(events) { superProperties[FTU_TIME] = seconds }
        record(Event("Ftu Completed", mapOf(FTU_TIME to seconds)))
    }

    const val FTU_TIME = "FTU Time"
}
