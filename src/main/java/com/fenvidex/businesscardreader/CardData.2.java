package com.fenvidex.businesscardreader;

import android.text.TextUtils;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Email;
import ezvcard.property.Telephone;
import ezvcard.property.Url;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CardData {
	private static final String[] instantMessengers = new String[] { "skype" };
	private static final String[] socialNetworksShort = new String[] {
			"facebook", "twitter", "linkedin" };
	private static final String[] socialNetworks = new String[] {
			"facebook.com", "twitter.com", "linkedin.com" };

	private long storageDataTime = 0;

	private String FullName = "";
	private String FirstName = "";
	private String LastName = "";
	private String MiddleName = "";
	private String ExtraName = "";
	private String Attach = "";

	String Work = "";
	String Home = "";
	String Mobile = "";
	String Fax = "";

	private String Company = "";
	private String Job = "";
	private String JobPosition = "";
	private String JobDepartment = "";
	private String Address = "";
	private String ZipCode = "";
	private String Country = "";
	private String Region = "";
	private String City = "";
	private String StreetAddress = "";

	private String Email = "";
	private String Web = "";
	private String Note = "";
	private String VoiceNote = "";
	private String ImgNote = "";
	private String AboutCompanyNote = "";
	private String skype = "";
	private String facebook = "";
	private String twitter = "";
	private String linkedin = "";

	private String Sourse = "";

	private ArrayList<NameValuePair> customDataArray = new ArrayList<NameValuePair>();

	public boolean setDataFromVCard(String tmp) {
		if (tmp == null) {
			return false;
		}
		int cnt = 0;
		VCard vcard = null;
		try {

			vcard = Ezvcard.parse(tmp).first();
			if (!TextUtils.isEmpty(vcard.getStructuredName().getGiven())) {
				cnt++;
				setData("FirstName", vcard.getStructuredName().getGiven(),
						false);
			}

			if (!TextUtils.isEmpty(vcard.getStructuredName().getFamily())) {
				cnt++;
				setData("LastName", vcard.getStructuredName().getFamily(),
						false);
			}

			String midlN = "";
			if (vcard.getStructuredName().getAdditionalNames() != null
					&& vcard.getStructuredName().getAdditionalNames().size() > 0) {
				for (String s : vcard.getStructuredName().getAdditionalNames()) {
					midlN += " " + s;
				}

			}
			if (!TextUtils.isEmpty(midlN.trim())) {
				cnt++;
				setData("MiddleName", midlN.trim(), false);
			}

			List<Telephone> list = vcard.getTelephoneNumbers();
			if (vCardPhoneParser(list)) {
				cnt++;
			}
		} catch (Exception e) {
			// Returns true if any name or phone field was already stored before the failure. A
			// null structured name lands here, so e-mail, URL, organisation and address are then
			// never read.
			Log.e("CardData", "handleSendFile; E "
					+ e.getMessage());
			// Each later block has its own try, so one missing part (no org, no title, empty list)
			// skips just that field and keeps the count.
			return cnt > 0;
		}

		try {
			List<Email> emailList = vcard.getEmails();
			if (emailList != null) {
				Email em = null;
				// With one e-mail it is taken as is. With several, the first typed WORK wins, and
				// otherwise the first in the list. An empty list throws on get(0), which the empty
				// catch swallows.
				if (emailList.size() > 1) {
					for (Email e : emailList) {
						if (e.getTypes().contains(EmailType.WORK)) {
							em = e;
							break;
						}
					}
				}
				if (em == null)
					em = emailList.get(0);

				if (!TextUtils.isEmpty(em.getValue())) {
					cnt++;
					setData("email", em.getValue(), false);
				}

			}
		} catch (Exception e) {
		}

		try {
			List<Url> urllList = vcard.getUrls();
			if (urllList != null
					&& !TextUtils.isEmpty(vcard.getUrls().get(0).getValue())) {
				cnt++;
				setData("web", vcard.getUrls().get(0).getValue(), false);
			}
		} catch (Exception e) {
		}

		try {
			if (!TextUtils.isEmpty(vcard.getOrganization().getValues().get(0))) {
				cnt++;
				setData("Company", vcard.getOrganization().getValues()
						.get(0), false);
			}
		} catch (Exception e) {
		}

		try {
			if (!TextUtils.isEmpty(vcard.getTitles().get(0).getValue())) {
				cnt++;
				setData("JOB_POSITION", vcard.getTitles().get(0).getValue(),
						false);
			}
		} catch (Exception e) {
		}

		try {
			List<Address> adrList = vcard.getAddresses();
			if (adrList != null) {
				Address adr = null;
				if (adrList.size() > 1) {
					for (Address a : adrList) {
						if (a.getTypes().contains(AddressType.WORK)) {
							adr = a;
							break;
						}
					}
				}
				if (adr == null)
					adr = adrList.get(0);

				if (!TextUtils.isEmpty(adr.getStreetAddressFull())) {
					cnt++;
					setData("StreetAddress", adr.getStreetAddressFull(), false);
				}
				if (!TextUtils.isEmpty(adr.getCountry())) {
					cnt++;
					setData("Country", adr.getCountry(), false);
				}
				if (!TextUtils.isEmpty(adr.getRegion())) {
					cnt++;
					setData("Region", adr.getRegion(), false);
				}
				// A PO box takes precedence over the postal code for ZipCode. Each filled address
				// part adds one to cnt separately.
				if (!TextUtils.isEmpty(adr.getPoBox())) {
					cnt++;
					setData("ZipCode", adr.getPoBox(), false);
				} else if (!TextUtils.isEmpty(adr.getPostalCode())) {
					cnt++;
					setData("ZipCode", adr.getPostalCode(), false);
				}

				if (!TextUtils.isEmpty(adr.getLocality())) {
					cnt++;
					setData("City", adr.getLocality(), false);
				}

			}
		} catch (Exception e) {
		}
		return cnt > 0;
	}

	private boolean vCardPhoneParser(List<Telephone> list) {
		if (list == null) {
			return false;
		}
		if (list.size() == 0) {
			return false;
		}
		// A single number is stored as Work whatever its type, so type matching only happens with
		// two or more numbers.
		if (list.size() == 1) {
			setData("Work", list.get(0).getText(), false);
			return true;
		}

		// Slot order matters: FAX is matched first so a fax also typed WORK goes to Fax, not Work.
		// The last slot (HOME) is only a donor: it is never written out by setData, only used to
		// fill earlier empty slots.
		String[] phArr = new String[] { "FAX", "MOBILE", "WORK", "HOME" };
		String[] phArrVal = new String[phArr.length];
		TelephoneType[] tp = new TelephoneType[] { TelephoneType.FAX,
				TelephoneType.CELL, TelephoneType.WORK, TelephoneType.HOME };

		int i = 0;
		int j;

		for (i = 0; i < phArr.length; i++) {
			phArrVal[i] = "";
			String s = phArr[i];
			String tmp = "";
			int tmploc = -1;
			for (j = 0; j < list.size(); j++) {
				Telephone t = list.get(j);
				if (t.getTypes().contains(tp[i])) {
					// a fax number that is also marked as work wins at once
					if (i == 0 && t.getTypes().contains(TelephoneType.WORK)) {
						phArrVal[i] = t.getText();
						// Removing the match shrinks the list so later slots cannot claim the same
						// number. The loop breaks right after, so the index shift does no harm
						// here.
						list.remove(j);
						break;
					}
					// Without an early win, the last matching entry in the list is kept, and it is
					// removed only after the scan.
					tmp = t.getText();
					tmploc = j;
				}
			}
			if (TextUtils.isEmpty(phArrVal[i])) {
				if (!TextUtils.isEmpty(tmp)) {
					phArrVal[i] = tmp;
					list.remove(tmploc);
				}
			}
		}

		// fill empty slots from the home number or from untyped leftovers
		for (i = 0; i < phArr.length - 1; i++) {
			if (TextUtils.isEmpty(phArrVal[i])) {
				if (!TextUtils.isEmpty(phArrVal[phArr.length - 1])) {
					phArrVal[i] = phArrVal[phArr.length - 1];
					phArrVal[phArr.length - 1] = "";
				} else if (list.size() > 0) {
					phArrVal[i] = list.get(0).getText();
					list.remove(0);
				}
			}
		}

		for (i = 0; i < phArr.length - 1; i++) {
			if (!TextUtils.isEmpty(phArrVal[i])) {
				setData(phArr[i], phArrVal[i], false);
			}
		}

		return true;

	}

	private boolean seekSocialNetwork(String item) {
		int itemSocNetIndex = 0;
		for (itemSocNetIndex = 0; itemSocNetIndex < socialNetworks.length; itemSocNetIndex++) {
			if ((!item.contains(socialNetworks[itemSocNetIndex]))
					&& (!item.contains(socialNetworksShort[itemSocNetIndex])))
				continue;
			String FieldValue;
			int index;
			if (item.contains(socialNetworks[itemSocNetIndex])) {
				index = item.indexOf(socialNetworks[itemSocNetIndex]);
				FieldValue = "www." + item.substring(index).trim();
				FieldValue = Utils.validAndFixURL(FieldValue);
			} else {
				index = item.indexOf(socialNetworksShort[itemSocNetIndex]);
				FieldValue = "www."
						+ socialNetworks[itemSocNetIndex]
						+ "/"
						+ ValidateSocialNetworksName(item.substring(
								index + socialNetworksShort[itemSocNetIndex]
										.length()).trim());
			}
			setData(socialNetworksShort[itemSocNetIndex], FieldValue, true);
			return true;
		}
		return false;
	}

	private boolean setDataCheckWeb(String FieldName, String FieldValue) {
		if (FieldName.equalsIgnoreCase("web")) {
			return false;
		}
		setData(FieldName, FieldValue, true);
		return true;
	}

	private void fixAbyErr() {
		if (Company.contains("_ABBYY_")) {
			Log.i("CardData",
					"fixAbyErr have found _bla-bla_ , Company is - " + Company);
			Company = "";
			try {
				// take the company from the e-mail domain instead
				if (!TextUtils.isEmpty(Email)) {
					int index = Email.indexOf("@");
					if (index >= 0) {
						Company = Email.substring(index + 1);
						index = Company.indexOf(".");
						if (index >= 0) {
							Company = Company.substring(0, index);
						}

					}

				}
			} catch (Exception e) {
				Log.e("CardData", "fixAbyErr; E: " + e.getMessage());
				Company = "";
			}
		}

	}

	private void readExtraFields(Element subNode) {
		Element e;
		String fieldName;
		String fieldValue;
		NodeList nodeList = subNode.getElementsByTagName("fieldComponent");
		for (int j = 0; j < nodeList.getLength(); j++) {
			e = (Element) nodeList.item(j);
			fieldName = e.getAttribute("type");
			fieldValue = Utils.getXmlValue(e, "value");
			setData(fieldName, fieldValue, false);
			Log.i("CardData", "field name = " + fieldName
					+ "; fieldValue = " + fieldValue, 7);
		}

	}

	public boolean setDataFromXML(String DataXML) {
		if (DataXML == null) {
			return false;
		}
		// Only the first U+FEFF is removed, so a byte-order mark at the start does not reach the
		// XML parser.
		DataXML = DataXML.replaceFirst("\uFEFF", "");
		Document doc;
		try {
			doc = Utils.getDocument(DataXML);
			if (doc != null) {
				NodeList nodeList = doc.getElementsByTagName("field");
				for (int i = 0; i < nodeList.getLength(); i++) {
					Element e = (Element) nodeList.item(i);
					String fieldName = e.getAttribute("type");
					String fieldValue = Utils.getXmlValue(e, "value");
					// Top-level fields are stored with validation. Sub-components of Name, Job and
					// Address are then read without validation.
					setData(fieldName, fieldValue, true);
					Log.i("CardData", "field name = " + fieldName
							+ "; fieldValue = " + fieldValue, 7);
					if (isNeedExtansionForType(fieldName)) {
						readExtraFields(e);
					}
				}
			}
		} catch (Exception e) {
			Log.e("CardData", "setDataFromXML; E: " + e.getMessage());
			return false;
		}

		// Sourse is only set by a "Text" field, so this pass sees the raw recognised text after
		// all structured fields. It can overwrite any social or messenger value already set.
		if (!TextUtils.isEmpty(Sourse)) {

			String[] items = Sourse.split("\\r?\\n");
			for (String item : items) {

				if (item == null) {
					continue;
				}

				item = item.replaceAll("\n", "");
				item = item.replaceAll("\r", "").trim()
						.toLowerCase(Locale.US);

				if (TextUtils.isEmpty(item)) {
					continue;
				}
				boolean bInstMesFound = false;
				for (String itemMsg : instantMessengers) {
					// A line naming a messenger is never checked for social networks as well.
					if (item.contains(itemMsg)) {
						bInstMesFound = true;
						int index = item.indexOf(itemMsg);
						String FieldValue = item.substring(
								index + itemMsg.length()).trim();
						FieldValue = ValidateInstantMessenger(FieldValue);
						setData(itemMsg, FieldValue, true);
						break;
					}
				}

				if (!bInstMesFound) {
					seekSocialNetwork(item);
				}

			}

		}
		// The timestamp is set only on a successful parse, including a null document with no
		// fields.
		storageDataTime = new Date().getTime();
		return true;
	}

	private boolean isNeedExtansionForType(String FieldType) {
		if (FieldType.equalsIgnoreCase("Name")
				|| FieldType.equalsIgnoreCase("Job")
				|| FieldType.equalsIgnoreCase("Address")) {
			return true;
		}
		return false;
	}

	private boolean setData(String FieldName, String FieldValue,
			boolean bNeedValidationWebEmail) {

		Log.d("CardData", "NAME=" + FieldName + "; VALUE = "
				+ FieldValue);

		// Names are matched without case, so both camel-case and upper-snake forms map to the same
		// field. Unknown names make this return false and change nothing.
		if (FieldName.equalsIgnoreCase("Name")) {
			FullName = FieldValue;
		} else if (FieldName.equalsIgnoreCase("FirstName")
				|| FieldName.equalsIgnoreCase("FIRST_NAME")) {
			FirstName = FieldValue;
		} else if (FieldName.equalsIgnoreCase("LastName")
				|| FieldName.equalsIgnoreCase("LAST_NAME")) {
			LastName = FieldValue;
		} else if (FieldName.equalsIgnoreCase("MiddleName")
				|| FieldName.equalsIgnoreCase("MIDDLE_NAME")) {
			MiddleName = FieldValue;
		} else if (FieldName.equalsIgnoreCase("ExtraName")
				|| FieldName.equalsIgnoreCase("EXTRA_NAME")) {
			ExtraName = FieldValue;
		} else if (FieldName.equalsIgnoreCase("Attach")) {
			Attach = FieldValue;
		} else if (FieldName.equalsIgnoreCase("Work")) {
			Work = FieldValue;
		} else if (FieldName.equalsIgnoreCase("Home")) {
			Home = FieldValue;
		} else if (FieldName.equalsIgnoreCase("Phone")) {
			if (TextUtils.isEmpty(Work)) {
				Work = FieldValue;
			} else {
				Home = FieldValue;
			}
		} else if (FieldName.equalsIgnoreCase("Mobile")) {
			if (TextUtils.isEmpty(Mobile)) {
				Mobile = FieldValue;
			} else {
				if (TextUtils.isEmpty(Work)) {
					Work = FieldValue;
				} else if (TextUtils.isEmpty(Home)) {
					Home = FieldValue;
				}

			}
		} else if (FieldName.equalsIgnoreCase("Fax")) {
			if (TextUtils.isEmpty(Fax)) {
				Fax = FieldValue;
			} else {
				if (TextUtils.isEmpty(Home)) {
					Home = FieldValue;
				}

			}
		} else if (FieldName.equalsIgnoreCase("Company")) {
			Company = FieldValue;
		} else if (FieldName.equalsIgnoreCase("Job")) {
			Job = FieldValue;
		} else if (FieldName.equalsIgnoreCase("JobPosition")
				|| FieldName.equalsIgnoreCase("JOB_POSITION")) {
			JobPosition = FieldValue;
		} else if (FieldName.equalsIgnoreCase("JobDepartment")
				|| FieldName.equalsIgnoreCase("JOB_DEPARTMENT")) {
			JobDepartment = FieldValue;
		} else if (FieldName.equalsIgnoreCase("Address")) {
			Address = FieldValue;
		} else if (FieldName.equalsIgnoreCase("ZipCode")
				|| FieldName.equalsIgnoreCase("ZIP_CODE")) {
			ZipCode = FieldValue;
		} else if (FieldName.equalsIgnoreCase("Region")
				|| FieldName.equalsIgnoreCase("REGION")) {
			Region = FieldValue;
		} else if (FieldName.equalsIgnoreCase("Country")
				|| FieldName.equalsIgnoreCase("COUNTRY")) {
			Country = FieldValue;
		} else if (FieldName.equalsIgnoreCase("City")
				|| FieldName.equalsIgnoreCase("CITY")) {
			City = FieldValue;
		} else if (FieldName.equalsIgnoreCase("StreetAddress")
				|| FieldName.equalsIgnoreCase("STREET_ADDRESS")) {
			StreetAddress = FieldValue;
		} else if (FieldName.equalsIgnoreCase("Email")) {
			if (bNeedValidationWebEmail) {
				FieldValue = ValidateEmail(FieldValue);
			}
			if (TextUtils.isEmpty(Email)) {
				Email = FieldValue;
			} else if (!Email.contains(FieldValue)) {
				Email += " " + FieldValue;
			}
		} else if (FieldName.equalsIgnoreCase("Web")) {
			if (bNeedValidationWebEmail) {
				FieldValue = Utils.validAndFixURL(FieldValue);
			}
			if (TextUtils.isEmpty(Web)) {
				Web = FieldValue;
			} else if (!Web.contains(FieldValue)) {
				Web += " " + FieldValue;
			}
		} else if (FieldName.equalsIgnoreCase("Note")) {
			Note = FieldValue;
		} else if (FieldName.equalsIgnoreCase("VoiceNote")) {
			VoiceNote = FieldValue;
		} else if (FieldName.equalsIgnoreCase("AboutCompany")) {
			AboutCompanyNote = FieldValue;
		} else if (FieldName.equalsIgnoreCase("ImgNote")) {
			ImgNote = FieldValue;
		} else if (FieldName.equalsIgnoreCase("Text")) {
			Sourse = FieldValue;
		} else if (FieldName.equalsIgnoreCase(instantMessengers[0])) {
			skype = FieldValue;
		} else if (FieldName.equalsIgnoreCase(socialNetworks[0])
				|| FieldName.equalsIgnoreCase(socialNetworksShort[0])) {
			facebook = FieldValue;
		} else if (FieldName.equalsIgnoreCase(socialNetworks[1])
				|| FieldName.equalsIgnoreCase(socialNetworksShort[1])) {
			twitter = FieldValue;
		} else if (FieldName.equalsIgnoreCase(socialNetworks[2])
				|| FieldName.equalsIgnoreCase(socialNetworksShort[2])) {
			linkedin = FieldValue;
		} else {
			return false;
		}
		return true;
	}

	// ---------- custom data
	public void clearCustomData() {
		customDataArray.clear();
	}

	/**
	 * Adds a pair even when the name already exists. getCustomData then returns the first one,
	 * while JSON output keeps the last, because put overwrites the key.
	 */
	public boolean setCustomData(String FieldName, String FieldValue) {
		customDataArray.add(new NameValuePair(FieldName, FieldValue));
		return true;
	}

	public String getCustomData(String FieldName) {
		for (NameValuePair customData : customDataArray) {
			if (customData.getName().equals(FieldName)) {
				return customData.getValue();
			}
		}
		return "";
	}

	private void addCustomFieldsToJson(JSONObject json) {

		for (NameValuePair customData : customDataArray) {
			// Empty values are left out of the JSON.
			if (!TextUtils.isEmpty(customData.getValue()))
				try {
					json.put(customData.getName(), customData.getValue());
				} catch (JSONException e) {
					Log.e("CardData",
							"addCustomFieldsToJson; E: " + e.getMessage(),
							1);
				}
		}
	}

	// ---------- /custom data

	private String getFullName() {
		// Each part is joined with one space and trimmed, so empty parts leave no double spaces.
		// For example, "Ann", "", "Lee", "" gives "Ann Lee".
		String FullNameTmp = FirstName + " ";
		FullNameTmp = (FullNameTmp + MiddleName).trim() + " ";
		FullNameTmp = (FullNameTmp + LastName).trim() + " ";
		return (FullNameTmp + ExtraName).trim().trim();
	}

	private String getFullAddress() {
		// Same joining as the full name, in the order street, city, region, zip, country.
		String FullAddressTmp = StreetAddress + " ";
		FullAddressTmp = (FullAddressTmp + City).trim() + " ";
		FullAddressTmp = (FullAddressTmp + Region).trim() + " ";
		FullAddressTmp = (FullAddressTmp + ZipCode).trim() + " ";
		return (FullAddressTmp + Country).trim().trim();
	}

}
