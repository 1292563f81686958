package com.fenvidex.businesscardreader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules in Crm the jobs rest on: the "Prefs" store, the current connection, the corporate key. */
public class CrmRulesTest extends AppTestBase {

    @Test
    public void prefsRoundTripThroughTheFileTheOtherReadersUse() {
        SharedPreferences file = app.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        assertEquals("", Crm.getPrefsByKey(app, "never_saved"));
        assertEquals(0, Crm.getIntPrefsByKey(app, "never_saved"));
        assertEquals(0L, Crm.getLongPrefsByKey(app, "never_saved"));
        assertFalse(Crm.getBoolPrefsByKey(app, "never_saved"));

        Crm.savePrefsByKey(app, "vcf_fn", "Ånna");
        Crm.savePrefsByKey(app, "cr_custom_fld", 2);
        Crm.savePrefsByKey(app, "tm_last_rcgn_click", 1L << 40);
        Crm.savePrefsByKey(app, "remind_task_ch", true);
        assertEquals("Ånna", file.getString("vcf_fn", null));
        assertEquals(2, file.getInt("cr_custom_fld", 0));
        assertEquals(1L << 40, file.getLong("tm_last_rcgn_click", 0));
        assertTrue(file.getBoolean("remind_task_ch", false));
        assertEquals("Ånna", Crm.getPrefsByKey(app, "vcf_fn"));
        assertEquals(2, Crm.getIntPrefsByKey(app, "cr_custom_fld"));
        assertEquals(1L << 40, Crm.getLongPrefsByKey(app, "tm_last_rcgn_click"));
        assertTrue(Utils.isRemainder(app));

        new Prefs(app).setCrmAccountInfo("http://old.example", "ann", "pw", "");   // the old version's store, read on upgrade (DB)
        assertEquals("http://old.example", Crm.getPrefsByKey(app, "crmUrl"));
        assertEquals("ann", Crm.getPrefsByKey(app, "crmUserName"));
        Crm.savePrefsByKey(app, "crmPwd", "pw2");
        assertEquals("pw2", new Prefs(app).getCrmPassword());

        CrmData.setBillingType("1");
        assertEquals("1", Crm.getPrefsByKey(app, "type_billing"));
        Crm.savePrefsByKey(app, "type_billing", "0");
        assertEquals("0", CrmData.getBillingType());
    }

    @Test
    public void currentConnectionIsTheListRowOpened() throws Exception {
        CrmFlow.start();
        MultiLogActivity list = CrmFlow.lastList;
        String[] types = {"sugarcrm", "vtigercrm"};
        for (String t : types) {
            String shown = CrmFlow.login(CrmFlow.addConnection(list, t), "http://127.0.0.1/" + t,
                    CrmFlow.account(t + ".user"), CrmFlow.account(t + ".password"), "", false);
            assertEquals(list.getString(R.string.intro_crm_connected_success_msg), shown);
        }
        list.onResume();                                                           // back from the login screens
        ListView rows = list.findViewById(R.id.listView);
        assertEquals(2, rows.getAdapter().getCount());
        String opened = "";
        for (int i = 1; i >= 0; i--) {
            View row = rows.getAdapter().getView(i, null, rows);
            String name = ((TextView) row.findViewById(R.id.crm_name)).getText().toString();
            String type = name.startsWith(CrmFlow.crmName("vtigercrm")) ? "vtigercrm" : "sugarcrm";
            assertTrue(name, name.startsWith(CrmFlow.crmName(type)) && !opened.contains(type));
            opened += type;
            row.findViewById(R.id.setting_log).performClick();
            IntroActivity2Crm settings = CrmFlow.next(list, IntroActivity2Crm.class);
            assertEquals(type, Crm.getTypeOfCrm(settings));
            assertEquals("http://127.0.0.1/" + type, Crm.getCrmUrl(settings));
            assertEquals(CrmFlow.account(type + ".user"), Crm.getCrmUserName(settings));
            assertEquals(CrmFlow.account(type + ".password"), Crm.getCrmPassword(settings));
            assertEquals("U+N+P+K-S-", Utils.getAbreavituraCredentional(settings));
            assertEquals("http://127.0.0.1/" + type, ((EditText) settings.findViewById(R.id.crmUrl)).getText().toString());
        }
    }

    @Test
    public void installReferrerKeyDoesNotMakeTheUserCorporate() {
        String key = "CORP-1234-5678-9012";
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "CORPKEY#" + key));
        idle();
        assertEquals("CORPKEY#" + key, Crm.getPrefsByKey(app, "inst_res_ref"));           // the receiver ran
        assertFalse(Crm.isCorporateUser(app));
        assertEquals("", Crm.getCorporateKey(app));
    }
}
