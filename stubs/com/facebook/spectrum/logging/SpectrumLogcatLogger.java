// Stand-in for Spectrum's logcat logger: this stand-in's transcoding has nothing to log.
package com.facebook.spectrum.logging;

public class SpectrumLogcatLogger {
  public SpectrumLogcatLogger(int level) {
  }
}
