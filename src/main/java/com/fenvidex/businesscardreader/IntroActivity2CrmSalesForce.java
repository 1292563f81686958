/*
 * Runs a Salesforce OAuth sign-in inside an embedded WebView and stores the tokens it returns.
 * onCreate picks the production or sandbox host from the "sand_box" extra, builds the authorize
 * and redirect URLs, sets up the WebView client and calls Refresh to load the authorization
 * request. The client watches each navigation for the redirect URI, reads the access token,
 * refresh token and instance URL out of it, saves them through Crm.saveCrmAccountInfo and finishes
 * the activity. Update switches between web view, refresh button and progress bar; a load error
 * leaves only the refresh button until the user retries.
 */
package com.fenvidex.businesscardreader;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.net.URLDecoder;

import org.json.JSONObject;

////////////////////////////////////////////////////////////////////////////////////////////////
public class IntroActivity2CrmSalesForce extends ZeroActivity 
{
	private final static String LOG_TAG = "IntroActivity2CrmSalesForce";

	private WebView webview;

	/**
	 * All three stay null until a redirect URL has been parsed.
	 */
	private String accessToken = null;
	private String refreshToken = null;
	private String instanceUrl = null;

	private Button refreshBtn = null;
	private ProgressBar waitProgressBar = null;

	/**
	 * Set by onReceivedError so that the onPageFinished which follows does not show the failed
	 * page again; Refresh clears it before each new load.
	 */
	private  Boolean WebErorr = false;

	/**
	 * Chooses the host in onCreate and, when true, makes the refresh token be stored wrapped in
	 * JSON.
	 */
	private boolean isSandBox;

	private String authorizePath = "";
	/**
	 * Used both in the authorization request and as the prefix that identifies the callback
	 * navigation.
	 */
	private String redirectUri = "";

	///////////////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		Log.d(LOG_TAG, "onCreate");

		setContentView(R.layout.intro2salesforcecrm);
		// Without the extra the production login host is used.
		isSandBox = getIntent().getBooleanExtra("sand_box", false);

		String subUrl = isSandBox ? "test" : "login";
		authorizePath = String.format("https://%s.salesforce.com/services/oauth2/authorize", subUrl);
		redirectUri = String.format("https://%s.salesforce.com/services/oauth2/success", subUrl);

		refreshBtn = (Button)findViewById(R.id.refreshBtn);
		waitProgressBar = (ProgressBar)findViewById(R.id.progressBarEdit); 

		webview = (WebView)findViewById(R.id.LoginWebView);

		// The login page needs JavaScript; caching is switched off and cleared so every attempt
		// loads the pages afresh.
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webview.getSettings().setAppCacheEnabled(false);
		webview.clearCache(true);

		webview.setWebViewClient(new WebViewClient() 
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) 
			{
				// the redirect url carries the tokens, so it is not logged
				Log.d(LOG_TAG, "shouldOverrideUrlLoading");

				// Only the callback URL is handled here; all other URLs just load normally.
				if (url.startsWith(redirectUri)) 
				{
					try 
					{
						accessToken = extractAccessToken(url);
						refreshToken = extractRefreshToken(url);
						instanceUrl = extractInstanceUrl(url);
						// In sandbox mode the token is replaced by a JSON string, so "abc" is
						// stored as {"refresh_token":"abc"}.
						if (isSandBox) {
							JSONObject jo = new JSONObject();
							jo.put("refresh_token", refreshToken);
							refreshToken = jo.toString();
						}
					}
					catch (Exception e) 
					{
						// Extraction throws when a parameter is missing from the URL, because the
						// split then has no second element; the activity is then closed.
						Log.e(LOG_TAG, "shouldOverrideUrlLoading E: " + e.getMessage());
						finish();
					}

					// Both values must be non-empty before the account is saved; otherwise the
					// WebView stays on the page.
					if (!TextUtils.isEmpty(refreshToken) && !TextUtils.isEmpty(instanceUrl))
					{
						ShowSuccessMessage();
						Crm.saveCrmAccountInfo(IntroActivity2CrmSalesForce.this,
								instanceUrl, "", "", accessToken, refreshToken, true);
						finish();
					}
				}
				// Returning false lets the WebView load the URL itself.
				return false;
			}

