package com.fenvidex.businesscardreader;
import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;
import com.fenvidex.businesscardreader.billing.Billing;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditBaseActivity extends BaseActivity {

	private LocationManager locationManager;

	private boolean wasSavedDataError;
	
	// SeekCampaign
	class GetCampaignData extends AsyncTask<Void, Void, Void> {
		Context context = null;
		JSONObject jo = null;
		String error = "";
		String typeCrm = "";
		int count = 0;

		GetCampaignData(Context context, String typeCrm) {
			super();
			this.typeCrm = typeCrm;
			this.context = context;
			error = "";
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// The log is cleared before the fetch so errors left from earlier tasks do not mix
			// with this one.
			ErrorLog.Clear();
			updateProgress(true, "");
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// An unknown CRM type leaves jo null, which onPostExecute reports as a failed
				// search.
				switch (typeCrm) {
				case "salesforcecrm":
					jo = getSFCampaign(context);
					break;
				case "zohocrm":
					jo = getZohoCampaign(context);
					break;
				case "bitrix24":
					jo = getBitrixSource(context);
					break;
				default:
					break;
				}
			} catch (Exception e) {
				Log.e("EditBaseActivity",
						"GetCampaignData; E: " + e.getMessage());
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			updateProgress(false, "");

			if (jo == null) {
				// Only the Salesforce and Bitrix 400 INVALID_TYPE branches and the Zoho nodata
				// message fill error; every other failure falls back to the generic text.
				if (TextUtils.isEmpty(error)){
					error = context.getString(R.string.error_seek_campaign);
				}
				Toast.makeText(context, error, Toast.LENGTH_LONG)
						.show();
				endSeekCampaign(false, 0);
			} else {
				campaignJSON = jo;
				
				// count stays 0 unless a fetch method found records, so an empty but valid list
				// lands here and shows the no-campaign notice.
				if (count == 0){
					Toast.makeText(context,
							context.getString(
									R.string.dont_seek_campaign),
									Toast.LENGTH_LONG).show();
				} 

				// A non-null result with count 0 still ends the search as unsuccessful; only a
				// positive count reports success.
				endSeekCampaign(count > 0, count);
			}
		}

		private JSONObject getSFCampaign(Context context) {
			try {
				String sf_token = "";
				if (Utils.isSalesForceNewAuthorize(context)){
					sf_token = Crm.getCrmKey(context);
				} else {
					sf_token = Crm.salesForceCrmGetToken(context,
							Crm.getCrmUserName(context),
							Crm.getCrmPassword(context),
							Crm.getCrmSecurityKey(context));
				}
				String sf_urlBase = Crm.getCrmUrl(context);
				if (TextUtils.isEmpty(sf_token)) {
					return null;
				} else {
					String url = Crm.getSalesForceCrmApiSaveUrl(sf_urlBase,
							"services/data/v20.0/query/");
					url = url
							+ "?q=SELECT+Id,Name+FROM+Campaign+WHERE+IsActive=TRUE+order+by+startdate+desc+LIMIT+50";

					Log.d("EditBaseActivity",
							"getSFCampaign; url - " + url,
							5);

					RestClient client = new RestClient(url);
					client.setEnableTLS_1_1(true);
					client.addHeader("Content-Type", "application/json");
					client.addHeader("accept-charset", "UTF-8");
					client.addHeader("Authorization", "Bearer " + sf_token);

					try {
						client.execute(1);
					} catch (Exception e) {
						Log.e("EditBaseActivity",
								"getSFCampaign; E: " + e.getMessage() + "; code - "
										+ client.getResponseCode());
						return null;
					}

					Log.d("EditBaseActivity", "getSFCampaign; code - "
							+ client.getResponseCode() + "; response - "
							+ client.getResponse(),
								5);

					String result = client.getResponse();

					if (client.getResponseCode() == HttpURLConnection.HTTP_OK) {// 200
						JSONObject jo = new JSONObject(result);
						int cnt = jo.getInt("totalSize");

						JSONObject js = new JSONObject().put("count", cnt);
						if (cnt != 0) {
							JSONArray jsonArray = jo.getJSONArray("records");

							JSONArray jsArray = new JSONArray();
							// The loop runs to totalSize rather than records.length(), so a
							// totalSize larger than the returned page makes getJSONObject throw
							// and the whole call yields null.
							for (int i = 0; i < cnt; i++) {
								jo = jsonArray.getJSONObject(i);
								String id = jo.getString("Id");
								String name = jo.getString("Name");
								jsArray.put(jsArray.length(), new JSONObject().put("id", id).put("name", name));
							}
							js.put("records", jsArray);
							count = cnt;
							Log.d("EditBaseActivity",
									"getSFCampaign; js - " + js.toString(),
									5);
						}
						return js;
					} else if (client.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST
							&& result.contains("\"errorCode\":\"INVALID_TYPE\"")) {
						error = context.getString(
								R.string.err_campaign_dont_support);
						return null;
					} else if (Utils.isSalesForceNewAuthorize(context)
							&& client.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED
							&& result.contains("INVALID_SESSION_ID")) {
						String auth = Crm.salesForceCrmGetTokenNew(context,
								Crm.getCrmSecurityKey(context));
						if (!TextUtils.isEmpty(auth)) {
							// Retries by recursion after obtaining a new token; each 401 with
							// INVALID_SESSION_ID and a non-empty token triggers one more round,
							// with no bound on depth.
							return getSFCampaign(context);
						}
					}
				}
			} catch (Exception e) {
				Log.e("EditBaseActivity",
						"getSFCampaign; token " + e.getMessage());
				return null;
			}
			return null;
		}
		
		private JSONObject getZohoCampaign(Context context) {
			
			Log.d("EditBaseActivity",
					"getZohoCampaign;",
					5);

			try {
				String auth = Crm.zohoCrmLogin(context,
						Crm.getCrmUserName(context),
						Crm.getCrmPassword(context), false);
				String result = "";
				if (TextUtils.isEmpty(auth)) {
					return null;
				} else {
					String zhdom = Crm.zohoGetTmp2Value(context, "zhdomn");
					// An empty stored domain falls back to "com", giving crm.zoho.com.
					if (TextUtils.isEmpty(zhdom))
						zhdom = "com";
					String url = String.format(
							"https://crm.zoho.%s/crm/private/json/%s/getRecords",
							zhdom, "Campaigns");
					RestClient client = new RestClient(url);
					client.addHeader("Content-Type",
							"application/x-www-form-urlencoded;charset=UTF-8");
					client.addParam("scope", "crmapi");
					client.addParam("authtoken", auth);
					client.addParam("sortColumnString", "Created Time");
					client.addParam("sortOrderString", "desc");

					try {
						client.execute(1);
					} catch (Exception e) {
						Log.e("EditBaseActivity",
								"getZohoCampaign; get List E: " + e.getMessage());
						return null;
					}
					Log.d("EditBaseActivity", "getZohoCampaign; code - "
							+ client.getResponseCode() + "; response - "
							+ client.getResponse(),
								5);

					result = client.getResponse();
					if (client.getResponseCode() == HttpURLConnection.HTTP_OK) {
						JSONObject rarr = new JSONObject(result);
						rarr = rarr.getJSONObject("response");
						JSONObject rarrr = rarr.optJSONObject("result");
						if (rarrr == null) {
							rarrr = rarr.optJSONObject("nodata");
							if (rarrr != null) {
								error = rarrr.optString("message");
							}
						} else {
							JSONObject resobj = rarrr
									.getJSONObject("Campaigns");
							JSONArray linearray = resobj.optJSONArray("row");
							// A single record arrives as an object rather than an array under
							// "row", so it is wrapped in a one-element array to share the loop
							// below.
							if (linearray == null) {
								rarr = resobj.optJSONObject("row");
								if (rarr == null)
									return null;
								linearray = new JSONArray();
								linearray.put(rarr);
							}
							JSONObject js = null;
							JSONArray jsArray = null;
							int cnt = linearray.length();
							 js = new JSONObject().put("count",cnt);
							
							if (cnt != 0) {
								jsArray = new JSONArray();
								
								for (int i = 0; i < cnt; i++) {
									String id = "";
									String name = "";
									try {
										JSONObject objstr = linearray
												.getJSONObject(i);
										JSONArray tmp22 = objstr
												.getJSONArray("FL");
										for (int g = 0; g < tmp22.length(); g++) {
											objstr = tmp22.getJSONObject(g);
											String val = objstr.getString("val");
											if ("CAMPAIGNID"
													.equalsIgnoreCase(val)) {
												id = objstr.getString("content");
											} else {
												if ("Campaign Name"
														.equalsIgnoreCase(val)) {
													name = objstr
															.getString("content");
												}
												// The early break sits in the else branch, so it is
												// checked only after a non-id field; with CAMPAIGNID
												// listed last the loop runs to the end anyway.
												if (!TextUtils.isEmpty(id)
														&& !TextUtils.isEmpty(name)) {
													break;
												}
											}
										}
										
										// Rows lacking either an id or a name are skipped, so the
										// stored count can be lower than the number of rows
										// returned.
										if (TextUtils.isEmpty(id) || TextUtils.isEmpty(name))
											continue;
										
										jsArray.put(jsArray.length(), new JSONObject()
												.put("id", id).put("name", name));
										
									} catch (Exception e) {

									}
								}
								
								js.put("records", jsArray);
								// Overwrites the row count written above with the number of rows
								// actually kept, e.g. 5 rows with one unnamed gives count 4.
								js.put("count", jsArray.length());
								count = jsArray.length();

								Log.d("EditBaseActivity",
										"getBitrixSource; js - " + js.toString(),
										5);
							}
							return js;
						}
					}
				}

			} catch (Exception e) {
				Log.e("EditBaseActivity",
						"getZohoCampaign; E: " + e.getMessage());
				return null;
			}
			return null;
		}

		private JSONObject getBitrixSource(Context context) {
			String webHook = Crm.bitrixGetUrlWithWebhook(
					Crm.getCrmPassword(context), false);
			if (TextUtils.isEmpty(webHook)) {
				ErrorLog.set(0, context.getString(R.string.bitrix_webhook_error), "", true, ErrorLog.TypeTask.SAVE);
				return null;
			}

			String urlExt = "/crm.status.list/?order%5BSORT%5D=DESC&filter%5BENTITY_ID%5D=SOURCE";

			String url = webHook + urlExt;

			RestClient client = new RestClient(url);
			
			// The URL is rebuilt with the second argument true for logging, while the request uses
			// the one built with false.
			Log.d("EditBaseActivity",
					"getBitrixSource url = "
							+ Crm.bitrixGetUrlWithWebhook(
									Crm.getCrmPassword(context), true)
							+ urlExt,
					5);

			try {
				client.execute(1);
			} catch (Exception e) {
				Log.e("EditBaseActivity",
						"getBitrixSource; E: " + e.getMessage());
				return null;
			}

			try {
				Log.d("EditBaseActivity", "getBitrixSource; code - "
						+ client.getResponseCode() + "; response - "
						+ client.getResponse(),
							5);

				String result = client.getResponse();
				if (client.getResponseCode() == HttpURLConnection.HTTP_OK) {// 200
					JSONObject jo = new JSONObject(result);
					int cnt = jo.getInt("total");

					JSONObject js = new JSONObject().put("count", cnt);
					if (cnt != 0) {
						JSONArray jsonArray = jo.getJSONArray("result");
						JSONArray jsArray = new JSONArray();

						// Like the Salesforce loop, this trusts "total" to match the length of
						// "result"; a mismatch throws and the method returns null.
						for (int i = 0; i < cnt; i++) {
							jo = jsonArray.getJSONObject(i);
							String id = jo.getString("STATUS_ID");
							String name = jo.getString("NAME");
							jsArray.put(jsArray.length(), new JSONObject().put("id", id).put("name", name));
						}
						js.put("records", jsArray);
						count = cnt;
						Log.d("EditBaseActivity",
								"getBitrixSource; js - " + js.toString(),
								5);
					}
					return js;
				} else if (client.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST
						&& result.contains("\"errorCode\":\"INVALID_TYPE\"")) {
					error = context.getString(
							R.string.err_campaign_dont_support);
					return null;
				}
			} catch (Exception e) {
				Log.e("EditBaseActivity",
						"getBitrixSource; token " + e.getMessage());
			}
			return null;
		}
	}

	class CustomFieldsFromCrmTask extends
			AsyncTask<Void, String, Void> {
		Activity activity;

		public CustomFieldsFromCrmTask(Activity activity) {
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			updateProgress(true, "");
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (Crm.isCrmSupportCustomFields(activity).equalsIgnoreCase(
						"yes")) {
					cardData.getCustomFieldsFromCrm(activity);
				}

			} catch (Exception e) {
				Log.e("EditBaseActivity",
						"SaveContactTask; Save Local Contacts E1: "
								+ e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Support is checked again on the UI thread before reloading, so CRMs without custom
			// fields keep their current customFields.
			if (Crm.isCrmSupportCustomFields(activity).equalsIgnoreCase(
					"yes")) {
				customFields = loadCustomFieldsJson();
			}

			onUpdateCustomFields();
			updateProgress(false, "");
		}
	}

	class SaveContactTask extends AsyncTask<Void, String, Void> {
		boolean bErrorLocalSave = false;
		boolean bErrorSendToCrmApi = false;
		boolean bSaveInLocalContacts = false;
		boolean errorCustomField = false;
		Activity activity;

		public SaveContactTask(boolean bCreateContactOnDevice,
				Activity activity) {
			this.bSaveInLocalContacts = bCreateContactOnDevice;
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			updateProgress(true, "");
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				String message = "";

				publishProgress(getString(R.string.contact_saving));

				// The contact is written to the local database before the CRM send, so it is
				// stored even when sending fails.
				saveContactToLocalDbForSync();

				bErrorSendToCrmApi = !sendToCrm();

				if (!bErrorSendToCrmApi) {
					message = getString(R.string.contact_saved);
					atr = amazonTransferResult.UNKN;

					if (bSaveInLocalContacts) {
						// Short pause between the CRM send and the device contact write; the write
						// happens only when the CRM send succeeded.
						Utils.SleepMilSec(300);
						bErrorLocalSave = !saveContactToLocalContacts();
						if (!bErrorLocalSave)
							message = getString(R.string.contact_saved);
						else if (Crm.isSupprtCrm(activity))
							message = getString(R.string.contact_unsaved_local);
						else
							message = getString(R.string.contact_unsaved);
					}
				} else {
					wasSavedDataError = true;
					message = getString(R.string.contact_unsaved_crm);
					if (!ErrorLog.isError())
						message += "\n" + getString(R.string.contact_unsaved_check_connect);

					// Unless the uploads are marked protected, files already transferred are
					// deleted after a failed CRM send, and the transfer state is reset.
					if (!isAmazonTransferFileProtect) {
						for (int i = 0; i < amazonCountTransferFiles; i++) {
							deleteFileOnAmazon(i);
						}

						atr = amazonTransferResult.UNKN;
					}

					if (Crm.isCrmSupportCustomFields(activity)
							.equalsIgnoreCase("yes") && ErrorLog.isError()) {
						String messageTmp = ErrorLog.get();
						if (Crm.getTypeOfCrm(activity).equalsIgnoreCase("vtigercrm"))
							errorCustomField = messageTmp.indexOf("MANDATORY_FIELDS_MISSING") >= 0;
						if (errorCustomField
								) {
							ErrorLog.Clear();
							message = getString(R.string.need_refresh_custom_fields);
						}
					}
				}

				if (!TextUtils.isEmpty(message))
					publishProgress(message);
			} catch (Exception e) {
				Log.e("EditBaseActivity",
						"SaveContactTask; Save Local Contacts E1: "
								+ e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			updateProgress(false, "");

			if (bErrorLocalSave || bErrorSendToCrmApi) {
				Utils.sendStatistic(mTracker, "Send Into Crm", "Error Send", null, 1L);
				if (Crm.isCrmSupportCustomFields(activity)
						.equalsIgnoreCase("yes") && errorCustomField) {
					CustomFieldsFromCrmTask task = new CustomFieldsFromCrmTask(
							activity);
					// Refreshes custom fields from the CRM so that the next save attempt can
					// supply the mandatory ones.
					task.execute();
				}
			} else {
				int count = Crm.getIntPrefsByKey(EditBaseActivity.this, "countsuccsaved");
				// The success counter counts only saves with no CRM and no local-contact error.
				Crm.savePrefsByKey(EditBaseActivity.this, "countsuccsaved", ++count);

				if (Billing.getBillingPtr().chechRateRecognizeIterration(activity))
					finishWithDlg();
			}
		}

		@Override
		protected void onProgressUpdate(String... values) {
			String stage = values[0];
			updateProgress(true, stage);
		}

	}

	class MultiCrmSaveContactTask extends
			AsyncTask<Void, String, Void> {
		Activity activity;

		public MultiCrmSaveContactTask(Activity activity) {
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			updateProgress(true, "");
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {

				String stage = String.format("%s to %s",
						getString(R.string.contact_saving),
						multiCrmCheckedItemNameForSave[currentItemMultiCrmForSave]);

				Log.d("EditBaseActivity",
						"MultiCrmSaveContactTask; doInBackground " + stage, 1);

				publishProgress(stage);

				boolean res = sendToCrm();
				// Result and error text are stored per target at the current index; the log is
				// then cleared so the next target starts empty.
				arrMultiCrmSaveResultSucc[currentItemMultiCrmForSave] = res;
				if (!res) {
					multiCrmError[currentItemMultiCrmForSave] = ErrorLog.get();
				}
				ErrorLog.Clear();

			} catch (Exception e) {
				Log.e("EditBaseActivity",
						"MultiCrmSaveContactTask; doInBackground " + e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			updateProgress(false, "");

			// Hands control back to the queue, which picks the next target; this task saves to one
			// CRM per run.
			queueSaveMultiData();
		}

		@Override
		protected void onProgressUpdate(String... values) {
			String stage = values[0];
			Log.d("EditBaseActivity",
					"MultiCrmSaveContactTask; onProgressUpdate " + stage, 1);
			updateProgress(true, stage);
		}
	}

	public class BCRLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			try {
				Log.d(
						"EditBaseActivity",
						"onLocationChanged, location:" + location + "; Provider - "
								+ location.getProvider(),
						5);
				saveLocation(location);
			} catch (Exception e) {
				Log.e("EditBaseActivity",
						"onLocationChanged; E: " + e.getMessage());
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
			// Reads the last known position only when fine-location permission is already held;
			// the last argument false is passed to the check.
			if (Utils.checkPermission(
					EditBaseActivity.this,
					new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
					0, false)) {
				Location location = locationManager
						.getLastKnownLocation(provider);
				saveLocation(location);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}

	private int currentItemMultiCrmForSave;
	private String[] multiCrmCheckedItemNameForSave;
	boolean[] arrMultiCrmSaveResultSucc;
	private String[] multiCrmError;

	private int amazonCountTransferFiles;
	private boolean isAmazonTransferFileProtect;

	public static CardData cardData;


	public enum amazonTransferResult {
		UNKN, SUCC, FAIL
	}

	public amazonTransferResult atr;


	private JSONObject customFields;

	private JSONObject campaignJSON;


}
