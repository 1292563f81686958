package com.fenvidex.businesscardreader;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.fenvidex.businesscardreader.billing.Billing;
import java.util.Arrays;

public class EditBaseActivity extends BaseActivity
{
    class DeleteFilesFromAmazom extends AsyncTask<Void, Void, Void>
    {
        Context context;

        DeleteFilesFromAmazom(Context childContext)
        {
            context = childContext;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            if(isAmazonTransferFileProtect == false)
            {
                for(int i = 0; i < amazonCountTransferFiles; i++)
                {
                    deleteFileOnAmazon(i);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused)
        {
            super.onPostExecute(unused);
        }
    }

    public enum amazonTransferResult { UNKN, SUCC, FAIL }
    public amazonTransferResult atr;

    private int[] multiCrmCheckedItemForSave;
    private String[] multiCrmCheckedItemNameForSave;
    private String[] multiCrmError;

    private int currentItemMultiCrmForSave;
    boolean[] arrMultiCrmSaveResultSucc;
    private boolean isDlgSelectCrmItemLunch = false;
    boolean islocalCotactSaved;
    boolean isNeedS3Transfer;
    private boolean wasSavedDataError;

    private boolean isAmazonTransferring;
    private boolean isAmazonTransferFileProtect;
    private int amazonCountTransferFiles;
    private int amazonCurrentTransferFiles;
    private TransferObserver observer;
    private boolean isFirstTime;

    private void prepareArraysForSave(boolean[] chkItems, int[] loggedCrmIdArray, String [] loggedCrmArray, boolean saveChecksToShPref)
    {
        // Marks that the selection dialog has produced a result; onSaveData uses this flag to go
        // on saving instead of opening the dialog again.
        isDlgSelectCrmItemLunch = true;
        multiCrmCheckedItemForSave = null;
        multiCrmCheckedItemNameForSave = null;

        // First pass only counts checked CRMs so the two arrays below can be sized exactly; cnt
        // excludes the contact option.
        int cnt = 0;
        for(int i = 0; i < chkItems.length - 1; i++)
        {
            if(chkItems[i])
            {
                cnt++;
            }
        }
        Log.d("EditBaseActivity", "checked = " + cnt);

        // The last checkbox is never a CRM: it is the "save to phone contacts" option, so both
        // loops above and below stop at length - 1 and chkItems must have at least one element.
        boolean isSaveToContact = chkItems[chkItems.length - 1];

        PreferenceUtils.setBooleanFlag(this, getString(R.string.prefs_contact_save_to_contacts_key), isSaveToContact);

        // With no CRM checked both arrays stay null and the stored selection in "multi_last_sel"
        // is left unchanged.
        if(cnt != 0)
        {
            multiCrmCheckedItemForSave = new int [cnt];
            multiCrmCheckedItemNameForSave = new String [cnt];
            int j = 0;
            // Builds a comma-wrapped list of ids, e.g. ids 3 and 7 give ",3,7," so each id can be
            // matched as ",id," without partial hits.
            String ss = ",";
            for(int i = 0; i < chkItems.length - 1; i++)
            {
                if(chkItems[i])
                {
                    multiCrmCheckedItemForSave[j] = loggedCrmIdArray[i];
                    multiCrmCheckedItemNameForSave[j] = loggedCrmArray[i];
                    ss = String.format("%s%d,", ss, loggedCrmIdArray[i]);
                    j++;
                }
            }

            if(saveChecksToShPref)
            {
                SharedPreferences settings = getSharedPreferences("Prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = settings.edit();
                ed.putString("multi_last_sel", ss);
                ed.commit();
            }
        }
    }

    public void onSaveData(final View view)
    {
        Log.d("EditBaseActivity", "onSaveData");
        wasSavedDataError = false;

        if(Utils.isRemainder(this))
        {
            EditText edRemind = (EditText)EditBaseActivity.this.findViewById(R.id.etRemindComments);
            String remindDefText = edRemind.getText().toString();
            if(TextUtils.isEmpty(remindDefText))
                remindDefText = "";
            Crm.savePrefsByKey(this, "remind_descr", remindDefText);
        }

        if(CrmData.isMultiMode())
        {
            // The first call only opens the CRM selection dialog and returns; the save goes on
            // when onSaveData runs again after the dialog set the flag.
            if(isDlgSelectCrmItemLunch == false)
            {
                createDlgSelectMultiCrmItem();
                return;
            }
            else
            {
                // The flag is reset here so the next save opens the selection dialog again.
                isDlgSelectCrmItemLunch = false;
                // Saving goes on if at least one CRM is checked or phone contacts are chosen; only
                // when both are missing is the user stopped.
                if((isSaveInLocalContacts() == false) && ((multiCrmCheckedItemForSave == null) || multiCrmCheckedItemForSave.length == 0))
                {
                    Toast.makeText(this, R.string.toast_nothing_selected_multicrm, Toast.LENGTH_LONG).show();
                    return;
                }
                else
                {
                    if(multiCrmCheckedItemForSave != null && multiCrmCheckedItemForSave.length != 0)
                    {
                        Log.d("EditBaseActivity", "Selected items\n");
                        for(String s : multiCrmCheckedItemNameForSave)
                        {
                            Log.d("EditBaseActivity", "\n" + s);
                        }
                    }
                }
            }
        }
        // For Bitrix24 the dialog is shown instead of saving while "btrnoaer" is false and
        // "btrnsdpaf" is true; pressing OK clears "btrnsdpaf", so the next save goes straight on.
        if("bitrix24".equalsIgnoreCase(Crm.getTypeCrmFromSet(this)) && (Crm.getBoolPrefsByKey(this, "btrnoaer") == false) && (Crm.getBoolPrefsByKey(this, "btrnsdpaf")))
        {
            showDialogBitrixNeedAttachPermition();
        }
        else
        {
            onStorage();
            // The ask-dialog is shown while "cr_custom_fld" is 0; otherwise the save continues at
            // once.
            if(isCrmRequaedCreateCustomField() && (Crm.getIntPrefsByKey(this, "cr_custom_fld") == 0))
            {
                String msg = String.format(getString(R.string.dlgMsgAskNeedCreateCustomFields), "BCR Note");
                showAskCreateBcrCustomFieldDialog(view, R.string.dlgTitleAskNeedCreateCustomFields, msg, R.string.yes, R.string.no);
            }
            else
                continueSaveData(view);
        }
    }

    public void showDialogBitrixNeedAttachPermition()
    {
        Log.d("EditBaseActivity", "showDialogAboutBadCamera");
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.app_name);
        alert.setMessage(R.string.dlgBitrixDontPermitionAttachFile);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                Crm.savePrefsByKey(EditBaseActivity.this, "btrnsdpaf", false);
            }
        });

