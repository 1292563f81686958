/*
 * Adds a SugarCRM and a vtiger connection, then opens each list row's settings and checks that
 * Crm's getters report that row's type, address, user and password. Each type is logged in at its
 * own address, so the stored values show which connection is current.
 */
package com.fenvidex.businesscardreader;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rule in Crm the CRM jobs rest on: the current connection is the list row opened. */
public class CrmRulesTest extends AppTestBase {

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
        CrmFlow.controller(list).pause().resume();                               // back from the login screens
        ListView rows = list.findViewById(R.id.listView);
        // Both logins must show up as rows.
        assertEquals(2, rows.getAdapter().getCount());
        String opened = "";
        // Rows are opened from last to first; opened collects the types seen, so each type must
        // appear exactly once.
        for (int i = 1; i >= 0; i--) {
            View row = rows.getAdapter().getView(i, null, rows);
            String name = ((TextView) row.findViewById(R.id.crm_name)).getText().toString();
            // The type is taken from the row's display name prefix.
            String type = name.startsWith(CrmFlow.crmName("vtigercrm")) ? "vtigercrm" : "sugarcrm";
            assertTrue(name, name.startsWith(CrmFlow.crmName(type)) && !opened.contains(type));
            opened += type;
            row.findViewById(R.id.setting_log).performClick();
            IntroActivity2Crm settings = CrmFlow.next(list, IntroActivity2Crm.class);
            // Crm's getters read the current connection, so they must match the row just opened.
            assertEquals(type, Crm.getTypeOfCrm(settings));
            assertEquals("http://127.0.0.1/" + type, Crm.getCrmUrl(settings));
            assertEquals(CrmFlow.account(type + ".user"), Crm.getCrmUserName(settings));
            assertEquals(CrmFlow.account(type + ".password"), Crm.getCrmPassword(settings));
            assertEquals("http://127.0.0.1/" + type, ((EditText) settings.findViewById(R.id.crmUrl)).getText().toString());
        }
    }
}
