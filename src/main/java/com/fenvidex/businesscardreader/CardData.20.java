package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardData
{
	private static final String[] bcrFieldsForBpmCrm 			= {"MiddleName", "FirstName", "LastName", "Work", "Mobile", "Fax",
			"Company", "JobDepartment", "JobPosition", "Web", "Email", "StreetAddress", "City", "Region", "ZipCode", "Country", "skype", "twitter", "facebook", "linkedin", "DescrWithoutUrls"};

	private static final String[] bcrFieldsForSalesForceCrm	= {"MiddleName", "FirstName", "LastName", "Company", "Work", "Mobile", "Fax", "JobDepartment",
			"JobPosition", "Web", "Email", "StreetAddress", "City", "Region", "ZipCode", "Country", "DescrWithoutUrls", "LeadStatus", "Latitude", "Longitude"};

	private static final String[] crmFieldsForSalesForceCrm	= {"MiddleName", "FirstName", "LastName", "Company", "Phone", "MobilePhone", "Fax",
			"Department", "Title", "Website", "Email", "Street", "City", "State", "PostalCode", "Country", "Description", "Status", "Latitude", "Longitude"};

	// Salesforce fields that are not sent as such; their values go into the description
	private String[] arrExcludeSalesForceFld = null;

	/*
	- Build the Salesforce lead or contact JSON from the card fields; null on error
	*/

	private JSONObject getSalesForceDataJson(Context context, boolean isLeadSave, String token)
	{
		Log.d("CardData", "getSalesForceDataJson; ", 5);

		boolean isExcludeFld = false;
		if (arrExcludeSalesForceFld != null) {
			isExcludeFld = true;
		}

		String addEmails = "";
		String blockFields = "";

		String midlName = "", division = "";

		JSONObject json = new JSONObject();

		try {

			// bcrFieldsForSalesForceCrm and crmFieldsForSalesForceCrm are matched by index, so
			// both arrays must keep the same length and order. MiddleName comes before FirstName,
			// so the middle name is already held when the first name is read.
			for (int fieldIndex = 0; fieldIndex < bcrFieldsForSalesForceCrm.length; fieldIndex ++) {

				String value = getField(bcrFieldsForSalesForceCrm[fieldIndex], 0);

				if (bcrFieldsForSalesForceCrm[fieldIndex].equalsIgnoreCase("MiddleName")) {
					midlName = value;
					continue;
				}
				// For leads the department is held back and added to JobPosition later, which
				// works only because JobDepartment comes before JobPosition in the array.
				if (bcrFieldsForSalesForceCrm[fieldIndex].equalsIgnoreCase("JobDepartment") && isLeadSave) {
					division = value;
					continue;
				}
				if (bcrFieldsForSalesForceCrm[fieldIndex].equalsIgnoreCase("FirstName") && !TextUtils.isEmpty(midlName) ) {
					value = String.format("%s %s", value, midlName).trim();
				}

				if (isLeadSave && bcrFieldsForSalesForceCrm[fieldIndex].equalsIgnoreCase("JobPosition") ) {
					// append the department to the position

					if (!TextUtils.isEmpty(division)) {
						value = String.format("%s (%s)", value, division).trim();
					}
				}

				// crmFld may be renamed for contacts below, but the Email and Description checks
				// read the original array entry, so they still match after a Mailing prefix.
				String crmFld = crmFieldsForSalesForceCrm[fieldIndex];

				// Empty fields are skipped entirely, so an empty card value never overwrites
				// anything in the CRM.
				if (TextUtils.isEmpty(value)) {
					continue;
				}

				if (!isLeadSave) {
					// Contact fields set
					if (crmFld.equalsIgnoreCase("Status") || crmFld.equalsIgnoreCase("Website") ||
							crmFld.equalsIgnoreCase("Latitude") || crmFld.equalsIgnoreCase("Longitude")) {
						continue;
					}

					if (crmFld.equalsIgnoreCase("Company")) {

						// The characters ! { } ( ) : % ^ and - are removed before the account
						// lookup. For example, "Acme (UK) - Ltd" becomes "Acme UK  Ltd" after
						// trimming.
						value = value.replaceAll("[!{}():%^-]", "").trim();

						if (!TextUtils.isEmpty(value)) {
							// Look up the account id in Salesforce
							String accountId = getSalesForceAccountId(context, value, token);
							if (!TextUtils.isEmpty(accountId)) {

								json.put("accountid", accountId);
							}
						}
						// A contact never sends Company as a field. Only the account id is sent,
						// and only if the lookup finds one.
						continue;
					}

					if (crmFld.equalsIgnoreCase("Street") || crmFld.equalsIgnoreCase("City") || crmFld.equalsIgnoreCase("State") ||
							crmFld.equalsIgnoreCase("Country") || crmFld.equalsIgnoreCase("PostalCode")) {
						// Contact address fields use the Mailing prefix, so "City" is sent as
						// "MailingCity".
						crmFld = "Mailing" + crmFld;
					}
				}

				// Email comes before Description in the array, so extra addresses are known by the
				// time Description is built. Only the first address is sent in the Email field.
				if (crmFieldsForSalesForceCrm[fieldIndex].equalsIgnoreCase("Email") ) {
					if (!Utils.isEmailValid(value)) {
						String[] sa = Utils.getEmailsArrFromLine(value);
						if (sa == null) {
							// If no address can be taken from the line, the whole save is
							// abandoned and null is returned.
							ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + value,
									"", true, ErrorLog.TypeTask.SAVE);
							return null;
						}
						value = sa[0];
						if (sa.length > 1) {
							addEmails = context.getString(R.string.additional_email) + " ";
							for (int i = 1; i < sa.length; i ++) {
								addEmails += sa[i] + "; ";
							}
						}
					}
				}

				// Only excluded fields that come before Description in the array reach blockFields
				// here. The excluded fields after it (Status, Latitude, Longitude) are gathered
				// but never sent.
				if (crmFieldsForSalesForceCrm[fieldIndex].equalsIgnoreCase("Description")) {
					if (!TextUtils.isEmpty(addEmails)) {
						value = addEmails + "\r" + value;
					}
					if (!TextUtils.isEmpty(blockFields)) {
						value = value + "\r" + blockFields;
					}
				}

				// The exclude list is checked against the renamed field, so it must name contact
				// address fields with the Mailing prefix.
				if (isExcludeFld) {

					if (!foundFieldInExcludeSalesForce(crmFld)) {
						json.put(crmFld, value);
					} else {
						blockFields = String.format("%s%s:%s\r", blockFields, crmFld, value);
					}
				} else {
					json.put(crmFld, value);
				}
			}

			if (isLeadSave) {
				// A lead always gets this fixed status and any card value for Status is replaced.
				// Because the put happens after the loop, it also bypasses the exclude list.
				json.put("Status", "Open - Not Contacted");
			}
		} catch (Exception e) {

			String message = "Create JSON  error ";
			Log.e("CardData", message + e.getMessage());
			ErrorLog.set(0, message + e.getMessage(), "",false, ErrorLog.TypeTask.SAVE);
			json = null;
		}

		return json;
	}

	/**
	 * Only call this when arrExcludeSalesForceFld is not null. The comparison ignores case.
	 */
	private boolean foundFieldInExcludeSalesForce(String field) {
		boolean find = false;

		for (int i =0; i <  arrExcludeSalesForceFld.length; i ++) {

			if (field.equalsIgnoreCase(arrExcludeSalesForceFld[i])) {
				find = true;
				Log.d("CardData", "Exclude field - " + field, 5);
				break;
			}
		}
		return find;
	}

	private boolean sendToBpmOnlineCrm(Context context, String userName, String password, String baseURL) throws Exception {

		String[] res = null;

		try {
			boolean isLeadSave = Crm.isLeadNeedSave(context);

			Log.d("CardData", "sendToBpmOnlineCrm; isLeadSave: " + isLeadSave);

			if (isLeadSave) {
				res = bpmAddLead(context, password, true);
			} else {
				res = bpmAddContact(context, password, true);
			}

			if (res == null) {
				return false;
			}

			// Only 201 (created) counts as success. Any other code is logged with its number, so
			// res[0] must be numeric or parseInt throws into the catch below.
			if ("201".equalsIgnoreCase(res[0])) {

				String contactId = new JSONObject(res[1]).optJSONObject("d").optString("Id");
				Log.d("CardData", "sendToBpmOnlineCrm; contactId: " + contactId);

				// When the response has no Id, the record is still treated as saved and
				// attachments are skipped.
				if (TextUtils.isEmpty(contactId)) {
					return true;
				}

				// Process attach if exists
				String attach = getField("Attach", 0);

				if (!TextUtils.isEmpty(attach)) {
					{
						JSONArray ja = new JSONArray(attach);

						if (ja.length() > 0) {

							for (int i = 0; i < ja.length(); i ++) {

								JSONObject jo = ja.getJSONObject(i);

								if (jo == null) {
									Log.e("CardData", "sendToBpmOnlineCrm; attach file null json: item " + i);
									continue;
								}

								String sourceFileName = jo.optString("filePath");
								// The name ends in a dot and has no extension. For example, note
								// "Meeting" on the third item becomes "Meeting_2.".
								String destFileName  = String.format("%s_%d.", jo.optString("cardNote"), i);
								// A failed attachment shows a toast but does not turn the save
								// into a failure.
								if (!bpmAttachFiles(context, sourceFileName, destFileName, contactId, isLeadSave)) {
									showToastAttachError(context);
								}
							}
						}
					}
				}
				return true;
			} else {

				ErrorLog.set(Integer.parseInt(res[0]), "", res[1], false, ErrorLog.TypeTask.SAVE);
			}
		} catch (Exception e) {
			if (res != null) {
				Log.e("CardData", "sendToBpmCrm; Error code: " + res[0] + "; message: " + res[1]);
			} else {
				Log.e("CardData", "sendToBpmCrm; E: " + e.getMessage());
			}
		}

		return false;
	}

	/**
	 *   - create HttpRequest body with fields from bcrFields and match it with crmFieldsForCrm
	 *   and stored it to json format
	 *
	 * @return response code and body, or null
	 */
	private String[] bpmAddLead(Context context, String password, boolean withCountry) throws Exception {

		// This array is matched by index with bcrFieldsForBpmCrm. "soc" entries and the "add ..."
		// names are never sent as JSON keys under those names.
		final String[] crmFieldsForBpmLeadCrm = {"MiddleName", "GivenName", "Contact", "BusinesPhone", "MobilePhone", "Fax",
				"LeadName", "add Department", "FullJobTitle", "Website", "Email", "Address", "CityId", "RegionId", "Zip",
				"CountryId", "soc", "soc", "soc", "soc", "Notes"};

		if (bcrFieldsForBpmCrm.length != crmFieldsForBpmLeadCrm.length) {
			Log.e("CardData", "bpmAddLead; crmFieldsForBpmLeadCrm.length != bcrFieldsForBpmCrm.length");
			return null;
		}

		String job = "",
			   social = "",
			   middlName = "";

		JSONObject json = new JSONObject();

		for (int fieldIndex = 0; fieldIndex < bcrFieldsForBpmCrm.length; fieldIndex ++) {

			String value = getField(bcrFieldsForBpmCrm[fieldIndex], 0).trim();

			// An empty middle name does not skip the loop. It falls through with an empty value,
			// which is then discarded.
			if (bcrFieldsForBpmCrm[fieldIndex].equalsIgnoreCase("MiddleName") && !TextUtils.isEmpty(value)) {
				middlName = value;
				continue;

			} else if (bcrFieldsForBpmCrm[fieldIndex].equalsIgnoreCase("FirstName")) {
				// append MiddlName to first name
				middlName = String.format("%s %s", value, middlName).trim();
				continue;

			} else if (bcrFieldsForBpmCrm[fieldIndex].equalsIgnoreCase("LastName")) {

				// For example, "John", "Q" and "Smith" give "John Q Smith".
				value = String.format("%s %s", middlName, value).trim();

			}
			if (crmFieldsForBpmLeadCrm[fieldIndex].equalsIgnoreCase("soc")) {

				if (!TextUtils.isEmpty(value)) {
					social += bcrFieldsForBpmCrm[fieldIndex] + ": " + value + "; " + "\r";
				}
				continue;
			}

			if (bcrFieldsForBpmCrm[fieldIndex].equalsIgnoreCase("Country") ||
					bcrFieldsForBpmCrm[fieldIndex].equalsIgnoreCase("Region") ||
					bcrFieldsForBpmCrm[fieldIndex].equalsIgnoreCase("City")) {

				if (!TextUtils.isEmpty(value)) {

					String id = bpmGetIdFromTitle(context, bcrFieldsForBpmCrm[fieldIndex], value);

					if (!TextUtils.isEmpty(id)) {
						json.put(crmFieldsForBpmLeadCrm[fieldIndex], id);
					} else {
						// A place with no id found in the CRM is kept as text in Notes rather than
						// dropped.
						social += bcrFieldsForBpmCrm[fieldIndex] + ": " + value + "; " + "\r";
					}
				}
				continue;
			}

			if (bcrFieldsForBpmCrm[fieldIndex].equalsIgnoreCase("Company")) {

				// This can create a new account when no match is found. Account is sent even when
				// the value is empty.
				String company = bpmSearchOrCreateContragent(context, value);
				if (!TextUtils.isEmpty(company)) {
					json.put("QualifiedAccountId", company);
				}
				json.put("Account", value);
				continue;
			}

			if (bcrFieldsForBpmCrm[fieldIndex].equalsIgnoreCase("JobDepartment")) {
				job += value;
				continue;
			}

			if (bcrFieldsForBpmCrm[fieldIndex].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(job)) {
				// prefix the position with the department

				value = job + " " + value;
			}

			// Street, zip, work phone and fax are not sent as lead fields. They go into Notes
			// only. Notes is last in the array, so it sees everything gathered before it.
			if (!TextUtils.isEmpty(value) &&
					(bcrFieldsForBpmCrm[fieldIndex].equalsIgnoreCase("StreetAddress") || bcrFieldsForBpmCrm[fieldIndex].equalsIgnoreCase("ZipCode") ||
							bcrFieldsForBpmCrm[fieldIndex].equalsIgnoreCase("Work") || bcrFieldsForBpmCrm[fieldIndex].equalsIgnoreCase("Fax") )) {

					social += bcrFieldsForBpmCrm[fieldIndex] + ": " + value + "; " + "\r";
			} else {

				if (crmFieldsForBpmLeadCrm[fieldIndex].equalsIgnoreCase("Notes")) {
					value = String.format("%s %s", value, social).trim();
				}

				if (!TextUtils.isEmpty(value)) {
					json.put(crmFieldsForBpmLeadCrm[fieldIndex], value);
				}
			}
		}

		json.put("LeadTypeId", "ec4a62b5-9cf0-4e54-abd6-cf509001b2c5");

		// The card last name is checked raw, while the built value above may still hold the first
		// name.
		if (TextUtils.isEmpty(getField("LastName", 0))) {
			json.put("LAST_NAME", " ");
		}

		Log.d("CardData", "json - " + json.toString());

		String url = "LeadCollection/";

		return requestToBpmCrm(context, url, 3, json.toString(), true);
	}

	private String bpmGetIdFromTitle(Context context, String type, String title) throws Exception {

		String url = "CityCollection";
		if (type.equalsIgnoreCase("country")) {

			url = "CountryCollection";

		} else if  (type.equalsIgnoreCase("region")) {
			url = "RegionCollection";
		}

		// Look up the id by name

		String filterSubString = "Name";
		// Single quotes are doubled for the OData string literal. substringof matches partial
		// names, and only the first result is used.
		String params = "$select=Id, Name&$filter=substringof('"+ title.replace("'", "''") +"', "+ filterSubString +")";

		// This throws NullPointerException if requestToBpmCrm returns null.
		String[] res = requestToBpmCrm(context, url, 1, params, true);
		String response = res[1];
		if (res[0].equalsIgnoreCase("200")) {

			Log.d("CardData", "bpmGetIdFromTitle; response = " + response, 5);

			JSONArray jaResSearch = new JSONObject(response).optJSONObject("d").optJSONArray("results");

			if (jaResSearch.length() > 0) {
				return jaResSearch.getJSONObject(0).optString("Id");
			}
		}

		return "";
	}

	/**
	 *   - create HttpRequest body with fields from bcrFields and match it with crmFieldsForCrm
	 *   and stored it to json format
	 *
	 * @return response code and body, or null
	 */
	private String[] bpmAddContact(Context context, String password, boolean withCountry) throws Exception {

		final String[] crmFieldsForBpmContactCrm = {"MiddleName", "GivenName", "Surname", "Phone", "MobilePhone", "add Fax",
				"add Company", "add Department", "JobTitle", "add Web", "Email", "Address", "CityId", "RegionId", "Zip",
				"CountryId", "Skype", "Twitter", "Facebook", "LinkedIn", "Notes"};

		if (bcrFieldsForBpmCrm.length != crmFieldsForBpmContactCrm.length) {
			Log.e("CardData", "bpmAddContact; crmFieldsForBpmContactCrm.length != bcrFieldsForBpmCrm.length");
			return null;
		}

		String job = "", web = "", company = "", social = "", fax = "";
		JSONObject json = new JSONObject();

		for (int fieldIndex = 0; fieldIndex < bcrFieldsForBpmCrm.length; fieldIndex ++) {

			String value = getField(bcrFieldsForBpmCrm[fieldIndex], 0).trim();

			// Fax, company and web are held back and appended to Notes. This works only because
			// Notes is the last entry in the array.
			if (bcrFieldsForBpmCrm[fieldIndex].equalsIgnoreCase("Fax") && !TextUtils.isEmpty(value)) {
				fax += value;
				continue;
			}
			if (bcrFieldsForBpmCrm[fieldIndex].equalsIgnoreCase("Company") && !TextUtils.isEmpty(value)) {
				company += value;
				continue;
			}
			if (bcrFieldsForBpmCrm[fieldIndex].equalsIgnoreCase("Country") ||
					bcrFieldsForBpmCrm[fieldIndex].equalsIgnoreCase("Region") ||
					bcrFieldsForBpmCrm[fieldIndex].equalsIgnoreCase("City")) {

				if (!TextUtils.isEmpty(value)) {

					String id = bpmGetIdFromTitle(context, bcrFieldsForBpmCrm[fieldIndex], value);

					if (!TextUtils.isEmpty(id)) {
						json.put(crmFieldsForBpmContactCrm[fieldIndex], id);
					} else {
						social += bcrFieldsForBpmCrm[fieldIndex] + ": " + value + "; " + "\r";
					}
				}
				continue;
			}

			if (bcrFieldsForBpmCrm[fieldIndex].equalsIgnoreCase("JobDepartment")) {
				job += value;
				continue;
			}

			if (bcrFieldsForBpmCrm[fieldIndex].equalsIgnoreCase("JobPosition") && !job.isEmpty()) {
				// prefix the position with the department

				value = job + " " + value;
			}
			if (bcrFieldsForBpmCrm[fieldIndex].equalsIgnoreCase("Web") && !TextUtils.isEmpty(value)) {

				web += value;
				continue;
			}

			// A non-empty street or zip goes only to Notes. Every other field, and any empty
			// value, takes the normal path.
			if (! (bcrFieldsForBpmCrm[fieldIndex].equalsIgnoreCase("StreetAddress") || bcrFieldsForBpmCrm[fieldIndex].equalsIgnoreCase("ZipCode")) ||
				TextUtils.isEmpty(value)) {

				if (crmFieldsForBpmContactCrm[fieldIndex].equalsIgnoreCase("Notes")) {

					if (!TextUtils.isEmpty(fax)) {
						value = String.format("%s;\r\nFax: %s", value, fax);
					}
					if (!TextUtils.isEmpty(web)) {
						value = String.format("%s;\r\nWebsite: %s", value, web);
					}
					if (!TextUtils.isEmpty(company)) {
						value = String.format("%s;\r\nCompany: %s", value, company);
					}
					if (!TextUtils.isEmpty(social)) {
						value = String.format("%s;\r\n%s", value, social);
					}
				}

				if (!TextUtils.isEmpty(value)) {
					json.put(crmFieldsForBpmContactCrm[fieldIndex], value);
				}
			} else {
				social += bcrFieldsForBpmCrm[fieldIndex] + ": " + value + "; " + "\r";
			}

		}

		Log.d("CardData", "json - " + json.toString());

		String url = "ContactCollection";
		return requestToBpmCrm(context, url, 3, json.toString(), true);
	}

	private String[] requestToBpmCrm(Context context, String partUrl, int method, String params, boolean firstAttempt) {

		String url = Crm.getBpmOnlineCrmApiServiceUrl(CrmData.getCrmUrl(context));

		try {

			String ASPXAUTH = CrmData.getCrmSecurityKey(context);
			String BPMCSRF = CrmData.getTmp2Field();

			// The cached key is used when it is present. Logging in happens only if it is empty.
			if (TextUtils.isEmpty(ASPXAUTH)) {
				ASPXAUTH = Crm.bpmOnlineCrmLogin(context, CrmData.getCrmUserName(context),
						                       CrmData.getCrmPassword(context), CrmData.getCrmUrl(context));

				if (TextUtils.isEmpty(ASPXAUTH)) {
					Log.e("CardData", "requestToBpmCrm; ASPXAUTH is empty!");
					return null;
				}
			}

			Log.d("CardData", "requestToBpmCrm; url = " + url + partUrl + ";\nparams = " + params, 5);

			RestClient client = new RestClient(url + partUrl);
			client.addHeader("Content-Type", "application/json;odata=verbose");
			client.addHeader("Accept", "application/json;odata=verbose");
			client.addCookies(".ASPXAUTH", ASPXAUTH);
			if (!TextUtils.isEmpty(BPMCSRF)) {
				client.addHeader("BPMCSRF", BPMCSRF);
				client.addCookies("BPMCSRF", BPMCSRF);
			}

			// methods 3 and 9 send a JSON body, the others send query parameters
			if (method == 3 || method == 9) {
				client.setJSON(new JSONObject(params));
			} else {

				// Splitting on & and = breaks if a title contains those characters. For example, a
				// select value "Id, Name" stays a single parameter.
				if (params.contains("&")) {
					String[] paramsArr = params.split("&");
					for (String param : paramsArr) {
						client.addParam(param.split("=")[0], param.split("=")[1]);
					}
				} else if (!TextUtils.isEmpty(params)) {

					client.addParam(params.split("=")[0], params.split("=")[1]);
				}
			}
			try {

				client.execute(method);

			} catch (Exception e) {

				Log.e("CardData", "requestToBpmCrm; E: " + e.getMessage(), 1);
				return null;
			}

			String response = client.getResponse();
			int code = client.getResponseCode();

			Log.d("CardData", "requestToBpmCrm; " + " code: " + code + "; " + " response = " + response);

			// Only one retry is made, because firstAttempt is false on the recursive call. The
			// retry re-reads the key, so the login is expected to store the new token.
			if (code == 401 && firstAttempt) { // session expired, log in again and retry once
				String newToken = Crm.bpmOnlineCrmLogin(context, CrmData.getCrmUserName(context), CrmData.getCrmPassword(context), CrmData.getCrmUrl(context));
				if (!TextUtils.isEmpty(newToken)) {
					return requestToBpmCrm(context, partUrl, method, params, false);
				}
			}
			return new String[] {"" + code, response};

		} catch (Exception e) {
			Log.e("CardData", "requestToBpmCrm; E: " + e.getMessage(), 1);
		}
		return null;
	}

	private String bpmSearchOrCreateContragent(Context context, String title) throws Exception {

		// Null is returned for an empty title, which the caller treats as no account id.
		if (title.isEmpty()) {
			Log.e("CardData", "bpmSearchOrCreateContragent; title is empty");
			return null;
		}

		String id =  null;

		try {

			String url = "AccountCollection";
			String params = "$select=Id&$filter=substringof('"+ title.replace("'", "''") +"', Name)";
			String[] res = requestToBpmCrm(context, url, 1, params, true);

			if (res == null) {
				return id;
			}

			String response = res[1];

			if (res[0].equalsIgnoreCase("200")) {
				JSONArray jaResSearch = new JSONObject(response).optJSONObject("d").optJSONArray("results");

				if (jaResSearch.length() > 0) {
					id = jaResSearch.getJSONObject(0).getString("Id");

					if (!TextUtils.isEmpty("id")) {
						return id;
					}
				}
			}

			Log.d("CardData", "bpmSearchOrCreateContragent; Contragent doesn't found. Creating new one.", 5);
		} catch (Exception e) {
			Log.e("CardData", "bpmSearchOrCreateContragent; E: " + e.getMessage());
		}

		// This is also reached after a failed or empty search, or after an exception, so a network
		// error can lead to a duplicate account being created.
		return bpmCreateContragent(context, title);
	}

	private String bpmCreateContragent(Context context, String title) throws Exception {

		try {
			if (title.isEmpty()) {
				Log.e("CardData", "bpmCreateContragent; title is empty");
				return null;
			}

			String json = new JSONObject().put("Name", title).toString();

			String url = "AccountCollection";

			String[] res = requestToBpmCrm(context, url, 3, json, true);

			if (res == null) {
				return "";
			}
			String response = res[1];
			// Both 200 and 201 are accepted. Any other result gives an empty string rather than
			// null.
			if (res[0].equalsIgnoreCase("201") || res[0].equalsIgnoreCase("200")) {
				if (response == null) {
					return "";
				} else {
					return new JSONObject(response).optJSONObject("d").optString("Id");
				}
			}
		} catch (Exception e) {
			Log.e("CardData", "bpmCreateContragent; E: " + e.getMessage());
		}
		return "";
	}
}
