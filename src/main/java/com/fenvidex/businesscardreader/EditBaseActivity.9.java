package com.fenvidex.businesscardreader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("SameParameterValue")
public class EditBaseActivity extends BaseActivity {
    private boolean isAmazonTransferFileProtect;
    public amazonTransferResult atr;
    private int amazonCountTransferFiles;
    private int maxItemsAvialable;
    private boolean bHideButtonAddImg;
    private boolean photoInProcess;

    ArrayList<ImgInfo> arrListImgLine;

    private Uri curPhotoUri;


    private String locationCountry;
    private String locationCity;
    private String locationRegion;
    private long locationLastUpdateTime;
    private boolean bUpdatingLocation;
    float textSize;

    private boolean canAddImg() {
        boolean bRes = false;
        // Refuses once the list holds maxItemsAvialable entries; the upgrade dialog is shown only
        // when no photo is pending and CrmData is not in multi mode, so a second tap during a
        // capture stays silent.
        if ((arrListImgLine != null) && arrListImgLine.size() >= maxItemsAvialable) {
            if (!photoInProcess && !CrmData.isMultiMode()) {
                Utils.ShowInforamtionAndOffersBuyProAlterDlg(this, R.string.dlg_title_property_available_pro_vers, R.string
                        .dlg_msg_property_available_pro_vers);
            }
        } else {
            // Below the limit, adding is still refused while a camera capture is in progress, so
            // only one photo request is outstanding at a time.
            if (photoInProcess == false) {
                bRes = true;
            }
        }
        return bRes;
    }

