package com.fenvidex.businesscardreader;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CardData {
	private String locationStr = "";  //Full String which can be stored in Mobile Contacts 
	private String locationUrlStr = ""; //Short String with the map link of the GPS position 
	private String locationFullAddress = "";
	private boolean isSeekLocationFullAddress = false;
	private String timeStamp = "";
	private String countryDef = ""; 
	private String locationRegion = "";
	private String locationCity = "";
	private String locationCountry = "";
	private Location locationGPS = null;
	private Location locationNetwork = null;
	private long storageDataTime = 0;
	private String AuthorInfo = "";
	private String FirstName = "";
	private String LastName = "";
	private String MiddleName = "";
	private String ExtraName = "";
	String Work = "";
	String Home = "";
	String Mobile = "";
	String Fax = "";
	private String Company = "";
	private String JobPosition = "";
	private String JobDepartment = "";
	private String ZipCode = "";
	private String Country = "";
	private String Region = "";
	private String City = "";
	private String StreetAddress = "";
	private String Email = "";
	private String Web = "";

	/**
	 * Fetches a readable address for the coordinates off the UI thread. isSeekLocationFullAddress
	 * is set in onPreExecute and cleared in onPostExecute, both on the main thread, so it blocks a
	 * second lookup while one is in flight.
	 */
	private class GetAddressTask extends AsyncTask<Void, Void, String> {
		Context context;
		String url;
		String res;
		
		public GetAddressTask(String url, Context context) {
			this.context = context;
			this.url = url;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isSeekLocationFullAddress = true;
		}

		@Override
		protected String doInBackground(Void... arg0) {
			res = Utils.httpAddressLocation(url);
			return res;
		}
		
		@Override		
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			isSeekLocationFullAddress = false;
			// An empty or null reply leaves the previous address untouched and does not rebuild
			// locationStr.
			if (!TextUtils.isEmpty(result)) {
				locationFullAddress = result;
				UpdateAddress(context);
			}
			Log.d("CardData", "GetAddressTask result = " + result, 1);
		}
		
	}

	/**
	 * Builds the timestamp note from storageDataTime using the device's own date and time formats.
	 * If storageDataTime is still 0, the text shows the epoch.
	 */
	private void updateTimeStampValue(Context context) { 
		DateFormat outDateFormat = android.text.format.DateFormat.getDateFormat(context);
		timeStamp = String.format(context.getResources().getString(R.string.contact_timestamp_label), 
					outDateFormat.format(new Date(storageDataTime)));
		DateFormat outTimeFormat = android.text.format.DateFormat.getTimeFormat(context);
		timeStamp += " " + outTimeFormat.format(new Date(storageDataTime));
	}
	
	private void updateCountryValue(Context context) {
		countryDef = context.getResources().getConfiguration().locale.getCountry();
	}

	/**
	 * Falls back to the first device account when there is no token mail. The owner name is read
	 * only on API 14 and newer. AuthorInfo is set only if a name or email was found, and otherwise
	 * keeps its old value.
	 */
	private void updateAuthorInfoValue(Context context) {
		String AuthorName = "";
		String AuthorEmail = "";
		try {
			AuthorEmail = GoogleHelper.getInstance().getTokenMail();
			if (TextUtils.isEmpty(AuthorEmail)) {
				AuthorEmail = Utils.getFirstAccountName(context);
			}
		} catch (Exception e) {
			Log.e("CardData", "updateAuthorInfoValue; E: (can't get E-mail) " + e.getMessage(), 1);
		}
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) { 
				AuthorName = Utils.getOwnerName(context);
			}
		} catch (Exception e) {
			Log.e("CardData", "updateAuthorInfoValue; E: (can't get Name) " + e.getMessage(), 1);
		}
		if (!TextUtils.isEmpty(AuthorName) || !TextUtils.isEmpty(AuthorEmail)) {
			// Trimming drops the joining space when one of the two parts is empty.
			AuthorInfo = String.format(context.getResources().getString(R.string.contact_author_label), (AuthorName + " " + AuthorEmail).trim());
		}
	}
	
	/**
	 * Picks one fix from the GPS and network locations set by setLocation. Returns null only when
	 * both are null, and a lone non-null fix is returned as is.
	 */
	private Location getLocation() {
		Location location = null;
		if (locationGPS != null || locationNetwork != null) {
			if (locationGPS != null && locationNetwork != null) {
				// Absolute age gap between the two fixes, in milliseconds; either provider may
				// hold the newer fix.
				long timeDiff = locationGPS.getTime() - locationNetwork.getTime();
				if (timeDiff < 0) timeDiff *= -1;
				// When both fixes are within 10 minutes of each other (600000 ms), the one with
				// the smaller accuracy radius wins. With a larger gap, the newer fix wins
				// regardless of accuracy.
				if (timeDiff <= 10*60*1000) {//10 minutes
					// Ties in accuracy go to the network fix.
					if (locationGPS.getAccuracy() < locationNetwork.getAccuracy()) {
						location = locationGPS;
					} else {
						location = locationNetwork;
					}
				} else {
					if (locationGPS.getTime() > locationNetwork.getTime()) {
						location = locationGPS;
					} else {
						location = locationNetwork;
					}
				}
			} else if (locationGPS != null) {
				location = locationGPS;
			} else {
				location = locationNetwork;
			}			
		}
		return location;
	}
	
	@SuppressWarnings("unused")
	private String getLatitude() {
		String Latitude = null;
		Location location = getLocation();
		if (location != null) {
			Latitude = "" + location.getLatitude();
		}
		return Latitude;
	}

	@SuppressWarnings("unused")
	private String getLongitude() {
		String Longitude = null;
		Location location = getLocation();
		if (location != null) {
			Longitude = "" + location.getLongitude();
		}
		return Longitude;
	}

	/**
	 * The new values only show up when there is no full geocoded address yet, because
	 * UpdateAddress prefers locationFullAddress.
	 */
	public void setAddress(Context context, String city, String region, String country) {
		locationRegion = region;
		locationCity = city;
		locationCountry = country;
		UpdateAddress(context);
	}

	/**
	 * Builds locationStr from the geocoded full address if one arrived, otherwise from
	 * city/region/country, then appends the map link. If both parts are empty, locationStr keeps
	 * its previous value instead of being cleared.
	 */
	private void UpdateAddress(Context context) {
		String str = "";
		String commaStr = "";
		if (TextUtils.isEmpty(locationFullAddress)) {
			// Joins city, region and country, then removes any literal "null" text a caller may
			// have passed. For example, "Paris null France" becomes "Paris  France", keeping the
			// double space, since only the ends are trimmed.
			str = (locationCity + " " + locationRegion + " " + locationCountry).trim().replace("null", "").trim();
		} else {
			str = locationFullAddress;
		}
		// The comma goes in only when both the address and the link are present, so a lone part
		// never gets a dangling separator.
		if (TextUtils.isEmpty(str) == false && TextUtils.isEmpty(locationUrlStr) == false) {
			commaStr = ", ";
		}
		if (TextUtils.isEmpty(str) == false || TextUtils.isEmpty(locationUrlStr) == false) {
			locationStr = String.format(context.getResources().getString(R.string.contact_location_label), 
				(str + commaStr + locationUrlStr).trim());
			Log.d("CardData", "UpdateAddress " + locationStr, 1);
		}
	}

	
	public boolean isValidatePhoneNumber(Context context) {
		boolean res = PreferenceUtils.getBooleanFlag(context, context.getString(R.string.prefs_validate_phone_number_key), true);
		return res;
	}
	
	private boolean isAddCountryCodeToPhoneNumber(Context context) {
		boolean res = PreferenceUtils.getBooleanFlag(context, context.getString(R.string.prefs_add_country_code_to_phone_number_key), true);
		return res;
	}

	public boolean isValideteWebSite(Context context) {
		boolean res = PreferenceUtils.getBooleanFlag(context, context.getString(R.string.prefs_validate_web_site_key), true);
		return res;
	}

	public void startFullAddressLocation(String url, Context context) {
		Log.d("CardData", "getFullAddressLocation", 1);
		GetAddressTask getAddressTask = new GetAddressTask(url, context);
		getAddressTask.execute();
	}

	/**
	 * Reads the location preference, which defaults to off. As a side effect, it drops the map
	 * link when the preference is off.
	 */
	private boolean isSaveLocation(Context context) {
		boolean res = PreferenceUtils.getBooleanFlag(context, context.getString(R.string.prefs_detect_country_key), false);
		if (!res && !TextUtils.isEmpty(locationUrlStr)) {
			locationUrlStr = "";
		}
		return res;
	}

	/**
	 * Resets locationStr first, so a location from an earlier card never leaks into this one.
	 */
	private void updateLocationValue(Context context) {
		locationStr = "";
		Location location = getLocation();
		// The full-address lookup starts only when location saving is enabled and no lookup is
		// already pending. The isSaveLocation call also clears any stale map link when the
		// preference is off, so it must run before UpdateAddress.
		if (location != null && isSaveLocation(context) && isSeekLocationFullAddress == false) {
			try {
				// The leading and trailing spaces around the link are part of the stored text and
				// are trimmed again in UpdateAddress.
				locationUrlStr = " http://maps.google.com/maps?q=" + location.getLatitude() + "," + location.getLongitude() + " "; 
				// %f follows the default locale and may print a decimal comma, which would break
				// the comma-separated "lat,lng" query. The replace call forces a dot, for example
				// "48,856600" becomes "48.856600".
				String p1 = String.format("%f", location.getLatitude()).replace(',', '.'); 
				String p2 = String.format("%f", location.getLongitude()).replace(',', '.');
				String locationFullAdrUrl = String.format("http://maps.googleapis.com/maps/api/geocode/json?address=%s,%s&sensor=false&language=%s",
						p1, p2, Locale.getDefault().getLanguage());
				Log.d("CardData", "updateLocationValue; locationUrlStr - " + locationUrlStr, 7);
				// The lookup is asynchronous: locationStr stays empty here and is filled in by
				// onPostExecute through UpdateAddress. A contact saved before that callback gets
				// no location note.
				startFullAddressLocation(locationFullAdrUrl, context);
			} catch (Exception e) {
				Log.e("CardData", "updateLocationValue; GeoCoder E: " + e.getMessage(), 1);
				UpdateAddress(context);
			}
		} else {
			UpdateAddress(context);
		}
	}
	
	public void saveContact(Context context, String accountType, String accountName) {
		String GroupName = PreferenceUtils.getStringValue(context, context.getString(R.string.prefs_contact_group_key), "Business Card Reader Contacts");
		String groupId = getGroupId(GroupName, context);
		ArrayList <ContentProviderOperation> ops = new ArrayList <ContentProviderOperation>();
		// This is always 0, the index of the RawContacts insert added below. Every data row
		// back-references it to get the new raw contact id, so that insert must stay first in ops.
		int rawContactInsertIndex = ops.size();	
		Log.i("CardData", "saveContact; groupId - " + groupId, 5);
		// A missing group is created before any operations are queued. If creation fails, groupId
		// stays null and the membership row is skipped.
		if (TextUtils.isEmpty(groupId)) {
			groupId = createGroup(GroupName, context);
		}
		Log.i("CardData", "saveContact; rawContactInsertIndex - " + rawContactInsertIndex);
		ops.add(ContentProviderOperation
				.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, accountType)
				.withValue(RawContacts.ACCOUNT_NAME, accountName)
				.withValue(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_DISABLED)
				.build());
		// Each data row is added only when at least one of its fields is non-empty, so the batch
		// never writes blank name, organization, phone, email, address or website rows.
		if (TextUtils.isEmpty(FirstName) == false || TextUtils.isEmpty(LastName) == false || 
			TextUtils.isEmpty(MiddleName) == false || TextUtils.isEmpty(ExtraName) == false) {
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(StructuredName.RAW_CONTACT_ID, rawContactInsertIndex) 
					.withValue(ContactsContract.Data.MIMETYPE,
							StructuredName.CONTENT_ITEM_TYPE)
					.withValue(StructuredName.GIVEN_NAME, FirstName)
					.withValue(StructuredName.FAMILY_NAME, LastName)
					.withValue(StructuredName.MIDDLE_NAME, MiddleName)
					.withValue(StructuredName.SUFFIX, ExtraName)									
					.build());
		}
		if (TextUtils.isEmpty(Company) == false || TextUtils.isEmpty(JobPosition) == false || TextUtils.isEmpty(JobDepartment) == false) {
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(Organization.RAW_CONTACT_ID,
							rawContactInsertIndex)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							Organization.CONTENT_ITEM_TYPE)
					.withValue(Organization.COMPANY, Company)							
					.withValue(Organization.JOB_DESCRIPTION, JobPosition)
					.withValue(Organization.DEPARTMENT, JobDepartment)
					.withValue(Organization.TYPE, Organization.TYPE_WORK)
					.build());
		}
		if (!TextUtils.isEmpty(Work)) {
			int type = Phone.TYPE_WORK;
			ops.add(ContentProviderOperation
					.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Phone.RAW_CONTACT_ID,
							rawContactInsertIndex)
					.withValue(Data.MIMETYPE,
							Phone.CONTENT_ITEM_TYPE).withValue(
							Phone.NUMBER, Work)
					.withValue(Phone.TYPE, type).build());
		}
		if (!TextUtils.isEmpty(Mobile)) {
			int type = Phone.TYPE_MOBILE;
			ops.add(ContentProviderOperation
					.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Phone.RAW_CONTACT_ID,
							rawContactInsertIndex)
					.withValue(Data.MIMETYPE,
							Phone.CONTENT_ITEM_TYPE).withValue(
							Phone.NUMBER, Mobile)
					.withValue(Phone.TYPE, type).build());
		}
		if (!TextUtils.isEmpty(Home)) {
			int type = Phone.TYPE_HOME;
			ops.add(ContentProviderOperation
					.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Phone.RAW_CONTACT_ID,
							rawContactInsertIndex)
					.withValue(Data.MIMETYPE,
							Phone.CONTENT_ITEM_TYPE).withValue(
							Phone.NUMBER, Home)
					.withValue(Phone.TYPE, type).build());
		}
		if (!TextUtils.isEmpty(Fax)) {
			ops.add(ContentProviderOperation
					.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Phone.RAW_CONTACT_ID,
							rawContactInsertIndex)
					.withValue(Data.MIMETYPE,
							Phone.CONTENT_ITEM_TYPE).withValue(
							Phone.NUMBER, Fax)
					.withValue(Phone.TYPE, Phone.TYPE_FAX_WORK).build());
		}
		if (!TextUtils.isEmpty(Email)) {
			ops.add(ContentProviderOperation
					.newInsert(Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, rawContactInsertIndex)
					.withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Email.DATA, Email)
					.withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME)
					.build());
		}
		if (TextUtils.isEmpty(StreetAddress) == false || TextUtils.isEmpty(City) == false || 
			TextUtils.isEmpty(Country) == false || TextUtils.isEmpty(ZipCode) == false || 
			TextUtils.isEmpty(Region) == false) {
			ops.add(ContentProviderOperation
					.newInsert(Data.CONTENT_URI)
					.withValueBackReference(StructuredPostal.RAW_CONTACT_ID, rawContactInsertIndex)
					.withValue(Data.MIMETYPE,
							StructuredPostal.CONTENT_ITEM_TYPE).withValue(
							StructuredPostal.STREET, StreetAddress).withValue(
							StructuredPostal.COUNTRY, Country).withValue(
							StructuredPostal.CITY, City).withValue(
							StructuredPostal.POSTCODE, ZipCode).withValue(
							StructuredPostal.REGION, Region).withValue(
							StructuredPostal.TYPE,
							StructuredPostal.TYPE_WORK).build());
		}
		if (!TextUtils.isEmpty(Web)) {
			int type = Website.TYPE_WORK;
			ops.add(ContentProviderOperation
					.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Website.RAW_CONTACT_ID,
							rawContactInsertIndex)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							Website.CONTENT_ITEM_TYPE)
					.withValue(Website.URL, Web)
					.withValue(Website.TYPE, type).build());
		}
		// The timestamp note is always written, even when timeStamp is still empty.
		ops.add(ContentProviderOperation
				.newInsert(Data.CONTENT_URI)
				.withValueBackReference(Note.RAW_CONTACT_ID, rawContactInsertIndex)
				.withValue(
						ContactsContract.Data.MIMETYPE,
						Note.CONTENT_ITEM_TYPE)
				.withValue(Note.NOTE, timeStamp)
				.build());
		// Location goes in a second Note row and does not overwrite the timestamp note.
		if (TextUtils.isEmpty(locationStr) == false) {
			ops.add(ContentProviderOperation
					.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Note.RAW_CONTACT_ID, rawContactInsertIndex)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							Note.CONTENT_ITEM_TYPE)
					.withValue(Note.NOTE, locationStr)
					.build());
		}
		if (TextUtils.isEmpty(groupId) == false) {
			ops.add(ContentProviderOperation
					.newInsert(Data.CONTENT_URI)
					.withValueBackReference(GroupMembership.RAW_CONTACT_ID, rawContactInsertIndex)
					.withValue(ContactsContract.Data.MIMETYPE,
							GroupMembership.CONTENT_ITEM_TYPE)
					.withValue(GroupMembership.GROUP_ROW_ID, groupId) 
					.build());
		}
		// The whole batch is applied in one call. A failure is only logged, so callers cannot tell
		// whether the contact was saved.
		try {
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			Log.e("CardData", "addContact; E1: " + e.getMessage()); 
		}
	}
		
	/**
	 * Returns the _ID of the first non-deleted, visible group whose title exactly matches
	 * GroupName (case-sensitive), or null if none matches.
	 */
	private String getGroupId(String GroupName, Context context) {
		String groploId = null;
		String selection = Groups.DELETED +"=? and " + Groups.GROUP_VISIBLE + "=?";
		Cursor cursor = context.getContentResolver().query(
				ContactsContract.Groups.CONTENT_URI, null, selection,
				new String[] { "0", "1" }, null);
		cursor.moveToFirst();
		int len = cursor.getCount();
		for (int i = 0; i < len; i++) {
			String groupId = cursor.getString(cursor
					.getColumnIndex(Groups._ID));
			String groupTitle = cursor.getString(
					cursor.getColumnIndex(Groups.TITLE));
			// A group with a null title would throw here, because equals is called on the title.
			if (groupTitle.equals(GroupName)) {
				groploId = groupId;
				break;
			}
			cursor.moveToNext();
		}
		cursor.close();
		return groploId;
	}
	
	/**
	 * Inserts the group, then looks it up again by title to get its id. It returns null if the
	 * insert failed or the new group is not visible.
	 */
	private String createGroup(String GroupName, Context context) {
		ArrayList <ContentProviderOperation> ops = new ArrayList <ContentProviderOperation>();
		ops.add(ContentProviderOperation
				.newInsert(ContactsContract.Groups.CONTENT_URI)
				.withValue(Groups.TITLE, GroupName)
				.withValue(Groups.GROUP_VISIBLE, true)
				.withValue(Groups.ACCOUNT_NAME, GroupName)
				.withValue(Groups.ACCOUNT_TYPE, GroupName)
				.build());
		try {
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			Log.e("CardData", "createGroup Error; E: " + e.toString());
		}
		String retId = getGroupId(GroupName, context);
		Log.d("CardData", "createGroup; groupId - " + retId, 7);
		return retId;
	}
	
	public void setLocation(Location locationGPS, Location locationNetwork) {
		this.locationGPS = locationGPS;
		this.locationNetwork = locationNetwork;
	}
		
	/**
	 * Sends the card to the CRM chosen in preferences. The "personal" type returns true without
	 * sending anything, and an unknown type returns false.
	 */
	public boolean sendToCrm(Context context) {
		boolean res = true;
		switch (Crm.getTypeOfCrm(context)) {
		case "personal":
			break;
		case "sugarcrm":
		case "suitecrm":
		case "fibrecrm":
			res = sendToSuitecrmCrmDirectly(context);
			break;
		case "vtigercrm":
			res = sendToVtigerCrmDirectly(context);
			break;
		case "zohocrm":
			res = sendToZohoCrmDirectly(context);
			break;
		case "highrisecrm":
			res = sendToHighriseCrmDirectly(context);
			break;
		case "basecrm":
			res = sendToBaseCrmDirectly(context);
			break;
		case "salesforcecrm":
			res = sendToSalesForceCrmDirectly(context);
			break;
		case "bpmonline":
			res = sendToBpmOnlineCrmDirectly(context);
			break;
		case "bitrix24":
			res = sendToBitrix24Directly(context);
			break;
		case "capsulecrm":
			res = sendToCapsuleCrmDirectly(context);
			break;
		case "megaplancrm":
			res = sendToMegaplanCrmDirectly(context);
			break;
		case "insightlycrm":
			res = sendToInsightlyCrmDirectly(context);
			break;
		case "infusioncrm":
			res = sendToInfusionsoftCrmDirectly(context);
			break;
		case "hubspotcrm":
			res = sendToHubspotCrmDirectly(context);
			break;
		case "pipedrivecrm":
			res = sendToPipedriveCrmDirectly(context);
			break;
		case "pipelinedealscrm":
			res = sendToPipelineDealsCrmDirectly(context);
			break;
		case "solvecrm":
			res = sendToSolveCrmDirectly(context);
			break;
		case "orocrm":
			res = sendToOroCrmDirectly(context);
			break;
		case "apptivocrm":
			res = sendToApptivoCrmDirectly(context);
			break;
		case "closeiocrm":
			res = sendToCloseioCrmDirectly(context);
			break;
		case "onepagecrm":
			res = sendToOnePageCrmDirectly(context);
			break;
		case "actcrm":
			res = sendToActCrmDirectly(context);
			break;
		case "actpremcrm":
			res = sendToActPremCrmDirectly(context);
			break;
		case "salesforceiqcrm":
			res = sendToSalesforceIQCrmDirectly(context);
			break;
		case "amocrm":
			res = sendToAmoCrmDirectly(context);
			break;
		case "msdynamicscrm":
			res = sendToMsDynamicsCrmDirectly(context);
			break;
		case "googlesheet":
			res = sendToGoogleSheetDirectly(context);
			break;
		case "workbookscrm":
			res = sendToWorkbooksDirectly(context);
			break;
		case "zurmocrm":
			res = sendToZurmoDirectly(context);
			break;
		case "prosperworkscrm":
			res = sendToProsperworksDirectly(context);
			break;
		case "nimblecrm":
			res = sendToNimbleDirectly(context);
			break;
		default:
			res = false;
			break;
		}
		return res;		
	}
	
	/**
	 * Only vtigercrm supports custom fields here; every other CRM type returns false.
	 */
	public boolean getCustomFieldsFromCrm(Context context) {
		boolean res = false;
		if (Crm.getTypeOfCrm(context).equalsIgnoreCase("vtigercrm") == true) {
			res = getVtigerCustomFieldsFromCrm(context);
		}
		return res;		
	}

	/**
	 * Each sendTo...Directly wrapper stores the outcome through saveResSendToCrm only when the
	 * send returns normally. If it throws, false is returned and nothing is stored.
	 */
	private boolean sendToVtigerCrmDirectly(Context context) {
		boolean res = true;
		try {
			res = sendToVtigerCrm(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context), Crm.getCrmUrl(context));
			saveResSendToCrm(context, res);
		} catch (Exception e) {
			res = false;
			Log.e("CardData", "sendToVtigerCrmDirectly; E: "+ e.getMessage());
		}
		return res;
	}

	private boolean sendToZohoCrmDirectly(Context context) {
		boolean res = true;
		try {
			res = sendToZohoCrm(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context), Crm.getCrmUrl(context));
			saveResSendToCrm(context, res);
		} catch (Exception e) {
			res = false;
			Log.e("CardData", "sendToZohoCrmDirectly; E: "+ e.getMessage());
		}
		return res;
	}

	private boolean sendToInsightlyCrmDirectly(Context context) {
		boolean res = true;
		try {
			String password = Crm.getCrmPassword(context);
			res = sendToInsightlyCrm(context, password);
			saveResSendToCrm(context, res);
		} catch (Exception e) {
			res = false;
			Log.e("CardData", "sendToInsightlyCrmDirectly; E: "+ e.getMessage());
		}
		return res;
	}
	
	private boolean sendToActCrmDirectly(Context context) {
		boolean res = true;
		try {
			String password = Crm.getCrmPassword(context);
			res = sendToActCrm(context, password);
			saveResSendToCrm(context, res);
		} catch (Exception e) {
			res = false;
			Log.e("CardData", "sendToActCrmDirectly; E: " + e.getMessage());
		}
		return res;
	}

	private boolean sendToOnePageCrmDirectly(Context context) {
		boolean res = true;
		try {
			String userName = Crm.getCrmUserName(context);
			String password = Crm.getCrmPassword(context);
			res = sendToOnePageCrm(context, userName, password);
			saveResSendToCrm(context, res);
		} catch (Exception e) {
			res = false;
			Log.e("CardData", "sendToOnePageCrmDirectly; E: " + e.getMessage());
		}
		return res;
	}

	private boolean sendToActPremCrmDirectly(Context context) {
		boolean res = true;
		try {
			String userName = Crm.getCrmUserName(context);
			String password = Crm.getCrmPassword(context);
			String baseUrl = Crm.getCrmUrl(context);
			// The security-key preference is passed on as the database name for this CRM.
			String dbName = Crm.getCrmSecurityKey(context);
			res = sendToActPremCrm(context, userName, password, baseUrl, dbName);
			saveResSendToCrm(context, res);
		} catch (Exception e) {
			res = false;
			Log.e("CardData", "sendToActPremCrmDirectly; E: " + e.getMessage());
		}
		return res;
	}

	private boolean sendToCloseioCrmDirectly(Context context) {
		boolean res = true;
		try {
			String password = Crm.getCrmPassword(context);
			res = sendToCloseioCrm(context, password);
			saveResSendToCrm(context, res);
		} catch (Exception e) {
			res = false;
			Log.e("CardData", "sendToCloseioCrmDirectly; E: " + e.getMessage());
		}
		return res;
	}

	
}
