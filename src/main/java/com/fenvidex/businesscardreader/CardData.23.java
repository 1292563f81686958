package com.fenvidex.businesscardreader;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CardData {

	private static final String[] bcrFieldsForInsightlyCrm       = new String[] {
        "MiddleName", "FirstName", "LastName",                      // person name
        "Work", "Mobile", "Fax",                                    // phones
        "Company", "JobDepartment", "JobPosition",                  // job info
        "Web", "Email",                                             // web-info
        "StreetAddress", "City", "Region", "ZipCode", "Country",    // address info
        "skype", "twitter", "facebook", "linkedin",                 // social info
        "DescrWithoutUrls",                                         // note info
	};

    private static final String[] bcrFieldsForInfusionsoftCrm       = new String[] {
            "MiddleName", "FirstName", "LastName",                      // person name
            "Work", "Mobile", "Fax",                                    // phones
            "Company", "JobDepartment", "JobPosition",                  // job info
            "Web", "Email",                                             // web-info
            "StreetAddress", "City", "Region", "ZipCode", "Country",    // address info
            "skype", "twitter", "facebook", "linkedin",                 // social info
            "Description",                                         // note info
    };



    private String locationFullAddress  = "";
    private boolean isSeekLocationFullAddress = false;
    // OAuth: refreshes the access token with the stored refresh token
    private String[] refreshInfusionsoftToken(Context context) throws Exception {

        String url = "https://api.infusionsoft.com/token";
        Log.d("CardData", "refreshInfusionsoftToken; url: " + url, 4);
        // The request body is built as newline-separated key=value pairs, so the stored refresh
        // token must not contain "\n" or "=".
        String param = "grant_type=refresh_token\nrefresh_token=" + CrmData.getCrmPassword(context);

        RestClient client = new RestClient(url);
        client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        String credentials = "YOUR_CLIENT_ID:YOUR_CLIENT_SECRET";

        String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
        client.addHeader("Authorization", "Basic " + base64EncodedCredentials);

        if (TextUtils.isEmpty(param) == false)
        {
            // Parameters are split on "\n" and each one on "="; a value that itself contains "="
            // keeps only the text before its second "=", and a part with no "=" throws
            // ArrayIndexOutOfBoundsException.
            String [] prms = param.split("\n");

            if(prms.length > 1) // more than one parameter
            {
                for (String s : prms)
                {
                    String[] tmp = s.split("=");
                    client.addParam(tmp[0], tmp[1]);
                }
            }
            else
            {
                String [] tmp = param.split("=");
                client.addParam(tmp[0], tmp[1]);
            }
        }
        try {
            client.execute(2);
            String response = client.getResponse();
            int code = client.getResponseCode();
            Log.d("CardData", "refreshInfusionsoftToken;  code: " + code);

            Log.i("CardData", "refreshInfusionsoftToken; code:  " + code, 4);

            // The body is parsed before the status is checked, so a non-JSON error body throws and
            // ends in the catch, returning null.
            JSONObject json = new JSONObject(response);

            if(code == 200)
            {
                // On success both tokens returned by the server replace the stored ones; the new
                // refresh token goes in the password slot, which the next refresh then reads.
                CrmData.saveCrmAccountInfo(context, CrmData.getCrmUrl(context), "", json.getString("refresh_token"), "", json.getString("access_token"), true);
                // Returns {status code as text, new access token}; any other status, or any
                // exception, falls through to null.
                String[] ss = new String[] {"" + code, json.getString("access_token")};
                return ss;
            }
        }
        catch (Exception e) {
            Log.e("CardData", "refreshInfusionsoftToken; E: " + e.getMessage(), 1);
        }
        return null;
    }

    /**
     * Builds a DataService.getAppSetting call for Contact / optionphonetypes, posts it with the
     * access token, and keeps the "app" cookie. The result is always null; its only effect is
     * saving the cookie and replaying the request.
     */
    private String getCookieInInfusionsoftCrm(Context context, String password, int method, String cookieVal, String param, String restXmlDate) {
        String xmlDate = "";
        try {

            DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();

            Document document = documentBuilder.newDocument();

            Element root = document.createElement("methodCall");
            document.appendChild(root);

            // methodName param
            addItemToXmlForInfusionCrm(document, root, "methodName", "DataService.getAppSetting");

            // params
            Element paramsNode = document.createElement("params");
            root.appendChild(paramsNode);

            // Module name sent as the second XML-RPC parameter.
            String creatingField = "Contact";

            //password
            addItemExToXmlForInfusionCrmCredential(document, paramsNode, "string", password);
            //module type
            addItemExToXmlForInfusionCrmCredential(document, paramsNode, "string", creatingField);
            //setting name
            addItemExToXmlForInfusionCrmCredential(document, paramsNode, "string", "optionphonetypes");

            DOMSource domSource = new DOMSource(document);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();

            transformer.transform(domSource, result);

            xmlDate = writer.toString();
            Log.d("CardData", "getCookieInInfusionsoftCrm; XML created", 4);
        }
        catch (ParserConfigurationException e1) {
            Log.e("CardData", "getCookieInInfusionsoftCrm; E1: " + e1.getMessage(), 1);
        }
        catch (TransformerException e2) {
            Log.e("CardData", "getCookieInInfusionsoftCrm; E2: " + e2.getMessage(), 1);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("CardData", "getCookieInInfusionsoftCrm; E2: " + e.getMessage(), 1);
        }

        // If building the XML failed above, xmlDate stays empty and an empty body is still sent.
        String url = "https://api.infusionsoft.com/crm/xmlrpc/v1";
        Log.d("CardData", "getCookieInInfusionsoftCrm;  url: " + url);
        RestClient client = new RestClient(url);

        client.addParam("access_token", password);
        client.addHeader("Content-Type", "text/xml");
        client.setXML(xmlDate);

        try {
            client.execute(4);
            String response = client.getResponse();
            int code = client.getResponseCode();

            if(code == 200 && TextUtils.isEmpty(response) == false) {

                // The cookie is saved in the URL slot of the account info, and the request given
                // by the caller is replayed with it.
                String cookie = client.getCookies("app");
                if (TextUtils.isEmpty(cookie) == false) {
                    CrmData.saveCrmAccountInfo(context, cookie, "", CrmData.getCrmPassword(context), "", CrmData.getCrmSecurityKey(context), true);
                    infusionsoftXmlRequest(context, password, method, cookie, param, restXmlDate);
                }
            }

            Log.d("CardData", "getCookieInInfusionsoftCrm;  app: " + client.getCookies("app"));

            Log.d("CardData", "getCookieInInfusionsoftCrm;  code: " + code + ";  response = " + response);

            if (response != null) {
                JSONObject xmlJSONObj = null;
                try {
                    // The parsed response is only logged; null is returned whether or not parsing
                    // works.
                    xmlJSONObj = XML.toJSONObject(response);
                    Log.d("CardData", "getCookieInInfusionsoftCrm(); xmlJSONObj = " + xmlJSONObj.toString(), 1);
                    return null;

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e) {
            Log.e("CardData", "getCookieInInfusionsoftCrm; E: " + e.getMessage() + "; code - " + client.getResponseCode(), 1);
        }

        return null;
    }

    /**
     * Creates <FieldName> under node; an empty or null value leaves the element without text
     * instead of adding an empty text node.
     */
    public static void addItemToXmlForInfusionCrm(Document document, Element node, String FieldName, String value) throws Exception {
        Element fl = document.createElement(FieldName);

        if (TextUtils.isEmpty(value) == false) {
            fl.appendChild(document.createTextNode(value));
        }
        node.appendChild(fl);
    }

    /**
     * Wraps sendToInfusionsoftCrm so that any exception is logged and reported as false.
     */
    private boolean sendToInfusionsoftCrmDirectly(Context context) {
        try {
            return sendToInfusionsoftCrm(context);
        }
        catch (Exception e) {
            Log.e("CardData", "sendToInfusionsoftCrmDirectly; E: " + e.getMessage());
        }
        return false;
    }

    /**
     * Builds a Contact from the card fields and sends it with DataService.add. Returns true only
     * on HTTP 200, a body without "fault", and an integer id in the response.
     */
    private boolean sendToInfusionsoftCrm(Context context) throws Exception {
        String param = "";

        // check
        if (bcrFieldsForInfusionsoftCrm.length != crmFieldsForInfusionsoftCrm.length) {
            Log.e("CardData", "sendToInfusionsoftCrm; bcrFieldsForInfusionsoftCrm.length != bcrFieldsForInfusionsoftCrm.length");
            return false;
        }

        String department = "";
        String social = "";

        for (int fieldIndex = 0; fieldIndex < bcrFieldsForInfusionsoftCrm.length; ++fieldIndex) {

            // get all fields in the contact for Infusionsoft CRM

            String value = getField(bcrFieldsForInfusionsoftCrm[fieldIndex], 0);

            // A company name is replaced by the CRM company id, found or created. If the lookup
            // fails, the value becomes "" and the field is left out.
            if(bcrFieldsForInfusionsoftCrm[fieldIndex].equalsIgnoreCase("Company") && TextUtils.isEmpty(value) == false) {
                // value becomes the company id
                value = searchOrAddCompanyInInfusionsoftCrm(context, value);
            }

            // Social fields are not sent on their own; they are gathered into one "name: value;
            // \r" string that is appended to Description later.
            if (crmFieldsForInfusionsoftCrm[fieldIndex].equalsIgnoreCase("soc") && TextUtils.isEmpty(value) == false) {
                // The label comes from the Insightly table, which lines up with the Infusionsoft
                // table at these positions.
                social = social + bcrFieldsForInsightlyCrm[fieldIndex] + ": " + value + "; \r";
            }
            else if (bcrFieldsForInfusionsoftCrm[fieldIndex].equalsIgnoreCase("JobDepartment")) {
                // JobDepartment is not sent on its own; it is folded into JobPosition, which comes
                // right after it in the table order.
                department = value;
            }
            else {
                if(bcrFieldsForInfusionsoftCrm[fieldIndex].equalsIgnoreCase("JobPosition") && TextUtils.isEmpty(department) == false) {
                    // Example: position "Manager", department "Sales" gives "Manager Sales"; an
                    // empty position gives just "Sales" after trim.
                    value = String.format("%s %s", value, department).trim();
                }

                // Description is last in the table, so by now every social value has been
                // collected.
                if(bcrFieldsForInfusionsoftCrm[fieldIndex].equalsIgnoreCase("Description") && TextUtils.isEmpty(social) == false) {
                    value = String.format("%s %s", value, social).trim();
                }

                // A CRM field name of the form "Name Type" adds two pairs, Name=value and
                // NameType=Type, each ending in a newline.
                if (crmFieldsForInfusionsoftCrm[fieldIndex].contains(" ") && TextUtils.isEmpty(value) == false) {
                    if (TextUtils.isEmpty(value) == false) {
                        String[] ss = crmFieldsForInfusionsoftCrm[fieldIndex].split(" ");
                        param += ss[0] + "=" + value + "\n";
                        param += ss[0] + "Type"+"=" + ss[1] + "\n";
                    }
                }
                else if (TextUtils.isEmpty(value) == false) {
                    // The newline is left off only after the last table field; if that field is
                    // empty, the param string ends with "\n", and split drops that trailing empty
                    // part.
                    param += crmFieldsForInfusionsoftCrm[fieldIndex] + "=" + value;
                    if (fieldIndex < bcrFieldsForInfusionsoftCrm.length - 1) {
                        param += "\n";
                    }
                }
            }
        }

        // The param string must stay in key=value form with newline separators, because
        // createRequestInInfusionsoftCrm parses it back in that form.
        String xmlDate = createRequestInInfusionsoftCrm(context, "DataService.add", "Contact", "", param);

        String [] res2 = infusionsoftXmlRequest(context, CrmData.getCrmSecurityKey(context), 4, "", "", xmlDate);
        if(res2 != null) {
            JSONObject xmlJSONObj = null;
            try {
                xmlJSONObj = XML.toJSONObject(res2[1]);
                Log.d("CardData", "createContactInInfusionsoftCrm(); xmlJSONObj = " + xmlJSONObj.toString());

                if(res2[0].equals("200") && res2[1].contains("fault") == false) {

                    JSONObject responseResult = xmlJSONObj.getJSONObject("methodResponse");
                    JSONObject paramsResult = responseResult.getJSONObject("params");
                    JSONObject paramResult = paramsResult.getJSONObject("param");
                    JSONObject valueResult = paramResult.getJSONObject("value");
                    // Used only as a check: a missing i4 id throws JSONException, and the method
                    // then returns false.
                    valueResult.getString("i4");
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }


    /**
     * Builds an XML-RPC search call and posts it. Methods whose name contains "query" send limit,
     * page 0 and a one-member search struct; other methods send the search value as a plain
     * string. The last parameter is always the list of fields to return.
     */
    private String[] searchRequestInInfusionsoftCrm(Context context, String methodName, String searchModule, String searchField, String searchValue, int limit, String[] searchingFields) throws Exception {
        String xmlDate = "";
        String api_key = CrmData.getCrmSecurityKey(context);

        try {
            DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();

            Document document = documentBuilder.newDocument();

            Element root = document.createElement("methodCall");
            document.appendChild(root);

            // methodName param
            addItemToXmlForInfusionCrm(document, root, "methodName", methodName);

            // params
            Element paramsNode = document.createElement("params");
            root.appendChild(paramsNode);

            //api key
            addItemExToXmlForInfusionCrmCredential(document, paramsNode, "string", api_key);
            //module type
            addItemExToXmlForInfusionCrmCredential(document, paramsNode, "string", searchModule);

            // The parameter order is fixed by the order of the appends: key, module, then either
            // limit/page/struct or value, then the field list.
            if(methodName.contains("query")) {
                //limit and page
                int page = 0;

                addItemExToXmlForInfusionCrmCredential(document, paramsNode, "int", "" + limit);
                addItemExToXmlForInfusionCrmCredential(document, paramsNode, "int", "" + page);

                //searching
                addSearchValueItemExToXmlForInfusionCrm(document, paramsNode, searchField, searchValue);
            }
            else {
                addItemExToXmlForInfusionCrmCredential(document, paramsNode, "string", searchValue);
            }

            //returned fields
            addSearchRetFieldItemExToXmlForInfusionCrm(document, paramsNode, searchingFields);

            DOMSource domSource = new DOMSource(document);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();

            transformer.transform(domSource, result);

            xmlDate = writer.toString();
        } catch (Exception e) {
            Log.e("CardData", "searchRequestInInfusionsoftCrm(); E:  " + e.getMessage());
        }
        catch (TransformerFactoryConfigurationError transformerFactoryConfigurationError) {
            Log.e("CardData", "searchRequestInInfusionsoftCrm(); E:  " + transformerFactoryConfigurationError.getMessage());
        }

        return infusionsoftXmlRequest(context, CrmData.getCrmSecurityKey(context), 4, "", "", xmlDate);
    }

    /**
     * Adds <param><value><struct> holding one member, Category = searchValue, as a string.
     */
    private void addSearchValueItemExToXmlForInfusionCrm(Document document, Element RootNode, String Category, String searchValue) throws Exception {
        Element ParamNode = document.createElement("param");
        RootNode.appendChild(ParamNode);

        Element ValueNode = document.createElement("value");
        ParamNode.appendChild(ValueNode);

        Element StructNode = document.createElement("struct");
        ValueNode.appendChild(StructNode);

        addItemExToXmlForInfusionCrm(document, StructNode, "string", Category, searchValue);
    }

    /**
     * Adds <member><name>Category</name><value><type>value</type></value></member> to RootNode.
     */
    private void addItemExToXmlForInfusionCrm(Document document, Element RootNode, String type, String Category, String value) throws Exception {
        Element ItemNode = document.createElement("member");
        RootNode.appendChild(ItemNode);

        addItemToXmlForInfusionCrm(document, ItemNode, "name", Category);

        Element ValueNode = document.createElement("value");
        ItemNode.appendChild(ValueNode);

        addItemToXmlForInfusionCrm(document, ValueNode, type, value);
    }

    /**
     * Adds a positional <param><value><FieldName>value</FieldName></value></param>; FieldName is
     * the XML-RPC type tag, such as "string" or "int".
     */
    public static void addItemExToXmlForInfusionCrmCredential(Document document, Element RootNode, String FieldName, String value) throws Exception {
        Element ItemNode = document.createElement("param");
        RootNode.appendChild(ItemNode);

        Element ValueNode = document.createElement("value");
        ItemNode.appendChild(ValueNode);

        addItemToXmlForInfusionCrm(document, ValueNode, FieldName, value);
    }

    /**
     * Adds one array parameter that lists the field names to return, each as a string value.
     */
    private void addSearchRetFieldItemExToXmlForInfusionCrm(Document document, Element RootNode, String[] searchingFields) throws Exception {
        Element ParamNode = document.createElement("param");
        RootNode.appendChild(ParamNode);

        Element ValueNode = document.createElement("value");
        ParamNode.appendChild(ValueNode);

        Element ArrayNode = document.createElement("array");
        ValueNode.appendChild(ArrayNode);

        Element StructNode = document.createElement("data");
        ArrayNode.appendChild(StructNode);

        for(int i = 0 ; i < searchingFields.length ; i++) {
            Element DataValueNode = document.createElement("value");
            StructNode.appendChild(DataValueNode);

            addItemToXmlForInfusionCrm(document, DataValueNode, "string", searchingFields[i]);
        }
    }

    /**
     * Returns the id of a company with this exact name, creating the company when the search finds
     * nothing. Returns "" on an error or a fault response.
     */
    private String searchOrAddCompanyInInfusionsoftCrm(Context context, String company) throws Exception {
        //DataService.query request: key, Company, company name, limit, page, returned columns

        String [] searchingFields = {"Id"};
        // Returns up to 1000 matches, page 0, and only the Id column.
        String [] res2 = searchRequestInInfusionsoftCrm(context, "DataService.query", "Company", "Company", company, 1000, searchingFields);
        try {
            if(res2 != null) {
                JSONObject xmlJSONObj = null;
                xmlJSONObj = XML.toJSONObject(res2[1]);
                if(xmlJSONObj != null) {
                    Log.d("CardData", "searchOrAddCompanyInInfusionsoftCrm();  search xmlJSONObj = " + xmlJSONObj.toString());

                    if (res2[0].equals("200") && res2[1].contains("fault") == false) {

                        JSONObject arrayValueResult = null;

                        JSONObject responseResult = xmlJSONObj.getJSONObject("methodResponse");
                        JSONObject paramsResult = responseResult.getJSONObject("params");
                        JSONObject paramResult = paramsResult.getJSONObject("param");
                        JSONObject valueResult = paramResult.getJSONObject("value");
                        JSONObject arrayResult = valueResult.getJSONObject("array");
                        try {
                            // get company
                            arrayValueResult = arrayResult.getJSONObject("data");
                        } catch (JSONException e) {
                            Log.e("CardData", " searchOrAddCompanyInInfusionsoftCrm() Not Find company E: => " + e.getMessage());
                            e.printStackTrace();
                        }

                        if (arrayValueResult == null) {
                            // create Company
                            return createCompanyInInfusionsoftCrm(context, company);
                        } else {
                            // get company ID
                            JSONArray arrayData = arrayValueResult.optJSONArray("value");
                            if (arrayData == null) {
                                JSONObject jsonData = arrayValueResult.getJSONObject("value");
                                if (jsonData != null) {
                                    JSONObject jsonStruct = jsonData.getJSONObject("struct");
                                    JSONObject jsonMember = jsonStruct.getJSONObject("member");
                                    JSONObject jsonVal = jsonMember.getJSONObject("value");
                                    // The XML-RPC integer id is read from the i4 tag of the single
                                    // member.
                                    String companyID = jsonVal.getString("i4");
                                    return companyID;
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (JSONException e) {
            Log.e("CardData", " searchOrAddCompanyInInfusionsoftCrm() E: => " + e.getMessage());
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Adds a Company record named company and returns its new id as text, or "" if there is no
     * key, on a fault, or on a parse error.
     */
    private String createCompanyInInfusionsoftCrm(Context context, String company) throws Exception {
        String api_key = CrmData.getCrmSecurityKey(context);

        // Without an API key no request is sent.
        if(TextUtils.isEmpty(api_key)) {
            return "";
        }

        Log.d("CardData", "createCompanyInInfusionsoftCrm();  Company:" + company);

        try {
            String param = "";

            // A name containing "\n" or "=" would break the key=value parsing in
            // createRequestInInfusionsoftCrm.
            param += "Company=" + company;

            String xmlDate = createRequestInInfusionsoftCrm(context, "DataService.add", "Company", "", param);

            String [] res2 = infusionsoftXmlRequest(context, CrmData.getCrmSecurityKey(context), 4, "", "", xmlDate);
            if(res2 != null) {
                JSONObject xmlJSONObj = null;
                try {
                    xmlJSONObj = XML.toJSONObject(res2[1]);
                    Log.d("CardData", "createCompanyInInfusionsoftCrm(); xmlJSONObj = " + xmlJSONObj.toString());

                }
                catch (JSONException e) {
                    Log.e("CardData", "createCompanyInInfusionsoftCrm(); E:  " + e.getMessage());
                    e.printStackTrace();
                    return "";
                }

                if(res2[0].equals("200") && res2[1].contains("fault") == false) {

                    JSONObject responseResult = xmlJSONObj.getJSONObject("methodResponse");
                    JSONObject paramsResult = responseResult.getJSONObject("params");
                    JSONObject paramResult = paramsResult.getJSONObject("param");
                    JSONObject valueResult = paramResult.getJSONObject("value");
                    return valueResult.getString("i4");
                }
            }

        }
        catch (JSONException e) {
            Log.e("CardData", "createCompanyInInfusionsoftCrm(); E:  " + e.getMessage());
            e.printStackTrace();
        }
        return "";
    }

    //builds an XML-RPC request for infusionsoft crm
    private String createRequestInInfusionsoftCrm(Context context, String methodName, String creatingField, String id, String param) throws Exception {
        String xmlDate = "";
        String api_key = CrmData.getCrmSecurityKey(context);
        //creatingField - module type, id - optional record id
        Log.d("CardData", "createRequestInInfusionsoftCrm(); creatingField = " + creatingField);
        Log.d("CardData", "createRequestInInfusionsoftCrm(); methodName = " + methodName);

        try {
            DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();

            Document document = documentBuilder.newDocument();

            Element root = document.createElement("methodCall");
            document.appendChild(root);

            // methodName param
            addItemToXmlForInfusionCrm(document, root, "methodName", methodName);

            // params
            Element paramsNode = document.createElement("params");
            root.appendChild(paramsNode);

            //api key
            addItemExToXmlForInfusionCrmCredential(document, paramsNode, "string", api_key);

            if(TextUtils.isEmpty(creatingField) == false) {
                //module type
                addItemExToXmlForInfusionCrmCredential(document, paramsNode, "string", creatingField);
            }
            // id
            if(TextUtils.isEmpty(id) == false) {
                addItemExToXmlForInfusionCrmCredential(document, paramsNode, "string", id);
            }

            // params
            Element paramNode = document.createElement("param");
            paramsNode.appendChild(paramNode);

            Element valueNode = document.createElement("value");
            paramNode.appendChild(valueNode);

            Element structNode = document.createElement("struct");
            valueNode.appendChild(structNode);

            if (TextUtils.isEmpty(param) == false)
            {
                // Each line must be key=value. A value containing "=" is cut at that "=", and a
                // line without "=" throws and yields "".
                String [] prms = param.split("\n");

                if(prms.length > 1) // more than one parameter
                {
                    for (String s : prms)
                    {
                        String[] tmp = s.split("=");
                        addItemExToXmlForInfusionCrm(document, structNode, "string", tmp[0], tmp[1]);
                    }
                }
                else
                {
                    String [] tmp = param.split("=");
                    addItemExToXmlForInfusionCrm(document, structNode, "string", tmp[0], tmp[1]);
                }
            }

            DOMSource domSource = new DOMSource(document);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();

            transformer.transform(domSource, result);

            xmlDate = writer.toString();
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.e("CardData", "createRequestInInfusionsoftCrm(); E:  " + e.getMessage());
        }
        catch (TransformerFactoryConfigurationError transformerFactoryConfigurationError) {
            transformerFactoryConfigurationError.printStackTrace();
            Log.e("CardData", "createRequestInInfusionsoftCrm(); E:  " + transformerFactoryConfigurationError.getMessage());
        }

        Log.d("CardData", "createRequestInInfusionsoftCrm(); xmlDate length = " + xmlDate.length());
        return xmlDate;
    }

    /**
     * Holds a record id together with its JSON data.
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

    /**
     * Looks up a full address in the background. The flag shows the lookup is in progress; a
     * non-empty result is stored and applied to the card on the UI thread.
     */
    private class GetAddressTask extends AsyncTask<Void, Void, String> {
        String url;
        String res;
        Context context;

        public GetAddressTask(String httpRequest, Context context ){
            this.context = context;
            url=httpRequest;
        }
        @Override
        protected void onPreExecute() {	// Runs on the UI thread before doInBackground
            super.onPreExecute();
            isSeekLocationFullAddress = true;
        }

        @Override
        protected String doInBackground(Void... params) {
            res = Utils.httpAddressLocation(url);
            return res;
        }

        @Override
        protected void onPostExecute(String result) {	// Runs on the UI thread after doInBackground
            super.onPostExecute(result);
            // The flag is cleared even when the lookup returns nothing, so an empty result leaves
            // the previous address in place.
            isSeekLocationFullAddress = false;
            if(TextUtils.isEmpty(result) == false) {
                locationFullAddress = result;
                UpdateAddress(context);
            }
            Log.d("CardData", "GetAddressTask result = " + result, 1);
        }
    }

}
