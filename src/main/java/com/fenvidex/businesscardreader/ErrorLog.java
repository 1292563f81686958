/*
 * Holds one process-wide error record in static fields that any code can set, read or clear. Once
 * an error is stored, later reports marked as not known are ignored, while known ones overwrite
 * it. get builds a short readable message from the stored fields, and Clear resets everything to
 * the no-error state.
 */
package com.fenvidex.businesscardreader;

import android.text.TextUtils;

public class ErrorLog {

    public static int error_code = 0;
    public static String error = "";
    public static String error_description = "";
    public static String error_detail = "";//detail log error.
    public static TypeTask typeTask = TypeTask.UNKN;
    public static boolean knownError = false;

    public enum TypeTask{
        UNKN, LOGIN, SAVE, REST_CLIENT
    }
    public static void Clear(){
        error_code = 0;
        error = "";
        error_description = "";
        error_detail = "";
        typeTask = TypeTask.UNKN;
        knownError  = false;
    }

    public static void set( int _error_code, String _error, String _error_description,  boolean _knownError,  TypeTask _typeTask){
        // Leaves the stored error unchanged when one exists and the new report is not marked
        // known; otherwise it stores the report with an empty detail.
        if(isError() && !_knownError){
            return;
        }
        set(_error_code, _error, _error_description, "",_knownError, _typeTask);
    }


    /**
     * Shares the same rule: the first error stays unless a known error replaces it.
     */
    public static void set( int _error_code, String _error, String _error_description, String _error_detail, boolean _knownError,  TypeTask _typeTask){
        if(isError() && !_knownError){
            return;
        }
        error_code = _error_code;
        error = _error;
        error_description = _error_description;
        error_detail = _error_detail;
        typeTask = _typeTask;
        knownError = _knownError;
    }

    public static String get(){
        String result = "";
        // The "Error:" and "Description:" labels appear only when both texts are present; with
        // error "Timeout" alone and code 0 the result is just "Timeout".
        boolean bShowPrefix = !TextUtils.isEmpty(error) && !TextUtils.isEmpty(error_description);
        if(!TextUtils.isEmpty(error))
            result = result + ( bShowPrefix ? "Error: ":"") + error  +"\n";
        if(!TextUtils.isEmpty(error_description))
            result = result + (bShowPrefix ? "Description: ":"")  + error_description + "\n";
        // The code line has no trailing newline, and trim removes the newline left after the last
        // text line.
        if(error_code!=0)
            result = result + "Code: " + error_code;
        if(!TextUtils.isEmpty(result.trim())) {
            Log.d("ErrorLog", "get: " + result.trim(), 3);
        }
        return result.trim();
    }

    public static String getDetail(){
        return error_detail;
    }

    public static TypeTask getTypeTask(){
        return typeTask;
    }
    public static boolean isKnownError(){
        return knownError;
    }

    public static boolean isError(){
        // Only a positive code counts as an error; a zero or negative code with empty texts
        // reports no error.
        return (error_code>0 || !TextUtils.isEmpty(error) || !TextUtils.isEmpty(error_description));
    }
}
