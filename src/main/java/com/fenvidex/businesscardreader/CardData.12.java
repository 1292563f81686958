package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardData {

		/** 	WARNING 
		 *  order of the array fields must be saved when adding and removing array elements
		 *  it's about all arrays connected together by index in this file
		 */

		private static final String[] bcrFieldsForStandartCrm = new String[] {"MiddleName","FirstName","LastName", 
			"Work","Mobile","Fax", "JobDepartment","JobPosition", "Company","Web","Email",
			"StreetAddress","City", "Region","ZipCode","Country",
			"skype","twitter","facebook","linkedin",  "Description"};

		private boolean sendToActCrm (Context context, String password)throws Exception{

			// Index-aligned with bcrFieldsForStandartCrm: entry i is the target key for source
			// field i. A "soc " prefix folds the value into the social string, an "adr " prefix
			// routes the suffix into the address object, and anything else is a top-level request
			// key.
			String[] crmFieldsForActCrm = new String[] {"nameC","firstName","lastName", 
					"businessPhone","mobilePhone","customField1", "department","jobTitle", "company","website","emailAddress",
					"adr line1","adr city", "adr state","adr postalCode","adr country",
					"soc skype","soc twitter","soc facebook","linkedinUrl",  "customField3"};

			String midlName = "", jobDep = "", stSoc = "";
			boolean gotAddr = false, gotEmail = false;
			JSONObject jsAdr = new JSONObject(), jsReq = new JSONObject();

			for (int i=0;i<bcrFieldsForStandartCrm.length;i++) {
				String stField = getField(bcrFieldsForStandartCrm[i],0).trim();

				if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("MiddleName") && !TextUtils.isEmpty(stField)){
					midlName = stField;
					continue;
				}
				if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobDepartment") && !TextUtils.isEmpty(stField)){
					jobDep = stField;
					continue;
				}
				// JobDepartment sits just before JobPosition, so jobDep is already set here. For
				// example, "Manager" plus "Sales" gives "Manager Sales". Moving JobDepartment
				// after JobPosition would silently drop it.
				if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(jobDep)){
					stField = String.format("%s %s", stField, jobDep).trim();
				}
				// MiddleName is index 0, so midlName is known before FirstName. For example,
				// "John" plus "Paul" gives "John Paul". The MiddleName slot itself never reaches
				// the request because of the continue above.
				if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("FirstName") && !TextUtils.isEmpty(midlName)){
					stField = String.format("%s %s", stField, midlName).trim();
				}
				if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Fax") && !TextUtils.isEmpty(stField)){
					stField = String.format("Fax: %s", stField).trim();
				}
				// When the raw text is not a valid address, it is split on spaces. The first valid
				// token replaces the field and the second goes to altEmailAddress. If no token is
				// valid, spaces are stripped and the result is sent as is.
				if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("email") && !TextUtils.isEmpty(stField)){
					if (!Utils.isEmailValid(stField)){
						if(stField.contains(" ")){
							String[] arrField = stField.split(" ");
							boolean gotFirstEm = false;
							for (String em : arrField){
								if (Utils.isEmailValid(em)){
									gotEmail = true;
									if(gotFirstEm){
										jsReq.put("altEmailAddress", em);
										break;
									}
									stField = em;
									gotFirstEm=true;
								}
							}
						}
						if(!gotEmail) stField = stField.replace(" ", "");
					}
				}
				// Social entries build one string such as " skype:abc; twitter:@x;", which is
				// emitted at the Description slot. That only works because all social fields come
				// before Description in the array.
				if (crmFieldsForActCrm[i].contains("soc ") && !TextUtils.isEmpty(stField)){
					String[] arrField = crmFieldsForActCrm[i].split(" ");
					stSoc = String.format("%s %s:%s;", stSoc, arrField[1], stField);
				} else
					if (crmFieldsForActCrm[i].contains("adr ") && !TextUtils.isEmpty(stField)){
						gotAddr = true;
						jsAdr.put(crmFieldsForActCrm[i].split(" ")[1], stField);
					} else {
						if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Description") && !TextUtils.isEmpty(stSoc))
							jsReq.put("customField2", stSoc.trim());
						if (!TextUtils.isEmpty(stField))
							jsReq.put(crmFieldsForActCrm[i],stField);
					}
			}
			// The address object is attached only when at least one "adr " field had a value, so
			// no empty businessAddress is sent.
			if(gotAddr) jsReq.put("businessAddress", jsAdr);

			String extURL = "contacts";

			Log.d("CardData", "sendToActCrm; send to crm: "+jsReq.toString(), 1);

			try {
				String[] response = Crm.requestToActCrm(context, password, 3,
						extURL, "", jsReq);
				if (response==null) return false;

				// Only HTTP 201 counts as success. Any other code is logged through ErrorLog with
				// the raw response body.
				if (response[0].equalsIgnoreCase("201")) {
					Log.d("CardData", "sendToActCrm; SUCC", 1); 
					return true;
				}
				// parseInt throws if response[0] is not numeric. The catch below turns that into a
				// false return.
				ErrorLog.set(Integer.parseInt(response[0]), response[1], "", false, ErrorLog.TypeTask.SAVE);
				return false;
			} catch (Exception e) {
				Log.e("CardData", "sendToActCrm; response E: "+e.getMessage()); 
				return false;
			}
		}

		private boolean sendToActPremCrm (Context context, String userName, String Pass, String burl, String db)throws Exception{

			// Index-aligned with bcrFieldsForStandartCrm. Unlike the Act! variant, middle name and
			// department map to their own keys, so no merging is done here.
			String[] crmFieldsForActCrm = new String[] {"middleName","firstName","lastName", 
					"businessPhone","mobilePhone","faxPhone", "department","jobTitle", "company","website","emailAddress",
					"adr line1","adr city", "adr state","adr postalCode","adr country",
					"soc skype","soc twitter","soc facebook","soc linkedin",  "customFields"};

			String stSoc = "", stNote = "";
			boolean gotAddr = false, gotEmail = false;
			JSONObject jsAdr = new JSONObject(), jsReq = new JSONObject();

			for (int i=0;i<bcrFieldsForStandartCrm.length;i++) {
				String stField = getField(bcrFieldsForStandartCrm[i],0).trim();

				if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("email") && !TextUtils.isEmpty(stField)){
					if (!Utils.isEmailValid(stField)){
						if(stField.contains(" ")){
							String[] arrField = stField.split(" ");
							boolean gotFirstEm = false;
							for (String em : arrField){
								if (Utils.isEmailValid(em)){
									gotEmail = true;
									if(gotFirstEm){
										jsReq.put("altEmailAddress", em);
										break;
									}
									stField = em;
									gotFirstEm=true;
								}
							}
						}
						if(!gotEmail) stField = stField.replace(" ", "");
					}
				}
				if (crmFieldsForActCrm[i].contains("soc ") && !TextUtils.isEmpty(stField)){
					String[] arrField = crmFieldsForActCrm[i].split(" ");
					stSoc = String.format("%s %s:%s;", stSoc, arrField[1], stField);
				} else
					if (crmFieldsForActCrm[i].contains("adr ") && !TextUtils.isEmpty(stField)){
						gotAddr = true;
						jsAdr.put(crmFieldsForActCrm[i].split(" ")[1], stField);
					} else {
						// The Description value and the social string are joined into stNote.
						// stNote is sent as a separate argument, not inside jsReq. The
						// customFields key is never put into the request.
						if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Description"))
							stNote = stField+stSoc.trim();
						else
							if (!TextUtils.isEmpty(stField))
								jsReq.put(crmFieldsForActCrm[i],stField);
					}
			}
			if(gotAddr) jsReq.put("businessAddress", jsAdr);

			Log.d("CardData", "sendToActPremCrm; send to crm: json.toString()", 1);

			try {
				String[] response = Crm.requestToActPremCrm(context, userName, Pass,	burl, db, 3, "api/contacts",
						stNote, jsReq, false);
				if (response==null) return false;
				if (response[0].equalsIgnoreCase("201")) {
					Log.d("CardData", "sendToActPremCrm; SUCC", 1); 
					return true;
				}

				// An error is recorded only when a description was found for the code. Otherwise
				// the failure returns false without logging.
				String[] smErr = Utils.getSmartDescriptionError(context,"actpremcrm", Integer.parseInt(response[0]),"","");
				if (!TextUtils.isEmpty(smErr[0]) || !TextUtils.isEmpty(smErr[1])){
					ErrorLog.set(Integer.parseInt(response[0]), smErr[0], smErr[1], smErr[2].equalsIgnoreCase("true"), ErrorLog.TypeTask.SAVE);
				}

				return false;
			} catch (Exception e) {
				Log.e("CardData", "sendToActPremCrm; response E: "+e.getMessage()); 
				return false;
			}
		}

		private boolean sendToOnePageCrm (Context context, String userName, String password)throws Exception{
			boolean bRes = false;

			// Either LastName or Company must be non-empty, otherwise the request is refused
			// before any network call.
			String getMandat = getField("LastName",0).trim();
			if (TextUtils.isEmpty(getMandat))
				getMandat = getField("Company",0).trim();

			if(TextUtils.isEmpty(getMandat)){
				ErrorLog.set(0, context.getString(R.string.onepage_missing_mandatory_field_error), "", false, ErrorLog.TypeTask.SAVE);
				return bRes;
			}

			// Index-aligned with bcrFieldsForStandartCrm. Prefixes "ph ", "web " and "adr " route
			// into the phones, urls and address lists, with the suffix used as the type or key.
			// Skype maps to a phone entry, and the three other social fields are all typed
			// twitter.
			String[] crmFieldsForOnePageCrm = new String[] {"nameC","first_name","last_name", 
					"ph work","ph mobile","ph fax", "department","job_title", "company_name","web website","email",
					"adr address","adr city", "adr state","adr zip_code","adr country",
					"ph skype","web twitter","web twitter","web twitter",  "background"};

			String midlName = "", jobdep = "";
			boolean gotAddr = false, gotEmail = false,gotUrl = false, gotPh = false;
			JSONObject jsAdr = new JSONObject(), jsReq = new JSONObject();
			JSONArray jsPhArr = new JSONArray(), jsEmArr = new JSONArray(), jsUrl = new JSONArray();

			for (int i=0;i<bcrFieldsForStandartCrm.length;i++) {
				String stField = getField(bcrFieldsForStandartCrm[i],0).trim();

				if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("MiddleName") && !TextUtils.isEmpty(stField)){
					midlName = stField;
					continue;
				}
				if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobDepartment") && !TextUtils.isEmpty(stField)){
					jobdep = stField;
					continue;
				}
				if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(jobdep)){
					stField = String.format("%s %s", stField, jobdep).trim();
				}
				if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("FirstName") && !TextUtils.isEmpty(midlName)){
					stField = String.format("%s %s", stField, midlName).trim();
				}
				// Email is handled ahead of the prefix checks. The first valid address is typed
				// work and later ones are typed other. If none was valid, the space-stripped raw
				// text is added as the single work entry.
				if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("email") && !TextUtils.isEmpty(stField)){
					if (!Utils.isEmailValid(stField)){
						if(stField.contains(" ")){
							String[] arrField = stField.split(" ");
							for (String em : arrField){
								if (Utils.isEmailValid(em)){
									String stType = "other";
									if(!gotEmail) {gotEmail = true; stType = "work";}
									
									JSONObject jLink = new JSONObject();
									jLink.put("value", em);
									jLink.put("type", stType);
									jsEmArr.put(jLink);
								}
							}
						}
						if(!gotEmail)
							stField = stField.replace(" ", "");
					}
					if(!gotEmail){
						gotEmail = true; 
						JSONObject jLink = new JSONObject();
						jLink.put("value", stField);
						jLink.put("type", "work");
						jsEmArr.put(jLink);
					}
				} else
					if (crmFieldsForOnePageCrm[i].contains("web ") && !TextUtils.isEmpty(stField)){
						String[] arrField = crmFieldsForOnePageCrm[i].split(" ");
						gotUrl = true;
						JSONObject jLink = new JSONObject();
						jLink.put("type", arrField[1]);
						jLink.put("value", stField);
						jsUrl.put(jLink);
					} else
						if (crmFieldsForOnePageCrm[i].contains("ph ") && !TextUtils.isEmpty(stField)){
							String[] arrField = crmFieldsForOnePageCrm[i].split(" ");
							gotPh = true;
							JSONObject jLink = new JSONObject();
							jLink.put("type", arrField[1]);
							jLink.put("value", stField);
							jsPhArr.put(jLink);
						} else
							if (crmFieldsForOnePageCrm[i].contains("adr ") && !TextUtils.isEmpty(stField)){
								gotAddr = true;
								jsAdr.put(crmFieldsForOnePageCrm[i].split(" ")[1], stField);
							} else 
								if (!TextUtils.isEmpty(stField)){
									jsReq.put(crmFieldsForOnePageCrm[i],stField);
								}
			}
			if(gotAddr) {
				// The API takes addresses as a list, so the single address object is wrapped in a
				// one-element array.
				JSONArray jaAdr = new JSONArray();
				jaAdr.put(jsAdr);
				jsReq.put("address_list", jaAdr);
			}
			if(gotPh) jsReq.put("phones", jsPhArr);
			if(gotEmail) jsReq.put("emails", jsEmArr);
			if(gotUrl) jsReq.put("urls", jsUrl);


			String base_url = "contacts.json";

			Log.d("CardData", "sendToOnePageCrm; send to crm: "+jsReq.toString(), 5);

			try {
				String[] response = Crm.requestToOnePageCrm(context, userName, password, 3,
						base_url, "", jsReq);
				if (response==null) return bRes;

				if ("201".equalsIgnoreCase(response[0])) {
					// A 201 with an empty body is still treated as failure.
					if(TextUtils.isEmpty(response[1])){
						Log.e("CardData", "sendToOnePageCrm; FAIL empty req");
					} else {
						bRes = true; 
						Log.d("CardData", "sendToOnePageCrm; SUCC", 5); 
					}
				} else {
					try{
						JSONObject json = new JSONObject(response[1]);
						// getJSONObject throws when "errors" is absent, so the null branch is not
						// reached that way. Such cases end in the catch, which logs the raw body.
						json = json.getJSONObject("errors");
						if (json == null){
							ErrorLog.set(Integer.parseInt(response[0]), response[1], "", false, ErrorLog.TypeTask.SAVE);
						} else {
							// Only the message under the first key of "errors" is reported. If
							// that message is empty, the whole errors object is used instead.
							String stErr = json.optString(json.keys().next());
							if (TextUtils.isEmpty(stErr))
								stErr = json.toString();
							ErrorLog.set(Integer.parseInt(response[0]), stErr, "", false, ErrorLog.TypeTask.SAVE);
						}
					} catch (Exception e){
						ErrorLog.set(Integer.parseInt(response[0]), response[1], "", false, ErrorLog.TypeTask.SAVE);
					}
				}
			} catch (Exception e) {
				Log.e("CardData", "sendToOnePageCrm; response E: "+e.getMessage()); 
			}
			return bRes;
		}

	}
