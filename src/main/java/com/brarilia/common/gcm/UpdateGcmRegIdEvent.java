package com.brarilia.common.gcm;

/**
 * Posted after a new GCM token was stored and sent to the server.
 */
public class UpdateGcmRegIdEvent {
}
