package com.selligent.sdk;

/** Stand-in for the marketing SDK's message base: the message kinds the event classes record. */
public class BaseMessage {
    public enum LogicalType { push, inAppMessage, inAppContent }
}
