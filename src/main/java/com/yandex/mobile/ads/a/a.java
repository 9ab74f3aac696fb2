/*
 * Declares three methods named a, taking a Context, a d, or nothing.
 */
package com.yandex.mobile.ads.a;

import android.content.Context;

public interface a {
  void a(Context context);
  void a(d config);
  boolean a();
}
