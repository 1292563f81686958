/*
 * Runs the main capture screen. The user picks a card image from the camera or the gallery, or
 * scans a QR code, and the screen sends the image for recognition and passes the text to
 * ShowEditActivity. Recognition first tries a socket request ("012") through OCRServerManager when
 * the access prefs allow it. Otherwise, or when every server cancels, it falls back to
 * RecognitionService, whose result returns through a PendingIntent to onActivityResult. Before any
 * capture, runSync and syncComplet set the shared sync flags and
 * GlobalVariables.countAccessWithoutSync, which decide whether tryLunchEditActivity runs at once
 * or after a sync. The _isRecognizing flag drives onUpdate, which swaps the input buttons for the
 * progress bar, and banners rotate on each resume.
 */
package com.fenvidex.businesscardreader;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.fenvidex.businesscardreader.abbyy.ocr4.RecognitionService;
import com.fenvidex.businesscardreader.billing.Billing;
import com.fenvidex.ui.CircularProgressBar;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MainBaseActivity extends BaseActivity
{
	/**
	 * Checked before a QR scan and before a capture; if any of these is denied,
	 * onRequestPermissionsResult shows a toast and stops.
	 */
	final String[] PERMISSIONS_REQUIRED = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
	private final static int PERMISSION_REQUEST_CODE = 1;
	private final static int ADD_GOOGLE_ACC = 9087;
 	/**
 	 * Extra key under which imageUri is attached to the PendingIntent handed to
 	 * RecognitionService.
 	 */
 	private static final String KEY_IMAGE_URI = "com.fenvidex.businesscardreader.ocr4.IMAGE_URI";
	private static final int TAKE_PICTURE = 10;
	private static final int SELECT_FILE = 11;
	/**
	 * Request code of the PendingIntent given to RecognitionService, so its outcome arrives in
	 * onActivityResult like an activity result.
	 */
	private static final int REQUEST_CODE_RECOGNITION_FINISHED = 13;
	private static final int QR_SCAN = 115;
	private static final int START_INTRO_ACTIVITY = 140;
	private static final String LOG_TAG = "MainBaseActivity";
	/**
	 * RecognitionDone treats any result shorter than this many characters as a failed recognition
	 * and only shows a toast.
	 */
	private static final int MIN_RECOGNITION_SIZE = 10;
	/**
	 * Name of the banner file now shown in the advertising button. It is static, so it outlives a
	 * recreated activity, and it is reset to "" when decoding fails so the next showReklama tries
	 * again.
	 */
	private static String fileNameReklama = "";	
	private static String selectedEmail = "";
	/**
	 * Highest percent reported so far; progress broadcasts that do not exceed it are dropped, and
	 * each new recognition resets it to 0.
	 */
	private static int oldProgress = 0;
	/**
	 * Start times in milliseconds of the service and socket recognitions, used only to log and
	 * show elapsed time.
	 */
	private static long timeOldRecogn = 0;
	private static long timeAvbRecogn = 0;
	
	/**
	 * Set by cancelClick and reset by startRecognition; a "012" response that comes back
	 * RESULT_CANCELED while this is true ends recognition instead of trying another server.
	 */
	private static boolean isCanceled = false;
	private BroadcastReceiver _progressReceiver;
	private BroadcastReceiver _socketResponseReceiver;
	
	private CircularProgressBar waitProgressBar;
	private Uri imageUri = null;
	ImageButton takePhotoButton;
	
	private boolean isShowQRScanButton = false;
	final static boolean TEST_MODE2 = false;
	
    // Запуск intro.
    static boolean introShowed = false;
    /**
     * Chooses between the camera and the gallery in tryLunchEditActivity, and decides in
     * RecognitionDone whether the fixed camera file or the picked file is archived.
     */
    private static boolean captureImgFromCamera = true; 
    /**
     * When true, onResume opens the editor with dataFromVcard instead of running the normal flow;
     * it is set by a "vcard_send" intent or by a successful QR scan.
     */
    public static boolean bDataFromVcard = false;
    public static boolean bVcardDontDestroyApk = true;
    
    // синхронизация биллинга
    private boolean isSyncInProcess = false;
    /**
     * Result of the last finished sync; together with GlobalVariables.lastTimeSyncSucc it lets a
     * capture start without a new sync.
     */
    private boolean isSyncSuccess = false;
    /**
     * False from the moment a sync starts until syncComplet runs; while it is false and no
     * sync-free credits remain, a capture triggers a sync instead.
     */
    private boolean isSyncComplete = false;

    /**
     * Set when the user asks to capture, so a sync that finishes successfully later goes straight
     * on to tryLunchEditActivity.
     */
    private boolean isNeedLunch = false;
    /**
     * True while the intro activity is shown; onResume then skips account selection, and the
     * START_INTRO_ACTIVITY result clears it.
     */
    private boolean afterLunchIntro = false;
    private String dataFromVcard = "";    
    /**
     * Guards startRecognition against a second start and tells onUpdate which controls to show.
     */
    private boolean _isRecognizing = false;
	
	/**
	 * Code of the last socket request sent. A "122" response is handled only while it still
	 * matches, and it is cleared once that sync ends.
	 */
	private String _codeRequest = "";
	private String _paramRequest = "";
	
	/**
	 * Result type passed to the editor when test mode skips capture.
	 */
	static final RecognitionResultType defaultRecognitionResultType = RecognitionResultType.XML;

	/**
	 * Returns 0 when the billing type is "1", so in that mode each capture must be preceded by a
	 * sync; otherwise returns the count of captures still allowed without syncing, which
	 * syncComplet sets.
	 */
	private int getCountCredWithoutSync() {		
		return ("1".equalsIgnoreCase(CrmData.getBillingType())) ? 0 : GlobalVariables.countAccessWithoutSync; 
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
 		super.onCreate(savedInstanceState);
 		Log.d(LOG_TAG, "onCreate", 5);
		setContentView(R.layout.activity_main);

		Init(savedInstanceState);
		
		waitProgressBar = (CircularProgressBar) findViewById(R.id.waitProgressBar);
		takePhotoButton = (ImageButton) findViewById(R.id.takePhotoButton);		
		
		// Cleared here because onResume finishes the activity whenever this flag is set.
		GlobalVariables.needDestroyApk = false;
		try {
			Intent intent = getIntent();
			String action = intent.getAction();
			String type = intent.getType();

			// An intent of type "vcard_send" carries the card text in an extra of the same name;
			// an empty text leaves bDataFromVcard unchanged, so the normal flow runs.
			if (type != null) {
				if (type.equalsIgnoreCase("vcard_send")) {					
					dataFromVcard = intent.getStringExtra("vcard_send");
					if (!TextUtils.isEmpty(dataFromVcard)) {
						bDataFromVcard = true;					 
					}				
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "onCreate getIntent E: " + e.getMessage());
		}

		onUpdate();
		
		onUpdateAddons(); 
		
		ShowIntro();
		
		// при перезапуске activity обновляем подключения к битриксу
		if (Crm.getTypeCrmFromSet(this).equalsIgnoreCase("bitrix24")
				&& !TextUtils.isEmpty(Crm.getCrmUserName(this))) {
			bitrixRefreshCRMPreferenceDlg(true);
		}

		// если в multi режиме, запрещаем сохранение параметров подключения к crm
		if (CrmData.isMultiMode()) {
			isShowQRScanButton = true;
			String req = "select count(*) from log where crm_id=1 and login<>''";
			String[] res = DBManager.getSingleRow(null, req, 1);
			if (res != null && !res[0].equalsIgnoreCase("0")) {
				DBManager.getInstance().openDatabase().execSQL("update log set login='',url='http://',psw='',logged=0 where crm_id=1 and login<>'';");
				DBManager.getInstance().closeDatabase();
				bitrixRefreshCRMPreferenceDlg(false);
			}
		}

		if (isShowQRScanButton) {
			this.findViewById(R.id.qrScanBtn).setVisibility(View.VISIBLE);
		} else {
			this.findViewById(R.id.qrScanBtn).setVisibility(View.GONE);
		}
	}

	/**
	 * The dialog cannot be dismissed by back. With bStartActivity true, OK first overwrites the
	 * saved account with empty values and then opens CrmPreferencesActivity; with false, OK only
	 * closes it.
	 */
	private void bitrixRefreshCRMPreferenceDlg(final boolean bStartActivity) {
		Log.d(LOG_TAG, "bitrixRefreshCRMPreferenceDlg");
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.warning);
		alert.setCancelable(false);
		alert.setMessage(R.string.dlg_bitrix_refresh_connect);
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (bStartActivity) {
					Crm.saveCrmAccountInfo(MainBaseActivity.this, "http://", "", "", "", "", true);
					Intent intent = new Intent(MainBaseActivity.this, CrmPreferencesActivity.class);
					startActivity(intent);
				}
			}
		});
		alert.show();
	};

	public void startQRScan() {
		Log.d(LOG_TAG, "startQRScan;");

		// Returns when Utils.checkPermission reports a missing permission; the scanner result
		// comes back under QR_SCAN.
		if (!Utils.checkPermission(this, PERMISSIONS_REQUIRED, PERMISSION_REQUEST_CODE, true)) {
			return;
		}
		Intent intent = new Intent(this, ScannerActivity.class);
		startActivityForResult(intent, QR_SCAN);
		Utils.sendStatistic(mTracker, "Recognize", "Start Scan QR", null, 1);

	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Log.d(LOG_TAG, "onStart", 9);
		// Progress only moves forward: for broadcasts of 10, 30 and 20, the 20 is ignored. A
		// missing message becomes the recognizing text below 100 and the done text at 100.
		_progressReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				int progress = intent.getIntExtra("com.fenvidex.businesscardreader.abbyy.ocr4.RECOGNITION_PROGRESS", 0);
				String msg = intent.getStringExtra("com.fenvidex.businesscardreader.abbyy.ocr4.RECOGNITION_MESSAGE");
				if (oldProgress < progress) {
					oldProgress = progress;
					if (TextUtils.isEmpty(msg)) {
						msg = (progress < 100) ?  getString(R.string.progres_status_recognition) :
							getString(R.string.progres_status_done);
					}
					waitProgressBar.setProgress(progress);

					waitProgressBar.setSubTitle(msg);
					waitProgressBar.setTitle(progress + "%");
					onUpdate();
				}
			}
		};
		_socketResponseReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				handleSocketResponse(intent);
			}
		};
		// Both receivers are registered in onStart and removed in onStop, so broadcasts sent while
		// the activity is stopped are never seen here.
		registerReceiver(_socketResponseReceiver, new IntentFilter("com.fenvidex.businesscardreader.socket_req_result"));
		registerReceiver(_progressReceiver, new IntentFilter("com.fenvidex.businesscardreader.abbyy.ocr4.action.RECOGNITION_PROGRESS"));
	}


 	@Override
	protected void onStop()
	{
		super.onStop();
		Log.d(LOG_TAG, "onStop", 9);
		if (_progressReceiver != null) {
			unregisterReceiver(_progressReceiver);
		}		
		if (_socketResponseReceiver != null) {
			unregisterReceiver(_socketResponseReceiver);
		}		
	}
	
    @Override
	protected void onResume()
	{
		super.onResume();
		Log.d(LOG_TAG, "onResume()", 5);
		refreshLanguageFlags();
		
		sendLogsIfNeed();
		// With an account email set, the order is: finish if asked; else open the vcard data; else
		// repeat the last scan type or sync in the background, then refresh the banner, the
		// low-credit dialog and the controls.
		if (GoogleHelper.isEmailInitial()) {
			Log.d(LOG_TAG, "onResume EmailInitial - ok", 5);
			
			if (GlobalVariables.needDestroyApk) {			
				Log.d(LOG_TAG, "needDestroyApk", 1);
				bVcardDontDestroyApk = true;
				finish();
			} else {
				if (bDataFromVcard) {
					ShowEditActivity(dataFromVcard, RecognitionResultType.VCARD, false, null);
					bVcardDontDestroyApk = false;
				} else {
					if (GlobalVariables.needScanAgain) {
						GlobalVariables.needScanAgain = false;
						// last_type_scan is written by RecognitionDone: 0 after a camera capture
						// and 1 after a gallery pick, so performClick repeats the same kind of
						// scan.
						if (Crm.getIntPrefsByKey(this, "last_type_scan") == 0) {
							this.findViewById(R.id.takePhotoButton).performClick();
						} else {
							this.findViewById(R.id.galleryBtn).performClick();
						}
					} else if (!"1".equalsIgnoreCase(CrmData.getBillingType())) {
						runSync(false);
					}

					showReklama();
					showDlgAboutFewCreditLeft();
					onUpdate();
				}
			}

		} else {
			// Without an account email, account selection waits until the intro activity has
			// returned, because START_INTRO_ACTIVITY clears afterLunchIntro before onResume runs.
			if (afterLunchIntro) {
				Log.d(LOG_TAG, "onResume() afterLunchIntro reqRepm = "
						+ processingRequestPermission, 5);
				if (GlobalVariables.needDestroyApk) {
					Log.d(LOG_TAG, "needDestroyApk", 5);
					// Resetting introShowed lets ShowIntroView start the intro again in a later
					// activity of the same process.
					introShowed = false;
					finish();
				}
			} else {
				Log.d(LOG_TAG,
						"onResume() GoogleHelper.isEmail reqRepm = "
								+ processingRequestPermission, 5);
				selectAndSaveAccount();
			}
		}
	}
    
    @Override
	protected void onDestroy()
	{
    	Log.d(LOG_TAG, "onDestroy()", 3);
		super.onDestroy();
		
		sendLogsIfNeed();
		// Recognition is stopped only when the activity is really finishing, not when it is
		// destroyed for a configuration change.
		if (isFinishing()) {
			stopRecognition();
		}
	}

    /**
     * The view tag holds the banner id set by showReklamaAnimat; the link opened is the one
     * showReklama saved for the current banner.
     */
    public void onAdvertisingClick(View view) {

    	String str = null;
    	if (view.getTag() != null) {
    		str = view.getTag().toString();
    	}
		Log.d(LOG_TAG, "onAdvertisingClick : " + str);
		if (!TextUtils.isEmpty(str)) {
			Utils.sendStatistic(mTracker, "Baner", "Click " + view.getTag().toString(), null, 1);
		}
		String url = Crm.getPrefsByKey(this, "reklama_url_click");
		if (Utils.isUrlValid(url)) {
			Utils.runUrl(this, url);
		}
    }
    
    private void sendLogsIfNeed() {
		if (!TextUtils.isEmpty(Crm.getPrefsByKey(this, "log_pref"))) {
			Utils.SendLogsTask slt = new Utils.SendLogsTask(this);
			slt.execute();

		}
    }
    
    /**
     * Shown at most once, because canshowdlgltcr is cleared before the dialog appears. It needs
     * more than 100 total credits and at most 10 left: total 200 and used 192 leaves 8 and shows
     * it, while a total of 50 never does.
     */
    private void showDlgAboutFewCreditLeft() {
		if (Crm.getBoolPrefsByKey(this, "canshowdlgltcr")
				&& !Crm.isCorporateUser(this)) {
 
			long total = Billing.getBillingPtr().getTotalCount();
			long used = Billing.getBillingPtr().getUsedCount();
			Log.d(LOG_TAG, String.format("showDlgAboutFewCreditLeft : t - %d u - %d ", total, used), 5);
			if (total > 100) {
 				if (total - used <= 10) {
					Crm.savePrefsByKey(this, "canshowdlgltcr", false);
					
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					alert.setCancelable(true);					
					alert.setTitle(R.string.warning);
					alert.setMessage(R.string.dlgOfferBuyCredits);
					alert.setPositiveButton(R.string.buy_now, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(MainBaseActivity.this, BillingActivity.class);
							startActivity(intent);
						}
					});
					alert.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					alert.show();
				}
 			}
		}
	}

	/**
	 * Shows one banner from the JSON list in pref reklama_file_name, or hides the button when the
	 * prefs disable banners, recognition is running, or the data is missing or invalid.
	 */
	private void showReklama() {

    	boolean bShowReklama = Crm.getBoolPrefsByKey(this, "reklama_en");
    	boolean bPrefShowBaner = PreferenceUtils.getBooleanFlag(this, getString(R.string.prefs_show_baner_key), true);
 
    	ImageButton advertisingButton = (ImageButton) this.findViewById(R.id.advertising);
    	
    	Log.d(LOG_TAG, String.format(
				"showReklama : bShowReklama - %s;  bPrefShowBaner - %s; lstShowItem - %d",
				bShowReklama, bPrefShowBaner, GlobalVariables.lastReklamaShowItem), 5);
    	
    	if (!bPrefShowBaner || !bShowReklama || 
    			_isRecognizing) {
    		if (advertisingButton.getVisibility() != View.GONE) {
        		advertisingButton.setImageDrawable(null);
        		advertisingButton.setVisibility(View.GONE);
      		}
    		return;
    	}
    	String jsFileReklama = Crm.getPrefsByKey(this, "reklama_file_name");
    	if (TextUtils.isEmpty(jsFileReklama)) {
    		advertisingButton.setVisibility(View.GONE);
			return;
    	}
		
    	String fileReklama;
    	int ver;
    	String baner_id;
    	String downloadUrl;
		try {
			JSONObject root = new JSONObject(jsFileReklama);
			JSONArray ja = root.getJSONArray("banners");
			if (ja == null) {
				throw new RuntimeException("ja == null");
			} else {
				// The index is advanced before use and wraps to 0: with 3 banners, an index of 2
				// becomes 3 and then 0, so each call shows the next banner.
				GlobalVariables.lastReklamaShowItem++;
				if (GlobalVariables.lastReklamaShowItem >= ja.length()) {
	    			GlobalVariables.lastReklamaShowItem = 0;
	    		}
				JSONObject jo = ja.getJSONObject(GlobalVariables.lastReklamaShowItem);
				if (jo == null) {
					throw new RuntimeException("jo item == null");
				}
				String url = jo.getString("url");
				fileReklama = jo.getString("file");
				ver = jo.optInt("ver", -1);
				baner_id = jo.optString("id", "");
				downloadUrl = jo.optString("download","");
				if (TextUtils.isEmpty(fileReklama)|| 
						TextUtils.isEmpty(url) || !Utils.isUrlValid(url)) {
					throw new RuntimeException("param error!");
				}
				// Saved so onAdvertisingClick opens the link of the banner now on screen.
				Crm.savePrefsByKey (this, "reklama_url_click", url);
			}
		} catch (Exception e1) {
			
			Log.e(LOG_TAG, "showReklama E " + e1.getMessage());
			advertisingButton.setVisibility(View.GONE);
			return;
		}

    	try { 
			String fullPath = Utils.getReklamaFilePath(fileReklama);
			boolean isTryLoadRes = true;
    		// A new file name means the bitmap must be reloaded; when the file is not yet on disk,
    		// a download starts and the button stays hidden until a later call finds the file.
    		if (!fileReklama.equalsIgnoreCase(fileNameReklama)) {
    			  
					File file = new File(fullPath);
					boolean exists = file.exists();
					if (!exists) {
						// старт закачки из амазона в файл  
						if (TextUtils.isEmpty(downloadUrl)) {
							// Without a direct download URL, the file is fetched from the bucket
							// in pref reklama_back, under the prefix in reklama_amazon_sub;
							// without a bucket no banner is shown.
							String bucket = Crm.getPrefsByKey(this, "reklama_back");
							if (TextUtils.isEmpty(bucket)) {
								advertisingButton.setVisibility(View.GONE);
								return;
							}						
							String subDir = Crm.getPrefsByKey(this, "reklama_amazon_sub");
							GoogleHelper.getInstance().loadReklamaFromAmazon(
									bucket, subDir + fileReklama,	fullPath, ver, baner_id);
						}
						else { 
							// старт закачки
	    					GoogleHelper.getInstance().downloadBaner(
	    							downloadUrl + fileReklama, fullPath, ver, baner_id);    						
	    				}
						advertisingButton.setVisibility(View.GONE);
						return;
					} else {
						isTryLoadRes = loadReklamaImg(advertisingButton, fullPath);
				        if (isTryLoadRes) {
				        	fileNameReklama = fileReklama;
				        } else {
				        	fileNameReklama = "";
				        }
					}
    		}
			// For the same file the bitmap may have been cleared when the button was hidden, so it
			// is decoded again; this is skipped when a load in this call has just failed.
			if (advertisingButton.getDrawable() == null && isTryLoadRes) {
				Log.d(LOG_TAG, "showReklama drawable == null", 5);
				if (!loadReklamaImg(advertisingButton, fullPath)) {
					fileNameReklama = "";
				}
			}
			showReklamaAnimat(advertisingButton, baner_id);
		
		} catch (Exception e) {
			advertisingButton.setVisibility(View.GONE);
			Log.e(LOG_TAG, "showReklama E ");
		}
	}

	/**
	 * Accepts only a bitmap narrower than the shorter screen side and at least six times as wide
	 * as it is tall. On a 1080 px screen, 1000x160 is shown (960 ≤ 1000), 1000x170 is hidden (1020
	 * > 1000), and 1200x100 is hidden.
	 */
	private boolean loadReklamaImg(ImageButton advertisingButton, String fullPath) {
		boolean loaded = false;
		Log.d(LOG_TAG, "loadReklamaImg ");
		Bitmap myBitmap = BitmapFactory.decodeFile(fullPath);
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int pxlDispl = Math.min(metrics.widthPixels, metrics.heightPixels);
		int pxlImg = myBitmap.getWidth();
		
		Log.d(LOG_TAG, String.format("loadReklamaImg screen width - %d, img - %d", pxlDispl, pxlImg), 5);
		
		
		if ( pxlDispl <= pxlImg ) {
			advertisingButton.setVisibility(View.GONE);
		} else if ( myBitmap.getHeight() * 6 > pxlImg ) {
			advertisingButton.setVisibility(View.GONE);
		} else {
			advertisingButton.setImageBitmap(myBitmap);
			loaded = true;
		}
		
		
		return loaded;
	}

	private void showReklamaAnimat(ImageButton advertisingButton, String baner_id) {
		Log.d(LOG_TAG, "showReklamaAnimat ");
		
		 // The show event and the tag are sent only when the button is visible, so hidden banners
		 // are not counted.
		 if (advertisingButton.getVisibility() == View.VISIBLE) {
     		
			 if (!TextUtils.isEmpty(baner_id)) {
				 Utils.sendStatistic(mTracker, "Baner", "Show " + baner_id, null, 1);				 
				 advertisingButton.setTag(baner_id); 
			 }

	
			Animation anim = AnimationUtils.loadAnimation(this,R.anim.myalpha);
			advertisingButton.startAnimation(anim);
		}
	}

	private void startRecognition()
	{
		// Images under 1024 bytes are rejected before any upload.
		final long MAX_SIZE = 1024;
		if (!_isRecognizing)
		{
			isCanceled = false;
			try {
				File file = new File(Utils.uriImgToPath(this, imageUri));
				if (file != null) {
					if (file.length() < MAX_SIZE) { 
						throw new RuntimeException("small pict");
					} 
					File mediaStorageDir = new File(
							Environment.getExternalStoragePublicDirectory(
									Environment.DIRECTORY_PICTURES), "BCR");

					if (!mediaStorageDir.exists()
							&& !mediaStorageDir.mkdirs()) {
						throw new RuntimeException("!mediaStorageDir.mkdirs()");
					}

					File comprFile = new File(mediaStorageDir.getPath() + File.separator + "imagecompr.jpg");
					
					Log.d(LOG_TAG, "imagecom - "	+ comprFile.getAbsolutePath(), 1);

					String newPath = comprFile.getAbsolutePath();
					// A compressed copy goes to Pictures/BCR/imagecompr.jpg, with 2600, 2600 and
					// 75 passed to compressImage; it replaces imageUri only when smaller, so a 3
					// MB photo compressed to 800 KB is sent compressed, while a copy larger than
					// the original is ignored.
					boolean bImgCompresed = Utils.compressImage(file.getAbsolutePath(), newPath, 2600, 2600, 75);
					if (!bImgCompresed) {
						throw new RuntimeException("dont conpress!");
					}
					if (comprFile.length() < file.length()) {
						imageUri = Uri.fromFile(comprFile);
					}

					Log.d(LOG_TAG,
							String.format("startRecognition  size - %d -> %d",
									file.length(), comprFile.length()), 5);					
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "startRecognition  compr E:" + e.getMessage(), 5);
				Toast.makeText(this, R.string.toast_cant_recognition, Toast.LENGTH_SHORT).show();
				return;
			}

			Utils.sendStatistic(mTracker, "Recognize", "Start Recognize", null, 1);
			// The socket path is used only when isAvbRecognizeAccess holds and the request
			// actually starts; otherwise the service path is tried, and _isRecognizing is still
			// false at that point.
			if (!isAvbRecognizeAccess() || !launchAvbRecogn()) {
				Log.d(LOG_TAG, "startRecognition avbRec DENY!  ", 5);
				startOldRecognition();
			} else {
				_isRecognizing = true;
				Log.d(LOG_TAG, "startAvbRozp " + _isRecognizing, 3);
				oldProgress = 0;
				waitProgressBar.setProgress(0);
				waitProgressBar.setTitle("0%");
				waitProgressBar.setSubTitle(getString(R.string.progres_status_prepare));
				onUpdate();
			}
		}
	}

 	/**
 	 * Fallback path: starts RecognitionService when Utils.isValidAbbyAccess allows it, then
 	 * switches the screen into progress mode.
 	 */
 	private void startOldRecognition()
	{
		Log.d(LOG_TAG, "startOldRozp ", 3);

		Utils.sendLogError(this, "aby_rec_log");
		if (!_isRecognizing) 
		{

			if (!Utils.isValidAbbyAccess(MainBaseActivity.this))
			{
				Log.d(LOG_TAG, "startOldRozp HE corp & buy!");
				Toast.makeText(this, R.string.toast_cant_recognition, Toast.LENGTH_SHORT).show();
			} else if (launchOldRecogn()) {
				oldProgress = 0;
				_isRecognizing = true;
				
				waitProgressBar.setProgress(0);
				waitProgressBar.setTitle("0%");
				waitProgressBar.setSubTitle(getString(R.string.progres_status_prepare));
				onUpdate();
				}
 		}
	}

	/**
	 * Needs pref abby_access and a non-debug build. The one-shot PendingIntent carries imageUri
	 * and delivers the service outcome to onActivityResult under
	 * REQUEST_CODE_RECOGNITION_FINISHED; it is also the last fallback after socket cancels in
	 * handleSocketResponse.
	 */
	private boolean launchOldRecogn() {
		boolean launched = false;
		if (Crm.getBoolPrefsByKey(MainBaseActivity.this, "abby_access")
				&& !CrmData.isDebugMode()) {
			Log.d(LOG_TAG, "launchOldRozp ", 3);
			timeOldRecogn = Calendar.getInstance().getTimeInMillis();
			Intent resultIntent = new Intent().putExtra(KEY_IMAGE_URI, imageUri);
			PendingIntent pendingResult = createPendingResult(REQUEST_CODE_RECOGNITION_FINISHED, resultIntent, PendingIntent.FLAG_ONE_SHOT);
			Utils.sendStatistic(mTracker, "Recognize", "Start Partner Recognize", null, 1);
			Utils.showDebugInfo(this, "Start Abby rocognize!");
			RecognitionService.start(getApplicationContext(), imageUri, pendingResult);
			if (isAvbRecognizeAccess()) {
				Utils.sendLogError(this, "log_err_avb");
			}
	
			launched = true;
		} else {
			Toast.makeText(this, getString(R.string.deny_launch_old_recogn), Toast.LENGTH_SHORT).show();
		}
		return launched;
	}
	
	private void damageUri() {
	}	
	/**
	 * Asks the current OCRServerManager to send the same request to its next server. When none is
	 * left the manager is dropped, so later responses are no longer filtered by id. Any exception,
	 * including one from a null manager, returns false.
	 */
	public boolean tryLaunchNextRequest() {		
		boolean launched = false;
		Log.d(LOG_TAG, "tryLaunchNextAvbRozp", 3);		
		try {
			if (!oCRServerManager.nextSocketRequest()) {
				oCRServerManager = null;
			} else {
				timeAvbRecogn = Calendar.getInstance().getTimeInMillis();
				launched = true;	
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "tryLaunchNextRequest E: " + e.getMessage());
		}
		return launched;
	}
	
	private boolean launchAvbRecogn() {
		Log.d(LOG_TAG, "launchAvbRozp", 3);	

		return startSocketRequest("012", "");
	}

 	OCRServerManager oCRServerManager;

	/**
	 * Returns false without an account email. Otherwise it records the code and param for response
	 * matching and builds the request: "012" sends the languages and the image, "122" sends a sync
	 * form, and "anu" registers selectedEmail. Each request replaces the previous OCRServerManager
	 * and gets a code and a timeout of "5".
	 */
	private boolean startSocketRequest(String codeRequest, String param) {
		Log.d(LOG_TAG, "startSocketRequest " + codeRequest, 3);
		boolean startedSocket = false;
		String email = GoogleHelper.getEmailAccount();
		if (TextUtils.isEmpty(email)) {
			Toast.makeText(MainBaseActivity.this, "Unknown email!",
					Toast.LENGTH_SHORT).show();
		} else {
			_codeRequest = codeRequest;
			_paramRequest = param; 

			HashMap<String, String> params = new HashMap<String, String>();
			Uri uri = null;

			switch (codeRequest) {
			case "012":
				String language = PreferenceUtils.getRecognitionLanguages(this,
						getString(R.string.key_recognition_languages_bcr));
				// Preference language names are renamed for the server, e.g. "English,ChinesePRC"
				// becomes "English,ChineseSimplified".
				if (language.contains("PortugueseStandard")) {
					language = language.replace("PortugueseStandard",
							"Portuguese");
				}
				if (language.contains("ChinesePRC")) {
					language = language.replace("ChinesePRC",
							"ChineseSimplified");
				}
				if (language.contains("ChineseTaiwan")) {
					language = language.replace("ChineseTaiwan",
							"ChineseTraditional");
				}
				
				params.put("language", language);
				
				uri = imageUri;
				
				break;
			case "122":
				String key = param;
				params.put("param", String.format(
						"email=%s\nkey=%s\ntype_crm=%s\nbilling=%s\n", email,
						key, Crm.getTypeCrmFromSet(this),
						CrmData.getBillingType()));
				break;
			case "anu":
 				Log.d(LOG_TAG, "startSocketRequest email " + selectedEmail, 3);
				
				String ownerName = Utils.getOwnerName(this);
				if (TextUtils.isEmpty(ownerName)) {
					ownerName = "unkn";
				}
				params.put("param", String.format(
						"email=%s\nkey=%s\nname=%s\ndescr=Android MainActivity new User\nnew_user=1",
						selectedEmail, "universal_key", ownerName));
 				break;
			}
			params.put("code", codeRequest);
			params.put("timeout", "5");

 			oCRServerManager = new OCRServerManager(this, params, uri, null);

			timeAvbRecogn = Calendar.getInstance().getTimeInMillis();
			startedSocket = oCRServerManager.startSocketRequest();
		}
		return startedSocket;
	}

	/**
	 * The socket path also needs pref avb_access and a non-empty server address in loc_ip0.
	 */
	private boolean isAvbRecognizeAccess() {
		Log.d(LOG_TAG, "isAvbRecAccess", 3);
		return  (Crm.getBoolPrefsByKey(this, "avb_access") && 
				!TextUtils.isEmpty(Crm.getPrefsByKey(this, "loc_ip0")) &&
				isValidLanguageSet()); 
	}

	private boolean isValidLanguageSet() { 
		return true;	 
	}
	/**
	 * Tells the service to stop through a broadcast limited to this package, stops it directly as
	 * well, and clears the flag; onUpdate is not called here.
	 */
	private void stopRecognition()
	{
		Intent intent = new Intent("com.fenvidex.businesscardreader.abbyy.ocr4.action.STOP_RECOGNITION").setPackage(getPackageName());
		sendBroadcast(intent);
		RecognitionService.stop(getApplicationContext());
		_isRecognizing = false;
	}
 

	private boolean initialize(Bundle savedInstanceState)
	{
 		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	private void showLanguageFlags(boolean needShow) {
		if (needShow) {				 
			findViewById(R.id.ll_flags).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.ll_flags).setVisibility(View.GONE);
		}
	}

	/**
	 * Flags follow the comma-separated language list: the first goes to flag1, the second to
	 * flag2, and any later ones to flag3, so with four languages flag3 shows the fourth. Each
	 * drawable is found by the lowercased name, e.g. "English" gives drawable "english".
	 */
	private void refreshLanguageFlags() {

		String[] lang = PreferenceUtils.getRecognitionLanguages(this,
				getString(R.string.key_recognition_languages_bcr))
				.split(",");

		findViewById(R.id.flag2).setVisibility(View.GONE);
		findViewById(R.id.flag3).setVisibility(View.GONE);
		ImageButton ib = null;

		int countLang = 0;
		String allLanguage = "";
		for (String strLang : lang) {

			countLang++;
			if (countLang == 1) {
				ib = (ImageButton) findViewById(R.id.flag1);
			} else if (countLang == 2) {
				ib = (ImageButton) findViewById(R.id.flag2);
			} else {
				ib = (ImageButton) findViewById(R.id.flag3);
			}
			ib.setVisibility(View.VISIBLE);
			ib.setImageResource(getResources().getIdentifier(
					strLang.toLowerCase(), "drawable", getPackageName()));
			allLanguage += strLang + " ";
		}
		Log.d(LOG_TAG, "refreshLanguageFlags - " + allLanguage);
	}
 
 	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings)
		{
			PreferencesActivity.start(MainBaseActivity.this);
			this.onUpdate();
		}
		return super.onOptionsItemSelected(item);
	}

	/** Create a file Uri for saving an image */
	private static Uri getOutputMediaFileUri()
	{
		// Always the same file, so each camera capture overwrites the previous image.
		return Uri.fromFile(getOutputMediaFile());
	}

	// корпоративный пользователь или бесплатные распознавания - можно без проверки биллинга
	private boolean isCanRecognize() {
		// A corporate user or a positive free count skips the billing check.
		if (Crm.isCorporateUser(this) || Utils.getHalyavaCount(this) > 0) {
			return true;
		}
		return Billing.getBillingPtr().isCanRecognize(this);
	}

	private static File getOutputMediaFile()
	{
		File mediaStorageDir = new File(
				Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), "BCR");
 
		// Returns null when the Pictures/BCR directory neither exists nor can be created.
		if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs())
		{
			return null;
		}
		File mediaFile;
    
 			mediaFile = new File(mediaStorageDir.getPath() + File.separator + "image.jpg");
 			Log.i(LOG_TAG, "getOutputMediaFile - " + mediaFile.getAbsolutePath(), 1);
 
		return mediaFile;
	}

	@SuppressLint("NewApi")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.d(LOG_TAG, String.format("onActivityResult - requestCode=%d   resultCode=%d",
				requestCode, resultCode), 1);
		switch (requestCode)
		{
 
			case TAKE_PICTURE:
			{
				if (resultCode == Activity.RESULT_OK)
				{		
 					
						// The camera writes to the EXTRA_OUTPUT target instead of returning data,
						// so the URI is rebuilt from the fixed file path; this also turns a
						// FileProvider content URI from the fallback launch back into a file URI.
						imageUri = getOutputMediaFileUri();

						Log.i(LOG_TAG, "TAKE_PICTURE; imageUri - " + imageUri, 1);
						Utils.sendStatistic(mTracker, "Recognize", "Take Photo", null, 1);
 						startRecognition();
 				} else {
 					onUpdate();
				}
				break;
			}
			case SELECT_FILE:
			{

				// A cancelled pick falls through without calling onUpdate, and recognition starts
				// only when the picked URI resolves to a local path.
				if (resultCode == Activity.RESULT_OK && data != null)
				{		
					imageUri = data.getData();
					if (imageUri != null) {
						Log.d(LOG_TAG, "TAKE_GALLERY_PICTURE; imageUri - " + imageUri, 1);	
						Utils.sendStatistic(mTracker, "Recognize", "Gallery Image", null, 1);
						String path = Utils.uriImgToPath(this, imageUri);
						if (!TextUtils.isEmpty(path)) {
							File file = new File(path);
	
							if (file != null) {
	
								Log.d(LOG_TAG,
										"TAKE_GALLERY_PICTURE; new imageUri - "
												+ imageUri, 1);
	
								startRecognition();
							}
						}
					} else {
						onUpdate();
					}
				}
				break;
			}
			case REQUEST_CODE_RECOGNITION_FINISHED:
			{
				// The service is stopped whatever the outcome; on success, its trimmed text goes
				// to RecognitionDone as XML.
				RecognitionService.stop(getApplicationContext());
				String recgnRes = "Succ";
				Log.d(LOG_TAG,
						"time recgn old - " + (Calendar.getInstance().getTimeInMillis() - timeOldRecogn), 3);
				Utils.showDebugInfo(this, "Time recognize - " + (Calendar.getInstance().getTimeInMillis() - timeOldRecogn));
				 
				if (resultCode == RESULT_OK)
				{
					String result = data.getStringExtra("com.fenvidex.businesscardreader.abbyy.ocr4.RECOGNITION_RESULT").trim();
 					RecognitionDone(result, RecognitionResultType.XML);
				}
				else 
				{
					// On failure the screen leaves progress mode; an exception message containing
					// "Unauthorized" switches the toast to the authorization error text.
					_isRecognizing = false;

					int errMsg = R.string.toast_cant_recognition;
					recgnRes = "Failed";
					Utils.sendStatistic(mTracker, "Recognize", "Error Partner Recognize", null, 1);
 					Log.d(LOG_TAG, "onActivityResult recgn old - FAIL", 3);
					if (data != null) {
  						try {
							if (data.hasExtra("com.fenvidex.businesscardreader.abbyy.ocr4.THROWABLE_PROXY")) {
								Exception throwableProxy = (Exception) data.getSerializableExtra("com.fenvidex.businesscardreader.abbyy.ocr4.THROWABLE_PROXY"); 
								String result = throwableProxy.getMessage();
								
								if (!GlobalVariables.lastAbbyApp.equalsIgnoreCase("Business Card Reader for XXXXX CRM")) {
									try {
										String predSet = Crm.getPrefsByKey(this, "part_set1");
										JSONObject jo = new JSONObject(predSet);
										jo.put("name", "Business Card Reader for XXXXX CRM");
										jo.put("id", "YOUR_APP_PASSWORD");
										Crm.savePrefsByKey(this, "part_set1", jo.toString());
									} catch (Exception e) {
										Log.e(LOG_TAG, "onAct rech sets E: " + e.getMessage());
									}
								}
								
								if (result.contains("Unauthorized")) {  
									errMsg = R.string.abbyy_autorization_error;
								}
							}
						} catch (Exception e) {
							Log.e(LOG_TAG, "Cancel E:" + e.getMessage());
						}
					}
					onUpdate();
 					Toast.makeText(this, getString(errMsg), Toast.LENGTH_LONG).show();
				}
 				 // An end event labelled Succ or Failed is sent for every service result; a
 				 // failure to send it is only logged.
 				 try {
  					mTracker.send(new HitBuilders.EventBuilder()
		    	     .setCategory("Recogn")
		    	     .setAction("End")
		    	     .setLabel(recgnRes)
		    	     .setValue(1)
		    	     .build());
				} catch (Exception e) {
					Log.e(
							LOG_TAG,
							"RECOGNITION_FINISHED send analitics error  "
									+ e.getMessage(), 1);
				}

 				break;
			}
			case QR_SCAN:
			{
				if (resultCode == RESULT_OK) {
					String content = data.getStringExtra("content");
					String format = data.getStringExtra("format");
					Log.d(LOG_TAG,
							"QR_SCAN;  - " + content, 5);

					// Only QR_CODE content is accepted. It opens the editor as VCARD data and sets
					// the same static flags that onResume reads.
					if (format.equalsIgnoreCase("QR_CODE")) {

						if (!TextUtils.isEmpty(content)) {
							dataFromVcard = content;
							bDataFromVcard = true;
							bVcardDontDestroyApk = true;
							ShowEditActivity(dataFromVcard, RecognitionResultType.VCARD, false, null);
							Utils.sendStatistic(mTracker, "Recognize", "Success Scan QR", null, 1);
						}
					} else {
						Toast.makeText(this, R.string.dont_qr_format,
								Toast.LENGTH_LONG).show();
					}
 				}
				break;
			}
 
			case START_INTRO_ACTIVITY:
			{
				// onActivityResult runs before onResume, so clearing the flag here lets the
				// following onResume go on to account selection.
				afterLunchIntro = false;
				Log.d(LOG_TAG, "onActivityResult START_INTRO_ACTIVITY finish", 5);
			}
		}
	}

    public void showDialogAboutFreeQRScan() {
    	Log.d(LOG_TAG, "showDialogAboutFreeQRScan");
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.warning);
 
		alert.setMessage(R.string.dlg_qr_scan_free);
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Storing free_qr_scan as 1 makes qrScanClick start the scanner directly
						// from now on.
						Crm.savePrefsByKey(MainBaseActivity.this, "free_qr_scan", 1);
						startQRScan();
					}
				});

		alert.show();
	}

	private void handleSocketResponse(Intent intent) {

  		// req_id identifies which server attempt the response belongs to; -1 means the extra was
  		// missing.
  		int socId = intent.getIntExtra("req_id", -1);
  
		String result = intent.getStringExtra("req_resp");
		String reqCode = intent.getStringExtra("req_code");
 		int codeResult = intent.getIntExtra("req_code_result", 0);
		long maxDif = 0;

		// While a manager exists, responses from attempts other than its active one are dropped;
		// if reading the id throws, the response is still handled.
		if (oCRServerManager != null) {
		  try {
			  maxDif = oCRServerManager.getRecognIdTime().getMaxDif();
			  int activeRecognId = oCRServerManager.getActiveRecognId();
			  if (socId != activeRecognId) {
				  Log.d(LOG_TAG,
						  String.format("handleSocketResponse -  actId (%d) != (%d) id - ignored", activeRecognId, socId), 5);
				  return;
			  } 
		  } catch (Exception e1) {
			  Log.e(LOG_TAG, "handleSocketResponse E1: " + e1.getMessage());
		  }
		  
		}

		Log.d(LOG_TAG, String.format(
						"handleSocketResponse code - %s result - %s",
						reqCode, (codeResult == Activity.RESULT_OK)), 5);
 		String debInfo = String.format(
				"Time rozp avb - %d; max delay - %d",
				Calendar.getInstance().getTimeInMillis() - timeAvbRecogn, maxDif);
		Log.d(LOG_TAG, "handleSocketResponse - " + debInfo, 3);
		Utils.showDebugInfo(this, debInfo);	
		switch (reqCode) {
		case "012":

			// RESULT_OK with text completes as TEXT, and with empty text it fails. RESULT_CANCELED
			// stops if the user cancelled, otherwise it tries the next server and then the
			// service, failing only when both refuse. Any other code fails and appends the server
			// text.
			if (codeResult == Activity.RESULT_OK)
			{
				if (TextUtils.isEmpty(result)) {
					Log.d(LOG_TAG, "handleSocketResponse - EMPTY RESULT", 3);
					_isRecognizing = false;
					onUpdate();
					Toast.makeText(MainBaseActivity.this,
							getString(R.string.toast_cant_recognition),
							Toast.LENGTH_SHORT).show();
				} else {
					RecognitionDone(result, RecognitionResultType.TEXT);
				}

			} else if (codeResult == Activity.RESULT_CANCELED) {

				if (isCanceled) {
					Log.d(
							LOG_TAG,
							String.format(
									"handleSocketResponse Canceld user - dont continue!"),
							5);
					_isRecognizing = false;
					onUpdate();
				} else {
 					if (!tryLaunchNextRequest() && !launchOldRecogn()) {
						_isRecognizing = false;
						onUpdate();
						Toast.makeText(MainBaseActivity.this,
								getString(R.string.toast_cant_recognition),
								Toast.LENGTH_SHORT).show();
					}
  				}

			} else {

				Log.d(
						LOG_TAG,
						String.format(
								"handleSocketResponse stopAvbRozp STOP -  Id - (%d); our client error - (%s) - dont continue!",
								socId, result), 5);

				_isRecognizing = false;
				onUpdate();
				String msg = getString(R.string.toast_cant_recognition);
				if (!TextUtils.isEmpty(result)) {
					msg += "\n" + result;
				}
				Toast.makeText(MainBaseActivity.this, msg,
						Toast.LENGTH_SHORT).show();

				// Marking the sync failed also zeroes countAccessWithoutSync, so the next capture
				// must sync again.
				syncComplet(false);
			}
			break;
 
		case "anu":
			Log.d(LOG_TAG,	"ADD_NEW_USER result - " + result, 3);
 
 			String billing = "";

			// The reply holds name=value lines and only "billing" is read: "status=ok\nbilling=2"
			// gives "2". A non-empty value sets the account up with selectedEmail.
			String[] lines = result.split("\n");
			if (lines.length > 0) {
				for (int k = 0; k < lines.length; k++) {

					String[] nameValSet = lines[k].split("=");
					switch (nameValSet[0]) {
					case "billing":
						billing = nameValSet[1];
						break;
					default:
						break;
					}

				}

				if (!TextUtils.isEmpty(billing)) {

					GoogleHelper.getInstance().initialGoogleHelper(
							selectedEmail);
				}
			}
			break;
		case "122":
			// Sync
			if (reqCode.equalsIgnoreCase(_codeRequest)) {
				
				if (codeResult == Activity.RESULT_OK) {
					syncComplet(true);
					_codeRequest = "";
				} else {
					String msg = getString(R.string.deny_launch_old_recogn);
					if (codeResult == Activity.RESULT_CANCELED) {
 						// A cancelled sync moves to the next server and is marked failed only when
 						// none is left.
 						if (!tryLaunchNextRequest()) {
							Toast.makeText(MainBaseActivity.this, msg,
									Toast.LENGTH_SHORT).show();
							_codeRequest = "";
							syncComplet(false);
						} 
					} else {
						// A RESULT_FIRST_USER reply with text replaces the message; the reply
						// "013" starts a new sync with a toast instead of showing the text.
						if (codeResult == Activity.RESULT_FIRST_USER && !TextUtils.isEmpty(result)) {
							msg = result;
						}
  						_codeRequest = "";
						syncComplet(false);
						if ("013".equalsIgnoreCase(msg)) {
							Log.d(LOG_TAG,	String.format("handleSocketResponse  UNKN BALANCE: checking cognito..."), 5);
							runSync(true);
						} else if (!TextUtils.isEmpty(msg)) {
							Toast.makeText(MainBaseActivity.this, msg,
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			}			
			break;
 
		default:
			Log.d(LOG_TAG, String.format("handleSocketResponse  unhandl code - %s", reqCode), 5);
			break;
		}
	}
 
	private void socketConnectResult(int socId, int codeResult, String result, JSONObject joConnectDetail) {
  	}
	
	/**
	 * Clears the progress state first, then archives the image under a name that encodes the
	 * billing counts, saves its path and opens the editor; any exception ends in an error toast.
	 */
	@SuppressLint("NewApi")
	public void RecognitionDone(String result, RecognitionResultType recognitionResultType)
	{
		Log.d(LOG_TAG, "RozpDone; result - " + Utils.subStr(result, 10, true), 9);
		try { 
				_isRecognizing = false;
				onUpdate(); 
  			if (!TextUtils.isEmpty(result) && result.length() >= MIN_RECOGNITION_SIZE) {
				GlobalVariables.countRecgnToday++;
 
				Utils.sendStatistic(mTracker, "Recognize", "Success Recognize", null, 1);
  				File file = null;
  				String fPath = "";
				// A camera capture uses the fixed image.jpg and stores an empty source path. A
				// gallery pick resolves the picked file and stores its path. last_type_scan
				// records which of the two was used.
				if (captureImgFromCamera)
				{
					file = getOutputMediaFile();
					Crm.savePrefsByKey(this, "path_image_uri_fs", "");
					Crm.savePrefsByKey(this, "last_type_scan", 0);
				} else  
				{
  					file = new File(Utils.uriImgToPath(this, imageUri));
					fPath = file.getAbsolutePath(); 
					Crm.savePrefsByKey(this, "last_type_scan", 1); 
				}
					if (file != null) {
						Log.d(LOG_TAG, String.format("%s size = %d ", file.getAbsolutePath(), file.length()), 5);
 
						Crm.savePrefsByKey(this, "path_image_uri_fs", fPath);

						// A sync-free credit is used up only when no free recognitions remain.
						if (getCountCredWithoutSync() > 0 && 
								Utils.getHalyavaCount(this) < 1) {
 							GlobalVariables.countAccessWithoutSync--;							
						}
						Log.d(LOG_TAG, "RozpDone countAccessWithoutSync - "
										+ GlobalVariables.countAccessWithoutSync, 5);
						
						long countUsed = 0;
						long countTotal = 0;
						try {
							countUsed = Billing.getBillingPtr().getUsedCount();
							countTotal = Billing.getBillingPtr().getTotalCount();
							// Negative counts are clamped to 0; if billing throws, both stay 0.
							countUsed = countUsed < 0 ? 0 : countUsed;
							countTotal = countTotal < 0 ? 0 : countTotal; 
						} catch (Exception e) {
							
						}
						
						String idPool = Crm.getPrefsByKey(this, "part_idpool");
						if (!TextUtils.isEmpty(idPool)) {
							idPool = "_" + idPool;
						}
						String local = ""; 
						if (recognitionResultType != RecognitionResultType.TEXT) {
							local = "a";
						}
						
						// The name is millis_versionLocal_used_total plus idPool, e.g.
						// "<millis>_<version>a_5_20_7.jpg" for used 5, total 20 and pool "7"; "a"
						// marks any result type other than TEXT.
						String newPath = String.format("%s%s%d_%s%s_%d_%d%s.jpg", file.getParent(), File.separator, 
								Calendar.getInstance().getTimeInMillis(), GlobalVariables.version, local, countUsed, 
								countTotal, idPool);
						
						File newFile = new File(newPath); 
 
						if (Utils.compressImage(file.getAbsolutePath(), newPath)) { 
							Log.d(LOG_TAG,
									"new size after compres =  " + newFile.length(), 1);
						}
						else {
							// If compression fails the original is moved for a camera capture but
							// copied for a gallery pick, so the picked file stays where it was.
							if (captureImgFromCamera) {
								boolean b = file.renameTo(newFile);
								if (!b) {
									throw new Exception("Rename file error!");
								}
							} else {
								Utils.copyFile(file, newFile);
							}
						}
 
						String imgUri = newFile.getPath().toString();
						Crm.savePrefsByKey(this, "image_uri", imgUri);

						Log.d(LOG_TAG,	"RozpDone; path to file " + imageUri, 1);
						ShowEditActivity(result, recognitionResultType, false, imageUri);
  
				} else {
					Log.e(LOG_TAG, "RozpDone file = null ", 1);
					throw new RuntimeException("RozpDone file = null");
				} 
			} else {
				Toast.makeText(MainBaseActivity.this, getString(R.string.toast_cant_recognition), Toast.LENGTH_SHORT).show();
 			}
			} catch (Exception e) {
				Log.e(LOG_TAG, "RozpDone; E: " + e.getMessage(), 1);
				Toast.makeText(MainBaseActivity.this, getString(R.string.toast_recognition_error), Toast.LENGTH_SHORT).show();
 			}
	}
	

    // Настраиваем показ Intro.
    protected void ShowIntro() {
            Log.d(LOG_TAG, "ShowIntro");

            // The intro is considered only while IntroViewShowed in "Prefs" is false; this class
            // reads the flag but never writes it.
            SharedPreferences pref = getSharedPreferences("Prefs", 0);
            if (!pref.getBoolean("IntroViewShowed", false)) {
                    Log.d(LOG_TAG, "ShowIntroView");

                    ShowIntroView();
            }
    }
    protected void ShowEditActivity(String data, 
    		RecognitionResultType type, boolean bTestMode, Uri imageUri) {
    }

    protected void ShowIntroView() {
            // Starts the intro at most once per process and only while no account email is set.
            if (!introShowed && !GoogleHelper.isEmailInitial()) {
                    afterLunchIntro = true;
                    introShowed = true;
                    Intent intent = new Intent(this, IntroActivity.class);
                    startActivityForResult(intent, START_INTRO_ACTIVITY);
            }
    }

    protected void Init(Bundle savedInstanceState) {
            // Finishes the activity when initialize reports failure.
            if (!initialize(savedInstanceState)) {
                    Log.d(LOG_TAG, "Failed to initialize activity");
                    finish();
            }
    }
 
    protected enum RecognitionResultType {XML, JSON, TEXT, VCARD};

    private void selectAndSaveAccount()
    {
	   	Log.d(LOG_TAG, "selectAndSaveAccount " + (googleHelper == null));
	   	String acc[] = GoogleHelper.getAllAccounts(this);
	   	boolean offerAddGoogleAcc = getResources().getBoolean(R.bool.offerAddGoogleAcc);
		// When the resource flag offerAddGoogleAcc is off and exactly one account exists, it is
		// used directly; otherwise a dialog handled by onClickListener lets the user choose or add
		// one.
		if (!offerAddGoogleAcc && acc != null && acc.length == 1) {
			googleHelper.initialGoogleHelper(acc[0]);
		} else {
			GoogleHelper.dlgSelectGoogleAcc(this, onClickListener);
		}
    }

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		Log.d(LOG_TAG, "onRequestPermissionsResult");
        if (requestCode == PERMISSION_REQUEST_CODE) {
            int i = 0;
            // The first denied permission is named in a toast and nothing else happens. When all
            // are granted, the flow goes on to captureFromCameraAfterTestPermission.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    String permissionName = permissions[i];
                    String message = String.format(getString(R.string.permissionDenied), permissionName);
                    Log.i(LOG_TAG, "onRequestPermissionsResult " + message);
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                    return;
                }
                i++;
            }
        	captureFromCameraAfterTestPermission();
	        
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
		
	}
	 
    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
       public void onClick(DialogInterface dialog, int which)
   	   {
           Log.d(LOG_TAG, "click dlg select acc " + which);
           // Zeroing the sync-free count makes the next sync recompute it for the chosen account.
           GlobalVariables.countAccessWithoutSync = 0; // чтоб перечитал
           GlobalVariables.bGoogleAccSelectShow = false; 
           switch(which) {
            case Dialog.BUTTON_POSITIVE:
                   // positive button was clicked
                   Log.d(LOG_TAG, "click add ");
                   GoogleHelper.startAddGoogleAccActivity(MainBaseActivity.this);                	   
                   break;
                   
            case Dialog.BUTTON_NEGATIVE:                   
                   // negative button was clicked
                   Log.d(LOG_TAG, "click cancel ");
                   finish();
                   break;
 
            case Dialog.BUTTON_NEUTRAL:
                   // neutral button was clicked
                   Log.d(LOG_TAG, "click select");
                   // Choosing an account without a saved selection finishes the activity.
                   String acc = GoogleHelper.loadSelectedItemGoogleAccDlg(MainBaseActivity.this);
                   Log.d(LOG_TAG, "sel acc = " + acc);
                   if (TextUtils.isEmpty(acc)) {
                	   Log.e(LOG_TAG, "click select acc unkn");
                	   finish();
                	   break;
                   }
                   // A GoogleHelper is created when none exists; if one still cannot be obtained,
                   // the activity finishes.
                   if (googleHelper == null) {
					   Log.d(LOG_TAG, "click googleHelper == null");
						   if (GoogleHelper.getInstance() == null) {
							   Log.d(LOG_TAG, "click getInstance == null");
                	   		new GoogleHelper(MainBaseActivity.this);
                	   		googleHelper = GoogleHelper.getInstance(); 
                	   		if (googleHelper == null) {
    	                	   Log.e(LOG_TAG, "click select googleHelper = null");
    	                	   finish();
     	                   	 	break;
                	   		}
                   	   } else {
							googleHelper = GoogleHelper.getInstance();
						} 
                   }
                	   googleHelper.initialGoogleHelper(acc);
                	   selectedEmail = acc;                	   
                       // The "anu" request registers the chosen account, and its reply is parsed
                       // under "anu" in handleSocketResponse.
                       startSocketRequest("anu", "universal_key");
                       
                   break;
           }
       }
    };

	public void qrScanClick(View view) {
		Log.d(LOG_TAG, "qrScanClick ", 1);

		if (Crm.getIntPrefsByKey(this, "free_qr_scan") == 1) {
			startQRScan();
		} else {
			showDialogAboutFreeQRScan();
		}
	}

	public void cancelClick(View view) {
		Log.d(LOG_TAG, "cancelClick ", 1);
		// Only marks the request as aborted; the later RESULT_CANCELED reply for "012" then ends
		// recognition without trying other servers.
		isCanceled = true;
		if (oCRServerManager != null) {
			try {
				oCRServerManager.setAbortedProvccess(true);
			} catch (Exception e) {
			}
		}
	}

	public void captureImageFromCamera(View view) {
		Log.d(LOG_TAG, "captureImageFromCamera ", 1);
		captureImgFromCamera = true;
		captureImg();
	}

	public void captureImageFromGallery(View view) {
		Log.d(LOG_TAG, "captureImageFromGallery ", 1);
		captureImgFromCamera = false;
		captureImg();
	}

	private void captureImg() {
		Log.d(LOG_TAG, "captureImg", 1);

		if (!GoogleHelper.isEmailInitial()) {
			Log.d(LOG_TAG, "GoogleHelper.isEmail - not; processingRequestPermission = "
					+ processingRequestPermission, 1);
			// Without an account the dialog is skipped while a permission request is still being
			// processed.
			if (!processingRequestPermission) {
				selectAndSaveAccount();
			}
		} else {			
			if (Utils.checkPermission(this, PERMISSIONS_REQUIRED, PERMISSION_REQUEST_CODE,
					true)) {
				captureFromCameraAfterTestPermission();	
			}
			
		}
	}

	private void captureFromCameraAfterTestPermission() {
		Log.d(LOG_TAG, "captureFromCameraAfterTestPermission", 1);
		// Set before the online check, so an offline attempt still lets a later successful sync
		// start the capture.
		isNeedLunch = true;
		if (!Utils.isOnline(getBaseContext())) {
			Utils.ShowInforamtionAlterDialog(this,
					R.string.warning, R.string.no_internet);
		} else {
			
			Crm.savePrefsByKey(MainBaseActivity.this, "tm_last_rcgn_click",
					Calendar.getInstance().getTimeInMillis());
			
			// With no finished sync, no sync-free credits and no corporate account, a sync starts,
			// or a toast says one is running, and syncComplet launches the capture when it
			// succeeds. Otherwise a capture starts after a successful sync, with spare credits or
			// for a corporate user, and a failed sync is retried.
			if (!isSyncComplete && getCountCredWithoutSync() <= 0
					&& !Crm.isCorporateUser(this)) {
				if (isSyncInProcess) {
					Toast.makeText(MainBaseActivity.this,
							getString(R.string.sync_in_progress),
							Toast.LENGTH_SHORT).show();
				} else {
					runSync(true);
				}
			} else {
				if ((isSyncSuccess && GlobalVariables.lastTimeSyncSucc > 0)
						|| getCountCredWithoutSync() > 0
						|| Crm.isCorporateUser(this)
				) {
					tryLunchEditActivity();
				} else { // sync failed
					runSync(true);
				}
			}
 
		}
	}

	private void runSync(boolean allowMsg) {
		Log.d(LOG_TAG, "runSync allowMsg - " + allowMsg, 1);
		// Runs only for non-corporate users with no sync-free credits and no valid successful
		// sync. Billing type "1" syncs through socket request "122" and sets the flags and the
		// toast only if the request started; the other type uses Billing.sync, whose listener
		// calls syncComplet.
		if (!Crm.isCorporateUser(this) && getCountCredWithoutSync() <= 0
				&& (!isSyncSuccess || GlobalVariables.lastTimeSyncSucc <= 0)) {

			if ("1".equalsIgnoreCase(CrmData.getBillingType())) {
				if (startSocketRequest("122", "universal_key")) {
					isSyncComplete = false;
					isSyncInProcess = true;
					isSyncSuccess = false;
					if (allowMsg) {
						Toast.makeText(MainBaseActivity.this,
								getString(R.string.sync_in_progress),
								Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				if (Billing.getBillingPtr().sync(MainBaseActivity.this, getResSync)) {
					isSyncComplete = false;
					isSyncInProcess = true;
					isSyncSuccess = false;
				} 
				// In this branch the toast appears even when Billing.sync did not start.
				if (allowMsg) {
					Toast.makeText(MainBaseActivity.this,
							getString(R.string.sync_in_progress),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
    
    Billing.GetResultSyncListener getResSync = new Billing.GetResultSyncListener() {
 		@Override
		public void isSyncSucc(boolean bSucc) {
			MainBaseActivity.this.syncComplet(bSucc);
		}

		@Override
		public void needResync() {
			Log.d(LOG_TAG, "needResync ", 5);
			// Switching the billing type to "1" makes later syncs go through socket request "122".
			CrmData.setBillingType("1");
		}
	};

	private void syncComplet(boolean succ) { 
		isSyncSuccess = succ;
		isSyncComplete = true;
		isSyncInProcess = false;

		int countAvCred = 0;
		if (isSyncSuccess) {
			countAvCred = (int) (Billing.getBillingPtr().getTotalCount() - 
					Billing.getBillingPtr().getUsedCount());
		}

		// The sync-free allowance is half the remaining credits, rounded down and capped at 5, and
		// needs at least 3 credits: 7 gives 3, 12 gives 5, and 2 or a failed sync gives 0.
		if (countAvCred >= 3) {
			GlobalVariables.countAccessWithoutSync = Math.min(
					(Math.round(countAvCred / 2)), 5);
		} else {
			GlobalVariables.countAccessWithoutSync = 0;
		}
		if (isSyncSuccess && isNeedLunch) {
			tryLunchEditActivity();
		}
	}

	private void tryLunchEditActivity() {

		// Clears the pending launch first. In test mode the editor opens with empty data and no
		// capture.
		isNeedLunch = false;
		if (GlobalVariables.testMode) {
			if (isCanRecognize()) {
				ShowEditActivity("", defaultRecognitionResultType, true, imageUri);
			}
		} else {
			if (isCanRecognize()) {
				
				_isRecognizing = false;
				Crm.savePrefsByKey(this, "image_uri", "");
				if (captureImgFromCamera) {
					try {
						// A null output file makes building the URI throw, which is reported as a
						// busy storage card.
						imageUri = getOutputMediaFileUri();
					} catch (Exception e) {
						Toast.makeText(MainBaseActivity.this,
								getString(R.string.sdCardBusyMessage),
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					try {
						Log.d(LOG_TAG, "tryLunchEditActivity path " + imageUri.getPath());
						intent.putExtra(MediaStore.EXTRA_OUTPUT,
								imageUri);
						onUpdate();
						startActivityForResult(intent, TAKE_PICTURE);

					} catch (Exception e) {
						Log.e(LOG_TAG, "tryLunchEditActivity E " + e.getMessage());
						
						// From Android N on, passing a file URI to another app throws, so the
						// launch is retried with a FileProvider content URI for the same file.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							Intent intentn = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							imageUri = FileProvider.getUriForFile(MainBaseActivity.this,
									"com.fenvidex.businesscardreader.salesforceiqcrm.provider",
									getOutputMediaFile());
							
							
							Log.d(LOG_TAG, "tryLunchEditActivity new path " + imageUri.getPath());
							intentn.putExtra(MediaStore.EXTRA_OUTPUT,
									imageUri);
							onUpdate();
							try { 								
								startActivityForResult(intentn, TAKE_PICTURE);
							} catch (Exception exx) {
								Log.e(LOG_TAG, "tryLunchEditActivity E^2 " + exx.getMessage());	
							}
						}
					}

				} else {
					Intent intent = new Intent();
					intent.setType("image/*");
					try {
						// ACTION_PICK is tried first, and ACTION_GET_CONTENT is used when no app
						// handles it.
						intent.setAction(Intent.ACTION_PICK);
						startActivityForResult(intent, SELECT_FILE);
					} catch (Exception e) {
						Log.e(LOG_TAG,
								"tryLunchEditActivity E: "
										+ e.getMessage());
						intent.setAction(Intent.ACTION_GET_CONTENT);
						startActivityForResult(intent, SELECT_FILE);
					}
				}
			}
		}
	}

	@Override
	protected void onUpdate() {

		// Input controls and language flags are shown only when no recognition runs, and the
		// progress bar only while one does; the QR button is changed only when it is enabled.
		takePhotoButton.setVisibility(!_isRecognizing ? View.VISIBLE
				: View.GONE);
		
		findViewById(R.id.advertising).setVisibility(
				!_isRecognizing ? View.VISIBLE : View.GONE);
		
		waitProgressBar.setVisibility(_isRecognizing ? View.VISIBLE
				: View.GONE);

		findViewById(R.id.galleryBtn).setVisibility(
				!_isRecognizing ? View.VISIBLE
						: View.GONE);

		if (isShowQRScanButton) {
			findViewById(R.id.qrScanBtn).setVisibility(
					!_isRecognizing ? View.VISIBLE
							: View.GONE);
		}

		showLanguageFlags(!_isRecognizing);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	public void languageFlagClick(View view) {

		Log.d(LOG_TAG, "languageFlagClick");
		Intent intent = new Intent(MainBaseActivity.this,
				PreferencesActivity.class);
		// Opens preferences with extra "tmp1" set to true, so PreferencesActivity can tell it was
		// started from a flag.
		intent.putExtra("tmp1", true);
		startActivity(intent);
	}
 }
