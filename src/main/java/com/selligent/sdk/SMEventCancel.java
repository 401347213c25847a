/*
 * Button click for the cancel button, with the label fixed to Cancel. It adds no fields and uses
 * the button-click stream layout unchanged.
 */
package com.selligent.sdk;

import java.util.Hashtable;

public class SMEventCancel extends SMEventButtonClick {
    public static final long serialVersionUID = 1L;

    public SMEventCancel(){
    }

    public SMEventCancel(String id, String pushId, BaseMessage.LogicalType type, Hashtable<String, String> data, Hashtable<String, String> btnData) {
        super(id, "Cancel", pushId, type, data, btnData);

        // This overrides the ClickButton action that the parent constructor set.
        Action = SMEventActionEnum.ClickButtonCancel;
    }

}
