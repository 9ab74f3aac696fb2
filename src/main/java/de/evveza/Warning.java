/*
 * Maps weather warning levels and warning types between integer codes, the two nested enums,
 * Android resource ids (colors, drawables, strings), graph line thicknesses and push-setting
 * preference keys. Everything is static and stateless, and each method is a single switch. Integer
 * codes come in through getWarnLevel, getWarnLevelForSeverity and getWarnTypeFromInteger, and go
 * back out through getWarnLevelAsInteger and getWarnTypeAsInteger. Unknown inputs fall back to an
 * invalid, unknown or OTHER value instead of throwing. Methods that switch on an enum argument
 * without a null check throw NullPointerException for null, as any Java switch on a null enum
 * does.
 */
package de.evveza;

import com.mg.alertspro.R;

public final class Warning {

    /**
     * Common prefix of every per-type push key below, so each key is this prefix plus a suffix,
     * e.g. the storm key ends in "push_setting.storm"; changing the prefix changes all eleven keys
     * at once.
     */
    public static final String PREF_SETTINGS_WARN_MAIN = "de.evveza.AlertsPro.push_setting.";

    public static final String PREF_SETTINGS_WARN_SLIPPERINESS = Warning.PREF_SETTINGS_WARN_MAIN + "slipperiness";
    public static final String PREF_SETTINGS_WARN_FORESTFIRE = Warning.PREF_SETTINGS_WARN_MAIN + "forestfire";
    public static final String PREF_SETTINGS_WARN_GROUND_FROST = Warning.PREF_SETTINGS_WARN_MAIN + "ground_frost";
    public static final String PREF_SETTINGS_WARN_STORM = Warning.PREF_SETTINGS_WARN_MAIN + "storm";
    public static final String PREF_SETTINGS_WARN_HEAT = Warning.PREF_SETTINGS_WARN_MAIN + "heat";
    public static final String PREF_SETTINGS_WARN_FROST = Warning.PREF_SETTINGS_WARN_MAIN + "frost";
    public static final String PREF_SETTINGS_WARN_HEAVYRAIN = Warning.PREF_SETTINGS_WARN_MAIN + "heavyrain";
    public static final String PREF_SETTINGS_WARN_SNOWFALL = Warning.PREF_SETTINGS_WARN_MAIN + "snowfall";
    public static final String PREF_SETTINGS_WARN_THUNDERSTORM = Warning.PREF_SETTINGS_WARN_MAIN + "thunderstorm";
    public static final String PREF_SETTINGS_WARN_SLEET = Warning.PREF_SETTINGS_WARN_MAIN + "sleet";
    public static final String PREF_SETTINGS_WARN_OTHER = Warning.PREF_SETTINGS_WARN_MAIN + "other";

    /**
     * These values serve as the maximum selectable push level returned by
     * getSelectablePushLevelForWarnType; the lowest one is 1, not 0.
     */
    public static final int DEFAULT_PUSH_LEVEL_NONE = 1;
    public static final int DEFAULT_PUSH_LEVEL_3 = 3;
    public static final int DEFAULT_PUSH_LEVEL_5 = 5;

    /**
     * Returns the correct warning level from a given int value.
     * 
     * @param warnlevel
     * 
     * @return Warn Level
     */
    public static WarnLevel getWarnLevel(final int warnlevel) {

        // Each integer 1 to 6 maps to the level with the same number, and any other value,
        // including 0 and negatives, gives WARN_LEVEL_INVALID; paired with getWarnLevelAsInteger a
        // valid level survives a round trip, and INVALID goes to 0 and back to INVALID.
        switch (warnlevel) {
        case 1:
            return WarnLevel.WARN_LEVEL_1;
        case 2:
            return WarnLevel.WARN_LEVEL_2;
        case 3:
            return WarnLevel.WARN_LEVEL_3;
        case 4:
            return WarnLevel.WARN_LEVEL_4;
        case 5:
            return WarnLevel.WARN_LEVEL_5;
        case 6:
            return WarnLevel.WARN_LEVEL_6;
        default:
            return WarnLevel.WARN_LEVEL_INVALID;
        }
    }