        alert.show();
    }

    /**
     * Validates every selected CRM, decides whether files must go through S3, then starts the save
     * chain. Any exception is only logged and nothing is saved.
     */
    private void continueSaveData(final View view)
    {
        boolean res = false;
        isNeedS3Transfer = false;
        try
        {

            if (CrmData.isMultiMode())
            {
                if (multiCrmCheckedItemForSave != null && multiCrmCheckedItemForSave.length != 0)
                {
                    Log.d("EditBaseActivity", "onSaveData " + multiCrmCheckedItemForSave.length, 1);
                    // One invalid CRM stops the whole save, before any CRM is written; the current
                    // CRM stays set to the last one checked.
                    for (int i = 0; i < multiCrmCheckedItemForSave.length; i++)
                    {
                        if (CrmData.setCurrentCrm(multiCrmCheckedItemForSave[i]))
                        {
                            res = isValidData();
                            Log.d("EditBaseActivity", String.format("onSaveData isValidData %s  %s", CrmData.get_crm_type(), res), 1);
                            if(res == false)
                                return;

                            // If any selected CRM cannot take attachments, the file is uploaded to
                            // S3 once for all of them.
                            if (!Crm.canAttachFileIntoCRM(Crm.getTypeOfCrm(this)))
                            {
                                isNeedS3Transfer = true;
                            }
                        }
                    }
                }
                else
                {
                    // Multi mode with no CRM selected means only the phone contact is saved, which
                    // needs no validation.
                    res = true;
                }
            }
            else
            {
                res = isValidData();
                if(!Crm.canAttachFileIntoCRM(Crm.getTypeOfCrm(this)))
                {
                    isNeedS3Transfer = true;
                }
            }
            if (res)
            {
                hideKeyBoard(view);

                // After a CRM has already saved with the uploaded files, those files are reused:
                // the counters are set equal so no new upload starts.
                if(isAmazonTransferFileProtect)
                {
                    amazonCurrentTransferFiles = amazonCountTransferFiles;
                }
                else
                {
                    prepareDataforAmazonTransfer();
                }
                Utils.sendStatistic(mTracker, "Send Into Crm", "Start Send", null, 1L);

                nextSaveTask();
            }
        }
        catch(Exception e)
        {
            Log.e("EditBaseActivity", "continueSaveData E: " + e.getMessage());
        }
    }

    /**
     * arrMultiCrmSaveResultSucc and multiCrmCheckedItemNameForSave share indexes, so both must
     * come from the same selection.
     */
    private void showResultSaveMultiCrmAndFinish(boolean showToast)
    {
        String saveInLocalContacts = "";
        if(isSaveInLocalContacts() && (islocalCotactSaved == false))
        {
            saveInLocalContacts = getString(R.string.toast_error_save_to_phone);
        }
        if(showToast)
        {
            String listSuccCrm = "";
            for (int i = 0; i < arrMultiCrmSaveResultSucc.length; i++)
            {
                if(arrMultiCrmSaveResultSucc[i])
                    listSuccCrm = String.format("%s%s\n", listSuccCrm, multiCrmCheckedItemNameForSave[i]);
            }
            String msg = String.format(getString(R.string.toast_finish_multicrm_saved_succ), listSuccCrm, saveInLocalContacts);
            Log.d("EditBaseActivity", "showResultSaveMultiCrmAndFinish " + msg, 4);
        }
        finishWithDlg();
    }

    /**
     * Returns null when every CRM succeeded or inflating failed; the caller then falls back to a
     * plain text message.
     */
    private View createViewWithSavesError()
    {
        Log.d("EditBaseActivity", "createViewWithSavesError", 4);
        View view = null;
        boolean firstFail = true;
        LinearLayout parentLayout = null;
        LayoutInflater inflater = LayoutInflater.from(this);

        try
        {
            // The outer layout is inflated only on the first failure, and one row is added for
            // each failed CRM.
            for(int i = 0; i < arrMultiCrmSaveResultSucc.length; i++)
            {
                if(!arrMultiCrmSaveResultSucc[i])
                {
                    if(firstFail)
                    {
                        firstFail = false;
                        view = inflater.inflate(R.layout.pro_vers_save_error, null);

                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                            ((TextView) view.findViewById(R.id.tvMsg)).setTextColor(getResources().getColor(R.color.universalTextColor));
                        parentLayout = (LinearLayout) view.findViewById(R.id.parentLayout);
                    }

                    View childView = inflater.inflate(R.layout.pro_vers_save_error_item, null);
                    ((TextView) childView.findViewById(R.id.tvCrmName)).setText(multiCrmCheckedItemNameForSave[i]);
                    // Error text is set and the "more" link shown only when a message was recorded
                    // for that CRM.
                    if(!TextUtils.isEmpty(multiCrmError[i]))
                    {
                        ((TextView) childView.findViewById(R.id.tvSaveError)).setText(multiCrmError[i]);
                        ((TextView) childView.findViewById(R.id.tvMore)).setVisibility(View.VISIBLE);
                    }

                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                    {
                        ((TextView)childView.findViewById(R.id.tvCrmName)).setTextColor(getResources().getColor(R.color.universalTextColor));
                        ((TextView)childView.findViewById(R.id.tvSaveError)).setTextColor(getResources().getColor(R.color.universalTextColor));
                    }

                    if((parentLayout != null) && (childView != null))
                        parentLayout.addView(childView);
                }
            }
        }
        catch (Exception e)
        {
            Log.e("EditBaseActivity", "createViewWithSavesError E: " + e.getMessage());
            view = null;
        }

        return view;
    }

    /**
     * Runs after the last CRM in the queue; counts failures and either finishes or shows the error
     * dialog.
     */
    private void postProcessingMultiCrmSave()
    {
        Log.d("EditBaseActivity", "postProcessingMultiCrmSave", 1);
        updateProgress(false, "");
        atr = amazonTransferResult.UNKN;
        int countFail = 0;
        String listCrmSavedError = "";
        String listCrmSavedSucc = "";
        boolean firstFail = true;
        View view = null;
        for(int i = 0; i < arrMultiCrmSaveResultSucc.length; i++)
        {
            if(arrMultiCrmSaveResultSucc[i] == false)
            {
                if(firstFail)
                {
                    firstFail = false;
                    view = createViewWithSavesError();
                }

                listCrmSavedError = String.format("%s%s\n", listCrmSavedError, multiCrmCheckedItemNameForSave[i]);
                countFail++;
            }
            else
            {
                // Once any CRM has saved, the uploaded files are kept so a retry does not delete
                // or upload them again.
                isAmazonTransferFileProtect = true;
                listCrmSavedSucc = String.format("%s%s\n", listCrmSavedSucc, multiCrmCheckedItemNameForSave[i]);
            }
        }
        Log.d("EditBaseActivity", String.format("postProcessingMultiCrmSave count fail saved - %d; all - %d", countFail, multiCrmCheckedItemNameForSave.length), 1);
        // Only when every CRM failed are the uploaded files deleted from S3.
        if(countFail == multiCrmCheckedItemForSave.length)
        {
            DeleteFilesFromAmazom dffa = new DeleteFilesFromAmazom(this);
            dffa.execute();
        }

        // isFirstTime keeps the local sync copy and phone contact from being written again on a
        // retry after the edit button.
        if(isFirstTime)
        {
            isFirstTime = false;
            saveContactToLocalDbForSync();
            if(isSaveInLocalContacts())
            {
                // Short pause between writing the local sync record and the phone contact.
                Utils.SleepMilSec(300L);
                if(islocalCotactSaved == false)
                    islocalCotactSaved = saveContactToLocalContacts();
            }
        }
        if(countFail == 0)
        {
            int count = Crm.getIntPrefsByKey(this, "countsuccsaved") + 1;
            Crm.savePrefsByKey(this, "countsuccsaved", count);
            // On full success the result is shown and the activity finished only if the billing
            // check returns true.
            if(Billing.getBillingPtr().chechRateRecognizeIterration(this))
            {
                showResultSaveMultiCrmAndFinish(true);
            }
        }
        else
        {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setCancelable(false);
            alert.setTitle(R.string.app_name);
            String msg = "";
            if (TextUtils.isEmpty(listCrmSavedSucc) == false)
                msg = String.format(getString(R.string.toast_finish_multicrm_saved_succ), listCrmSavedSucc + "\n", "");
            if(view != null)
            {
                alert.setView(view);
                if (TextUtils.isEmpty(msg) == false)
                    ((TextView) view.findViewById(R.id.tvMsg)).setText(String.format("%s%s", msg, getString(R.string.dlg_multicrm_error_for_save)));
                else
                    ((TextView) view.findViewById(R.id.tvMsg)).setText(R.string.dlg_multicrm_error_for_save);
            }
            else
            {
                msg += getString(R.string.dlg_multicrm_error_for_save) + "\n" + listCrmSavedError;
                alert.setMessage(msg);
            }
            Utils.sendStatistic(mTracker, "Send Into Crm", "Error Send", null, 1L);
            Log.d("EditBaseActivity", "msg: " + getString(R.string.dlg_multicrm_error_for_save) + "\n" + listCrmSavedError);

            // Captured as final for the listener: OK finishes with the result when any CRM saved,
            // else closes without asking to scan again.
            final boolean isSuccSave = !TextUtils.isEmpty(listCrmSavedSucc);
            alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Log.d("EditBaseActivity", "click ok");
                    if(isSuccSave)
                        showResultSaveMultiCrmAndFinish(false);
                    else
                    {
                        GlobalVariables.needScanAgain = false;
                        finish();
                    }
                }
            });

            // Edit only closes the dialog, leaving the user on the form to fix data and save
            // again; only failed CRMs are retried.
            alert.setNegativeButton(getString(R.string.edit), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Log.d("EditBaseActivity", "click edit");
                }
            });
            Log.d("EditBaseActivity", "alert.show()");
            alert.show();
        }
    }

    public void onMoreClick(View view)
    {
        Log.d("EditBaseActivity", "onMoreClick ");
        try
        {
            // The layout must nest as the row around the link, inside a block that holds
            // tvSaveError; any other layout throws and is ignored.
            ViewParent viewParent = view.getParent();
            ((TextView) ((LinearLayout)viewParent).findViewById(R.id.tvHideMore)).setVisibility(View.VISIBLE);
            ((TextView) ((LinearLayout)viewParent).findViewById(R.id.tvMore)).setVisibility(View.GONE);

            ViewParent viewParentParent = viewParent.getParent();
            ((TextView) ((LinearLayout)viewParentParent).findViewById(R.id.tvSaveError)).setVisibility(View.VISIBLE);
        }
        catch (Exception e) {}
    }

    public void onHideMoreClick(View view)
    {
        Log.d("EditBaseActivity", "onHideMoreClick ");
        try
        {
            ViewParent viewParent = view.getParent();
            ((TextView) ((LinearLayout)viewParent).findViewById(R.id.tvHideMore)).setVisibility(View.GONE);
            ((TextView) ((LinearLayout)viewParent).findViewById(R.id.tvMore)).setVisibility(View.VISIBLE);

            ViewParent viewParentParent = viewParent.getParent();
            ((TextView) ((LinearLayout)viewParentParent).findViewById(R.id.tvSaveError)).setVisibility(View.GONE);
        }
        catch (Exception e) {}
    }

    /**
     * Walks the selected CRMs one at a time: each save task is expected to call this again when it
     * ends, so only one CRM saves at a time.
     */
    private void queueSaveMultiData()
    {
        currentItemMultiCrmForSave++;
        // A value past the end means an extra call after the cycle already finished; it is ignored
        // so the post-processing is not run twice.
        if(currentItemMultiCrmForSave > multiCrmCheckedItemForSave.length)
        {
            Log.e("EditBaseActivity", "queueSaveMultiData curItem  > all items " + currentItemMultiCrmForSave );
            return;
        }
        else
        {
            if (currentItemMultiCrmForSave == multiCrmCheckedItemForSave.length)
            {
                Log.d("EditBaseActivity", "queueSaveMultiData cycle complete", 5);
                postProcessingMultiCrmSave();
            } else
            {
                // CRMs that already succeeded in an earlier run are skipped, so a retry only saves
                // the failed ones.
                if (arrMultiCrmSaveResultSucc[currentItemMultiCrmForSave])
                {
                    queueSaveMultiData();
                } else
                {
                    Log.d("EditBaseActivity", "queueSaveMultiData will save crm - " + multiCrmCheckedItemNameForSave[currentItemMultiCrmForSave], 1);
                    if (CrmData.setCurrentCrm(multiCrmCheckedItemForSave[currentItemMultiCrmForSave]))
                    {
                        MultiCrmSaveContactTask saveContactTask = new MultiCrmSaveContactTask(this);
                        saveContactTask.execute();
                    }
                    else
                    {
                        // If the CRM cannot be made current the chain stops here and
                        // postProcessingMultiCrmSave is never reached.
                        Log.e("EditBaseActivity", "queueSaveMultiData error initial current crm " + multiCrmCheckedItemNameForSave[currentItemMultiCrmForSave]);
                    }
                }
            }
        }
    }

    public void SaveData()
    {
        if(CrmData.isMultiMode())
        {
            // With no CRM selected only the phone contact path runs; if that is not chosen either,
            // nothing is done.
            if(multiCrmCheckedItemForSave == null || multiCrmCheckedItemForSave.length == 0)
            {
                if(isSaveInLocalContacts())
                {
                    if(isFirstTime)
                    {
                        isFirstTime = false;
                        saveContactToLocalDbForSync();
                        if(isSaveInLocalContacts())
                        {
                            Utils.SleepMilSec(300L);
                            if(islocalCotactSaved == false)
                                islocalCotactSaved = saveContactToLocalContacts();
                        }
                    }
                    finishWithDlgOnlySaveContact();
                }
            }
            else
            {
                Log.d("EditBaseActivity", String.format("SaveData all items = %d",multiCrmCheckedItemForSave.length), 1);
                // Starts at -1 because queueSaveMultiData increments before use, so the first CRM
                // saved is index 0.
                currentItemMultiCrmForSave = -1;
                islocalCotactSaved = false;
                // Results and errors are reset for a fresh run; every CRM starts as failed with an
                // empty message.
                arrMultiCrmSaveResultSucc = new boolean[multiCrmCheckedItemForSave.length];
                Arrays.fill(arrMultiCrmSaveResultSucc, Boolean.FALSE);
                multiCrmError = new String[multiCrmCheckedItemForSave.length];
                Arrays.fill(multiCrmError, "");
                queueSaveMultiData();
            }
        }
        else
        {
            SaveContactTask saveContactTask = new SaveContactTask(isSaveInLocalContacts(), this);
            saveContactTask.execute();
        }
    }

    public void onCancelEdit(View view)
    {
        Log.d("EditBaseActivity", "onCancelEdit", 1);
        // While an S3 upload runs, cancel stops the transfer instead of leaving the form; the
        // observer is looked up once and then reused.
        if(isAmazonTransferring)
        {
            try
            {
                Log.d("EditBaseActivity", "onCancelEdit change status transf" + googleHelper.getAmazonTransferId(), 1);
                if (observer == null)
                {
                    observer = AmazonUtil.getTransferUtility(this).getTransferById(googleHelper.getAmazonTransferId());
                }

                Log.d("EditBaseActivity", "onCancelEdit status Transf = " + observer.getState());
                // A transfer already failed or cancelled needs no cancel call, only the flag
                // reset.
                if ((observer.getState() == TransferState.FAILED) || (observer.getState() == TransferState.CANCELED))
                {
                    Log.d("EditBaseActivity", "onCancelEdit change status transf = false", 5);
                    setTransfering(false);
                }
                else
                {
                    Log.d("EditBaseActivity", "onCancelEdit try Transf canceled", 1);
                    AmazonUtil.getTransferUtility(this).cancel(googleHelper.getAmazonTransferId());
                    setTransfering(false);
                }
            } catch (Exception e)
            {
                Log.e("EditBaseActivity", "onCancelEdit; E1" + e.getMessage());
                // Any error while cancelling is reported through the transfer callback as an
                // error.
                transferCallback("", GoogleHelper.statusOperation.ERROR);
            }
        }
        else
        {
            try
            {
                final InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Exception e)
            {
                Log.e("EditBaseActivity", "onCancelEdit; E: " + e.getMessage());
            }

            Utils.cancelEditMessage(this, R.string.cancel,
                    R.string.message_cancel_without_save_msg, R.string.ok,
                    R.string.cancel, 0);
        }
    }
}
