package com.brarilia.common.ui.dialogs;

import android.content.Context;
import android.content.Intent;

/**
 * Social networks a text can be shared to, each through its own app.
 */
public enum SocialShare {
    FACEBOOK("com.facebook.katana"),
    TWITTER("com.twitter.android"),
    GOOGLE_PLUS("com.google.android.apps.plus");

    private final String mPackageName;

    SocialShare(String packageName) {
        mPackageName = packageName;
    }

    public String getPackageName() {
        return mPackageName;
    }

    /**
     * Sends the text to the network's app; without that app installed, the user picks one.
     */
    public void share(Context context, String text) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        send.setPackage(mPackageName);
        Intent intent = send;
        if (send.resolveActivity(context.getPackageManager()) == null) {
            send.setPackage(null);
            intent = Intent.createChooser(send, null);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
