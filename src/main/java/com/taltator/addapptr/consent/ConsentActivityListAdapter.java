/*
 * Fills consent list rows from Element items, reusing recycled row views. Purposes get an on/off
 * switch bound to their enabled flag, and other elements hide it. Each row's details button calls
 * back into ConsentActivity to open the dialog that matches the element's kind.
 */
package com.taltator.addapptr.consent;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.taltator.addapptr.ConsentActivity;
import com.taltator.addapptr.R;
import com.taltator.addapptr.module.Logger;

import java.util.List;

public class ConsentActivityListAdapter extends ArrayAdapter<ConsentActivityListAdapter.Element> {

    private ConsentActivity consentActivity;

    public ConsentActivityListAdapter(ConsentActivity context, List<Element> elements) {
        // ArrayAdapter never uses the -1 layout resource, because getView is overridden and
        // inflates its own row layout.
        super(context, -1, elements);
        consentActivity = context;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        final Element element = getItem(position);
        // A null item yields an empty placeholder View instead of a row, after logging.
        if (element == null) {
            Logger.e(this, "Element is null!");
            return new View(getContext());
        }
        if (convertView == null) {
            convertView = consentActivity.getLayoutInflater().inflate(R.layout.aatkit_consent_activity_list_element, parent, false);
        }
        TextView titleTextView = convertView.findViewById(R.id.title);
        Switch purposeSwitch = convertView.findViewById(R.id.purposeSwitch);
        TextView descriptionTextView = convertView.findViewById(R.id.descriptionView);
        Button detailsButton = convertView.findViewById(R.id.detailsButton);
        titleTextView.setText(element.getName());
        descriptionTextView.setText(element.getDescription());

        if (element instanceof Purpose) {
            purposeSwitch.setVisibility(View.VISIBLE);
            final Purpose purpose = (Purpose) element;
            // Removing the old listener first matters with recycled rows: otherwise setChecked
            // would fire the listener of the purpose this view showed before and change that
            // purpose's enabled flag.
            purposeSwitch.setOnCheckedChangeListener(null);
            purposeSwitch.setChecked(purpose.isEnabled());
            purposeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    purpose.setEnabled(isChecked);
                }
            });
        } else {
            purposeSwitch.setVisibility(View.GONE);
        }

        detailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // IAB purposes open their own details dialog, non-IAB purposes share a simple
                // consent dialog, features open a feature dialog, and anything else is only
                // logged.
                if (element instanceof Purpose) {
                    if (((Purpose) element).isIAB()) {
                        consentActivity.showPurposeDetailsDialog((Purpose) element);
                    } else {
                        consentActivity.showSimpleConsentDetailsDialog();
                    }
                } else if (element instanceof Feature) {
                    consentActivity.showFeatureDetailsDialog((Feature) element);
                } else if (Logger.isLoggable(Log.ERROR)) {
                    Logger.e(this, "Element is not an instance of Feature or Purpose!");
                }
            }
        });

        return convertView;
    }

    /**
     * Row content for every list item; Purpose and Feature are the kinds the adapter treats
     * specially.
     */
    public interface Element {
        String getName();

        String getDescription();
    }
}
