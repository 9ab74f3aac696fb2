// Stand-in for the ad SDK's image loader; Volley's ImageLoader that decodes no larger than the
// shorter screen side.
package com.yandex.mobile.ads.c;

import com.android.volley.toolbox.ImageLoader;
import com.yandex.mobile.ads.c.a.k;
import com.yandex.mobile.ads.c.a.r;

public class b_2 extends k {

    private final int maxSize;

    public b_2(r queue, Integer maxSize, k.b cache) {
        super(queue, cache);
        this.maxSize = maxSize;
    }

    @Override
    public ImageContainer get(String requestUrl, ImageListener imageListener) {
        return get(requestUrl, imageListener, maxSize, maxSize);
    }
}
