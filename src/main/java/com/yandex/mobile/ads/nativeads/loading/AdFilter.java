/*
 * Drops ad items that do not suit the apps installed on the device. filter walks the response's
 * items and keeps those that pass both passesExclusions and meetsRequirements. It writes the kept
 * list back into the same response and marks it FILTERED when anything was removed. Both checks
 * hand their rule list to checkList, which passes a missing rule set or rule list, and they ask
 * PackageChecker about each rule.
 */
package com.yandex.mobile.ads.nativeads.loading;

import android.content.Context;

import com.yandex.mobile.ads.nativeads.model.AdItem;
import com.yandex.mobile.ads.nativeads.model.AdResponse;
import com.yandex.mobile.ads.nativeads.model.RuleSet;
import com.yandex.mobile.ads.nativeads.model.VersionRule;
import com.yandex.mobile.ads.reporting.status.ResponseStatus;

import java.util.ArrayList;
import java.util.List;

class AdFilter {

    private final PackageChecker checker;

    AdFilter(Context context) {
        checker = new PackageChecker(context);
    }

    AdResponse filter(AdResponse response) {
        if (response != null) {
            List<AdItem> items = response.getItems();
            if (items != null) {
                int size = items.size();
                List<AdItem> filteredItems = new ArrayList<>();
                for (AdItem item : items) {
                    // Exclusions are tested first, so an excluded item never reaches the
                    // requirement check.
                    if (!passesExclusions(item)) continue;
                    if (!meetsRequirements(item)) continue;
                    filteredItems.add(item);
                }
                int filteredSize = filteredItems.size();
                // Example: three items in and two kept sets the status. When none are removed, the
                // status is not touched.
                if (filteredSize < size) {
                    response.put("status", ResponseStatus.FILTERED);
                }
                response.setItems(filteredItems);
            }
        }
        return response;
    }

    boolean passesExclusions(AdItem item) {
        return checkList(item.getExclusions(), new ListPredicate() {
            @Override
            public boolean check(List<VersionRule> exclusions) {
                boolean pass = true;
                for (VersionRule exclusion : exclusions) {
                    // One matching exclusion is enough to drop the item, and an empty list keeps
                    // it.
                    if (checker.matchesInstalledVersion(exclusion)) {
                        pass = false;
                        break;
                    }
                }
                return pass;
            }
        });
    }

    boolean meetsRequirements(AdItem item) {
        return checkList(item.getRequirements(), new ListPredicate() {
            @Override
            public boolean check(List<VersionRule> requirements) {
                boolean pass = true;
                for (VersionRule requirement : requirements) {
                    // Every requirement must match. An item that needs an app at version 5 or
                    // higher is dropped while version 3 is installed, and a null rule never
                    // matches, so it fails here.
                    if (!checker.matchesInstalledVersion(requirement)) {
                        pass = false;
                        break;
                    }
                }
                return pass;
            }
        });
    }

    private static boolean checkList(RuleSet ruleSet, ListPredicate predicate) {
        boolean pass = true;
        if (ruleSet != null) {
            List<VersionRule> rules = ruleSet.getRules();
            if (rules != null) {
                pass = predicate.check(rules);
            }
        }
        return pass;
    }

    interface ListPredicate {
        boolean check(List<VersionRule> list);
    }
}
