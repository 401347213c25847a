/*
 * Marks a message as received by setting Action to PushReceived; storing and comparing work
 * exactly as in SMEventAction.
 */
package com.selligent.sdk;

import java.util.Hashtable;

public class SMEventPushReceived extends SMEventAction {
    public static final long serialVersionUID = 1L;
    public SMEventPushReceived(){
    }

    public SMEventPushReceived(String pushId, BaseMessage.LogicalType type, Hashtable<String, String> data) {
        super(pushId, type, data);

        Action = SMEventActionEnum.PushReceived;
    }
}
