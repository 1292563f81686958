// Stand-in for com.facebook.share.Sharer (Facebook Android SDK, served only as an AAR): the result
// type of a completed share.
package com.facebook.share;

public interface Sharer {

    final class Result {
        private final String mPostId;

        public Result(String postId) {
            mPostId = postId;
        }

        public String getPostId() {
            return mPostId;
        }

        @Override
        public String toString() {
            return "Result{postId=" + mPostId + "}";
        }
    }
}
