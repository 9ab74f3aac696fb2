// Stand-in for the ad SDK's copy of Volley's BasicNetwork; hands on to Volley's own.
package com.yandex.mobile.ads.c.a;

import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpStack;

public class a_2 extends BasicNetwork {

    public a_2(HttpStack httpStack) {
        super(httpStack);
    }
}
