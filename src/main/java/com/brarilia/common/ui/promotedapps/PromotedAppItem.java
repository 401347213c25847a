/*
 * An immutable value for one row of the promoted-apps list, holding texts already resolved to
 * strings and the icon as a drawable resource id.
 */
package com.brarilia.common.ui.promotedapps;

/**
 * One app in the promoted-apps list.
 */
public class PromotedAppItem {

    private final String mPackageName;
    private final String mTitle;
    private final String mDescription;
    /**
     * A drawable resource id, not a loaded image.
     */
    private final int mIconResId;

    public PromotedAppItem(String packageName, String title, String description, int iconResId) {
        mPackageName = packageName;
        mTitle = title;
        mDescription = description;
        mIconResId = iconResId;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public int getIconResId() {
        return mIconResId;
    }
}
