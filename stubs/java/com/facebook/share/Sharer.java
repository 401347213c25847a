// Stand-in for the Facebook SDK (com.facebook:facebook-share): see ShareApi.
package com.facebook.share;

/** Sharing results. */
public interface Sharer {

    class Result {
        private final String postId;

        public Result(String postId) {
            this.postId = postId;
        }

        public String getPostId() {
            return postId;
        }
    }
}
