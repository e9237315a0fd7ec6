/*
 * Holds one vendor's id, name, privacy policy URL, purposes and features, plus a mutable enabled
 * flag that EncodedIABConsent reads to decide which vendor ids go into the consent. The nested
 * ListAdapter turns vendors into rows. Each row shows the name, a privacy policy button that opens
 * the URL in a viewing activity, and comma-joined purpose and feature lists.
 */
package com.taltator.addapptr.consent;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.taltator.addapptr.R;
import com.taltator.addapptr.module.Logger;

import java.util.List;
import java.util.Set;

public class IABVendor implements Comparable<IABVendor> {

    private final int id;
    private final String name;
    private final String privacyPolicyUrl;
    private final Set<Purpose> purposes;
    private final Set<Feature> features;
    /**
     * Starts true, so a vendor counts as allowed until setEnabled(false) is called.
     */
    private boolean enabled = true;

    IABVendor(int id, String name, String privacyPolicyUrl, Set<Purpose> purposes, Set<Feature> features) {
        this.id = id;
        this.name = name;
        this.privacyPolicyUrl = privacyPolicyUrl;
        this.purposes = purposes;
        this.features = features;
    }

    @Override
    public int compareTo(@NonNull IABVendor other) {
        // Orders vendors alphabetically by name, ignoring case, so "alpha" and "Alpha" compare as
        // 0.
        return name.compareToIgnoreCase(other.name);
    }

    Set<Feature> getFeatures() {
        return features;
    }

    public int getId() {
        return id;
    }

    Set<Purpose> getPurposes() {
        return purposes;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public static class ListAdapter extends ArrayAdapter<IABVendor> {

        private final String privacyPolicyLabel;
        private Activity activity;

        ListAdapter(Activity context, String privacyPolicy, List<IABVendor> vendors) {
            // As in the consent list adapter, -1 is never used because getView inflates its own
            // layout.
            super(context, -1, vendors);
            activity = context;
            privacyPolicyLabel = privacyPolicy;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // If the item below turns out to be null, this recycled or newly inflated view is
                // discarded and an empty View is returned instead.
                view = activity.getLayoutInflater().inflate(R.layout.aatkit_vendors_view, parent, false);
            }
            final IABVendor item = getItem(position);
            if (item == null) {
                Logger.e(this, "Vendor is null!");
                return new View(getContext());
            }
            TextView nameTextView = view.findViewById(R.id.name);
            nameTextView.setText(item.name);
            TextView privacyPolicyButton = view.findViewById(R.id.privacyPolicyButton);
            privacyPolicyButton.setText(privacyPolicyLabel);
            privacyPolicyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent openWebBrowser = new Intent(Intent.ACTION_VIEW);
                    openWebBrowser.setData(Uri.parse(item.privacyPolicyUrl));
                    // Starts whatever activity handles viewing the URL, using the item captured
                    // when the row was bound.
                    activity.startActivity(openWebBrowser);
                }
            });
            TextView purposesTextView = view.findViewById(R.id.purposes);
            // Each purpose and feature is rendered through its toString and joined with ", " in
            // the set's iteration order.
            purposesTextView.setText(TextUtils.join(", ", item.purposes));
            TextView featuresTextView = view.findViewById(R.id.features);
            featuresTextView.setText(TextUtils.join(", ", item.features));
            return view;
        }
    }
}