			@Override 
			public void onReceivedLoginRequest(WebView view, String realm, String account, String args) 
			{
				Log.d(LOG_TAG, "onReceivedLoginRequest: " + args);
				Log.e(LOG_TAG, String.format("onReceivedLoginRequest: err - %s; %s", realm, account));
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
			{
				Log.e(LOG_TAG, String.format("onReceivedError errorCode %d - %s - %s", errorCode, description, failingUrl)); 
				// Hides the page and shows the refresh button so the user can retry.
				WebErorr = true;
				Update(false, true, false);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) 
			{
				super.onPageStarted(view, url, favicon);
				Log.d(LOG_TAG, "onPageStarted");
			}

			@Override
			public void onPageFinished(WebView view, String url) 
			{
				// After an error onPageFinished still runs, so the flag keeps the error layout in
				// place.
				if (!WebErorr)
				{
					Update(true, false, false);	
				}
			} 
		});

		Refresh();
	}


	///////////////////////////////////////////////////////////////////////////
	public void ShowSuccessMessage()
	{
		Toast t = Toast.makeText(this, 
				this.getString(R.string.intro_crm_connected_success_msg), Toast.LENGTH_LONG);
		t.show();
	}

	///////////////////////////////////////////////////////////////////////////
	public void Refresh()
	{
		Log.d(LOG_TAG, "refresh");

		// Clears the error flag and shows only the progress bar until onPageFinished shows the web
		// view.
		WebErorr = false;
		Update(false, false, true);

		String url = returnAuthorizationRequestUri();
		Log.d(LOG_TAG, "url " + url);

		webview.loadUrl(url);
	}

	///////////////////////////////////////////////////////////////////////////
	public void Update(Boolean bShowWeb, Boolean bShowRefreshBtn, Boolean bShowProgress)
	{
		Log.d(LOG_TAG, "update");

		try
		{
			// The web view becomes INVISIBLE and keeps its layout space, while the button and
			// progress bar are removed with GONE.
			webview.setVisibility(bShowWeb ? View.VISIBLE : View.INVISIBLE);
			refreshBtn.setVisibility(bShowRefreshBtn ? View.VISIBLE : View.GONE);
			waitProgressBar.setVisibility(bShowProgress ? View.VISIBLE : View.GONE);
		}
		catch (Exception e)	{Log.e(LOG_TAG,  "update E " + e.getMessage()); }
	}

	///////////////////////////////////////////////////////////////////////////
	private String extractFromUrl(String callbackUrl, String paramToExtract) 
	{
		Log.d(LOG_TAG, "extractFromUrl " + paramToExtract);
		return callbackUrl.split(paramToExtract)[1].split("&")[0];
	}

	///////////////////////////////////////////////////////////////////////////
	private String extractAccessToken(String callbackUrl) throws Exception 
	{
		// Tokens arrive URL-encoded, so each extracted value is decoded as UTF-8.
		return URLDecoder.decode(extractFromUrl(callbackUrl, "access_token="), "UTF-8");
	}

	///////////////////////////////////////////////////////////////////////////
	private String extractRefreshToken(String callbackUrl) throws Exception
	{
		return URLDecoder.decode(extractFromUrl(callbackUrl, "refresh_token="), "UTF-8");
	}

	///////////////////////////////////////////////////////////////////////////
	private String extractInstanceUrl(String callbackUrl) throws Exception
	{
		return URLDecoder.decode(extractFromUrl(callbackUrl, "instance_url="), "UTF-8");
	}

	/**
	* Return a request from the authorization uri
	*/
	private String returnAuthorizationRequestUri() 
	{
		// response_type=token asks for the tokens to come back in the redirect URL, which
		// shouldOverrideUrlLoading then intercepts.
		String authorizePath2RedirectUri = this.authorizePath + "?response_type=token" + 
				"&display=touch" +
				"&client_id=" + "YOUR_SALESFORCE_CLIENT_ID" +  		
				"&redirect_uri=" + this.redirectUri;
		
		return authorizePath2RedirectUri;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	public void onSkipClick(View view) 
	{
		try 
		{
			// Hides the soft keyboard before closing; a failure is only logged and does not stop
			// the activity from finishing.
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} 
		catch (Exception e) {Log.e(LOG_TAG, "onSkipClick; E: " + e.getMessage(), 1);}

		finish();		
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	public void onRefreshClick(View view) 
	{
		Refresh();
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onBackPressed() 
	{
		Log.d(LOG_TAG, "onBackPressed");

		// Back closes the screen without saving anything.
		finish();
	}
	///////////////////////////////////////////////////////////////////////////
}
////////////////////////////////////////////////////////////////////////////////////////////////