    /**
     * Compresses a 0 to 12 severity scale into six levels: 0 to 3 give level 1, 4 to 6 level 2, 7
     * to 9 level 3, and 10, 11 and 12 each have their own level, so severity 8 gives WARN_LEVEL_3
     * and severity 13 or -1 gives WARN_LEVEL_INVALID.
     */
    public static WarnLevel getWarnLevelForSeverity(final int nSeverity) {
        switch (nSeverity) {
        case 0:
        case 1:
        case 2:
        case 3:
            return WarnLevel.WARN_LEVEL_1;

        case 4:
        case 5:
        case 6:
            return WarnLevel.WARN_LEVEL_2;

        case 7:
        case 8:
        case 9:
            return WarnLevel.WARN_LEVEL_3;

        case 10:
            return WarnLevel.WARN_LEVEL_4;

        case 11:
            return WarnLevel.WARN_LEVEL_5;

        case 12:
            return WarnLevel.WARN_LEVEL_6;

        default:
            return WarnLevel.WARN_LEVEL_INVALID;

        }
    }

    /**
     * Enum to define all warning levels available for a warning. A warning can
     * exist without a warning level.
     * 
     */
    public enum WarnLevel {
        /**
         * Declared first, so its ordinal is 0 and WARN_LEVEL_n has ordinal n, but the conversions
         * in this class use explicit switches, not ordinal().
         */
        WARN_LEVEL_INVALID,
        WARN_LEVEL_1,
        WARN_LEVEL_2,
        WARN_LEVEL_3,
        WARN_LEVEL_4,
        WARN_LEVEL_5,
        WARN_LEVEL_6
    }

    /**
     * Enumurates all available warning types.
     * 
     */
    public enum WarnType {
        /**
         * Declaration order differs from the integer codes of getWarnTypeAsInteger, e.g. STORM has
         * ordinal 3 but code 2, so ordinal() cannot stand in for those codes.
         */
        TYPE_INVALID,
        TYPE_NOWARNING,
        FORESTFIRE,
        STORM,
        FROST,
        HEAT,
        HEAVYRAIN,
        SLIPPERINESS,
        SNOWFALL,
        THUNDERSTORM,
        SLEET,
        GROUND_FROST,
        OTHER
    }

    /**
     * @param warnlevel
     * @return color resource id for the warn level
     */
    public static int getWarnColorID(final WarnLevel warnlevel) {
        // WARN_LEVEL_INVALID falls to the default and gets its own invalid color.
        switch (warnlevel) {
        case WARN_LEVEL_1:
            return R.color.warning_level_1;
        case WARN_LEVEL_2:
            return R.color.warning_level_2;
        case WARN_LEVEL_3:
            return R.color.warning_level_3;
        case WARN_LEVEL_4:
            return R.color.warning_level_4;
        case WARN_LEVEL_5:
            return R.color.warning_level_5;
        case WARN_LEVEL_6:
            return R.color.warning_level_6;
        default:
            return R.color.warning_level_invalid;
        }
    }

    /**
     * WARN_LEVEL_INVALID gets the circle_warn1toggle drawable through the default, not a separate
     * invalid circle.
     */
    public static int getWarnIconBackgroundId(WarnLevel level) {
        switch (level) {
        case WARN_LEVEL_1:
            return R.drawable.circle_warn1;
        case WARN_LEVEL_2:
            return R.drawable.circle_warn2;
        case WARN_LEVEL_3:
            return R.drawable.circle_warn3;
        case WARN_LEVEL_4:
            return R.drawable.circle_warn4;
        case WARN_LEVEL_5:
            return R.drawable.circle_warn5;
        case WARN_LEVEL_6:
            return R.drawable.circle_warn6;
        default:
            return R.drawable.circle_warn1toggle;
        }
    }

