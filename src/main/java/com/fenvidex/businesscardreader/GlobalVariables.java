/*
 * Holds process-wide mutable state in static fields that any class in the package can read and
 * change, without synchronization. It also defines two small record types: CrmInfo for a
 * connection's id, name and login flag, and FCData for one enrichment entry and the user's choice
 * among its values.
 */
package com.fenvidex.businesscardreader;

import java.io.File;
import java.util.ArrayList;

public class GlobalVariables {

    /**
     * Entries shown by FullContDiffActivity, which treats null as an error and closes.
     */
    static ArrayList<FCData> arrayFCD;

    // признак режима тестирования
    public static boolean testMode = false; // true - тест мод включен false - тест мод отключен

    public static boolean isFirstReadShPref = true;

    public static boolean needDestroyApk = false;

    public static AudioRec audioRec = null;

    public static boolean needScanAgain = false;

    public static boolean sendingLogs = false;

    public static boolean bGoogleAccSelectShow = false;

    public static boolean isAmazonApk = false;

    public static int workbooksDBId = -1;

    public static String fullContactKey = "";

    public static String encryptPoolId = "";

    public static String text = "";
    public static String bucketName = "";
    public static String bucketSubDir = "";
    public static String bucketSubDirImg = "";

    public static String version = "";

    public static int countRecgnToday = 0;
    public static int countFullContactRequestToday = 0;

    public static int countAccessWithoutSync = 0;

    public static long timeLastDownloadSettingsMsec = 0;
    public static long timeStartDownloadSettingsMsec = 0;

    public static long timeLastDownloadReklMsec = 0;
    public static long timeStartDownloadReklMsec = 0;

    public static String amoCrmCustomField = "";

    public static File lastPhotoProVerFile = null;

    public static long lastTimeSyncSucc = 0;

    public static class CrmInfo{
        public int id;
        public String nameConn;
        public boolean logged;

        CrmInfo(int _id, String _nameConn, int _logged)
        {
            id = _id;
            nameConn = _nameConn;
            // Any value other than 1, including 0 or 2, gives false.
            logged = (_logged == 1);
        }
    }

    public static int lastReklamaShowItem = -1;

    public static int iTmp = 0;

    public static String lastAbbyApp = "";

    public static class FCData{
        public String name;
        public String[] val;
        /**
         * Index into val of the chosen value; -1 means none is chosen yet, and the activity
         * replaces it with a default on first display.
         */
        public int sel = -1;
        public int id;
        /**
         * When true, the entry is shown with checkboxes for several values instead of a single
         * radio choice.
         */
        public boolean aboutCompany = false;

        public FCData(String name, String[] val, int id){
            this.name = name;
            this.val = val;
            this.id = id;
        }

    }

}
