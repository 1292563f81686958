/*
 * Tests the people-lookup button on the edit screen. Before launch, the served settings files are
 * rewritten to name the lookup services: an "enrichment" array is appended to bcr_multicrm_sets
 * and common_set is replaced. After the app has loaded those settings, an edit screen is opened
 * from recognised text and the lookup is triggered. The comparison screen is built from the intent
 * the edit screen queued, one offered value is picked and saved, and the result is handed back.
 * The test then checks that only the chosen field changed.
 */
package com.fenvidex.businesscardreader;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J21: people lookup (FullContact and Truecaller stand-ins) from the edit screen, chosen values written back. */
public class EnrichmentTest extends AppTestBase {
    @Test
    public void enrichmentFillsChosenValues() throws Exception {
        // the served settings name the lookup services (key as the app reads it: Utils.ds(key, ""))
        Path sets = StandIns.WEB_DATA.resolve("files/bcr/sets");
        String key = Base64.getEncoder().encodeToString("fc-standin-key-31f7".getBytes(StandardCharsets.UTF_8));
        String main = new String(Files.readAllBytes(sets.resolve("bcr_multicrm_sets")), StandardCharsets.UTF_8).trim();
        // Drops the last character (the object's closing brace after trim) and appends the new
        // member inside the object, so {"a": 1} becomes {"a": 1, "enrichment": [...]}.
        Files.write(sets.resolve("bcr_multicrm_sets"), (main.substring(0, main.length() - 1)
                + ", \"enrichment\": [{\"name\": \"daaata.io\", \"key\": \"" + key + "\", \"ver\": 2}]}").getBytes(StandardCharsets.UTF_8));
        Files.write(sets.resolve("common_set"), "{\"enrichment\": {\"tc\": {\"active\": true, \"prm_a\": \"tc-standin-auth-5d9a\"}}}"
                .getBytes(StandardCharsets.UTF_8));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        MainBaseCrmActivity m = CrmFlow.start();
        CrmFlow.leaveList(CrmFlow.lastList);
        // fc_key_type becomes non-empty once the served settings with the lookup key have been
        // stored.
        waitUntil("the settings", () -> !Crm.getPrefsByKey(app, "fc_key_type").isEmpty());
        EditBaseCrmActivity edit = CrmFlow.openEdit(m, "FirstName: Jane\nLastName: Doe\nCompany: Acme Ltd\nJob: Buyer\n"
                + "Email: jane.doe@acme.example\nPhone: +1 212 555 0100\n", null);

        edit.findViewById(R.id.PeopleEnrichmentBtn).performClick();
        // The lookup answers asynchronously, so the test polls until the edit screen has queued
        // the comparison screen.
        waitUntil("the comparison screen", () -> shadowOf(edit).peekNextStartedActivity() != null);
        Intent diff = shadowOf(edit).getNextStartedActivity();
        FullContDiffActivity d = Robolectric.buildActivity(FullContDiffActivity.class, diff).setup().get();
        ListView list = d.findViewById(R.id.listView);
        // getView builds each row fresh. In parentLL, children from index 1 on are value options,
        // each with its text at child 0 and a clickable view at child 1; the option reading "Head
        // of Purchasing" is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {       // the user picks the looked-up title
            View row = list.getAdapter().getView(i, null, list);
            ViewGroup values = row.findViewById(R.id.parentLL);
            for (int j = 1; j < values.getChildCount(); j++) {
                ViewGroup v = (ViewGroup) values.getChildAt(j);
                if (((TextView) v.getChildAt(0)).getText().toString().equals("Head of Purchasing")) v.getChildAt(1).performClick();
            }
        }
        d.findViewById(R.id.btnSave).performClick();
        // Only the result code is passed back; the data intent is null.
        shadowOf(edit).receiveResult(diff, shadowOf(d).getResultCode(), null);
        assertEquals("Head of Purchasing", ((EditText) edit.findViewById(R.id.JobPosition)).getText().toString());
        // The first name must stay "Jane", because only the title was picked.
        assertEquals("Jane", ((EditText) edit.findViewById(R.id.FirstName)).getText().toString());
    }
}
