// Stand-in for the ad SDK's copy of VolleyLog; hands on to Volley's own.
package com.yandex.mobile.ads.c.a;

import com.android.volley.VolleyLog;

public class v {

    /**
     * Verbose logging; stays as VolleyLog set it until a caller changes it.
     */
    public static boolean b = VolleyLog.DEBUG;

    public static void a(String tag) {
        VolleyLog.setTag(tag);
    }
}
