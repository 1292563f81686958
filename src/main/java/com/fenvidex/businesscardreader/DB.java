/*
 * Creates and upgrades the app's SQLite database of scanned contacts and their phones, addresses,
 * emails, web links, messenger and social names, enrichment data, locations and media URLs, plus a
 * crm catalogue, a log table of CRM accounts and a baner table. onCreate builds the full schema in
 * one pass, while onUpgrade applies only the steps after the stored version, with each case
 * falling through to the later ones. The crm rows come from the string array resource
 * crm_set_array, where each element is the complete values list for one insert. fillLogedData then
 * copies account settings from preferences into log. The stored context supplies both the
 * resources and those preferences.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

public class DB extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "BCR_DB_003.db";

	/**
	 * Raising this number makes Android call onUpgrade with the device's stored version, so every
	 * new version needs a matching case in the switch there.
	 */
	private static final int DATABASE_VERSION = 11;
	/**
	 * Needed by crTableV3, fillLogedData, addGooglesheet and addNewCrmIntoPro to read the
	 * crm_set_array resource and the preferences.
	 */
	private Context context;
	private static final String LOG_TAG = "DB";

	public DB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Any exception is logged and swallowed, so the statements after the failing one are
		// skipped and onCreate still returns normally.
		try {
			Log.d(LOG_TAG, "--- onCreate database ---", 3);
			// The child tables point back here through contact_id, but there are no foreign key
			// constraints, so deleting a contact does not remove its child rows.
			db.execSQL("CREATE TABLE contact (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "date_time INTEGER NOT NULL,"
					+ "first_name TEXT,"
					+ "last_name TEXT,"
					+ "middle_name TEXT,"
					+ "extra_name TEXT,"
					+ "suffix_name TEXT,"
					+ "prefix_name TEXT,"
					+ "company TEXT,"
					+ "job_position TEXT,"
					+ "job_department TEXT,"
					+ "note TEXT,"
					+ "source TEXT,"
					+ "sycn_enrichment INTEGER,"
					+ "sycn_crm INTEGER" + ");");

			db.execSQL("CREATE TABLE phone (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "contact_id INTEGER NOT NULL,"
					+ "number TEXT NOT NULL,"
					+ "type INTEGER" + ");");

			// The address, country, region and city columns have no declared type, so SQLite keeps
			// each value with the type it was given.
			db.execSQL("CREATE TABLE address (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "contact_id INTEGER NOT NULL,"
					+ "type INTEGER NOT NULL,"
					+ "address,"
					+ "country,"
					+ "region,"
					+ "city,"
					+ "zip_code \t    INTEGER " + ");");

			db.execSQL("CREATE TABLE email (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "contact_id INTEGER NOT NULL,"
					+ "email TEXT NOT NULL,"
					+ "type INTEGER" + ");");

			db.execSQL("CREATE TABLE web (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "contact_id INTEGER NOT NULL,"
					+ "url TEXT NOT NULL,"
					+ "type INTEGER" + ");");

			db.execSQL("CREATE TABLE messenger (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "contact_id INTEGER NOT NULL,"
					+ "user_name TEXT NOT NULL,"
					+ "type INTEGER" + ");");

			db.execSQL("CREATE TABLE social_network (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "contact_id INTEGER NOT NULL,"
					+ "user_name TEXT NOT NULL,"
					+ "type INTEGER" + ");");

			db.execSQL("CREATE TABLE enrichment (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "contact_id INTEGER NOT NULL,"
					+ "all_data TEXT NOT NULL,"
					+ "type INTEGER" + ");");

			db.execSQL("CREATE TABLE location (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "contact_id INTEGER NOT NULL,"
					+ "date_time  INTEGER NOT NULL,"
					+ "provider  \tINTEGER,"
					+ "latitude  \tREAL,"
					+ "longitude \tREAL,"
					+ "altitude  \tREAL,"
					+ "accuracy  \tREAL " + ");");

			// The order matters: crTableV3 creates and fills crm, and updTableV5 then edits the
			// rows with _id 1 and 16 that those inserts produced.
			crTableUrls(db);
			crTableV3(db);
			updTableV5(db);
			addBanerTable(db);
		} catch (Exception er) {
			Log.e(LOG_TAG, "onCreate; E: " + er.getMessage());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(LOG_TAG, String.format(
				"--- onUpgrade database %d to %d ---", oldVersion, newVersion), 5);

		// each step falls through to the later ones
		switch (oldVersion) {
		case 1:
			crTableUrls(db);
		case 2:
			crTableV3(db);
		case 3:
			corectProvider(db);
			addGooglesheet(db);
		case 4:
		case 5:
			updTableV5(db);
		case 6:
			// The argument is an index into crm_set_array; the new row's _id comes from the text
			// of that element.
			addNewCrmIntoPro(db, 26);
		case 7:
			addBanerTable(db);
		case 8:
			// This statement is outside any try, so if it fails the exception leaves onUpgrade and
			// the later steps do not run.
			db.execSQL("update crm set mlt=1,lead=0 where _id = 26;");
			addNewCrmIntoPro(db, 27);
		case 9:
			addNewCrmIntoPro(db, 28);
			addNewCrmIntoPro(db, 29);
		case 10:
			addNewCrmIntoPro(db, 30);
		// Version 11 or any version not listed matches no case, so nothing is changed.
		default:
			break;
		}
	}

	/**
	 * Sets provider to bcr2crm for every crm row whose tp is msdynamicscrm; a failure is only
	 * logged.
	 */
	public void corectProvider(SQLiteDatabase db) {
		Log.d(LOG_TAG, "corectProvider;", 5);

		try {
			db.execSQL("update crm set provider = 'bcr2crm' "
					+ "where tp='msdynamicscrm';");
		} catch (Exception er) {
			Log.e(LOG_TAG, "corectProvider;E " + er.getMessage());
		} finally {
		}
	}

	/**
	 * Because of IF NOT EXISTS, calling this when urls already exists does nothing, which lets
	 * both onCreate and upgrade case 1 use it.
	 */
	public void crTableUrls(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS urls (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "contact_id INTEGER NOT NULL,"
				+ "img  \tTEXT,"
				+ "audio\tTEXT,"
				+ "s3_img \tTEXT," + "s3_audio TEXT" + ");");
	}

	public void crTableV3(SQLiteDatabase db) {
		Log.d(LOG_TAG, "--- crTableV3 ---", 3);
		// Dropping crm discards any rows it held before it is rebuilt, whereas log below uses IF
		// NOT EXISTS and keeps its existing rows.
		db.execSQL("drop TABLE if exists crm;");
		db.execSQL("CREATE TABLE crm (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "name  TEXT not null default '',"
				+ "def_url  TEXT not null default '',"
				+ "tp TEXT not null default '',"
				+ "provider TEXT not null default 'bcr2crm',"
				+ "psw_url TEXT not null default '',"
				+ "show_login integer not null default 1,"
				+ "custom_url integer not null default 1,"
				+ "mlt integer not null default 1,"
				+ "lead integer not null default 1,"
				+ "arr INTEGER NOT NULL default 0,"
				+ "active INTEGER NOT NULL Default 0" + ");");

		db.execSQL("CREATE TABLE IF NOT EXISTS log (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "crm_id INTEGER NOT NULL,"
				+ "nameConn TEXT,"
				+ "key TEXT default '',"
				+ "url  TEXT not null default 'http://',"
				+ "login  TEXT default '',"
				+ "psw  TEXT default '',"
				+ "sec_key  TEXT default '',"
				+ "is_lead  INTEGER not null default 0,"
				+ "logged INTEGER NOT NULL default 0,"
				+ "tmp1  INTEGER default 0," + "tmp2\tTEXT Default ''" + ");");

		String[] sets = context.getResources().getStringArray(
				R.array.crm_set_array);

		// Each array element is inserted as is between the parentheses, so it must list the nine
		// columns in this order, starting with _id.
		String req = "insert into crm (_id,name,def_url,tp,psw_url,show_login,custom_url,mlt,lead) values (%s);";

		// One failing element ends the loop, so the later elements are not inserted and
		// fillLogedData is not reached.
		try {
			for (int i = 0; i < sets.length; i++) {
				db.execSQL(String.format(req, sets[i]));
			}

			fillLogedData(db, CrmData.isMultiMode());
		} catch (Exception e) {
			Log.e(LOG_TAG, "--- crTableV3 ---" + "E " + e.getMessage());
		}
	}

	/**
	 * These are fixed settings for the rows with _id 1 and 16; if either row is absent, its update
	 * changes nothing.
	 */
	public void updTableV5(SQLiteDatabase db) {
		Log.d(LOG_TAG, "--- updTableV5 ---", 3);
		db.execSQL("update crm set show_login=0, mlt=1, custom_url=0, def_url='http://',"
				+ "psw_url='https://app.example/files/images/bitrix_get_webhook_url_example.jpg' "
				+ "where _id = 1;");
		db.execSQL("update crm set mlt = 1 where _id = 16;");
	}

	// moves the CRM accounts kept in the preferences into the log table
	public void fillLogedData(SQLiteDatabase db, boolean isPro) {
		Log.d(LOG_TAG, "--- fillLogedData ---", 3);

		try {
			String lastSelectActiveCrm = Crm.getPrefsByKey(context,
					"multi_last_sel");
			// A non-empty multi_last_sel is a saved list of selected CRM names, and it is
			// rewritten below as account positions.
			boolean bSaveDefCrm = !TextUtils.isEmpty(lastSelectActiveCrm);
			String newLastSelectActiveCrm = "";

			// In pro mode the new selection starts with a comma and gets "n," appended for each
			// matching account, so matches at positions 2 and 4 give ",2,4,".
			if (isPro && bSaveDefCrm) {
				newLastSelectActiveCrm = ",";
			}

			// There is no ORDER BY, so the positions counted by i follow the order in which SQLite
			// returns the rows.
			Cursor cursorSet = db.rawQuery(
					String.format("select _id,name,tp,provider,lead,show_login"
							+ " from crm"), null);

			if (cursorSet != null && cursorSet.moveToFirst()) {
				// i is the 1-based position of the next account added in pro mode, and it advances
				// only when a log row is inserted.
				int i = 1;

				do {
					String data2crmKey = "";

					String crmName = cursorSet.getString(cursorSet
							.getColumnIndex("name"));
					String typeCrm = cursorSet.getString(cursorSet
							.getColumnIndex("tp"));

					// Outside pro mode, an act-type CRM is kept only when it equals the saved
					// actcrmtype. The continue inside do-while still reaches moveToNext, so the
					// row is simply skipped.
					if (!isPro
							&& (typeCrm.equalsIgnoreCase("actcrm") || typeCrm
									.equalsIgnoreCase("actpremcrm"))) {
						String actcrmType = Crm.getPrefsByKey(context,
								"actcrmtype");
						if (TextUtils.isEmpty(actcrmType)
								|| !actcrmType.equalsIgnoreCase(typeCrm)) {
							continue;
						}
					}

					int id = cursorSet.getInt(cursorSet.getColumnIndex("_id"));
					int isLead = cursorSet.getInt(cursorSet
							.getColumnIndex("lead"));

					String postfix = "";
					String keyExt = "";

					// Pro mode keeps separate preference keys per CRM, so the suffix is derived
					// from the name: "Zoho CRM" becomes "zoho crm", then "zoho " after removing
					// "crm", then "zoho" after trimming, giving "_zoho". Outside pro mode both
					// suffixes are empty.
					if (isPro) {
						postfix = "_" + crmName.toLowerCase()
								.replaceAll("crm", "").trim();
						keyExt = postfix;
					}

					boolean bData2Crm = false;

					String provider = cursorSet.getString(cursorSet
							.getColumnIndex("provider"));
					// For data2crm rows the key comes from the data2crmkey preference rather than
					// crmKey.
					if (provider.equalsIgnoreCase("data2crm")) {
						data2crmKey = context.getSharedPreferences("Prefs",Context.MODE_PRIVATE)
								.getString("data2crmkey" + postfix, "");
						bData2Crm = true;
					}

					String key = Crm.getPrefsByKey(context, "crmKey" + keyExt);

					String user = Crm.getPrefsByKey(context, "crmUserName"
							+ postfix);

					String pwd = Crm.getPrefsByKey(context, "crmPwd" + postfix);
					String keySec = Crm.getPrefsByKey(context, "crmSecureKey"
							+ postfix);
					String url = Crm.getPrefsByKey(context, "crmUrl" + postfix);

					// A saved need_lead preference overrides the row's own lead value, which is
					// used only as the default.
					boolean isLead1 = context.getSharedPreferences("Prefs",Context.MODE_PRIVATE)
							.getBoolean("need_lead" + postfix,
									isLead == 1 ? true : false);
					isLead = isLead1 ? 1 : 0;
					// The three checks run in order and the first match adds the account: a
					// data2crm row with a key, then Salesforce CRM with a user or secure key, then
					// any row with a password plus either a user or show_login not equal to 1. A
					// row matching none of them gets no log entry and uses no position.
					if (bData2Crm && !TextUtils.isEmpty(data2crmKey)) {
						key = data2crmKey;
						addLogAcc(db, id, crmName, key, url, user, pwd, keySec,
								isLead);

						if (isPro) {
							if (bSaveDefCrm
									&& lastSelectActiveCrm.contains(crmName)) {
								newLastSelectActiveCrm = String.format("%s%d,",
										newLastSelectActiveCrm, i);
							}
							i++;
						}
						continue;

					}

					if (crmName.equalsIgnoreCase("Salesforce CRM")
							&& (!TextUtils.isEmpty(user) || !TextUtils
									.isEmpty(keySec))) {

						addLogAcc(db, id, crmName, key, url, user, pwd, keySec,
								isLead);

						if (isPro) {
							if (bSaveDefCrm
									&& lastSelectActiveCrm.contains(crmName)) {
								newLastSelectActiveCrm = String.format("%s%d,",
										newLastSelectActiveCrm, i);
							}
							i++;
						}

						continue;
					}

					if ((!TextUtils.isEmpty(user) || (cursorSet
							.getInt(cursorSet.getColumnIndex("show_login")) != 1))
							&& !TextUtils.isEmpty(pwd)) {

						addLogAcc(db, id, crmName, key, url, user, pwd, keySec,
								isLead);

						if (isPro) {
							if (bSaveDefCrm
									&& lastSelectActiveCrm.contains(crmName)) {
								newLastSelectActiveCrm = String.format("%s%d,",
										newLastSelectActiveCrm, i);
							}
							i++;
						}
					}

				} while (cursorSet.moveToNext());

				cursorSet.close();

				// Replaces the saved names with the position list built above.
				if (isPro && bSaveDefCrm) {
					Crm.savePrefsByKey(context, "multi_last_sel",
							newLastSelectActiveCrm);
				}

			} else {
				Log.e(LOG_TAG, "fillLogedData cursor error " + "");
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "fillLogedData " + "E  " + e.getMessage());
		}
	}

	/**
	 * Inserts one log row with logged fixed to 1, using bound arguments so that quotes in
	 * preference values do not break the SQL. Errors are only logged, so the caller's loop
	 * continues.
	 */
	private void addLogAcc(SQLiteDatabase db, int id, String crmName,
			String key, String url, String user, String pwd, String keySec,
			int isLead) {

		String req = "insert into log (crm_id,nameConn,key,url,login,psw,sec_key,is_lead,logged) values "
				+ "(?,?,?,?,?,?,?,?,1);";

		try {
			db.execSQL(req, new Object[] { id, crmName, key, url, user, pwd,
					keySec, isLead });
		} catch (Exception ee) {
			Log.e(LOG_TAG, "addLogAcc " + "E  " + ee.getMessage());
		}

		if (Utils.isDebugMode(context)) {
			Log.d(LOG_TAG, "addLogAcc; crm_id = " + id + ", nameConn = " + crmName);
		}
	}

	/**
	 * Static and guarded by IF NOT EXISTS, so both onCreate and upgrade case 7 can call it.
	 */
	public static void addBanerTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS baner (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "baner_id TEXT default '',"
				+ "filename TEXT default '',"
				+ "ver INTEGER default 0,"
				+ "rezerv INTEGER default 0," + "tmp\tTEXT Default ''" + ");");
	}

	private void addGooglesheet(SQLiteDatabase db) {
		// Only multi mode gets the extra crm row, taken from crm_set_array index 25.
		if (CrmData.isMultiMode()) {
			try {
				Log.d(LOG_TAG, "addGooglesheet", 5);
				String req = "insert into crm (_id,name,def_url,tp,psw_url,show_login,custom_url,mlt,lead) values (%s);";

				String param = context.getResources().getStringArray(
						R.array.crm_set_array)[25];
				db.execSQL(String.format(req, param));

			} catch (Exception e) {
				Log.e(LOG_TAG, "addGooglesheet " + "E  " + e.getMessage());
			}

			// The debug dump goes through DBManager.testDB, whose getInstance call needs
			// initializeInstance to have run first.
			if (Utils.isDebugMode(context)) {
				Log.d(
						LOG_TAG,
						DBManager
								.testDB("select * from crm where _id > 23"));
			}
		}
		
	}

	/**
	 * numItem is both the array index inserted and the bound of the debug query, which lists rows
	 * with _id from numItem upward; for example 27 shows _id greater than 26.
	 */
	private void addNewCrmIntoPro(SQLiteDatabase db, int numItem) {
		if (CrmData.isMultiMode()) {
			try {
				Log.d(LOG_TAG, "addNewCrmIntoPro", 5);
				String req = "insert into crm (_id,name,def_url,tp,psw_url,show_login,custom_url,mlt,lead) values (%s);";

				String param = context.getResources().getStringArray(
						R.array.crm_set_array)[numItem];
				db.execSQL(String.format(req, param));

			} catch (Exception e) {
				Log.e(LOG_TAG, "addNewCrmIntoPro " + "E  " + e.getMessage());
			}

			if (Utils.isDebugMode(context)) {
				Log.d(
						LOG_TAG,
						DBManager
								.testDB("select * from crm where _id > " + (numItem - 1)));
			}
		}
	}
	
	/**
	 * Performs the same insert as addNewCrmIntoPro but catches nothing, so a failing insert is
	 * passed on to the caller.
	 */
	private void updCrmIntoPro(SQLiteDatabase db, int numItem) {
		if (CrmData.isMultiMode()) {
				Log.d(LOG_TAG, "updCrmIntoPro", 5);
				String req = "insert into crm (_id,name,def_url,tp,psw_url,show_login,custom_url,mlt,lead) values (%s);";

				String param = context.getResources().getStringArray(
						R.array.crm_set_array)[numItem];
				db.execSQL(String.format(req, param));

			if (Utils.isDebugMode(context)) {
				Log.d(
						LOG_TAG,
						DBManager
								.testDB("select * from crm where _id > " + (numItem - 1)));
			}
		}
	}
	
}
