// Stand-in for Spectrum's default codec plugins: javax.imageio does the coding here, so there are none.
package com.facebook.spectrum;

public class DefaultPlugins {
  public static Object[] get() {
    return new Object[0];
  }
}
