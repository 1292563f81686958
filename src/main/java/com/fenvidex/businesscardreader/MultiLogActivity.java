/*
 * Lists the saved CRM connections in a ListView and lets the user open a connection's settings,
 * rename it, delete it, or add a new one from a radio-button dialog. Each row's clickable views
 * carry their row position as a string tag, and the click handlers parse that tag to index the
 * shared crmlist. Every change goes through DBManager and is followed by refreshList, which
 * refills crmlist in place. A receiver registered in onCreate and removed in onDestroy also
 * triggers that refresh. Leaving by back or skip stores a flag in SharedPreferences saying the
 * intro was shown.
 */
package com.fenvidex.businesscardreader;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class MultiLogActivity extends ZeroActivity {
    /**
     * Other components send this action to make the screen reload its list; from Android 13 the
     * receiver is registered non-exported, so only this app's broadcasts reach it.
     */
    public static final String  BROADCAST_ACTION = "aa.refresh.list.broadcast";
    private static final String LOG_TAG          = "MultiLogActivity";
    CrmAdapter                             crmAdapter;
    ListView listView;
    ArrayList<GlobalVariables.CrmInfo>     crmlist;
    Button                                 btSkip, btCancel;
    public Typeface face        = null;
    BroadcastReceiver br;
    /**
     * Read from the "Prefs" extra and false when the extra is absent; true sends the user on to
     * CrmPreferencesActivity, false to IntroActivity2Crm.
     */
    private boolean   isNextCrmPreferencesActivity = false;
    /**
     * Icon string put in a row's status column when that connection's logged flag is set.
     */
    private String    signLogged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_multi_crm);
        signLogged = getString(R.string.iconCheck);
        Intent intent = getIntent();
        if (intent != null) {
            isNextCrmPreferencesActivity = intent.getBooleanExtra("Prefs", false);
        }
        // The asset font is applied to the add button and to each row's icon views, so icon
        // strings such as signLogged draw as glyphs.
        face = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");

        ((TextView) findViewById(R.id.addCRM)).setTypeface(face);
        listView = (ListView) findViewById(R.id.listView);

        Log.d(LOG_TAG, "onCreate", 1);

        // The adapter keeps a reference to this same list, so refilling it later in refreshList
        // changes what the rows show without building a new adapter.
        crmlist = new ArrayList<GlobalVariables.CrmInfo>();
        CrmData.fillArray(crmlist, false, false);
        Log.d(LOG_TAG, "crmlist " + crmlist.size(), 1);
        crmAdapter = new CrmAdapter(this, crmlist);
        listView.setAdapter(crmAdapter);
        btSkip = (Button) findViewById(R.id.btnSkip);
        btCancel = (Button) findViewById(R.id.btnCancel);

        // This receiver lives from onCreate to onDestroy, so refresh broadcasts are handled even
        // while another activity covers this one.
        br = new BroadcastReceiver() {
            // действия при получении сообщений
            public void onReceive(Context context, Intent intent) {
                refreshList();
                Log.d(LOG_TAG, "BroadcastReceiver ", 5);
            }
        };
        // создаем фильтр для BroadcastReceiver
        IntentFilter intFilt = new IntentFilter(BROADCAST_ACTION);
        // регистрируем (включаем) BroadcastReceiver
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(br, intFilt, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(br, intFilt);
        }
    }
    /**
     * Clears and refills the shared list, then sets the same adapter again so the ListView
     * rebuilds its rows; CrmAdapter.notifyDataSetChanged only logs and does not redraw.
     */
    private void refreshList() {
        Log.d(LOG_TAG, "refreshList ", 5);

        crmlist.clear();
        CrmData.fillArray(crmlist, false, false);
        listView.setAdapter(crmAdapter);
    }

    @Override
    public void onBackPressed() {
        Log.d(LOG_TAG, "onBackPressed", 1);
        // Records the intro as shown before closing, the same as the skip button.
        IntroShowed();
        finish();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(br);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "onResume", 1);
        // The button reads "continue" once at least one connection is logged in and "skip"
        // otherwise, and it is re-checked on each resume.
        if (CrmData.getCountLoggedCrm() > 0) {
            ((Button) findViewById(R.id.btnSkip)).setText(getString(R.string.btn_label_continue));
        } else {
            ((Button) findViewById(R.id.btnSkip)).setText(getString(R.string.skip));
        }
        // Reloading on every resume picks up changes made in the settings screen opened from here.
        refreshList();
    }

    public void clickSettingLog(View v) {
        // The tag is the row position that getView stored as a string, e.g. "2" selects
        // crmlist.get(2).
        int pos = Integer.parseInt((String) v.getTag());
        int id = crmlist.get(pos).id;
        startSettingActivity(id, pos);
    }

    /**
     * Launches only if CrmData.setCurrentCrm accepts the id; the name and id of the row at pos go
     * out as extras.
     */
    private void startSettingActivity(int id, int pos) {
        if (CrmData.setCurrentCrm(id)) {
            Intent intent;
            if (isNextCrmPreferencesActivity) {
                intent = new Intent(this, CrmPreferencesActivity.class);
            } else {
                intent = new Intent(this, IntroActivity2Crm.class);
            }
            String nameConn = crmlist.get(pos).nameConn;
            intent.putExtra("connect_namee", nameConn);
            intent.putExtra("connect_id", crmlist.get(pos).id);
            startActivity(intent);
        }
    }
    /**
     * Used for a connection that was just added and has no known row position; the id is the row
     * id returned by DBManager.changeTableLog.
     */
    private void startSettingActivity(int id, String connNameAdd) {
        if (CrmData.setCurrentCrm(id)) {
            Intent intent;
            if (isNextCrmPreferencesActivity) {
                intent = new Intent(this, CrmPreferencesActivity.class);
            } else {
                intent = new Intent(this, IntroActivity2Crm.class);
            }
            String nameConn = connNameAdd;
            intent.putExtra("connect_namee", nameConn);
            intent.putExtra("connect_id", id);
            startActivity(intent);
        }
    }
    public void clickEditName(View v) {

        Log.d(LOG_TAG, "clickEditName =" + v.getTag(), 1);

        int pos ;
        try {
            // A missing or non-numeric tag ends the handler without any dialog.
            pos = Integer.parseInt((String) v.getTag());
        } catch (Exception e) {
            return;
        }

        final int id = crmlist.get(pos).id;
        final String nameConn = crmlist.get(pos).nameConn;

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final EditText edittext = new EditText(this);

        alert.setTitle(R.string.dlg_edit_crm_name_title);

        alert.setView(edittext);
        edittext.setText(nameConn);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String newName = edittext.getText().toString().trim();
                // The comparison ignores case after trimming, so " Sales " against "sales" saves
                // nothing and does not refresh.
                if (!newName.equalsIgnoreCase(nameConn)) {
                    Log.d(LOG_TAG, "clickEditName new conn - " + newName, 1);
                    DBManager.changeNameConnTableLog(id, newName);
                    refreshList();
                }
            }
        });
        alert.setNegativeButton(R.string.cancel, null);
        alert.show();
    }

    public void clickDropLogCrm(View v) {

        Log.d(LOG_TAG, "clickDropLogCrm =" + v.getTag(), 1);

        int pos ;
        try {
            pos = Integer.parseInt((String) v.getTag());
        } catch (Exception e) {
            return;
        }
        final int id = crmlist.get(pos).id;

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.warning);
        alert.setMessage(getString(R.string.dlg_sets_will_be_lost));
        alert.setNegativeButton(R.string.cancel, null);
        alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Deletes the connection's row only after the user confirms the warning, then
                // reloads the list.
                DBManager.deleteFtomTableLog(id);
                refreshList();
            }

        });

        alert.show();
    }

    public void addCrmClick(View v) {

        Log.d(LOG_TAG, "addCrmClick", 1);

        // A null listener makes the dialog's cancel button just dismiss it.
        dlgAddCrm(this, null);
    }

    public void onSkipClick(View view) {

        Log.d(LOG_TAG, "onSkipClick", 1);

        IntroShowed();
        finish();
    }

    /**
     * commit writes the flag synchronously, so it is stored before the finish that follows in both
     * callers.
     */
    private void IntroShowed() {
        SharedPreferences sp = getSharedPreferences("Prefs", MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean("IntroViewShowed", true);
        ed.commit();
    }

    /**
     * Builds a non-cancelable dialog offering the connection types from CrmData.fillArray with its
     * last argument true. Only Select or Cancel close it; Select stores a new connection and opens
     * its settings.
     */
    private void dlgAddCrm(Context context, DialogInterface.OnClickListener onClick) {

        Log.d(LOG_TAG, "dlgAddCrm");

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setCancelable(false);

        alert.setTitle(R.string.app_name);

        final ArrayList<GlobalVariables.CrmInfo> crmlistArr = new ArrayList<GlobalVariables.CrmInfo>();
        CrmData.fillArray(crmlistArr, false, true);
        // Parallel arrays: index i holds the name and id of crmlistArr.get(i), matching the order
        // the radio buttons are added.
        final String[] crmArr = new String[crmlistArr.size()];
        final int[] crmIdArr = new int[crmlistArr.size()];
        int i;
        for (i = 0; i < crmlistArr.size(); i++) {
            crmArr[i] = crmlistArr.get(i).nameConn;
            crmIdArr[i] = crmlistArr.get(i).id;
        }
        View view = LayoutInflater.from(context).inflate(R.layout.remind_select_view, null);
        TextView tv = (TextView) view.findViewById(R.id.tvRemindMessage);
        tv.setVisibility(View.GONE);
        if (Build.VERSION.SDK_INT < 11) {
            tv.setTextColor(context.getResources().getColor(R.color.universalTextColor));
        }
        final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.rg_acc);

        // This listener only logs the index of the newly checked button.
        radioGroup.setOnCheckedChangeListener(

                new RadioGroup.OnCheckedChangeListener() {
                    public void onCheckedChanged(RadioGroup group, int checkedId) {

                        RadioButton checkedRadioButton = (RadioButton) radioGroup.findViewById(checkedId);
                        int idx = radioGroup.indexOfChild(checkedRadioButton);
                        Log.d(LOG_TAG, "dlgSelectRemindTime onCheckedChanged idx " + idx);
                    }
                }
        );
        RadioButton radioButton = (RadioButton) view.findViewById(R.id.rb0);

        // The first option reuses the layout's rb0 button; each later option is a new RadioButton
        // copying its layout params and appended in array order.
        radioButton.setText(crmArr[0]);
        // Pre-checking the first option means a button is already checked when Select is pressed,
        // even if the user chose nothing.
        radioButton.setChecked(true);
        ViewGroup.LayoutParams lp = radioButton.getLayoutParams();

        for (i = 1; i < crmArr.length; i++) {
            RadioButton rbNew = new RadioButton(context);
            rbNew.setLayoutParams(lp);
            rbNew.setGravity(Gravity.CENTER_VERTICAL);
            rbNew.setText(crmArr[i]);
            radioGroup.addView(rbNew);
        }

        alert.setView(view);

        alert.setNeutralButton(context.getString(R.string.select), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                int radioButtonID = radioGroup.getCheckedRadioButtonId();
                View radioButton = radioGroup.findViewById(radioButtonID);
                long res;
                // The checked button's position among the group's children is used as the index
                // into the parallel arrays and crmlistArr.
                int idx = radioGroup.indexOfChild(radioButton);
                Log.d(LOG_TAG, "click dlg select  - " + crmIdArr[idx]);
                // is_lead becomes 1 when the chosen type's logged flag is set, otherwise it stays
                // 0.
                int is_lead = 0;
                if ((crmlistArr.get(idx)).logged)
                    is_lead++;
                res = DBManager.changeTableLog(-1, crmIdArr[idx], crmArr[idx], "", "", "", "", "", "", is_lead, 0, true);
                // A result of -1 or below means nothing was stored, so the list is left alone and
                // no settings screen opens.
                if (res > -1) {
                    refreshList();
                    startSettingActivity((int)res, crmArr[idx]);
                }
            }
        });

        alert.setNegativeButton(context.getString(R.string.cancel), onClick);

        alert.show();
    }



    /**
     * Adapter over the activity's shared list; it uses the activity's font and signLogged when
     * binding rows.
     */
    private class CrmAdapter extends BaseAdapter {

        private static final String LOG_TAG = "CrmAdapter";

        LayoutInflater lInflater;
        ArrayList<GlobalVariables.CrmInfo> crmAr;
        Context                                context;

        CrmAdapter(Context context, ArrayList<GlobalVariables.CrmInfo> array) {
            this.context = context;
            crmAr = array;
            lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Log.d(LOG_TAG, "onCreate", 5);
        }

        @Override
        public int getCount() {
            return crmAr.size();
        }

        @Override
        // элемент по позиции
        public Object getItem(int position) {
            return crmAr.get(position);
        }

        @Override
        public void notifyDataSetChanged() {
            Log.d(LOG_TAG, "notifyDataSetChanged()" + crmlist.size(), 1);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Inflates a row only when no recycled view is given; otherwise every field below is
            // overwritten for the new position.
            if (view == null) {
                view = lInflater.inflate(R.layout.item_multi_log, parent, false);
            }
            TextView ts = (TextView) view.findViewById(R.id.setting_log);
            // Each clickable view gets the position as a string tag, which clickSettingLog,
            // clickDropLogCrm and clickEditName parse back.
            ts.setTag(position + "");
            ts.setTypeface(face);
            // The empty default clears the status icon on a recycled row whose connection is not
            // logged.
            String s = "";
            if (crmAr.get(position).logged) { s = signLogged; }
            TextView tl = (TextView) view.findViewById(R.id.sign_logged);
            tl.setTag(position + "");
            tl.setTypeface(face);
            tl.setText(s);
            TextView td = (TextView) view.findViewById(R.id.drop_crm);
            td.setTag(position + "");
            td.setTypeface(face);
            TextView ten = (TextView) view.findViewById(R.id.edit_crmname);
            ten.setTag(position + "");
            ten.setTypeface(face);
            ((TextView) view.findViewById(R.id.crm_name)).setText(crmAr.get(position).nameConn);
            ((TextView) view.findViewById(R.id.crm_name)).setTag(position + "");
            return view;
        }

    }

}
