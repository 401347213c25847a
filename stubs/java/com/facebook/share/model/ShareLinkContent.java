// Stand-in for the Facebook SDK (com.facebook:facebook-share): see com.facebook.share.ShareApi.
package com.facebook.share.model;

import android.net.Uri;

/** A link with a quote, to post. */
public final class ShareLinkContent {

    /**
     * Holds only the quote and URL, while the SDK's content also carries people, place, page, ref
     * and hashtag.
     */
    private final String quote;
    private final Uri contentUrl;

    private ShareLinkContent(Builder builder) {
        quote = builder.quote;
        contentUrl = builder.contentUrl;
    }

    public String getQuote() {
        return quote;
    }

    public Uri getContentUrl() {
        return contentUrl;
    }

    public static final class Builder {
        private String quote;
        private Uri contentUrl;

        public Builder setQuote(String quote) {
            this.quote = quote;
            return this;
        }

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
