// Stand-in for the ad SDK's HTTP stack; hands on to Volley's HurlStack.
package com.yandex.mobile.ads.c;

import com.android.volley.toolbox.HurlStack;

public class c extends HurlStack {
}
