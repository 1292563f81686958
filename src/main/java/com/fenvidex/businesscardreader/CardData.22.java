package com.fenvidex.businesscardreader;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardData {

    /**
     * Parallel to crmFieldsForMegaplanCrm: entry k here is read from the card and sent under entry
     * k there, so both arrays must keep the same length and order. sendToMegaplanCrm refuses to
     * send when the lengths differ.
     */
    private static final String[] bcrFieldsForMegaplanCrm = {"FirstName", "LastName", "MiddleName",
            "Company", "JobDepartment", "JobPosition", "Work", "Mobile", "Fax", "Email", "Skype", "Facebook",
            "Twitter", "Web", "StreetAddress", "City", "Region", "ZipCode", "Country", "Description"};

    /**
     * Several card fields share one target: Work, Mobile and Fax all map to "Phones", and the five
     * address parts all map to "adr", which sendToMegaplanCrm joins into a single string.
     */
    private static final String[] crmFieldsForMegaplanCrm = {"FirstName", "LastName", "MiddleName", "ParentCompany",
            "JobDepartment", "Position", "Phones", "Phones", "Phones", "Email", "Skype", "Facebook", "Twitter",
            "Site", "adr", "adr", "adr", "adr", "adr", "Description"};

    /**
     * Returns the ROOT_OBJECT_ID of the storage whose ENTITY_ID matches the user id taken from the
     * webhook, or "" when the request fails, nothing matches or the match has no root id.
     */
    private String bitrixGetUserStorageId(String webHook) {

        String url = Crm.bitrixGetUrlWithWebhook(webHook, false);

        try {

            String parthUrl = "/disk.storage.getlist";

            url += parthUrl;

            RestClient client = new RestClient(url);
            Log.d("CardData", "bitrixGetUserStorageId; url  " + url);
            client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

            client.execute(1);

            String response = client.getResponse();
            Log.d("CardData", String.format("bitrixGetUserStorageId; code - %s response - %s ", client.getResponseCode(), response), 5);

            if (client.getResponseCode() == 200) {
                JSONObject jo = new JSONObject(response);

                int total = jo.optInt("total", 0);

                if (total > 0) {
                    JSONArray ja = jo.optJSONArray("result");

                    if (ja != null) {
                        String userId = Crm.bitrixGetUserIdFromWebhook(webHook);

                        // Loops up to the reported "total", not the array length; a result array
                        // shorter than total throws, and the catch turns that into "".
                        for (int k = 0; k < total; k++) {
                            jo = ja.getJSONObject(k);
                            if (jo.getString("ENTITY_ID").equalsIgnoreCase(userId)) {
                                String id = jo.optString("ROOT_OBJECT_ID");

                                if (!TextUtils.isEmpty(id)) {
                                    Log.d("CardData", String.format("bitrixGetUserStorageId;id -  %s ", id), 5);
                                    return id;
                                }
                                // Only the first storage with a matching ENTITY_ID is checked; if
                                // its root id is empty, later matches are ignored.
                                break;
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            Log.e("CardData", "bitrixGetUserStorageId; E: " + e.getMessage());
        }

        return "";
    }

    /**
     * Finds the "BCR" folder in the user's storage, creating it when it is missing. Returns the
     * folder id, or -1 on failure. Creation can also return 0 if the reply has no ID.
     */
    private int bitrixGetFolderIdForAttachFile(String webHook) {

        String url = Crm.bitrixGetUrlWithWebhook(webHook, false);
        String str;
        String id;
        String folder = "BCR";
        String userId = Crm.bitrixGetUserIdFromWebhook(webHook);

        // User "1" uses storage "1" directly; any other user's storage id is looked up first.
        String storageId = "1";

        try {
            str = "/disk.folder.getchildren";
            if (!("1".equalsIgnoreCase(userId))) {
                storageId = bitrixGetUserStorageId(webHook);
                if (TextUtils.isEmpty(storageId)) {
                    Log.e("CardData", "bitrixGetFolderIdForAttachFile; dont find user storage!");
                    return -1;
                }
            }

            String urlReq = url + str;

            RestClient client = new RestClient(urlReq);
            Log.d("CardData", "bitrixGetFolderIdForAttachFile; url  " + urlReq);

            client.addParam("id", storageId);
            client.addParam("filter[TYPE]", "folder");
            client.addParam("filter[NAME]", "BCR");

            client.execute(1);

            String response = client.getResponse();
            Log.d("CardData", String.format("bitrixGetFolderIdForAttachFile; code - %d response - %s ", client.getResponseCode(), response), 5);

            if (client.getResponseCode() == 200) {
                JSONObject jo = new JSONObject(response);

                int total = jo.optInt("total", 0);

                if (total > 0) {
                    JSONArray ja = jo.optJSONArray("result");

                    if (ja != null) {
                        id = ja.getJSONObject(0).optString("ID");

                        if (!TextUtils.isEmpty(id))
                            return Utils.strToInt(id, -1);
                    }
                }
            } else if (client.getResponseCode() == 401 && response.contains("INVALID_CREDENTIALS")) {
                return -1;
            }

            //create folder
            str = "/disk.folder.addsubfolder";

            urlReq = url + str;

            RestClient client2 = new RestClient(urlReq);
            Log.d("CardData", "bitrixGetFolderIdForAttachFile; url add  " + urlReq);

            client2.addParam("id", storageId);

            client2.addParam("data[NAME]", folder);

            client2.execute(1);

            response = client2.getResponse();
            Log.d("CardData", String.format("bitrixGetFolderIdForAttachFile;code - %d resp - %s ", client2.getResponseCode(), response), 5);

            if (client2.getResponseCode() == 200) {

                JSONObject jo = new JSONObject(response);

                jo = jo.getJSONObject("result");

                return jo.optInt("ID", 0);

            }

        } catch (Exception e) {
            Log.e("CardData", "bitrixGetFolderIdForAttachFile; E: " + e.getMessage());
        }

        return -1;
    }


    /**
     * Uploads the image as base64 into the given folder and returns its DETAIL_URL. Returns ""
     * when the file cannot be encoded, null on a non-200 reply or an exception, and an empty
     * string when the reply lacks DETAIL_URL.
     */
    private String bitrixAttachFile(Context context, String webHook, String pictureUrl, int folderId) {
        String urlFileOnDrive = null;

        String cont = "";

        try {

            // A folder id of 0 or -1 from bitrixGetFolderIdForAttachFile falls back to folder "1".
            // For example, 42 gives "42" and -1 gives "1".
            if (folderId <= 0)
                cont = "1";
            else
                cont += folderId;

            String fileEncoding = Utils.fileToBase64(pictureUrl);

            if (TextUtils.isEmpty(fileEncoding))
                return "";

            Uri uri = Uri.parse(pictureUrl);

            Log.d("CardData", "bitrixAttachFile; " + uri.getLastPathSegment());

            String url = Crm.bitrixGetUrlWithWebhook(webHook, false) + "/disk.folder.uploadfile";

            RestClient client = new RestClient(url);

            client.addParam("id", cont);
            client.addParam("fileContent[0]", "BCR");
            client.addParam("fileContent[1]", fileEncoding);
            // The stored file name is the last path segment of pictureUrl, e.g. "card.jpg" for
            // ".../files/card.jpg".
            client.addParam("data[NAME]", uri.getLastPathSegment());

            client.execute(2);

            String response = client.getResponse();
            Log.d("CardData", String.format("bitrixAttachFile; code - %d response - %s ", client.getResponseCode(), response), 5);

            if (client.getResponseCode() == 200) {
                JSONObject jo = new JSONObject(client.getResponse());

                urlFileOnDrive = jo.getJSONObject("result").optString("DETAIL_URL");
            }

            return urlFileOnDrive;

        } catch (Exception e) {
            Log.e("CardData", "bitrixAttachFile; E: " + e.getMessage());
        }

        return null;
    }

    /**
     * Builds a Capsule "person" JSON from the card and posts it. Only a 201 reply counts as
     * success. Other codes are logged through ErrorLog and return false. A non-JSON error body
     * throws out of this method.
     */
    private boolean sendToCapsuleCrm(Context context, String authToken, String personalUrl) throws Exception {
        boolean success = false;

        // Parallel to crmFldsForcapsCrm. A target with a space is "group key": address, email,
        // website or ph become contact entries, and plain names go straight onto the person.
        String[] bcrFldForcapsuleCrm = {"FirstName", "LastName", "Company", "JobPosition", "Work", "Mobile", "Fax", "Web", "Email", "StreetAddress", "City", "Region", "ZipCode", "Country",
                "skype", "twitter", "facebook", "linkedin", "Description"};
        String[] crmFldsForcapsCrm = {"firstName", "lastName", "organisationName", "jobTitle", "ph Work", "ph Mobile", "ph Fax", "website URL",
                "email emailAddress", "address street", "address city", "address state", "address zip", "address country",
                "website SKYPE", "website TWITTER", "website FACEBOOK", "website LINKED_IN", "about"};


        // A length mismatch would misalign the two arrays, so nothing is sent.
        if (bcrFldForcapsuleCrm.length != crmFldsForcapsCrm.length) {
            Log.e("CardData", "sendToCapsuleCrm; bcrFldForcapsuleCrm.length != crmFldsForcapsCrm.length");
            return false;
        }

        JSONObject json = new JSONObject();

        int cntPhonesToJson = 0;
        int cntWebsitesToJson = 0;

        boolean addrCreate = false;
        boolean emailCreate = false;

        JSONObject addrJson = null;
        JSONObject emailJson = null;

        String extraDescr = "";

        ArrayList<ParaStringJsonClass> arrList = new ArrayList<>();

        for (int k = 0; k < bcrFldForcapsuleCrm.length; k++) {
            // Description is last in the list, so any extra email text gathered earlier is already
            // in extraDescr when "about" is built.
            String des = getField(bcrFldForcapsuleCrm[k], 0);

            if (TextUtils.isEmpty(des))
                continue;

            if (crmFldsForcapsCrm[k].contains(" ")) {
                String[] arr = crmFldsForcapsCrm[k].split(" ");

                if (arr[0].equalsIgnoreCase("address")) {
                    if (!addrCreate) {
                        addrJson = new JSONObject();
                        addrCreate = true;
                    }
                    addrJson.put(arr[1], des);
                    continue;
                }

                if (arr[0].equalsIgnoreCase("email")) {
                    if (!Utils.isEmailValid(des)) {
                        String[] mailArr = des.split(" ");
                        if (mailArr.length > 1) {
                            if (!Utils.isEmailValid(mailArr[0])) {
                                ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + mailArr[0], "", true, ErrorLog.TypeTask.SAVE);
                                return false;
                            }

                            des = mailArr[0];
                            extraDescr += String.format("Email:%s; \r", mailArr[1]);
                        } else {
                            ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + des, "", true, ErrorLog.TypeTask.SAVE);
                            return false;
                        }
                    }

                    // Only one email is stored. A later email field would replace this object.
                    emailJson = (new JSONObject()).put(arr[1], des);
                    emailCreate = true;
                    continue;
                }

                if (arr[0].equalsIgnoreCase("website")) {
                    JSONObject js = new JSONObject();
                    js.put("webService", arr[1]);
                    js.put("webAddress", des);

                    arrList.add(new ParaStringJsonClass("w", js));

                    cntWebsitesToJson++;

                    continue;
                }

                if (arr[0].equalsIgnoreCase("ph")) {
                    JSONObject js = new JSONObject();
                    js.put("type", arr[1]);
                    js.put("phoneNumber", des);

                    arrList.add(new ParaStringJsonClass("p", js));

                    cntPhonesToJson++;

                    continue;
                }
            } else {
                if (crmFldsForcapsCrm[k].equalsIgnoreCase("about")) {
                    if (!TextUtils.isEmpty(extraDescr)) {
                        des = extraDescr + des;
                    }
                }

                json.put(crmFldsForcapsCrm[k], des);
            }

        }

        // Capsule accepts either a single object or an array for website and phone, so exactly one
        // entry is sent as an object and two or more as an array.
        if (cntWebsitesToJson > 0 || cntPhonesToJson > 0 || addrCreate || emailCreate) {
            JSONObject contactsJson = new JSONObject();

            String key;
            JSONArray contactsJsonArr;
            boolean contactsJsonArrCreate;

            if (cntWebsitesToJson > 0) {
                contactsJsonArr = null;
                contactsJsonArrCreate = false;
                for (int i = 0; i < arrList.size(); i++) {
                    ParaStringJsonClass psjc = arrList.get(i);

                    if (psjc.getID().equalsIgnoreCase("w")) {

                        // Safe only because cntWebsitesToJson counts exactly the "w" entries: with
                        // a count of 1, the first "w" found is the only one.
                        if (cntWebsitesToJson == 1) {
                            contactsJson.put("website", psjc.getJson());
                            break;
                        }

                        if (!contactsJsonArrCreate) {
                            contactsJsonArrCreate = true;
                            contactsJsonArr = new JSONArray();
                        }

                        contactsJsonArr.put(psjc.getJson());
                    }
                }

                if (contactsJsonArrCreate) {
                    contactsJson.put("website", contactsJsonArr);
                }
            }

            if (cntPhonesToJson > 0) {
                key = "phone";
                contactsJsonArr = null;
                contactsJsonArrCreate = false;
                for (int i = 0; i < arrList.size(); i++) {
                    ParaStringJsonClass psjc = arrList.get(i);

                    if (psjc.getID().equalsIgnoreCase("p")) {

                        if (cntPhonesToJson == 1) {
                            contactsJson.put(key, psjc.getJson());
                            break;
                        }

                        if (!contactsJsonArrCreate) {
                            contactsJsonArrCreate = true;
                            contactsJsonArr = new JSONArray();
                        }

                        contactsJsonArr.put(psjc.getJson());
                    }
                }

                if (contactsJsonArrCreate) {
                    contactsJson.put(key, contactsJsonArr);
                }
            }


            // The address parts are all merged into one object, so a card with only a city still
            // sends an address.
            if (addrCreate)
                contactsJson.put("address", addrJson);

            if (emailCreate)
                contactsJson.put("email", emailJson);

            json.put("contacts", contactsJson);
        }

        JSONObject js_ = new JSONObject();

        js_.put("person", json);

        Log.d("CardData", "json " + js_.toString(), 1);


        String url, method, jsonData;
        RestClient client;

        method = "person";

        jsonData = js_.toString();

        url = Crm.getCapsuleCrmApiUrl(personalUrl) + method;

        url = Utils.changeUrlToPrefixHttps(url);

        Log.d("CardData", "sendToCapsuleCrm; url = " + url, 5);
        Log.d("CardData", "sendToCapsuleCrm; jsonData = " + jsonData, 5);

        client = new RestClient(url);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("accept", "application/json");
        client.addBaseAuthorization(authToken, "x");
        client.setJSON(js_);

        try {
            client.execute(3);
        } catch (Exception e) {
            Log.e("CardData", "sendToCapsuleCrm; E: " + e.getMessage() + "; code - " + client.getResponseCode(), 1);

            return false;
        }

        String des = client.getResponse();

        // strip a leading byte order mark
        des = des.replaceFirst("\ufeff", "");

        Log.d("CardData", "sendToCapsuleCrm; code = " + client.getResponseCode(), 5);
        Log.d("CardData", "sendToCapsuleCrm; response = " + des, 5);


        if (client.getResponseCode() == 201) {
            //success
            return true;
        } else {
            JSONObject jsondata = new JSONObject(des);

            String err = jsondata.optString("message");

            ErrorLog.set(0, "" + client.getResponseCode(), err, false, ErrorLog.TypeTask.SAVE);

        }
        return success;
    }

    /**
     * Creates a Megaplan contractor by packing every field into the GET query. Returns true only
     * when the HTTP code is 200 and the status code is "ok". Other outcomes are logged and return
     * false.
     */
    private boolean sendToMegaplanCrm(Context context, String autologin, String userPass, String personalUrl) throws Exception {
        String str;

        if (bcrFieldsForMegaplanCrm.length != crmFieldsForMegaplanCrm.length) {
            Log.e("CardData", "sendToMegaplanCrm; bcrFldForMegaplan.length != crmFldForMegaplan.length");
            return false;
        }

        StringBuilder url = new StringBuilder();

        url.append(Utils.changeUrlToPrefixHttps(personalUrl));
        url.append("/BumsCrmApiV01/Contractor/save.api");
        url.append("?");

        url.append("Model[TypePerson]=human");

        int countPhone = 0;
        String adr = "";
        String depart = "";
        String newDes;

        for (int k = 0; k < bcrFieldsForMegaplanCrm.length; k++) {

            newDes = getField(bcrFieldsForMegaplanCrm[k], 0);

            //check Company
            if (bcrFieldsForMegaplanCrm[k].equalsIgnoreCase("Company") && !TextUtils.isEmpty(newDes)) {
                StringBuilder urlComp = new StringBuilder();
                urlComp.append(Utils.changeUrlToPrefixHttps(personalUrl));

                urlComp.append("/BumsCrmApiV01/Contractor/save.api");
                urlComp.append("?");
                urlComp.append("Model[TypePerson]=company");

                str = String.format("&Model[CompanyName]=%s", URLEncoder.encode(newDes, "UTF-8"));
                urlComp.append(str);

                try {
                    String[] res = Crm.requestToMegaplanCrm(context, autologin, userPass, personalUrl, urlComp.toString(), 1, "");

                    if (res == null || !res[0].equalsIgnoreCase("200"))
                        continue;

                    JSONObject jo = new JSONObject(res[1]);

                    JSONObject jso = jo.optJSONObject("status");

                    if (jso == null)
                        continue;

                    String code = jso.optString("code");

                    if (TextUtils.isEmpty(code) || !code.equalsIgnoreCase("ok"))
                        continue;

                    jo = jo.optJSONObject("data");

                    if (jo == null)
                        continue;

                    jo = jo.optJSONObject("contractor");

                    if (jo == null)
                        continue;

                    String id = jo.optString("Id");

                    if (TextUtils.isEmpty(id))
                        continue;

                    newDes = id;

                } catch (Exception e) {
                    Log.e("CardData", "create company; E:" + e.getMessage());
                    continue;
                }

            }

            // Address parts are joined in array order with ", ", e.g. "1 Main St, Springfield,
            // 12345", and later added to Description. This works only because Description comes
            // after every address field.
            if (crmFieldsForMegaplanCrm[k].equalsIgnoreCase("adr") && !TextUtils.isEmpty(newDes)) {
                if (TextUtils.isEmpty(adr)) {
                    adr = newDes;
                } else {
                    adr += ", " + newDes;
                }
                continue;
            }

            if (bcrFieldsForMegaplanCrm[k].equalsIgnoreCase("Description") && !TextUtils.isEmpty(adr)) {
                newDes += "\r " + context.getString(R.string.Address) + ": " + adr;
            }

            // The department is held back and prefixed to the position, e.g. "Sales" and "Manager"
            // give Position "Sales Manager". This relies on JobDepartment coming before
            // JobPosition.
            if (bcrFieldsForMegaplanCrm[k].equalsIgnoreCase("JobDepartment") && !TextUtils.isEmpty(newDes)) {
                depart = newDes;
                continue;
            }

            if (bcrFieldsForMegaplanCrm[k].equalsIgnoreCase("JobPosition"))
                newDes = String.format("%s %s", depart, newDes).trim();

            if (bcrFieldsForMegaplanCrm[k].equalsIgnoreCase("Work") || bcrFieldsForMegaplanCrm[k].equalsIgnoreCase("Mobile") || bcrFieldsForMegaplanCrm[k].equalsIgnoreCase("Fax")) {
                if (!TextUtils.isEmpty(newDes)) {

                    // A phone that none of the patterns accept is dropped silently.
                    String ph = corectMegaplanPhone(newDes);
                    if (ph == null) {
                        continue;
                    }

                    // Work and Fax both use the "ph_w" prefix; only Mobile gets "ph_m". Each phone
                    // takes the next free Phones index, starting at 0.
                    String prePhone = "ph_w";
                    if (bcrFieldsForMegaplanCrm[k].equalsIgnoreCase("Mobile"))
                        prePhone = "ph_m";

                    newDes = String.format("%s+%s\t", prePhone, ph);

                    str = URLEncoder.encode(newDes, "UTF-8");

                    url.append(String.format("&Model[Phones][%d]=%s", countPhone, str));

                    countPhone++;

                    continue;
                }
            }

            if (!TextUtils.isEmpty(newDes)) {
                str = String.format("&Model[%s]=%s", crmFieldsForMegaplanCrm[k], URLEncoder.encode(newDes, "UTF-8"));

                url.append(str);
            }

        }

        String[] res;
        try {

            res = Crm.requestToMegaplanCrm(context, autologin, userPass, personalUrl, url.toString(), 1, "");

            if (res == null)
                return false;

            // A non-numeric code throws, and the catch returns false without writing to ErrorLog.
            int code = Integer.parseInt(res[0]);

            JSONObject jo = new JSONObject(res[1]);

            jo = jo.optJSONObject("status");

            if (jo == null)
                return false;

            String text = jo.optString("code");

            if (TextUtils.isEmpty(text))
                return false;

            if (code == 200 && text.equalsIgnoreCase("ok")) {
                Log.d("CardData", "sendToMegaplanCrm; SUCC", 1);
                return true;

            } else {
                text = jo.optString("message");
                if (TextUtils.isEmpty(text))
                    text = res[1];

                Log.d("CardData", "sendToMegaplanCrm; FAIL", 1);
                ErrorLog.set(code, text, "", false, ErrorLog.TypeTask.SAVE);
            }

        } catch (Exception e) {
            Log.e("CardData", "sendToMegaplanCrm; E:" + e.getMessage());
        }

        return false;
    }

    /**
     * Normalises a phone to "a-b-c" digit groups, or returns null when no pattern matches. Blank
     * input, after trimming, returns "". A null argument throws.
     */
    static String corectMegaplanPhone(String phone) {
        phone = phone.trim();

        String ph_n = "";

        if (!TextUtils.isEmpty(phone)) {
            Pattern p = Pattern.compile("^\\d+\\-\\d+\\-\\d+$");
            Matcher m = p.matcher(phone);
            if (m.matches()) {
                ph_n = phone;
            } else {
                // The first two groups are kept, and the rest has its non-digits removed. For
                // example, "+7 (495) 123-45-67" becomes "7-495-1234567".
                p = Pattern.compile("^[\\+]?(\\d+)\\D+(\\d+)\\D+(\\d+.+)$");
                m = p.matcher(phone);
                if (m.matches()) {
                    ph_n = m.group(1) + "-" + m.group(2) + "-" + m.group(3).replaceAll("\\D", "");
                } else {
                    // Used when the last part is unseparated: the first 3 digits after the
                    // separator are split off. For example, "+7 4951234567" becomes
                    // "7-495-1234567".
                    p = Pattern.compile("^[\\+]?(\\d+)\\D+(\\d{3})(\\d{4,})$");
                    m = p.matcher(phone);
                    if (m.matches()) {
                        ph_n = m.group(1) + "-" + m.group(2) + "-" + m.group(3);
                    } else {
                        ph_n = null;
                    }
                }
            }
        }
        return ph_n;
    }

    /**
     * Sends an XML-RPC request to the Infusionsoft endpoint, using userPass as the access token.
     * Returns {code, body} for any reply except 401. On a 401, the token is refreshed and the
     * request retried with the new token. Returns null when there is no security key, the refresh
     * fails, or an exception is thrown.
     */
    private String[] infusionsoftXmlRequest(Context context, String userPass, int typeReq, String value, String restUrl, String xmlDate) {

        if (TextUtils.isEmpty(CrmData.getCrmSecurityKey(context))) {
            return null;
        }

        if (TextUtils.isEmpty(CrmData.getCrmUrl(context))) {
            Log.e("CardData", "infusionsoftRequest; Not cookie !!! ");
            getCookieInInfusionsoftCrm(context, userPass, typeReq, value, restUrl, xmlDate);
        }

        String url = CrmData.getCrmUrl(context);

        if (TextUtils.isEmpty(url)) {
            Log.d("CardData", "infusionsoftRequest;  url + cookie");
            if (TextUtils.isEmpty(value)) {
                Log.d("CardData", "infusionsoftRequest;  url + cookie");
                getCookieInInfusionsoftCrm(context, userPass, typeReq, value, restUrl, xmlDate);
            }
        }

        // The URL stored through CrmData is not used as the endpoint. It is sent as the Cookie
        // header instead.
        url = "https://api.infusionsoft.com/crm/xmlrpc/v1";

        Log.d("CardData", "infusionsoftRequest;  url: " + url);


        RestClient client = new RestClient(url);
        client.addParam("access_token", userPass);
        client.addHeader("Content-Type", "text/xml");

        String context_url = CrmData.getCrmUrl(context);

        if (!TextUtils.isEmpty(context_url)) {
            client.addHeader("Cookie", context_url);
        }

        Log.d("CardData", "infusionsoftRequest;  xmlDate = " + xmlDate);

        client.setXML(xmlDate);

        try {
            client.execute(typeReq);

            String des = client.getResponse();

            int code = client.getResponseCode();

            Log.d("CardData", "infusionsoftRequest;  code: " + code + ";  response = " + des);

            // The retry only happens when the refresh returns "200". A repeated 401 after a
            // successful refresh refreshes again, with no limit on the number of retries.
            if (code == 401) {//invalid authorization token
                String[] au = refreshInfusionsoftToken(context);

                if (au == null) {
                    return null;
                }

                if (au[0].equalsIgnoreCase("200")) {
                    return infusionsoftXmlRequest(context, au[1], typeReq, value, restUrl, xmlDate);
                }

            } else {
                context_url = "" + code;
                return new String[]{context_url, des};
            }
        } catch (Exception e) {
            Log.e("CardData", "createContactInHighriseCrm; E: " + e.getMessage() + "; code - " + client.getResponseCode(), 1);
            return null;
        }


        return null;
    }

    /**
     * Pairs a tag with a JSON contact entry: "w" for website and "p" for phone in
     * sendToCapsuleCrm.
     */
    private class ParaStringJsonClass {
        String id;
        JSONObject json;

        public ParaStringJsonClass(String id, JSONObject json) {
            this.id = id;
            this.json = json;
        }

        public String getID() {
            return id;
        }

        public JSONObject getJson() {
            return json;
        }
    }
}