    public void photoClick(View view){
        if(canAddImg()) {
            try {
                // getOutputMediaFile returns null when the pictures folder cannot be created;
                // Uri.fromFile then throws and the catch below abandons the click quietly.
                GlobalVariables.lastPhotoProVerFile = getOutputMediaFile();
                curPhotoUri = Uri.fromFile(GlobalVariables.lastPhotoProVerFile);
            } catch (Exception e) {
                return;
            }
            final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            try {
                Log.d("EditBaseActivity", "photoClick path " + curPhotoUri.getPath());
                intent.putExtra(MediaStore.EXTRA_OUTPUT, curPhotoUri);
                // Set before launching so canAddImg blocks repeated taps until the result comes
                // back.
                photoInProcess = true;
                startActivityForResult(intent, 112);
            } catch (Exception e) {
                Log.e("EditBaseActivity", "photoClick E " + e.getMessage());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    final Intent intent2 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The authority string must match the provider declared for this package, or
                    // getUriForFile throws.
                    curPhotoUri  = FileProvider.getUriForFile(this,"com.fenvidex.businesscardreader.salesforceiqcrm.provider", GlobalVariables.lastPhotoProVerFile);
                    Log.d("EditBaseActivity", "photoClick new path " + curPhotoUri.getPath());
                    intent2.putExtra(MediaStore.EXTRA_OUTPUT, curPhotoUri);
                    try {
                        photoInProcess = true;
                        startActivityForResult(intent2, 112);

                    } catch (Exception exx) {
                        Log.e("EditBaseActivity", "photoClick E^2 " + exx.getMessage());
                        // Cleared only when the retry also fails; if the first launch fails below
                        // N, photoInProcess stays true.
                        photoInProcess = false;
                    }
                }
            }
        }
    }

    /**
     * Passes on getOutputMediaFile's result, so a null file reaches Uri.fromFile when the folder
     * cannot be made.
     */
    private static Uri getOutputMediaFileUri() {
        return Uri.fromFile(getOutputMediaFile());
    }

    /**
     * Builds a unique path in the public Pictures/BCR folder without creating the file itself;
     * returns null if the folder is missing and mkdirs fails.
     */
    private static File getOutputMediaFile() {
        File mediaStorageDir =
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "BCR");
        File mediaFile;
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }
        // "hh" is the 12-hour clock, so a morning and an evening shot in the same millisecond map
        // to one name; the SSS millis keep names apart otherwise, e.g. 20240105031522123.jpg.
        // Locale.US keeps the digits ASCII.
        final SimpleDateFormat df = new SimpleDateFormat("yyyyMMddhhmmssSSS", Locale.US);
        final String fName = df.format(new Date());
        mediaFile = new File(mediaStorageDir.getPath() + File.separator + fName + ".jpg");
        Log.i("EditBaseActivity", "getOutputMediaFile - " + mediaFile.getAbsolutePath().toString(), 1);
        return mediaFile;
    }

    public void imgAddClick(View view) {
        if(canAddImg()) {
            final Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_PICK);
            // Request code 111 marks gallery picks; 112 marks camera captures.
            startActivityForResult(intent, 111);
        }
    }

    public void clickDestroyImg(View view) {
        Log.d("EditBaseActivity", "clickDestroyImg " );
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.S3_img_line_dlg_delete_title);
        alert.setMessage(R.string.S3_img_line_dlg_delete_msg);

        final View v = view;
        alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The delete control sits two levels inside the image's LinearLayout, whose tag
                // holds the ImgInfo position used as the key below.
                final View ll = getImgContainer(v);
                if(ll != null) {
                    // The tag must be an Integer; any other tag throws here inside the click
                    // handler.
                    final int imgNumb = (int)(ll.getTag());
                    if(deleteArrItem(imgNumb)) {
                        final LinearLayout lLContainer = (LinearLayout) findViewById(R.id.llContainerImg);
                        lLContainer.removeView(ll);
                    } else
                        Log.e("EditBaseActivity", "clickDestroyImg error delete item from Arr");
                } else
                    Log.e("EditBaseActivity", "clickDestroyImg ll = null");

                // Runs even when nothing was removed, so the add buttons always reflect the list's
                // current size.
                updateImgLine();
                dialog.dismiss();
            }
        });
        alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    public enum amazonTransferResult {
        UNKN,
        SUCC,
        FAIL
    }

    private void updateImgLine() {
        // The add buttons are hidden only at exactly the limit and only when bHideButtonAddImg is
        // set; otherwise they are shown again.
        if((arrListImgLine != null) && (arrListImgLine.size() == maxItemsAvialable) && bHideButtonAddImg) {
            final TextView textView = (TextView) findViewById(R.id.tvAddImg);
            textView.setVisibility(View.GONE);
            final TextView textView2 = (TextView) findViewById(R.id.tvPhoto);
            textView2.setVisibility(View.GONE);
        } else {
            final TextView textView = (TextView) findViewById(R.id.tvAddImg);
            textView.setVisibility(View.VISIBLE);
            final TextView textView2 = (TextView) findViewById(R.id.tvPhoto);
            textView2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Walks up exactly two parents and returns the grandparent only when it is a LinearLayout;
     * every other shape gives null.
     */
    private View getImgContainer(View v) {
        try {
            final ViewParent parent = v.getParent();
            if (parent == null) {
                Log.e("EditBaseActivity", "parent 1 = null");
            } else if (parent instanceof ViewGroup) {
                final ViewParent parent2 = ((ViewGroup) parent).getParent();
                if (parent2 == null)
                    Log.e("EditBaseActivity", "parent 2 = null");
                else if (parent2 instanceof LinearLayout) {
                    return (LinearLayout) parent2;
                } else
                    Log.e("EditBaseActivity", "parent 3 not LL");
            } else
                Log.e("EditBaseActivity", "parent 4 not ViewGroup");
        } catch (Exception e) {
            Log.e("EditBaseActivity", "E " + e.getMessage());
        }
        return null;
    }

    @SuppressWarnings("SameParameterValue")
    private boolean deleteArrItem(int id) {
        boolean resFind = false;
        for (int i = 0; i < arrListImgLine.size(); i++)
            if (arrListImgLine.get(i).position == id) {
                resFind = true;
                arrListImgLine.remove(i);
                break;
            }
        return resFind;
    }

    /**
     * Resolves the picked or captured URI to a file path before adding it; a null URI or an
     * unresolvable one is ignored.
     */
    private void processingImgFromActivityResult(Uri imageUri) {
        if (imageUri != null) {
            Log.d("EditBaseActivity", "processingImgFromActivityResult imageUri - " + imageUri, 1);
            final File f = uriImgToFile(imageUri);
            if (f != null) {
                Log.d("EditBaseActivity", "processingImgFromActivityResult new imageUri - " + Uri.fromFile(f), 1);
                addImg(f.getAbsolutePath());
            }
        }
    }

    public class ImgInfo {
        private int position;
        private String path;
        private String compressedPath;

        public int getPosition() {
            return position;
        }

        public String getPath() {
            return path;
        }

        public String getCompressedPath() {
            return compressedPath;
        }

        ImgInfo(int pos, String path, String compressedPath) {
            this.position = pos;
            this.path = path;
            this.compressedPath = compressedPath;
        }
    }

    private class UploadAmazonListener implements TransferListener {
        @Override
        public void onError(int id, Exception e) {
            Log.e("EditBaseActivity", "Error during upload: " + id + " " + e.getMessage());
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            Log.d("EditBaseActivity", "onProgressChanged upload (bytesCurrent): " + bytesCurrent + " (bytesTotal): " + bytesTotal, 5);
        }

        @Override
        public void onStateChanged(int id, TransferState newState) {
            Log.d("EditBaseActivity", String.format("onStateChanged upload: %s %s", newState, id == 0 ? "(our interrupt)" : ""), 1);

            // FAILED, CANCELED and WAITING_FOR_NETWORK all count as failure and end the transfer;
            // intermediate states leave atr unchanged.
            switch (newState) {
                case FAILED:
                case CANCELED:
                case WAITING_FOR_NETWORK:
                    atr = amazonTransferResult.FAIL;
                    setTransfering(false);
                    break;
                case COMPLETED:
                    atr = amazonTransferResult.SUCC;
                    setTransfering(false);
                    break;
                default:
                    break;
            }
        }
    }

    public File uriImgToFile(Uri imgUri) {
        Cursor cursor = null;
        Log.d("EditBaseActivity", "uriImgToFile;  " + imgUri, 9);
        if (imgUri == null) {
            return null;
        } else if (imgUri != null && "content".equals(imgUri.getScheme())) {
            try {
                cursor = getContentResolver().query(imgUri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
                // An empty cursor makes getString throw, which the catch turns into a null result.
                cursor.moveToFirst();
                final String filePath = cursor.getString(0);
                if (!TextUtils.isEmpty(filePath)) {
                    final File f = new File(filePath);
                    Log.d("EditBaseActivity", "filePath =  " + filePath, 1);
                    return f;
                }
            } catch (Exception e) {
                Log.e("EditBaseActivity", "uriImgToFile; E: " + e.getMessage());
            } finally {
                // The cursor is closed on every path, including the early return of the found
                // file.
                if (cursor != null)
                    cursor.close();
            }
        } else if (imgUri != null) {
            final File f = new File(imgUri.getPath());
            return f;
        }
        return null;
    }

    private void scrollImagesRight() {
        final HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollViewImgLine);

        // Brings the newest, right-most image into view after one is added.
        scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
    }

    public class ListViewAdapter extends BaseAdapter {
        private ArrayList<String> list;
        private LayoutInflater inflater;

        public ListViewAdapter(Context context, ArrayList<String> list) {
            inflater = LayoutInflater.from(context);
            this.list = list;
        }

        public int getCount() {
            return list.size();
        }

        /**
         * Items are not looked up through the adapter; getView reads the list directly.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.popup_window_list_item, null);
            }
            int gravity = Gravity.LEFT;
            final TextView tv = ((TextView) convertView.findViewById(R.id.text));
            // Each entry packs display text and a numeric code; getParsData pulls the text with
            // true and the code with false, and a code that fails to parse becomes 0.
            tv.setText(getParsData(list.get(position), true));
            final int code = Utils.strToInt(getParsData(list.get(position), false), 0);
            tv.setTextSize(textSize);
            final LinearLayout.LayoutParams mLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // Entries with code 5678 are centred, all others left-aligned.
            if (code == 5678) {
                mLayoutParam.gravity = Gravity.CENTER;
                gravity = Gravity.CENTER;
            } else
                mLayoutParam.gravity = Gravity.LEFT;
            tv.setGravity(gravity);
            tv.setLayoutParams(mLayoutParam);
            return convertView;
        }
    }

    class LocationTask extends AsyncTask<Void, Void, Void> {
        boolean bIgnore;
        JSONObject resultJSON = null;
        Context context;

        LocationTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (bUpdatingLocation)
                bIgnore = true;
            bUpdatingLocation = true;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                if (!bIgnore)
                    resultJSON = getLocationInfo();
            } catch (Exception e) {
                Log.e("EditBaseActivity", "getMyTasks; doInBackground E1 " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Cleared unconditionally, so an ignored task finishing first also releases the flag,
            // and it blanks the stored location even when it fetched nothing.
            bUpdatingLocation = false;
            locationCountry = "";
            locationCity = "";
            locationRegion = "";
            if (resultJSON != null) {
                locationLastUpdateTime = new Date().getTime();
                // optString yields the text "null" for JSON nulls; replace strips it, though it
                // would also strip that substring inside a real name.
                locationCountry = resultJSON.optString("country").replace("null", "");
                locationCity = resultJSON.optString("city").replace("null", "");
                locationRegion = resultJSON.optString("region").replace("null", "");
                // Two-letter values are treated as country codes and expanded to a country name.
                if (locationCountry.length() == 2)
                    locationCountry = Utils.getCountryByCode(locationCountry);
                // The address is refreshed only when a response was parsed.
                UpdateAddress();
            }
        }

        /**
         * Returns the first non-loopback address of the requested family, in interface enumeration
         * order, or "" when none is found or enumeration fails.
         */
        public String getIpAddress(boolean useIPv4) {
            try {
                final List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface intf : interfaces) {
                    final List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                    for (InetAddress addr : addrs) {
                        if (!addr.isLoopbackAddress()) {
                            String sAddr = addr.getHostAddress().toUpperCase();

                            boolean isIPv4 = (!addr.isLoopbackAddress()) && (addr instanceof Inet4Address);
                            if (useIPv4) {
                                if (isIPv4)
                                    return sAddr;
                            } else {
                                if (!isIPv4) {
                                    int delim = sAddr.indexOf('%'); // drop IPv6 zone index suffix
                                    return delim < 0 ? sAddr : sAddr.substring(0, delim);
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e("EditBaseActivity", "getIpAddress err = " + ex.getMessage());
            }
            return "";
        }

        private JSONObject getLocationInfo() {
            try {
                // The first local IPv4 address is sent to ipinfo.io; the lookup is skipped when no
                // such address exists.
                final String ipAddress = getIpAddress(true);
                if (!TextUtils.isEmpty(ipAddress)) {
                    final String url = "http://ipinfo.io/" + ipAddress + "/json";
                    Log.i("EditBaseActivity", "getMyTasks; teamLocationUrl: " + url, 9);
                    final RestClient client = new RestClient(url);
                    try {
                        client.execute(1);
                    } catch (Exception e) {
                        Log.e("EditBaseActivity", "getLocationInfo; E: " + e.getMessage() + "; code - " + client.getResponseCode());
                        return null;
                    }
                    final String response = client.getResponse();
                    final int responseCode = client.getResponseCode();

                    Log.d("EditBaseActivity", "executeMethod; Code - " + responseCode + "; response - " + response, 5);
                    // Any response body is parsed regardless of the status code; an empty body or
                    // invalid JSON yields null.
                    if (TextUtils.isEmpty(response))
                        return null;
                    try {
                        JSONObject jsonResponce = new JSONObject(response);
                        Log.d("EditBaseActivity", "executeMethod: " + jsonResponce.toString());
                        return jsonResponce;
                    } catch (JSONException e) {
                        Log.e("EditBaseActivity", "executeMethod; E2: " + e.getMessage());
                    }
                }
            } catch (Exception e) {
                Log.e("EditBaseActivity", "getMyTasks; E3: " + e.getMessage());
            }
            return null;
        }
    }




    private boolean promoAction() {
        try {
            final int count = Crm.getIntPrefsByKey(this, "pref_nw_offer_cnt");
            // A positive stored count of offer posts opens the share dialog and tells the caller
            // the dialog took over.
            if (count > 0) {
                shareNetworkPostDlg(count);
                return true;
            }
        } catch (Exception e) {
            Log.e("EditBaseActivity", "promoAction " + e.getMessage());
        }
        return false;
    }

    private void shareNetworkPostDlg(final int countPosts) {
        final View checkBoxView = View.inflate(EditBaseActivity.this, R.layout.chbox, null);
        final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.chBox);


        // When reminders are off the activity simply finishes without the dialog.
        if (Crm.getBoolPrefsByKey(this, "fb_offer_remind") == false) {
            finish();
        } else {
            // The box shows "don't remind" as the inverse of the stored fb_offer_remind flag, and
            // each toggle stores the inverse back.
            checkBox.setChecked(!Crm.getBoolPrefsByKey(this, "fb_offer_remind"));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Crm.savePrefsByKey(EditBaseActivity.this, "fb_offer_remind", !isChecked);
                }
            });
            checkBox.setText(R.string.title_dont_remind);

            final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.title_network_offer_post_dlg);
            String msg = String.format(getString(R.string.msg_network_offer_post_dlg), countPosts);
            // Not cancelable, so the activity is left only through Share or Cancel, both of which
            // finish it.
            dialog.setMessage(msg)
                    .setView(checkBoxView)
                    .setCancelable(false);

            dialog.setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    final Intent intent = new Intent(EditBaseActivity.this, SocNetworkOfferActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
            dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            });
            dialog.show();
        }
    }

    private void startSharePostFB(int countCredits, String elitePromoId) {
        final Intent intent = new Intent(EditBaseActivity.this, TwitterActivity.class);
        intent.putExtra("cred_cnt",countCredits);
        intent.putExtra("promo_id",elitePromoId);
        startActivity(intent);
        finish();
    }

    class DeleteFilesFromAmazom extends AsyncTask<Void, Void, Void> {

        Context context;

        DeleteFilesFromAmazom(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // When file protection is set, no uploads are deleted; otherwise indexes 0 to
            // amazonCountTransferFiles - 1 are each deleted in the background.
            if (!isAmazonTransferFileProtect)
                for (int i = 0; i < amazonCountTransferFiles; i++)
                    deleteFileOnAmazon(i);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }



}
