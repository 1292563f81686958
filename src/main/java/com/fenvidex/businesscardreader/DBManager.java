/*
 * Shares one writable database across the app through a singleton that counts opens, so nested
 * users get the same connection and it is closed only when the last user releases it.
 * initializeInstance must run before getInstance, and every static helper pairs openDatabase with
 * closeDatabase in a finally block. The helpers read and change the log table, joining it with crm
 * for the CRM name and type. Writes to log send the "aa.refresh.list.broadcast" intent so that
 * lists can refresh.
 */
package com.fenvidex.businesscardreader;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

public class DBManager {
	private static final String TAG = "DBManager";

    private SQLiteDatabase mDatabase;
    private static DBManager instance;
    private static SQLiteOpenHelper mDatabaseHelper;
    private int mOpenCounter;

    /**
     * Only the first helper is kept; later calls with a different helper have no effect.
     */
    public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
        if (instance == null) {
            instance = new DBManager();
            mDatabaseHelper = helper;
        }
    }

    public static synchronized DBManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(DBManager.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }

        return instance;
    }

    /**
     * Example: the first caller raises the count to 1 and opens the database, and a second caller
     * raises it to 2 and reuses the same one. The first close brings it back to 1 and keeps the
     * database open; the second close brings it to 0 and closes it.
     */
    public synchronized SQLiteDatabase openDatabase() {
    	
        mOpenCounter++;
        if(mOpenCounter == 1 || mDatabase == null) {
            // Opening new database
        	
            mDatabase = mDatabaseHelper.getWritableDatabase();
        }
        return mDatabase;
    }

    /**
     * Every openDatabase must be matched by exactly one call here, or the database is closed too
     * early or never closed.
     */
    public synchronized void closeDatabase() {
        mOpenCounter--;
        if(mOpenCounter == 0 && mDatabase != null) {
            // Closing database
            mDatabase.close();
        }
    }

    /**
     * Returns the _id of each log row, or of only those with logged = 1 when onlyLogged is set. It
     * returns null when there are no rows or an error is logged.
     */
    public static int[] getLoggedIdArray(boolean onlyLogged) {
    	int[] res = null;
    	
    	try{
    		SQLiteDatabase db = DBManager.getInstance().openDatabase(); 
    		String req = "select _id from log"; 
    		
    		if(onlyLogged){req += " where logged = 1";}
    		
    		Cursor cursor = db.rawQuery(String.format(req), null);
			if(cursor != null){
				int[] ids = new int[cursor.getCount()];
				cursor.moveToFirst();
				int i = 0;
				
				if (cursor.moveToFirst()) {
					do{
						ids[i] = cursor.getInt(0);
						i++;
					} 
				    while(cursor.moveToNext());
					res = ids;
				}else{
					Log.e(TAG,"getLoggedIdArray cursor error " + "");
				}
				
				cursor.close();
			}else{
				Log.e(TAG,"getLoggedIdArray cursor error 2" + "");
			}
    	}
    	catch (Exception e){
    		Log.e(TAG,"getLoggedIdArray E: " + e.getMessage());
    	}finally{
    		DBManager.getInstance().closeDatabase();
    	}
    	return res;
    }
    
    /**
     * Each entry reads "crm name, nameConn, lead - true/false", for example "Zoho CRM Work lead -
     * true". Entries are sorted by CRM name and then by connection name. No exception is caught
     * here, so a failure propagates after the database is released.
     */
    public static String[] getLoggedArray(boolean onlyLogged) {
    	String[] res = null;
    	
    	try{
    		SQLiteDatabase db = DBManager.getInstance().openDatabase(); 
    		String req =  "select nameConn, name, is_lead from log l, crm c where l.crm_id=c._id"; 
    		
    		if(onlyLogged){
    			req += " and logged = 1";
    		}
    		
    		req += " order by 2,1";
    		Cursor cursor = db.rawQuery(String.format(req), null);
			if(cursor != null){
				String[] rows = new String[cursor.getCount()];
				cursor.moveToFirst();
				int i = 0;
				
				if (cursor.moveToFirst()) {
					do{
						boolean isLead = cursor.getInt(2)==1;
						rows[i] = String.format("%s %s lead - %s", cursor.getString(1), 
								cursor.getString(0), isLead);
						
						i++;
					} 
				    while(cursor.moveToNext());
					res = rows;
				}else{
					Log.e(TAG,"getLoggedIdArray cursor error " + "");
				}
				
				cursor.close();
			}else{
				Log.e(TAG,"getLoggedIdArray cursor error 2" + "");
			}
    	}finally{
    		DBManager.getInstance().closeDatabase();
    	}
    	return res;
    }
    
    /**
     * Each entry is "tp#logId"; a log row with _id 5 whose CRM tp is abc gives "abc#5". The method
     * returns null when there are no rows.
     */
    public static String[] getLoggedTypeCRMAndIdArray(boolean onlyLogged) {
    	String[] res = null;
    	
    	try{
    		SQLiteDatabase db = DBManager.getInstance().openDatabase(); 
    		String req =  "select c.tp,l._id from log l, crm c where l.crm_id=c._id"; 
    		
    		if(onlyLogged){
    			req += " and logged = 1";
    		}
    		Cursor cursor = db.rawQuery(String.format(req), null);
			if(cursor != null){
				String[] rows = new String[cursor.getCount()];
				cursor.moveToFirst();
				int i = 0;
				
				if (cursor.moveToFirst()) {
					do{
						rows[i] = String.format("%s#%d", cursor.getString(0),
								cursor.getInt(1));
						
						i++;
					} 
				    while(cursor.moveToNext());
					res = rows;
				}else{
					Log.e(TAG,"getLoggedTypeCRMArray cursor error " + "");
				}
				
				cursor.close();
			}else{
				Log.e(TAG,"getLoggedTypeCRMArray cursor error 2" + "");
			}
    	}finally{
    		DBManager.getInstance().closeDatabase();
    	}
    	return res;
    }
    
    /**
     * When db is null the method opens and releases its own reference; a database passed in is
     * left open. It returns the first row's first fields columns as strings, or null for an empty
     * request, no rows or an error.
     */
    public static String[] getSingleRow(SQLiteDatabase db, String requst, 
    		int fields) {
    	String[] res = null;
    	boolean bDbNull = db == null;
    	
    	if (!TextUtils.isEmpty(requst)) {
    		if(bDbNull){
    			db = DBManager.getInstance().openDatabase();
    		}
    		
    		try {
				Cursor cursor = db.rawQuery(requst, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						res = new String[fields];
						for (int i = 0; i < fields; i++){
							res[i] = cursor.getString(i);
						}
					}
					cursor.close();
				}
			} catch (Exception e) {
				Log.e(TAG, "getSingleRow E : " + e.getMessage());
				res = null;
			} 
    		
    		if(bDbNull){
    			DBManager.getInstance().closeDatabase();
    		}
		}
    	
		
		return res;
	}
    
	/**
	 * Deletes one log row by its _id; a failure is only logged.
	 */
	public static void deleteFtomTableLog(int id){
    	Log.d(TAG, "deleteFtomTableLog; id = " + id, 5);
    	
    	SQLiteDatabase db = null;
    	db = DBManager.getInstance().openDatabase();
		
		try {
        	db.execSQL("delete from log where _id=" + id);			
		}
		catch (Exception e) {
	        Log.e(TAG,"deleteFtomTableLog;E " + e.getMessage());
	    } finally {
	    	DBManager.getInstance().closeDatabase();
	    }    				
    }
    
    /**
     * Returns the number of rows updated, or -1 after an error, and broadcasts the refresh intent
     * only when the update did not throw.
     */
    public static long changeNameConnTableLog(int id, String name){
    	Log.d(TAG, "changeNameConnTableLog;  " + name, 5);
    	
    	long res = 0;
		    
    	 SQLiteDatabase db = DBManager.getInstance().openDatabase();
    
    	 ContentValues cv = new ContentValues();
		    	
    	 try{
    		 cv.put("nameConn", name);
				
			 String condition = "_id = " + id;
			 
			 res = db.update("log", cv, condition, null);
			 
			Log.d(TAG, "changeNameConnTableLog;res = " + res, 5);
			
			Intent intent = new Intent("aa.refresh.list.broadcast");
			BaseBusinessCardReaderApplication.getAppContext().sendBroadcast(intent);
    	}
    	 catch(Exception e){
    		 Log.e(TAG, "changeNameConnTableLog; E: " + e.getMessage());
    		 res = -1;
    	 }finally{
		    	DBManager.getInstance().closeDatabase();
			}    				
    	return res;
    }
    
    /**
     * With bInsert set, a new log row is added and its row id is returned, and id is ignored.
     * Otherwise the row with that id is updated and the updated count is returned. An exception
     * gives -1.
     */
    public static long changeTableLog(int id, int crm_id, String name, String key, String url,
    		String login, String psw, String secKey, String tmp2, int isLead, int logged,
    		boolean bInsert){
    	Log.d(TAG, "changeTableLog; insert = " + bInsert, 5);
    	
    	long res = 0;
		    
    	 SQLiteDatabase db = DBManager.getInstance().openDatabase();
    
    	 ContentValues cv = new ContentValues();
		    	
    	 try{
    		 cv.put("nameConn", name);
    		 cv.put("key", key);
    		 cv.put("crm_id", crm_id);
    		 cv.put("url", url);
    		 cv.put("login", login);
    		 cv.put("psw", psw);
    		 cv.put("sec_key", secKey);
    		 cv.put("is_lead", isLead);
    		 cv.put("logged", logged);
    		 cv.put("tmp2", tmp2);
    		 
    		 if(bInsert){
    			 
    			 res = db.insert("log", null, cv);
    		 }else{
    			 String condition = "_id = " + id;
				 
				 res = db.update("log", cv, condition, null);
    		 }
    		 
			Log.d(TAG, "changeTableLog;res = " + res, 5);
			
			Intent intent = new Intent("aa.refresh.list.broadcast");
			BaseBusinessCardReaderApplication.getAppContext().sendBroadcast(intent);
    	}
    	 catch(Exception e){
    		 Log.e(TAG, "changeTableLog; E: " + e.getMessage());
    		 res = -1;
    	 }finally{
		    	DBManager.getInstance().closeDatabase();
			}    				
    	return res;
    }
    
    /**
     * When the saved actcrmtype is actcrm or actpremcrm, every other crm row whose tp matches
     * act%crm is deleted; for example, actcrm removes the actpremcrm rows.
     */
    public void correctActCrm(Context context){
    	Log.d(TAG, "correctActCrm before " + testDB("select * from crm"));
    	
    	String s = Crm.getPrefsByKey(context,"actcrmtype");
    	
    	if(s.equalsIgnoreCase("actpremcrm") || s.equalsIgnoreCase("actcrm")){
    		String req = "delete from crm where tp like 'act%crm' and tp <>" 
    		+ String.format(" '%s'", s);
        	try{
        		SQLiteDatabase db = DBManager.getInstance().openDatabase();
        		db.execSQL(req);
    		}
    		finally{
    			DBManager.getInstance().closeDatabase();
    		}
    		
    		Log.d(TAG, "correctActCrm after " + testDB("select * from crm"));
    	}else{
    		Log.e(TAG, "correctActCrm; s = " + s);
    	}
    }
    
    /**
     * Renders a query as one header line of column names, each followed by ";", then one line per
     * row with each value followed by "; ". It returns null when an exception is logged.
     */
    public static String testDB(String sql) {
		String res = null;
		SQLiteDatabase db = null;
		
		try {
			db = DBManager.getInstance().openDatabase();
			if(db != null){
				StringBuilder sb = new StringBuilder();
				Cursor mCursor = db.rawQuery(sql, null);
				if(mCursor != null){
					if (mCursor.moveToFirst()) {
						String line = "";
						for(String name : mCursor.getColumnNames()){
							line = line.concat(name + ";");
						}
						sb.append(line + "\n");
						
						do {
							line = "";
							for(int i = 0; i < mCursor.getColumnCount(); i++){
								line = line.concat(mCursor.getString(i) + "; ");
							}
							sb.append(line + "\n");
						} while (mCursor.moveToNext());
					}
					mCursor.close();
				}else{
					Log.d(TAG, "testDB Cursor is null");
				}
				
				DBManager.getInstance().closeDatabase();
				res = sb.toString();
			}
		} catch (Exception e) {
			Log.e(TAG, "testDB E: " + e.getMessage(),1);
		
		}
		return res;
	}
    
}