    /**
     * Returns the integer value for a given warn level
     * 
     * @param eWarnLevel
     *            a warn level
     * 
     * @return range 1-6 for warn level or 0 for invalid level
     */
    public static int getWarnLevelAsInteger(final WarnLevel eWarnLevel) {
        // Stays 0 for null and for WARN_LEVEL_INVALID, since no case below matches INVALID.
        int nWarnLevel = 0;

        if (eWarnLevel == null) {
            return nWarnLevel;
        }

        switch (eWarnLevel) {
        case WARN_LEVEL_1: {
            nWarnLevel = 1;
            break;
        }
        case WARN_LEVEL_2: {
            nWarnLevel = 2;
            break;
        }
        case WARN_LEVEL_3: {
            nWarnLevel = 3;
            break;
        }
        case WARN_LEVEL_4: {
            nWarnLevel = 4;
            break;
        }
        case WARN_LEVEL_5: {
            nWarnLevel = 5;
            break;
        }
        case WARN_LEVEL_6: {
            nWarnLevel = 6;
            break;
        }
        }

        return nWarnLevel;
    }

    /**
     * WARN_LEVEL_INVALID returns 0, which is not a valid Android resource id, so a caller must
     * check before resolving it to a string.
     */
    public static int getNameIdForWarnLevel(WarnLevel level) {
        switch (level) {
        case WARN_LEVEL_1:
            return R.string.warnlevel_1;
        case WARN_LEVEL_2:
            return R.string.warnlevel_2;
        case WARN_LEVEL_3:
            return R.string.warnlevel_3;
        case WARN_LEVEL_4:
            return R.string.warnlevel_4;
        case WARN_LEVEL_5:
            return R.string.warnlevel_5;
        case WARN_LEVEL_6:
            return R.string.warnlevel_6;
        default:
            return 0;

        }
    }

    /**
     * @param type
     * @return string resource id of the name of the warn type
     */
    public static int getNameIdForWarnType(final WarnType type) {
        // TYPE_NOWARNING has its own name, while TYPE_INVALID reaches the default and is shown as
        // unknown.
        switch (type) {
        case SLIPPERINESS:
            return R.string.warntype_slipperiness;
        case FORESTFIRE:
            return R.string.warntype_forestfire;
        case GROUND_FROST:
            return R.string.warntype_groundfrost;
        case STORM:
            return R.string.warntype_storm;
        case HEAT:
            return R.string.warntype_heat;
        case FROST:
            return R.string.warntype_frost;
        case HEAVYRAIN:
            return R.string.warntype_heavyrain;
        case SNOWFALL:
            return R.string.warntype_snowfall;
        case THUNDERSTORM:
            return R.string.warntype_thunderstorm;
        case SLEET:
            return R.string.warntype_sleet;
        case OTHER:
            return R.string.warntype_other;
        case TYPE_NOWARNING:
            return R.string.warntype_nowarning;
        default:
            return R.string.warntype_unknown;

        }
    }

    /**
     * 
     * @param type
     *            a WarnType
     * @return drawable id for type
     */
    public static int getWarnIconIdForWarnType(final WarnType type) {
        // TYPE_NOWARNING has its own icon, while TYPE_INVALID falls to no_icon.
        switch (type) {
        case SLIPPERINESS:
            return R.drawable.warn_slipperiness;
        case FORESTFIRE:
            return R.drawable.warn_forestfire;
        case GROUND_FROST:
            return R.drawable.warn_ground_frost;
        case STORM:
            return R.drawable.warn_storm;
        case HEAT:
            return R.drawable.warn_heat;
        case FROST:
            return R.drawable.warn_frost;
        case HEAVYRAIN:
            return R.drawable.warn_heavyrain;
        case SNOWFALL:
            return R.drawable.warn_snowfall;
        case THUNDERSTORM:
            return R.drawable.warn_thunderstorm;
        case SLEET:
            return R.drawable.warn_sleet;
        case OTHER:
            return R.drawable.warn_other;
        case TYPE_NOWARNING:
            return R.drawable.warn_nowarning;
        default:
            return R.drawable.no_icon;
        }
    }

