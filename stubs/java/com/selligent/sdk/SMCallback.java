package com.selligent.sdk;

/** Stand-in for the marketing SDK's event callback type. */
public interface SMCallback {
}
