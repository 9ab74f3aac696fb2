package com.yandex.mobile.ads.c;

import android.text.TextUtils;

import com.yandex.mobile.ads.al;
import com.yandex.mobile.ads.s;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class a_2 {

    public static String a(Map<String, String> map, al key) {
        return map.get(key.a());
    }

    public static int a(Map<String, String> map, al key, int defaultValue) {
        return s.a(map.get(key.a()), defaultValue);
    }

    public static List<String> b(Map<String, String> map, al key) {
        return a(map, key, new a<String>() {
            @Override
            public String a(String s) {
                return s;
            }
        });
    }

    /**
     * A missing or empty value gives an empty list. Each comma-separated piece is URL-decoded as
     * UTF-8 and parsed; pieces that fail either step are dropped.
     */
    public static <T> List<T> a(Map<String, String> map, al key, a<T> parser) {
        List<T> list = new ArrayList<T>();
        String v = a(map, key);
        if (!TextUtils.isEmpty(v)) {
            for (String s : s.a(v.split(","))) {
                try {
                    list.add(parser.a(
                            URLDecoder.decode(s, "UTF-8")));
                } catch (Exception ignored) {}
            }
        }
        return list;
    }

    public interface a<T> {
        T a(String s);
    }
}
