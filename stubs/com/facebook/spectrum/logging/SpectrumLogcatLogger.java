// Stand-in for Spectrum's logcat logger: it keeps the log level; this stand-in has nothing to log.
package com.facebook.spectrum.logging;

public class SpectrumLogcatLogger {
  final int level;

  public SpectrumLogcatLogger(int level) {
    this.level = level;
  }
}
