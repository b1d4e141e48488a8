// Stand-in for Spectrum's image source: the file an encoded image is read from.
package com.facebook.spectrum;

import java.io.File;

public class EncodedImageSource {
  final File file;

  private EncodedImageSource(File file) {
    this.file = file;
  }

  public static EncodedImageSource from(File file) {
    return new EncodedImageSource(file);
  }
}
