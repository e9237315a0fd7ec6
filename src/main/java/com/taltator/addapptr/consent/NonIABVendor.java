/*
 * Holds a non-IAB vendor's name, privacy-policy link and an optional partners link, and provides a
 * list adapter that shows one row for each vendor returned by
 * NonIABVendorlistProvider.getVendorsList(). Tapping a row's link opens it through an ACTION_VIEW
 * intent, and the partners entry is hidden when the vendor has no partners link.
 */
package com.taltator.addapptr.consent;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.taltator.addapptr.R;
import com.taltator.addapptr.module.Logger;

public class NonIABVendor {
    private final String name;
    private final String privacyPolicyUrl;
    private final String partnersUrl;

    /**
     * Package-private, so vendors are created only within this package. partnersUrl may be null,
     * which hides the partners entry in the row.
     */
    NonIABVendor(@NonNull String name, @NonNull String privacyPolicyUrl, String partnersUrl) {
        this.name = name;
        this.privacyPolicyUrl = privacyPolicyUrl;
        this.partnersUrl = partnersUrl;
    }

    public static class ListAdapter extends ArrayAdapter<NonIABVendor> {

        private final Activity activity;

        public ListAdapter(Activity activity) {
            // -1 is passed as the row resource because getView inflates its own layout and never
            // uses the superclass's row view.
            super(activity, -1, NonIABVendorlistProvider.getVendorsList());

            this.activity = activity;
        }

        @Override
        @NonNull
        public View getView(int position, @Nullable View cachedView, @NonNull ViewGroup parent) {
            // Reuses the recycled row when one is given. Each call below resets the name, the
            // privacy listener and the partners visibility, so a row recycled from another vendor
            // shows none of that vendor's visible data.
            View view = cachedView;

            if(view == null) {
                view = activity.getLayoutInflater().inflate(R.layout.aatkit_non_iab_vendors_view, parent, false);
            }

            final NonIABVendor item = getItem(position);

            // A null item returns a blank View instead of the inflated row, so the list still
            // receives a non-null view.
            if (item == null) {
                Logger.e(this, "Vendor is null!");
                return new View(getContext());
            }

            ((TextView)view.findViewById(R.id.nameView)).setText(item.name);

            view.findViewById(R.id.privacyPolicyButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(item.privacyPolicyUrl));
                    activity.startActivity(i);
                }
            });

            View partnersView = view.findViewById(R.id.partnersView);
            if (item.partnersUrl == null) {
                partnersView.setVisibility(View.GONE);
            }
            else {
                partnersView.setVisibility(View.VISIBLE);
                partnersView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(item.partnersUrl));
                        activity.startActivity(i);
                    }
                });
            }

            return view;
        }
    }
}
