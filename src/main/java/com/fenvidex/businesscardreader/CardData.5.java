package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;

public class CardData {

    /**
     * list of fields for VTiger CRM
     */
    private static final String[] bcrFieldsForVtigerCrm = { "MiddleName","FirstName", "LastName", "Work", "Mobile", "Fax", "Company", "JobPosition",
            "JobDepartment", "Web", "Email", "StreetAddress", "City", "Region", "ZipCode", "Country", "Description"};
    private static final String[] crmFieldsForVtigerCrm = { "MiddleName","firstname" , "lastname", "phone", "mobile", "fax", "company", "title",
            "department", "website", "email", "lane", "city", "state", "code", "country", "description" };

    /**
     * Send data to Workbooks service
     * @param context
     * @return result
     */
    private boolean sendToWorkbooksDirectly(Context context) {

        boolean result;

        try {
            result = sendToWorkbooks(context, true);
            saveResSendToCrm(context, result);

        } catch (Exception e) {
            Log.e("CardData", "sendToWorkbooksDirectly; E: " + e.getMessage());
            result = false;
        }

        if (result) {
            return true;
        }

        return false;
    }

    /**
     * Send data to Google Sheet service
     * @param context
     * @return result
     */
    private boolean sendToGoogleSheetDirectly(Context context) {

        boolean result;

        try {
            result = sendToGoogleSheet(context);
            saveResSendToCrm(context, result);

        } catch (Exception e) {
            Log.e("CardData", "sendToGoogleSheetDirectly; E: " + e.getMessage());
            result = false;
        }

        if (result) {
            return true;
        }

        return false;
    }

    /**
     * Send data to MS Dynamics CRM service
     * @param context
     * @return result
     */
    private boolean sendToMsDynamicsCrmDirectly(Context context) {

        boolean result;

        try {
           result = sendToMsDynamicsCrm(context);
           saveResSendToCrm(context, result);

        } catch (Exception e) {
            Log.e("CardData", "sendToMsDynamicsCrmDirectly; E: " + e.getMessage());
            result = false;
        }

        if (result) {
            return true;
        }

        return false;
    }

    /**
     * Send data directly to Nimble
     *
     * @param context
     * @return result
     */
    private boolean sendToNimbleDirectly(Context context) {

        boolean result;

        try {
            result = sendToNimbleCrm(context);
            saveResSendToCrm(context, result);

        } catch (Exception e) {
            Log.e("CardData", "sendToNimbleDirectly; E: " + e.getMessage());
            result = false;
        }

        if (result) {
            return true;
        }

        return false;
    }

    /**
     * Send data to ProsperWorks CRM service
     * @param context
     * @return result
     */
    private boolean sendToProsperworksDirectly(Context context) {

        boolean result;

        try {
            result = sendToProsperworksCrm(context);
            saveResSendToCrm(context, result);

        } catch (Exception e) {
            Log.e("CardData", "sendToProsperworksDirectly; E: " + e.getMessage());
            result = false;
        }

        if (result) {
            return true;
        }

        return false;
    }

    /**
     * Send data to ZURMO CRM service
     * @param context
     * @return result
     */
    private boolean sendToZurmoDirectly(Context context) {

        boolean result;

        try {
            result = sendToZurmoCrm(context);
            saveResSendToCrm(context, result);

        } catch (Exception e) {
            Log.e("CardData", "sendToZurmoDirectly; E: " + e.getMessage());
            result = false;
        }

        if (result) {

            return true;
        }
        return false;
    }

    /**
     * Send data directly to amoCRM Service
     *
     * @param context
     * @return boolean
     */
    private boolean sendToAmoCrmDirectly(Context context) {

        boolean result;

        try {
            result = sendToAmoCrm(context, Crm.getCrmUserName(context),
                    Crm.getCrmPassword(context), Crm.getCrmUrl(context));
            saveResSendToCrm(context, result);

        } catch (Exception e) {
            Log.e("CardData", "sendToAmoCrm; E: " + e.getMessage());
            result = false;
        }

        if (result) {

            return true;
        }
        return false;
    }

