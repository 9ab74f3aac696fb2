// Stand-in for the ad SDK's rating view contract; a RatingBar implementing it needs no more code.
package com.yandex.mobile.ads.nativeads;

public interface Rating {
    void setRating(float rating);
}
