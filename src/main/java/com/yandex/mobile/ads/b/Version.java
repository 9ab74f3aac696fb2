/*
 * Parses a lowercased dotted version string with an optional dash suffix, and orders versions by
 * their numbers first, then by the kind of suffix, then by the suffix text.
 */
package com.yandex.mobile.ads.b;

import java.util.regex.Pattern;

public class Version implements Comparable {

    /**
     * Digits joined by dots, then optionally a dash and any text. A string that fails this is
     * invalid and gets no components or suffix rank.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("^[\\d]+(\\.[\\d]+)*(\\-.*)?");

    private final String text;
    private boolean valid = true;
    private int[] components;
    private Integer suffixRank;
    private String suffix;

    public Version(final String version) {
        text = version.toLowerCase();
        parse();
    }

    private void parse() {
        final String[] parts = text.split("-");

        if (!VERSION_PATTERN.matcher(text).matches()) {
            valid = false;
        }

        final String[] numbers = parts[0].split("\\.");
        if (valid) {
            components = new int[numbers.length];
            for (int index = 0; index < components.length; index++) {
                components[index] = Integer.parseInt(numbers[index]);
            }

            final int suffixIndex = text.indexOf('-');
            // A lone trailing dash counts as no suffix. The kept suffix includes its dash, so
            // "1.2-rc" has the suffix "-rc".
            if (suffixIndex >= 0 && suffixIndex < text.length() - 1) {
                suffix = text.substring(suffixIndex);
                // Ranks order the kinds: a snapshot suffix gets 0, any other suffix 1 and no
                // suffix 2, so 1.2-snapshot < 1.2-rc < 1.2.
                suffixRank = !suffix.endsWith("-snapshot") ? 1 : 0;
            } else {
                // there is no suffix
                suffixRank = 2;
            }
        }
    }

    private int component(final int index) {
        // A missing component counts as 0, so 1.2 and 1.2.0 compare equal.
        return index >= components.length ? 0 : components[index];
    }

    public int compare(final Version version) {
        if (valid && version.valid) {

            int result = 0;
            for (int index = 0, count = Math.max(components.length, version.components.length); index < count; index++) {
                final int left = component(index);
                final int right = version.component(index);

                if (left > right) {
                    result = 1;
                    break;
                }

                if (left < right) {
                    result = -1;
                    break;
                }
            }

            if (result == 0) {
                // When the numbers are equal, differing ranks decide. Two suffixed versions of the
                // same rank fall back to their suffix text.
                if (!suffixRank.equals(version.suffixRank)) {
                    result = suffixRank.compareTo(version.suffixRank);
                } else if (!suffixRank.equals(2)) {
                    result = compareText(suffix, version.suffix);
                }
            }

            return result;

        } else if (!valid) {
            // Invalid versions sort below valid ones, and among themselves by their text.
            return version.valid ? -1 : compareText(text, version.text);
        }

        return 1;
    }

    private static int compareText(final String left, final String right) {
        final int compareResult = left.compareTo(right);
        return compareResult < 0 ? -1 : compareResult > 0 ? 1 : 0;
    }

    @Override
    public int compareTo(final Object another) {
        return compare((Version) another);
    }
}