    /**
     * Send data directly to SalesforceIQ
     *
     * @param context
     * @return result
     */
    private boolean sendToSalesforceIQCrmDirectly(Context context) {
        boolean result;

        try {
            result = sendToSalesforceIQCrm(context, Crm.getCrmUserName(context),
                    Crm.getCrmPassword(context));
            saveResSendToCrm(context, result);

        } catch (Exception e) {
            Log.e("CardData", "sendToSalesForceIQCrmDirectly; E: " + e.getMessage());
            result = false;
        }

        if (result) {

            return true;
        }
        return false;
    }

    /**
     * Send data directly to Apptivo
     *
     * @param context
     * @return result
     */
    private boolean sendToApptivoCrmDirectly(Context context) {
        boolean result;

        try {
            result = sendToApptivoCrm(context, Crm.getCrmUserName(context),
                    Crm.getCrmPassword(context));
            saveResSendToCrm(context, result);

        } catch (Exception e) {
            Log.e("CardData", "sendToApptivoCrmDirectly; E: " + e.getMessage());
            result = false;
        }

        if (result) {

            return true;
        }
        return false;
    }

    /**
     * Send data directly to Orocrm Service
     *
     * @param context
     * @return result
     */
    private boolean sendToOroCrmDirectly(Context context) {
        boolean result;

        try {
            result = sendToOroCrm(context, Crm.getCrmUserName(context),
                    Crm.getCrmPassword(context), Crm.getCrmUrl(context));
            saveResSendToCrm(context, result);

        } catch (Exception e) {
            Log.e("CardData", "sendToOroCrmDirectly; E: " + e.getMessage());
            result = false;
        }

        if (result) {

            return true;
        }
        return false;
    }

    /**
     * Send data directly to Solve360
     * @param context
     * @return boolean
     */
    public boolean sendToSolveCrmDirectly(Context context) {

        boolean result;

        try {
            result = sendToSolveCrm(context, Crm.getCrmUserName(context),
                    Crm.getCrmPassword(context));
            saveResSendToCrm(context, result);

        } catch (Exception e) {
            Log.e("CardData", "sendToSolveCrmDirectly; E: " + e.getMessage());
            result = false;
        }

        if (result) {

            return true;
        }
        return false;
    }

    /**
     * Send to Pipeline deals crm
     * @param context
     * @return result
     */
    private boolean sendToPipelineDealsCrmDirectly(Context context) {
        boolean result;

        try {
            result = sendToPipelineDealsCrm(context, Crm.getCrmPassword(context));
            saveResSendToCrm(context, result);

        } catch (Exception e) {
            Log.e("CardData", "sendToPipelineDealsCrmDirectly; E: " + e.getMessage());
            result = false;
        }

        if (result) {

            return true;
        }
        return false;
    }

    /**
     * Send directly to Pipedrive CRM
     * @param context
     * @return  result
     */
    private boolean sendToPipedriveCrmDirectly(Context context) {
        boolean result;

        try {
            result = sendToPipedriveCrm(context, Crm.getCrmPassword(context));
            saveResSendToCrm(context, result);

        } catch (Exception e) {
            Log.e("CardData", "sendToPipedriveCrmDirectly; E: " + e.getMessage());
            result = false;
        }

        if (result) {

            return true;
        }
        return false;
    }

    private boolean sendToHubspotCrmDirectly(Context context) {
        boolean result;

        try {
            result = sendToHubspotCrm(context, true);
            saveResSendToCrm(context, result);

        } catch (Exception e) {
            Log.e("CardData", "sendToHubspotCrmDirectly; E: " + e.getMessage());
            result = false;
        }

        if (result) {
            return true;
        }
        return false;
    }

    /**
     * Send data directly to Highrise
     * @param context
     * @return result
     */
    private boolean sendToHighriseCrmDirectly(Context context) {
        boolean result;

        try {
            result = sendToHighriseCrm(context, Crm.getCrmUserName(context),
                    Crm.getCrmPassword(context), Crm.getCrmUrl(context));
            saveResSendToCrm(context, result);

        } catch (Exception e) {
            Log.e("CardData", "sendToHighriseCrmDirectly; E: " + e.getMessage());
            result = false;
        }

        if (result) {

            return true;
        }
        return false;

    }

    /**
     * Send data directly to Base CRM
     * @param context
     * @return result
     */
    private boolean sendToBaseCrmDirectly(Context context) {
        boolean result;
        try {
            result = sendToBaseCrm(context, Crm.getCrmUserName(context),
                    Crm.getCrmPassword(context));
            saveResSendToCrm(context, result);
        } catch (Exception e) {
            Log.e("CardData", "sendToBaseCrmDirectly; E: " + e.getMessage());
            result = false;
        }

        if (result) {

            return true;
        }
        return false;


    }

