/*
 * Shows the about screen: the app version, links to companion products matched to the CRM the user
 * has configured, and a list of other CRMs whose entries open a popup of product links. onCreate
 * reads the configured CRM key from settings, resolves its display name and store links through
 * getCrmData, wires the three link labels and hides the list entry for that CRM. Tapping another
 * entry runs onLinkCrmClick, which looks up the entry's tag in getCrmData and shows a PopupWindow
 * while the lock_about overlay is visible; tapping the overlay or the popup's close label
 * dismisses both. The proVerLink field is set in onCreate and read by later popups, so onCreate
 * must run first. The remaining handlers open fixed pages, the rating flow or an email composer.
 */
package com.fenvidex.businesscardreader;

import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class AboutActivity extends ZeroActivity {
    private static final String LOG_TAG = "AboutActivity";

    /**
     * Holds the popup opened most recently; null until onLinkCrmClick first shows one, and
     * replaced by a new window on each later tap rather than reused.
     */
    private PopupWindow mPopupWindow;

    /**
     * Overlay that is visible only while a popup is open; it starts hidden and is hidden again by
     * its own click handler and by the popup's close label.
     */
    LinearLayout lock_about;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        lock_about = findViewById(R.id.lock_about);
        lock_about.setVisibility(View.GONE);

        // Builds the version title from the package's versionName; builds with test_mode append
        // "(d)", so version 2.1 reads "2.1(d)". A missing resource or package name only logs, and
        // the title keeps whatever the layout holds.
        try {
            String vers = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

            if (getResources().getBoolean(R.bool.test_mode))
                vers = vers + "(d)";

            ((TextView)findViewById(R.id.vetsionTitle)).
                    setText(String.format(getResources().getString(R.string.about_version), vers));
        }
        catch (Resources.NotFoundException e) {
            Log.e(LOG_TAG, "onCreate NotFoundException E" + e.getMessage());
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "onCreate NameNotFoundException E" + e.getMessage());
        }

        // Empty defaults let the labels and links below still be set, with empty text and empty
        // links, when getCrmData returns null for a key it does not know.
        String urlBCR = "";
        String urlCT = "";
        String urlSC = "";

        String forStr = "";
        // The configured key drives both the caption here and which list entry is hidden further
        // down; getCrmData switches on it, and a null key would throw there.
        String crmType = Crm.getTypeCrmFromSet(this);

        String[] crmData = getCrmData(crmType);
        if (crmData != null) {
            forStr = crmData[0];
            urlBCR = crmData[1];
            urlCT = crmData[2];
            urlSC = crmData[3];
        }

        TextView currentCrm = findViewById(R.id.about_current_crm);
        TextView bcrPro = findViewById(R.id.bcr_pro);
        TextView callTracker = findViewById(R.id.call_tracker_link);
        TextView salesCompany = findViewById(R.id.salescompany_link);

        // In multi mode the caption names the pro product instead of a single CRM, and the
        // separate pro label is hidden a few lines below.
        if (CrmData.isMultiMode()) {
            forStr = getString(R.string.bcrPro);
        }

        currentCrm.setText(String.format(getString(R.string.about_also_aviliable), forStr));
        bcrPro.setText(getString(R.string.bcrPro));
        callTracker.setText(getString(R.string.call_tracker));
        salesCompany.setText(getString(R.string.salescompanion));

        if (CrmData.isMultiMode()) {
            bcrPro.setVisibility(View.GONE);
        }

        // Store link to the multi-CRM build, with the configured key placed in the referrer's
        // utm_medium; a key k gives "...utm_medium%3Dk%26utm_campaign...". It is kept in the field
        // so popups opened later reuse it.
        proVerLink = "https://play.google.com/store/apps/details?id=com.fenvidex.businesscardreader.multicrm" +
                "&referrer=utm_source%3DBCR%26utm_medium%3D" + crmType + "%26utm_campaign%3Dbcr%2520about";

        // Anonymous listeners can capture only effectively final locals, which is why each link is
        // copied into a final variable before its listener.
        final String finalUrlBCR = proVerLink;

        // The pro label opens the multi-CRM store link built above, not the per-CRM card reader
        // link that getCrmData returned in slot 1.
        bcrPro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.runUrl(AboutActivity.this, finalUrlBCR);
            }
        });

        final String finalUrlCT = urlCT;

        callTracker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.runUrl(AboutActivity.this, finalUrlCT);
            }
        });

        final String finalUrlSC = urlSC;

        salesCompany.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.runUrl(AboutActivity.this, finalUrlSC);
            }
        });

        // Tapping the overlay closes the popup. Before any popup has opened mPopupWindow is null;
        // the catch turns that exception into a log line so the overlay is still hidden.
        lock_about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    mPopupWindow.dismiss();
                }
                catch (Exception e) {
                    Log.e(LOG_TAG, "setOnClickListener E" + e.getMessage());
                }

                lock_about.setVisibility(View.GONE);
            }
        });

        // Hides the list entry for the configured CRM, matching the key without regard to case, so
        // the list offers only other CRMs. In multi mode the pro URL entry is hidden instead and
        // no CRM entry is. Two keys share one branch and one entry, and a key with no branch hides
        // nothing.
        if (CrmData.isMultiMode()) {
            TextView proUrl = findViewById(R.id.crmProUrl);
            proUrl.setVisibility(View.GONE);
        }
        else if (crmType.equalsIgnoreCase("bpmonline")) {
            findViewById(R.id.crmBPMOnlineUrl).setVisibility(View.GONE);
        }
        else if (crmType.equalsIgnoreCase("sugarcrm")) {
            findViewById(R.id.crmSugarCrmUrl).setVisibility(View.GONE);
        }
        else if (crmType.equalsIgnoreCase("vtigercrm")) {
            findViewById(R.id.crmVtigerCrmUrl).setVisibility(View.GONE);
        }
        else if (crmType.equalsIgnoreCase("zohocrm")) {
            findViewById(R.id.crmZohoCrmUrl).setVisibility(View.GONE);
        }
        else if (crmType.equalsIgnoreCase("highrisecrm")) {
            findViewById(R.id.crmHighriseUrl).setVisibility(View.GONE);
        }
        else if (crmType.equalsIgnoreCase("basecrm")) {
            findViewById(R.id.crmBaseUrl).setVisibility(View.GONE);
        }
        else if (crmType.equalsIgnoreCase("bitrix24")) {
            findViewById(R.id.crmBitrix24Url).setVisibility(View.GONE);
        }
        else if (crmType.equalsIgnoreCase("suitecrm")) {
            findViewById(R.id.crmSuiteCrmUrl).setVisibility(View.GONE);
        }
        else if (crmType.equalsIgnoreCase("salesforcecrm")) {
            findViewById(R.id.crmSalesForceUrl).setVisibility(View.GONE);
        }
        else if (crmType.equalsIgnoreCase("insightlycrm")) {
            findViewById(R.id.crmInsightlyUrl).setVisibility(View.GONE);
        }
        else if (crmType.equalsIgnoreCase("capsulecrm")) {
            findViewById(R.id.crmCapsuleUrl).setVisibility(View.GONE);
        }
        else if (crmType.equalsIgnoreCase("msdynamicscrm")) {
            findViewById(R.id.crmMSDynamicsUrl).setVisibility(View.GONE);
        }
        else if (crmType.equalsIgnoreCase("hubspotcrm")) {
            findViewById(R.id.crmHubSpotUrl).setVisibility(View.GONE);
        }
        else if (crmType.equalsIgnoreCase("pipedrivecrm")) {
            findViewById(R.id.crmPipedriveUrl).setVisibility(View.GONE);
        }
        else if (crmType.equalsIgnoreCase("pipelinedealscrm")) {
            findViewById(R.id.crmPipelineDealsUrl).setVisibility(View.GONE);
        }
        else if (crmType.equalsIgnoreCase("solvecrm")) {
            findViewById(R.id.crmSolveUrl).setVisibility(View.GONE);
        }
        else if (crmType.equalsIgnoreCase("orocrm")) {
            findViewById(R.id.crmOroUrl).setVisibility(View.GONE);
        }
        else if (crmType.equalsIgnoreCase("apptivocrm")) {
            findViewById(R.id.crmApptivoUrl).setVisibility(View.GONE);
        }
        else if (crmType.equalsIgnoreCase("actcrm") || crmType.equalsIgnoreCase("actpremcrm")) {
            findViewById(R.id.crmActUrl).setVisibility(View.GONE);
        }
        else if (crmType.equalsIgnoreCase("onepagecrm")) {
            findViewById(R.id.crmOnePageUrl).setVisibility(View.GONE);
        }
        else if (crmType.equalsIgnoreCase("closeiocrm")) {
            findViewById(R.id.crmCloseioUrl).setVisibility(View.GONE);
        }
        else if (crmType.equalsIgnoreCase("salesforceiqcrm")) {
            findViewById(R.id.crmSalesForceIQUrl).setVisibility(View.GONE);
        }
        else if (crmType.equalsIgnoreCase("amocrm")) {
            findViewById(R.id.crmAmoCrmUrl).setVisibility(View.GONE);
        }
        else if (crmType.equalsIgnoreCase("nimblecrm")) {
            findViewById(R.id.crmNimbleUrl).setVisibility(View.GONE);
        }
        else if (crmType.equalsIgnoreCase("workbookscrm")) {
            findViewById(R.id.crmWorkbooksCrmUrl).setVisibility(View.GONE);
        }
        else if (crmType.equalsIgnoreCase("infusioncrm")) {
            findViewById(R.id.crmInfusionUrl).setVisibility(View.GONE);
        }
    }

    /**
     * Opens the pro product page; public and taking a View, the signature an android:onClick
     * handler in a layout needs.
     */
    public void onBcrProClick(View view) {
        Utils.runUrl(AboutActivity.this, "https://company.example/products/business-card-reader-crm-pro.html");
    }

    public void onFaqClick(View view) {
    }

    /**
     * Opens an email to the contact address, with subject and body from string resources, through
     * the app's own Log class rather than android.util.Log.
     */
    public void onContactEmailClick(View view) {
        com.fenvidex.businesscardreader.Log.sendSuggestionsByEmail(
                AboutActivity.this,
                getString(R.string.about_contact_email),
                getString(R.string.about_suggestion_email_subj),
                getString(R.string.about_suggestion_email_body));
    }

    /**
     * Multi-CRM store link; empty from construction until onCreate sets it, and captured by each
     * popup's pro label when the popup opens.
     */
    String proVerLink = "";

    /**
     * Shows the product popup for a tapped list entry whose tag holds a CRM key; the view must
     * carry a non-null tag, since toString is called on it. For a key getCrmData does not know, no
     * overlay or popup appears. The popup's labels open the multi-CRM link, the card reader and
     * call tracker links for the tapped CRM, and the shared salesman companion page.
     */
    public void onLinkCrmClick(View view) {

        int id = view.getId();
        String linkTag = view.getTag().toString();

        String urlBCR = "";
        String urlCT = "";
        String urlSC = "";
        String forStr = "";

        String[] crmData = getCrmData(linkTag);
        if (crmData != null) {
            forStr = crmData[0];
            urlBCR = crmData[1];
            urlCT = crmData[2];
            urlSC = crmData[3];

            // Shows the overlay for as long as the popup is open; both the overlay's handler and
            // the close label hide it again.
            lock_about.setVisibility(View.VISIBLE);

            LayoutInflater layoutInflater = getLayoutInflater();
            View popupView = layoutInflater.inflate(R.layout.popup_about_layout, null);
            TextView et = findViewById(id);

            // Sized to its content; focusable so it takes key input, and outside-touchable so a
            // touch outside the popup can dismiss it.
            mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            mPopupWindow.setFocusable(true);
            mPopupWindow.setOutsideTouchable(true);

            mPopupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
            mPopupWindow.showAsDropDown(et);
            // The elevation setter exists only from API 21, so on older devices the popup gets no
            // shadow.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                mPopupWindow.setElevation(5.0f);

            // The close label draws its glyph with the Font Awesome font loaded from assets; the
            // font file is read again each time a popup opens.
            Typeface fontAwes = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
            TextView close = popupView.findViewById(R.id.ib_close);
            close.setTypeface(fontAwes);

            TextView typeCrm = popupView.findViewById(R.id.typeCrm);
            typeCrm.setText(forStr);

            TextView bcr = popupView.findViewById(R.id.bcr);
            TextView bcr_for = popupView.findViewById(R.id.bcr_for);

            // The card reader label for the tapped CRM is hidden when that CRM is the one already
            // configured, compared without case; for any other entry it stays visible and opens
            // crmData[1].
            String currentCrm = Crm.getTypeCrmFromSet(this);
            assert currentCrm != null;
            bcr_for.setVisibility(currentCrm.equalsIgnoreCase(linkTag) ? View.GONE : View.VISIBLE);

            TextView callTracker = popupView.findViewById(R.id.call_tracker);
            TextView salesCompany = popupView.findViewById(R.id.salescompany);

            bcr.setText(getString(R.string.bcrPro));
            bcr_for.setText(getString(R.string.bcrname));
            callTracker.setText(getString(R.string.call_tracker));
            salesCompany.setText(getString(R.string.salescompanion));

            // Reads proVerLink when the popup opens, so the pro label opens the value onCreate
            // stored.
            final String finalProUrl = proVerLink;

            bcr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.runUrl(AboutActivity.this, finalProUrl);
                }
            });

            final String finalUrl = urlBCR;

            bcr_for.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.runUrl(AboutActivity.this, finalUrl);
                }
            });

            final String finalUrlCT = urlCT;

            callTracker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.runUrl(AboutActivity.this, finalUrlCT);
                }
            });
            final String finalUrlSC = urlSC;

            salesCompany.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.runUrl(AboutActivity.this, finalUrlSC);
                }
            });

            // The close label hides the overlay and dismisses this popup together, leaving the
            // screen as it was before the tap.
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lock_about.setVisibility(View.GONE);
                    mPopupWindow.dismiss();
                }
            });
        }
    }

    // Returns {display name, card reader url, call tracker url, salesman companion url}, or null for an unknown type
    public String[] getCrmData(String typeCrm) {

        // The salesman companion page is the same for every CRM, so it is set once before the
        // switch.
        String urlSC = "https://company.example/products/salesman-companion.html";

        // Each case sets forStr (display name) and urlBCR (page slug), then either crm, an id part
        // that also selects a call tracker store app, or only urlBCRsuff. The suffix defaults to
        // "crm"; a few cases override it, one to an empty string.
        String crm = "";
        String urlBCRsuff = "crm";
        // The configured CRM, not typeCrm, goes into every referrer, so each link's utm_medium
        // names the configured CRM whichever entry was tapped.
        String source = Crm.getTypeCrmFromSet(this);

        String fenviDexSite = "https://company.example/products/";

        String urlBCR;
        String forStr;

        // The switch matches keys case-sensitively, and a null typeCrm throws NullPointerException
        // from the switch itself.
        switch (typeCrm) {
            case "actselcrm" :{
                forStr = "Act! CRM";
                urlBCR = "act-crm";
                crm = "actessential";
                break;
            }
            case "fibrecrm" :{
                forStr = "FibreCRM";
                urlBCR = "fibre-crm";
                crm = "fibre";
                break;
            }
            case "googlesheet" :{
                forStr = "Google Sheet";
                urlBCR = "google-sheet";
                urlBCRsuff = "gsheets";
                break;
            }
            case "megaplancrm" :{
                forStr = "Megaplan CRM";
                urlBCR = "megaplan-crm";
                urlBCRsuff = "megaplancrm";
                break;
            }
            case "zurmocrm" :{
                forStr = "Zurmo CRM";
                urlBCR = "zurmo-crm";
                urlBCRsuff = "zurmocrm";
                break;
            }
            case "prosperworkscrm" :{
                forStr = "ProsperWorks CRM";
                urlBCR = "prosperworks-crm";
                crm = "prosperworks";
                break;
            }
            case "hubspotcrm" :{
                forStr = "Hubspot CRM";
                urlBCR = "hubspot-crm";
                crm = "hubspot";
                break;
            }
            case "pipelinedealscrm" :{
                forStr = "PipelineDeals CRM";
                urlBCR = "pipelinedeals-crm";
                crm = "pipelinedeals";
                break;
            }
            case "insightlycrm" :{
                forStr = "Insightly CRM";
                urlBCR = "insightly-crm";
                crm = "insightly";
                break;
            }
            case "highrisecrm" :{
                forStr = "Highrise CRM";
                urlBCR = "highrise-crm";
                crm = "highrise";
                break;
            }
            case "salesforcecrm" :{
                forStr = "Salesforce";
                urlBCR = "salesforce";
                crm = "salesforce";
                break;
            }
            case "bitrix24" :{
                forStr = "Bitrix24";
                urlBCR = "bitrix24";
                crm = "bitrix";
                break;
            }
            case "onepagecrm" :{
                forStr = "OnePage CRM";
                urlBCR = "onepage-crm";
                crm = "onepage";
                break;
            }
            case "pipedrivecrm" :{
                forStr = "Pipedrive CRM";
                urlBCR = "pipedrive-crm";
                crm = "pipedrive";
                break;
            }
            case "closeiocrm" : {
                forStr = "Close.io CRM";
                urlBCR = "closeio-crm";
                crm = "closeio";
                break;
            }
            case "msdynamicscrm" :{
                forStr = "Microsoft Dynamics CRM";
                urlBCR = "microsoft-dynamics-crm";
                crm = "msdynamics";
                break;
            }
            case "zohocrm" :{
                forStr = "Zoho CRM";
                urlBCR = "zoho-crm";
                crm = "zoho";
                break;
            }
            case "bpmonline" :{
                forStr = "BPMOnline CRM";
                urlBCR = "bpmonline";
                crm = "bpm";
                urlBCRsuff = "onlinecrm";
                break;
            }
            case "vtigercrm" :{
                forStr = "Vtiger CRM";
                urlBCR = "vtiger-crm";
                crm = "vtiger";
                break;
            }
            case "capsulecrm" :{
                forStr = "Capsule CRM";
                urlBCR = "capsule-crm";
                crm = "capsule";
                break;
            }
            case "sugarcrm" : {
                forStr = "Sugar CRM";
                urlBCR = "sugarcrm";
                crm = "sugar";
                urlBCRsuff = "_crm";
                break;
            }
            case "suitecrm" :{
                forStr = "SuiteCRM";
                urlBCR = "suitecrm";
                crm = "suite";
                break;
            }
            case "basecrm" :{
                forStr = "Base CRM";
                urlBCR = "base-crm";
                crm = "base";
                break;
            }
            case "apptivocrm" :{
                forStr = "Apptivo CRM";
                urlBCR = "apptivo-crm";
                crm = "apptivo";
                break;
            }
            case "salesforceiqcrm" :{
                forStr = "SalesforceIQ";
                urlBCR = "salesforceiq";
                urlBCRsuff = "salesforceiqcrm";
                break;
            }
            case "amocrm" : {
                forStr = "Amo CRM";
                urlBCR = "amo-crm";
                crm = "amo";
                break;
            }
            case "orocrm" : {
                forStr = "Oro CRM";
                urlBCR = "oro-crm";
                urlBCRsuff = "orocrm";
                break;
            }
            case "solvecrm" : {
                forStr = "Solve CRM";
                urlBCR = "solve-crm";
                crm = "solve";
                break;
            }
            case "nimblecrm" : {
                forStr = "Nimble CRM";
                urlBCR = "nimble-crm";
                crm = "nimble";
                break;
            }
            case "workbookscrm" : {
                forStr = "Workbooks CRM";
                urlBCR = "workbooks-crm";
                crm = "workbooks";
                urlBCRsuff = "";
                break;
            }
            case "infusioncrm" : {
                forStr = "Infusion CRM";
                urlBCR = "infusion-crm";
                urlBCRsuff = "infusioncrm";
                break;
            }
            // The multi-CRM key skips the URL building below and returns a blank name and card
            // reader link, with its own store link in the call tracker slot.
            case "multicrm" : {
                return new String[]{"", "",
                        "https://play.google.com/store/apps/details?id=com.fenvidex.businesscardreader.multicrm" +
                        "&referrer=utm_source%3DBCR%26utm_medium%3D" + source + "%26utm_campaign%3Dbcr%2520about",
                        urlSC};
            }
            // Unknown keys return null; onCreate then keeps its empty defaults and onLinkCrmClick
            // shows no popup.
            default:
                return null;
        }

        // Without a call tracker app in the store, link to the product page instead
        String urlCT;
        // With crm "x" the call tracker link is the store page of package "...phone2crm.x". A case
        // that sets only urlBCRsuff leaves crm empty, so with slug "y-z" the link is the product
        // site's "call-tracker-for-y-z.html" page instead.
        if (TextUtils.isEmpty(crm)) {
            urlCT = String.format("%scall-tracker-for-%s.html", fenviDexSite, urlBCR);
        }
        else {
            urlCT = "https://play.google.com/store/apps/details?id=com.fenvidex.phone2crm." + crm +
                    "&referrer=utm_source%3DBCR%26utm_medium%3D" + source + "%26utm_campaign%3Dbcr%2520about";
        }

        // crm and urlBCRsuff are joined with nothing between them: crm "x" with the default suffix
        // gives package "...businesscardreader.xcrm", an empty suffix leaves
        // "...businesscardreader.x", and an empty crm with suffix "s" gives
        // "...businesscardreader.s".
        String urlBCR_item = "https://play.google.com/store/apps/details?id=com.fenvidex.businesscardreader." +
                crm + urlBCRsuff +
                "&referrer=utm_source%3DBCR%26utm_medium%3D" + source + "%26utm_campaign%3Dbcr%2520about";

        // Order matches the comment above the method; both callers read slots 0 to 3 in that
        // order.
        return new String[]{forStr, urlBCR_item, urlCT, urlSC};
    }

    /**
     * Opens a partner page whose address carries its own utm parameters, separate from the
     * referrer format used for the store links.
     */
    public void onDaaata_ioUrlClick(View view) {
        Utils.runUrl(AboutActivity.this, "www.partner.example/?utm_source=bitrix&utm_medium=app&utm_campaign=aboutpage");
    }

    public void onFenviDexUrlClick(View view) {
        Utils.runUrl(AboutActivity.this, "https://company.example");
    }

    /**
     * Rating goes through Utils.RateApp with this activity and an empty second argument.
     */
    public void onRateItClick(View view) {
        Utils.RateApp(AboutActivity.this, "");
    }

    /**
     * The social handlers each open one fixed profile page through Utils.runUrl, like the other
     * link handlers.
     */
    public void onTwitterClick(View view) {
        Utils.runUrl(AboutActivity.this, "https://twitter.com/example_company");
    }

    public void onFaceBookClick(View view) {
        Utils.runUrl(AboutActivity.this, "https://www.facebook.com/examplecompany");
    }

    public void onLinkedInClick(View view) {
        Utils.runUrl(AboutActivity.this, "https://www.linkedin.com/company/example-company");
    }

    public void onGooglePlusClick(View view) {
        Utils.runUrl(AboutActivity.this, "https://plus.google.com/u/0/100000000000000000000");
    }
}
