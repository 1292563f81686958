package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardData {

	private static final String[] bcrFieldsForStandartCrm = {"MiddleName", "FirstName", "LastName", "Work", "Mobile", "Fax", "JobDepartment", "JobPosition", "Company", "Web", "Email", "StreetAddress", "City", "Region", "ZipCode", "Country", "skype", "twitter", "facebook", "linkedin", "Description"};
	
	
	private boolean sendToZurmoCrm(Context context)  throws Exception
	{	
		boolean res = false;
		String[] crmFieldsForZurmoCrm;	
		try	
		{			
			boolean bLead = Crm.isLeadNeedSave(context); 
			String tByCategory = "contacts";
			if (bLead)
				tByCategory = "leads";	
			else
				tByCategory = "contacts";	
			String params = "data[state][id]=1";
			// the security key holds the session id and the token, separated by a space
			String sessinonId = Crm.getCrmSecurityKey(context);
			if (TextUtils.isEmpty(sessinonId))
				return res;
			String[] sessionParts = sessinonId.split(" ");
			if (sessionParts.length < 2)
				return res;
			String url = String.format("%s/%s/%s/contact/api/create",  Utils.trimEndingW(Crm.getCrmUrl(context)), "index.php" , tByCategory);
			Log.d("CardData", "sendToZurmoCrm; Url: " + url, 5);
		    crmFieldsForZurmoCrm = new String[] { "nameC", "firstName", "lastName", "officePhone", "mobilePhone", "officeFax", "department", "jobTitle", "companyName", "website", "email", "adr street1",
		    			    			    "adr city", "adr state", "adr postalCode", "adr country", "im SKYPE", "twitterId", "facebookId", "im linkedin",  "description"};
		    //other im skype, icq упакованные в description 
		    String nameMiddle = "";
			String variousIM = "";
		    JSONObject jsAdd = new JSONObject();
		    JSONArray jPrimEmail = new JSONArray();
		    JSONArray jSecondEmail = new JSONArray();
		    JSONArray jPrimPhone = new JSONArray();	
		    JSONArray jSecondPhone = new JSONArray();
		    for (int i = 0; i < bcrFieldsForStandartCrm.length; i++) {
				String val = (getField(bcrFieldsForStandartCrm[i], 0)).trim();		 	
			   	   if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("MiddleName"))
				   {
					   if (!TextUtils.isEmpty(val))
						   nameMiddle = val;
					   continue;
				   }
				   
				
				   if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("FirstName"))
					   val = String.format("%s %s", val, nameMiddle).trim();

				   if (TextUtils.isEmpty(val))
				    	continue;

				   if (crmFieldsForZurmoCrm[i].contains(" "))
				   {
					   String[] astr = crmFieldsForZurmoCrm[i].split(" ");	
					   switch (astr[0])
					   {
					   		case "adr":
					   		{		
					   			params = String.format("%s&data[primaryAddress][%s]=%s", params, astr[1], val);
					   		
					   			break;
					   		}
					   		case "im":
					   			
					   			variousIM += String.format("%s:%s;\n", astr[1], val);
					   			
					   			break;
					   	} 			   		   		
				   }
				   else
				   {
				   		if (crmFieldsForZurmoCrm[i].equalsIgnoreCase("email"))
				   		{
				   			if (!Utils.isEmailValid(val))
				   			{
				   				if (val.contains(" "))
				   				{
				   					String[] s = val.split(" ");
				   					boolean bfirst = false;
				   				   	for (String em : s) 
				   				   	{		
				   				   		if (Utils.isEmailValid(em))
				   				   		{
				   				   			if (bfirst)
				   				   			{	
				   				   				params = String.format("%s&data[secondaryEmail][emailAddress]=%s", params, em);
				   				   				break;
				   				   			}  
				   				   			else
				   				   				params = String.format("%s&data[primaryEmail][emailAddress]=%s", params, em);	
				   				   			bfirst  = true;
				   				   		}   
				   				   	}
				   				   	
				   				} else
				   				{ 
				   					ErrorLog.set(0, context.getString(R.string.invalid_email_address), "", true, ErrorLog.TypeTask.SAVE);
				   					return false;
				   				}
				   			}
				   			else
				   			{
				   				params = String.format("%s&data[primaryEmail][emailAddress]=%s", params, val);	
				   			}
				   		}
				   		else
				   		{	
				   			
				   			if (crmFieldsForZurmoCrm[i].equalsIgnoreCase("description"))
				   			{
				   				if (!TextUtils.isEmpty(variousIM))
				   					val += ("\n" + variousIM);
				   			}
				   			
				   			params = String.format("%s&data[%s]=%s", params, crmFieldsForZurmoCrm[i], val);
				   		}	
				   }	  
			}
			
		   params = String.format("%s&data[source][value]=%s", params, "Example BCR");
					
		   Log.d("CardData", "sendToZurmoCrm; params " + params, 5); 			    
		    
		   String[] stres = requestToZurmoCrm(context, url, 2, params, true);
		   if (stres == null)
		   {
			   if(!ErrorLog.isError())
				   ErrorLog.set(0, context.getString(R.string.er_connect), "", false, ErrorLog.TypeTask.SAVE);
			   return false;
		   }
		   int resCode = Utils.strToInt(stres[0], 0);
		   JSONObject jo = new JSONObject(stres[1]);
		   String ems = jo.getString("status");
		   if (ems.equalsIgnoreCase("SUCCESS"))
		   {
			   return true;
		   } 
		   else
		   {
			   String str = jo.optString("errors");
			   if (!TextUtils.isEmpty(str))
			   {
				   ErrorLog.set(0, str, "", true, ErrorLog.TypeTask.SAVE);
				   return false;
			   } 
			   else
				   return false;
		   }
		   
		} catch(Exception ex){
			Log.e("CardData", "sendToZurmoCrm; E1:" + ex.getMessage());
		}		
		return res;
	}
	
	private String[] requestToZurmoCrm(Context context, String url, int typeRequestVal, String params, boolean bRepeatLogin)
	{
		try 
		{	    
    		String sessinonId = Crm.getCrmSecurityKey(context);
    		if (TextUtils.isEmpty(sessinonId))
    		{
    			String sid = Crm.zurmoCrmLogin(context, Crm.getCrmUrl(context), Crm.getCrmUserName(context), Crm.getCrmPassword(context)); 
    			if (TextUtils.isEmpty(sid))
    			{
    				Log.e("CardData", "requestToZurmoCrm; E1 sessionId is empty!");
    				return null;
    			}
    			sessinonId = Crm.getCrmSecurityKey(context);		
    		}    		
			String[] s = sessinonId.split(" ");
			if (s.length < 2)
			{				
				Log.e("CardData", "requestToZurmoCrm; E1 res.length < 2!");
				return null;
			}
			String token = s[1];
			String sessio = s[0];  	
    		Log.d("CardData", "requestToZurmoCrm; url = " + url + ";\nparams = " + params, 5); 
            RestClient client = new RestClient(url); 
            client.addHeader("Accept", "application/json");  
            client.addHeader("ZURMO_API_REQUEST_TYPE", "REST");             
            client.addHeader("ZURMO_SESSION_ID", sessio);
            client.addHeader("ZURMO_TOKEN", token);  
            client.addHeader("Content-Type", "application/x-www-form-urlencoded");
            if (typeRequestVal == 3)  
        	{
        		client.setJSON(new JSONObject(params));
        		Log.d("CardData", "requestToZurmoCrm; json: " + (new JSONObject(params)));
        		
        	}
        	else
        	{  
        		if (params.contains("&")) 
        		{
        			String[] sm = params.split("&");
        			for (String sParam : sm) 
        				client.addParam(sParam.split("=")[0], sParam.split("=")[1]);
        			
        		} else
        			client.addParam(params.split("=")[0], params.split("=")[1]);
        	}
            client.setUsedSelfSignedCertificat(true);            
            try {
            	client.execute(typeRequestVal); 
            }
            catch (Exception e) 
            { Log.e("CardData", "requestToZurmoCrm; E2: " + e.getMessage());  return null;}	                    
            String response = client.getResponse(); 
           	int code = client.getResponseCode();
           	Log.d("CardData", "requestToZurmoCrm;  code: " + code + ";  response = " + response); 
           	
           	JSONObject psJo = new JSONObject(response);
           	String psStr = psJo.getString("status");
           	if (TextUtils.isEmpty(psStr))
           		return null;	
           	
           	if (psStr.equalsIgnoreCase("FAILURE"))
           	{
           		String message = psJo.getString("message");	
           		if (message.equalsIgnoreCase("Sign in required."))
           		{		
           			if (bRepeatLogin)
               		{		
           				String sid = Crm.zurmoCrmLogin(context, Crm.getCrmUrl(context), Crm.getCrmUserName(context), Crm.getCrmPassword(context)); 
           				if (!TextUtils.isEmpty(sid))
                			return requestToZurmoCrm(context, url, typeRequestVal, params, false);
           			}   
           		}
           	}	
           	return new String[]{"" + code, response};		
		} catch (Exception e) 
		{  
			Log.e("CardData", "requestToZurmoCrm; E3: " + e.getMessage());}	
		return null;   		
    }
	
	private boolean sendToAmoCrm(Context context, String sMail, String apiKey, String sDomain)  throws Exception
	{	
		boolean res = false;
		String[] crmFieldsForAmoCrm;
		try	
		{			
			String cookies =  Crm.amoCrmLogin(context, sMail, apiKey, sDomain);	  
			if (TextUtils.isEmpty(cookies))
				return res;
			
			String fieldId = "";
			int crFld = Crm.getIntPrefsByKey(context, "cr_custom_fld");
			if (crFld == 1)
			{
				fieldId = getAmoCustomField(context, cookies);				
			}	
			boolean bLead = Crm.isLeadNeedSave(context);   
			
			String tByCategory = "contacts";
				
			String url = Utils.trimEndingW(sDomain) + String.format("/private/api/v2/json/%s/set", tByCategory);
					 
			Log.d("CardData", "amoCrmLogin; Url: " + url, 5);
		    crmFieldsForAmoCrm = new String[] { "nameC", "firstName",  "name", "Phone WORK", "Phone MOB", "Phone FAX", "department", "custom POSITION", "company_name", "Web", "email",				         
		    			    			    "adr line", "adr city", "adr state", "adr postalCode", "adr country", "im SKYPE", "im OTHER", 
		    			    			    "im OTHER", "im OTHER", "descr"}; 
		    String nameMiddle = "";
		    JSONObject jsAdd = new JSONObject();
		    JSONArray addingsFields = new JSONArray();
		    //для многих значений 
		    JSONArray jaPhones = new JSONArray();
		    JSONArray jaEmails = new JSONArray();
		    JSONArray jaSocial = new JSONArray();
		    
		    String position = "";
		    String web = "";
		    String adress = "";
		    boolean bSocial = false;
		    boolean bEmail = false;
		    boolean bPhone = false;

		    for (int i = 0; i < bcrFieldsForStandartCrm.length; i++) {
			   String val = (getField(bcrFieldsForStandartCrm[i], 0)).trim();			   
			   if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("MiddleName"))
			   {
				   if (!TextUtils.isEmpty(val))
					   nameMiddle = val;
				   continue;
			   }
			   
			   if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("FirstName"))
			   {
				   nameMiddle = String.format("%s %s", val, nameMiddle).trim();
				   continue;
			   }
			   
			   if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("LastName"))
			   {
				   
				   val = String.format("%s %s", val, nameMiddle).trim();	
				   if (TextUtils.isEmpty(val.trim()))
				   {
					   ErrorLog.set(0, String.format(context.getString(R.string.field_empty), context.getString(R.string.LastName)), "", true, ErrorLog.TypeTask.SAVE);
					   return false;
				   }
				   jsAdd.put("name", val); 
				   continue;
			   } 
			   
			   if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("company"))
			   {
				   if (!TextUtils.isEmpty(val))
				   {
					   jsAdd.put(crmFieldsForAmoCrm[i], val);				   
				   }
				   continue;
			   } 
			   
			   if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobDepartment"))
			   {   
				   if (!TextUtils.isEmpty(val))
				   {
					   position = val;
				   }
				   continue;
			   } 
			   
			   if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobPosition"))
			   {   
				   position = String.format("%s %s", val, position).trim();
				   continue;
			   } 
			   
			   		
			
			   if (TextUtils.isEmpty(val))
				    	continue;
			   
			   
			   if (crmFieldsForAmoCrm[i].equalsIgnoreCase("web"))
			   {
					web = val;
			   }
			   else	if (crmFieldsForAmoCrm[i].contains("Phone"))
			   {
				   bPhone = true;
				   
				   jaPhones.put(getAmoCrmFieldItem(val, crmFieldsForAmoCrm[i].split(" ")[1]));
			   }	
			   
			   else if (crmFieldsForAmoCrm[i].contains("adr"))
			   {
				   if (TextUtils.isEmpty(adress))
					   adress = val;
				   else
					   adress = adress + ", " + val;
			   }	
			   else if (crmFieldsForAmoCrm[i].contains("im"))
			   {		
				   bSocial = true;
				   jaSocial.put(getAmoCrmFieldItem(val, crmFieldsForAmoCrm[i].split(" ")[1] ));
			   }	
			   else if (crmFieldsForAmoCrm[i].equalsIgnoreCase("email"))
			   {		
				   if (!Utils.isEmailValid(val))
				   {
					   if (val.contains(" "))
					   {
						   String[] s = val.split(" ");
						   boolean bfirst = false;
						   for (String em : s) 
						   {		
							  if (Utils.isEmailValid(em))
							 	{
							 		bEmail = true;
							 		if (bfirst)
							 		{	
							 			jaEmails.put(getAmoCrmFieldItem(em, "OTHER"));
							 			break;
							 		}  
							 		else
							 			jaEmails.put(getAmoCrmFieldItem(em, "WORK"));	
							 		bfirst  = true;
							 	}   
						   }
						   
					   }
					   // no valid address found: send the value without spaces
					   if (!bEmail)
					   {
						   String Semail = val.replace(" ", "");
						   jaEmails.put(getAmoCrmFieldItem(Semail, "WORK"));
					   }
						   
				   }
				   else
					   jaEmails.put(getAmoCrmFieldItem(val, "WORK"));
				   bEmail = true;
			   }	
			   
		    }
		    JSONObject jsFinal;
		    
		    if (!TextUtils.isEmpty(position))
		    {
		    	
		    	jsFinal = new JSONObject();
		    	jsFinal.put("name", "Position");
		    	jsFinal.put("code", "POSITION");
		    	jsFinal.put("values", new JSONArray().put(new JSONObject().put("value", position)));
		    	addingsFields.put(jsFinal);
		    }
		    
		    if (bEmail)
		    {
		    	jsFinal = new JSONObject();
		    	jsFinal.put("name", "Email");
		    	jsFinal.put("code", "EMAIL");
		    	jsFinal.put("values", jaEmails);
		    	addingsFields.put(jsFinal);
		    }
		    	
		    if (bPhone)
		    {
		    	jsFinal = new JSONObject();
		    	jsFinal.put("name", "Phone");
		    	jsFinal.put("code", "PHONE");
		    	jsFinal.put("values", jaPhones);
		    	addingsFields.put(jsFinal);
		    }

		    if (bSocial)
		    {
		    	jsFinal = new JSONObject();
		    	jsFinal.put("name", "IM");
		    	jsFinal.put("code", "IM");
		    	jsFinal.put("values", jaSocial);
		    	addingsFields.put(jsFinal);
		    }
		    
		    if (!TextUtils.isEmpty(fieldId))
		    {
		    	String str = bcrFieldsForStandartCrm[bcrFieldsForStandartCrm.length - 1];
		    	String bcrNotes = (getField(str, 0)).trim();  
		    	if (!TextUtils.isEmpty(web))
		    		bcrNotes = String.format("web: %s\r\n%s", web, bcrNotes);
		    	if (!TextUtils.isEmpty(adress))
		    		bcrNotes = String.format("%s: %s\r\n%s", context.getString(R.string.Address), adress, bcrNotes	);
		    	jsFinal = new JSONObject();
		    	jsFinal.put("id", fieldId);
		    	jsFinal.put("name", "BCR Note");
		    	jsFinal.put("values", new JSONArray().put(new JSONObject().put("value", bcrNotes)));
		    	addingsFields.put(jsFinal);
		    }
		    
		    jsAdd.put("custom_fields", addingsFields);
		    

		    JSONArray jAdd = new JSONArray();
		    jAdd.put(jsAdd);
		    
		    JSONObject j;
		    j = new JSONObject().put("request",  new JSONObject().put("contacts", new JSONObject().put("add", jAdd)));
		    	
		    
		    Log.d("CardData", "sendToAmoCrm; json " + j.toString(), 5); 			    
		    
		   String[] stres = requestToAmoCrm(context, url, 3, j.toString(), true);
		   if (stres == null)
		   {
			   if(!ErrorLog.isError())
				   ErrorLog.set(0, context.getString(R.string.er_connect), "", false, ErrorLog.TypeTask.SAVE);
			   return false;
		   }
		   int resCode = Utils.strToInt(stres[0], 0);
		   if (resCode == 200)
		   {
			   Log.d("CardData", "amoCrmSave; save - ok " + stres[1], 10);
			   return true;
		   } 
		   else
		   {
			   JSONObject jo = new JSONObject(stres[1]);			   
			   jo = jo.getJSONObject("response");
			   String str = jo.optString("error");
			   boolean bSmart = true;
			   if (TextUtils.isEmpty(str))
			   {
				   str = context.getString(R.string.er_connect);
				   bSmart = false;
			   }
			   ErrorLog.set(resCode, str, "", bSmart, ErrorLog.TypeTask.SAVE);
			   
		   }
		} catch(Exception ex){
			Log.e("CardData", "sendToAmoCrm; E1:" + ex.getMessage());
		}		
		return res;
	}	
	
	private String[] requestToAmoCrm(Context context, String url, int typeRequestVal, String params, boolean bRepeatLogic) throws UnsupportedEncodingException, JSONException 
	{
		try 
		{
	    	String session_id = CrmData.getCrmKey(context);
	    	
	    	if ((TextUtils.isEmpty(session_id)))
	    	{
	    		Log.d("CardData", "requestToAmoCrm; session_id is empty", 8);	
	    		session_id = Crm.amoCrmLogin(context, CrmData.getCrmUserName(context), CrmData.getCrmPassword(context), CrmData.getCrmUrl(context));
	    		Log.d("CardData", "requestToAmoCrm; session_id after query: " + (TextUtils.isEmpty(session_id) ? "" : "***"), 8);
				if (TextUtils.isEmpty(session_id))
				{
					Log.e("CardData", "requestToAmoCrm; session_id is empty!");
					return null;
				}	
	    	}	
	    	Log.d("CardData", "requestToAmoCrm; url = " + url + ";\nparams = " + params, 5);
	    	RestClient client = new RestClient(url);
	    	client.addCookies("session_id", session_id);
	        if (typeRequestVal == 3)  
	    	{
	    		client.addHeader("Content-Type", "application/json");
	    		client.setJSON(params);
	    	}	   
	        
	        client.setUsedSelfSignedCertificat(true);             
	        
	        try {
	        	client.execute(typeRequestVal); 
	        }
	        catch (Exception e) 
	        { Log.e("CardData", "requestToAmoCrm; E: " + e.getMessage());  return null;}
	       
	      
	        String response = client.getResponse();
	        int code = client.getResponseCode();      	        
	        if (code == 401)
	        {
	        	String session_id1 = Crm.amoCrmLogin(context, CrmData.getCrmUserName(context), CrmData.getCrmPassword(context), CrmData.getCrmUrl(context));
	    		if (TextUtils.isEmpty(session_id1))
				{
					Log.e("CardData", "requestToAmoCrm; session_id is empty!");
					return null;
				}	
	    		else
	    		{
	    			if (bRepeatLogic)
	    				return requestToAmoCrm(context, url, typeRequestVal, params, false);
	    		}
	        	
	        } 
	        Log.d("CardData", "requestToAmoCrm;  code: " + code + ";  response = " + response, 5);	        
	    	return new String[]{"" + code, response};	
    	
    	} catch (Exception ex){
		Log.e("CardData", "requestToAmoCrm; Ex: " + ex.getMessage());}				
		return null;
	} 
	
	private boolean sendToOroCrm(Context ctx, String name, String apikey, String url)   throws Exception
	{		
		boolean res = false;	
		try	
		{						
			JSONObject jo = null;		
			boolean isLeadSave = Crm.isLeadNeedSave(ctx); 
			String extURL = "contact";
			Log.d("CardData", "sendToOroCrm; send to crm ", 1);
			if (isLeadSave)
			{
				extURL = "lead";
				
			    jo = getLeadJsonForOroCrm();
			} else
				jo = getContactJsonForOroCrm();
			
	    	if (jo != null)
	    	{	
				int MAX_ATTEMPT = 3;	    		
				String[] res1 = null;
				try			
				{	
					// only an unauthorized reply is retried
					for (int i = 0; i < MAX_ATTEMPT; i++) 
					{
						Log.d("CardData", "sendToOroCrm; attempt log : " + (i + 1), 1);  
						Thread.sleep(500, 1);    
						res1 = Crm.requestToOroCrm(ctx, name, apikey, url, 3, extURL, "", jo);
						if (res1 == null)
							return false;	
						if (res1[0].equalsIgnoreCase("201"))
						{	
							Log.d("CardData", "sendToOroCrm; SUCC: " + res1[1], 1);  
							return true;							
						} 
						else if (res1[0].equalsIgnoreCase("401"))
						{
							 continue;						
						}	
						else if (res1[0].equalsIgnoreCase("404") || res1[0].equalsIgnoreCase("405") )
						{								
							String[] s = Utils.getSmartDescriptionError(ctx, "orocrm", Integer.parseInt(res1[0]), "", "");
							ErrorLog.set(Integer.parseInt(res1[0]), s[0], s[1], s[2].equalsIgnoreCase("true"), ErrorLog.TypeTask.SAVE);
						} 
						else if (res1[0].equalsIgnoreCase("400") && !TextUtils.isEmpty(res1[1]))
						{
							JSONObject jsonError = new JSONObject(res1[1]);
							JSONObject jResp = jsonError.optJSONObject("errors");
							if (jResp != null)
							{
								obtainErrorOraCrm(jResp.toString());
							}	
						}
						return false;
					} 
					String[] s = Utils.getSmartDescriptionError(ctx, "orocrm", Integer.parseInt(res1[0]), "", "");
					ErrorLog.set(Integer.parseInt(res1[0]), s[0], s[1], s[2].equalsIgnoreCase("true"), ErrorLog.TypeTask.SAVE);
					
				} catch (Exception e)
				{
					Log.e("CardData", "sendToOroCrm; E: " + e.getMessage()); 
					ErrorLog.set(0, "", e.getMessage(), false, ErrorLog.TypeTask.SAVE);
				}		
		    }   	
		} catch(Exception ex){
				Log.e("CardData", "sendToOroCrm; E1:" + ex.getMessage());				
			}		
		return res;		
	}	
	

	private boolean obtainErrorCloseioCrm(String body, int countDeep)
	{
		Log.d("CardData", "obtainErrorCloseioCrm; body: " + body + " deep: " + countDeep, 1);  
		if (!TextUtils.isEmpty(body))
		{
			try
			{		
				JSONObject jo = new JSONObject(body);
				if (jo != null)
				{	
					Log.d("CardData", "obtainErrorCloseioCrm; jo len : " + jo.length(), 1);  
					JSONObject element = null;
					int len = jo.length();
					Iterator<String> itr = jo.keys();
					while(itr.hasNext())
					{
						String keyV = itr.next();
						element = jo.optJSONObject(keyV);
						if (len == 1 && element == null)
						{
							String keyA = jo.optString(keyV);
							if (!TextUtils.isEmpty(keyA) && countDeep == 0)
							{	
								Log.d("CardData", "obtainErrorCloseioCrm; SUCC : " + keyA, 1);  
								ErrorLog.set(0, keyA, "", false, ErrorLog.TypeTask.SAVE);
								return true;
							}
						}	
						if (element != null)
						{
							if (keyV.equalsIgnoreCase("field-errors"))
								countDeep = -1;
							if (obtainErrorCloseioCrm(element.toString(), countDeep + 1))
								return true;
						}	
					}	
				} 
			} catch (Exception e) 
			{Log.e("CardData", "obtainErrorCloseioCrm; E: " + e.getMessage()); }  
		}
		return false;
	}
}
