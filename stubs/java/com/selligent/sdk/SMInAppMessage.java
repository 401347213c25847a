package com.selligent.sdk;

import java.io.Serializable;

/** Stand-in for the marketing SDK's in-app message, handed to the app in the "SMDataInAppMessages" extra. */
public class SMInAppMessage implements Serializable {
}
