package com.yandex.mobile.ads.b;

import java.util.regex.Pattern;

public class a implements Comparable {

    private static final Pattern a = Pattern.compile("^[\\d]+(\\.[\\d]+)*(\\-.*)?");

    private final String b;
    private boolean f = true;
    private int[] c;
    private Integer e;
    private String d;

    public a(final String version) {
        // Lowercasing makes both the suffix comparison and the "-snapshot" check case-insensitive.
        b = version.toLowerCase();
        a();
    }

    private void a() {
        final String[] parts = b.split("-");

        if (!a.matcher(b).matches()) {
            f = false;
        }

        final String[] numbers = parts[0].split("\\.");
        if (f) {
            c = new int[numbers.length];
            for (int index = 0; index < c.length; index++) {
                c[index] = Integer.parseInt(numbers[index]);
            }

            // Ranks the suffix: 2 for none, 1 for any other, 0 for "-snapshot". So "1.0" ranks
            // above "1.0-rc", which ranks above "1.0-snapshot". A lone trailing "-" counts as no
            // suffix.
            final int suffixIndex = b.indexOf('-');
            if (suffixIndex >= 0 && suffixIndex < b.length() - 1) {
                d = b.substring(suffixIndex);
                e = !d.endsWith("-snapshot") ? 1 : 0;
            } else {
                // there is no suffix
                e = 2;
            }
        }
    }

    /**
     * Missing components count as 0, so "1.2" equals "1.2.0".
     */
    private int a(final int index) {
        return index >= c.length ? 0 : c[index];
    }

    public int a(final a version) {
        if (f && version.f) {

            int result = 0;
            for (int index = 0, count = Math.max(c.length, version.c.length); index < count; index++) {
                final int left = a(index);
                final int right = version.a(index);

                if (left > right) {
                    result = 1;
                    break;
                }

                if (left < right) {
                    result = -1;
                    break;
                }
            }

            // With equal numbers and equal rank, the suffixes are compared as strings.
            if (result == 0) {
                if (!e.equals(version.e)) {
                    result = e.compareTo(version.e);
                } else if (!e.equals(2)) {
                    result = a(d, version.d);
                }
            }

            return result;

        } else if (!f) {
            // An invalid version sorts below any valid one. Two invalid versions compare by their
            // lowercased text, and a valid one against an invalid one gives 1.
            return version.f ? -1 : a(b, version.b);
        }

        return 1;
    }

    private static int a(final String left, final String right) {
        final int compareResult = left.compareTo(right);
        return compareResult < 0 ? -1 : compareResult > 0 ? 1 : 0;
    }

    @Override
    public int compareTo(final Object another) {
        return a((a) another);
    }
}
