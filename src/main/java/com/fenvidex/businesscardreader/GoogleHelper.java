/*
 * Keeps one shared helper that picks a Google account on the device, gets a verified Google ID
 * token for it, passes that token to AmazonUtil, and then runs S3 uploads or Cognito dataset syncs
 * that need it. doTransfer and doSync first call isValidToken; if it fails they start an
 * AddTokenAsyncTask, which fetches and checks a token and on success chains into TransferAsyncTask
 * or SyncAsyncTask. All these tasks share the static monitor and inProcessing flag, so any task
 * started during a token fetch waits in waitIfNeed until the fetch ends. The same object also
 * downloads remote settings files, throttled by timestamps in GlobalVariables, and turns their
 * JSON sections into preferences. It also records downloaded banner versions in the local
 * database.
 */
package com.fenvidex.businesscardreader;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleHelper {
	/**
	 * Message thrown by setEmailAccount and logged by getTokenInSilentMode, doTransfer and doSync
	 * when no instance has been registered.
	 */
	public static final String CLASS_DONT_INITIAL = "Google Helper don't initialed!"; 
	private static final String TAG = "GoogleHelper";
	
	/**
	 * Current account. The first construction sets it to the first device account, and
	 * isValidEmailAccount changes it. isValidToken compares it with tokenMail, so changing it
	 * makes the stored token invalid.
	 */
	private static String emailAccount = "";
	
	/**
	 * Set only by the first constructor call that succeeds. It is reset to null when construction
	 * fails, so getInstance returns null and a later constructor call tries again.
	 */
	private static GoogleHelper instance = null;
	/**
	 * Set to true only inside isValidEmailAccount, when a device account matches with doChange on.
	 * dlgSelectGoogleAcc reads it to decide which radio button to check.
	 */
	private static boolean isEmailInitial = false;
	
	/**
	 * Account that the stored token was issued for, as reported by the tokeninfo check. It must
	 * equal emailAccount, ignoring case, for isValidToken to pass.
	 */
	public String tokenMail = "";
	public String token = "";
	
	/**
	 * Expiry time in epoch milliseconds. 0 means no usable token and is written whenever the
	 * account or token owner changes or a fetch fails.
	 */
	private long expirationToken = 0;

	private Context context;

	/**
	 * Message of the last constructor failure, returned by getError.
	 */
	private static String error = "";
	/**
	 * inProcessing is true from the start of a token fetch in AddTokenAsyncTask until its
	 * onPostExecute. Every task calls waitIfNeed and blocks on monitor until notifyAll follows the
	 * reset.
	 */
	private static final Object monitor = new Object();
	private static boolean inProcessing = false;
	
	/**
	 * Filled by getTokenInfo and copied into tokenMail and expirationToken only after AmazonUtil
	 * has accepted the token.
	 */
	private String tmpTokenMail = "";
	private long tmpExpirationToken = 0;
	
	/**
	 * Values that SyncAsyncTask writes into the dataset for the 'F', 'B' and 'O' operation
	 * letters.
	 */
	public String tmpTypeUser = "";
	public boolean isNewUser = false;
	public int tmpAllBuyCorpCount = 0; 
	public int tmpAllBuyCount = 0; 	
	public int tmpBuyCount = 0;
	public int tmpBuyCorpCount = 0;
	
	private String pathDownloadLocalSetsFile = "";
	
	/**
	 * Set by prepareChCountRecgn and written as "total" and "used" by a sync whose operation code
	 * starts with '2'.
	 */
	private int tmpCountRecgn = 0;
	private int tmpUsedRecgn = 0;
	/**
	 * The first call reads the device accounts, takes the first as emailAccount, registers itself
	 * and loads settings. With no accounts, or when account access is denied, it records the error
	 * and leaves instance null. Once an instance exists, later calls only replace the context and
	 * register nothing.
	 */
	public GoogleHelper(Context ctx) {
		if (GoogleHelper.instance == null) {
			try {
				Log.d(TAG, TAG + " try create");
				String[] arrStrAccn = getAllAccounts(ctx);
				// getAllAccounts returns null both for zero accounts and for a SecurityException,
				// so the resource message becomes what getError reports.
				if (arrStrAccn == null) {					
					throw new Exception(ctx.getString(R.string.google_helper_error)); 
				}
						
				emailAccount = arrStrAccn[0];		
				context = ctx;
				// Registered before loadSets because loadSets can reach loadSetsFromAmazon, whose
				// isValidToken call fails at once while instance is null.
				GoogleHelper.instance = this;
				Log.d(TAG, TAG + " created", 5);
				loadSets();				
			} catch (Exception e) {
				// Clearing the instance lets a later constructor call try again and makes
				// getInstance report the failure as null.
				GoogleHelper.instance = null;
				GoogleHelper.error = e.getMessage();
				Log.e(TAG, "GoogleHelper create error: " + e.getMessage());
			}			
		}
		else {
			context = ctx;
		}
	}

	public static String getError() {
		return GoogleHelper.error;
	}
	
	public static String getEmailAccount() {
		return emailAccount;
	}
	
	public static GoogleHelper getInstance() {
		return GoogleHelper.instance;
	}

	public static boolean isEmailInitial() {
		return isEmailInitial;
	}
	
	public String getTokenMail() {
		return tokenMail;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Each check throws a different message: missing instance, empty text, or no matching device
	 * account. When the account matches, isValidEmailAccount, called with doChange true, has
	 * already switched emailAccount and cleared the token expiry before this method returns.
	 */
	public void setEmailAccount(String emailAccount) throws Exception {
		if (GoogleHelper.instance == null) {
			throw new Exception(CLASS_DONT_INITIAL);
		}
		
		if (TextUtils.isEmpty(emailAccount)) {
			throw new Exception("Email is empty!");
		}
		
		if (!isValidEmailAccount(emailAccount, true)) {
			throw new Exception("Email is invalid!");
		}
				
		Log.d(TAG, "setEmailAccount " + emailAccount);		
	}
	
	public void setExpirationToken(long data) {
		expirationToken = data;
	}
	
	public void setToken(String token) {
		this.token = token;	
	}
	
	
	public void setTokenData(String data) {
		this.token = data;	
	}
	
	/**
	 * A new owner (compared ignoring case) replaces tokenMail and sets the expiry to 0, so
	 * isValidToken fails until a fresh token arrives. A silent token fetch starts only when
	 * tokenMail already held a value and the billing type is "0". The very first assignment never
	 * triggers a fetch.
	 */
	public void setTokenMail(String tokenMail) {
		
		boolean isFirstInitial = TextUtils.isEmpty(this.tokenMail);
		
		if (!this.tokenMail.equalsIgnoreCase(tokenMail)) {
			this.tokenMail = tokenMail;
			expirationToken = 0;
			
			if (!isFirstInitial) {
				if ("0".equalsIgnoreCase(CrmData.getBillingType())) {
					getTokenInSilentMode();
				}
			}			
		}
		
	}

	/**
	 * Returns false when there is no instance or no device accounts. Otherwise it compares the
	 * email with each account name, ignoring case. With doChange, a match marks the email as
	 * initialised. If the match differs from the current account, it also switches accounts,
	 * clears the token expiry and clears lastTimeSyncSucc. For example, accounts {"a@x", "b@x"}
	 * and email "B@X" return true and make "B@X" the current account.
	 */
	public boolean isValidEmailAccount(String email, boolean doChange) {
		String[] accounts = (instance != null) ? getAllAccounts(context) : null;
		if (accounts != null) {
			// getAllAccounts returns null when there are no Google accounts or permission is
			// denied. In that case no account matches and false is returned.
			for (String o : accounts) {
				if (email.equalsIgnoreCase(o)) {	
					if (doChange) {
						isEmailInitial = true;
						if (!emailAccount.equalsIgnoreCase(email)) {
							emailAccount = email;
							expirationToken = 0;
							GlobalVariables.lastTimeSyncSucc = 0;
						}						
					}					
											
					return true;
				}			
			}			
		}
		return false;
	}

	/**
	 * Id of the most recent TransferObserver started by an upload or a download, or 0 if starting
	 * the latest one failed.
	 */
	public int getAmazonTransferId() {
		return amazonTransferId;
	}

	private int amazonTransferId = 0;
		
	/**
	 * Returns true only with an instance present, tokenMail equal to emailAccount (ignoring case),
	 * and an expiry that is non-zero and not in the past. For example, expirationToken 1000 at
	 * current time 2000 fails. On failure, when Cognito is ignored, tokenMail is aligned to
	 * emailAccount. That can start one silent fetch, whose own isValidToken call then finds the
	 * names equal, so setTokenMail does nothing and the calls do not recurse further.
	 */
	public boolean isValidToken() {
		boolean result = false;
		
		String s = "";
		try {
			if (instance == null) {	
				throw new Exception("instance == null");
			}
			if (!tokenMail.equalsIgnoreCase(emailAccount)) {	
				throw new Exception(String.format("tokenMail(%s) <> emailAccount(%s)", tokenMail, emailAccount));
			}
			if (expirationToken == 0 || expirationToken < Calendar.getInstance().getTimeInMillis()) {	
				throw new Exception(String.format("(%s) expirationToken %d < %d currentTime", 
						tokenMail, expirationToken, 
						Calendar.getInstance().getTimeInMillis()));
			}
		
			result = true;
		}  
		catch (Exception e) {
			s = String.format("(%s)", e.getMessage());
			
			if (CrmData.isCognitoIgnore()) {
				if (CrmData.isCognitoIgnore()) {
					setTokenMail(emailAccount);
				}
			}
		}
		
		Log.d(TAG, String.format("isValidToken - %s  %s", result, s));
		
		return result;
	}

	/**
	 * Returns the names of the Google-type accounts in AccountManager order, or null when there
	 * are none or a SecurityException is thrown. Callers treat index 0 as the default account.
	 */
	public static String[] getAllAccounts(Context ctx) {
		String[] sa = null;
		
		try {
			AccountManager accountManager = AccountManager.get(ctx);
			
			Account[] accounts = accountManager.getAccountsByType("com.google");

			if (accounts.length == 0) {
				return sa;
			}
			
			sa = new String[accounts.length];
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < accounts.length; i++) {
				sb.append(accounts[i].name +"\n");
				sa[i] = accounts[i].name;			
			}
			Log.d(TAG, "getAllAccounts " + sb.toString());
		}	catch (SecurityException e) {
			Log.e(TAG, String.format ("getAllAccounts E: - %s ", e.getMessage()));
		}
		
		return sa;
	}
	
	
	/**
	 * Shared base for the background tasks. Subclasses set isAllOk in doInBackground and read it
	 * in onPostExecute to choose between success work and an ERROR callback to ghCallbackLisener.
	 */
	class AsyncTaskCB extends AsyncTask<Void, Void, Void> {
		
		/**
		 * Strips the class-name text up to and including the outer class and its '$', so "class
		 * com.fenvidex.businesscardreader.GoogleHelper$SyncAsyncTask" is logged as
		 * "SyncAsyncTask".
		 */
		final String patern = ".*\\.\\w+\\$";
		boolean isAllOk = false;
		
		protected GoogleHelperCallbackListener ghCallbackLisener;
		Context context;
		
		/**
		 * A missing listener is only logged. Exceptions thrown by the listener are caught and
		 * logged, so a failing callback cannot break the task's onPostExecute.
		 */
		protected void tryCallbackMsg(String msg, statusOperation rs) {
			Log.d(TAG, String.format("%s tryCallbackMsg", getClass().toString().replaceAll(patern, "")));
			
			if (ghCallbackLisener == null) {
				Log.e(TAG, String.format("%s %s dont initial!\nmsg - %s", 
						getClass().toString().replaceAll(patern, ""), "CallbackListener",  msg));
			}
			else {
				try {
					ghCallbackLisener.callback(msg, rs);
				}
				catch (Exception e) {
					Log.e(TAG, String.format("%s tryCallbackMsg error - %s", 
							getClass().toString().replaceAll(patern, ""), e.getMessage()));
				}				
			}
		}
		
		/**
		 * Runs on the background thread. It blocks while a token fetch holds inProcessing. wait
		 * releases monitor, and the while loop checks the flag again after every wake-up. An
		 * interruption is logged and the wait continues.
		 */
		protected void waitIfNeed() {
			synchronized (monitor) {
				while (inProcessing) {
					Log.d(TAG, 
							String.format("%s waitIfNeed beg- %d", 
									getClass().toString().replaceAll(patern, ""), 
									Calendar.getInstance().getTimeInMillis()));
					try {
						monitor.wait();	
						
						if (!inProcessing) {
							Log.d(TAG, 
									String.format("%s waitIfNeed end- %d", 
											getClass().toString().replaceAll(patern, ""),  
											Calendar.getInstance().getTimeInMillis()));
						}
					} catch (InterruptedException e) {
						Log.e(TAG, 
								String.format("%s waitIfNeed error - %s", 
										getClass().toString().replaceAll(patern, ""), e.getMessage()));
					}
				}
			}
		}
		
		@Override
		protected void onPreExecute() {			
			super.onPreExecute();			
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}
	}
	
	/**
	 * Follow-up that AddTokenAsyncTask starts after a successful token step: TRANSFER passes its
	 * param as the upload spec, SYNCHRONIZE passes it as the sync operation code, and
	 * NOTHING_TO_DO also suppresses the error callback on failure.
	 */
	private enum nextRunTask {
		SYNCHRONIZE,  
		TRANSFER, 
		NOTHING_TO_DO,		
	}
	
	/**
	 * Status handed to GoogleHelperCallbackListener. Within this class only ERROR is ever sent.
	 */
	public enum statusOperation {
		OK,
		ERROR,
		COMPLETE,
		OK_NO_SHOW,
		COMPLETE_NO_SHOW,
	}
	
	public static interface GoogleHelperCallbackListener {
		public void callback(String result, statusOperation status);
	}
	
	/**
	 * Starts a token fetch with no follow-up and no listener, and only when the current token
	 * fails isValidToken. Without an instance it shows a toast, so it needs a context that can
	 * display one.
	 */
	public void getTokenInSilentMode() {
		Log.d(TAG, "getTokenInSilentMode");
				
		if (instance == null) {
			Toast.makeText(context, R.string.google_helper_error, Toast.LENGTH_LONG).show();
			Log.e(TAG, "getTokenInSilentMode " + CLASS_DONT_INITIAL);					
		}
		else {		
			if (!isValidToken()) {
				AddTokenAsyncTask a = new AddTokenAsyncTask(context, nextRunTask.NOTHING_TO_DO, "", null, null);			
			
				a.execute();
			}		
		}	
	}
	
	/**
	 * Callers wrap this in synchronized(monitor) and, when clearing the flag, follow it with
	 * monitor.notifyAll so that waiting tasks see the new value.
	 */
	private synchronized void processingChStatus(boolean value) {
		Log.d(TAG, String.format("processingChStatus  %d ", Calendar.getInstance().getTimeInMillis()) + value);	
		
		inProcessing = value;
	}
	
	/**
	 * Must be called before doSync with an operation code starting with '2', because SyncAsyncTask
	 * writes these stored values and does not fetch them itself.
	 */
	public void prepareChCountRecgn(int newCountRecgn, int newCountUsed) {
		Log.d(TAG, String.format("tryChCountRecgn total = %d   used = %d", newCountRecgn, newCountUsed));
		tmpCountRecgn = newCountRecgn;
		tmpUsedRecgn = newCountUsed;
	}
	
	/**
	 * fileName is "subdir path", split at the first space by TransferAsyncTask. With a valid token
	 * the upload task starts directly. Otherwise a token fetch runs first and chains into the
	 * upload.
	 */
	public void doTransfer(String fileName, TransferListener uploadAmazonListener, GoogleHelperCallbackListener ghCallbackListener) {
		if (Utils.isDebugMode(context)) {
			Log.d(TAG, "doTransfer " + fileName);
		}
				
		if (instance == null) {
			Toast.makeText(context, R.string.google_helper_error, Toast.LENGTH_LONG).show();
			Log.e(TAG, "doTransfer " + CLASS_DONT_INITIAL);		
		}
		else {		
			if (!isValidToken()) {
				AddTokenAsyncTask a = new AddTokenAsyncTask(context, nextRunTask.TRANSFER, fileName, uploadAmazonListener, ghCallbackListener);			
			
				a.execute();
			}
			else {
				TransferAsyncTask tat = new TransferAsyncTask(context, fileName, uploadAmazonListener, ghCallbackListener);
				tat.execute();
			}
		}	
	}
	
	/**
	 * Uploads one local file to GlobalVariables.bucketName under the key bucketSubDir + file name.
	 * The upload starts on the UI thread once the background step has confirmed that credentials
	 * can be used.
	 */
	class TransferAsyncTask extends AsyncTaskCB {
		
		String fileName;
		String bucketSubDir;
		
		TransferListener transferListener;
			
		public TransferAsyncTask(Context context, String param, TransferListener transferListener, GoogleHelperCallbackListener ghCallbackLisener) {
			this.context = context;
			fileName = fileName;
			this.transferListener = transferListener;
			this.ghCallbackLisener = ghCallbackLisener;
					
			// The parameter must contain a space, because indexOf returns -1 otherwise and
			// substring(0, -1) throws here in the constructor. For example, "cards/ /sdcard/a.jpg"
			// gives bucketSubDir "cards/" and fileName "/sdcard/a.jpg", so the key becomes
			// "cards/a.jpg".
			int space = param.indexOf(" ");
			bucketSubDir = param.substring(0, space);
			fileName = param.substring(space + 1, param.length()); 
		}
		@Override
		protected void onPreExecute() {
			Log.d(TAG, "TransferAsyncTask onPreExecute");
			
			super.onPreExecute();
		}
		/**
		 * An empty file name returns before waiting, which leaves isAllOk false and produces an
		 * error callback. Otherwise it waits out any token fetch and prepares the S3 client. The
		 * upload may go ahead with a valid token or with any billing type other than "0".
		 */
		@Override
		protected Void doInBackground(Void... params) {
			Log.d(TAG, "TransferAsyncTask doInBackground ");	
			
			if (TextUtils.isEmpty(fileName)) {
				Log.e(TAG, "TransferAsyncTask doInBackground FileName is empty!");					
				return null;
			}

			waitIfNeed();
			
			AmazonUtil.getS3Client(context);
			Log.d(TAG, "TransferAsyncTask doInBackground " + String.format("end waiting %d", Calendar.getInstance().getTimeInMillis()));
			if (isValidToken() ||
					!"0".equalsIgnoreCase(CrmData.getBillingType())) {				
				isAllOk = true;
			}		
			
			return null;
		}
		/**
		 * Starts the upload and records its id. The caller's listener is attached right after the
		 * upload starts, so it receives the state changes from then on. Any exception while
		 * starting is reported as an error callback.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			Log.d(TAG, "TransferAsyncTask  onPostExecute " + isAllOk);			
			
			if (!isAllOk) {				
				tryCallbackMsg("error transfer", statusOperation.ERROR);
			}
			else {					
				try {
					amazonTransferId = 0;
					File file = new File(fileName);
		
					TransferObserver observer = 
							AmazonUtil.getTransferUtility(context).upload(
									GlobalVariables.bucketName,   //bucketName 
									bucketSubDir + file.getName(),
									file);
					amazonTransferId = observer.getId();
													
					Log.d(TAG, "startAmazonTransfer amazonTransferId = " + amazonTransferId);
					observer.setTransferListener(transferListener);					
				} catch (Exception unke) {
					tryCallbackMsg("error transfer", statusOperation.ERROR);
					Log.e(TAG, "startAmazonTransfer error " + unke.getMessage());
				}

			}
			
		}
	}
	
	/**
	 * typeOperation is passed unchanged to SyncAsyncTask, either at once when the token is valid
	 * or after AddTokenAsyncTask obtains one.
	 */
	public void doSync(String typeOperation, Dataset.SyncCallback syncCallback, GoogleHelperCallbackListener ghCallbackListener) {
		Log.d(TAG, "doSync op = " + typeOperation);
		
		if (instance == null) {
			Toast.makeText(context, R.string.google_helper_error, Toast.LENGTH_LONG).show();
			Log.e(TAG, "doSync " + CLASS_DONT_INITIAL);					
		}
		else {		
			if (!isValidToken()) {
				AddTokenAsyncTask a = new AddTokenAsyncTask(context, nextRunTask.SYNCHRONIZE, typeOperation, syncCallback, ghCallbackListener);			
				
				a.execute();
			}
			else {
				
				SyncAsyncTask sat = new SyncAsyncTask(context, typeOperation, syncCallback, ghCallbackListener);
				sat.execute();
			}
		}		
	}

	/**
	 * obj holds a TransferListener or a Dataset.SyncCallback matching nextTask and is cast back in
	 * onPostExecute. needSaveTokenToShPref stays true only when a new token was actually fetched.
	 */
	class AddTokenAsyncTask extends AsyncTaskCB {
		
		Object obj;
		String mToken;
		nextRunTask nextTask;
		String param = "";// параметр для дальнейших действий, например - путь к файлу или тип Sync  
		/**
		 * Event codes for procCognitoError: the token reached Cognito, or it failed with a
		 * unique-constraint error.
		 */
		final int COGNITO_SYNC_SUCC = 1;
		final int COGNITO_SYNC_ERR_OCCUR = 2;
		
		boolean needSaveTokenToShPref = true;
		
		public AddTokenAsyncTask(Context context, nextRunTask task, String param, Object obj, GoogleHelperCallbackListener ghCallbackLisener) {
			this.context = context;
			this.obj = obj;
			nextTask = task;
			this.param = param;
			mToken = "";
			this.ghCallbackLisener = ghCallbackLisener;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();			
		}
		/**
		 * There are three outcomes. A valid token, or billing type "1", counts as success with
		 * nothing new to save. Otherwise the task holds monitor for the whole fetch and sets
		 * inProcessing. The flag stays set after the block ends until onPostExecute clears it, so
		 * other tasks keep waiting until the follow-up is decided.
		 */
		@Override
		protected Void doInBackground(Void... params) {
	
			Log.d(TAG, "AddTokenAsyncTask doInBackgr " + emailAccount);
						
			waitIfNeed();	
			
			Log.d(TAG, "AddTokenAsyncTask doInBackgr " + String.format("end waiting %d", Calendar.getInstance().getTimeInMillis()));

			if (isValidToken()) {
				isAllOk = true;
				needSaveTokenToShPref = false;
			} else if ("1".equalsIgnoreCase(CrmData.getBillingType())) {
				isAllOk = true;
				needSaveTokenToShPref = false;
			} else {							
				synchronized (monitor) {
					processingChStatus(true);
					
					Context ctx = context;
					try {
						// Used only for the log line. The scope string actually sent is built on
						// the next line from the full resource value.
						String patern = "(^\\d+)(\\D.*)(\\w{3}.apps.googleusercontent.com)";
						Log.d(TAG, "AddTokenAsyncTask doInBackgr " + "audience:server:client_id:" + Utils.hidePartStr(context.getResources().getString(R.string.server_client_id), patern, 2, "-XX-XX-XX-"), 1);
						
						// An "audience:server:client_id:" scope asks GoogleAuthUtil for an ID
						// token whose audience is this server client id, not for an OAuth access
						// token.
						String scopes = "audience:server:client_id:" + context.getResources().getString(R.string.server_client_id);

						Thread.sleep(300,1);
						
						// The current Activity is preferred so that the catch for
						// UserRecoverableAuthException can start the consent screen. If there is
						// none, ctx remains the task context, and the cast in that catch throws
						// and is logged.
						Activity a = Utils.getActivity();
						if (a != null) {
							Log.d(TAG, "AddTokenAsyncTask doInBackgr " + "curr Act " + a.getClass().getSimpleName());
							ctx = a;
						}
						else {
							Log.e(TAG, "AddTokenAsyncTask doInBackgr " + "curr Act = null" );
						}	
						
						// A blocking network call, made on the background thread. A missing
						// account or consent shows up as one of the exceptions caught below.
						mToken = GoogleAuthUtil.getToken(ctx, emailAccount, scopes);
						Log.d(TAG, "AddTokenAsyncTask doInBackgr " + "token: " + mToken.substring(0, 5) +"...");
					
						// Removes the token from GoogleAuthUtil's cache so the next fetch returns
						// a fresh one. The string held in mToken is still checked and used below.
						GoogleAuthUtil.clearToken(ctx, mToken);
					
						// getTokenInfo both verifies the token and fills tmpTokenMail and
						// tmpExpirationToken. Only a verified token is passed to
						// AmazonUtil.addToken, whose result decides isAllOk.
						if (getTokenInfo(mToken)) {
							try {
								isAllOk = AmazonUtil.addToken(context, mToken, tmpExpirationToken);
								procCognitoError(COGNITO_SYNC_SUCC);
								Log.d(TAG, "AddTokenAsyncTask doInBackgr " + " result = " + isAllOk);
							}
							catch (Exception e) {
								// On a Cognito failure the expiry is cleared so the next
								// isValidToken call fails. For a unique-constraint error the task
								// records the event, clears the local Cognito database and
								// refreshes the credentials provider. isAllOk stays false either
								// way.
								expirationToken = 0;
								
								String error = e.getMessage();
								
								Log.e(TAG, "AddTokenAsyncTask doInBackgr " + "addToken error (Amazon) " + error);
								if (!TextUtils.isEmpty(error)) {
									if (error.toLowerCase().contains("unique constraint")) {
										procCognitoError(COGNITO_SYNC_ERR_OCCUR);	
										
										Utils.clearCognitoDB(context);//попытка решения проблемы с уникальным значения в БД Cognito
										
										Log.d(TAG, "AddTokenAsyncTask doInBackgr " + " try refresh Amazon provider = " + AmazonUtil.refreshCognitoCachingCredentialsProvider(context));
									}
								}								
							}
						}					
					}
					catch (UserRecoverableAuthException eu) {						
						// Launches the consent screen. This attempt still ends as a failure, and a
						// later call has to fetch again.
						Log.e(TAG, "AddTokenAsyncTask doInBackgr " + "UserRecoverableAuthException " + eu.getMessage());	
						try {
							((Activity) ctx).startActivityForResult(eu.getIntent(), 5555);
						}
						catch (Exception ex) {
							Log.e(TAG, "AddTokenAsyncTask doInBackgr " + "UserRecoverableAuthException Exception ^ 2 )) " + ex.getMessage());
						}
					}
					catch (IOException ioex) {
						Log.e(TAG, "AddTokenAsyncTask doInBackgr " + "IOException " + ioex.getMessage());					
					}
					catch (GoogleAuthException gaex) {
						Log.e(TAG, "AddTokenAsyncTask doInBackgr " + "GoogleAuthException  " + gaex.getMessage());					
					}
					catch (Exception e) {
						Log.e(TAG, "AddTokenAsyncTask doInBackgr " + "Exception " + e.getMessage());					
					}									
				}				
			}
			
			return null;
		}
		/**
		 * On failure it releases waiting tasks, reloads settings, clears the expiry and sends an
		 * error callback unless there is no follow-up. On success it first copies the fetched
		 * token data into the fields and saves them. Only then does it wake waiting tasks, so
		 * their own isValidToken check sees the new token. After that it starts the queued
		 * transfer or sync.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			Log.d(TAG, "GetTokenAsyncTask onPostExecute");					
			
			if (!isAllOk) {				
				synchronized (monitor) {
					processingChStatus(false);
					monitor.notifyAll();
				}
				
				loadSets();
								
				expirationToken = 0;
				if (nextTask != nextRunTask.NOTHING_TO_DO) {
					tryCallbackMsg("Google authorization error!", statusOperation.ERROR);
				}									
			}
			else {					
				if (needSaveTokenToShPref) {					
					token = mToken;
					tokenMail = tmpTokenMail; 				
					expirationToken = tmpExpirationToken;
															
					tokenDataToShPref();
				}
								
				synchronized (monitor) {
						processingChStatus(false);
						monitor.notifyAll();					
				}
				
				loadSets();
				
				switch (nextTask) {
				case TRANSFER:	
					TransferAsyncTask tat = new TransferAsyncTask(context, param, (TransferListener) obj, ghCallbackLisener);
					tat.execute();
					
					break;
				case SYNCHRONIZE:
					SyncAsyncTask sat = new SyncAsyncTask(context, param, (Dataset.SyncCallback) obj, ghCallbackLisener);
					sat.execute();
										
					break;
				case NOTHING_TO_DO:
				
					break;
				}
			}
		}
		
		/**
		 * Stores flags under "cogn_errrr" so that each change between error and recovery is sent
		 * to analytics only once. Example: {} plus an error sends "Occur" and sets send_err 1. A
		 * later success sends "Normalised", clears send_err, sets send_err_early 1 and sets
		 * send_normal 1. A second error then sends "Occur Repeat". Returns true when nothing had
		 * to be sent, and false otherwise, including after a failure.
		 */
		private boolean procCognitoError (int typeEvent) {

			try {
				String prefs = Crm.getPrefsByKey(context, "cogn_errrr");
				JSONObject jo;
				int sendError = 0;
				int sendErrorEarly = 0;
				int sendNormal = 0;
				int sendNormalEarly = 0;				
				
				if (TextUtils.isEmpty(prefs)) {
					jo = new JSONObject();
				}
				else {
					jo = new JSONObject(prefs);
					
					sendError = jo.optInt("send_err", 0);
					sendErrorEarly = jo.optInt("send_err_early", 0);
					sendNormal = jo.optInt("send_normal", 0);
					sendNormalEarly = jo.optInt("send_normal_early", 0);
				}	
				
				Log.e(TAG, "sendStatistic jo: " + jo.toString(), 5);
				
				String action = "";
				switch (typeEvent) {
					case COGNITO_SYNC_ERR_OCCUR:
						action = "Occur";
						if (sendError > 0) return true;
						
						if (sendErrorEarly > 0) action = "Occur Repeat";
						if (sendNormal > 0) {
							jo.put("send_normal", 0);
							sendNormalEarly += 1;
							jo.put("send_normal_early", sendNormalEarly);
						}
						jo.put("send_err", 1);	
												
					break;
					case COGNITO_SYNC_SUCC:
						// Empty preferences mean no error was ever recorded, so there is no
						// recovery to report.
						if (TextUtils.isEmpty(prefs)) return true;
						if (sendNormal > 0) return true;
						
						action = "Normalised";
						if (sendNormalEarly > 0) action = "Normalised Repeat";
						if (sendError > 0) {
							jo.put("send_err", 0);
							sendErrorEarly += 1;
							jo.put("send_err_early", sendErrorEarly);
						}
						jo.put("send_normal", 1);
					break;
				}
				
				sendStatistic(action);
				Crm.savePrefsByKey(context, "cogn_errrr", jo.toString());
				
			} catch (Exception e) {
				Log.e(TAG, "sendStatistic E: " + e.getMessage(), 5);
			}
			
			return false;
		}
		
		/**
		 * A tracker is found only when the context is a ZeroActivity or the application class. Any
		 * other context logs the problem and sends nothing.
		 */
		private void sendStatistic(String action) {
			Tracker mTracker = null;
			if (context instanceof ZeroActivity) {
				mTracker = ((ZeroActivity) context).mTracker;
			}
			else {
				if (context instanceof BaseBusinessCardReaderApplication) {
					mTracker = ((BaseBusinessCardReaderApplication) context).getDefaultTracker();
				}
			}
		
			if (mTracker == null) {
				Log.e(TAG, "sendStatistic E: mTracker == null", 5);
				return;
			}			
			
			Utils.sendStatistic(mTracker, "Cognito Sync Errror", action, null, 1);
		}
		
	}	

	/**
	 * "temail" is always written. The token and expiry are written only while isValidToken passes,
	 * so otherwise the earlier stored values remain. commit writes synchronously.
	 */
	public void tokenDataToShPref() {		
		Log.d(TAG, "tokenDataToShPref tokenMail = " + tokenMail);
		
		SharedPreferences.Editor ed = context.getSharedPreferences("Prefs", 0).edit();
		
		ed.putString("temail", tokenMail);
		if (isValidToken()) {
			ed.putString("ttoken", token);
			ed.putLong("texp", expirationToken);
		}
					
    	ed.commit();
    }
	
	/**
	 * Called each time a radio button is checked in the account dialog, so the last shown choice
	 * is kept.
	 */
	public static void saveSelectedItemGoogleAccDlg(Context context, String item) {
		Log.d(TAG, "saveSelectedItemGoogleAccDlg " + item);
		
		SharedPreferences.Editor ed = context.getSharedPreferences("Prefs", 0).edit();
		ed.putString("google_acc_item", item);
		ed.commit();
	}
	
	public static String loadSelectedItemGoogleAccDlg(Context context) {
		String res = Crm.getPrefsByKey(context, "google_acc_item");
		Log.d(TAG, "loadSelectedItemGoogleAccDlg " + res);
		
		return res;
	}
	
	/**
	 * The GlobalVariables flag stops a second dialog from opening. It is set just before show and
	 * is not cleared here, so later calls return early until other code clears it. Without
	 * accounts only a message appears. With accounts, a radio list and a Select button appear. New
	 * and Cancel are always added, and all three buttons share onClick.
	 */
	public static void dlgSelectGoogleAcc(final Context context, DialogInterface.OnClickListener onClick) {
		Log.d(TAG, "dlgSelectGoogleAcc show " + GlobalVariables.bGoogleAccSelectShow);
		
		if (GlobalVariables.bGoogleAccSelectShow) {
			return;
		}
		
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setCancelable(false);
		
		String[] acc = getAllAccounts(context);
		alert.setTitle(R.string.app_name);
		
		if (acc == null) {
			alert.setMessage(R.string.dlg_msg_create_google_acc);
		}
		else {
			View view = LayoutInflater.from(context).inflate(R.layout.google_acc_select_view, null);
			TextView tv = (TextView) view.findViewById(R.id.textView1);
			if (Build.VERSION.SDK_INT < 11) {
				tv.setTextColor(context.getResources().getColor(R.color.universalTextColor));
			}
			
			final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.rg_acc);
			// The listener is registered before any button is checked, so the programmatic
			// setChecked calls below also save their account.
			radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					RadioButton rb = (RadioButton) radioGroup.findViewById(checkedId);
					saveSelectedItemGoogleAccDlg(context, rb.getText().toString());
				}
			});
			
			RadioButton rb = (RadioButton) view.findViewById(R.id.rb0);
			rb.setText(acc[0]);
			rb.setChecked(true);
			
			if (acc.length > 1) {
				// check the stored account instead of the first one
				boolean isNeedChangeCheckedRB = isEmailInitial() && !acc[0].equalsIgnoreCase(getEmailAccount());
				
				ViewGroup.LayoutParams lp = rb.getLayoutParams();
				// Each extra account gets a new button that reuses rb0's layout params. Checking
				// one of them unchecks rb0 through the RadioGroup.
				for (int i = 1; i < acc.length; i++) {
					RadioButton rbNew = new RadioButton(context);
					rbNew.setLayoutParams(lp);
					rbNew.setGravity(Gravity.CENTER_VERTICAL);
					rbNew.setText(acc[i]);
					radioGroup.addView(rbNew);
					
					if (isNeedChangeCheckedRB) {
						rbNew.setChecked(acc[i].equalsIgnoreCase(getEmailAccount()));
					}
				}
			}
			
			if (tv != null) {
				tv.setText(R.string.dlg_msg_select_or_create_google_acc);
			}
			
			alert.setView(view);
			alert.setNeutralButton(context.getString(R.string.select), onClick);
		}
		
		alert.setPositiveButton(context.getString(R.string.new_acc), onClick);
		alert.setNegativeButton(context.getString(R.string.cancel), onClick);
		
		Log.d(TAG, "alert.show()");
		GlobalVariables.bGoogleAccSelectShow = true;
		alert.show();
	}
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the settings screen. The
	 * "account_types" extra limits account creation to Google accounts.
	 */
	public static void startAddGoogleAccActivity(Context context) {
		Log.d(TAG, "startAddGoogleAccActivity ");
		
		Intent addAccountIntent = new Intent("android.settings.ADD_ACCOUNT_SETTINGS").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		addAccountIntent.putExtra("account_types", new String[] {"com.google"});
		context.startActivity(addAccountIntent);
		
		Toast.makeText(context, R.string.add_google_account, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Switches to the email if it matches a device account, then makes it the token owner.
	 * setTokenMail runs even when there is no match and may start a silent fetch.
	 */
	public void initialGoogleHelper(String email) {
		Log.d(TAG, "initialGoogleHelper " + email);
		
		isValidEmailAccount(email, true);
		setTokenMail(email);
	}
	
	/**
	 * The tmp fields are reset first, so a failed check never leaves values from an earlier token.
	 * The token is sent to Google's tokeninfo endpoint. Success requires HTTP 200, a non-empty
	 * issued_at and a numeric expires_in. The expiry is the current time plus expires_in seconds,
	 * so expires_in 3600 gives now + 3,600,000 ms.
	 */
	public boolean getTokenInfo(String token) {
		Log.d(TAG, "getTokenInfo");
		
		tmpExpirationToken = 0;
		tmpTokenMail = ""; 
		boolean result = false;
		
		if (TextUtils.isEmpty(token)) {
			Log.e(TAG, "getTokenInfo empty token!!!");
		}
		else {		
			String urlStr = "https://www.googleapis.com/oauth2/v1/tokeninfo?id_token=" + token;
			URL url = null;
			try {
				url = new URL(urlStr);
			} catch (Exception e) {
				Log.e(TAG, "getTokenInfo; E: " + e.getMessage());
				return false;		
			}
			
			try {
				HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
		        conn.setRequestMethod("GET");
		        conn.setDefaultUseCaches(false);
		        conn.setDoOutput(true);
		        conn.setDoInput(true);
		        conn.setUseCaches(false);
		        conn.setAllowUserInteraction(false);
		        conn.setRequestProperty("Content-Type", "text/xml");			
		        
		        int rcode = conn.getResponseCode();			
	            BufferedReader rd = null;
	            // Non-200 responses carry their body on the error stream. If that cannot be opened
	            // the normal stream is tried, and a failure there goes to the outer catch.
	            if (rcode != 200) {	            		            	
	            	try {
	            		rd = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
	            	}
	            	catch (Exception e) {
	            		Log.e(TAG, "getTokenInfo; try open ErrorStream - failed!");
	            		rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	            	}                
	            } else {
	                rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	            }
	            
	            // Create a new string builder to hold the result
	            StringBuilder sb = new StringBuilder();
	            String line;
	            while ((line = rd.readLine()) != null) {
	                sb.append(line);
	            }
	            rd.close();
	            conn.disconnect();
	            
	            Log.d(TAG, "getTokenInfo result " + sb.toString());

	            if (rcode == 200) {
            		JSONObject resultJSON;
            		try {
            			resultJSON = new JSONObject(sb.toString());
            			
            			String s = resultJSON.optString("issued_at");
            			String s1 = resultJSON.optString("expires_in");
            			tmpTokenMail = resultJSON.optString("email");
            			            			
            			if (!TextUtils.isEmpty(s)) {
            				Calendar c = Calendar.getInstance();
            				SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd HH:mm:ss", Locale.US);
            				// A missing or non-numeric expires_in makes parseLong throw into the
            				// catch below, and result stays false.
            				tmpExpirationToken = c.getTimeInMillis() + (Long.parseLong(s1) * 1000);
            				
            				s = String.format("email: %s issued_at: %s  cur.time: %s  rest(sec.): %s", 
            						 tmpTokenMail, df.format(tmpExpirationToken), df.format(c.getTime()), s1);
            				
            				result = true;
            				Log.d(TAG, "getTokenInfo OK " + s);            				
            			}
            			else {
            				Log.e(TAG, "getTokenInfo; JSON error: unkn issued_at");
            			}
            		} 
            		catch (Exception e) {
            			Log.e(TAG, "getTokenInfo; JSON error: " + e.getMessage());	
            		}	            		
	            }
	            else {
	            	try {
            			JSONObject resultJSON = new JSONObject(sb.toString());            			
            			
            			String msg = resultJSON.optString("error");
            			String er =  resultJSON.optString("error_description");            			            			
            			
            			Log.e(TAG, "getTokenInfo; error " + msg + " " + er);	
            		} 
            		catch (Exception e) {
            			Log.e(TAG, "getTokenInfo; JSON2 error: " + e.getMessage());	
            		}
	            }
			}
            catch (Exception e) {
            	Log.e(TAG, "getTokenInfo; Connect error " + e.getMessage());				
			}            
		}		
		
		return result;
	}
					
	/**
	 * Downloads the local settings file and, unless skipped, the common set. It does nothing if
	 * settings arrived less than 30 minutes (1,800,000 ms) ago. It also does nothing if a download
	 * started less than one minute (60,000 ms) ago.
	 */
	public void loadSets() {
		Log.d(TAG, "loadSets SETS", 5);
		
		if (System.currentTimeMillis() - GlobalVariables.timeLastDownloadSettingsMsec < 1800000L) 
			return;
		
		if (System.currentTimeMillis() - GlobalVariables.timeStartDownloadSettingsMsec < 60000L)
			return;		
		
		pathDownloadLocalSetsFile = context.getFilesDir() + "/ip"; 
		final String pathDownloadCommonSetFile = context.getFilesDir() + "/ab";
		
		String downloadUrlLocal = String.format("%s%s", "https://files.example/files/bcr/sets/", context.getString(R.string.setFileName));
		String urlCommonSet = String.format("%s%s", "https://files.example/files/bcr/sets/", "common_set");
		
		// The common set is skipped when the saved one is younger than six hours (21,600 s). For
		// example, a dt from 2 hours earlier gives diff 7200. A missing dt falls back to now,
		// giving diff 0, which also skips it. The name check below throws into the catch, so the
		// common set is downloaded for that name.
		String predSet = Crm.getPrefsByKey(context, "part_set1");
		if (!TextUtils.isEmpty(predSet)) {
			try {
				JSONObject jo = new JSONObject(predSet);
				
				String name = jo.getString("name");
				
				if (name.equalsIgnoreCase("Business Card Reader for XXXXX CRM")) {
					throw new RuntimeException("default partner app");
				}
				long now = Calendar.getInstance().getTimeInMillis();
				long dt = jo.optLong("dt", now);
				
				long diff = (now - dt) / 1000;
				Log.d(TAG, "loadSets PARTN SETS = " + jo.optString("name"), 5);
				
				if (diff < 21600L){
					urlCommonSet = "";
					Log.d(TAG, "downloadFileIn Partn SETS < 6 hr!! ", 5);
				}
				
			} catch (Exception e) {
				Log.e(TAG, "loadSets Partn read E " + e.getMessage());
			}			
		} 
		
		
		// On the main thread both downloads run on new threads, and their callbacks run on those
		// threads. On a worker thread they run one after another in the calling thread.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			// The current thread is the main thread
			GlobalVariables.timeStartDownloadSettingsMsec = System.currentTimeMillis();
			downloadFileInThread(downloadUrlLocal, pathDownloadLocalSetsFile, new DownloadFileListener() {
				@Override
				public void callback(boolean res) {
					Log.d(TAG, "loadSets downloadFileInThread SETS -  " + res, 5);
					if (res) {
						GlobalVariables.timeLastDownloadSettingsMsec = System.currentTimeMillis();
						saveJSetsFromAmazonFile(pathDownloadLocalSetsFile, 0);
					}
					else {
						// Clearing the start time lets loadSetsFromAmazon pass its own one-minute
						// check. That fallback also requires a valid token.
						GlobalVariables.timeStartDownloadSettingsMsec = 0;
						loadSetsFromAmazon("bcrsets", context.getString(R.string.setFileName), pathDownloadLocalSetsFile);
					}				
				}			
			});
			
			if (!TextUtils.isEmpty(urlCommonSet)) {
				downloadFileInThread(urlCommonSet, pathDownloadCommonSetFile, new DownloadFileListener() {
					@Override
					public void callback(boolean res) {
						Log.d(TAG, "loadSets downloadPartn SET -  " + res, 5);	
						if (res) {
							saveJSetsFromAmazonFile(pathDownloadCommonSetFile, 1);
						}					
					}			
				});	
			}					
		}
		else {
			// The current thread is a worker thread
			GlobalVariables.timeStartDownloadSettingsMsec = System.currentTimeMillis();
			boolean bDownloadRes = Utils.downloadFile(downloadUrlLocal, pathDownloadLocalSetsFile);
			Log.d(TAG, "loadSets downl SETS -  " + bDownloadRes, 5);
			
			if (bDownloadRes) {
				GlobalVariables.timeLastDownloadSettingsMsec = System.currentTimeMillis();
				saveJSetsFromAmazonFile(pathDownloadLocalSetsFile, 0);
			}
			else {
				GlobalVariables.timeStartDownloadSettingsMsec = 0;
				loadSetsFromAmazon("bcrsets", context.getString(R.string.setFileName), pathDownloadLocalSetsFile);
			}
			
			if (!TextUtils.isEmpty(urlCommonSet)) {
				bDownloadRes = Utils.downloadFile(urlCommonSet, pathDownloadCommonSetFile);
				Log.d(TAG, "loadSets download Partn SET -  " + bDownloadRes, 5);
				if (bDownloadRes) {
					saveJSetsFromAmazonFile(pathDownloadCommonSetFile, 1);
				}
			}
		}		
	}
	
	/**
	 * Downloads a file from S3 with a 30-minute success throttle and a two-minute start throttle.
	 * On completion the failure counter is cleared and the banner table is updated when ver and
	 * baner_id are usable. Waiting for network, failure and cancel all count as failures and clear
	 * the start time so a retry can happen.
	 */
	public void loadReklamaFromAmazon(String bucket, String name, final String outputFilePath, final int ver, final String baner_id) {
		if (System.currentTimeMillis() - GlobalVariables.timeLastDownloadReklMsec < 1800000L) 
			return;
		
		if (System.currentTimeMillis() - GlobalVariables.timeStartDownloadReklMsec < 120000L)
			return;
			
		GlobalVariables.timeStartDownloadReklMsec = System.currentTimeMillis();
		Log.d(TAG, "loadReklFromAmazon " + name + " " + outputFilePath, 5);
		
		try {
			amazonTransferId = 0;
			File file = new File(outputFilePath);

			TransferObserver observer = 
					AmazonUtil.getTransferUtility(context).download(bucket, 
							name, 
							file);	
			
			amazonTransferId = observer.getId();			
			
			observer.setTransferListener(new TransferListener() {
		        @Override
		        public void onStateChanged(int id, TransferState state) {
		    		
		        	Log.d(TAG, String.format("onStateChanged download rekl: %s",			      		  
		      		      state), 5);
		        	switch (state) {
		        	case COMPLETED:
		        		GlobalVariables.timeLastDownloadReklMsec = System.currentTimeMillis();
		        		Crm.savePrefsByKey(context, "reklama_downl_cnt", 0);
		        		
		        		Log.d(TAG, String.format("onStateChanged download rekl :- %s   ver %d   id = %s", outputFilePath, ver, baner_id), 5);		        		
		        		
		        		if (ver > -1 && !TextUtils.isEmpty(baner_id)) {
		        			updateBanerTable(outputFilePath, ver, baner_id);
		        		} break;

		        	case WAITING_FOR_NETWORK:
		        	case FAILED:
		        	case CANCELED:
		        		GlobalVariables.timeStartDownloadReklMsec = 0;
		        		int cnt = Crm.getIntPrefsByKey(context, "reklama_downl_cnt");
		        		// The counter grows from 0 to 5 over five failures. From the sixth failure
		        		// on, each failure sends an error log instead, until a completion resets
		        		// the counter to 0.
		        		if (cnt < 5) {
		        			Crm.savePrefsByKey(context, "reklama_downl_cnt", ++cnt);  
		        		}
		        		else {
		        			Utils.sendLogError(context, "load_rekl_err");
		        		}
		        		break;
		        	case IN_PROGRESS:
		        		break;
		        		
		        	default:
		        		break;
		        	}
		        }
		        @Override
		        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
		        	Log.d(TAG, "onProgressChanged download rekl (bytesCurrent): " + bytesCurrent + " (bytesTotal): " + bytesTotal, 5);
		        }

		        @Override
		        public void onError(int id, Exception e) {
		        	Log.e(TAG, "Error during download rekl: " + id + " " + e.getMessage());
		        }

		    });
		}
		catch (Exception e) {
			Log.e(TAG, "loadReklamaFromAmazon download error 1 " + e.getMessage());
		}
	}
	
	/**
	 * If a row with this ver, id and file already exists, nothing changes. If a row with the same
	 * id and file exists, its ver is updated. Otherwise a row is inserted with the id lowercased.
	 * For example, row 7 with ver 2 and a call with ver 3 updates row 7 to 3. The finally block
	 * closes the database even after the early return.
	 */
	public void updateBanerTable(String fileName, int ver, String baner_id) {
		SQLiteDatabase db = null;		
		try {					
			db = DBManager.getInstance().openDatabase();		
			
			DB.addBanerTable(db);
			
			// quotes are doubled so the values stay inside the SQL string literals
			String banerIdSql = baner_id.toLowerCase().replace("'", "''");
			String fileNameSql = String.valueOf(fileName).replace("'", "''");
			
			String req = String.format("select _id from baner where ver = %d and baner_id = '%s' and filename = '%s'", ver, banerIdSql, fileNameSql);
			
			String[] res = DBManager.getSingleRow(null, req, 1);
			
			if (res != null) {
				return;//record with ver exists							
			}
			else {
				req = String.format("select _id from baner where baner_id = '%s' and filename = '%s'", banerIdSql, fileNameSql);
				res = DBManager.getSingleRow(null, req, 1);
				
				boolean needUpdateRecord = (res != null)?true:false;
				long id = -1;
				
				if (needUpdateRecord) {					
					// A non-numeric _id gives -1, which turns the update into an insert.
					id = Utils.strToInt(res[0], -1);
					needUpdateRecord = (id > -1)? true:false;
				}
				
				ContentValues cv = new ContentValues();
						
				cv.put("ver", ver);
				
				long rec = -1;
				
				if (needUpdateRecord) {
					String condition = "_id = " + id;
					rec = db.update("baner", cv, condition, null);
				}
				else {
					cv.put("baner_id", baner_id.toLowerCase());
					cv.put("filename", fileName);
					
					rec = db.insert("baner", null, cv);
				}
				
				Log.d(TAG, String.format("updateBanerTable; update - %s rec = %d", needUpdateRecord, rec), 5);
			}
						
		} catch (Exception e) {
			Log.e(TAG, "updateBanerTable; E: " + e.getMessage());
		}
		finally {
			DBManager.getInstance().closeDatabase();
		}
	}	
	
	/**
	 * Uses the same two throttles as loadSets and also requires a valid token. On completion the
	 * file is parsed as local settings. On failure the start time is cleared, and outside debug
	 * mode the bundled raw "sets" resource is written to the same path and parsed instead.
	 */
	public void loadSetsFromAmazon(String bucket, String name, final String outputFilePath) {
		if (System.currentTimeMillis() - GlobalVariables.timeLastDownloadSettingsMsec < 1800000L) 
			return;
		
		if (System.currentTimeMillis() - GlobalVariables.timeStartDownloadSettingsMsec < 60000L)
			return;
		
		if (!isValidToken()) return;
		
		GlobalVariables.timeStartDownloadSettingsMsec = System.currentTimeMillis();
		if (Utils.isDebugMode(context)) {
			Log.d(TAG, "loadSetsFromAmazon " + name + " " + outputFilePath);
		}
				
		try {
			amazonTransferId = 0;
			File file = new File(outputFilePath);

			TransferObserver observer = 
					AmazonUtil.getTransferUtility(context).download(bucket, 
							name, 
							file);	
			
			amazonTransferId = observer.getId();
			
			Log.d(TAG, "startAmazonTransfer download amazonTransferId = " + amazonTransferId);
			observer.setTransferListener(new TransferListener() {
		        @Override
		        public void onStateChanged(int id, TransferState state) {
		    		
		        	Log.d(TAG, String.format("onStateChanged download: %s",			      		  
		      		      state));
		        	switch (state) {
		        	case COMPLETED:
		        		GlobalVariables.timeLastDownloadSettingsMsec = System.currentTimeMillis();
		        		saveJSetsFromAmazonFile(outputFilePath, 0);
		        		
		        		break;

		        	case WAITING_FOR_NETWORK:
		        	case FAILED:
		        	case CANCELED:
		        		
		        		GlobalVariables.timeStartDownloadSettingsMsec = 0;
		        		
		        		Log.d(TAG, "startAmazonTransfer download SET error - try load with raw", 5);
		        		
		        		if (!CrmData.isDebugMode()) {
		        			boolean bRawSet = Utils.saveTxtDataToFile(context, outputFilePath, Utils.getDataFromRawResource(context, R.raw.sets));
		        			Log.d(TAG, "startAmazonTransfer download RAW SET - " + bRawSet, 5);
		        			
		        			if (bRawSet) {
		        				saveJSetsFromAmazonFile(outputFilePath, 0);		        			
		        			}
		        		}

		        		break;
		        	case IN_PROGRESS:
		        		break;
		        		
		        	default:
		        		break;
		        	}
		        }

		        @Override
		        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {   	
		        	Log.d(TAG, "onProgressChanged download (bytesCurrent): " + bytesCurrent + " (bytesTotal): " + bytesTotal, 1);
		        }

		        @Override
		        public void onError(int id, Exception e) {
		        	Log.e(TAG, "Error during download: " + id + " " + e.getMessage(), 1);
		        }

		    });
		}
		catch (Exception unke) {
			Log.e(TAG, "startAmazonTransfer download error " + unke.getMessage());
		}
	}
	
	/**
	 * Runs on a new thread. The && stops after a failed download, so the table changes only when
	 * the file arrived and ver and banerId are usable.
	 */
	public void downloadBaner(final String url, final String filePath, final int ver, final String banerId) {
		Log.d(TAG, "downloadBaner try " + ver + "  " + banerId, 5);
		
		Thread t = new Thread(new Runnable(){
			public void run(){
				if (Utils.downloadFile(url, filePath) &&
					ver > -1 && !TextUtils.isEmpty(banerId)) {
					updateBanerTable(filePath, ver, banerId);
				}
        	}
		});
		
		t.start();		
	}
	
	/**
	 * The listener is called on the new thread, not the caller's, so it must not touch views
	 * directly. A null listener is allowed.
	 */
	public void downloadFileInThread(final String url, final String filePath, final DownloadFileListener dfl) {
		Log.d(TAG, "downloadFileInThread ", 5);
		Thread t = new Thread(new Runnable(){
			public void run(){
				boolean res = Utils.downloadFile(url, filePath);
				if (dfl != null) {
					dfl.callback(res);
				}				
        	}
		});
		
		t.start();		
	}

	/**
	 * Stores each settings section in preferences, using the defaults given when keys are missing.
	 * "offers" recurses into its "present" and "network" objects. Each call catches its own
	 * exceptions, so one bad section does not stop the others.
	 */
	private void processingSetSections(String type, JSONObject jo) {
		try {
			switch (type) {
			case "ocr_server":
				boolean bVal = jo.optBoolean("recogn_access", true);
				Crm.savePrefsByKey(context, "avb_access", bVal);
				
				bVal = jo.optBoolean("abby_recogn_access", false);
				Crm.savePrefsByKey(context, "abby_access", bVal);
				
				int iVal = jo.optInt("timeout_connect", 10000);
				Crm.savePrefsByKey(context, "avb_conn_timeout", "" + iVal);
				
				iVal = jo.optInt("recogn_delay", 11);
				Crm.savePrefsByKey(context, "avb_recogn_delay", "" + iVal);
			
				JSONArray ja = jo.optJSONArray("hosts");	
				if (ja != null) {
					processingSetArraySections("hosts", ja);
				}
				break;
				
			case "logs":
				bVal = jo.optBoolean("deny_send_log", false);
				Crm.savePrefsByKey(context, "deny_send_log", bVal);
				
				bVal = jo.optBoolean("log_err_avb", true);
				Crm.savePrefsByKey(context, "log_err_avb", bVal);	
				
				bVal = jo.optBoolean("log_err_avb_first", false);
				Crm.savePrefsByKey(context, "log_err_avb_first", bVal);			
				
				bVal = jo.optBoolean("log_err_save_crm", true);
				Crm.savePrefsByKey(context, "log_err_save_crm", bVal);	
				break;
				
			case "other":							
				String sVal = jo.optString("subdir_img");
				Crm.savePrefsByKey(context, "subdir_img", sVal);
				break;
				
			case "offers":
				JSONObject js = jo.optJSONObject("present");	
				if (js != null) {
					processingSetSections("present", js);
				}
				
				js = jo.optJSONObject("network");	
				if (js != null) {
					processingSetSections("network", js);
				}
				break;
				
			case "present":
				bVal = jo.optBoolean("active", false);
				int time = jo.optInt("time", -1);
				int cnt = jo.optInt("cnt", 0);
				
				
				// The offer is active only with an hour from 0 to 23 and a positive count. For
				// example, active, time 9 and cnt 3 gives "t093". Anything else gives "f000".
				bVal = bVal &&
					   (time > -1 && time < 24) &&
					   cnt > 0;
				
				String value;
				if (bVal) {
					value = String.format("t%02d%d", time, cnt);
				}
				else {
					value = "f000";
				}			
				 
				Crm.savePrefsByKey(context, "pref_halyava", value);
				Utils.procesingPresent(context, true);
				
				break;
				
			case "network":
				bVal = jo.optBoolean("active", false);
				int ver = jo.optInt("ver", -1);
				cnt = jo.optInt("cnt", 0);					
				
				// Requires ver > 0 and cnt > 0. For example, ver 5 and cnt 2 gives "t:005:2", and
				// otherwise "f:000:0".
				bVal = bVal &&
					   (ver > 0) &&
					   cnt > 0;
				
				if (bVal) {			
					value = String.format("t:%03d:%d", ver,cnt);
				}
				else {
					value = "f:000:0";
				}
				
				Utils.procesingNetWorkOffer(context, value);
				
				break;
			case "banner":	
											
				Utils.procesingReklama(context, jo);				
				break;
			}
		}
		catch (Exception e) {
			Log.e(TAG, String.format("processingSetSections (%s) E: %s", type, e.getMessage()));
		}
	}
	
	/**
	 * For "hosts", each entry with an ip and port that forms a valid URL is saved as "ip:port" in
	 * the next slot, loc_ip0, loc_ip1 and so on. Entries that are skipped use no slot. The slots
	 * left up to loc_ip4 are then cleared. For example, two valid hosts give setIp 1, fill loc_ip0
	 * and loc_ip1, and clear loc_ip2 to loc_ip4.
	 */
	private void processingSetArraySections(String type, JSONArray ja) {
		try {		
			switch (type) {
				case "hosts":
					int setIp = -1; 
					JSONObject jo;
					for (int i = 0; i < ja.length(); i++) {
						jo = (JSONObject) ja.get(i);
						if (jo != null) {
							String url = jo.optString("ip");
							int port = jo.optInt("port", -1);
							
							if (!TextUtils.isEmpty(url) && port != -1) {
								url = url + ":" + port;
								
								if (Utils.isUrlValid("http://" + url))
								{
									Crm.savePrefsByKey(context, "loc_ip" + (++setIp), url);
									Log.d(TAG, "procSetArraySections load ip " + setIp + "  = " + url);
								}
								else {
									Log.e(TAG, "procSetArraySections valid ip error - " + url);
								}											
							}							
						}
					}
					
					// When more than five hosts are valid, slots past loc_ip4 are written and
					// nothing is cleared.
					if (setIp < 4) {
						for (int i = setIp + 1; i < 5; i++) {
							Crm.savePrefsByKey(context, "loc_ip" + i, "");							
						}
					}
				break;
				case "enrichment":
					
					String name, key, value;
					int ver;
					for (int i = 0; i < ja.length(); i++) {
						jo = (JSONObject) ja.get(i);
						if (jo != null) {
							name = jo.optString("name");
							key = jo.optString("key");
							
							if (TextUtils.isEmpty(name) ||
								TextUtils.isEmpty(key)) {
								
								continue;
							}							
							// Only the first entry with this name and a non-empty key is saved, as
							// "key:ver". For example, key "k" with ver 2 gives "k:2". This break
							// leaves the for loop, and the break after it leaves the switch.
							if (name.equalsIgnoreCase("daaata.io")) {								
								ver = jo.optInt("ver", 0);
								value = String.format("%s:%d", key, ver);
								
								Crm.savePrefsByKey(context, "fc_key_type", value);
								break;
							}
						}
					}
				break;
			}			
		}
		catch (Exception e) {
			Log.e(TAG, String.format("procSetArraySections (%s) E: %s", type, e.getMessage()));
		}		
	}	

	/**
	 * Reads the whole file and parses it as JSON. A read or parse failure logs the error and
	 * returns, leaving the file in place. On success, type 0 handles local settings and type 1
	 * handles the common set, and the file is then deleted.
	 */
	public void saveJSetsFromAmazonFile(String path, int type) {
		Log.d(TAG, "saveJSetsFromAmazonFile " + type);
		
		JSONObject jo;		
		char[] buffer = null;
		File f;
		
		try {
			f = new File(path);
			FileReader reader = new FileReader(f);
			
			buffer = new char[(int) f.length()];
			reader.read(buffer);
			jo = new JSONObject(String.valueOf(buffer));	        			
		}
		catch (Exception ex) {
			try {
				Log.e(TAG, String.format("saveJSetsFromAmazonFile (%s) E: %s", String.valueOf(buffer), ex.getMessage()));
			}
			catch (Exception e) {} 
			
			return;
		}
		
		switch (type) {
			case 0: procSetsJson(jo); break;
			case 1: procCommonSetsJson(jo); break;
			
			default:
				Log.e(TAG, "saveJSetsFromAmazonFile Unkn type " + type);
			break;		
		}
		
		try {
			f.delete();
		}
		catch (Exception e) {} 
	}
	
	/**
	 * Each of the three sections is read in its own try, so a missing one, where getJSONObject
	 * throws, does not block the rest. From "enrichment" only the "tc" child is stored.
	 */
	private void procCommonSetsJson(JSONObject jo) {
		if (jo != null) {
			if (Utils.isDebugMode(context)) {
				Log.d(TAG, String.format("procCommonSetsJson jo (%s) ", jo.toString()), 5);	
			}			
			
			JSONObject jsonObject;
			String[] params = new String[]{"ocr", "enrichment", "spec_offer" };
			for (int i = 0; i < params.length; i++) {
				try {
					jsonObject = jo.getJSONObject(params[i]);
	
					if (Utils.isDebugMode(context)) {
						Log.d(TAG, String.format("procCommonSetsJson for i (%s) ", jsonObject.toString()), 5);
					}
					
					switch (params[i]) {
						case "ocr":		
							jsonObject.put("dt", Calendar.getInstance().getTimeInMillis());
							Crm.savePrefsByKey(context, "part_set1", jsonObject.toString());
							Log.d(TAG, String.format("procCommonSetsJson  <%s>) ", jsonObject.opt("name")), 5);
						break;
						case "enrichment":
							jsonObject = jsonObject.optJSONObject("tc");							
							if (jsonObject != null) {
								Crm.savePrefsByKey(context, "tcls_set1", jsonObject.toString());
							}
						break;
						case "spec_offer":
							if (jsonObject != null) {
								Crm.savePrefsByKey(context, "spec_offer_set", jsonObject.toString());
							}
							break;
						default: throw new RuntimeException("Unknown set!");
					}
				}
				catch (Exception e) {
					Log.e(TAG, String.format("procCommonSetsJson set %s!!! E: %s", params[i], e.getMessage()));
				}
			}
			
			// This overwrites the "ocr" entry written in the loop, so part_set1 ends up holding
			// the whole object stamped with dt. loadSets reads its name and dt back for the
			// six-hour check.
			try {
				jo.put("dt", Calendar.getInstance().getTimeInMillis());
				Crm.savePrefsByKey(context, "part_set1", jo.toString());
			}
			catch (Exception e) {
				Log.e(TAG, "procCommonSetsJson !!! E: " + e.getMessage());
			}
		}
	}
	
	/**
	 * A file older than the stored "sets_ver" is ignored. Equal or newer versions are applied and
	 * their version is stored. For example, stored 4 with file ver 3 is skipped, while ver 4 is
	 * applied again. A missing ver counts as 0.
	 */
	private void procSetsJson(JSONObject jo) {
		if (jo != null) {
			Log.d(TAG, "procSetsJson");
			int ver = jo.optInt("ver", 0);
			int predSetVer = Crm.getIntPrefsByKey(context, "sets_ver");
			if (predSetVer > ver) {
				Log.e(TAG, String.format("procSetsJson cur ver (%d) < pred (%d) ", ver, predSetVer), 5);
			}
			else {
				String[] sections = new String[]{"ocr_server", "logs", "offers", "banner", "other" };
				
				String[] sectionArr = new String[]{"enrichment" };
				
				try {
					JSONObject jsonObject;
					int i;
					for (i = 0; i < sections.length; i++) {
						jsonObject = jo.optJSONObject(sections[i]);
						if (jsonObject != null) {
							processingSetSections(sections[i], jsonObject);
						}	
					}					
					
					JSONArray ja;
					for (i = 0; i < sectionArr.length; i++) {
						ja = jo.optJSONArray(sectionArr[i]);
						if (ja != null) {
							processingSetArraySections(sectionArr[i], ja);
						}	
					}
					
					Crm.savePrefsByKey(context, "sets_ver", ver);
				}
				catch (Exception e) {
					Log.e(TAG, "procSetsJson !!! E: " + e.getMessage());
				}
			}
		}
	}
	
	public interface DownloadFileListener {
		public void callback(boolean res);
	}
	
	
	/**
	 * The constructor clears lastTimeSyncSucc. The background step waits out any token fetch and
	 * gets the sync manager. onPostExecute then writes to the dataset and calls synchronize.
	 */
	class SyncAsyncTask extends AsyncTaskCB {
		
		Dataset.SyncCallback syncCallback;
		CognitoSyncManager client;
		String typeOperation;
		
		public SyncAsyncTask(Context context, String typeOp, Dataset.SyncCallback syncCallback, GoogleHelperCallbackListener ghCallbackLisener) {
			this.context = context;
			typeOperation = typeOp;
			this.syncCallback = syncCallback;
			this.ghCallbackLisener = ghCallbackLisener;
			GlobalVariables.lastTimeSyncSucc = 0;
		}
		@Override
		protected void onPreExecute() {		
			super.onPreExecute();
		}	
		
		/**
		 * isAllOk becomes true only if the sync manager could be obtained. Otherwise onPostExecute
		 * reports "Sync error".
		 */
		@Override
		protected Void doInBackground(Void... params) {				
			Log.d(TAG, "SyncAsyncTask doInBackground ");	
						
			waitIfNeed();	
			
			try {
				client = AmazonUtil.getSyncManag(context);
				isAllOk = true;
			}
			catch (Exception ex) {				
				Log.e(TAG, "SyncAsyncTask doInBackground getSyncManag " + ex.getMessage());
			}
			
			return null;
		}
		/**
		 * The dataset is named after the current CRM type. The push id is updated only when the
		 * current one is non-empty and differs from the stored one, and a failure there is logged
		 * without stopping the sync.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			Log.d(TAG, "SyncAsyncTask  onPostExecute =" + isAllOk);			
			
			if (!isAllOk) {				
				tryCallbackMsg("Sync error", statusOperation.ERROR);
			}
			else {
				// Open or create the dataset of the current CRM type. The Dataset is
				// not synchronized with the remote service until synchronize() is called.

				Dataset dataset = client.openOrCreateDataset(Crm.getTypeCrmFromSet(context));
				try {
					Log.d(TAG, String.format("SyncAsyncTask  onPostExecute (dataset=%s)  typeOperation=%s", Crm.getTypeCrmFromSet(context), typeOperation));
					
					//попытка записи в Сagnito токена.				
					try {
						String push_key = dataset.get("push_id");				
						String curr_push_key = Utils.getPushNotifId(context);
						
						if (!TextUtils.isEmpty(curr_push_key) &&
								!curr_push_key.equalsIgnoreCase(push_key)) {
							dataset.put("push_id", curr_push_key);
						}	
						
					} catch (Exception e) {
						Log.e(TAG, "SyncAsyncTask  push_key sync E " + e.getMessage());					
					}
					// An operation code starting with '2' writes the recognition counters. Each
					// later letter adds its fields: B and O for purchases, R for the recognition
					// date, F for email and user type. Unknown letters are ignored. For example,
					// "2BR" writes total/used, the buy fields and date_rcgn. An empty code throws
					// here and becomes the error callback below.
					if (typeOperation.substring(0, 1).equalsIgnoreCase("2")) {
						Calendar c = Calendar.getInstance();
						SimpleDateFormat df = new SimpleDateFormat("yyMMdd HHmmss", Locale.US);
						
						dataset.put("total", "" + tmpCountRecgn);
						dataset.put("used", "" + tmpUsedRecgn);
						
						char typeOp;
						for (char ch : typeOperation.substring(1, typeOperation.length()).toCharArray()) {
							typeOp = ch;
							
							switch (typeOp) {
							case 'B':
								dataset.put("date_buy", df.format(c.getTime()));
								dataset.put("last_buy", "" + tmpBuyCount);
								// The total adds this purchase to the earlier sum, so tmpBuyCount
								// 2 and tmpAllBuyCount 10 store "12".
								dataset.put("total_buy", "" + (tmpBuyCount + tmpAllBuyCount));
								break;
							case 'O':
								dataset.put("date_buy_corp", df.format(c.getTime()));
								dataset.put("last_buy_corp", "" + tmpBuyCorpCount);
								dataset.put("total_buy_corp", "" + (tmpBuyCorpCount + tmpAllBuyCorpCount));
								break;
							case 'R':
								dataset.put("date_rcgn", df.format(c.getTime()));
							
								break;
							case 'F':
								dataset.put("email", emailAccount);
								dataset.put("type", tmpTypeUser);								
								break;																		
							}
						}		
						
					}
					
					// Push the Dataset to the remote service; the result is reported through syncCallback.
					dataset.synchronize(syncCallback);
				}
				catch (Exception e) {
				//not get data or set data from Cognito!	
					Log.e(TAG, "SyncAsyncTask  onPostExecute error " + e.getMessage());															
					tryCallbackMsg("Error setting data", statusOperation.ERROR);
				}			
			}							
		}	
	}
	
	/**
	 * Reads the local copy of the dataset without synchronizing. Returns null when the key is
	 * absent or the dataset cannot be opened.
	 */
	public String getDataFromCognitoDB(String key) {
		String result = null;
		
		try {
			Dataset dataset = AmazonUtil.getSyncManag(context).openOrCreateDataset(Crm.getTypeCrmFromSet(context));

			result = dataset.get(key);		
		}
		catch (Exception ex) {
			Log.e(TAG, "getDataFromCognitoDB E:" + ex.getMessage());
		}

		return result;
	}
	
	/**
	 * Returns true once put succeeds locally. The value reaches the service only at a later
	 * synchronize, such as the one in SyncAsyncTask.
	 */
	public boolean setDataToCognitoDB(String key, String data) {		
		boolean result = false;
		
		try {
			Dataset dataset = AmazonUtil.getSyncManag(context).openOrCreateDataset(Crm.getTypeCrmFromSet(context));
			
			dataset.put(key, data);
			result = true;
		}
		catch (Exception ex) {
			Log.e(TAG, "setDataToCognitoDB E:" + ex.getMessage());
		}
		
		return result;
	}		
}