    /**
     * @param type
     * @return icon id for warning type
     */
    public static int getIconIdForWarnType(WarnType type) {
        // Unlike getWarnIconIdForWarnType, OTHER maps to the symb_invalid drawable and
        // TYPE_NOWARNING has no case, so it shares no_icon with TYPE_INVALID.
        switch (type) {
        case SLIPPERINESS:
            return R.drawable.symb_slipperiness;
        case FORESTFIRE:
            return R.drawable.symb_forestfire;
        case GROUND_FROST:
            return R.drawable.symb_ground_frost;
        case STORM:
            return R.drawable.symb_storm;
        case HEAT:
            return R.drawable.symb_heat;
        case FROST:
            return R.drawable.symb_frost;
        case HEAVYRAIN:
            return R.drawable.symb_heavyrain;
        case SNOWFALL:
            return R.drawable.symb_snowfall;
        case THUNDERSTORM:
            return R.drawable.symb_thunderstorm;
        case SLEET:
            return R.drawable.symb_sleet;
        case OTHER:
            return R.drawable.symb_invalid;
        default:
            return R.drawable.no_icon;
        }
    }

    /**
     * Returns a list with all available warning levels.
     * 
     * @return List of Warn Levels
     */
    public static WarnLevel[] getAllWarnLevels() {
        // values() includes WARN_LEVEL_INVALID as the first element, unlike getAllWarnTypes, which
        // leaves out its invalid entry; each call returns a new array, so a caller may change it
        // freely.
        return WarnLevel.values();
    }

    /**
     * 
     * @return a thickness
     */
    public static int getGraphThicknessForWarnLevel(final WarnLevel warnlevel) {
        // Thickness grows by 2 per level, from 3 for level 1 to 13 for level 6, and
        // WARN_LEVEL_INVALID gets 2, thinner than any real level.
        switch (warnlevel) {
        case WARN_LEVEL_1:
            return 3;
        case WARN_LEVEL_2:
            return 5;
        case WARN_LEVEL_3:
            return 7;
        case WARN_LEVEL_4:
            return 9;
        case WARN_LEVEL_5:
            return 11;
        case WARN_LEVEL_6:
            return 13;
        default:
            return 2;

        }
    }

    /**
     * Returns the push setting preference key for a given warn type.
     * Types without an own key return the common key prefix.
     * 
     * @param type
     * @return push setting preference key
     */
    public static String getPrefKeyForWarntype(final WarnType type) {
        // TYPE_INVALID and TYPE_NOWARNING have no key of their own and both get the bare prefix,
        // so they share one preference key.
        switch (type) {
        case SLIPPERINESS:
            return Warning.PREF_SETTINGS_WARN_SLIPPERINESS;
        case FORESTFIRE:
            return Warning.PREF_SETTINGS_WARN_FORESTFIRE;
        case GROUND_FROST:
            return Warning.PREF_SETTINGS_WARN_GROUND_FROST;
        case STORM:
            return Warning.PREF_SETTINGS_WARN_STORM;
        case HEAT:
            return Warning.PREF_SETTINGS_WARN_HEAT;
        case FROST:
            return Warning.PREF_SETTINGS_WARN_FROST;
        case HEAVYRAIN:
            return Warning.PREF_SETTINGS_WARN_HEAVYRAIN;
        case SNOWFALL:
            return Warning.PREF_SETTINGS_WARN_SNOWFALL;
        case THUNDERSTORM:
            return Warning.PREF_SETTINGS_WARN_THUNDERSTORM;
        case SLEET:
            return Warning.PREF_SETTINGS_WARN_SLEET;
        case OTHER:
            return Warning.PREF_SETTINGS_WARN_OTHER;
        default:
            return Warning.PREF_SETTINGS_WARN_MAIN;
        }
    }

