package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardData {
	
	// Read table fields prepared for save on CRM &
	// get it field names
	private static final String[] bcrFieldsForSalesForceCrm = {
		"MiddleName",
		"FirstName",
		"LastName",
		"Company",
		"Work",
		"Mobile",
		"Fax",
		"JobDepartment",
		"JobPosition",
		"Web",
		"Email",
		"StreetAddress",
		"City",
		"Region",
		"ZipCode",
		"Country",
		"DescrWithoutUrls",
		"LeadStatus",
		"Latitude",
		"Longitude"
	};
	
	// fields from CRM - field names for SalesForce
	private static final String[] crmFieldsForSalesForceCrm = {
		"MiddleName",
		"FirstName",
		"LastName",
		"Company",
		"Phone",
		"MobilePhone",
		"Fax",
		"Department",
		"Title",
		"Website",
		"Email",
		"Street",
		"City",
		"State",
		"PostalCode",
		"Country",
		"Description",
		"Status",
		"Latitude",
		"Longitude"
	};
				
	/**
	 * Field names the CRM rejected as INVALID_FIELD. The list persists on this instance across the
	 * recursive re-sends below and is only ever grown by addFieldToExcludeArrSalesForce.
	 */
	private String[] arrExcludeSalesForceFld = null;
	
    /**
     * Save card info on CRM type SalesForce
     * 
     * @param context
     * @param login - CRM login
     * @param password - CRM password
     * @param crmSecureKey - CRM security key
     * @return - true - success
     */
	private boolean sendToSalesForceCrm(Context context, String login, String password, String crmSecureKey) throws Exception {
		
		boolean res = false;
		// The two field tables are matched by index: entry i of the app-side names corresponds to
		// entry i of the CRM names. If their lengths differ, the mapping cannot be trusted, so
		// nothing is sent.
		if (bcrFieldsForSalesForceCrm.length != crmFieldsForSalesForceCrm.length) {
			Log.e("CardData", "sendToSalesForceCrm; bcrFieldsForSalesForceCrm.length != crmFieldsForSalesForceCrm.length");
			return res;
		}
			
		try {
			String tocken = "";
			if (Utils.isSalesForceNewAuthorize(context))
				tocken = Crm.getCrmKey(context);
			else
				tocken = Crm.salesForceCrmGetToken(context, login, password, crmSecureKey);
			
			String serviceUrl = Crm.getCrmUrl(context);	
			
			if (TextUtils.isEmpty(tocken))
			{
				return res;
			}
		
			Log.d("CardData", "sendToSalesForceCrm; token received", 5); 
					
			final boolean IS_LEAD_SAVE = Crm.isLeadNeedSave(context);
			String saveObjectTo = "lead";
			if (!IS_LEAD_SAVE) saveObjectTo = "contact";
			
			// Errors are cleared before the data is built so that ErrorLog reflects this attempt
			// only.
			ErrorLog.Clear();
			JSONObject	jsonData = getSalesForceDataJson(context, IS_LEAD_SAVE, tocken);		
			
			if (jsonData == null) return res;
				
			// If the authorization flow is being launched, the save is abandoned before anything
			// is sent.
			if (Utils.isLaunchAuthorize(context)) return false;
			
			// update token - for prevent work with obsolete
			if (!IS_LEAD_SAVE) {
				if (Utils.isSalesForceNewAuthorize(context))
					tocken = Crm.getCrmKey(context);
				else
					tocken = Crm.salesForceCrmGetToken(context, login, password, crmSecureKey);
							
				if (TextUtils.isEmpty(tocken))
				{
					return res;
				}
			}
			
			// get description for add attach info
			String descr = jsonData.optString("Description");
			
			String saveUrl = Crm.getSalesForceCrmApiSaveUrl(serviceUrl, String.format("%ssobjects/%s/", "services/data/v20.0/", saveObjectTo));			 										
			Log.d("CardData", "sendToSalesForceCrm; url = " + saveUrl + "; jsonData = "+jsonData.toString(), 5);
						
            ErrorLog.Clear();                     
            String	dataRes[] = salesforceRequest(context, tocken, saveUrl , 3, jsonData.toString(), true);
			if (dataRes == null) return res;
			
        	// An unparseable code becomes 0, which is handled like any other failure.
        	int responseCode = Utils.strToInt(dataRes[0], 0);
            String result = dataRes[1];
            
            if (responseCode == 201)
            {
            	if (result == null) return res;
                JSONObject jsondata = new JSONObject(result);
                // getBoolean throws if "success" is missing. That exception is caught by the outer
                // handler, which returns false.
                if (jsondata.getBoolean("success"))
                {
                	if (arrExcludeSalesForceFld != null) {
                		Log.d("CardData", "sendToSalesForceCrm; with exclude fields ", 5);
                	}
                	res = true;
                	String contId = jsondata.optString("id");
                	if (contId == null) return false;
                	// The reminder and campaign steps are done after the object exists, because
                	// both need its id. Their failures are only logged and do not change the
                	// result.
                	if (Utils.isRemainder(context))
                		remindSalesForceCreate(context, tocken, contId);
                	if (Utils.isCampaign(context))
                		addContactToCampaign(context, tocken, contId, IS_LEAD_SAVE);                		                		
                	// Attach holds a JSON array of {filePath, cardNote} items. Each item gets a
                	// crm_path filled in below.
                	String attach = getField("Attach",0);
                	if (!TextUtils.isEmpty(attach)) {
                		try {
                			JSONArray ja = new JSONArray(attach);
                			boolean attachSucc = false;
                			if (ja.length() > 0) {
	                			for (int i = 0; i < ja.length(); i++) {
	                				JSONObject jo = ja.getJSONObject(i);
	                		    	if (jo == null) {
	                		    		Log.e("CardData", "sendToSalesForceCrm; attach file null json: item "+ i);
	                			    	continue;
	                		    	}
	                		    	String sourceFileName = jo.optString("filePath");
	                		    	// The item index keeps names unique within one card. The
	                		    	// extension of the source file is appended later when the
	                		    	// attachment name is set.
	                		    	String destFileName = String.format("%s_%d.", jo.optString("cardNote"), i);
	                		    	String savedPath = salesForceAttachFiles(context, tocken, sourceFileName, destFileName, contId, IS_LEAD_SAVE);
	                		    	if (TextUtils.isEmpty(savedPath)) {
	                		    		Log.e("CardData", "sendToSalesForceCrm; attach file Error item "+ i);	                		    		
	                		    		// The empty crm_path is what makes getPartDescrAboutAttach
	                		    		// skip this item.
	                		    		jo.put("crm_path", "");
	                		    		showToastAttachError(context);
	                		    		continue;
	                		    	}
	                		    	attachSucc = true;
	                		    	jo.put("crm_path", savedPath);
	                			}
                			}
                			// The description is rewritten only when at least one attachment was
                			// stored.
                			if (attachSucc) {
                				String newPartDescr = getPartDescrAboutAttach(ja);
		                		if (!salesforceUpdateDescription(context, tocken, contId, newPartDescr, IS_LEAD_SAVE, descr)) {
		                			Log.e("CardData", "sendToSalesForceCrm attach descr update Er");                			
		                		}
                			}
                		}
                		catch (Exception ee) {
                			Log.e("CardData", "sendToSalesForceCrm; E56: "+ee.getMessage());
                		}
                	}                		
                }			                			
                else
                {
                    JSONObject jsonObject = jsondata.getJSONObject("error");                                    
                    String message = jsonObject.optString("message");
                    String errorCode = jsonObject.optString("code");
                    ErrorLog.set(responseCode, errorCode, message, false, ErrorLog.TypeTask.SAVE);                    
		            Log.e("CardData", "sendToSalesForceCrm; Error code: " + errorCode + "; message: " + message, 5);                    
                }
            }
            else{             	
            	// On an expired session with the newer authorization, one new token is requested.
            	// If none comes back, the save stops. Otherwise the whole save is repeated from
            	// the start, including rebuilding the JSON.
            	if (Utils.isSalesForceNewAuthorize(context) && (responseCode == 401) 
            			&& (result.contains("INVALID_SESSION_ID"))) {
            		// get key - if not success do not repeat send
            		tocken = Crm.salesForceCrmGetTokenNew(context, crmSecureKey);
            		if (TextUtils.isEmpty(tocken)) return false;
            		return sendToSalesForceCrm(context, login, password, crmSecureKey);
            	}
            	
            	try {
            		JSONArray ja = new JSONArray(result);
                	JSONObject jo = ja.getJSONObject(0);
                	if (jo == null) throw new Exception("Error read JObject!");
                	String errorCode = jo.optString("errorCode", ""); // "INVALID_FIELD"
                	if (TextUtils.isEmpty(errorCode)) throw new Exception("Error read errorCode");                	                    		
                	String message = jo.optString("message", ""); // "("No such column 'Eee63663' on entity 'Lead'. ..."
                	if (TextUtils.isEmpty(message)) throw new Exception("Error read message");	                	                		                	
                	// For an INVALID_FIELD error, the field name is pulled out of the quoted part
                	// of the message and the whole save is re-sent without that field. The
                	// recursion ends because addFieldToExcludeArrSalesForce returns false for a
                	// duplicate or once the list is full. In that case the error is logged and the
                	// save fails.
                	if ((responseCode == 400) && errorCode.equalsIgnoreCase("INVALID_FIELD")) {
            			// get field name
            			String field = Utils.hidePartStr(message, "(.*\\')(\\w+)\\'.*$", 1,"").trim();            			            			
            			if (!TextUtils.isEmpty(field)) {            				            				
            				if (!addFieldToExcludeArrSalesForce(field)) {
								ErrorLog.set(responseCode, errorCode, message, true, ErrorLog.TypeTask.SAVE);
								return false;
							}            				
							return sendToSalesForceCrm(context, login, password, crmSecureKey);
            			}
            		}
                	// Errors other than a recoverable INVALID_FIELD are turned into a readable
                	// code, message and flag for ErrorLog. The third value is the text "true" or
                	// "false".
                	String[] smErr = Utils.getSmartDescriptionError(context, "salesforcecrm", responseCode, errorCode, message);
                	ErrorLog.set(responseCode, smErr[0], smErr[1], smErr[2].equalsIgnoreCase("true"), ErrorLog.TypeTask.SAVE);
                	return false;
            			
            	} catch (Exception eee) {
            		ErrorLog.set(responseCode, "", eee.getMessage(), false, ErrorLog.TypeTask.SAVE);
	            	Log.e("CardData", String.format("sendToSalesForceCrm; Error code: %d; message: %s", responseCode, eee.getMessage()));
            	}
            	return res;
            }                        
        }
        catch (Exception e)
        {        
        	Log.e("CardData", String.format("sendToSalesForceCrm; E: %s", e.getMessage()));
            return res;
        }
		
        return res;        
    }
    
    /**
     * Build description part about attach
     * 
     * @param forAttach - array attach files
     * @return
     */
    private String getPartDescrAboutAttach(JSONArray forAttach) {
    	String newPartDescr = "";
    	try {
	    	String predGroup = "";
	    	for (int i = 0; i < forAttach.length(); i++) {
				JSONObject jo = forAttach.getJSONObject(i);				
				if (jo == null) continue;
				String path = jo.optString("crm_path");
				// Items whose upload failed have an empty crm_path and are left out of the text.
				if (TextUtils.isEmpty(path)) continue;
				// Attachments are grouped by cardNote, but only consecutive items are merged. For
				// example, items (A,u1),(A,u2),(B,u3) give "A: u1, u2;\rB: u3". A later A after B
				// starts a new "A:" entry.
				String group = jo.optString("cardNote");				
				if (group.equalsIgnoreCase(predGroup)) 
					// the same group
					newPartDescr = String.format("%s, %s", newPartDescr, path);
				else {
					// new group
					String delim = (TextUtils.isEmpty(newPartDescr)) ? "" : ";\r";
					newPartDescr = String.format("%s%s%s: %s", newPartDescr, delim, group, path);
					predGroup = group;
				}
			}
    	} catch (Exception e) {
    		Log.e("CardData", String.format("getPartDescrAboutAttach; E: %s", e.getMessage()));
    		// Any parse error drops the whole summary rather than returning part of it.
    		newPartDescr = "";
    	}
    	
		return newPartDescr;		
	}

    /**
     *  attach file - it save file to the CRM servis 
     *  create Attachment object and link it to the contact    
     * 
     * @param context    - Context
     * @param tocken      - Salesforce user access tocken
     * @param inFileName - input file
     * @param outFileName - result file name
     * @param contactId   - Salesforce obj id
     * @return - attachment url or "" on error
     */	
	private String salesForceAttachFiles(Context context,
										 String tocken,
										 String inFileName,
										 String outFileName,
										 String contactId,
										 boolean isLead) {
			
		final String URL_BASE_SALES_FORCE 	= "services/data/v20.0/"; 
		final String SF_BASE_SALES_FORCE 	= "sobjects/"; 
		
		final String ATTACH_GROUP 			= "Attachment";
		
		// Returns "" for a missing token or an empty file. An empty result is what the caller
		// takes as a failed attachment.
		if (TextUtils.isEmpty(tocken)) return "";
		
		String encodePhoto = Utils.fileToBase64(inFileName);
		if (TextUtils.isEmpty(encodePhoto)) return "";
		
		JSONObject jsonData = new JSONObject();		
		try {
			jsonData.put("ParentId", contactId);
			jsonData.put("Name", outFileName+Utils.getFileExt(inFileName));			
			jsonData.put("body", encodePhoto);
						
			String saveUrl = Crm.getSalesForceCrmApiSaveUrl(CrmData.getCrmUrl(context), 
					URL_BASE_SALES_FORCE+SF_BASE_SALES_FORCE+ATTACH_GROUP+"/");
			Log.d("CardData", "addFileToContactInSalesForceCrm; url = "+saveUrl, 5);
			
			String dataRes[] = salesforceRequest(context, tocken, saveUrl , 3, jsonData.toString(), true);
			if (dataRes == null) return "";
						 
			int responseCode = Utils.strToInt(dataRes[0], 0);
            String result = dataRes[1];
            
            if (responseCode == 201){
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.getBoolean("success")) {
                	String attachment_id = jsonObject.getString("id");                	
                	// The returned path is built from the CRM url and the new attachment id. It is
                	// this path that ends up in the description.
                	String attachmentUrl = Crm.getSalesForceCrmApiSaveUrl(CrmData.getCrmUrl(context), attachment_id);
                	Log.d("CardData", "addFileToContactInSalesForceCrm; attachment url = "+attachmentUrl, 2);
                	return attachmentUrl;
                	
                }
            }
		}
		catch (Exception e)
        {
	    	Log.e("CardData", String.format("addFileToContactInSalesForceCrm; E: %s", e.getMessage()));
        }
		
		return "";
	}
		
    /**
     * Update Description
     * @return true - updated
     */
    public boolean salesforceUpdateDescription(Context context,
    										   String tocken,
    									 	   String contactId,
    									 	   String addInfo,
    									 	   boolean isLead,
    									 	   String description) throws JSONException
    {
		if (TextUtils.isEmpty(tocken)) return false;

	    final String URL_BASE_SALES_FORCE 	= "services/data/v20.0/";
	    final String SF_BASE_SALES_FORCE 	= "sobjects/";
	    
	    String objGroup = "contact";
	    if (isLead) objGroup = "lead";
	    
	    String updateUrl = Crm.getSalesForceCrmApiSaveUrl(CrmData.getCrmUrl(context), 
				String.format("%s%s/", URL_BASE_SALES_FORCE+SF_BASE_SALES_FORCE, objGroup+"/"+contactId));
	    JSONObject jsonObject = new JSONObject();
	    // The new Description is the original text, a "\r", then the attachment summary.
	    jsonObject.put("Description",description+"\r"+addInfo);

	    
	    Log.d("CardData", "salesforceUpdateDescription; url = "+updateUrl, 5);	    
	    Log.d("CardData", "salesforceUpdateDescription; new path = "+addInfo, 5);
	    
		// PATCH is sent as POST with the _HttpMethod override param
	    RestClient client = new RestClient(updateUrl);
	    client.setEnableTLS_1_1(true);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("Authorization", "Bearer "+tocken);
        client.addParam("_HttpMethod", "PATCH");		
		client.setJSON(jsonObject);			
		try{	       
			client.execute(3);
		} catch (Exception e) {
			Log.e("CardData", "salesforceUpdateDescription; E: "+e.getMessage());
			return false;
		}
		
	    Log.d("CardData", "salesforceUpdateDescription; code - "+client.getResponseCode(), 5);
	    	    
	    // Only 204 (no content) counts as a successful update. Any other code, including other 2xx
	    // codes, returns false.
	    if (client.getResponseCode() == 204) {	        
    		return true;
    	}
    	else {
    		return false;
    	}
    }
	
	// ###  REMAINDER part ###
	
	/**
	 * Create remainder task SalesForce
	 * 
	 * @param context   - runner
	 * @param accessKey - key
	 * @param idContact - lead or contact obj id
	 */
	private void remindSalesForceCreate(Context context, String accessKey, String idContact) {
		try {			
			JSONObject js = new JSONObject();
			// requested elements		
		    js.put("Priority", "Normal");
		    js.put("Status", "Not started");
		    String descr = Crm.getPrefsByKey(context, "remind_descr");
		    if (!TextUtils.isEmpty(descr))
		    	js.put("Description", descr);
		    js.put("WhoId", idContact);
		    js.put("Subject", context.getString(R.string.remind_subj));
		    js.put("IsReminderSet", true);
			// set current date + delta
		    final Calendar c = Calendar.getInstance();
            int minuts = Crm.getIntPrefsByKey(context, "remind_task_value");                        
            if (minuts < 0) minuts = 0;
            // The 60L forces long arithmetic. For example, 30 minutes gives 30*60*1000 = 1,800,000
            // ms. Negative settings are treated as 0, so the reminder falls at the current time.
            long mSecondsRemind = minuts*60L*1000L; // - minute                     
            long t = c.getTimeInMillis()+mSecondsRemind; 
		    
		    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));		    
		    // Date format - yyyy-MM-ddTHH:mm:ss (UTC)
	        js.put("ReminderDateTime", sdf.format(new Date(t)).replaceAll("[\\s]", "T"));	        
	        // The trailing " HH:mm:ss" part is removed, leaving only the date.
	        js.put("ActivityDate", sdf.format(new Date(t)).replaceAll("(\\s\\S+)$", ""));
		    					
           String saveUrl = Crm.getSalesForceCrmApiSaveUrl(Crm.getCrmUrl(context), String.format("%ssobjects/%s/", "services/data/v20.0/", "task"));

           Log.d("CardData", "remindSalesForceCreate; url = " + saveUrl + "; jsonData = " + js.toString(), 5);
           
		   salesforceRequest(context, accessKey, saveUrl , 3, js.toString(), true);		   
		}
		catch (Exception e) {
			Log.e("CardData", String.format("remindSalesForceCreate; E %s", e.getMessage()));
		}		
	}
	
	// ### CAMPAIGN part ###
	
	
	/**
	 * add contact to Campaign
	 * 
	 * @param context   - runner
	 * @param accessKey - key
	 * @param idContact - lead or contact obj id
	 */
	private void addContactToCampaign(Context context, String accessKey, String idContact, boolean isLead) {
		// Does nothing when there is no token or no campaign id is stored.
		if (TextUtils.isEmpty(accessKey)) return;		
		
		String campaignId = Crm.getTmp2Value(context, "campaign_id");
		if (TextUtils.isEmpty(campaignId)) return;
		
		JSONObject jo = new JSONObject();		
		try {
			jo.put("CampaignId", campaignId);
			// The member is linked through LeadId or ContactId, depending on which kind of object
			// was just created.
			if (isLead) jo.put("LeadId", idContact);
			else
				jo.put("ContactId", idContact);
			jo.put("Status", "Sent");
			

			final String URL_BASE_SALES_FORCE 	= "services/data/v20.0/";
			final String SF_BASE_SALES_FORCE 	= "sobjects/"; 
						
			String saveUrl = Crm.getSalesForceCrmApiSaveUrl(CrmData.getCrmUrl(context), 
					String.format("%s%s/", URL_BASE_SALES_FORCE+SF_BASE_SALES_FORCE, "CampaignMember"));
			
			Log.d("CardData", "addContactToCampaign; url = "+saveUrl+"; jsonData = "+jo.toString(), 5);
			salesforceRequest(context, accessKey, saveUrl , 3, jo.toString(), true);
		}
		catch (Exception e)
        {
	    	Log.e("CardData", String.format("addContactToCampaign; E %s", e.getMessage()));
        }
	}
	
	/**
	 * Returns true only when the field was actually added. It returns false for an empty name, a
	 * name already present (case-insensitive), or a list already longer than 10. Because of that
	 * check, the list can reach at most 11 entries.
	 */
	private boolean addFieldToExcludeArrSalesForce(String field) {
		boolean res = false;
		if (TextUtils.isEmpty(field)) return res;
		// first time
		if (arrExcludeSalesForceFld == null) {
			arrExcludeSalesForceFld = new String[] {field};
			res = true;
		} else {
			// check on max
			if (arrExcludeSalesForceFld.length > 10) return res;
			// check on duplicate
			for (int i = 0; i < arrExcludeSalesForceFld.length; i++)
				if (field.equalsIgnoreCase(arrExcludeSalesForceFld[i])) return res;
			
			// The array is grown by one on each add, so it always has exactly as many slots as it
			// has names.
			int count = arrExcludeSalesForceFld.length;			
			// add item
			String aa[] = new String[count+1];
			System.arraycopy(arrExcludeSalesForceFld, 0, aa, 0, count);
			aa[count] = field;
			arrExcludeSalesForceFld = new String[count+1];
			System.arraycopy(aa, 0, arrExcludeSalesForceFld, 0, count+1);			
			res = true;
		}
		
		return res;
	}
			
	/**
	 * unified request to SFDC
	 * 
	 * @param context
	 * @param token
	 * @param url
	 * @param method
	 * @param json
	 * @param tryAgain
	 * @return String[] { [0] - http code/ [1] - response}
	 */
	private String[] salesforceRequest(Context context,
			 		   					String token,
			 		   					String url,
			 		   					int method,
			 		   					String json,
			 		   					boolean tryAgain) {
		String[] res = null;
		
		try {
			RestClient client = new RestClient(url);
			client.setEnableTLS_1_1(true);
	        client.addHeader("Content-Type", "application/json");
	        client.addHeader("Authorization", "Bearer "+token);
	        client.addHeader("accept-charset", "UTF-8");
    	    
    	    if (!TextUtils.isEmpty(json)) {
    	    	JSONObject jo = new JSONObject(json);
    	    	// A body carrying "isParam": true is not sent as JSON. Its params array is turned
    	    	// into key/value request parameters instead, and pairs with an empty key or value
    	    	// are dropped.
    	    	boolean isParams = jo.optBoolean("isParam", false); // flag of param list
    	    	if (isParams) {
    	    		JSONArray ja = jo.getJSONArray("params");
    	    		if (ja != null) {
    	    			for (int i = 0; i < ja.length(); i++) {
    	    				jo = ja.optJSONObject(i);
    	    				if (jo != null) {
    	    					String key = jo.optString("key");
    	    					String val = jo.optString("value");
    	    					if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(val))
    	    						client.addParam(key, val);
    	    				} 
    	    			}
    	    		}    	    		
    	    	} else client.setJSON(json);
    	    }
	        
	        try{	       
				client.execute(method);
			} catch (Exception e) {
				Log.e("CardData", "salesforceRequest; E: "+e.getMessage());
				return res;
			}
			
			int responseCode = client.getResponseCode();
            String result = client.getResponse();
			Log.d("CardData", "salesforceRequest; result "+ responseCode + ";  "+result, 5);
			
			// tryAgain is passed as false on the repeat call, so each request refreshes the token
			// at most once.
			if (Utils.isSalesForceNewAuthorize(context) && 
					(responseCode == 401) &&
					(result.contains("INVALID_SESSION_ID")) && tryAgain) 
			{
				// get key - if not success return current response
				token = Crm.salesForceCrmGetTokenNew(context, Crm.getCrmSecurityKey(context));
				if (!TextUtils.isEmpty(token))
					return salesforceRequest(context, token, url, method, json, false);				
        	}
    		
    		// The HTTP code is returned as text in slot 0. Callers parse it back with strToInt or
    		// compare it against strings such as "200" and "201".
    		res = new String[] {"" + responseCode, result};
    		
		} catch (Exception e) {
			Log.e("CardData", "salesforceRequest; E1: "+e.getMessage());
		}
		
		return res;
	}
	
	/**
	 * The backslash must stay first in this list. Otherwise the backslashes added while escaping
	 * the later characters would themselves be escaped again. For example, "a-b(c)" becomes
	 * "a\-b\(c\)".
	 */
	private String corectionStringForSearch(String string) {
		final char[] c = new char[] {'\\', '?', '&', '|', '!', '{', '}', '[', ']', '(', ')',
				'^', '~', '*', ':', '"', '\'', '+', '-'};
		if (!TextUtils.isEmpty(string)) {
			for (char b : c)
				string = corectionStrOnChar(string, b);
		}			
		
		return string;
	}
	
	/**
	 * Recurses on the rest of the string, so every occurrence of c is escaped, not just the first.
	 */
	private String corectionStrOnChar(String string,char c) {
		int idx = string.indexOf(c);
				
		if (idx >= 0) {
			string = String.format("%s\\%s%s", string.substring(0, idx), c, 
					corectionStrOnChar(string.substring(idx+1, string.length()), c));			
		}
		
		return string;
	}
	/**
	 * search Salesforce Account id by company
	 * 
	 * @param	context
	 * @param company - name
	 * @param accessKey
	 * @return  null -error/  "" - not found/  id- found
	 */
	private String searchSalesForceAccountId(Context context,
			 								 String company,
			 								 String accessKey) {
		try {			
			String s = corectionStringForSearch(company);
			// The escaped company name goes inside the braces of the search text, which is why
			// braces and the other special characters are escaped first.
			String param = "FIND {"+s+"} IN Name Fields RETURNING account(id,Name)";
			
			JSONArray ja = new JSONArray();
			JSONObject jo = new JSONObject();
			jo.put("value", param);
			jo.put("key", "q");
			ja.put(0, jo);
			
		    jo = new JSONObject();
		    jo.put("isParam", true);
		    jo.put("params", ja);
		   			    
		    String url = Crm.getSalesForceCrmApiSaveUrl(Crm.getCrmUrl(context), String.format("%ssearch/", "services/data/v20.0/"));
		    
            Log.d("CardData", "searchSalesForceAccountId; url " + url + ";  company - " + s);    
            
            String[] res = salesforceRequest(context, accessKey, url , 1, jo.toString(), true);
            if (res == null) return "";
            
            if ("200".equalsIgnoreCase(res[0])) {
            	JSONArray ja1 = new JSONArray(res[1]);
            	if (ja1.length() == 0) return "";
            	for (int i=0;i < ja1.length();i++) {
            		JSONObject jo2 = (JSONObject)ja1.get(i);
            		String company1 = jo2.getString("Name");
            		// The search can return partial matches. Only an exact, case-insensitive match
            		// of the name is taken as the account.
            		if (company.equalsIgnoreCase(company1)) return jo2.optString("Id");
            	}
            	return "";
            }		    
			
		}
		catch (Exception e) {
			Log.e("CardData", String.format("searchSalesForceAccountId; E %s", e.getMessage()));
		}
		
		// Null means the search failed, as opposed to "" (nothing matched). getSalesForceAccountId
		// relies on that difference to decide whether to create an account.
		return null;
	}
	
	/**
	 * create account - by company name (SalesForce)
	 * 
	 * @param company - name
	 * @return - null - not success / id 	 
	 */
	private String addSalesForceAccount(Context context,
			 							String company,
			 							String accessKey) {
		try {					
		    String url = Crm.getSalesForceCrmApiSaveUrl(Crm.getCrmUrl(context), String.format("%ssobjects/%s/", "services/data/v20.0/", "account"));
		    JSONObject json = new JSONObject().put("name", company);

            Log.d("CardData", "addSalesForceAccount; url = " + url + "; jsonData = " + json.toString(), 5);
                
            String[] res = salesforceRequest(context, accessKey, url , 3, json.toString(), true);
            // A request failure returns "". Other failures return null.
            if (res == null) return "";
            
            if ("201".equalsIgnoreCase(res[0])) {
            	JSONObject jo = new JSONObject(res[1]);
            	boolean succ = jo.optBoolean("success");
            	if (succ) return jo.getString("id");
            }            
			
		}
		catch (Exception e) {
			Log.e("CardData", String.format("addSalesForceAccount; E %s", e.getMessage()));
		}
		
		return null;
	}
	
	/**
	 * get account - by company name (SalesForce)
	 * 
	 * @param company - name
	 * @return - null - not success / id 	 
	 */
	private String getSalesForceAccountId(Context context,
			 							  String company,
			 							  String accessKey) {
		String accId = "";
		// A blank company returns "" without any request. A null company would throw here.
		if (TextUtils.isEmpty(company.trim())) return accId;
		
		// found name
		accId = searchSalesForceAccountId(context, company, accessKey);
		// On a search error no account is created, so a failed search cannot lead to a duplicate
		// account.
		if (accId == null) return null;
		
		if (!TextUtils.isEmpty(accId)) {
			Log.d("CardData", String.format("getSalesForceAccountId found Id - %s", accId));
			return accId;	
		}
		
		// if not - create
		accId = addSalesForceAccount(context, company, accessKey);
		
		return accId;
	}
	
}