    /**
     * Send data directly to suitecrm
     * @param context
     * @return result
     */
    private boolean sendToSuitecrmCrmDirectly(Context context) {
        boolean result;
        try {
            result = sendToSuiteCrm(context, Crm.getCrmUserName(context),
                    Crm.getCrmPassword(context), Crm.getCrmUrl(context), Crm.getCrmSecurityKey(context));
            saveResSendToCrm(context, result);
        } catch (Exception e) {
            Log.e("CardData", "sendToSuitecrmCrmDirectly; E: " + e.getMessage());
            result = false;
        }
        if(result) {
            return true;
        }
        return  false;
    }

    /**
     * Exclude array for Salesforce fields
     */
    private String[] arrExcludeSalesForceFld = null;

    private boolean sendToSalesForceCrmDirectly(Context context) {
        boolean result;
        try {
            arrExcludeSalesForceFld = null;
            result = sendToSalesForceCrm(context, Crm.getCrmUserName(context),
                    Crm.getCrmPassword(context), Crm.getCrmSecurityKey(context));
            saveResSendToCrm(context, result);
        } catch (Exception e) {
            Log.e("CardData", "sendToSalesForceCrmDirectly; E: " + e.getMessage());
            result = false;
        }
        if(result) {
            return true;
        }
        return false;
    }

    /**
     * Send data directly to bpm'online CRM
     * @param context
     * @return result
     */
    private boolean sendToBpmOnlineCrmDirectly(Context context) {
        boolean result;
        try {
            result = sendToBpmOnlineCrm(context, Crm.getCrmUserName(context),
                    Crm.getCrmPassword(context), Crm.getCrmUrl(context));
            saveResSendToCrm(context, result);
        } catch (Exception e) {
            Log.e("CardData", "sendToBpmOnlineCrmDirectly; E: " + e.getMessage());
            result = false;
        }
        if(result) {
            return true;
        }
        return false;
    }

    /**
     * send to bitrix24crm
     * @param context
     * @return result
     */
    private boolean sendToBitrix24Directly(Context context) {
        boolean result;
        try {
            result = sendToBitrix24(context, Crm.getCrmUserName(context),
                    Crm.getCrmPassword(context));
            saveResSendToCrm(context, result);
        } catch (Exception e) {
            Log.e("CardData", "sendToBitrix24Directly; E: " + e.getMessage());
            result = false;
        }
        if(result) {
            return true;
        }
        return false;
    }


    /**
     * Send data to Capsule CRM
     * @param context
     * @return result
     */
    private boolean sendToCapsuleCrmDirectly(Context context) {
        boolean result;
        try {
            result = sendToCapsuleCrm(context, Crm.getCrmPassword(context), Crm.getCrmUrl(context));
            saveResSendToCrm(context, result);
        } catch (Exception e) {
            Log.e("CardData", "sendToCapsuleCrmDirectly; E: " + e.getMessage());
            result = false;
        }
        if (result) {
            return true;
        }
        return false;
    }

    /**
     * Send data to megaplan service
     * @param context
     * @return result
     */
    private boolean sendToMegaplanCrmDirectly(Context context) {
        boolean result;
        try {
            result = sendToMegaplanCrm(context, Crm.getCrmUserName(context),
                    Crm.getCrmPassword(context), Crm.getCrmUrl(context));
        } catch (Exception e) {
            Log.e("CardData", "sendToMegaplanCrmDirectly; E: " + e.getMessage());
            result = false;
        }
        if (result) {
            return true;
        }
        return false;
    }

