/*
 * Shares a link post to Facebook and reports a successful share as a network offer. onCreate reads
 * the URL, title, description and image from the intent, registers the share callbacks and opens
 * the feed share dialog at once. The button handler opens the dialog again. The SDK's results come
 * back through onActivityResult to the callback manager, which calls the share callback. On
 * success the offer is either completed locally or sent as a socket request, depending on the
 * billing type.
 */
package com.fenvidex.businesscardreader;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

public class FacebookActivity extends NetworkBaseActivity {
    private static final String TAG = "FacebookActivity";

    /**
     * Intent extra keys; only the URL is required.
     */
    public static final String POST_URL = "post_url";
    public static final String POST_IMG_URL = "post_img";
    public static final String POST_DESCR = "post_descr";
    public static final String POST_TITLE = "post_title";

    ShareDialog shareDialog;
    FacebookCallback facebookCallback;
    String url = "";
    String urlImg = "";
    String title = "";
    String descr = "";
    CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate ");
        // The SDK is initialized and the callback manager created before any dialog is built,
        // because the share dialog registers its callback with this manager.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        setContentView(R.layout.activity_fb);
        Typeface font = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");

        ((TextView) this.findViewById(R.id.iconFb)).setTypeface(font);


        try {
            // Get data from Intent
            url = (String) getIntent().getStringExtra(POST_URL);

            // Without a URL there is nothing to share, so the activity closes before any dialog is
            // set up.
            if( url == null){
                // null Url - nothing to share
                Log.e(TAG, "Post Url - cannot be null");
                finish();
                return;
            }
            urlImg = (String) getIntent().getStringExtra(POST_IMG_URL);
            title  = (String) getIntent().getStringExtra(POST_TITLE);

            TextView tv = (TextView)findViewById(R.id.tvPostTitle);
            tv.setText(title);

            descr  = (String) getIntent().getStringExtra(POST_DESCR);

        } catch (Exception e) {
            Log.e(TAG, "onCreate data from intent E " + e.getMessage());
            finish();
            return;
        }

        shareDialog = new ShareDialog(this);
        // Cancel and error both close the screen. Success records the share and then either
        // finishes or sends a purchase request.
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {

            @Override
            public void onSuccess(Sharer.Result result) {
                String id = result.getPostId();
                String s = result.toString();
                Log.d(TAG, "ShareDialog onSuccess " + id);
                Toast.makeText(FacebookActivity.this, R.string.fasebook_posted, Toast.LENGTH_SHORT).show();
                // The stored offer count is used both as the analytics value and as the total in
                // the socket request.
                int addCount = Crm.getIntPrefsByKey(FacebookActivity.this, "pref_nw_offer_cnt");
                Utils.sendStatistic(mTracker, "Social Networks", "Facebook Posted", null, addCount);

                Crm.savePrefsByKey(FacebookActivity.this, "pref_nw_offer_tp_", "F");

                GlobalVariables.text = id + s;

                // Billing type "0" completes the offer locally and closes the screen; any other
                // type reports it through a socket request and keeps the screen open.
                if("0".equalsIgnoreCase(CrmData.getBillingType())){
                    Utils.networkOfferDone(FacebookActivity.this, "F", id);
                    FacebookActivity.this.finish();
                } else {
                    String codeOffer = Crm.getPrefsByKey(FacebookActivity.this, "pref_nw_offer_c");
                    Log.d(TAG, String.format("putPurchaseToSocket; count - " + addCount));

                    // The order id is the lower-cased account name, "_F", and the stored offer
                    // code, so account "ann" and code "7" give "ann_F7".
                    String extId    = String.format("%s_F%s",
                            googleHelper.getEmailAccount().toLowerCase(),
                            codeOffer);//user, number who shared
                    String descript = String.format("Share networks FB");

                    // The request body is one key=value pair per line, each ending in a newline.
                    String param = String.format("email=%s\npool=%s\ntotal=%d\n" +
                                    "crm=%s\ndescr=%s\norder=%s\nbilling=%s\nkey=%s\n",
                            googleHelper.getEmailAccount().toLowerCase(),
                            AmazonUtil.getIdentityId(FacebookActivity.this),
                            addCount,
                            Crm.getTypeCrmFromSet(FacebookActivity.this),
                            descript,
                            extId,
                            CrmData.getBillingType(),
                            "universal_key"
                    );

                    if (Utils.isSocketRequestAccess(FacebookActivity.this))
                        FacebookActivity.this.startSocketRequest("pup", param);
                }



            }

            @Override
            public void onCancel() {
                Log.d(TAG, "ShareDialog onCancel ");
                FacebookActivity.this.finish();
            }

            @Override
            public void onError(FacebookException e) {
                Log.e(TAG, "ShareDialog onError E: " + e.getMessage());
                FacebookActivity.this.finish();
            }
        });

// for using login callback and manager

        facebookCallback = new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                Log.d(TAG, "Login onSuccess " + result);
                sharePost();
            }
            @Override
            public void onCancel() {
                Log.d(TAG, "Login onCancel ");
                FacebookActivity.this.finish();
            }

            @Override
            public void onError(FacebookException error) {
                Log.e(TAG, "Login onError E: " + error.getMessage());
                FacebookActivity.this.finish();
            }
        };

        sharePost();
    }
    public void shareFBClick(View v) {
        Log.d(TAG, "shareFBClick ");
        sharePost();
    }
    /**
     * Does nothing when the share dialog cannot show link content; an empty image URL is passed as
     * null, so the post has no image.
     */
    private void sharePost() {
        Log.d(TAG, "sharePost");
        if(ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentTitle(title)
                    .setContentDescription(descr)
                    .setContentUrl(Uri.parse(url))
                    .setImageUrl(TextUtils.isEmpty(urlImg)?null:Uri.parse(urlImg))
                    .build();

            shareDialog.show(linkContent, ShareDialog.Mode.FEED);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, String.format("onActivityResult resultCode - %d  requestCode -%d ", resultCode, requestCode));
        super.onActivityResult(requestCode, resultCode, data);
        // The callback manager must get every activity result, or none of the share or login
        // callbacks run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
