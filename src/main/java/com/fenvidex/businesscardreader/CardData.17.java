package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CardData
{

	// ------------------------- HUBSPOT CRM ---------------------
	private boolean hubspotAddNote(Context context, int contact_id, JSONArray jaFiles) throws Exception
	{
		// A missing password always ends the call with false, even when a security key is present;
		// the key only picks the auth style once a password exists.
		boolean oauth = false;
		String password = Crm.getCrmPassword(context);
		String secretKey = Crm.getCrmSecurityKey(context);
		if (TextUtils.isEmpty(password))
			return false;
		else
			oauth = !TextUtils.isEmpty(secretKey);

		try
		{
			JSONObject json = new JSONObject();
			JSONArray ja = new JSONArray();
			Calendar c = Calendar.getInstance();
			long t = c.getTimeInMillis();
			
			JSONObject jTmp = new JSONObject();
			jTmp.put("active", "false");
			jTmp.put("type", "NOTE");
			// The timestamp is the current device time in milliseconds since the epoch, sent as a
			// string.
			jTmp.put("timestamp", String.valueOf(t));
			json.put("engagement", jTmp);
			
			jTmp = new JSONObject();
			jTmp.put("contactIds", contact_id);
			json.put("associations", jTmp);
			
			jTmp = new JSONObject();
			jTmp.put("body", "Business Card Reader Files");
			json.put("metadata", jTmp);
			
			JSONObject jaAtt = new JSONObject();
			JSONArray jaAttachments = new JSONArray();
			// Only entries with a numeric file_id become attachments; entries without one are
			// dropped, so an empty or id-less list still posts the note with an empty attachments
			// array.
			for (int i=0; i < jaFiles.length(); i++)
			{
				JSONObject jFile = jaFiles.getJSONObject(i);
				long file_id = jFile.optLong("file_id", -1);
				if (file_id != -1)
				{
					jFile = new JSONObject();
					jFile = jFile.put("id", file_id);
					jaAttachments.put(jaAttachments.length(), jFile);
				}
			}
			// jaAttachments is created above and never null here, so the attachments key is always
			// written.
			if (jaAttachments != null)
				json.put("attachments", jaAttachments);

			
			String url = "https://api.hubapi.com/engagements/v1/engagements";
			
			RestClient client = new RestClient(url);
			client.addHeader("Content-Type", "application/json;charset=UTF-8");
			// With a security key set, the key goes out as a bearer token and the password is not
			// sent; without one, the password travels as the hapikey query parameter.
			if (oauth)
			{
				client.addHeader("Authorization", "Bearer " + secretKey);
				// This adds a second Content-Type header after the one above; which value reaches
				// the server depends on how RestClient stores repeated headers.
				client.addHeader("Content-Type", "application/json");
			}
			else
			{
				client.addParam("hapikey", password);
			}
			client.setJSON(json);
			Log.d("CardData", "hubspotAddNote; json = " + json.toString() );
			try
			{
				client.execute(3);
				String response = client.getResponse();
				int code = client.getResponseCode();
				Log.d("CardData", "hubspotAddNote;  code: " + code + ";  response = " + response);
				// The parse runs before the status check, so a body that is not valid JSON throws
				// into the catch below and the method returns false even on a 200 response.
				jTmp = new JSONObject(response);
				
				if (response != null && code == HttpURLConnection.HTTP_OK)
				{
					Log.d("CardData", "hubspotAddNote;  Note added ", 5);
					return true;
				}
			} catch (Exception e)
			{
				Log.e("CardData", "hubspotAddNote; E: " + e.getMessage());
			}
		} catch (Exception e)
		{
			Log.e("CardData", "hubspotAddNote; E0: " + e.getMessage());
		}
		return false;
	}
	
	// ------------------------------ INSIGHTLY CRM --------------------------
	private boolean sendToInsightlyCrm(Context context, String password) throws Exception
	{
		String[] res = null;
		try
		{
			boolean save_lead = Crm.isLeadNeedSave(context);
			boolean withCountry = true;
			if (save_lead)
				res = addLeadToInsightlyCrm(context, password, withCountry);
			else
				res = addContactToInsightlyCrm(context, password, withCountry);
						
			if (res != null)
			{
				if (res[0].equalsIgnoreCase("201"))
				{
					Log.d("CardData", "sendToInsightlyCrm;  SUCCESS: " + res[1], 5);
					// res[1] is the raw response body; the created record's id is read from it
					// inside insightlyAttachAllFiles.
					insightlyAttachAllFiles(context, password, res[1], save_lead);
					return true;
				}
				else
				{
					if (res[0].equalsIgnoreCase("400"))
					{
						// A 400 naming an invalid country is retried once with the country left
						// out; any other 400, or a second failure, falls through to the error log
						// below.
						if (res[1].contains("COUNTRY' contains an invalid country") && withCountry)
						{
							if (save_lead)
								res = addLeadToInsightlyCrm(context, password, false);
							else
								res = addContactToInsightlyCrm(context, password, false);
							if (res == null)
								return false;

							if (res[0].equalsIgnoreCase("201"))
							{
								Log.d("CardData", "sendToInsightlyCrm; SUCC: " + res[1], 5);
								insightlyAttachAllFiles(context, password, res[1], save_lead);
								return true;
							}
						}
					}
				}
				// res[0] holds the HTTP status as text; a non-numeric value throws here and lands
				// in the catch, which only logs.
				ErrorLog.set(Integer.parseInt(res[0]), "", res[1], false, ErrorLog.TypeTask.SAVE);
			}
		} catch (Exception e)
		{
			// If res is still null when the exception is thrown, building this message throws
			// again and the exception leaves the method.
			Log.e("CardData", "sendToInsightlyCrm; Error code: " + res[0] + "; message: " + res[1]);
		}
		return false;
	}

	/**
	 * Uploads each file listed in the "Attach" field to the created lead or contact. Failures are
	 * only logged and never change the result of the send.
	 */
	private void insightlyAttachAllFiles(Context context, String password, String json, boolean save_lead)
	{
		try
		{
			String noteMap = getField("Attach", 0);
			if (!TextUtils.isEmpty(noteMap))
			{
				JSONObject j = new JSONObject(json);
				long contactId = -1;
				// The id key depends on the record type: LEAD_ID for leads, CONTACT_ID for
				// contacts. Without an id nothing is uploaded.
				if (save_lead)
					contactId = j.optLong("LEAD_ID", -1);
				else
					contactId = j.optLong("CONTACT_ID", -1);
				boolean res = j.optBoolean("success", false);
				if (contactId != -1)
				{
					String uploadFilPath = "";
					String targetFileName = "card.";
					// From here on json holds only the numeric record id, which
					// insightlyAttachFiles puts into the URL path.
					json = "" + contactId;
					JSONArray ja = new JSONArray(noteMap);
					if (ja.length() > 0)
					{
						for (int i = 0; i < ja.length(); i++)
						{
							JSONObject jSub = ja.getJSONObject(i);
							if (jSub == null)
							{
								Log.e("CardData", "insightlyAttachAllFiles; attach file null json: item " + i);
							}
							else
							{
								uploadFilPath = jSub.optString("filePath");
								targetFileName = String.format("%s_%d.", jSub.optString("cardNote"), i);
								insightlyAttachFiles(context, password, uploadFilPath, json, save_lead);
							}
						}
					}
				}
			}
		} catch (Exception e)
		{
			Log.e("CardData", "insightlyAttachAllFiles; E56: " + e.getMessage());
		}
	}

	private boolean insightlyAttachFiles(Context context, String password, String uploadFilPath, String json,
			boolean save_lead) throws Exception
	{
		String sendDataTo = "Leads/";
		if (!save_lead)
			sendDataTo = "Contacts/";

		String url = "https://api.insight.ly/v2.2/" + sendDataTo + json + "/FileAttachments";
		Log.d("CardData", "insightlyAttachFiles; url = " + url, 5);
		try
		{
			RestClient client = new RestClient(url);
			client.addHeader("Content-Type", "application/json;charset=UTF-8");

			// The password string is Base64-encoded as it stands and sent as the Basic
			// credentials. NO_WRAP keeps line breaks out of the header value.
			String base64EncodedCredentials = android.util.Base64.encodeToString(password.getBytes(), android.util.Base64.NO_WRAP);
			client.addHeader("Authorization", "Basic " + base64EncodedCredentials);

			
			client.addMultipartFilePart("file", uploadFilPath);
			
			client.execute(7);
			String response = client.getResponse();
			int respCode = client.getResponseCode();
			Log.d("CardData", "insightlyAttachFiles; response = " + response + " code = " + respCode, 5);
			
			// Only 201 Created counts as success; a 200 returns false.
			return respCode == HttpURLConnection.HTTP_CREATED;
		} catch (Exception e)
		{
			Log.e("CardData", "insightlyAttachFiles; E: " + e.getMessage());
			return false;
		}
	}

	// ------------------------------------- HIGRISE CRM -----------------------------------
	private static final String[] bcrFieldsForHighriseCrmMain = new String[] { "FirstName", "LastName", "JobPosition", "Company", "linkedin", "Description" };
	private static final String[] crmFieldsForHighriseCrmMain = new String[] { "first-name", "last-name", "title", "company-name", "linkedin_url", "background" };

	private static final String[] bcrFieldsForHighriseEmailsCrm = new String[] { "Email" };
	private static final String[] crmFieldsForHighriseEmailsCrm = new String[] { "Work" };

	private static final String[] bcrFieldsForHighrisePhonesCrm = new String[] { "Work", "Mobile", "Fax", "Home" };
	private static final String[] crmFieldsForHighrisePhonesCrm = new String[] { "Work", "Mobile", "Fax", "Home" };

	private static final String[] bcrFieldsForHighriseWebCrm = new String[] { "Web" };
	private static final String[] crmFieldsForHighriseWebCrm = new String[] { "Work" };

	private static final String[] bcrFieldsForHighriseMessengersCrm = new String[] { "Skype" };
	private static final String[] crmFieldsForHighriseMessengersCrm = new String[] { "Work" };

	private static final String[] bcrFieldsForHighriseTwitterCrm = new String[] { "twitter" };
	private static final String[] crmFieldsForHighriseTwitterCrm = new String[] { "Personal" };

	private static final String[] bcrFieldsForHighriseAddressesCrm = new String[] { "StreetAddress", "City", "Region", "ZipCode", "Country" };
	private static final String[] crmFieldsForHighriseAddressesCrm = new String[] { "street", "city", "state", "zip", "country" };

	/**
	 * These fields have no element of their own; sendToHighriseCrm adds them as "Label: value"
	 * lines to the background text.
	 */
	private static final String[] bcrFieldsForHighriseCustomCrm = new String[] { "JobDepartment", "facebook", "LeadSource", "Status" };
	private static final String[] crmFieldsForHighriseCustomCrm = new String[] { "Department", "Facebook", "Source", "Status" };

	private void addItemToXmlForHighriseCrm(Document document, Element node, String FieldName, String value) throws Exception
	{
		// The element is added even when value is empty, so callers that must skip empty values
		// check before calling.
		Element fl = document.createElement(FieldName);
		if (!TextUtils.isEmpty(value))
			fl.appendChild(document.createTextNode(value));
		node.appendChild(fl);
	}

	private void addItemExToXmlForHighriseCrm(Document document, Element RootNode,
			String SubNodeName, String CategoryFieldName, String Category, String FieldName, String value) throws Exception
	{
		Element ItemNode = document.createElement(SubNodeName);
		RootNode.appendChild(ItemNode);
		addItemToXmlForHighriseCrm(document, ItemNode,
				CategoryFieldName, Category);
		addItemToXmlForHighriseCrm(document, ItemNode,
				FieldName, value);
	}

	private void addItemEx2ToXmlForHighriseCrm(Document document, Element RootNode,
			String SubNodeName, String CategoryFieldName, String Category, String FieldName, String value, String FieldNameAdd, String valueAdd) throws Exception
	{
		Element ItemNode = document.createElement(SubNodeName);
		RootNode.appendChild(ItemNode);
		addItemToXmlForHighriseCrm(document, ItemNode,
				CategoryFieldName, Category);
		addItemToXmlForHighriseCrm(document, ItemNode,
				FieldName, value);
		addItemToXmlForHighriseCrm(document, ItemNode,
				FieldNameAdd, valueAdd);
	}

	private boolean sendToHighriseCrm(Context context, String userName, String password, String baseURL) throws Exception
	{
		// A length mismatch would put a value under the wrong element or go out of bounds, so the
		// send stops before any network call.
		if (bcrFieldsForHighriseCrmMain.length != crmFieldsForHighriseCrmMain.length)
		{
			Log.e("CardData", "sendToHighriseCrm; bcrFieldsForHighriseCrmMain.length != crmFieldsForHighriseCrmMain.length");
			return false;
		}
		if (bcrFieldsForHighriseEmailsCrm.length != crmFieldsForHighriseEmailsCrm.length)
		{
			Log.e("CardData", "sendToHighriseCrm; bcrFieldsForHighriseEmailsCrm.length != crmFieldsForHighriseEmailsCrm.length");
			return false;
		}
		if (bcrFieldsForHighrisePhonesCrm.length != crmFieldsForHighrisePhonesCrm.length)
		{
			Log.e("CardData", "sendToHighriseCrm; bcrFieldsForHighrisePhonesCrm.length != crmFieldsForHighrisePhonesCrm.length");
			return false;
		}
		if (bcrFieldsForHighriseWebCrm.length != crmFieldsForHighriseWebCrm.length)
		{
			Log.e("CardData", "sendToHighriseCrm; bcrFieldsForHighriseWebCrm.length != crmFieldsForHighriseWebCrm.length");
			return false;
		}
		if (bcrFieldsForHighriseMessengersCrm.length != crmFieldsForHighriseMessengersCrm.length)
		{
			Log.e("CardData", "sendToHighriseCrm; bcrFieldsForHighriseMessengersCrm.length != crmFieldsForHighriseMessengersCrm.length");
			return false;
		}
		if (bcrFieldsForHighriseTwitterCrm.length != crmFieldsForHighriseTwitterCrm.length)
		{
			Log.e("CardData", "sendToHighriseCrm; bcrFieldsForHighriseTwitterCrm.length != crmFieldsForHighriseTwitterCrm.length");
			return false;
		}
		if (bcrFieldsForHighriseAddressesCrm.length != crmFieldsForHighriseAddressesCrm.length)
		{
			Log.e("CardData", "sendToHighriseCrm; bcrFieldsForHighriseAddressesCrm.length != crmFieldsForHighriseAddressesCrm.length");
			return false;
		}
		if (bcrFieldsForHighriseCustomCrm.length != crmFieldsForHighriseCustomCrm.length)
		{
			Log.e("CardData", "sendToHighriseCrm; bcrFieldsForHighriseCustomCrm.length != crmFieldsForHighriseCustomCrm.length");
			return false;
		}
		
		String sessionid = Crm.highriseCrmLogin(context, userName, password, baseURL, false);
		if (TextUtils.isEmpty(sessionid))
			return false;
		
		Log.d("CardData", "sendToHighriseCrm; sessionid received", 5);

		String XML = "";
		try
		{
			// Creates the DOM - XML document
			DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
			Document doc = docBuilder.newDocument();
			
			// Creates the root element and adds it to the document
			Element root = doc.createElement("person");
			doc.appendChild(root);
			
			// Adds the main person fields to the XML
			for (int i=0; i < bcrFieldsForHighriseCrmMain.length; i++)
			{
				String value = getField(bcrFieldsForHighriseCrmMain[i], 0);
				if (bcrFieldsForHighriseCrmMain[i].equalsIgnoreCase(("Description")))
				{
					for (int j=0; j < bcrFieldsForHighriseCustomCrm.length; j++)
					{
						String value_ex = getField(bcrFieldsForHighriseCustomCrm[j], 0);
						if (!TextUtils.isEmpty(value_ex))
						{
							// Example: department Sales and source Expo append "Department: Sales;
							// \rSource: Expo; \r" after the description.
							value += crmFieldsForHighriseCustomCrm[j] + ": " + value_ex + "; \r";
						}
					}
				}
				else if ((bcrFieldsForHighriseCrmMain[i].equalsIgnoreCase("linkedin")) && (!TextUtils.isEmpty(value)))
				{
					// A bare handle is turned into a full profile URL; a value that already
					// contains linkedin.com is kept as it is.
					if (!value.contains("linkedin.com"))
						value = "http://www.linkedin.com/in/" + value;
				}
					
				if (!TextUtils.isEmpty(value))
					addItemToXmlForHighriseCrm(doc, root, crmFieldsForHighriseCrmMain[i], value);
			}
			
			// Adds contact data nested within Contact

			Element contact_data = doc.createElement("contact-data");
			Element email_addresses = null;
			Element phone_numbers = null;
			Element web_addresses = null;
			Element instant_messengers = null;
			Element twitter_accounts = null;
			Element addresses = null;
			Element address = null;
			root.appendChild(contact_data);

			// Adds all contact data fields
			for (int i=0; i < bcrFieldsForHighriseEmailsCrm.length; i++)
			{
				String value = getField(bcrFieldsForHighriseEmailsCrm[i], 0);
				if (!TextUtils.isEmpty(value))
				{
					if (email_addresses == null)
					{
						email_addresses = doc.createElement("email-addresses");
						contact_data.appendChild(email_addresses);
					}

					// If the whole value is not an address, only the first space-separated token
					// is tried; a single token or a bad first token stops the whole send.
					if (!Utils.isEmailValid(value))
					{
						String[] aEmail = value.split(" ");
						if (aEmail.length <= 1)
						{
							ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + value, "", true, ErrorLog.TypeTask.SAVE);
							return false;
						}
						if (!Utils.isEmailValid(aEmail[0]))
						{
							ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + aEmail[0], "", true, ErrorLog.TypeTask.SAVE);
							return false;
						}
						value = aEmail[0];
					}
					addItemExToXmlForHighriseCrm(doc, email_addresses,
							"email-address", "location",
							crmFieldsForHighriseEmailsCrm[i],
							"address", value);
				}
			}

			for (int i=0; i < bcrFieldsForHighrisePhonesCrm.length; i++)
			{
				String value = getField(bcrFieldsForHighrisePhonesCrm[i], 0);
				if (!TextUtils.isEmpty(value))
				{
					if (phone_numbers == null)
					{
						phone_numbers = doc.createElement("phone-numbers");
						contact_data.appendChild(phone_numbers);
					}
					addItemExToXmlForHighriseCrm(doc, phone_numbers,
							"phone-number", "location",
							crmFieldsForHighrisePhonesCrm[i],
							"number", value);
				}
			}

			for (int i=0; i < bcrFieldsForHighriseWebCrm.length; i++)
			{
				String value = getField(bcrFieldsForHighriseWebCrm[i], 0);
				if (!TextUtils.isEmpty(value))
				{
					if (web_addresses == null)
					{
						web_addresses = doc.createElement("web-addresses");
						contact_data.appendChild(web_addresses);
					}
					addItemExToXmlForHighriseCrm(doc, web_addresses,
							"web-address", "location",
							crmFieldsForHighriseWebCrm[i],
							"url", value);
				}
			}
			for (int i=0; i < bcrFieldsForHighriseMessengersCrm.length; i++)
			{
				String value = getField(bcrFieldsForHighriseMessengersCrm[i], 0);
				if (!TextUtils.isEmpty(value))
				{
					if (instant_messengers == null)
					{
						instant_messengers = doc.createElement("instant-messengers");
						contact_data.appendChild(instant_messengers);
					}
					addItemEx2ToXmlForHighriseCrm(doc, instant_messengers,
							"instant-messenger", "location",
							crmFieldsForHighriseMessengersCrm[i],
							"address", value,
							"protocol", bcrFieldsForHighriseMessengersCrm[i]);
				}
			}
			for (int i=0; i < bcrFieldsForHighriseTwitterCrm.length; i++)
			{
				String value = getField(bcrFieldsForHighriseTwitterCrm[i], 0);
				if (!TextUtils.isEmpty(value))
				{
					if (twitter_accounts == null)
					{
						twitter_accounts = doc.createElement("twitter-accounts");
						contact_data.appendChild(twitter_accounts);
					}
					addItemExToXmlForHighriseCrm(doc, twitter_accounts,
							"twitter-account", "location",
							crmFieldsForHighriseTwitterCrm[i],
							"username", value);
				}
			}
				
			for (int i=0; i < bcrFieldsForHighriseAddressesCrm.length; i++)
			{
				String value = getField(bcrFieldsForHighriseAddressesCrm[i], 0);
				if (!TextUtils.isEmpty(value))
				{
					// All address parts go into one shared address element, made when the first
					// non-empty part is found.
					if (addresses == null)
					{
						addresses = doc.createElement("addresses");
						contact_data.appendChild(addresses);
						address = doc.createElement("address");
						addresses.appendChild(address);
					}

					addItemToXmlForHighriseCrm(doc, address,
							crmFieldsForHighriseAddressesCrm[i], value);
				}
			}
			// location is added only when some address part was set, so an address element never
			// appears without parts.
			if (address != null)
			{
				addItemToXmlForHighriseCrm(doc, address,
						"location", "Work");
			}

			// Converts the DOM document to string
			DOMSource domSource = new DOMSource(doc);
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.transform(domSource, result);
			XML = writer.toString();

			Log.d("CardData", "sendToHighriseCrm; XML = " + XML, 7);
			
		} catch (ParserConfigurationException e)
		{
			Log.e("CardData", "sendToHighriseCrm; E1: " + e.getMessage());
		} catch (TransformerException e)
		{
			Log.e("CardData", "sendToHighriseCrm; E2: " + e.getMessage());
		}
		
		String url = Crm.getHighriseCrmApiUrl(baseURL, "people.xml");
		
		// send to Crm
		RestClient client = new RestClient(url);
		client.addBaseAuthorization(sessionid, password);
		client.addHeader("Content-Type", "application/xml");

		client.setXML(XML);

		try
		{
			client.execute(4);
		} catch (Exception e)
		{
			Log.e("CardData", "sendToHighriseCrm; E: " + e.getMessage() + "; code - " + client.getResponseCode(), 1);
			return false;
		}
		String response = client.getResponse();
		// Removes a leading byte-order mark so the logged and stored response starts with the text
		// itself.
		response = response.replaceFirst("\ufeff", "");
		Log.d("CardData", "sendToHighriseCrm; response = " + response + "; code - " + client.getResponseCode(), 5);
		boolean res = false;
		// Only 201 Created counts as success; any other code is written to the error log with the
		// response body.
		if (client.getResponseCode() == HttpURLConnection.HTTP_CREATED)
			res = true;
		else
			ErrorLog.set(client.getResponseCode(), "", "", response, false, ErrorLog.TypeTask.SAVE);
		return res;
	}

}
