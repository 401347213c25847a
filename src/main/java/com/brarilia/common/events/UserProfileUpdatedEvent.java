package com.brarilia.common.events;

/**
 * Posted once the stored user profile has changed (e.g. its picture arrived).
 */
public class UserProfileUpdatedEvent {
}
