package com.selligent.sdk;

/** Stand-in for the marketing SDK's in-app content: how it is displayed. */
public class SMInAppContent {
    public enum DisplayMode { list, single }
}
