package com.fenvidex.businesscardreader;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;
import com.fenvidex.dataenrichment.DataEnrichment;
import com.fenvidex.dataenrichment.IDataEnrichmentResult;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditBaseActivity extends BaseActivity {

	public static CardData cardData = null;

	private String[] multiCrmCheckedItemNameForSave;

	private String[] amazonTransferFilesName;
	private boolean[] amazonIsImgFile;
	private boolean[] amazonIsSuccTransferFiles;
	private int amazonCurrentTransferFiles;
	boolean[] arrMultiCrmSaveResultSucc;
	private boolean launchedFinalDlg;

    /**
     * Returns true only when at least one address was added to ja. A blank field adds nothing and
     * returns false, and the caller then leaves the "email" key out of the query.
     */
    private boolean deGetFillEmailArr(JSONArray ja){
        boolean isFill = false;

        String strEmail = ((EditText)findViewById(R.id.Email)).getText().toString().trim();
        if(TextUtils.isEmpty(strEmail))   {
            return isFill;
        }

        if(Utils.isEmailValid(strEmail)){
            ja.put(strEmail);
            isFill = true;
        }else{
            // check on two email and more
            String [] emailMasArr = strEmail.split(" ");
            if(emailMasArr.length > 1){
                for(String emailEachStr : emailMasArr){
                    if(Utils.isEmailValid(emailEachStr)){
                        isFill = true;
                        try{
                            ja.put(ja.length(), emailEachStr);
                        }catch(Exception e){
                            Log.e("EditBaseActivity", "deGetFillEmailArr; E" + e.getMessage());
                        }
                    }
                }

                // No single piece was valid, so the spaces may have split one address, as in "john
                // @ x.com". This step removes all whitespace and tests the joined string once
                // more.
                if(!isFill){
                    //try concatenating all together
                    strEmail = strEmail.replaceAll("\\s" ,"");
                    if(Utils.isEmailValid(strEmail)) {
                        ja.put(strEmail);
                        isFill = true;
                    }
                }
            }
        }

        return isFill;
    }

    private boolean deGetFillCompanyDomenArr(JSONArray ja){
        boolean isFill = false;

        String strWeb = ((EditText)findViewById(R.id.Web)).getText().toString().trim();
        if(!TextUtils.isEmpty(strWeb))   {
            isFill = true;
            ja.put(strWeb);
        }
        return isFill;
    }

    private boolean deGetFillPhoneArr(JSONArray ja){

        // The Work, Mobile and Fax fields are read in this fixed order, and the numbers are
        // appended to ja in the same order.
        int[] arIdSrcPhoneNumbers = {R.id.Work, R.id.Mobile, R.id.Fax};

        for(int idPhoneField: arIdSrcPhoneNumbers){
            try {
                String strPhone = ((EditText)findViewById(idPhoneField)).getText().toString().trim();
                if(!TextUtils.isEmpty(strPhone)) {
                    // Only numbers written in international form with a leading '+' are sent.
                    // Numbers without it are skipped.
                    if(strPhone.startsWith("+")) { // only valid phone number
                        // Keeps only '+' and digits, so "+1 (555) 010-20" becomes "+155501020".
                        strPhone = strPhone.replaceAll("[^\\+\\d]", "");
                        if(!TextUtils.isEmpty(strPhone)){
                            ja.put(strPhone);
                        }
                    }
                }
            }catch (Exception e){}
        }

        // The return value reflects everything in ja, not only the entries added by this call.
        // That works because the caller always passes a fresh array.
        return ja.length() > 0;
    }

    /**
     Валидные варианты поисковых запросов:
     https://twitter.com/username
     username
     @username
     Берется идентификатор, состоящий из символов: [a-zA-Z0-9_]
     */
    private boolean deGetFillTwitter(JSONArray ja){
        // The Twitter field accepts a profile URL, an @handle or a bare login. Each branch reduces
        // the input to the bare identifier.
        boolean isFill = false;

        String strTw = ((EditText)findViewById(R.id.Twitter)).getText().toString().trim();

        if(TextUtils.isEmpty(strTw)){
           return isFill;
        }

        // A '/' means the field holds a URL. The scheme and trailing part are stripped first, and
        // then the last path segment of word characters is kept.
        if(strTw.contains("/")){
            strTw = Utils.corectWithClearHttp(strTw);
            strTw = Utils.trimEndingW(strTw);
            strTw = Utils.hidePartStr(strTw, "^(.*)\\/(\\w+)", 1, ""); //^(.*)\/(\w+)
            if(!TextUtils.isEmpty(strTw)){
                ja.put(strTw);
                isFill = true;
            }
        }else {
            // With an '@', the word characters after the last '@' are kept as the login.
            if(strTw.contains("@")){
                strTw = Utils.hidePartStr(strTw, "^.*(@)(\\w+)", 1, ""); //^.*(@)(\w+)
                if(!TextUtils.isEmpty(strTw)){
                    ja.put(strTw);
                    isFill = true;
                }
            }else { // Просто берем логин без проверки на корректность
                ja.put(strTw);
                isFill = true;
            }
        }
        return isFill;
    }

    /**
     * Builds the enrichment query as a JSON object with up to four keys: email, phone, twitter and
     * company. A key appears only when its array was filled. Returns null when no field gave
     * anything, or when building the JSON throws. The caller treats both cases as "nothing to
     * find".
     */
    private String deGetParamsForFind(){

        try {
            JSONArray arrEmail = new JSONArray();
            boolean isFillMail = deGetFillEmailArr(arrEmail);
            JSONArray arrPhones = new JSONArray();
            boolean isFillPhone = deGetFillPhoneArr(arrPhones);
            JSONArray arrTwitter = new JSONArray();
            boolean isFillTwitter = deGetFillTwitter(arrTwitter);
            JSONArray isFillCompanyDomen = new JSONArray();
            boolean isFillCompanyDomenArr = deGetFillCompanyDomenArr(isFillCompanyDomen);
            if(isFillMail || isFillPhone || isFillTwitter || isFillCompanyDomenArr){
                JSONObject joParams = new JSONObject();
                if(isFillMail){
                  joParams.put("email", arrEmail);
                }
                if(isFillPhone){
                    joParams.put("phone", arrPhones);
                }

                if(isFillTwitter){
                    joParams.put("twitter", arrTwitter);
                }

                if(isFillCompanyDomenArr){
                    joParams.put("company", isFillCompanyDomen);
                }
                return  joParams.toString();
            }
        }catch (Exception e){
            Log.e("EditBaseActivity", "deGetParamsForFind; E: "+ e.getMessage());
        }

        return null;
    }

    /**
     * Adds the second provider only when its settings are stored and usable. Any throw, including
     * the deliberate ones below, is logged and caught. As a result, a missing, inactive or
     * incomplete setting just leaves the provider out without stopping the search.
     */
    private void addTrueCallProvider(DataEnrichment de){

        try {
            String prTrueCall = Crm.getPrefsByKey(this, "tcls_set1");
            if(!TextUtils.isEmpty(prTrueCall)) {
                JSONObject joTrueCall = new JSONObject(prTrueCall);

                // A missing "active" flag counts as active. Only an explicit false disables the
                // provider.
                boolean isActive = joTrueCall.optBoolean("active", true);
                if(!isActive){
                    throw new RuntimeException("active == false");
                }

                // When "cr" is true, the stored values go through Utils.ds before they are used.
                boolean isEncrypt = joTrueCall.optBoolean("cr", false);
                String prmAuth = joTrueCall.optString("prm_a");
                if(TextUtils.isEmpty(prmAuth)){
                    throw new RuntimeException("auth - Empty!");
                }else{
                    if(isEncrypt){
                        prmAuth = Utils.ds(prmAuth, "");
                    }
                }

                JSONObject joPrvParamAuth = new JSONObject().put("auth", prmAuth);

                String prmWeb = joTrueCall.optString("prm_w");
                if(!TextUtils.isEmpty(prmWeb)){
                    if(isEncrypt) {
                        Utils.ds(prmWeb, "");
                    }
                    joPrvParamAuth.put("auth", prmAuth);
                }

                de.addProvider("truecaller", joPrvParamAuth.toString()); // Provider's Id and API key
            }
        }catch (Exception e){
            Log.d("EditBaseActivity", "addTClProvider E:" + e.getMessage());
        }
    }

	/**
	 * Pro-only feature. The stored "fc_key_type" value has the form "<key>:<type>".
	 */
	public void onPeopleEnrichment(View v){
        if (isPersonalModification()){
            buyProVersionMessage(R.string.enrichment_message_update_to_pro_title,
                                 R.string.enrichment_message_update_to_pro_msg,
                                 R.string.upgrade,
                                 R.string.cancel);
        }else{
            String key_type = Crm.getPrefsByKey(this, "fc_key_type");
            if (TextUtils.isEmpty(key_type)){
                Toast.makeText(this, R.string.service_unavialable, Toast.LENGTH_SHORT).show();
            }else{
                // The value is split at the last ':', so the key itself may contain colons. For
                // "abc:def:2", key = "abc:def" and type = "2".
                int idx = key_type.lastIndexOf(":");
                if (idx == -1){
                    Log.e("EditBaseActivity", "onPeopleEnrichment; error key - "+key_type);
                    Toast.makeText(this, R.string.service_unavialable, Toast.LENGTH_SHORT).show();
                }else{
                    String key = key_type.substring(0, idx);
                    String type = key_type.substring(idx+1, key_type.length());
                    String param = deGetParamsForFind();

                    if (Utils.isDebugMode(this))
                        Log.d("EditBaseActivity", "DE param -"+param, 5);

                    if(TextUtils.isEmpty(param)){ // nothing for find?
                        AlertDialog.Builder alert = new AlertDialog.Builder(this);
                        alert.setTitle(R.string.warning);
                        alert.setMessage(R.string.de_empty_data_for_find);
                        alert.setPositiveButton(R.string.ok, null);
                        alert.show();
                    }else{

                        DataEnrichment de = new DataEnrichment(this);

                        // Type "1" and type "2" each pick one provider. Any other type adds
                        // neither of these, so only the optional provider from addTrueCallProvider
                        // may run.
                        if (type.equalsIgnoreCase("1")){
                            de.addProvider("daaata", Utils.ds(key, "")); // Provider's Id and API key
                        }

                        if (type.equalsIgnoreCase("2")){
                            de.addProvider("fullcontact", Utils.ds(key, ""));
                        }

                        addTrueCallProvider(de);

                        try {
                            Utils.sendStatistic(mTracker, "Enrichment", "Click Enrichment", null, 1L);
                            // The progress indicator is shown before the search starts. Each of
                            // the three callbacks hides it again, so every outcome path must call
                            // updateProgress(false, ...).
                            updateProgress(true, getString(R.string.requestFC));
                            de.launchFindData(param, new IDataEnrichmentResult() {
                                @Override
                                public void onResult(int id, String result) {
                                    Log.d("EditBaseActivity", String.format("DE onResult id - %d  result - %s", id, result));
                                    updateProgress(false, "");
                                    deProcessingResult(result);
                                }

                                @Override
                                public void onError(int id, String error) {
                                    Log.e("EditBaseActivity", String.format("DE onError id - %d  Error - %s", id, error));
                                    updateProgress(false, error);
                                    Utils.sendStatistic(mTracker, "Enrichment", "Error Enrichment", null, 1L);
                                }

                                @Override
                                public void onDontFind(int id) {
                                    Log.d("EditBaseActivity", String.format("DE onDontFind id - %d", id));
                                    updateProgress(false, getString(R.string.de_nothing_find));
                                    Utils.sendStatistic(mTracker, "Enrichment", "Empty Result Enrichment", null, 1L);
                                }
                            });
                        }catch(Exception e){
                            Log.e("EditBaseActivity", "onPeopleEnrichment; error launch - "+e.getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * Non-personal builds show only an information dialog here. No enrichment request is made.
     */
    public void onCompanyEnrichment(View v){
        if (isPersonalModification()){
            buyProVersionMessage(R.string.enrichment_message_update_to_pro_title,
                                 R.string.enrichment_message_update_to_pro_msg,
                                 R.string.upgrade,
                                 R.string.cancel);
        }else{
            Utils.ShowInforamtionAlterDialog(this, R.string.message_enrichment_feature_title, R.string.message_enrichment_feature_msg);
        }
    }

    public void buyProVersionMessage(int titleMsgId, int testMsgId, int positiveButtonCaptionId, int negativeButtonCaptionId){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(titleMsgId);
        alert.setMessage(testMsgId);
        alert.setPositiveButton(positiveButtonCaptionId,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.runUrl(EditBaseActivity.this, "https://vendor.example/products/business-card-reader-crm-pro.html");

                    }
                });

        alert.setNegativeButton(negativeButtonCaptionId,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // canceled.
                    }
                });

        alert.show();
    }

    /**
     * The positive button still saves the data. The negative button opens the upgrade page and
     * re-enables the buttons without saving. Cancelling also re-enables them, so the screen never
     * stays locked after the dialog closes.
     */
    public void saveWithUpgradeToProVersionMessage(int titleMsgId, int testMsgId, int positiveButtonCaptionId, int negativeButtonCaptionId){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(titleMsgId);
        alert.setMessage(testMsgId);

        alert.setPositiveButton(positiveButtonCaptionId,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        EditBaseActivity.this.SaveData();
                    }
                });

        alert.setNegativeButton(negativeButtonCaptionId,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.runUrl(EditBaseActivity.this, "https://vendor.example/products/business-card-reader-crm-pro.html");
                        EditBaseActivity.this.setButtonsEnable(true);
                    }
                });

        alert.setOnCancelListener(new DialogInterface.OnCancelListener () {
            @Override
            public void onCancel(DialogInterface arg0) {
                EditBaseActivity.this.setButtonsEnable(true);
            }
        });

        alert.show();
    }

	/**
	 * After the final dialog has been shown, the data is already saved, so Back closes the screen
	 * directly instead of asking about unsaved changes.
	 */
	@Override
	public void onBackPressed(){
		if(launchedFinalDlg) {
			finish();
		}else {
            Utils.cancelEditMessage(this, R.string.cancel, R.string.message_cancel_without_save_msg, R.string.ok, R.string.cancel, 0);
        }
	}

	/**
	 * Returns false only when the local save throws. When local-DB sync is off, nothing is written
	 * and the method still returns true.
	 */
	public boolean saveContactToLocalDbForSync(){
		boolean isSaveSucc = true;
		try {
			if(isSaveDataToLocalDbForSycn()){
				cardData.SaveDataToLocalDbForSycn(this);
			}
		}catch (Exception e) {
			isSaveSucc = false;
			Log.e("EditBaseActivity", "saveContactToLocalDbForSync; E: "+e.getMessage());
		}

		return isSaveSucc;
	}

	/**
	 * Returns false only when a duplicate is found by any of the four phone numbers and duplicate
	 * checking is on. In that case nothing is written. Otherwise it returns true, even when saving
	 * to contacts is disabled.
	 */
	public boolean saveContactToLocalContacts(){
		boolean isSaveSucc = true;

		if(isVerifyContactExistInLocalContacts() &&
					(contactExists(cardData.Mobile) ||
					 contactExists(cardData.Work) ||
					 contactExists(cardData.Home) ||
					 contactExists(cardData.Fax))) {

				if (ShowAlterMessageWhenContactExistInLocalContacts()) {
					Utils.ShowInforamtionAlterDialog(this, R.string.warning, R.string.contactExistInLocalContacts);
				}

				isSaveSucc = false;
		}else {
			if(isSaveInLocalContacts()) {
				String sAccType = null;
				String sAccName = null;
				String sContactAcc = PreferenceUtils.getStringValue(this, getString(R.string.prefs_contact_account_key), "");
				// A configured account name means the contact is stored under that Google account.
				// Otherwise both type and name stay null.
				if (!TextUtils.isEmpty(sContactAcc)) {
					sAccType = "com.google";
					sAccName = sContactAcc;
				}

				if(isPersonalModification()){
					cardData.saveContactPersonal(this, sAccType, sAccName);
				}else{
					cardData.saveContact(this, sAccType, sAccName);
				}
			}
		}

		return isSaveSucc;
	}

    /**
     * Determines whether a phone number has a corresponding contact
     *
     * @param phoneNumber a given phone number
     * @return true if there is one or more contacts associated with the given phone number
     */
    public boolean contactExists(String phoneNumber) {
    	// The number is URI-encoded so characters such as '+' or '#' stay inside the lookup path.
    	Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
    	final String[] mPhoneNumberProjection = new String[] {
        	ContactsContract.PhoneLookup._ID,
            ContactsContract.PhoneLookup.NUMBER,
            ContactsContract.PhoneLookup.DISPLAY_NAME
        };
    	Cursor cur = getContentResolver().query(lookupUri, mPhoneNumberProjection, null, null, null);
    	try {
	        if (cur.moveToFirst()) {
	            return true;
	        }
    	} finally {
        	if (cur != null) {
            	cur.close();
            }
    	}

    	return false;
    }

	/**
	 * The order matters here. Statistics and the uploaded-file URLs are saved first, and then
	 * launchedFinalDlg is set so that Back from now on just finishes the screen.
	 */
	private void finishWithDlg(){
		Log.d("EditBaseActivity", "finishWithDlg");

		sendAmazonTraficStatisticToGoogleAnalitic();

		saveImgAndAudioUrlToLocalDB();

		this.launchedFinalDlg = true;

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		// The dialog cannot be dismissed by touching outside it. The user must pick a button, or
		// press Back, which the key listener maps to finish().
		alert.setCancelable(false);
		alert.setTitle(R.string.app_name);

		alert.setNegativeButton(getString(R.string.scan), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Перезапуск приложения
				GlobalVariables.needScanAgain = true;
				finish();
			}
		});

		alert.setPositiveButton(getString(R.string.quit), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				GlobalVariables.needDestroyApk = true;

                int countNetworkOffer = Utils.getCountNetworkOfferCredits(EditBaseActivity.this);
                if(countNetworkOffer > 0){
                   // When network offer credits remain, the promo action runs first. The screen
                   // finishes here only if promoAction returns false.
                   if (!EditBaseActivity.this.promoAction()) {
                       finish();
                   }
                }else
				    finish();
			}
		});

		String message = getString(R.string.msg_dlg_lead_saved);

		if(CrmData.isMultiMode()){
			String listSuccCrm = "";
			// arrMultiCrmSaveResultSucc and multiCrmCheckedItemNameForSave are indexed in
			// parallel. Both must have the same length and order.
			for(int i = 0; i < arrMultiCrmSaveResultSucc.length; i++){
					if(arrMultiCrmSaveResultSucc[i]){
					listSuccCrm  = String.format("%s%s\n", listSuccCrm, multiCrmCheckedItemNameForSave[i]);
				}
			}
			message = String.format("%s:\n%s", message, listSuccCrm, "");
		}

		// Выключаем кнопку назад с помощью слушателя
		DialogInterface.OnKeyListener keyListner = new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Acts only on the release of an uncancelled Back press, so one press finishes the
				// screen once. Every other key is passed on to the dialog.
				if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && !event.isCanceled()) {
					finish();
				} else {
					return false; // leave it to the dialog
				}
				return true; // не передаем в диалог нажатие
			}
		};

		// Multi-CRM and corporate users get the custom dialog. All other users get the dialog that
		// also offers the Pro version.
		if(CrmData.isMultiMode() || Crm.isCorporateUser(this)){
			if(CrmData.isMultiMode()) {
				if (isValidShare()){
					alert.setNeutralButton(getString(R.string.share),new DialogInterface.OnClickListener() {
						public void onClick (DialogInterface dialog,int which){
							vcardClick(true);
							Utils.sendStatistic(mTracker, "Share My Info", "Click Share", null, 1L);
						}
					});
				}
			}else{ // CrmData.isMultiMode не включен и используется корпоративная версия
				alert.setNeutralButton(getString(R.string.share),new DialogInterface.OnClickListener() {
					public void onClick (DialogInterface dialog,int which){
					// Для этого кейса мы должны показать сообщение и перейти на главный экран
						Toast.makeText(EditBaseActivity.this, R.string.dlg_msg_property_available_pro_vers, Toast.LENGTH_LONG).show();
						finish();
					}
				});
			}

			alert.setMessage(message);
			alert.setOnKeyListener(keyListner);
			Log.d("EditBaseActivity", "alert.show()");
			alert.show();
		}else {
			Utils.ShowInforamtionAndOffersBuyProAlterDlg(this, R.string.app_name,
					R.string.msg_dlg_lead_saved,
					R.string.quit, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							GlobalVariables.needDestroyApk = true;

							int countNetworkOffer = Utils.getCountNetworkOfferCredits(EditBaseActivity.this);
							if(countNetworkOffer > 0){
								if (!EditBaseActivity.this.promoAction()) {
									finish();
								}
							}else
								finish();
						}
					},
					R.string.scan, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Перезапуск приложения
							GlobalVariables.needScanAgain = true;
							finish();
						}
					},
					R.string.share, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							Toast.makeText(EditBaseActivity.this, R.string.dlg_msg_property_available_pro_vers, Toast.LENGTH_LONG).show();
								finish();
						}
					}, keyListner);
		}
	}

	private void saveImgAndAudioUrlToLocalDB(){

		// A negative id means no local contact row was recorded, so nothing is written.
		long nContactId = Crm.getLongPrefsByKey(this, "loc_db_save_cont_id");
		if(nContactId >= 0){
			Log.d("EditBaseActivity", "saveImgAndAudioUrlToLocalDB : "+nContactId, 5);
			String localPathImg = Crm.getPrefsByKey(this, "path_image_uri_fs");
			boolean isNeedRequest = false;
			// This flag decides between inserting a new "urls" row for the contact and updating
			// the existing row that has that contact_id.
			boolean bRequestInsert = Crm.getBoolPrefsByKey(this, "img_loc_path_insert");
			ContentValues cv = new ContentValues();
			Log.d("EditBaseActivity", "saveImgAndAudioUrlToLocalDB  bRequestInsert = "+bRequestInsert, 5);
			if(bRequestInsert && !TextUtils.isEmpty(localPathImg)){
				cv.put("img", localPathImg);
				isNeedRequest = true;
			}
			// Only the first amazonCurrentTransferFiles entries of the parallel transfer arrays
			// are read. Entries whose upload failed are skipped.
			for(int i = 0; i < amazonCurrentTransferFiles; i++){
					try{
						if(amazonIsSuccTransferFiles[i]){
							isNeedRequest = true;
							// For non-image files, the local name and the remote URL are stored
							// under audio columns. For image files, only the remote URL is stored.
							// With several files of one kind, the last one wins.
							if(!amazonIsImgFile[i]){
								cv.put("audio", amazonTransferFilesName[i]);
								cv.put("s3_audio", getAmazonURL(i));
							}else{
								cv.put("s3_img", getAmazonURL(i));
							}
						}
					}catch (Exception e) {
						Log.e("EditBaseActivity","saveImgAndAudioUrlToLocalDB E: "+e.getMessage());
					}
			}

			// The database is touched only when there is at least one value to write.
			if(isNeedRequest) {
				try {
					SQLiteDatabase db = DBManager.getInstance().openDatabase();
					if(db != null) {
						if(bRequestInsert){
							// contact_id is added only for inserts. For updates it serves as the
							// WHERE key instead.
							cv.put("contact_id", nContactId);
							long chCount = db.insert("urls", null, cv);
							Log.d("EditBaseActivity", "saveImgAndAudioUrlToLocalDB insert rows count = " + chCount, 5);
						}else {
							String [] strArg = {nContactId+""};
							long chCount = db.update("urls", cv, "contact_id = ?", strArg);
							Log.d("EditBaseActivity", "saveImgAndAudioUrlToLocalDB updated rows count = " + chCount, 5);
						}
						DBManager.getInstance().closeDatabase();
					}

				}catch (Exception e) {
					Log.e("EditBaseActivity","saveImgAndAudioUrlToLocalDB; E1: "+e.getMessage());
				}
			}
		}
	}
}