    /**
     * Returns the warning level max value for a warntype in pushsettings menu
     * 
     * @param eWarnType
     * @return max selectable push level
     */
    public static int getSelectablePushLevelForWarnType(final WarnType eWarnType) {
        // default max value is 5, modified for some warning types
        int nMaxValue = Warning.DEFAULT_PUSH_LEVEL_5;
        // A null type skips the switch and keeps the maximum of 5.
        if (eWarnType != null) {
            switch (eWarnType) {

            // default max push level is 3 here
            case GROUND_FROST: {
                // Ground frost can be pushed only up to level 3.
                nMaxValue = Warning.DEFAULT_PUSH_LEVEL_3;
                break;
            }

            // max push levels for these warning types are set to 1 only
            case SLIPPERINESS: // nobreak
            // SLIPPERINESS falls through into this case, so both types get a maximum of 1.
            case FORESTFIRE: {
                nMaxValue = Warning.DEFAULT_PUSH_LEVEL_NONE;
                break;
            }
            default:
                // default case: do nothing as of initial value is default
                break;
            }
        }

        return nMaxValue;
    }

    /**
     * Returns a list with all available warning types.
     * 
     * @return all warning types
     */
    public static WarnType[] getAllWarnTypes() {
        // Fixed display order of the eleven real warning types, leaving out TYPE_INVALID and
        // TYPE_NOWARNING; a new array is built on every call.
        return new WarnType[] {
                WarnType.FORESTFIRE,
                WarnType.STORM,
                WarnType.FROST,
                WarnType.HEAT,
                WarnType.HEAVYRAIN,
                WarnType.SLIPPERINESS,
                WarnType.SNOWFALL,
                WarnType.THUNDERSTORM,
                WarnType.SLEET,
                WarnType.GROUND_FROST,
                WarnType.OTHER
        };
    }

    /**
     * Returns the integer value for a given warn type
     * 
     * @param eWarnType
     *            a warn type
     * 
     * @return range 1-12 for warn type or 0 for invalid warn type
     */
    public static int getWarnTypeAsInteger(final WarnType eWarnType) {
        // Stays 0 for null and for TYPE_INVALID, whose case below leaves it unchanged.
        int nWarnType = 0;

        if (eWarnType == null) {
            return nWarnType;
        }

        // unknown types are converted to 12
        switch (eWarnType) {
        case TYPE_NOWARNING: {
            nWarnType = 1;
            break;
        }
        case STORM: {
            nWarnType = 2;
            break;
        }
        case SNOWFALL: {
            nWarnType = 3;
            break;
        }
        case HEAVYRAIN: {
            nWarnType = 4;
            break;
        }
        case FROST: {
            nWarnType = 5;
            break;
        }
        case FORESTFIRE: {
            nWarnType = 6;
            break;
        }
        case THUNDERSTORM: {
            nWarnType = 7;
            break;
        }
        case SLIPPERINESS: {
            nWarnType = 8;
            break;
        }
        case HEAT: {
            nWarnType = 9;
            break;
        }
        case SLEET: {
            nWarnType = 10;
            break;
        }
        case GROUND_FROST: {
            nWarnType = 11;
            break;
        }
        case OTHER: {
            nWarnType = 12;
            break;
        }
        case TYPE_INVALID: {
            break;
        }
        // Every current constant has a case above, so only a constant added later without one
        // reaches this branch and is coded as 12, the same as OTHER.
        default: {
            nWarnType = 12;
            break;
        }

        }

        return nWarnType;
    }

    public static WarnType getWarnTypeFromInteger(final int type) {
        // Inverse of getWarnTypeAsInteger for 0 to 12; any other value, e.g. 42 or -1, gives OTHER
        // rather than TYPE_INVALID, so it comes back out as 12.
        switch (type) {
        case 0:
            return WarnType.TYPE_INVALID;
        case 1:
            return WarnType.TYPE_NOWARNING;
        case 2:
            return WarnType.STORM;
        case 3:
            return WarnType.SNOWFALL;
        case 4:
            return WarnType.HEAVYRAIN;
        case 5:
            return WarnType.FROST;
        case 6:
            return WarnType.FORESTFIRE;
        case 7:
            return WarnType.THUNDERSTORM;
        case 8:
            return WarnType.SLIPPERINESS;
        case 9:
            return WarnType.HEAT;
        case 10:
            return WarnType.SLEET;
        case 11:
            return WarnType.GROUND_FROST;
        case 12:
            return WarnType.OTHER;
        default:
            return WarnType.OTHER;
        }
    }

}