    /**
     * Get custom fields from vtiger crm
     * @param context
     * @return result
     */
    private boolean getVtigerCustomFieldsFromCrm(Context context) {
        boolean result;
        String crmUrl = Crm.getCrmUrl(context);
        String apiUrl = Crm.getVtigerCrmApiUrl(crmUrl);
        try {
            String sessionId = Crm.vtigerCrmLogin(Crm.getCrmUserName(context), Crm.getCrmPassword(context), crmUrl, true);
            if(TextUtils.isEmpty(sessionId)) {
                result = false;
            } else {
                Log.d("CardData", "LoadVtigerCustomFields; sessionid = ***", 5);
                apiUrl += "?operation=describe&elementType=Leads&sessionName=" + URLEncoder.encode(sessionId, "UTF-8") ;
                String response = Utils.httpGet(apiUrl, true);
                Log.d("CardData", "LoadVtigerCustomFields; response = " + response, 5);
                JSONObject jsondata = new JSONObject(response);
                boolean bResult = jsondata.getBoolean("success");
                if (bResult) {
                    String fileName = context.getFilesDir().toString() + "/fields.xml";
                    Utils.deleteFile(fileName);
                    JSONObject j = (JSONObject) jsondata.getJSONObject("result");
                    JSONArray fieldsArray = j.getJSONArray("fields");
                    if(fieldsArray.length() > 0) {
                        if(!saveCustomFieldsInfo(context, fieldsArray)) {
                            Log.e("CardData", "LoadVtigerCustomFields; Error save into file");
                        }
                    } else {
                        Log.d("CardData", "LoadVtigerCustomFields; fieldsArray.length = 0", 5);
                    }

                } else {
                    JSONObject errordata = jsondata.getJSONObject("error");
                    String error_code = errordata.optString("code");
                    String error_message = errordata.optString("message");
                    ErrorLog.set(0, error_code, error_message, false,
                            ErrorLog.TypeTask.SAVE);
                }

                result = true;
            }
        } catch (Exception e) {
            Log.e("CardData", "LoadVtigerCustomFields; E: " + e.getMessage());
            result = false;
        }


        return result;
    }

    private boolean saveCustomFieldsInfo(Context context, JSONArray fieldsArray) {
        try {
            JSONObject lf_results;
            String fName, fLabel, fDefault, fType;
            boolean fMandatory;

            JSONArray jsonArray = new JSONArray();

            for(int i = 0; i < fieldsArray.length(); i++) {
                lf_results = fieldsArray.getJSONObject(i);

                fName = lf_results.getString("name");
                fLabel = lf_results.getString("label");
                fMandatory = lf_results.getBoolean("mandatory");
                fDefault = lf_results.getString("default");
                fType = lf_results.getJSONObject("type").getString("name");
                if(fName.indexOf("cf_") == 0) {
                    JSONObject lFieldsResults = new JSONObject();
                    lFieldsResults.put("name", fName);
                    lFieldsResults.put("label", fLabel);
                    lFieldsResults.put("mandatory", fMandatory);
                    lFieldsResults.put("default", fDefault);
                    lFieldsResults.put("type", fType);
                    jsonArray.put(lFieldsResults);
                }
            }

            Log.d("CardData", "StoageVtigerCustomFields; jsonArray = " + jsonArray, 5);

            if(jsonArray.length() > 0) {

                JSONObject jsonFields = new JSONObject();
                jsonFields.put("fields", jsonArray);

                FileOutputStream fos;
                try {
                    fos = new FileOutputStream(context.getFilesDir().toString() + "/fields.xml");
                    fos.write(jsonFields.toString().getBytes());
                    fos.close();

                    return true;
                } catch (IOException e) {
                    Log.e("CardData", "StoageVtigerCustomFields; IOE: " + e.getMessage());
                } catch (Exception e) {
                    Log.e("CardData", "StoageVtigerCustomFields; E: " + e.getMessage());
                }
            }
        } catch (JSONException e) {
            Log.e("CardData", "StoageCustomFields; E2: " + e.getMessage());
        }

        return false;
    }


