/*
 * Loads one CRM connection into public fields and writes it back through DBManager.changeTableLog.
 * The loaded data joins a row of the log table with its matching crm row. The int constructor
 * loads that exact log row. The no-argument constructor first tries the log row with the highest
 * logged value. If that fails, it falls back to the first crm row with blank credentials and id
 * -1. Both constructors throw RuntimeException when nothing loads. save then inserts when id is
 * negative and updates otherwise.
 */
package com.fenvidex.businesscardreader;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class CrmLogInfo {
    private static final String TAG = "CrmLogInfo";
    public int id;
    public String nameConn;
    public int crm_id;
    public String key;
    public String type;
    public String url;
    public String login;
    public String psw;
    public String secret;
    public int is_lead;
    public int logged;
    public String paw_url;
    public int show_login;
    public String provider;
    public int custom_url;
    public String def_url;
    public String crmName;
    public int multi_save;
    public int lead;
    public String tmp2;

    /**
     * Throws with an empty message when no joined row exists for this log id, so callers never
     * receive a half-filled object.
     */
    CrmLogInfo(int id) throws RuntimeException{
        if (!fillData(id)) throw new RuntimeException("");
    }


    /**
     * Throws only when neither a log row nor any crm row could be loaded.
     */
    CrmLogInfo() throws RuntimeException{
        if (!fillAnyData()) throw new RuntimeException("");
    }


    private boolean fillData(int id){
        Log.d(TAG, "fillData " + id, 1);

        boolean res = false;
        SQLiteDatabase db = DBManager.getInstance().openDatabase();
            // l.* supplies the connection columns, and the crm row matched through crm_id supplies
            // name, psw_url, tp and the other display settings. Only the first result row is read.
            Cursor cursor = db.rawQuery(("select l.*,c.name,psw_url,tp,show_login,custom_url,provider,def_url,mlt,lead from log l,crm c where c._id=l.crm_id and l._id ="+id), null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    nameConn = cursor.getString(cursor.getColumnIndex("nameConn"));
                    crm_id = cursor.getInt(cursor.getColumnIndex("crm_id"));
                    key = cursor.getString(cursor.getColumnIndex("key"));
                    // The type comes from the crm column tp, not from the log row.
                    type = cursor.getString(cursor.getColumnIndex("tp"));
                    url = cursor.getString(cursor.getColumnIndex("url"));
                    login = cursor.getString(cursor.getColumnIndex("login"));
                    psw = cursor.getString(cursor.getColumnIndex("psw"));
                    secret = cursor.getString(cursor.getColumnIndex("sec_key"));
                    is_lead = cursor.getInt(cursor.getColumnIndex("is_lead"));
                    logged =cursor.getInt(cursor.getColumnIndex("logged"));
                    paw_url=cursor.getString(cursor.getColumnIndex("psw_url"));
                    show_login=cursor.getInt(cursor.getColumnIndex("show_login"));
                    custom_url=cursor.getInt(cursor.getColumnIndex("custom_url"));
                    provider = cursor.getString(cursor.getColumnIndex("provider"));
                    def_url = cursor.getString(cursor.getColumnIndex("def_url"));
                    crmName = cursor.getString(cursor.getColumnIndex("name"));
                    multi_save = cursor.getInt(cursor.getColumnIndex("mlt"));
                    lead = cursor.getInt(cursor.getColumnIndex("lead"));
                    tmp2 = cursor.getString(cursor.getColumnIndex("tmp2"));

                    // id is set only once every column has been read, so it stays unchanged when
                    // no row matches.
                    this.id = id;
                    res = true;
                } else {
                    cursor.close();
                }
            }
        // Pairs with the openDatabase call above whether or not a row was found.
        DBManager.getInstance().closeDatabase();

        return res;
    }

    private boolean fillAnyData(){
        boolean res = false;
        try {
            SQLiteDatabase db = DBManager.getInstance().openDatabase();
            String req = "select _id from log order by logged desc";
            // Rows are ordered by logged descending, so the first _id returned belongs to the row
            // with the highest logged value.
            String[] sa = DBManager.getSingleRow(db, req, 1);
            // On success this returns at once; the finally block still calls closeDatabase.
            if (sa != null && fillData(Integer.parseInt(sa[0]))) return true;
            req = "select * from crm";
            // An id of -1 marks a template that is not stored in the log table. save(true) then
            // writes nothing, and save(false) inserts a new row.
            id = -1;

            Cursor cursor = db.rawQuery(req, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // The connection name defaults to the crm name, and the credential fields are
                    // set to empty strings.
                    nameConn = cursor.getString(cursor.getColumnIndex("name"));
                    crm_id = cursor.getInt(cursor.getColumnIndex("_id"));
                    key = "";
                    type = cursor.getString(cursor.getColumnIndex("tp"));
                    url = "";
                    login = "";
                    psw = "";
                    secret = "";
                    is_lead = cursor.getInt(cursor.getColumnIndex("lead"));
                    logged =0;
                    paw_url=cursor.getString(cursor.getColumnIndex("psw_url"));
                    show_login=cursor.getInt(cursor.getColumnIndex("show_login"));
                    custom_url=cursor.getInt(cursor.getColumnIndex("custom_url"));
                    provider = cursor.getString(cursor.getColumnIndex("provider"));
                    def_url = cursor.getString(cursor.getColumnIndex("def_url"));
                    crmName = cursor.getString(cursor.getColumnIndex("name"));
                    multi_save = cursor.getInt(cursor.getColumnIndex("mlt"));
                    lead = cursor.getInt(cursor.getColumnIndex("lead"));

                    try {
                        // getColumnIndex returns -1 when the crm table has no tmp2 column; tmp2
                        // then stays null.
                        int fldIdx = cursor.getColumnIndex("tmp2");
                        if (fldIdx > -1) tmp2 = cursor.getString(fldIdx);
                    } catch(Exception ex){
                        Log.e(TAG, "fillAnyData tmp2 Ex " + ex.getMessage());
                    }
                    res = true;
                    Log.d(TAG, "fillAnyData end ", 1);
                } else {
                    cursor.close();
                }
            }
        } catch (Exception e){
            Log.e(TAG, "fillAnyData E " + e.getMessage());
        } finally {
            DBManager.getInstance().closeDatabase();
        }

        return res;
    }

    /**
     * Returns false without writing when saveOnlyRecExists is true and id is negative. logg is 1
     * when CrmData.isLoggedCrm accepts this object, otherwise 0. For example, with id -1 and
     * saveOnlyRecExists false, bInsert is true; if changeTableLog returns 7, id becomes 7 and the
     * method returns true. A negative return value leaves id unchanged and gives false.
     */
    public boolean save(boolean saveOnlyRecExists){
        boolean res = false;
        if (!saveOnlyRecExists || id > -1) {
            int logg = 0;
            if (CrmData.isLoggedCrm(this)) logg ++;
            boolean bInsert = (id < 0);
            long lId = DBManager.changeTableLog(id, crm_id, nameConn, key, url, login, psw, secret, tmp2, is_lead, logg, bInsert);
            if (lId > -1 && bInsert) id = (int)lId;
            res = lId > -1;
        }
        return res;
    }

}
