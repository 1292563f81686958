// Stand-in for com.facebook.share.widget.ShareDialog (Facebook Android SDK, served only as an
// AAR). No network and no UI: show() keeps the content (getSharedContent) and the user closes the
// dialog without posting, so the share ends cancelled, unless a test called
// setShareCompletedForTest(postId): the next share then ends posted with that id. The result goes,
// on the main looper, through the CallbackManager to the callback registered here, the way the
// app's onActivityResult hands results on.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareDialog {
    /** Request code under which this stand-in reports its shares to the CallbackManager. */
    private static final int SHARE_RESULT = 4101;
    /** Extra of the result intent that carries the post id. */
    private static final String POST_ID = "stand-in.post_id";

    private static final List<ShareContent> sShared = new ArrayList<>();
    /** Post id of the next share, set by a test; null: the next share is cancelled. */
    private static String sNextPostId;

    /** The one mode the app shows the dialog in. */
    public enum Mode {
        /**
         * Only FEED; the SDK also has AUTOMATIC, NATIVE and WEB.
         */
        FEED
    }

    private CallbackManager mCallbackManager;

    /**
     * The activity is ignored here; the SDK's dialog opens its UI from it.
     */
    public ShareDialog(Activity activity) {
    }

    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return ShareLinkContent.class.isAssignableFrom(contentType);
    }

    /** Makes the next share end posted, with this post id (stand-in only, for tests). */
    public static synchronized void setShareCompletedForTest(String postId) {
        sNextPostId = postId;
    }

    /** Content shown so far (stand-in only, for tests). */
    public static List<ShareContent> getSharedContent() {
        synchronized (ShareDialog.class) {
            return Collections.unmodifiableList(new ArrayList<>(sShared));
        }
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        mCallbackManager = callbackManager;
        ((CallbackManager.CallbackManagerImpl) callbackManager).registerCallback(SHARE_RESULT,
                new CallbackManager.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        if (resultCode == Activity.RESULT_OK) {
                            callback.onSuccess(new Sharer.Result(data.getStringExtra(POST_ID)));
                        } else {
                            callback.onCancel();
                        }
                        return true;
                    }
                });
    }

    /**
     * mode is ignored; the SDK picks the dialog shown by it.
     */
    public void show(ShareContent content, Mode mode) {
        final String postId;
        synchronized (ShareDialog.class) {
            sShared.add(content);
            postId = sNextPostId;
            sNextPostId = null;
        }
        final CallbackManager callbackManager = mCallbackManager;
        if (callbackManager == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (postId != null) {
                    callbackManager.onActivityResult(SHARE_RESULT, Activity.RESULT_OK, new Intent().putExtra(POST_ID, postId));
                } else {
                    callbackManager.onActivityResult(SHARE_RESULT, Activity.RESULT_CANCELED, null);
                }
            }
        });
    }
}
