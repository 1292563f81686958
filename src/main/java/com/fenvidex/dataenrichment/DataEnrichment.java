/*
 * Sends one JSON query to every registered DataProvider and folds their answers into a single JSON
 * object for the caller. launchFindData runs each provider with its list index as id and counts
 * how many started. Each provider answers through the shared iDataEnrichmentResult: its result
 * path merges known fields into joResult, while its error and not-found paths only count the
 * provider as done. When the count drops below one, the caller's listener gets either the merged
 * object or onDontFind, both with id 0. A canExe flag lets one result merge at a time, and results
 * that arrive while it is cleared are retried on a short-delay thread.
 */
package com.fenvidex.dataenrichment;

import android.content.Context;
import android.text.TextUtils;

import com.fenvidex.businesscardreader.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataEnrichment {

    private static final String      TAG         = "DataEnrichment";
    private Context                    context           = null;
    private ArrayList<DataProvider>    arrDataProvider   = null;
    /**
     * Providers still expected to answer for the current launch; each finished provider lowers it
     * by one.
     */
    private int                        cntLaunchProviders= 0;
    /**
     * Cleared while a result is being merged into joResult, and set again whenever any provider
     * finishes.
     */
    private boolean canExe                         = true;
    /**
     * Set once any provider returns at least one listed field as a JSON array; launchFindData does
     * not reset it.
     */
    private boolean isFound                        = false;
    private IDataEnrichmentResult       iParentDataEnrichmentResult;
    private JSONObject                  joResult;

    public DataEnrichment(Context context) {
		this.context = context;
		this.arrDataProvider = new ArrayList<DataProvider>();

        // Listener handed to every provider; only onResult merges data, while onError and
        // onDontFind just count the provider as finished.
        this.iDataEnrichmentResult = new IDataEnrichmentResult() {

            @Override
            public void onResult(int id, String res) {
                Log.d(TAG, String.format("onResult id - %d  Ok", id));
                processingItemResult(id, res);
            }

            @Override
            public void onError(int id, String err) {
                Log.e(TAG, String.format("onError id - %d  Error - %s", id, err));
                processingItemFinish();
            }

            @Override
            public void onDontFind(int id) {
                Log.e(TAG, String.format("onDontFind id - %d", id));
                processingItemFinish();
            }
        };
	}

	/**
	 * Only a label/key pair accepted by DataProvider.isValidProvider is stored; the return value
	 * tells the caller whether it was added.
	 */
	public boolean addProvider(String label, String key){
		boolean res = true;

		if (DataProvider.isValidProvider(context, label, key)){
            arrDataProvider.add(new DataProvider(context, label, key));
            Log.d(TAG, String.format("addProvider %s - SUCC", label));
		} else {
            res = false;
            Log.e(TAG, String.format("addProvider %s  Error", label));
		}
		
		return res;
	}

    private IDataEnrichmentResult iDataEnrichmentResult;

    /**
     * The parent listener and a fresh joResult replace those of any earlier launch, and the count
     * restarts at zero.
     */
    public void launchFindData(String input_json, IDataEnrichmentResult iParentDataEnrichmentResult) {
        this.iParentDataEnrichmentResult = iParentDataEnrichmentResult;
        this.joResult = new JSONObject();
        this.cntLaunchProviders = 0;

        for (int i = 0; i < arrDataProvider.size(); i++) {
            try {
                // Counted before run, so if a provider answers before run returns, the finish step
                // already sees it included; if run throws, it is taken back out.
                cntLaunchProviders++;
                arrDataProvider.get(i).run(i, input_json, this.iDataEnrichmentResult);
            } catch (Exception e){
                Log.e(TAG, String.format("launchFindData E: " + e.getMessage()));
                cntLaunchProviders--;
            }
        }

        // With no providers, or with every run throwing, the count is 0 here; processingItemFinish
        // lowers it to -1, which still passes the below-one check, so the caller is still
        // answered.
        if (cntLaunchProviders == 0)
            processingItemFinish();
    }

	/**
	 * Example: three providers, the second throws in run, so the count is 2; the first finish
	 * lowers it to 1 and nothing is reported, the second lowers it to 0 and the caller gets the
	 * outcome.
	 */
	private void processingItemFinish(){
        cntLaunchProviders--;

        if (this.cntLaunchProviders < 1 && this.iParentDataEnrichmentResult != null) {
            if (this.isFound) {
                this.iParentDataEnrichmentResult.onResult(0, this.joResult.toString());
            } else {
                this.iParentDataEnrichmentResult.onDontFind(0);
            }
        }

        // Reopens the gate for results waiting on DelayThead, also after error or not-found
        // answers.
        this.canExe   = true;
    }

    private void processingItemResult(int id, String data){
        Log.d(TAG, "processingItemResult "+id+"  "+this.canExe);

        // A result arriving while another is being merged is not dropped: it goes to a DelayThead
        // that calls this method again after about 100 ms, and it can be deferred more than once.
        synchronized (this) {
            if (!this.canExe) {
                Log.e(TAG, "processingItemResult DENY "+id);
                new DelayThead(this.context, id, data).start();
                return;
            }
        }

        this.canExe = false;

        // A null or empty answer still counts the provider as finished, so the caller is still
        // told once all others end.
        if (TextUtils.isEmpty(data)){
            processingItemFinish();
            return;
        }

        try {

            JSONObject joItemResult = new JSONObject(data);
            // Only these keys are copied, and only when their value is a JSON array; other keys or
            // scalar values in the answer are ignored.
            String[] fields = new String[]{"firstname", "lastname", "city", "state", "country", "title", "company",
                    "postalCode", "street", "facebook", "twitter", "linkedin", "skype", "emails", "phones", "webs", "about_company"};

            for (int i = 0; i < fields.length; i++) {
                JSONArray jsa = joItemResult.optJSONArray(fields[i]);

                if (jsa != null) {
                    this.isFound = true;
                    JSONArray ja = this.joResult.optJSONArray(fields[i]);

                    // The first provider's array for a field is stored as is; for later ones, the
                    // stored array and the new one go to DataProvider.addNewJSONArrayToJSONArray,
                    // stored array first.
                    if (ja == null) {
                        ja = jsa;
                    } else {
                        DataProvider.addNewJSONArrayToJSONArray(ja, jsa);
                    }

                    this.joResult.put(fields[i], ja);
                }
            }
        } catch (Exception e){
            Log.e(TAG, "processingItemResult E: "+ e.getMessage());
        }

        // Also reached when the answer is not valid JSON, so a bad answer still counts as
        // finished.
        processingItemFinish();
    }

    /**
     * Retries a deferred result from a separate thread, after the merge gate has had time to
     * reopen.
     */
    public class DelayThead extends Thread implements Runnable {
        private int     id;
        private String  data;
        private Context context;

        DelayThead(Context context, int id, String data) {
            super();
            Log.d(TAG, String.format("DelayThead idd = %d;", id));
            this.id     = id;
            this.data   = data;
            this.context    = context;

        }

        @Override
        public void run(){

            try{
                Log.d(TAG, String.format("DelayThead start idd = %d;", id));
                // An interrupted sleep is only logged; the retry below still runs.
                Thread.sleep(100);
            } catch (Exception e){
                Log.e(TAG, String.format("DelayThead idd = %d; E0 - %s", id, e.getMessage()));
            }

            processingItemResult(id, data);
        }
    }

    /**
     * Runs every provider with a fixed sample object holding "phone" and "company" arrays, through
     * the same listener as launchFindData. The count is raised after each run and not reset here,
     * and any exception ends the loop silently. The caller hears of the outcome only if a parent
     * listener was set by an earlier launchFindData.
     */
    public void test(){
        try {
            JSONArray ja0 = new JSONArray();
            ja0.put("jane.doe@mail.example");

            JSONArray ja1 = new JSONArray();
            ja1.put("+15550100000");

            JSONArray ja2 = new JSONArray();
            ja2.put("sample_user");

            JSONArray ja3 = new JSONArray();
            ja3.put("www.fullcontact.com/developer");
            ja3.put("vendor.example");

            JSONObject jo = new JSONObject();
            jo.put("phone", ja1);
            jo.put("company", ja3);

            Log.d(TAG, "test jo = " + jo.toString(), 5);
            int cnt = arrDataProvider.size();

            for (int i = 0; i < arrDataProvider.size(); i++) {
                arrDataProvider.get(i).run(i, jo.toString(), this.iDataEnrichmentResult);
                this.cntLaunchProviders++;
            }

        }catch (Exception e){

        }
    }
}