    /**
     * Send data to Vtiger CRM
     *
     * @param context
     *            - context
     * @param userName
     *            - user name
     * @param password
     *            - password
     * @param baseURL
     *            - baseURL
     * @return - was it successful status
     */
    private boolean sendToVtigerCrm(Context context, String userName, String password, String baseURL)
            throws Exception {

        if (bcrFieldsForVtigerCrm.length != crmFieldsForVtigerCrm.length) {
            Log.e("CardData", "sendToVtigerCrm; bcrFieldsForVtigerCrm.length != crmFieldsForVtigerCrm.length");
            return false;
        }

        String sessionIdAndUserId = Crm.vtigerCrmLogin(userName, password, baseURL, false);
        String strSessionId = sessionIdAndUserId.replaceAll("\\s\\S+", "");
        String strUserId = sessionIdAndUserId.replaceAll("\\S+\\s", "");
        Log.d("CardData", String.format("sessionId - %s   UserId - %s", "***", strUserId), 5);
        if (TextUtils.isEmpty(strSessionId)) {
            return false;
        }

        boolean isOrganization = !Crm.isLeadNeedSave(context);
        String savingDataTo = isOrganization ? "Contacts" : "Leads";

        String responce, fld, midlName = "";
        JSONObject json = new JSONObject();
        for (int i = 0; i < bcrFieldsForVtigerCrm.length; i++) {
            Log.d("CardData", String.format("fld %s", bcrFieldsForVtigerCrm[i]), 5);
            fld = getField(bcrFieldsForVtigerCrm[i], 0);

            if (bcrFieldsForVtigerCrm[i].equalsIgnoreCase("MiddleName")) {
                midlName = fld;
                continue;
            }

            // leads skip job position and department, contacts skip company
            if ((!isOrganization && (bcrFieldsForVtigerCrm[i].equalsIgnoreCase("JobPosition") ||
                    bcrFieldsForVtigerCrm[i].equalsIgnoreCase("JobDepartment"))) ||
                    (isOrganization && bcrFieldsForVtigerCrm[i].equalsIgnoreCase("Company"))) {
                continue;
            }

            if (bcrFieldsForVtigerCrm[i].equalsIgnoreCase("FirstName") && !TextUtils.isEmpty(midlName)) {
                fld = String.format("%s %s", fld, midlName).trim();
            }

            if (!TextUtils.isEmpty(fld)) {
                json.put(crmFieldsForVtigerCrm[i], fld);
            }
        }

        //add custom fields
        addCustomFieldsToJson(json);

        if(TextUtils.isEmpty(getField("LastName", 0))) {
            json.put("lastname", " ");
        }
        json.put("leadstatus", "Attempted to Contact");
        json.put("leadsource", "Other");
        json.put("assigned_user_id", strUserId);
        json.put("contacttype", "Lead");//type contact
        responce = json.toString();

        String apiUrl = Crm.getVtigerCrmApiUrl(baseURL);
        Log.i("CardData", "sendToVtigerCrm; jsonData = " + responce, 5);
        Log.i("CardData", "sendToVtigerCrm; url = " + apiUrl, 5);
        RestClient client = new RestClient(apiUrl);
        client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        client.addParam("operation", "create");
        client.addParam("sessionName", strSessionId);
        client.addParam("element", responce);
        client.addParam("elementType", savingDataTo);
        if(!baseURL.toLowerCase().contains(".vtiger.com") && baseURL.toLowerCase().contains("https://")) {
            Log.d("CardData", "sendToVtigerCrm; allow SelfSignedCertificat", 5);
            client.setUsedSelfSignedCertificat(true);
        }
        try {
            client.execute(2);
        }catch (Exception e) {
            Log.e("CardData", "sendToVtigerCrm; E: " + e.getMessage() + "; code - " + client.getResponseCode());
            return false;
        }
        responce = client.getResponse();
        // strip the byte order mark before parsing
        responce = responce.replaceFirst("\uFEFF", "");
        Log.d("CardData", "sendToVtigerCrm; response = " + responce, 5);
        if (responce == null)
            return false;

        JSONObject jsondata = new JSONObject(responce);
        boolean bResult = jsondata.getBoolean("success");
        if (bResult) {

            return true;

        } else {
            JSONObject errordata = jsondata.getJSONObject("error");
            String error_message = errordata.optString("message");
            String error_code = errordata.optString("code");
            ErrorLog.set(client.getResponseCode(), error_code, error_message,
                    false, ErrorLog.TypeTask.SAVE);
            Log.e("CardData", "sendToVtigerCrm; Error code: " + error_code
                    + "; message: " + error_message);
        }

        return false;
    }

    private void addItemToXmlForZohoCrm(Document doc, Element tag,
                                        String FieldName, String value) throws Exception {

        Element fl = doc.createElement("FL");
        if (!TextUtils.isEmpty(value))
            fl.appendChild(doc.createTextNode(value));
        tag.appendChild(fl);
        Attr lf_attr = doc.createAttribute("val");
        lf_attr.setValue(FieldName);
        fl.setAttributeNode(lf_attr);

    }
}
