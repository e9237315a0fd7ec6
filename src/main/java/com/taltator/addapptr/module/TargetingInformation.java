package com.taltator.addapptr.module;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The keywords an ad request carries. A network that does not take part in keyword targeting gets
 * one without keywords.
 */
public class TargetingInformation {

    private final Map<String, List<String>> keywords;

    public TargetingInformation(Map<String, List<String>> keywords) {
        this.keywords = keywords;
    }

    public boolean hasKeywordTargeting() {
        return keywords != null && !keywords.isEmpty();
    }

    /**
     * Returns all values of all keywords, joined by the separator.
     */
    public String getValuesAsString(String separator) {
        List<String> values = new ArrayList<>();
        if (keywords != null) {
            for (List<String> keywordValues : keywords.values()) {
                values.addAll(keywordValues);
            }
        }
        return TextUtils.join(separator, values);
    }
}
