/*
 * Wraps shared Amazon clients behind static singletons that are built on first use. One Cognito
 * credentials provider is created first and then feeds the S3 client, the Cognito sync manager and
 * the transfer utility, so all of them sign requests with the same identity. addToken swaps a
 * Google sign-in token into that provider and records its expiry, which expirationToken and
 * isTokenChanged later report. The other helpers delete an S3 object, format byte counts, copy a
 * content URI into a private file, and fill a row map from a transfer's progress.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.DeleteObjectRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class AmazonUtil
{
	private static final String LOG_TAG = "AmazonUtil";
	private static final String PROVIDER = "accounts.google.com";
	/**
	 * Expiry, in epoch milliseconds, of the last token addToken accepted. It stays 0 until a token
	 * is accepted, so expirationToken reports false before then.
	 */
	private static long expirationTime = 0;
	private static boolean isTokenChanged = false;
	/**
	 * Read-and-clear: returns true once after a successful addToken, then false on every later
	 * call until another token is accepted.
	 */
	public static boolean isTokenChanged() {
		boolean rc = isTokenChanged;
		isTokenChanged = false;
		return rc;
	}

	private static CognitoCachingCredentialsProvider sCredProvider;
	/**
	 * Builds the provider only on the first call; later calls return the same object whatever
	 * context is passed. It is given the application context, so the static field holds no
	 * activity.
	 */
	private static CognitoCachingCredentialsProvider getCredProvider(Context context)
	{
		if (sCredProvider == null)
		{
			// The pattern has three groups: the text up to a colon followed by three word
			// characters, the middle, and the last three word characters. Group 2 and a mask
			// string go to the log helper.
			String patern = "(^.*:\\w{3})(.*)(\\w{3}$)";
			Log.d(LOG_TAG, "POOL_ID - " + Utils.hidePartStr(GlobalVariables.encryptPoolId, patern, 2 , "-XX-XX-XX-"), 1);
			sCredProvider = new CognitoCachingCredentialsProvider(context.getApplicationContext(), GlobalVariables.encryptPoolId, Constants.AMAZON_REGION);
			Log.i(LOG_TAG, "getCredProvider", 1);
		}
		return sCredProvider;
	}

	private static AmazonS3Client	sS3Client;
	/**
	 * Built once from the shared credentials provider; later calls ignore the context.
	 */
	public static AmazonS3Client getS3Client(Context context)
	{
		if (sS3Client == null)
		{
			sS3Client = new AmazonS3Client(getCredProvider(context.getApplicationContext()));
		}
		return sS3Client;
	}

	private static CognitoSyncManager sSyncManag;
	/**
	 * Same lazy pattern as getS3Client, tied to the shared provider and the configured region.
	 */
	public static CognitoSyncManager getSyncManag(Context context)
	{
		if (sSyncManag == null)
		{
			sSyncManag = new CognitoSyncManager(context.getApplicationContext(), Constants.AMAZON_REGION, getCredProvider(context.getApplicationContext()));
		}
		return sSyncManag;
	}

	/**
	 * Returns true when the provider is either created here or refreshed without an exception.
	 * When the provider does not exist yet, this call only creates it and does not call refresh.
	 */
	public static boolean refreshCognitoCachingCredentialsProvider(Context context)
	{
		boolean rc = true;
		try
		{
			if (sCredProvider == null) {
				Log.d(LOG_TAG, "refreshCognitoCachingCredentialsProvider sCredProvider == null");
				getCredProvider(context);
			}
			else {
				sCredProvider.refresh();
			}
		}
		catch (Exception e)
		{
			String msg = e.getMessage();
			Log.e(LOG_TAG, "refreshCognitoCachingCredentialsProvider E " + msg);
			rc = false;
		}
		return rc;
	}

    private static TransferUtility sTransferUtility;
    /**
     * Depends on getS3Client, so calling it also creates the credentials provider and the S3
     * client when they are missing.
     */
    public static TransferUtility getTransferUtility(Context context)
    {
        if (sTransferUtility == null)
        {
            sTransferUtility = new TransferUtility(getS3Client(context.getApplicationContext()), context.getApplicationContext());
        }

        return sTransferUtility;
    }

    /**
     * Returns an empty string when no provider exists and the context is null, or when the lookup
     * throws. A null context is fine once the provider exists.
     */
    public static String getIdentityId(Context context)
    {
        String identID = "";
        try{
            if (sCredProvider == null) {
                if (context == null) {
                    Log.e(LOG_TAG, "getIdentityId sCredProvider dont initial");
                    return identID;
                }
            	getCredProvider(context);
            }
            identID = sCredProvider.getIdentityId();
        }
        catch (Exception e){
            String msg = e.getMessage();
            Log.e(LOG_TAG, "getIdentityId E:" + msg);
        }
        return identID;
    }

	/**
	 * Accepts the token only if its expiry is later than the stored one and not earlier than now.
	 * For example, with a stored expiry of 1000 and now at 1500, an expiry of 1200 is refused and
	 * 2000 is taken. isTokenChanged is reset first, so a refused token leaves it false.
	 */
	public static boolean addToken(Context context, String xToken, long xExpTime)
	{
	    boolean rc = false;
        isTokenChanged = false;
        if (sCredProvider == null) {
            if (context == null) {
                Log.e(LOG_TAG, "addToken sCredProvider dont initial");
                return rc;
            }
            getCredProvider(context);
        }

        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yy.MM.dd HH:mm:ss.SSS", Locale.US);
        // The three timestamps are only for logging; a stored expiry of 0 prints as the epoch
        // start.
        String s = String.format("curr time: %s  token expir: %s  new token: %s", df.format(c.getTime()), df.format(expirationTime), df.format(xExpTime));
	    if (xExpTime > expirationTime && xExpTime >= c.getTimeInMillis())
	    {
	        expirationTime = xExpTime;
            Log.i(LOG_TAG, "addToken all condition good \n" + s);
        	// The provider is cleared and its login map replaced by the single Google entry, then
        	// refresh fetches credentials for that login.
        	Map<String, String> logins = sCredProvider.getLogins();
        	if (logins == null) {
            	logins = new HashMap<String, String>();
        	}
	        sCredProvider.clear();
	        logins.clear();
            logins.put(PROVIDER, xToken);
            sCredProvider.withLogins(logins);
            sCredProvider.refresh();
            s = sCredProvider.getIdentityId();
        	Log.i(LOG_TAG, "addToken IdentityId " + sCredProvider.getIdentityId());
            // Saves characters 10 to 17 of the identity id under "part_idpool", but only when the
            // id is longer than 20 characters. AudioRec appends that value to recording file
            // names.
            if (!TextUtils.isEmpty(s) && s.length() > 20) {
            	Crm.savePrefsByKey(context, "part_idpool", s.substring(10, 18));
            }
            isTokenChanged = true;
            rc = isTokenChanged;
        } else {
            Log.i(LOG_TAG, "addToken time incorect " + "\n" + s);
        }
        return rc;
    }

    /**
     * True while the stored expiry lies in the future. With no token accepted the expiry is 0, so
     * the result is false.
     */
    public static boolean expirationToken()
    {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.US);
        String s = String.format("curr time: %s  token expir: %s", df.format(c.getTime()), df.format(expirationTime));
        Log.d(LOG_TAG, "expirationToken " + "\n" + s, 1);
        return expirationTime > c.getTimeInMillis();
    }

	/**
	 * Builds the shared S3 client if needed, exactly as getS3Client does. Every exception is
	 * logged and swallowed, so the caller cannot tell whether the object was removed.
	 */
	public static void deleteFile(Context applicationContext, String strFileName)
	{
	    Log.d(LOG_TAG, String.format("deleteFile - %s   %s", GlobalVariables.bucketName, strFileName), 1);

		if (sS3Client == null)
		{
			sS3Client = new AmazonS3Client(getCredProvider(applicationContext.getApplicationContext()));
		}
		try
		{
            sS3Client.deleteObject(new DeleteObjectRequest(GlobalVariables.bucketName, strFileName));
		}
		catch (AmazonServiceException e)
		{
		    String err = "Caught an AmazonServiceException.";
		    err += "\nError Message:    " + e.getMessage();
		    err += "\nHTTP Status Code: " + e.getStatusCode();
		    err += "\nAWS Error Code:   " + e.getErrorCode();
		    err += "\nError Type:       " + e.getErrorType();
		    err += "\nError Message:    " + e.getMessage();
		    err += "\nError Message:    " + e.getMessage();
		    Log.e(LOG_TAG, "AmazonDeleteFile - error \n" + err);
		}
		catch (AmazonClientException e)
		{
		    String err = "Caught an  AmazonClientException.";
		    err += "\nError Message:    " + e.getMessage();
		    Log.e(LOG_TAG, "AmazonDeleteFile - error \n" + err);
		}
		catch (Exception e)
		{
			String err = e.getMessage();
			Log.e(LOG_TAG, "AmazonDeleteFile - error " + err);
		}
	}

	/**
	 * Divides by 1024 once per unit and stops at the first unit where the value drops below 512.
	 * For example, 300 bytes gives "0.29 KB", and 1,048,576 bytes gives 1024 KB, then "1.00 MB". A
	 * value still 512 or more after TB yields an empty string.
	 */
	public static String getBytesString(long bytes) {
		String rc = "";
        String[] quantifiers = new String[] {"KB", "MB", "GB", "TB"};
        double speedNum = bytes;
        for (int i = 0; i < quantifiers.length; i++) {
            speedNum /= 1024;
            if (speedNum < 512) {
            	rc = String.format("%.2f %s", speedNum, quantifiers[i]);
                break;
            }
        }
        return rc;
	}

    /**
     * Copies the stream into a new file with a random UUID name in the app's private
     * "SampleImagesDir" directory and returns it; the caller owns the file. The inner finally
     * closes the output before the outer one closes the input, even when a read or write throws.
     */
    public static File copyContentUriToFile(Context context, Uri contentUri) throws IOException
    {
        InputStream inputStreamIn = context.getContentResolver().openInputStream(contentUri);
        try
        {
            File outFile = new File(context.getDir("SampleImagesDir", Context.MODE_PRIVATE), UUID.randomUUID().toString());

            outFile.createNewFile();

            FileOutputStream fosOut = new FileOutputStream(outFile);
            try
            {
                byte[] buffer = new byte[2046];

                int numberOfBytesRead;

                while ((numberOfBytesRead = inputStreamIn.read(buffer)) != -1)
                {
                	fosOut.write(buffer, 0, numberOfBytesRead);
                }

                fosOut.flush();
            }
            finally
            {
                fosOut.close();
            }

            return outFile;
        }
        finally
        {
            inputStreamIn.close();
        }
    }

	/**
	 * Fills the keys that a transfer list row reads. Progress is bytes transferred times 100 over
	 * the total, truncated: 512 of 2048 bytes gives 25 and "25%".
	 */
	public static void fillMap(Map<String, Object> map, TransferObserver observer, boolean isChecked) {
        int progress = (int) ((double) observer.getBytesTransferred() * 100 / observer.getBytesTotal());
		map.put("id", observer.getId());
		map.put("checked", isChecked);
		map.put("fileName", observer.getAbsoluteFilePath());
		map.put("progress", progress);
		map.put("bytes", getBytesString(observer.getBytesTransferred()) + "/" + getBytesString(observer.getBytesTotal()));
		map.put("state", observer.getState());
		map.put("percentage", progress + "%");
	}

}
