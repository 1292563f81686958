/*
 * Passes recognised card data to EditBaseCrmActivity and updates usage counters on the way.
 * ShowEditActivity puts the data in an extra named by its format, or only a TEST_MODE flag in test
 * mode, adds the image URI and then starts the edit screen. For users who are not corporate and
 * whose data did not come from a vCard, it either decrements the Utils.getHalyavaCount counter or,
 * when that is zero or less, calls Billing and resets GlobalVariables.lastTimeSyncSucc.
 */
package com.fenvidex.businesscardreader;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.fenvidex.businesscardreader.billing.Billing;

////////////////////////////////////////////////////////////////////////////////////////////////
public class MainBaseCrmActivity extends MainBaseActivity 
{
	private final static String LOG_TAG = "MainBaseCrmActivity";
	
	///////////////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

        Log.d(LOG_TAG, "onCreate");
       
	}

	///////////////////////////////////////////////////////////////////////////
	@Override
    protected void ShowEditActivity(String data, RecognitionResultType recognitionResultType, boolean bTestMode, Uri imageUri)     
	{
		Intent resultsIntent = new Intent(this, EditBaseCrmActivity.class);

        Log.i(LOG_TAG, String.format("ShowEditActivity (data = %s)\n(RecType = %s)\n(testMode = %s)", 
        			Utils.subStr(data, 10, true), recognitionResultType, bTestMode));

        // In test mode no card data is attached, only the flag.
        if (bTestMode)
        {
        	resultsIntent.putExtra("TEST_MODE", true);
        }
        else
        {
	        // Each format has its own extra key, so the edit screen can tell how to parse the
	        // data.
	        if (recognitionResultType == RecognitionResultType.XML)
	        {
	        	resultsIntent.putExtra("CARD_XML", data);
	        }	
	        else if (recognitionResultType == RecognitionResultType.JSON)
	        {
	        	resultsIntent.putExtra("CARD_JSON", data);
	        }	
	        else if (recognitionResultType == RecognitionResultType.TEXT)
	        {
	        	resultsIntent.putExtra("CARD_TEXT", data);
	        }	        
	        if (recognitionResultType == RecognitionResultType.VCARD)
	        {
	        	resultsIntent.putExtra("CARD_VCARD", data);
	        }	
        }

		// The image URI is attached in both test and normal mode.
		resultsIntent.putExtra("imageUri", imageUri);

	   	// Corporate users and vCard imports skip the counting; with a count of 1 the call
	   	// decrements it and Billing is not called.
	   	if (!Crm.isCorporateUser(this) && !bDataFromVcard )
	   	{
	   		if(Utils.getHalyavaCount(this) <= 0)
	   		{
	   			Billing.getBillingPtr().increaseRecognizeIterration();
	   			GlobalVariables.lastTimeSyncSucc = 0;
	   		}
	   		else
	   		{
	   			Utils.decHalyavaCount(this);
	   		}
	   	}
	   	// The flag is cleared so that the next recognition is counted normally, and needDestroyApk
	   	// is set to the opposite of bVcardDontDestroyApk.
	   	if (bDataFromVcard)
	   	{
	   		bDataFromVcard = false;
	   		GlobalVariables.needDestroyApk = !bVcardDontDestroyApk;
	   	}

		startActivity(resultsIntent);
    }	
	///////////////////////////////////////////////////////////////////////////
}
////////////////////////////////////////////////////////////////////////////////////////////////
