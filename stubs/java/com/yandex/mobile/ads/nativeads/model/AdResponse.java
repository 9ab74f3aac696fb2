// Stand-in for the ad SDK's parsed ad response: the ads and properties such as "status".
package com.yandex.mobile.ads.nativeads.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdResponse {

    private final Map<String, Object> properties = new HashMap<>();
    private List<AdItem> items;

    public AdResponse(List<AdItem> items) {
        this.items = items;
    }

    public List<AdItem> getItems() {
        return items;
    }

    public void setItems(List<AdItem> items) {
        this.items = items;
    }

    public void put(String key, Object value) {
        properties.put(key, value);
    }
}
