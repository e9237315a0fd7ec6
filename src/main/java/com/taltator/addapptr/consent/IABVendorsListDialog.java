/*
 * Shows a modal dialog listing vendors, with each row rendered by IABVendor.ListAdapter along with
 * a privacy-policy label. The two filtered entry points keep the vendors whose feature or purpose
 * collection contains the given object, and they use fixed resource strings for the title and
 * label. showUnfiltered takes caller-supplied text instead. All three end in showDetailsDialog.
 */
package com.taltator.addapptr.consent;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.taltator.addapptr.R;
import com.taltator.addapptr.module.Utils;

import java.util.ArrayList;
import java.util.List;

public class IABVendorsListDialog {
    /**
     * Given in dp and converted to pixels before use, so the title spacing looks the same across
     * screen densities.
     */
    private static final int TITLE_PADDING = 10;

    @SuppressLint("RtlHardcoded")
    private static void showDetailsDialog(Activity activity, String title, String privacyPolicyLabel, final List<IABVendor> vendors) {
        // The Holo light dialog theme styles the dialog regardless of the activity's own theme.
        ContextThemeWrapper ctw = new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
        LayoutInflater inflater = activity.getLayoutInflater();

        View view = inflater.inflate(R.layout.aatkit_cmp_details_dialog, null);
        ListView listView = view.findViewById(R.id.cmp_list_view);
        listView.setAdapter(new IABVendor.ListAdapter(activity, privacyPolicyLabel, vendors));
        builder.setView(view);

        TextView titleTextView = new TextView(activity);
        titleTextView.setText(title);
        titleTextView.setTextSize(26);
        titleTextView.setTextColor(0xff64b5f6);
        // Gravity.LEFT rather than START keeps the title left-aligned in right-to-left locales as
        // well, which is the lint warning suppressed above.
        titleTextView.setGravity(Gravity.LEFT);
        int padding = Utils.convertDpToPixel(activity, TITLE_PADDING);
        titleTextView.setPadding(padding, padding, 0, padding);
        builder.setCustomTitle(titleTextView).setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog dialog = builder.create();
        // Back presses and outside touches do not close the dialog; only the OK button does,
        // through cancel.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Matching goes through contains, so the Feature must equal one held by the vendor. If no
     * vendor matches, the dialog still opens with an empty list.
     */
    public static void showFilteredByFeature(Activity activity, List<IABVendor> vendors, Feature feature) {
        final List<IABVendor> filteredVendors = new ArrayList<>();
        for (IABVendor vendor : vendors) {
            if (vendor.getFeatures().contains(feature)) {
                filteredVendors.add(vendor);
            }
        }

        showDetailsDialog(activity, activity.getString(R.string.aatkit_cmp_details), activity.getString(R.string.aatkit_cmp_privacy_policy), filteredVendors);
    }

    /**
     * Applies the same filtering as showFilteredByFeature, but to each vendor's purposes.
     */
    public static void showFilteredByPurpose(Activity activity, List<IABVendor> vendors, Purpose purpose) {
        final List<IABVendor> filteredVendors = new ArrayList<>();
        for (IABVendor vendor : vendors) {
            if (vendor.getPurposes().contains(purpose)) {
                filteredVendors.add(vendor);
            }
        }

        showDetailsDialog(activity, activity.getString(R.string.aatkit_cmp_details), activity.getString(R.string.aatkit_cmp_privacy_policy), filteredVendors);
    }

    public static void showUnfiltered(Activity activity, String title, String privacyPolicyLabel, final List<IABVendor> vendors) {
        showDetailsDialog(activity, title, privacyPolicyLabel, vendors);
    }
}
