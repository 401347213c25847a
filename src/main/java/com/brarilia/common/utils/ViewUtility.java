package com.brarilia.common.utils;

/**
 * Names shared by screens that scroll to a view on request.
 */
public class ViewUtility {

    /**
     * Intent extra holding the id of the view a screen scrolls to when it opens.
     */
    public static final String GO_TO_VIEW_INTENT_EXTRA = "go_to_view_intent_extra";
}
