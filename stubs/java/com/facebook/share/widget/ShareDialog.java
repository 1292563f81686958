// Stand-in for com.facebook.share.widget.ShareDialog (Facebook Android SDK, served only as an
// AAR). No network and no UI: show() records the content and reports the share as completed by
// the user: an OK result with a new post id is delivered, on the main looper, through the
// CallbackManager to the registered callback (where the real dialog's activity result goes).
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareDialog {
    /** Request code of share results: the SDK's default callback offset 0xface plus the Share offset 1. */
    private static final int SHARE_REQUEST_CODE = 0xface + 1;
    private static final String EXTRA_POST_ID = "com.facebook.platform.extra.POST_ID";

    private static final List<ShareContent> sShared = new ArrayList<>();

    public enum Mode {
        AUTOMATIC,
        NATIVE,
        WEB,
        FEED
    }

    private final Activity mActivity;
    private CallbackManager mCallbackManager;

    public ShareDialog(Activity activity) {
        mActivity = activity;
    }

    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return ShareLinkContent.class.isAssignableFrom(contentType);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        mCallbackManager = callbackManager;
        ((CallbackManager.CallbackManagerImpl) callbackManager).registerCallback(SHARE_REQUEST_CODE,
                new CallbackManager.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        if (resultCode == Activity.RESULT_OK && data != null) {
                            callback.onSuccess(new Sharer.Result(data.getStringExtra(EXTRA_POST_ID)));
                        } else if (resultCode == Activity.RESULT_CANCELED) {
                            callback.onCancel();
                        } else {
                            callback.onError(new FacebookException("Share failed"));
                        }
                        return true;
                    }
                });
    }

    public void show(ShareContent content, Mode mode) {
        final String postId;
        synchronized (sShared) {
            sShared.add(content);
            postId = Integer.toString(sShared.size());
        }
        final CallbackManager callbackManager = mCallbackManager;
        if (callbackManager == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callbackManager.onActivityResult(SHARE_REQUEST_CODE, Activity.RESULT_OK,
                        new Intent().putExtra(EXTRA_POST_ID, postId));
            }
        });
    }

    /** Content shared so far (stand-in only, for tests). */
    public static List<ShareContent> getSharedContent() {
        synchronized (sShared) {
            return Collections.unmodifiableList(new ArrayList<>(sShared));
        }
    }
}
