package com.brarilia.common.events;

/**
 * Posted once the backend has taken the device's new id.
 */
public class ServerUIDUpdatedEvent {
}
