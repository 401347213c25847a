/*
 * Kinds of event the SDK records. Java serialization stores enum constants by name, so renaming a
 * constant breaks reading stored events while reordering them does not.
 */
package com.selligent.sdk;

public enum SMEventActionEnum {
    SetInfo,
    PushReceived,
    PushOpened,
    ClickButton,
    ChangeLocation,
    UserCustomEvent,
    UserRegistration,
    UserUnregistration,
    UserLogin,
    UserLogout,
    ClickButtonCancel,
    InAppOptOut,
    MediaEvent,
    RegionOnEnter,
    RegionOnLeave,
    RegionIntersectionEnter,
    RegionIntersectionExit,
    TriggerExecutionRequest
}
