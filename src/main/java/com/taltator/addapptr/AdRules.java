package com.taltator.addapptr;

import com.taltator.addapptr.ad.FullscreenAd;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Where ads come from: the rules in priority order, the bundle id they are for, and the frequency
 * caps per placement name. Read from JSON such as
 * {"bundleId": "com.example", "rules": [{"size": "Banner320x53", "network": "INLOCO", "adId": "app:unit"}],
 * "frequencyCaps": {"interstitial": 3}}.
 */
class AdRules {

    static class Rule {
        final PlacementSize size;
        final AdNetwork network;
        final String adId;

        Rule(PlacementSize size, AdNetwork network, String adId) {
            this.size = size;
            this.network = network;
            this.adId = adId;
        }

        boolean isRewarded() {
            return adId.startsWith(FullscreenAd.REWARDED_VIDEO_PREFIX);
        }
    }

    final String json;
    final String bundleId;
    final List<Rule> rules = new ArrayList<>();
    final Map<String, Integer> frequencyCaps = new HashMap<>();

    /**
     * @throws JSONException when the JSON or one of its rules can not be read
     */
    AdRules(String json) throws JSONException {
        this.json = json;
        JSONObject rulesJson = new JSONObject(json);
        bundleId = rulesJson.optString("bundleId", null);
        JSONArray rulesArray = rulesJson.getJSONArray("rules");
        for (int i = 0; i < rulesArray.length(); i++) {
            JSONObject rule = rulesArray.getJSONObject(i);
            try {
                rules.add(new Rule(PlacementSize.valueOf(rule.getString("size")),
                        AdNetwork.valueOf(rule.getString("network")), rule.getString("adId")));
            } catch (IllegalArgumentException e) {
                throw new JSONException("Unknown size or network in rule " + rule);
            }
        }
        JSONObject caps = rulesJson.optJSONObject("frequencyCaps");
        if (caps != null) {
            Iterator<String> names = caps.keys();
            while (names.hasNext()) {
                String name = names.next();
                frequencyCaps.put(name, caps.getInt(name));
            }
        }
    }

    /**
     * The rules that serve a placement, in priority order: those of its size, and for fullscreen
     * placements only the rewarded or only the plain ones.
     */
    List<Rule> rulesFor(PlacementSize size, boolean rewarded) {
        List<Rule> matching = new ArrayList<>();
        for (Rule rule : rules) {
            if (rule.size == size && (size != PlacementSize.Fullscreen || rule.isRewarded() == rewarded)) {
                matching.add(rule);
            }
        }
        return matching;
    }
}
