/*
 * Reads values from a map of ad response headers by the header name of an AdParam: as a raw
 * string, as an int through s.a with a default, or as a list split on commas and converted piece
 * by piece by a ValueParser.
 */
package com.yandex.mobile.ads.network;

import android.text.TextUtils;

import com.yandex.mobile.ads.AdParam;
import com.yandex.mobile.ads.s;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HeaderUtils {

    public static String getString(Map<String, String> map, AdParam key) {
        return map.get(key.getHeaderName());
    }

    public static int getInt(Map<String, String> map, AdParam key, int defaultValue) {
        return s.a(map.get(key.getHeaderName()), defaultValue);
    }

    public static List<String> getStringList(Map<String, String> map, AdParam key) {
        // The identity parser keeps each decoded piece as it is, so here only pieces that
        // URLDecoder rejects are dropped.
        return getList(map, key, new ValueParser<String>() {
            @Override
            public String parse(String value) {
                return value;
            }
        });
    }

    /**
     * A missing or empty value gives an empty list. Each comma-separated piece is URL-decoded as
     * UTF-8 and parsed; pieces that fail either step are dropped.
     */
    public static <T> List<T> getList(Map<String, String> map, AdParam key, ValueParser<T> parser) {
        List<T> list = new ArrayList<T>();
        String value = getString(map, key);
        if (!TextUtils.isEmpty(value)) {
            for (String piece : s.a(value.split(","))) {
                try {
                    list.add(parser.parse(
                            URLDecoder.decode(piece, "UTF-8")));
                } catch (Exception ignored) {}
            }
        }
        return list;
    }

    /**
     * A parser rejects a piece by throwing any exception; getList catches it and drops that piece.
     */
    public interface ValueParser<T> {
        T parse(String value);
    }
}
