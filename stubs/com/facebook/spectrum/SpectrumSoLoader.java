// Stand-in for Spectrum's native library loader: the real library is not served and its native code can't
// load on the JVM; this stand-in's transcoding is plain Java, so there is nothing to load.
package com.facebook.spectrum;

import android.content.Context;

public class SpectrumSoLoader {
  public static void init(Context context) {
  }
}
