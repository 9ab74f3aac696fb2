/*
 * Implements a with no effect: both a overloads do nothing, and a() returns false.
 */
package com.yandex.mobile.ads.a;

import android.content.Context;

public class e implements a {
  e() {
  }

  @Override
  public void a(Context context) {
  }

  @Override
  public void a(d config) {
  }

  @Override
  public boolean a() {
    return false;
  }
}
