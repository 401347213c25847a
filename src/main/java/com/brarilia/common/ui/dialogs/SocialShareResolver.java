package com.brarilia.common.ui.dialogs;

/**
 * Gives the text to share on each social network.
 */
public interface SocialShareResolver {

    String getShareText(SocialShare socialShare);
}
