package com.fenvidex.businesscardreader;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardData 
{
	//--------------------------------------------------------------------------------
	// Send to BPMonline CRM with the old API
	//--------------------------------------------------------------------------------
	private boolean sendToBpmOnlineCrmOld(String userName, String password, String baseURL) throws Exception {
		boolean bRet = false;
		String bcrFieldsForBpmOnlineCrm[] = new String[] { "CompanyPlusFullName", "FullName", "Work",
			"Mobile", "Fax", "Company", "JobPosition", "Web", "Email", "StreetAddress",
			"ZipCode", "Description",
		};
		String crmFieldsForBpmOnlineCrm[] = new String[] { "LeadName", "Contact", "BusinesPhone",
			"MobilePhone", "Fax", "Account", "FullJobTitle", "Website", "Email", "Address",
			"Zip", "Notes",
		};
		String bcrFieldsForBpmOnlineCustomCrm[] = new String[] { "skype", "twitter", "facebook",
				"linkedin", "JobDepartment", "Home", "LeadSource",
		};
		String crmFieldsForBpmOnlineCustomCrm[] = new String[] { "Skype", "Twitter", "Facebook",
				"LinkedIn", "Department", "Home", "Lead Source",
		};
		String bcrFieldsIdForBpmOnlineCrm[] = new String[] { "City", "Region", "Country",
			"Login",
		};
		String crmFieldsIdForBpmOnlineCrm[] = new String[] { "CityId", "RegionId", "CountryId",
				"OwnerId",
		};
		String crmFieldsCollectionForBpmOnlineCrm[] = new String[] { "CityCollection", "RegionCollection", "CountryCollection",
				"EmployeeCollection",
		};
		String jsonData, url;
		JSONObject json = new JSONObject();
		String value;		
		
		// The two field arrays are parallel: index i of the card field maps to index i of the CRM
		// property, so both lists must keep the same order and length.
		for (int i = 0; i < bcrFieldsForBpmOnlineCrm.length; i++) {
			value = getField(bcrFieldsForBpmOnlineCrm[i], 0);
			// Custom fields have no CRM column and are appended to the Notes text as "Label:
			// value; " plus a carriage return. Example: a skype value "abc" adds "Skype: abc; \r".
			if (bcrFieldsForBpmOnlineCrm[i].equalsIgnoreCase("Description")) {
				// add custom fields in description
				for (int j = 0; j < bcrFieldsForBpmOnlineCustomCrm.length; j++) {
					String v = getField(bcrFieldsForBpmOnlineCustomCrm[j], 0);
					if (!TextUtils.isEmpty(v)) {
						value += crmFieldsForBpmOnlineCustomCrm[j] + ": " + v + "; " + "\r";
					}
				}
			}			
			// An empty field is left out of the JSON entirely rather than sent as an empty string.
			if (TextUtils.isEmpty(value)) {
				continue;
			}
			json.put(crmFieldsForBpmOnlineCrm[i], value);
		}

		// The Id, property and collection arrays are parallel. Each value is resolved to a record
		// Id by name in its collection, and the record is created when no match exists.
		for (int i = 0; i < bcrFieldsIdForBpmOnlineCrm.length; i++) {
			value = getField(bcrFieldsIdForBpmOnlineCrm[i], 0);			
			if (bcrFieldsIdForBpmOnlineCrm[i].equalsIgnoreCase("Login")) {
				// Owner is looked up by the login name, not by any card field.
				value = userName;
			}			
			if (TextUtils.isEmpty(value)) {
				continue;
			}
			
			try {
				String recId = Crm.getIdByNameForCollectionInBpmOnlineCrm(userName, password, baseURL,
								crmFieldsCollectionForBpmOnlineCrm[i], "Name", value);
				// The lookup can return the literal text "null", which is treated the same as no
				// match.
				if (TextUtils.isEmpty(recId) || recId.equalsIgnoreCase("null")) {
					recId = Crm.createIdByNameForCollectionInBpmOnlineCrm(userName, password, baseURL,
									crmFieldsCollectionForBpmOnlineCrm[i], "Name", value);
				}
				if (!TextUtils.isEmpty(recId) && !recId.equalsIgnoreCase("null")) {
					json.put(crmFieldsIdForBpmOnlineCrm[i], recId);
				}
				
			} catch (Exception e) {
				ErrorLog.set(0, "", e.getLocalizedMessage(), false, ErrorLog.TypeTask.SAVE);
				Log.e("CardData", "sendToBpmOnlineCrm; E: " + e.getMessage());
				return false;
			}
		}
		
		jsonData = json.toString(); 
		url = Crm.getBpmOnlineCrmApiServiceUrl(baseURL) + "ContactCollection";
		
		Log.d("CardData", "sendToBpmOnlineCrm; jsonData = " + jsonData, 5);
		Log.d("CardData", "sendToBpmOnlineCrm; url = " + url, 5);

		RestClient client = new RestClient(url);
		// The odata=verbose media type on both headers selects the verbose OData JSON shape; the
		// 500 branch below reads its error.innererror.internalexception nesting.
		client.addHeader("Content-Type", "application/json;odata=verbose");
		client.addHeader("Accept", "application/json;odata=verbose");
		client.addBaseAuthorization(userName, password);
		client.setJSON(json);
		try {
			client.execute(3);
        } catch (Exception e) {
			ErrorLog.set(0, "", e.getLocalizedMessage(), false, ErrorLog.TypeTask.SAVE);
			Log.e("CardData", "sendToBpmOnlineCrm; E: " + e.getMessage());	             
	        return false;
        }
		
		String response = client.getResponse();
		// Strips a leading byte order mark so the body can be parsed as JSON in the error branches
		// below.
		response = response.replaceFirst("\uFEFF", "");

		Log.i("CardData", "sendToBpmOnlineCrm; response = " + response, 5);
				
		// Only 201 Created counts as success; any other code, including other 2xx codes, ends up
		// returning false.
		if(client.getResponseCode() == 201) {
			bRet = true;
		} else {
			try { 
				// Checked only after replaceFirst has already been called on the response, so it
				// guards nothing for the 201 path.
				if (response == null) return false;
				if (client.getResponseCode() == 401) {
					JSONObject jsondata = new JSONObject(response);
					String msg = jsondata.optString("Message");
					String stacktrace = jsondata.optString("StackTrace");
					String exceptionType = jsondata.optString("ExceptionType");
					// show error message
					ErrorLog.set(client.getResponseCode(), "ExceptionType: " + exceptionType + "; StackTrace: " + stacktrace, msg, true, ErrorLog.TypeTask.SAVE);
					Log.e("CardData", "sendToBpmOnlineCrm; Error message: " + msg + "; StackTrace: " + stacktrace + "; ExceptionType: " + exceptionType, 1);
				} else if (client.getResponseCode() == 403) {
					ErrorLog.set(client.getResponseCode(), "Access denied", response, true, ErrorLog.TypeTask.SAVE);
					Log.e("CardData", "sendToBpmOnlineCrm; Error Message" + response + "; Code: Access denied");
				} else if (client.getResponseCode() == 500) {
					// code == 500
					JSONObject jsondata = new JSONObject(response);
					// getJSONObject throws when a key is absent, so a 500 body without error,
					// innererror or internalexception falls through to the catch below and is
					// logged with the exception message instead.
					JSONObject err = jsondata.getJSONObject("error");
					String scode = err.optString("code");
					JSONObject errinner = err.getJSONObject("innererror");
					String smsg = errinner.optString("message");
					String sstack = errinner.optString("stacktrace");
					String stype = errinner.optString("type");
					JSONObject errInternalExc = errinner.getJSONObject("internalexception");
					String sInternalExcmsg = errInternalExc.getString("message");
					ErrorLog.set(client.getResponseCode(), scode, sInternalExcmsg, true, ErrorLog.TypeTask.SAVE);
					Log.e("CardData", "sendToBpmOnlineCrm; Error Internalexception: " + sInternalExcmsg + "; Message" + smsg + "; StackTrace: " + sstack + "; ExceptionType: " + stype);
				}				
			} catch (Exception e) {
				ErrorLog.set(client.getResponseCode(), e.getLocalizedMessage(), "", false, ErrorLog.TypeTask.SAVE);
				Log.e("CardData", "sendToBpmOnlineCrm; E0:" + e.getLocalizedMessage());				
			}
			bRet = false;
		}
		
		return bRet;
	}
	
	//----------------------------------------------------------------------------
	// Bitrix helper methods
	//----------------------------------------------------------------------------
	private static String bitrixGetCompanyId(Context context, String companyName) {
		String id = "";
        int i = 0;
		JSONArray ja;
        String extUrl;
		
        // An empty name returns "" without any network call; callers then skip the COMPANY_ID
        // parameter.
        if (TextUtils.isEmpty(companyName)) return id;
        		
		try {
			String baseUrl = Crm.bitrixGetUrlWithWebhook(Crm.getCrmPassword(context), false);
			
			if (TextUtils.isEmpty(baseUrl)) {
				return "";
			}
			
			// find company id
			extUrl = "/crm.company.list/";
	        RestClient client = new RestClient(baseUrl + extUrl);
	        // The filter key is already percent-encoded ("%25" is "%"), giving a substring match.
	        // For that reason, results are rechecked below for an exact title match, ignoring
	        // case.
	        client.addParam("filter[%25TITLE]", companyName); // LIKE '%company%'
	        client.addParam("select[1]", "TITLE");
	        client.addParam("select[2]", "ID");
	
	        client.execute(1);
			        
	        if(client.getResponseCode() == 200) {
	            try {
	        		JSONObject jsondata = new JSONObject(client.getResponse());
	                ja = jsondata.getJSONArray("result");

	                // search with companyName
	                if (ja.length() > 0) {
	                	// find company
	                	for (i = 0; i < ja.length(); i++) {
	                		JSONObject jo = ja.getJSONObject(i);
						
		                    String title = jo.optString("TITLE");
		                    if (!TextUtils.isEmpty(title) && (title.equalsIgnoreCase(companyName))) {
		                    	id = jo.getString("ID");
		                    	Log.d("CardData", "bitrixGetCompanyId; find company: " + companyName);
		                    	return id;
		                    }
	                	}
	                }
	            } catch (Exception e) {
	            	Log.e("CardData", "bitrixGetCompanyId; E1: " + e.getMessage());
				}	                
	        }

	        // if yet not find - try to add company
	        extUrl = "/crm.company.add/";
	        RestClient client2 = new RestClient(baseUrl + extUrl);
	        client2.addParam("fields[TITLE]", companyName);
	        client2.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			Log.d("CardData", "bitrixGetCompanyId; try add company: " + companyName);
			client2.execute(2);
			
			String response = client2.getResponse();
			Log.d("CardData", "bitrixGetCompanyId; response = " + response, 5);
			if(client2.getResponseCode() == 200) {
				// Any failure while adding the company leaves id as "", and the contact is sent
				// without a company link.
				id = "" + (new JSONObject(response)).getInt("result");
			}			
			
		} catch (Exception e) {
			Log.e("CardData", "bitrixGetCompanyId; E2: " + e.getMessage());
		}
		
		return id;
	}	
	
	//----------------------------------------------------------------------------	
	// Send to Bitrix24 
	//----------------------------------------------------------------------------
	private boolean sendToBitrix24(Context context, String userName, String webhookPassw) throws Exception {
		boolean bRet = true;
		String errmsg;
      
		// A non-empty userName means the account is in the older login form. The settings are
		// reset, and the user is sent to reconfigure instead of sending.
		if (!TextUtils.isEmpty(userName)) {
			errmsg = context.getString(R.string.dlg_bitrix_refresh_connect);
			// refresh setting
			Crm.saveCrmAccountInfo(context, "http://", "", "", "", "", true);							
			ErrorLog.set(0, errmsg, "", false, ErrorLog.TypeTask.SAVE);
			// start new crm settings for one CRM
			if (!CrmData.isMultiMode()) {
				Intent intentSettings = new Intent(context, CrmPreferencesActivity.class);
				context.startActivity(intentSettings);
			}			
			return false;
		}			
				
		// Parallel to crmFieldsForBitrix24 by index. Several card fields share PHONE or WEB, and
		// those become indexed multi-value entries.
		String bcrFieldsForBitrix[] = new String[] { "FirstName", "LastName", "MiddleName", 
				"Work", "Mobile", "Fax",
				"Company", "JobPosition",
				"Skype", "Web", "Twitter", "Facebook", "Linkedin", "Email",
				"StreetAddress", "City", "Region", "ZipCode", "Country", "DescrWithoutUrls"
	    };
		String crmFieldsForBitrix24[] = new String[] { "NAME", "LAST_NAME", "SECOND_NAME",
			// "Work", "Mobile", "Fax"
				"PHONE", "PHONE", "PHONE",
			// "Company"
				"COMPANY_TITLE",
			// "JobPosition"
				"POST",
			// "Skype" "Web", "Twitter", "Facebook"
				"IM", "WEB", "WEB", "WEB",
				"LINKEDIN", "EMAIL",
			// StreetAddress", "City", "Region", "ZipCode, "Country"
				"ADDRESS", "ADDRESS_CITY", "ADDRESS_REGION", "ADDRESS_POSTAL_CODE", "ADDRESS_COUNTRY", "COMMENTS"
	    };		
		
		String baseUrl = "";
		String params, extUrl;
		String partDescrAboutAttach = "";
		String baseDescription = "";
		int i = 0, countOfPhone = 0, countOfWeb = 0;
		
		JSONArray ja;
		boolean bLeadCrm;
		
		baseUrl = Crm.bitrixGetUrlWithWebhook(webhookPassw, false);
		
		if (TextUtils.isEmpty(baseUrl)) {
			errmsg = context.getString(R.string.bitrix_webhook_error);
			ErrorLog.set(0, errmsg, "", true, ErrorLog.TypeTask.SAVE);
			return false;
		}

		bLeadCrm = Crm.isLeadNeedSave(context);
		String title = "";
		extUrl = (bLeadCrm)? "/crm.lead.add/" : "/crm.contact.add/";
		baseUrl += extUrl;						
        RestClient client = new RestClient(baseUrl);
		Log.d("CardData", "sendToBitrix24 url = " + Crm.bitrixGetUrlWithWebhook(webhookPassw, true) + extUrl, 5);
                
		for (i = 0; i < bcrFieldsForBitrix.length; i++) {
			String v = getField(bcrFieldsForBitrix[i], 0);

			// exclude empty fields
			if (TextUtils.isEmpty(v)) continue;
			
			// Each phone gets its own slot, numbered by countOfPhone. The card field name is sent
			// as VALUE_TYPE, so Work, Mobile and Fax stay distinct.
			if (crmFieldsForBitrix24[i].equalsIgnoreCase("phone")) {
				client.addParam(String.format("fields[%s][%d][%s]", crmFieldsForBitrix24[i], countOfPhone, "VALUE"), v);
				client.addParam(String.format("fields[%s][%d][%s]", crmFieldsForBitrix24[i], countOfPhone, "VALUE_TYPE"), bcrFieldsForBitrix[i]);
				countOfPhone++;
			} else if (crmFieldsForBitrix24[i].equalsIgnoreCase("web")) {
				client.addParam(String.format("fields[%s][%d][%s]", crmFieldsForBitrix24[i], countOfWeb, "VALUE"), v);
				if (!TextUtils.isEmpty(bcrFieldsForBitrix[i])) {
					client.addParam(String.format("fields[%s][%d][%s]", crmFieldsForBitrix24[i], countOfWeb, "VALUE_TYPE"), bcrFieldsForBitrix[i]);						
				}
				countOfWeb++;
			} else if (crmFieldsForBitrix24[i].equalsIgnoreCase("LINKEDIN")) {
				client.addParam(String.format("fields[%s][%d][%s]", "WEB", countOfWeb, "VALUE"), v);						
				client.addParam(String.format("fields[%s][%d][%s]", "WEB", countOfWeb, "VALUE_TYPE"), "WEB");
				countOfWeb++;
			} else if (crmFieldsForBitrix24[i].equalsIgnoreCase("im")) {
				// skype
				client.addParam(String.format("fields[%s][%d][%s]", crmFieldsForBitrix24[i], 0, "VALUE"), v);						
				client.addParam(String.format("fields[%s][%d][%s]", crmFieldsForBitrix24[i], 0, "VALUE_TYPE"), bcrFieldsForBitrix[i]);
			} else if (crmFieldsForBitrix24[i].equalsIgnoreCase("email")) {
				// multi-emailing: разложить в массив fields[EMAIL][i][VALUE]
				if (v.contains(" ")) {
					// The email slot index is the position in the split array. When some parts are
					// invalid, the indices sent have gaps, for example 0 and 2.
					String em[] = v.split(" ");
					int j;
					boolean bEmailSaved = false;
					for (j = 0; j < em.length; j++) {
						if (Utils.isEmailValid(em[j])) {
							bEmailSaved = true;
							client.addParam(String.format("fields[%s][%d][%s]", "EMAIL", j, "VALUE"), em[j]);	
						}
					}
					// The whole send fails only when no address in the list is valid. A single
					// invalid address without spaces fails it as well.
					if (!bEmailSaved) {
						ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + v, "", true, ErrorLog.TypeTask.SAVE);
						return false;
					}
				} else {
            		if (!Utils.isEmailValid(v)) {
            			ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + v, "", true, ErrorLog.TypeTask.SAVE);
            			return false;
            		}
					client.addParam(String.format("fields[%s][%d][%s]", "EMAIL", 0, "VALUE"), v);						
				}
			} else if (bLeadCrm == false && (bcrFieldsForBitrix[i].equalsIgnoreCase("company"))) {
				// связь контакт - компания
				String cId = bitrixGetCompanyId(context, v.trim());
                if (!TextUtils.isEmpty(cId)) {
                	client.addParam("fields[COMPANY_ID]", cId);
                }					
			} else {					
				if (bcrFieldsForBitrix[i].equalsIgnoreCase("DescrWithoutUrls")) {
					// Kept so the later COMMENTS update can resend the description with the
					// attachment text appended, instead of replacing it.
					baseDescription = v;
				}
				client.addParam(String.format("fields[%s]", crmFieldsForBitrix24[i]), v);
			}
		}

		// Built in two steps with trims so missing name parts leave no extra spaces. For example,
		// "Ann", "" and "Lee" give "Ann Lee".
		title = String.format("%s %s", getField("FirstName", 0), getField("MiddleName", 0)).trim();
		title = String.format("%s %s", title, getField("LastName", 0)).trim();						
		client.addParam("fields[TITLE]", title);
                
		// mandatory values
		client.addParam("fields[STATUS_ID]", "NEW");
		// SOURCE from preferences for one mode
		// for multi mode target name
		String source_id = Crm.getTmp2Value(context, "campaign_id");
		// In multi mode, or when no campaign is set, the source is always OTHER.
		if (CrmData.isMultiMode() || TextUtils.isEmpty(source_id)) {
			source_id = "OTHER";
		}
		client.addParam("fields[SOURCE_ID]", source_id);
		client.addParam("fields[SOURCE_DESCRIPTION]", "Business Card Reader");
		           
		client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
	
		params = "";
		// The joined string is only used for logging; the request is built from the client's own
		// params.
		for (NameValuePair p : client.getParams()) {
			String pn = p.getName() + "=" + URLEncoder.encode(p.getValue(),"UTF-8");
			if(params.length()>1)
				params += "&" + pn; 
			else
				params += pn;
		}
		Log.d("CardData", "sendToBitrix24 ;params: " + params, 5);
                
		try  {
			client.execute(2);
		} catch (Exception e) {
			Log.e("CardData", "sendToBitrix24; E: " + e.getMessage());
			ErrorLog.set(0, e.getMessage(), "", false, ErrorLog.TypeTask.SAVE);
                
			return false;
		}					
		
		String response = client.getResponse();						
		Log.d("CardData", "sendToBitrix24; response = " + response, 5);
		
		int id = -1;                
		if(client.getResponseCode() == 200) {
			try {
				JSONObject jsondata = new JSONObject(response);
				id = jsondata.getInt("result");

				// after add contact or lead add attach
				String attachFiles = getField("Attach", 0);
				if (!TextUtils.isEmpty(attachFiles)) {
					// Attachments are uploaded only after the record exists, because the follow-up
					// update needs its id. An attachment failure does not change the method's
					// result.
					int folderId = bitrixGetFolderIdForAttachFile(webhookPassw);
					if (folderId == -1) {
						showToastAttachError(context);
						if (Crm.getBoolPrefsByKey(context, "btrnsdpaf")) {
							// set default
							Crm.savePrefsByKey(context, "btrnoaer", false);
						}							
					} else {
						ja = new JSONArray(attachFiles);
						
						boolean attachSucc = false;
						if (ja.length() > 0) {
							for (i = 0; i < ja.length(); i++) {
								JSONObject joEl = ja.getJSONObject(i); 
	
								if (joEl == null) {
									Log.e("CardData", "sendToBitrix24; attach file null json: item " + i);
								} else {									
									String attachFile = joEl.optString("filePath");
			
									String retFileName = bitrixAttachFile(context, webhookPassw, attachFile, folderId);						
									
									if (TextUtils.isEmpty(retFileName)) {
										Log.e("CardData", "sendToBitrix24; attach file Error item " + i);
										// bad file: show error popup
										joEl.put("crm_path", "");								
										showToastAttachError(context);
									} else {
										attachSucc = true;
										joEl.put("crm_path", retFileName);
									}
								}
							}
						}
						
						if (attachSucc) {
							// update record in CRM
							extUrl = (bLeadCrm)? "/crm.lead.update/" : "/crm.contact.update/";		
							// get descr about Attach to put in comments
							partDescrAboutAttach = getPartDescrAboutAttach(ja);
							
							baseUrl = Crm.bitrixGetUrlWithWebhook(webhookPassw, false) + extUrl;
							
							client = new RestClient(baseUrl);
							client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
							client.addParam("id", "" + id);						
							client.addParam("fields[COMMENTS]", baseDescription + partDescrAboutAttach);
							try {
								client.execute(1);
			                	response = client.getResponse();
			                	Log.d("CardData", String.format("sendToBitrix24; upd note code - %d response - %s ", client.getResponseCode(), response), 5);
							} catch (Exception e) {
								Log.e("CardData", "sendToBitrix24; E745: " + e.getMessage());
							}
						}			                	
					}
				}
				
				// Success means the server returned a positive record id; attachment errors are
				// reported only by toast.
				return (id > 0);
			} catch (Exception e) {
				Log.e("CardData", "sendToBitrix24; E1: " + e.getMessage());
			} 
		}
              
		//------------------
		// error message here
		//------------------
		errmsg = "";
		switch (client.getResponseCode()) {
		case 401:
				errmsg = context.getString(R.string.bitrix_webhook_error);
				break;
		case 403:
				// A 403 shows the not-found message with the webhook value appended.
				errmsg = context.getString(R.string.http_error_404) + webhookPassw;
				break;
		}
		
		if (!TextUtils.isEmpty(errmsg)) {
			ErrorLog.set(client.getResponseCode(), errmsg, "", true, ErrorLog.TypeTask.SAVE);
		} else {
			// another errors
			ErrorLog.set(client.getResponseCode(), response.trim(), "", false, ErrorLog.TypeTask.SAVE);
		}					
		bRet = false;					
        
        return bRet;		
	}
	
	//----------------------------------------------------------------------------
	private void showToastAttachError(Context context) {
		String msg = "";
		if (CrmData.isMultiMode()) {
			// In multi mode, the toast names the CRM type in parentheses so the user can tell
			// which target failed.
			msg = String.format("(%s)", Crm.getTypeOfCrm(context));
		}
		msg = String.format(context.getString(R.string.toastErrorAttachFile), msg);
		Utils.showToastOnUiThread(context, msg);
	}	
	
}
