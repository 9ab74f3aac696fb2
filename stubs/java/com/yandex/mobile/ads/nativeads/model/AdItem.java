// Stand-in for the ad SDK's single ad, with its hide (exclusions) and show (requirements) rules.
package com.yandex.mobile.ads.nativeads.model;

public class AdItem {

    private final RuleSet exclusions;
    private final RuleSet requirements;

    public AdItem(RuleSet exclusions, RuleSet requirements) {
        this.exclusions = exclusions;
        this.requirements = requirements;
    }

    public RuleSet getExclusions() {
        return exclusions;
    }

    public RuleSet getRequirements() {
        return requirements;
    }
}
