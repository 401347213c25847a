package com.brarilia.common.licensing.events

/**
 * Posted when a licence check starts.
 */
class CheckLicensingStartedEvent
