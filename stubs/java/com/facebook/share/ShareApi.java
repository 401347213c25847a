// Stand-in for the Facebook SDK (com.facebook:facebook-share): no Facebook server is reachable
// here. ShareApi posts a link for the signed-in user: with a current access token that holds
// the content's URL the post is kept in POSTS and the callback gets its id on the main thread;
// without a token or URL the callback gets an error.
package com.facebook.share;

import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.ShareLinkContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ShareApi {

    /** The links posted so far, newest last. */
    public static final List<ShareLinkContent> POSTS = Collections.synchronizedList(new ArrayList<>());

    public static void share(final ShareLinkContent content, final FacebookCallback<Sharer.Result> callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AccessToken token = AccessToken.getCurrentAccessToken();
            if (token == null || content.getContentUrl() == null) {
                callback.onError(new FacebookException(token == null ? "not logged in" : "no link to share"));
                return;
            }
            POSTS.add(content);
            callback.onSuccess(new Sharer.Result(token.getUserId() + "_" + POSTS.size()));
        });
    }

    private ShareApi() {
    }
}
