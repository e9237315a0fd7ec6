/*
 * Renders the vendor list dialogs and the non-IAB vendor list adapter into row views, then checks
 * their text and the browser intents their buttons start. setUp downloads the bundled English
 * list, with vendors 2, 5 and 8, through the provider test helper. Rows are built by calling the
 * adapter's getView for each position, so no layout pass is needed.
 */
package com.taltator.addapptr.consent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taltator.addapptr.FakeServer;
import com.taltator.addapptr.R;
import com.taltator.addapptr.module.SharedPreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VendorListsOnScreenTest {

    private Activity activity;
    private IABVendorlistProvider.IABConsentData data;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferencesHelper.init(activity);
        FakeServer.reset();
        data = IABVendorlistProviderTest.download(activity, "en");
    }

    private List<View> shownRows() {
        // The latest dialog is the one opened by the preceding show call.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView listView = dialog.findViewById(R.id.cmp_list_view);
        return rows(listView);
    }

    private static List<View> rows(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter create each row afresh.
            rows.add(adapter.getView(i, null, listView));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static List<String> vendorNames(List<View> rows) {
        List<String> names = new ArrayList<>();
        for (View row : rows) {
            names.add(text(row, R.id.name));
        }
        return names;
    }

    @Test
    public void iabVendorListsShowOneRowPerMatchingVendorAndOpenThePolicy() {
        IABVendorsListDialog.showUnfiltered(activity, "All vendors", "Policy", data.getVendors());
        // Rows follow vendor order, ids 2, 5 and 8.
        assertEquals(Arrays.asList("alpha Media SA", "Metric Labs GmbH", "Zeta Reach Ltd"), vendorNames(shownRows()));

        // Index 4 is a purpose that vendors 2 and 5 list and vendor 8 doesn't, so two rows remain.
        IABVendorsListDialog.showFilteredByPurpose(activity, data.getVendors(), data.getPurposes().get(4));
        List<View> rows = shownRows();
        assertEquals(Arrays.asList("alpha Media SA", "Metric Labs GmbH"), vendorNames(rows));
        View alpha = rows.get(0);
        // A row lists its vendor's purposes and features by name, joined with commas.
        assertEquals("Information storage and access, Measurement", text(alpha, R.id.purposes));
        assertEquals("Linking Devices, Precise Geographic Location Data", text(alpha, R.id.features));
        assertEquals("Privacy policy", text(alpha, R.id.privacyPolicyButton));

        alpha.findViewById(R.id.privacyPolicyButton).performClick();
        // The click starts an ACTION_VIEW intent with the vendor's policy URL, which the shadow
        // activity records.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://alpha-media.example/privacy", browser.getDataString());

        // Feature index 0, Matching Data to Offline Sources, is listed only by vendor 8.
        IABVendorsListDialog.showFilteredByFeature(activity, data.getVendors(), data.getFeatures().get(0));
        assertEquals(Arrays.asList("Zeta Reach Ltd"), vendorNames(shownRows()));
    }

    @Test
    public void nonIABVendorListShowsEveryVendorAndPartnersOnlyWhereGiven() {
        ListView listView = new ListView(activity);
        // The adapter is given only the activity; no downloaded data is passed in.
        listView.setAdapter(new NonIABVendor.ListAdapter(activity));
        List<View> rows = rows(listView);

        // Eleven vendors, one row each.
        assertEquals(11, rows.size());
        // Row 7 has a partners link, so its partners view is visible; row 0 has none, and its view
        // is gone.
        View mopub = rows.get(7);
        assertEquals("MoPub (Twitter Inc.)", text(mopub, R.id.nameView));
        assertEquals(View.VISIBLE, mopub.findViewById(R.id.partnersView).getVisibility());
        assertEquals(View.GONE, rows.get(0).findViewById(R.id.partnersView).getVisibility());

        // Each click starts an activity whose data is the link, read back from the next started
        // activity.
        mopub.findViewById(R.id.partnersView).performClick();
        assertEquals("https://www.mopub.com/legal/partners/", shadowOf(activity).getNextStartedActivity().getDataString());
        mopub.findViewById(R.id.privacyPolicyButton).performClick();
        assertEquals("https://www.mopub.com/legal/privacy/", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
