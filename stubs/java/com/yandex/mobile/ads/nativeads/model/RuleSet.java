// Stand-in for the ad SDK's list of installed-package rules.
package com.yandex.mobile.ads.nativeads.model;

import java.util.List;

public class RuleSet {

    private final List<VersionRule> rules;

    public RuleSet(List<VersionRule> rules) {
        this.rules = rules;
    }

    public List<VersionRule> getRules() {
        return rules;
    }
}
