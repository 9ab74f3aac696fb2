// Stand-in for the ad SDK's native ad response parser. It reads the body
// {"native":{"ads":[{"hideConditions":{"installedPackages":[{"name","minVersion","maxVersion"}]},
// "showConditions":{...}}]}} into an AdResponse, keeping only the ads' package rules.
package com.yandex.mobile.ads.nativeads.parser;

import com.yandex.mobile.ads.nativeads.model.AdItem;
import com.yandex.mobile.ads.nativeads.model.AdResponse;
import com.yandex.mobile.ads.nativeads.model.RuleSet;
import com.yandex.mobile.ads.nativeads.model.VersionRule;
import com.yandex.mobile.ads.network.response.NetworkResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ResponseLoader implements Loader<AdResponse> {

    /**
     * Null when there is no body or it is not such JSON.
     */
    @Override
    public AdResponse load(NetworkResponse networkResponse) {
        if (networkResponse == null || networkResponse.data == null) {
            return null;
        }
        try {
            JSONObject root = new JSONObject(new String(networkResponse.data, StandardCharsets.UTF_8));
            JSONArray ads = root.getJSONObject("native").getJSONArray("ads");
            List<AdItem> items = new ArrayList<>();
            for (int i = 0; i < ads.length(); i++) {
                JSONObject ad = ads.getJSONObject(i);
                items.add(new AdItem(rules(ad.optJSONObject("hideConditions")),
                        rules(ad.optJSONObject("showConditions"))));
            }
            return new AdResponse(items);
        } catch (JSONException e) {
            return null;
        }
    }

    private static RuleSet rules(JSONObject conditions) throws JSONException {
        JSONArray packages = conditions != null ? conditions.optJSONArray("installedPackages") : null;
        if (packages == null) {
            return null;
        }
        List<VersionRule> rules = new ArrayList<>();
        for (int i = 0; i < packages.length(); i++) {
            JSONObject rule = packages.getJSONObject(i);
            rules.add(new VersionRule(rule.getString("name"), rule.optString("minVersion", null),
                    rule.optString("maxVersion", null)));
        }
        return new RuleSet(rules);
    }
}
