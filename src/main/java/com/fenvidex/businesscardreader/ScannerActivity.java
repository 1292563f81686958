/*
 * Takes a photo through the system camera app into a fixed file, decodes a QR code from it with
 * ZXing and returns the decoded text and format to the caller. onCreate resolves the file path and
 * starts the capture only on a fresh start; a recreated activity just waits for the capture
 * already running. onActivityResult decodes the file, deletes it and finishes with RESULT_OK or
 * RESULT_CANCELED. The photoFile field is the only state shared between starting the capture and
 * handling its result.
 */
package com.fenvidex.businesscardreader;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

/**
 * Takes a photo with the camera app and decodes the QR code in it. Result: RESULT_OK with the
 * String extras "content" (the decoded text) and "format" ("QR_CODE"); RESULT_CANCELED when the
 * photo was cancelled or holds no readable QR code.
 */
public class ScannerActivity extends ZeroActivity {
    private static final String LOG_TAG = "ScannerActivity";
    /**
     * Request code checked in onActivityResult; results for any other request code are ignored.
     */
    private static final int TAKE_QR_PICTURE = 1;
    // the photo is decoded at most this size (longer side, in pixels)
    private static final int MAX_DECODE_SIDE = 2048;

    /**
     * Set again in every onCreate, including after recreation, so onActivityResult can always find
     * the photo.
     */
    private File photoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);

        photoFile = getQrPhotoFile();
        // Only on first creation. After a recreation, for example while the camera app was in
        // front, the earlier capture is still pending and its result still reaches
        // onActivityResult.
        if (savedInstanceState == null)
            takePicture();
    }

    // Pictures/BCR on external storage, the folder of the card photos, which the FileProvider paths cover.
    private static File getQrPhotoFile() {
        File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/BCR");
        if (!dir.exists() && !dir.mkdirs())
            return null;
        return new File(dir, "qr.jpg");
    }

    private void takePicture() {
        try {
            // Removes an older photo first, so the decode can only read what the camera writes
            // this time.
            photoFile.delete();
            // The content Uri lets the camera app write into this app's file. The authority must
            // match the provider the app declares. Any failure here, including a null photoFile
            // making the delete above throw, ends in the catch below and cancels the scan.
            Uri uri = FileProvider.getUriForFile(this, "com.fenvidex.businesscardreader.salesforceiqcrm.provider", photoFile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // Lets the receiving camera app write to the Uri.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, TAKE_QR_PICTURE);
        } catch (Exception e) {
            Log.e(LOG_TAG, "takePicture E " + e.getMessage());
            // If the capture cannot be started, the caller gets RESULT_CANCELED straight away.
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != TAKE_QR_PICTURE)
            return;

        Result qr = null;
        // A cancelled capture skips decoding, so qr stays null and the caller gets RESULT_CANCELED
        // without the toast.
        if (resultCode == RESULT_OK) {
            qr = decodeQr(photoFile);
            if (qr == null)
                Toast.makeText(this, R.string.scanner_qr_not_found, Toast.LENGTH_LONG).show();
        }
        // The photo is deleted whether or not a code was found.
        photoFile.delete();

        if (qr != null) {
            Log.d(LOG_TAG, "QR code found", 3);
            Intent result = new Intent();
            result.putExtra("content", qr.getText());
            // With QRCodeReader this is always "QR_CODE".
            result.putExtra("format", qr.getBarcodeFormat().toString());
            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /** The QR code in the image file, or null when the file is unreadable or holds none. */
    private static Result decodeQr(File file) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Bounds-only pass: this reads the image size without allocating pixels.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
            int sample = 1;
            // The sample doubles until the longer side divided by it is at most 2048. For a
            // 4000x3000 photo: 4000/1 > 2048, 4000/2 = 2000, so sample = 2. Non-positive sizes
            // from an unreadable file leave sample at 1, and the decode below then returns null.
            while (Math.max(opts.outWidth, opts.outHeight) / sample > MAX_DECODE_SIDE)
                sample *= 2;
            // New Options so that inJustDecodeBounds is off for the real decode.
            opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
            if (bmp == null)
                return null;

            int w = bmp.getWidth();
            int h = bmp.getHeight();
            int[] pixels = new int[w * h];
            bmp.getPixels(pixels, 0, w, 0, 0, w, h);
            // The pixels are already copied into the int array, so the bitmap can be released
            // before the slower QR decode.
            bmp.recycle();

            // HybridBinarizer turns the luminance into black and white. TRY_HARDER makes the
            // reader spend more time looking for a code.
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            // When no code is found, decode throws; the catch turns that into null.
            return new QRCodeReader().decode(binaryBitmap, hints);
        } catch (Exception e) {
            Log.e(LOG_TAG, "decodeQr E " + e);
            return null;
        }
    }
}
