// PENDING: a partial copy of src/main/java/de/evveza/BuySubscriptionActivity.java, which stays excluded
// from the build until [7 of 11] brings it in. It holds only the members that the settings screens'
// files reach, copied from that file; the screen itself is not here. Delete this file when the
// real one joins the build.
package de.evveza;

import android.support.v4.app.Fragment;

import de.evveza.model.AlertsProActivity;

public class BuySubscriptionActivity extends AlertsProActivity {

    public enum PremiumFeatures {
        NoAds, Push, PushSettings, EnableDisableSevereWeatherReport, MapZooming, ShowDetailsOnMap, PlayRadSat, Lightning, Settings;

        /**
         * generate a {@link String} that describes from where the in-app-billing will be called for user infomation
         *
         * @param pf {@link PremiumFeatures}
         * @return same as above.
         */
        public static String getCalledFromDescription(PremiumFeatures pf) {
            String s;
            switch (pf) {
                case NoAds:
                    s = "on click NoAds information";
                    break;
                case Push:
                    s = "on click reset push settings for location";
                    break;
                case PushSettings:
                    s = "on click specific push setting for location";
                    break;
                case EnableDisableSevereWeatherReport:
                    s = "on change SWR push setting";
                    break;
                case MapZooming:
                    s = "on zoom the WarnMap";
                    break;
                case ShowDetailsOnMap:
                    s = "on click a location in WarnMap";
                    break;
                case PlayRadSat:
                    s = "on click play button in WeatherMap";
                    break;
                case Lightning:
                    s = "on click lightning button in WeatherMap";
                    break;
                case Settings:
                    s = "on click first line in PremiumStateView";
                    break;
                default:
                    s = "";
                    break;
            }
            return s;
        }
    }

    public static String geneateCalledFromDescription(Fragment fragment, PremiumFeatures premiumFeatures) {
        String description = "called from ";
        if (fragment != null) {
            description += fragment.getClass().getSimpleName();
        }
        description += " -> ";
        description += PremiumFeatures.getCalledFromDescription(premiumFeatures);
        return description;
    }
}
